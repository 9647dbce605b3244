/*
 * Turns a Firebase push message into a local notification, but only while App.isAppVisible()
 * returns true; otherwise the message is ignored here. The title falls back to a fixed app name,
 * and a missing or empty body drops the message. The message's data payload is turned into a
 * Bundle that decides which Intent the notification starts.
 */
package com.belmelia.comunidade.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import java.util.Random;

public class NotificationService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (App.isAppVisible()) {
            String title = "Comunidade Global";
            if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle() != null)
                title = remoteMessage.getNotification().getTitle();
            String message = "";
            if (remoteMessage.getNotification() != null) {
                message = remoteMessage.getNotification().getBody();
            }
            // A null or empty body shows nothing, even if the message came with a title.
            if (message != null && !message.isEmpty()) {
                try {
                    Random rn = new Random();
                    // A random code from 0 to 999998 serves as both the PendingIntent request code
                    // and the id passed to Build. As a result, separate messages rarely share one
                    // PendingIntent.
                    int requestID = rn.nextInt(999999);
                    Bundle bundle = Utils.MapToBundle(remoteMessage.getData());
                    String customerShortName = bundle.getString("customer_shortname", "");
                    String defaultCustomer = PreferencesUtil.getCustomer(getApplicationContext());
                    // The last argument is true when the payload's customer_shortname differs from
                    // the stored customer. A missing key reads as an empty string.
                    Intent intent = Utils.getIntentToStart(getApplicationContext(), bundle, !(customerShortName.equals(defaultCustomer)));
                    PendingIntent pendingIntent;
                    // From Android 12 (S) a PendingIntent must state whether it is mutable, hence
                    // FLAG_MUTABLE on that branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestID, intent, PendingIntent.FLAG_MUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestID, intent, PendingIntent.FLAG_ONE_SHOT);
                    }
                    NotificationBuilder.getInstance().Build(getApplicationContext(), requestID, title, message, pendingIntent);
                } catch (Exception e) {
                    // Any failure while building drops only this one notification.
                    e.printStackTrace();
                }
            }
        }
    }
}
