package com.fenvenix.lbrfcse.app035;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support: hands the app's bound services to the screens (Robolectric connects a bind only to
 * a binder it is given), runs the services the app starts (Robolectric only records them) while the
 * main looper runs until a condition holds, and serves files over HTTP on this machine.
 */
final class TestApp {

    static SoundboardService audioService;
    static AudioCacheService cacheService;
    private static final Map<String, Service> running = new HashMap<>();
    private static final List<Intent> binds = new ArrayList<>();
    private static int startId;

    private TestApp() {
    }

    /** Creates the audio and cache services and answers the screens' binds with their binders. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        running.clear();
        binds.clear();
        Intent audio = new Intent("com.fenvenix.lbrfcse.app035.soundboard.action.START", null, app,
                SoundboardService.class);
        audioService = Robolectric.buildService(SoundboardService.class, audio).create().get();
        register(audio, audioService);
        Intent cache = new Intent(app, AudioCacheService.class);
        cacheService = Robolectric.buildService(AudioCacheService.class, cache).create().get();
        register(cache, cacheService);
    }

    private static void register(Intent intent, Service service) {
        running.put(service.getClass().getName(), service);
        binds.add(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), service.getClass()),
                service.onBind(intent));
    }

    /**
     * Hands each intent the app has started a service with to that service, created once. Robolectric
     * records binds among them: those are left to the binders.
     */
    static void runStartedServices() {
        Intent intent;
        next:
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            for (Intent bind : binds) {
                if (bind.filterEquals(intent)) {
                    continue next;
                }
            }
            Service service = running.get(intent.getComponent().getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(intent.getComponent().getClassName(), service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper and the started services until the condition holds, for at most ten seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Starts the screen with its services bound and runs it until its track list is filled.
     */
    static <T extends Activity> ActivityController<T> startScreen(Class<T> type) throws InterruptedException {
        bindServices();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return controller;
    }

    /**
     * The item of group that the row's context menu offers, as a long press builds it, or null
     * when the menu has none; its id must be the row's position.
     */
    static MenuItem contextMenuItem(Activity screen, int group, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertEquals(position, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Writes the playlist file the screen's manager loads, so that the screen lists these tracks
     * (each {uri, title, type}) in the asset folder of its shipped playlist.
     */
    static void writePlaylist(Class<? extends Activity> screen, String folder, String[]... tracks)
            throws Exception {
        JSONArray items = new JSONArray();
        for (String[] track : tracks) {
            items.put(new JSONObject().put("uri", track[0]).put("title", track[1]).put("type", track[2])
                    .put("description", track[1] + " description"));
        }
        JSONObject playlist = new JSONObject().put("id", screen.getName()).put("name", folder)
                .put("currentTrack", -1).put("tracks", items);
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(
                screen.getSimpleName() + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write(playlist.toString().getBytes("UTF-8"));
        }
    }

    /** A local HTTP server answering each path with the given content type and body. */
    static HttpServer serve(String[][] pathTypeBody) throws Exception {
        return serve(200, pathTypeBody);
    }

    /** A local HTTP server answering each path with the status code, content type and body. */
    static HttpServer serve(int status, String[][] pathTypeBody) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String[] entry : pathTypeBody) {
            final String type = entry[1];
            final byte[] body = entry[2].getBytes("ISO-8859-1");
            server.createContext(entry[0], exchange -> {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
