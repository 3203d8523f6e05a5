/*
 * Reads the running package's version name and display label through the package manager; a failed
 * package lookup gives an empty version name rather than an exception.
 */
package com.galvotor.mobilespeaker;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the installed package's version name and label.
 */
public class AppUtils {

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
