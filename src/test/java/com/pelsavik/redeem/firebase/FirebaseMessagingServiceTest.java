/*
 * Tests the app's messaging service against the replacement server. A new push token is registered
 * on the server as a device of the signed-in user and is also stored locally. An incoming message
 * with a deep link posts a notification, and tapping it starts SplashActivity with that link; for
 * a signed-in management user this ends on the promos tab. Robolectric builds the service, and the
 * tests call its callbacks directly.
 */
package com.pelsavik.redeem.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.activity.SplashActivity;
import com.pelsavik.redeem.fragment.PromosFragment;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import redeemserver.RedeemServer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    private RedeemServer server;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    @Test
    public void newTokenRegistersTheDevice() throws Exception {
        // Sets the in-memory session token from the server directly, so registration runs as the
        // operator without any login screen.
        MainApplication.getInstance().setSessionToken(TestHost.token("operator@redeem.example"));
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();

        service.onNewToken("fcm-token-1");

        // The same live array object is polled, so registration must append to it; it arrives
        // asynchronously, hence the wait on its length.
        JSONArray devices = server.data().getJSONArray("devices");
        TestHost.idleUntil("device", () -> devices.length() == 1);
        JSONObject device = devices.getJSONObject(0);
        assertEquals("fcm-token-1", device.getString("registration_id"));
        assertEquals(6, device.getInt("user"));
        assertEquals("FCM", device.getString("cloud_message_type"));
        // The new token is also saved locally, where Utils reads it back through the service's
        // context.
        assertEquals("fcm-token-1", Utils.readFirebaseToken(service));
    }

    @Test
    public void messageNotificationOpensTheLinkedScreen() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();

        // The data map carries the deep link under "deep_link", and the notification part supplies
        // the title and body checked below.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("deep_link", "redeem://promo"),
            new RemoteMessage.Notification("New promo", "Spring offers")));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("New promo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spring offers", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PendingIntent's shadow exposes the intent it wraps, so the tap target and the link
        // extra can be checked without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("redeem://promo", tap.getStringExtra(FirebaseMessagingService.DEEP_LINK_KEY));

        // the tap, for a logged-in shops management: the promos tab
        MainActivity activity = TestHost.startAs("management@redeem.example", tap);
        TestHost.idleUntil("promos tab", () -> activity.getSupportFragmentManager()
            .findFragmentById(R.id.fragment_main_container) instanceof PromosFragment);
        BottomNavigationView navigation = activity.findViewById(R.id.fragment_main_bottom_navigation);
        // Beyond the shown fragment, the bottom navigation's selected item must also be the promos
        // entry.
        assertEquals(R.id.menu_bottom_navigation_promos, navigation.getSelectedItemId());
    }
}
