/*
 * Looks up the versionName of this app's own package.
 */
package com.evravel.djopusterbaruoffline;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as its package declares it.
 */
public final class AppVersions {

    private AppVersions() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, callers get an empty string instead of an exception.
            return "";
        }
    }
}
