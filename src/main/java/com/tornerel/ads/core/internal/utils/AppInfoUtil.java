/*
 * Reads the app's own version name and code from PackageManager, turning any failure into null or
 * 0 so callers need no try block.
 */
package com.tornerel.ads.core.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AppInfoUtil {

    /**
     * Flags 0 asks only for the basic PackageInfo; throws NameNotFoundException when the package
     * isn't found.
     */
    private static PackageInfo getPackageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * Null when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 0 when the package can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (Exception | Error e) {
            e.printStackTrace();
            return 0;
        }
    }
}
