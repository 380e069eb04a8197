/*
 * Retry button set by checkUpdateResult after a failed update; a click calls startCheck with
 * byHand false.
 */
package com.sylerix.gms;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

	final InstalledActivity activity;

	RetryClickListener(InstalledActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startCheck(false);
	}

}
