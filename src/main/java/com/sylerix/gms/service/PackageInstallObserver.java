/*
 * Tallies install callbacks for one install run. When the total reaches the length of
 * InstallerUtils.packageNames, it reports success if none failed, or failure with the collected
 * reasons. Already-exists and version-downgrade results count as success.
 */
package com.sylerix.gms.service;

import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sylerix.gms.installer.InstallerUtils;

class PackageInstallObserver extends IPackageInstallObserver.Stub {
    private int successCount = 0;
    private int failCount = 0;
    final InstallService service;
    private boolean spaceNotEnough = false;
    private StringBuilder failReasons = new StringBuilder();

    PackageInstallObserver(InstallService service) {
        this.service = service;
    }

    @Override
    public void packageInstalled(String packageName, int returnCode) {
        if (returnCode == PackageManager.INSTALL_SUCCEEDED || returnCode == PackageManager.INSTALL_FAILED_ALREADY_EXISTS || returnCode == PackageManager.INSTALL_FAILED_VERSION_DOWNGRADE) {
            ++successCount;
        } else {
            Log.e("newinstall", "install " + packageName + " failed, return code is " + returnCode);
            ++failCount;
            // A single insufficient-storage result is enough to set the flag, which is passed on
            // with the failure.
            if (returnCode == PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE)
                spaceNotEnough = true;
            // Adds one line per failure, such as "name : status" plus a newline, in callback
            // order.
            failReasons.append(packageName + " : " + PackageManager.installStatusToString(returnCode) + "\n");
        }

        if (successCount + failCount == InstallerUtils.packageNames.length) {
            if (failCount == 0) {
                service.onInstallSuccess();
            } else {
                service.onInstallFailed(spaceNotEnough, failReasons.toString());
            }
        }
    }
}
