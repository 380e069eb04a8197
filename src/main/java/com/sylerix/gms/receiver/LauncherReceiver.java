/*
 * Reacts only to the launcher-ready broadcast by asking UpdateNotifier to send the update count
 * asynchronously; any other action is ignored.
 */
package com.sylerix.gms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylerix.gms.update.UpdateNotifier;

public class LauncherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The literal is compared first, so a null action fails the match instead of throwing.
        if ("com.smartisanos.launcher.ready".equals(action)) {
            UpdateNotifier.sendUpdateCountAsync(context);
        }
    }
}
