/*
 * Robolectric tests that drive the login screen against the test server and check what a login
 * leaves in the app and on the server. setUp gets the server from TestHost, launches
 * SplashActivity and waits until it shows LoginFragment. Each test then calls logIn, which fills
 * both fields and taps the button, and checks the current user, the server's devices and tokens,
 * the loader and the toasts.
 */
package com.pelsavik.redeem.fragment;

import android.view.View;
import android.widget.EditText;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.activity.SplashActivity;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private RedeemServer server;
    private SplashActivity splash;
    private LoginFragment login;

    @Before
    public void setUp() {
        server = TestHost.server();
        splash = Robolectric.setupActivity(SplashActivity.class);
        // The login fragment appears only after the splash has run, so the cast below would fail
        // if it were read straight away.
        TestHost.idleUntil("login screen", () -> splash.getSupportFragmentManager()
            .findFragmentById(R.id.activity_with_fragment_container) instanceof LoginFragment);
        login = (LoginFragment) splash.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container);
    }

    /**
     * Both fields are set before the click, so the click reads the new values; this waits for
     * nothing, so callers wait for the outcome themselves.
     */
    private void logIn(String email, String password) {
        ((EditText) login.getView().findViewById(R.id.fragment_login_email_input)).setText(email);
        ((EditText) login.getView().findViewById(R.id.fragment_login_password_input)).setText(password);
        login.getView().findViewById(R.id.fragment_login_login_button).performClick();
    }

    @Test
    public void seededUserLogsInAndRegistersDevice() throws Exception {
        logIn("hostess@redeem.example", TestHost.PASSWORD);
        TestHost.next(splash, MainActivity.class);
        assertEquals("hostess@redeem.example", MainApplication.getInstance().getCurrentUser().getEmail());

        // The wait below re-reads the length of this same array, so it can pass only if the server
        // appends the registration to it.
        JSONArray devices = server.data().getJSONArray("devices");
        TestHost.idleUntil("device registered", () -> devices.length() == 1);
        JSONObject device = devices.getJSONObject(0);
        // The registration must point at the seeded hostess, whose user id in the seeded data is
        // 3.
        assertEquals(3, device.getInt("user"));
        // The registration id the server keeps must equal the messaging token the app stored on
        // the device.
        assertEquals(Utils.readFirebaseToken(RuntimeEnvironment.getApplication()), device.getString("registration_id"));
    }

    @Test
    public void emptyFieldSendsNothingAndWrongPasswordShowsUserNotFound() throws Exception {
        // An empty password and then an empty email must both be refused before any request is
        // made.
        logIn("hostess@redeem.example", "");
        logIn("", TestHost.PASSWORD);
        // The loader stays hidden only if neither of the two attempts above started a request.
        assertEquals(View.GONE, login.getView().findViewById(R.id.fragment_login_loader).getVisibility());

        logIn("hostess@redeem.example", "wrong-password");
        // The toast arrives after the server answers, so the test waits for it before comparing
        // its text.
        TestHost.idleUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.user_not_found), ShadowToast.getTextOfLatestToast());
        // Only the last attempt reached the server
        assertEquals(1, ShadowToast.shownToastCount());
        // No session token was issued, so the wrong password did not log anyone in.
        assertEquals(0, server.data().getJSONObject("tokens").length());
    }
}
