/*
 * Click listener on the title OK button set by setupView; each click opens the uninstall
 * confirmation dialog.
 */
package com.sylerix.gms;

import android.view.View;

class UninstallClickListener implements View.OnClickListener {

	final InstalledActivity activity;

	UninstallClickListener(InstalledActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
			activity.uninstall();
	}

}
