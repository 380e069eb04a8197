package com.sylerix.gms;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.sylerix.gms.installer.DeviceUtils;
import com.sylerix.gms.installer.InstallerUtils;
import com.sylerix.gms.service.InstallService;

class UninstallConfirmListener implements DialogInterface.OnClickListener {

	final InstalledActivity activity;

	UninstallConfirmListener(InstalledActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Above API 23 the view switches to uninstalling and the extract and download dirs are
		// deleted before InstallService runs with action 1. The service is not started again while
		// an uninstall runs.
		if (InstallerUtils.isAboveApi23()) {
			activity.okButton.setVisibility(View.INVISIBLE);
			activity.actionButton.setText(R.string.uninstalling);
			activity.actionButton.setEnabled(false);
			activity.actionButton.setAlpha(0.5f);
			activity.detailText.setVisibility(View.GONE);
			activity.progressView.setVisibility(View.VISIBLE);
			activity.statusText.setText(R.string.uninstalling);

			InstallerUtils.deleteExtractDir();
			DeviceUtils.deleteSmartisanDir();

			if (!InstallService.uninstalling) {
				Intent intent = new Intent(BaseState.context, InstallService.class);
				intent.putExtra("action", 1);
				BaseState.context.startService(intent);
			}
		} else {
			// Below API 23 only the store package is deleted directly, and only when the uninstall
			// pack exists.
			if (activity.hasUninstallFile()) {
				BaseState.context.getPackageManager().deletePackage(
						"com.android.vending",
						new PackageDeleteObserver(activity), 0);
			}
		}

	}

}
