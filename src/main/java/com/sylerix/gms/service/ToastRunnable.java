/*
 * Holds a context, a string resource and a duration so a toast can be shown later when run;
 * MD5CheckService posts it to the main looper.
 */
package com.sylerix.gms.service;

import android.content.Context;
import android.widget.Toast;

class ToastRunnable implements Runnable {
    final MD5CheckService service;
    final Context context;
    final int messageRes;
    final int duration;

    ToastRunnable(MD5CheckService service, Context context, int messageRes, int duration) {
        this.service = service;
        this.context = context;
        this.messageRes = messageRes;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(this.context, this.messageRes, this.duration).show();
    }
}
