/*
 * Publishes the stored update count: getUpdateCount reads it from shared preferences, and
 * broadcastUpdateCount sends it with this app's package and main component names.
 * sendUpdateCountAsync does both on a new thread.
 */
package com.sylerix.gms.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class UpdateNotifier {

    public static void sendUpdateCountAsync(Context context) {
        // The application context is used so the background thread holds no activity.
        Context appContext = context.getApplicationContext();
        new Thread(
                new NotifyCountRunnable(appContext),
                "NewUpdateSubscripts.asyncSendNewNum").start();
    }

    public static void broadcastUpdateCount(Context context, int count) {
        // A count of -1 is treated as none, and nothing is sent.
        if (count != -1) {
            Intent intent = new Intent("com.smartisanos.launcher.new_message");
            intent.putExtra("extra_packagename", "com.sylerix.gms");
            intent.putExtra("extra_componentname", "com.sylerix.gms.MainActivity");
            intent.putExtra("extra_message_count", count);
            context.sendBroadcast(intent);
            Log.v("NewUpdateSubscripts",
                    "Updater send broadcast to update the updates count:" + count);
        }
    }

    public static int getUpdateCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GoogleInstaller",
                Context.MODE_MULTI_PROCESS);
        return prefs.getInt("gms_update_count", 0);
    }
}
