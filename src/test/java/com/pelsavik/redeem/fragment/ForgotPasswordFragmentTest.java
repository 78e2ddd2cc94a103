/*
 * Tests the forgot-password flow that starts from the login screen, which SplashActivity shows.
 * resetFromLogin types the e-mail on login, opens forgot password, checks that the e-mail was
 * carried over, and confirms. A known e-mail marks only that user on the server and shows a dialog
 * that leads back to login. An unknown e-mail shows a toast and stays on the forgot-password
 * screen.
 */
package com.pelsavik.redeem.fragment;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.SplashActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordFragmentTest {

    private RedeemServer server;
    private SplashActivity splash;

    @Before
    public void setUp() {
        server = TestHost.server();
        // Every test starts from a fresh splash activity and waits until it shows the login
        // screen.
        splash = Robolectric.setupActivity(SplashActivity.class);
        TestHost.idleUntil("login screen", () -> shown() instanceof LoginFragment);
    }

    private Fragment shown() {
        return splash.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container);
    }

    /** Types the e-mail on the login screen, opens forgot password and confirms there. */
    private void resetFromLogin(String email) {
        ((EditText) shown().getView().findViewById(R.id.fragment_login_email_input)).setText(email);
        shown().getView().findViewById(R.id.fragment_login_forgot_password_button).performClick();
        TestHost.idleUntil("forgot password", () -> shown() instanceof ForgotPasswordFragment && shown().getView() != null);
        EditText input = shown().getView().findViewById(R.id.fragment_forgot_password_email_input);
        // The forgot-password field must arrive pre-filled with the e-mail typed on the login
        // screen.
        assertEquals(email, input.getText().toString());
        shown().getView().findViewById(R.id.fragment_forgot_password_confirm_button).performClick();
    }

    @Test
    public void knownEmailShowsSuccessThenBackToLogin() throws Exception {
        resetFromLogin("operator@redeem.example");
        TestHost.idleUntil("success modal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog modal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.forgot_password_ok_message), ((TextView) modal.findViewById(android.R.id.message)).getText().toString());
        JSONArray users = server.data().getJSONArray("users");
        // Checks every user: only the one whose e-mail matches has password_reset_requested_at.
        for (int i = 0; i < users.length(); i++)
            assertEquals(users.getJSONObject(i).getString("email").equals("operator@redeem.example"), users.getJSONObject(i).has("password_reset_requested_at"));

        // The positive button closes the modal and leads back to login.
        modal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil("login screen", () -> shown() instanceof LoginFragment);
        assertFalse(modal.isShowing());
    }

    @Test
    public void unknownEmailShowsToast() {
        resetFromLogin("nobody@redeem.example");
        TestHost.idleUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(splash.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        // After the error the screen stays on forgot password.
        assertTrue(shown() instanceof ForgotPasswordFragment);
    }
}
