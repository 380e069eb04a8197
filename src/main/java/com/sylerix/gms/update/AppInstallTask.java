/*
 * Installs a downloaded APK after checking that it exists, parses as a package and carries the
 * expected package name. Each failed check runs cleanupAfterInstall and sends message 5 to the
 * handler. A passing file goes to the platform's installPackage with an InstallObserver, which
 * later reports success as message 4 or failure as 5.
 */
package com.sylerix.gms.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class AppInstallTask implements Runnable {
    String TAG = "AppsInstallRunnable";
    Context mContext;
    private String apkPath;
    private String targetPackage;
    /**
     * Static, so each new task replaces the handler that InstallObserver and all earlier tasks
     * post to.
     */
    static Handler mHandler;

    public AppInstallTask(Context context, String apkPath, String packageName,
            Handler handler) {
        this.mContext = context;
        this.apkPath = apkPath;
        this.targetPackage = packageName;
        mHandler = handler;
    }

    @Override
    public void run() {
        installPackage();
    }

    /**
     * Marks the update done and no longer installing, then deletes the APK; it runs on each failed
     * check and also from InstallObserver for every result.
     */
    final void cleanupAfterInstall() {
        UpdatePrefs.getInstance(mContext).setUpdated(true);
        UpdatePrefs.getInstance(mContext).setInstalling(false);
        File downloadfile = new File(apkPath);
        downloadfile.delete();
    }

    final void notifyInstallFailed() {
        if (mHandler != null) {
            Message msg = Message.obtain(mHandler, 5);
            mHandler.sendMessage(msg);
        }
    }

    private void installPackage() {
        Log.i(TAG, "in installPackage");
        PackageManager pm = mContext.getPackageManager();
        int installFlags = getInstallFlags(pm);

        File downloadfile = new File(apkPath);

        if (!downloadfile.exists()) {
            Log.i(TAG, "Install failed: download file is not exists.");
            cleanupAfterInstall();
            notifyInstallFailed();
            return;
        }

        PackageInfo pkgInfo = pm.getPackageArchiveInfo(
                downloadfile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (pkgInfo == null) {
            Log.i(TAG, "Install failed: download file packageinfo is null.");
            cleanupAfterInstall();
            notifyInstallFailed();
            return;
        }

        if (!TextUtils.equals(pkgInfo.packageName, targetPackage)) {
            String log = "Install failed: download file packageinfo.packagename["
                    + pkgInfo.packageName
                    + "] is different with targetpackagename["
                    + targetPackage + "]";
            Log.i(TAG, log);
            cleanupAfterInstall();
            notifyInstallFailed();
            return;
        }

        Uri packageUri = Uri.fromFile(downloadfile);
        IPackageInstallObserver observer = new InstallObserver(this);
        Log.i(TAG, "Install Package URI:" + packageUri.toString()
                + ";installFlags:" + installFlags + ";installerPackageName:"
                + targetPackage);
        // Returns before the install finishes; the outcome arrives through the observer's
        // packageInstalled. The last argument is recorded as the installer package name.
        pm.installPackage(packageUri, observer, installFlags,
                "com.smartisanos.appstore");
    }

    /**
     * Adds INSTALL_REPLACE_EXISTING when the target is already installed so an update can replace
     * it; an absent package throws NameNotFoundException and leaves the flags 0.
     */
    private int getInstallFlags(PackageManager pm) {
        int installFlags = 0;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(targetPackage, 0);
            if (appInfo != null) {
                installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }
        return installFlags;
    }
}
