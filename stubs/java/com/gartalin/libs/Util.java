/*
 * Stand-in for the device firmware's utility library (com.gartalin.libs, not served).
 */
package com.gartalin.libs;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {
    /** The package's versionName, or null when the package manager does not know it. */
    public static String getPackageVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
