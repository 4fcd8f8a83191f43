/*
 * Resolves the application's display label, preferring its string resource and falling back to the
 * package manager's label.
 */
package com.evravel.djopusterbaruoffline;

import android.content.Context;

/**
 * Reads the app's label, which the audio screens name in the text they share.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the application's label, or 0 when the label is not a resource. */
    public static int getAppLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label under labelRes, or the application's label as the package manager gives it. */
    public static String getAppLabel(Context context, int labelRes) {
        // A positive id is read through getString, so it follows the current locale. Otherwise
        // loadLabel returns whatever label the manifest holds.
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
