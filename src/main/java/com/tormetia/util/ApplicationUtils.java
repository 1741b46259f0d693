/*
 * Reads the running app's own version name from the package manager, turning a missing package
 * entry or a null name into an empty string, so callers never get null.
 */
package com.tormetia.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationUtils {

    /**
     * The app's version name, or "" when it is unknown.
     */
    public static String getApplicationVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
