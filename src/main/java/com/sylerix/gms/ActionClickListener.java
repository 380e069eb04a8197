/*
 * Forwards each click on the bound view to InstalledActivity.onButtonClick, which picks the
 * update, install or check branch.
 */
package com.sylerix.gms;

import android.view.View;

class ActionClickListener implements View.OnClickListener {

	final InstalledActivity activity;

	ActionClickListener(InstalledActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onButtonClick();
	}

}
