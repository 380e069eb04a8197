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
			Intent j = new Intent();
			j.setAction(DeviceUtils.getUpdaterAppName(BaseState.controller.getContext()));
	        j.putExtra(
	        	"PACKAGE_PATH", 
	        	"/smartisan/" + "googleservicepack" + DeviceUtils.getBuildVersion(BaseState.context, true) + ".zip"
	        );
			BaseState.controller.getContext().sendBroadcast(j);
			BaseState.controller.getPreferences().edit().putBoolean("have_installed", true).apply();
		}
	}

	final InstallState owner;
}
