/*
 * Receives the platform's install result for an AppInstallTask. The APK is cleaned up first for
 * every result; on success the update count is reset and broadcast, a notification is shown and
 * message 4 is posted, while any other code posts the failure message 5.
 */
package com.sylerix.gms.update;

import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;

/**
 * Receives the package install result
 */
class InstallObserver extends IPackageInstallObserver.Stub {
    final AppInstallTask installTask;

    InstallObserver(AppInstallTask owner) {
        this.installTask = owner;
    }

    public void packageInstalled(String packageName, int returnCode) {
        Log.i(installTask.TAG, "Install package=" + packageName
                + " returnCode=" + returnCode);
        installTask.cleanupAfterInstall();
        if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
            // Zero clears the count that UpdateTask sets to 1 when it finds an update.
            UpdatePrefs.getInstance(installTask.mContext).setGmsUpdateCount(0);
            UpdateNotifier.sendUpdateCountAsync(installTask.mContext);
            NotificationHelper
                    .showInstallNotification(installTask.mContext);
            Log.i(installTask.TAG, "Install apk file success:" + packageName);
            if (AppInstallTask.mHandler != null) {
                Message msg = Message.obtain(AppInstallTask.mHandler, 4);
                AppInstallTask.mHandler.sendMessage(msg);
            }
        } else {
            installTask.notifyInstallFailed();
        }
    }
}
