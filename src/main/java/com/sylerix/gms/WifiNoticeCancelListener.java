/*
 * Cancel action of the Wi-Fi notice; it does nothing, so the user stays on the Wi-Fi check screen.
 */
package com.sylerix.gms;

import android.content.DialogInterface;

class WifiNoticeCancelListener implements DialogInterface.OnClickListener {
    WifiNoticeCancelListener(WifiCheckState wifiCheckState) {
        owner = wifiCheckState;
    }

    public void onClick(DialogInterface dialog, int which)
    { }
    final WifiCheckState owner;
}
