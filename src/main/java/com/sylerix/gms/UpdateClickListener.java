/*
 * Set by showUpdateAvailable and mirrors the update branch of onButtonClick: it starts the static
 * updateTask download, flags the download as running and as an update download, then switches to
 * DownloadState.
 */
package com.sylerix.gms;

import android.view.View;

class UpdateClickListener implements View.OnClickListener {

	final InstalledActivity activity;

	UpdateClickListener(InstalledActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Expects InstalledActivity.updateTask to be non-null when the button is clicked.
		InstalledActivity.updateTask.startDownload();
		BaseState.controller.setDownloadRunning(true);
		DownloadState next = new DownloadState();
		StateController.setUpdateDownload(true);
		BaseState.controller.setState(next);
	}

}
