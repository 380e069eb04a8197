/*
 * Tracks the six framework packages this installer handles, their APK file names and display
 * names, and a shared install-in-progress flag. packageNames, apkFileNames and the app_name string
 * array are parallel, so index i in each refers to the same package. The service pack and
 * extraction folder live under external storage, and the pack name carries the release key from
 * DeviceUtils.getBuildVersion.
 */
package com.sylerix.gms.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;

import com.sylerix.gms.R;

import java.io.File;

public class InstallerUtils {
    /**
     * Order matters: apkFileNames and R.array.app_name are read with the same index.
     */
    public static final String[] packageNames = new String[]{
            "com.google.android.gsf.login",
            "com.google.android.gsf",
            "com.google.android.gms",
            "com.google.android.syncadapters.calendar",
            "com.google.android.syncadapters.contacts",
            "com.android.vending"
    };

    public static final String[] apkFileNames = new String[]{
            "GoogleLoginService.apk",
            "GoogleServicesFramework.apk",
            "GmsCore.apk",
            "GoogleCalendarSyncAdapter.apk",
            "GoogleContactsSyncAdapter.apk",
            "Phonesky.apk"
    };

    /**
     * Returns the display name at the matching index, or null for a package not in the list;
     * packageName must not be null, and the resource array needs at least six entries.
     */
    public static String getAppName(Context context, String packageName) {
        String[] appName = context.getResources().getStringArray(R.array.app_name);
        for (int i = 0; i < packageNames.length; i ++) {
            if (packageName.equals(packageNames[i])) {
                return appName[i];
            }
        }

        return null;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName != null) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_GIDS);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
        }
        return false;
    }

    public static int countInstalledPackages(Context context) {
        int count = 0;
        for (String packageName : packageNames) {
            if (isPackageInstalled(context, packageName)) {
                count ++;
            }
        }
        return count;
    }

    /**
     * The flag shares a preferences file with the update count; MODE_MULTI_PROCESS makes a fresh
     * read see writes from other processes. It defaults to false.
     */
    public static boolean isInstallInProgress(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("GoogleInstaller", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("install_in_process", false);
    }

    public static void setInstallInProgress(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("GoogleInstaller",
                Context.MODE_MULTI_PROCESS);
        // apply writes to disk asynchronously, so the new value is visible at once but may not be
        // on disk yet.
        prefs.edit().putBoolean("install_in_process", value).apply();
    }

    /**
     * Checks the same path getServicePackPath builds, ending in googleservicepack6.0_k.zip for a
     * 6.0 release with the "formal" key.
     */
    public static boolean isServicePackDownloaded(Context context) {
        final String servicePackPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/smartisan/googleservicepack"
                + DeviceUtils.getBuildVersion(context, true) + ".zip";
        File servicepack = new File(servicePackPath);
        return servicepack.exists();
    }

    public static String getServicePackPath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/smartisan/googleservicepack"
                + DeviceUtils.getBuildVersion(context, true) + ".zip";
    }

    public static String getExtractDir() {
        return  Environment.getExternalStorageDirectory().getAbsolutePath() + "/smartisan/gms_extract/";
    }

    /**
     * The folder itself is removed only when all its contents were deleted.
     */
    public static void deleteExtractDir() {
        File dir = new File(getExtractDir());
        boolean success = FileUtils.deleteContents(dir);
        if (success) {
            dir.delete();
        }
    }

    public static boolean isInstalledByThisApp(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        final String installerPackage = context.getPackageManager().getInstallerPackageName(packageName);
        if (installerPackage != null && installerPackage.equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Strictly greater than M (API 23), so true only from API 24 on.
     */
    public static boolean isAboveApi23() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }
}
