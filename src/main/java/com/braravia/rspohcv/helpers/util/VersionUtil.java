/*
 * Reads the running app's version from the package manager's entry for its own package name,
 * looked up afresh on each call; a missing entry surfaces as NameNotFoundException.
 */
package com.braravia.rspohcv.helpers.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * The app's version name and code, from the package manager.
 */
public class VersionUtil {

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return packageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // The cast keeps only the low 32 bits of the long code, dropping any major-version part
        // held in its upper half.
        return (int) PackageInfoCompat.getLongVersionCode(packageInfo(context));
    }

    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
