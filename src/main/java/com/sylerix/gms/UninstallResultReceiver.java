/*
 * Handles "uninstall_result" broadcasts registered by InstalledActivity. The progress view is
 * hidden for every result; then 4 shows a failure dialog, 3 moves to WifiCheckState, and any other
 * value does nothing more.
 */
package com.sylerix.gms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class UninstallResultReceiver extends BroadcastReceiver {

	final InstalledActivity activity;

	UninstallResultReceiver(InstalledActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		int result = bundle.getInt("result");

		// Hidden before the switch so the progress view also goes away for results that neither
		// case handles.
		activity.progressView.setVisibility(View.GONE);
		
		AlertDialog.Builder builder;
		switch (result) {
		case 4:
			builder = new AlertDialog.Builder(InstalledActivity.context);
			builder.setTitle(R.string.uninstall_failed_title);
			builder.setMessage(R.string.uninstall_failed_message);
			// The dialog is not cancelable, so the user must choose between opening settings and
			// exiting the activity.
			builder.setPositiveButton(R.string.go_now, new OpenSettingsListener(this));
			builder.setNegativeButton(R.string.wlan_notice_cancel, new ExitDialogListener(this));
			builder.setCancelable(false);
			builder.show();
			break;
		case 3:
			WifiCheckState next = new WifiCheckState();
			BaseState.controller.setState(next);
			break;
		}

	}
}
