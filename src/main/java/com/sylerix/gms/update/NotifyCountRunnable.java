/*
 * Reads the stored update count and broadcasts it; UpdateNotifier runs it on its own thread.
 */
package com.sylerix.gms.update;

import android.content.Context;

final class NotifyCountRunnable implements Runnable {
    final Context appContext;

    NotifyCountRunnable(Context context) {
        this.appContext = context;
    }

    @Override
    public void run() {
        UpdateNotifier
                .broadcastUpdateCount(appContext, UpdateNotifier.getUpdateCount(appContext));
    }
}
