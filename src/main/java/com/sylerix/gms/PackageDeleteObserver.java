/*
 * Callback passed to PackageManager.deletePackage on older APIs; when a package is deleted it logs
 * the result and posts message 6 so that InstalledHandler runs sendUninstallBroadcast.
 */
package com.sylerix.gms;

import android.content.pm.IPackageDeleteObserver;
import android.os.Message;
import android.util.Log;

class PackageDeleteObserver extends IPackageDeleteObserver.Stub {

	final InstalledActivity activity;
	
	PackageDeleteObserver(InstalledActivity activity)
	{
		this.activity = activity;
	}
	
    @Override
    public void packageDeleted(String packageName, int returnCode) {

        Log.d("installed","Deleted package="+packageName+" returnCode="+returnCode);
        if (activity.mHandler != null) {
            // Posted whatever returnCode is; sending it through the handler moves the work onto
            // the handler's thread.
            Message msg = Message.obtain(activity.mHandler, 6);
            activity.mHandler.sendMessage(msg);
        }
    }

}
