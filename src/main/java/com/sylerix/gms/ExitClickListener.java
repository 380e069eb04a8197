/*
 * Click listener set by checkUpdateResult after a successful update; a click finishes the host
 * activity held in BaseState.activity.
 */
package com.sylerix.gms;

import android.view.View;

class ExitClickListener implements View.OnClickListener {

	final InstalledActivity activity;

	ExitClickListener(InstalledActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		BaseState.activity.finish();
	}

}
