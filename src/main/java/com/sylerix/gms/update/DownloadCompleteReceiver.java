/*
 * Starts installation with the owner task's handler when a download-complete broadcast arrives,
 * then unregisters itself; it does not check which download finished.
 */
package com.sylerix.gms.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receive download completed intent
 */
class DownloadCompleteReceiver extends BroadcastReceiver {
    final UpdateTask owner;

    DownloadCompleteReceiver(UpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateUtils.startInstall(context, owner.mHandler);
        owner.unregisterDownloadReceiver();
    }
}
