package com.fenvenix.lbrfcse.app035;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Glide, started in the app, finds GlideConfiguration through the manifest meta-data and applies
 * its options: images decode preferring ARGB_8888 (Glide's own default is RGB_565).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensGlideTest {

    @Test
    public void glideAppliesTheAppConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
