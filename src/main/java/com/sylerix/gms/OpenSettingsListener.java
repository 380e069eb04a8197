/*
 * Go-now button of the uninstall-failed dialog; it opens the system manage-applications settings
 * screen and then finishes the host activity.
 */
package com.sylerix.gms;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenSettingsListener implements DialogInterface.OnClickListener {

	final UninstallResultReceiver receiver;

	OpenSettingsListener(UninstallResultReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onClick(DialogInterface dialog, int arg1) {
		Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		BaseState.activity.startActivity(intent);
		BaseState.activity.finish();
	}
}
