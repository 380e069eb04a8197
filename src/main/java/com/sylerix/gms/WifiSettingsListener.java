/*
 * Positive action of the Wi-Fi notice. It opens the system Wi-Fi settings and passes a back-button
 * label read from the given resources.
 */
package com.sylerix.gms;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

class WifiSettingsListener implements DialogInterface.OnClickListener {
    WifiSettingsListener(WifiCheckState wifiCheckState, Resources r) {
        owner = wifiCheckState;
		resources = r;	
    }

    public void onClick(DialogInterface dialog, int which)
    {
		Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
		wifiSettingsIntent.putExtra("back_btn_text", resources.getString(R.string.wlan_title));
		// The shared context is the activity, so starting this screen needs no new-task flag.
		BaseState.context.startActivity(wifiSettingsIntent);
	}

	final WifiCheckState owner;
	final Resources resources;
}
