/*
 * Negative-button listener of the uninstall-failed dialog built by UninstallResultReceiver;
 * pressing it closes the whole host activity through BaseState.activity.finish.
 */
package com.sylerix.gms;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
	final UninstallResultReceiver receiver;

	ExitDialogListener(UninstallResultReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		BaseState.activity.finish();
	}
}
