/*
 * Maps message codes to InstalledActivity methods: 0 shows latest, 1 shows an available update, 3
 * shows installing and 6 sends the uninstall broadcast. Codes 4 and 5 rebuild the view and check
 * the update result only while the activity is showing, and unknown codes are ignored.
 */
package com.sylerix.gms;

import android.os.Handler;
import android.os.Message;

class InstalledHandler extends Handler {

	final InstalledActivity activity;

	InstalledHandler(InstalledActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			activity.showLatest();
			break;
		case 1:
			activity.showUpdateAvailable();
			break;
		case 3:
			activity.showInstalling();
			break;			
		case 4:
			if (BaseState.activity.isShow()){
				activity.setupView();
				activity.checkUpdateResult();
			}
			break;
		case 6:
			activity.sendUninstallBroadcast();
			break;
		case 5:
			if (BaseState.activity.isShow()) {
				activity.setupView();
				activity.checkUpdateResult();
			}
			break;
		}
	}
}
