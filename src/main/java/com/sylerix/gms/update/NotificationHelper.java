/*
 * Posts the two notifications of the update flow. The update notification opens MainActivity with
 * a from_notify extra, and the install notification replaces it. Each one uses its own title
 * string resource id as its notification id, so posting again replaces the earlier notification
 * with the same id, and the install notification explicitly cancels the update one.
 */
package com.sylerix.gms.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.sylerix.gms.MainActivity;
import com.sylerix.gms.R;

public class NotificationHelper {

    public static void showUpdateNotification(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context start the activity; SINGLE_TOP reuses an instance
        // that is already on top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("from_notify", true);

        // FLAG_ONE_SHOT means the pending intent can fire only once; a later tap on a stale copy
        // does not relaunch.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Resources res = context.getResources();
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setTicker(res.getString(R.string.txt_notification1));
        builder.setContentTitle(res.getString(R.string.txt_notification1));
        builder.setContentText(res.getString(R.string.txt_notification2));
        builder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notification when it is tapped.
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        // use resource id for replace
        NotificationManager manager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(R.string.txt_notification1, notification);
    }

    /**
     * No content intent is set here, so tapping only dismisses the notification.
     */
    public static void showInstallNotification(Context context) {
        Resources res = context.getResources();
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setTicker(res.getString(R.string.txt_notification3));
        builder.setContentTitle(res.getString(R.string.txt_notification3));
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        // use resource id for replace
        NotificationManager manager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update notification is cancelled first, so only the install notification stays
        // visible.
        manager.cancel(R.string.txt_notification1);
        manager.notify(R.string.txt_notification3, notification);
    }
}
