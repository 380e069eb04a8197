/*
 * Positive-button listener for the other-source warning dialog in InstalledActivity.onButtonClick;
 * confirming calls startInstall, which either downloads the service pack or moves to
 * InstallActivity.
 */
package com.sylerix.gms;

import android.content.DialogInterface;

class ContinueInstallListener implements DialogInterface.OnClickListener {

	final InstalledActivity activity;

	ContinueInstallListener(InstalledActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startInstall();
	}
}
