/*
 * Receives the "install_result" broadcast registered by InstallActivity and turns its integer
 * "result" extra into a dialog plus a state change on the shared controller. Result 0 moves to
 * InstalledActivity, 1 reports an install failure and 2 reports an extraction failure; any other
 * value is ignored.
 */
package com.sylerix.gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylerix.gms.installer.InstallerUtils;

class InstallResultReceiver extends BroadcastReceiver {
	final InstallActivity activity;

	InstallResultReceiver(InstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		InstalledActivity installed = InstalledActivity.getInstance();
		Bundle bundle = intent.getExtras();
		int result = bundle.getInt("result");
		String message;
		String title;
		switch (result) {
		case 1:
			boolean withOpenStorage = intent.getExtras().getBoolean(
					"space_not_enough");
			String reason = intent.getExtras()
					.getString("reason");
			message = context.getString(R.string.install_failed_message) + "\n"
					+ reason;
			title = context.getString(R.string.install_failed_title);

			// A full-storage failure replaces the generic text, so the reason is dropped; with
			// reason "x" the message is the failure text, a newline and "x" only when
			// space_not_enough is false.
			if (withOpenStorage) {
				message = context.getString(R.string.space_not_enough_message);
				title = context.getString(R.string.space_not_enough_title);
			}
			activity.showResultDialog(title, message, withOpenStorage);
			int installedCount = InstallerUtils
					.countInstalledPackages(context);
			// If at least one target package got installed, the installed screen is shown;
			// otherwise the flow returns to InstallState.
			if (installedCount > 0) {
				BaseState.controller.setState(installed);
			} else {
				InstallState nextState = InstallState.getInstance();
				BaseState.controller.setState(nextState);
			}
			break;

		case 0:
			BaseState.controller.setState(installed);
			break;
		case 2:
			message = context.getString(R.string.extract_failed_message);
			title = context.getString(R.string.extract_failed_title);
			activity.showResultDialog(title, message, false);
			WifiCheckState nextState = new WifiCheckState();
			BaseState.controller.setState(nextState);
			break;
		}
	}

}
