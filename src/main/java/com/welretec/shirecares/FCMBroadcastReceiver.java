/*
 * Turns incoming Firebase data messages into status-bar notifications that can be tapped.
 * onMessageReceived reads the text from the data payload's notification key. When that key is
 * present, generateNotification builds a notification whose tap brings MainActivity forward;
 * messages without the key are dropped.
 */
package com.welretec.shirecares;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class FCMBroadcastReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FCM", "Received message ");

        // the message text is read from the data payload, e.g.
        // {"data": {"notification": "FCM test message" } }

        Map<String, String> dataMap = remoteMessage.getData();
        // A missing key returns before the superclass call, so only messages that produced a
        // notification reach super.onMessageReceived.
        if (dataMap != null && dataMap.get("notification") != null) {
            generateNotification(getApplicationContext(), dataMap.get("notification"));
        }
        else {
            return;
        }
        super.onMessageReceived(remoteMessage);
    }

    private static void generateNotification(Context context, String message) {

        // getSystemService is used for notifications in general
        // it is not specific to push notifications
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of stacking a
        // new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
            notificationIntent, 0);

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo a notification needs a channel id, and the id must match a channel already
            // registered with the system for the notification to appear.
            noti.setChannelId("Shire-Updates");
        }

        noti.setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            noti.setColor(context.getResources().getColor(R.color.app_theme_blue_color));
        }

        Notification mNotification = noti.build();

        // AUTO_CANCEL removes the notification from the status bar once it is tapped.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The id is random in the range 0 to 999, so most notifications get their own slot, but
        // when two ids are equal the newer notification replaces the older one.
        notificationManager.notify(new Random().nextInt(1000), mNotification);
    }
}
