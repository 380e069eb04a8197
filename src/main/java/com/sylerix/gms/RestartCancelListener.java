/*
 * Cancel action of the restart dialog; it changes no state, and the dialog closes by itself.
 */
package com.sylerix.gms;

import android.content.DialogInterface;

class RestartCancelListener implements DialogInterface.OnClickListener {
	RestartCancelListener(InstallState installState) {
		owner = installState;
	}

	public void onClick(DialogInterface dialog, int which) {
	}

	final InstallState owner;
}
