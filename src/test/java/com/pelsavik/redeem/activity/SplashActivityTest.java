/*
 * Exercises SplashActivity's start decisions against the replacement server. With no stored
 * session it shows LoginFragment, and with a token the server accepts it opens MainActivity. With
 * no active network it shows a connection dialog that is rebuilt on each retry until the network
 * returns. When the server lists a newer client release it shows an update dialog that opens the
 * store listing and keeps the splash screen. Each test first calls TestHost.server(), so the
 * server data starts from the seed.
 */
package com.pelsavik.redeem.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.fragment.LoginFragment;
import com.pelsavik.redeem.fragment.SplashFragment;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private RedeemServer server;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    /**
     * The login fragment appears only after splash work has run on the main looper, so this idles
     * until it is in the container.
     */
    private static void waitForLogin(SplashActivity activity) {
        TestHost.idleUntil("login screen", () -> activity.getSupportFragmentManager()
            .findFragmentById(R.id.activity_with_fragment_container) instanceof LoginFragment);
    }

    @Test
    public void startWithoutSessionShowsLoginAndWithAcceptedSessionMain() {
        // No token has been saved in this test yet, so splash goes to login.
        waitForLogin(Robolectric.setupActivity(SplashActivity.class));

        // The token comes from the server's token endpoint, so the second splash start finds a
        // session the server accepts, and next() asserts that the started activity is
        // MainActivity.
        Utils.saveSessionToken(RuntimeEnvironment.getApplication(), TestHost.token("manager@redeem.example"));
        TestHost.next(Robolectric.setupActivity(SplashActivity.class), MainActivity.class);
        assertEquals("manager@redeem.example", MainApplication.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void offlineShowsConnectionDialogWhoseRetryGoesOn() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that the last step can restore it.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is what makes splash treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());

        // Still offline: the retry builds a fresh dialog
        offline.findViewById(R.id.dialog_connection_unavailable_close_button).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertFalse(offline.isShowing());
        assertTrue(again != offline && again.isShowing());

        // Back from Wi-Fi settings still offline: a fresh dialog replaces that one
        again.findViewById(R.id.dialog_connection_unavailable_wifi_settings_button).performClick();
        // Pausing and resuming stands in for leaving to Wi-Fi settings and returning; the asserts
        // below expect the resume alone to replace the dialog while the device is still offline.
        controller.pause().resume();
        Dialog back = ShadowDialog.getLatestDialog();
        assertFalse(again.isShowing());
        assertTrue(back != again && back.isShowing());

        // Restoring the network before the close click lets this retry go on to login instead of
        // building another dialog.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        back.findViewById(R.id.dialog_connection_unavailable_close_button).performClick();
        assertFalse(back.isShowing());
        waitForLogin(activity);
    }

    @Test
    public void newerReleaseShowsUpdateDialogWhoseUpdateOpensStore() throws Exception {
        // Appends an android release entry to the server's live data before splash starts; the
        // test's name treats this release as newer than the app's own version.
        server.data().getJSONArray("client_releases").put(new JSONObject().put("platform", "android").put("version", 10411));
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        // The release check answers on the main looper, so the test idles until the latest dialog
        // is an AlertDialog.
        TestHost.idleUntil("update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.new_version_available_alert_description), ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.no_thanks), update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] store = new Intent[1];
        // The store intent is started from the activity, so the test polls the activity shadow's
        // queue of started intents.
        TestHost.idleUntil("store listing", () -> (store[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pelsavik.redeem", store[0].getDataString());
        // The update is required: the app does not go on to login
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container) instanceof SplashFragment);
    }
}
