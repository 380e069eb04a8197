/*
 * Click listener set by showLatest; a click finishes the host activity shared through the static
 * BaseState.activity.
 */
package com.sylerix.gms;

import android.view.View;

class DoneClickListener implements View.OnClickListener {

	final InstalledActivity activity;

	DoneClickListener(InstalledActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		BaseState.activity.finish();
	}

}
