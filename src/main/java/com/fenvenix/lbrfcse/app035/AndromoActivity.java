package com.fenvenix.lbrfcse.app035;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the soundboard screens. onCreate sets the screen's layout through the
 * setContentView() hook, so a screen can look up its views right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's title and background colours; -1 means no colour.
     */
    protected abstract void onToolbarSwatchReady(int titleColor, int bgColor);

    /**
     * Called when a delayed ad load is due. The screens reload their banner; the base class shows
     * no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Shows the given string resource as the toolbar (action bar) title.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own items. The base class adds
     * no items of its own; the screens always pass false as the flag, which is not read here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen can navigate up to a parent activity.
     */
    public static class NavigationHelper {

        /**
         * True when the context is an activity with a parent activity declared in the manifest.
         * The screens pass their theme family ("material"); the answer does not depend on it.
         */
        public boolean canReachParent(Context context, String themeName) {
            return context instanceof Activity
                    && NavUtils.getParentActivityName((Activity) context) != null;
        }
    }
}
