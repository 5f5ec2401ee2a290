package com.fenvenix.lbrfcse.app035;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. The screens call it where the app would load and reset its
 * banner ads; it shows no ad and loads nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a banner into the given layout; shows no ad.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would reset the ad state when a screen restarts; does nothing.
     */
    public static void onActivityRestart() {
    }
}
