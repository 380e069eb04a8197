/*
 * Negative-button listener for the uninstall dialog; its handler is empty, so the button just
 * dismisses the dialog without uninstalling.
 */
package com.sylerix.gms;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {

	final InstalledActivity activity;
	
	DialogCancelListener(InstalledActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
	}
}
