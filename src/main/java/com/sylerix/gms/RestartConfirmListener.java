/*
 * On confirm, and only if the zip is still there, it broadcasts the pack path to the updater
 * action that DeviceUtils returns. It then marks the install as done in preferences.
 */
package com.sylerix.gms;

import android.content.DialogInterface;
import android.content.Intent;

import com.sylerix.gms.installer.DeviceUtils;

class RestartConfirmListener implements DialogInterface.OnClickListener {
	RestartConfirmListener(InstallState installState) {
		owner = installState;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (owner.isZipPresent()) {
			Intent intent = new Intent();
			intent.setAction(DeviceUtils.getUpdaterAppName(BaseState.controller.getContext()));
	        // This path is relative to external storage, unlike the absolute paths used elsewhere.
	        intent.putExtra(
	        	"PACKAGE_PATH", 
	        	"/smartisan/" + "googleservicepack" + DeviceUtils.getBuildVersion(BaseState.context, true) + ".zip"
	        );
			BaseState.controller.getContext().sendBroadcast(intent);
			BaseState.controller.getPreferences().edit().putBoolean("have_installed", true).apply();
		}
	}

	final InstallState owner;
}
