/*
 * Finds the app's launcher activities by asking the package manager for ACTION_MAIN with
 * CATEGORY_LAUNCHER, limited to the app's own package. The services are bound once, then each
 * activity is built with a launcher intent naming its class, drawn, and torn down before the next
 * one starts. NATIVE graphics mode makes drawing produce real pixels, so the PNG shows the
 * laid-out window.
 */
package com.fenvenix.lbrfcse.app035;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: every launcher activity of the manifest is started under Robolectric, its looper
 * runs until its track list is filled, and a PNG of its window is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Binding happens once, before the loop, so every screen binds to the same two service
        // instances.
        TestApp.bindServices();
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo screen : screens) {
            // The manifest gives the fully qualified class name, so Class.forName can load it
            // directly.
            Class<? extends Activity> type =
                    Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                    new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name))
                    .setup();
            Activity activity = controller.get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // The result of await is ignored, so a list that never fills is still captured and
            // reported as 0 tracks.
            TestApp.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size after setup; a width or height of zero would
            // make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, type.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + png + " (" + list.getAdapter().getItemCount() + " tracks)");
            // Tearing each screen down stops it from holding its binds or playback while the next
            // screen runs.
            controller.pause().stop().destroy();
        }
    }
}
