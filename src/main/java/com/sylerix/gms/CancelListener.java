/*
 * Dialog button listener with an empty handler, so pressing the button only dismisses the dialog,
 * as AlertDialog buttons do by default.
 */
package com.sylerix.gms;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {

	final InstalledActivity activity;

	CancelListener(InstalledActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
