/*
 * Reads the notification id, title and text from the alarm's intent and posts a notification with
 * the app's icon. Touching it opens the app's launch activity and dismisses the notification.
 */
package com.cyralix.spacewalk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the local notification that scheduleLocalNotification set an alarm for; touching it
 * opens the game.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to 0. The id serves both as the notification id and as the PendingIntent
        // request code, so a repeated id replaces the earlier notification, and
        // FLAG_UPDATE_CURRENT refreshes its intent.
        int notifyID = intent.getIntExtra("notifyID", 0);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("desc"))
                .setContentIntent(PendingIntent.getActivity(context, notifyID, launch, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyID, notification);
    }
}
