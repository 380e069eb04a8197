/*
 * Counts delete callbacks for one uninstall run. Once successes plus failures equal the service's
 * pendingDeleteCount, it reports uninstall success if none failed and failure otherwise. For
 * example, with three deletes pending, two successes and one failure report failure on the third
 * callback.
 */
package com.sylerix.gms.service;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.util.Log;

class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
    private int successCount = 0;
    private int failCount = 0;
    final InstallService service;

    PackageDeleteObserver(InstallService service) {
        this.service = service;
    }

    @Override
    public void packageDeleted(String packageName, int returnCode) {
        if (returnCode == PackageManager.DELETE_SUCCEEDED) {
            ++successCount;
        } else {
            ++failCount;
            Log.e("newinstall", "uninstall " + packageName + " failed, return code is " + returnCode);
        }

        if (successCount + failCount == service.pendingDeleteCount) {
            if (failCount == 0) {
                service.onUninstallSuccess();
            } else {
                service.onUninstallFailed();
            }
        }
    }
}
