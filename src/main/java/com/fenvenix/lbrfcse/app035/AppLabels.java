package com.fenvenix.lbrfcse.app035;

import android.content.Context;

/**
 * The app's label, used as the share text when there is nothing else to name.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /**
     * The string resource id of the application label, or 0 when the manifest gives it as plain
     * text.
     */
    public static int getDefaultLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label for the given resource id; for 0, the application label as the package manager
     * reports it.
     */
    public static String getLabel(Context context, int labelId) {
        if (labelId != 0) {
            return context.getString(labelId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
