/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is logged and stored through
 * Utils, and then the device is registered via Proxy. Each incoming message becomes a system
 * notification whose title and body come from the notification payload, with the app name as
 * fallback. An optional deep link comes from the data payload, and tapping the notification
 * relaunches SplashActivity with that link as an extra.
 */
package com.pelsavik.redeem.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.activity.SplashActivity;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.utility.Utils;

/**
 * This Service implements the FirebaseService in order to receive the data and notification payload
 * from the FCM backend.
 */

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String DATA_KEY = "data";
    private static final String NOTIFICATION_KEY = "notification";
    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    /**
     * Public because this one key names the deep link both in the incoming data map and as the
     * extra put on the SplashActivity intent.
     */
    public static final String DEEP_LINK_KEY = "deep_link";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Utils.logAssert(this.getClass().getSimpleName(), "FCM Token: " + s);
        // The token is saved before Proxy.registerDevice is called, so the stored value is already
        // the new one when registration runs.
        Utils.saveFirebaseToken(this, s);
        Proxy.registerDevice(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {
            String title ="";
            String body = "";
            String deepLink = null;

            // The notification payload is used only if it carries a title or a body; otherwise
            // both texts fall back to the app name in the else branch.
            if(remoteMessage.getNotification() != null && (remoteMessage.getNotification().getTitle() != null || remoteMessage.getNotification().getBody() != null)) {
                title = remoteMessage.getNotification().getTitle();
                body = remoteMessage.getNotification().getBody();
                // With no title, the app name becomes the title and the body is kept, or also
                // replaced by the app name if it is empty. With a title but no body, the title
                // moves into the body and the app name takes the title, so title "Sale" with no
                // body shows title = app name and body "Sale".
                if (title == null || title.isEmpty()){
                    title = getString(R.string.app_name);
                    if (body == null || body.isEmpty()){
                        body = getString(R.string.app_name);
                    }
                } else if (body == null || body.isEmpty()){
                    body = title;
                    title =  getString(R.string.app_name);
                }

            } else {
                title = getString(R.string.app_name);
                body = getString(R.string.app_name);
            }

            // The deep link is read only from a non-empty data map; an absent key leaves it null,
            // and then no extra is added.
            if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {
                deepLink = remoteMessage.getData().get(DEEP_LINK_KEY);
            }

            // The same id serves as the PendingIntent request code and as the notification id, so
            // distinct ids keep separate notifications and their pending intents from overwriting
            // one another.
            int notificationId = Utils.getUniqueId();
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
            // discards the existing task so the app restarts at the splash screen.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (deepLink != null && !deepLink.isEmpty()) {
                notificationIntent.putExtra(DEEP_LINK_KEY, deepLink);
            }
            // ONE_SHOT lets the intent fire once, and CANCEL_CURRENT replaces any pending intent
            // with the same request code, so the extras are always this message's.
            PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The icon is looked up by name at runtime; getIdentifier returns 0 when no such
            // drawable exists, which selects the app icon instead.
            int smallIcon = getResources().getIdentifier("icon_notification", "drawable", getApplicationContext().getPackageName());
            if(smallIcon <= 0) {
                smallIcon = R.drawable.icon_app;
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                String channelId = String.format("%1$s.notification_channel", getApplicationContext().getPackageName());
                // Notification channels exist only from Android O on. Creating an already existing
                // channel id again does not change its importance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(smallIcon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }
}
