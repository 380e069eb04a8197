/*
 * Positive button of InstallActivity's result dialog; it opens the system storage screen only when
 * withOpenStorage is set, and otherwise the press just dismisses the dialog.
 */
package com.sylerix.gms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

class OpenStorageListener implements DialogInterface.OnClickListener {
	final InstallActivity activity;
	final boolean withOpenStorage;

	OpenStorageListener(InstallActivity activity, boolean withOpenStorage) {
		this.activity = activity;
		this.withOpenStorage = withOpenStorage;
	}

	@Override
	public void onClick(DialogInterface dialog, int arg1) {
		if (withOpenStorage) {
			Intent intent = new Intent();
			// API 23 (M) and later use StorageActivity and earlier versions MemoryActivity; for
			// example, SDK_INT 22 picks MemoryActivity.
			String className = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "com.android.settings.deviceinfo.StorageActivity" : "com.android.settings.deviceinfo.MemoryActivity";
			intent.setClassName("com.android.settings", className);
			BaseState.context.startActivity(intent);
		}
	}
}
