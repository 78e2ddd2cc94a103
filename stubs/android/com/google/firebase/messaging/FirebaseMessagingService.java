// Stand-in for firebase-messaging's FirebaseMessagingService: Firebase is not served by Maven
// Central and needs Google Play services on a device. Only what the app overrides is here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base service for FCM callbacks. Nothing calls these here; tests call them directly.
 */
public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {

    }

    public void onMessageReceived(RemoteMessage remoteMessage) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
