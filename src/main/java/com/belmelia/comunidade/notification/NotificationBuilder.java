/*
 * Builds and shows one notification for a push message through the single shared instance.
 */
package com.belmelia.comunidade.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belmelia.comunidade.R;

/**
 * Posts the notifications of push messages, on the app's one channel (API 26+).
 */
public class NotificationBuilder {
    private static final String CHANNEL_ID = "comunidade";
    private static final NotificationBuilder instance = new NotificationBuilder();

    public static NotificationBuilder getInstance() {
        return instance;
    }

    /**
     * Each call first makes sure the channel exists, then posts the notification. Calling again
     * with the same requestId replaces the notification shown under that id instead of adding a
     * new one.
     */
    public void Build(Context context, int requestId, String title, String message, PendingIntent pendingIntent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a second one, so it is harmless to repeat this on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // BigTextStyle shows the whole message when the notification is expanded. Auto-cancel
        // removes the notification once it is tapped and pendingIntent has run.
        manager.notify(requestId, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
