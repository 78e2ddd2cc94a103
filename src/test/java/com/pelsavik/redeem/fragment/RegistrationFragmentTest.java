/*
 * Robolectric tests of the sign-up form that opens from SplashActivity's login screen. setUp
 * starts the splash, waits for LoginFragment, taps create-account and keeps the
 * RegistrationFragment that replaces it. The helpers view, fill, accept and confirm drive that
 * form's fields, its two consent dialogs and its confirm button. One test checks that a valid form
 * creates a shops_management user, logs it in and opens the business sign-up. The other test walks
 * through the empty-field errors, a password mismatch, a missing consent and a duplicate email
 * that the server refuses.
 */
package com.pelsavik.redeem.fragment;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.activity.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {

    /**
     * Kept so the tests can read the users and the session tokens that the server stores.
     */
    private RedeemServer server;
    private SplashActivity splash;
    private Fragment registration;

    @Before
    public void setUp() {
        server = TestHost.server();
        splash = Robolectric.setupActivity(SplashActivity.class);
        // The login screen may appear only after the splash's own startup work, so the test waits
        // for it.
        TestHost.idleUntil("login screen", () -> shown() instanceof LoginFragment);
        shown().getView().findViewById(R.id.fragment_login_create_account_button).performClick();
        // The test waits for the view as well, because view() dereferences registration.getView().
        TestHost.idleUntil("registration", () -> shown() instanceof RegistrationFragment && shown().getView() != null);
        registration = shown();
    }

    private Fragment shown() {
        // Returns whatever fragment currently fills the splash's container; the result changes as
        // screens replace one another.
        return splash.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container);
    }

    private <T extends View> T view(int id) {
        // The search runs only inside the registration form's view, so dialog views must be looked
        // up on the dialog.
        return registration.getView().findViewById(id);
    }

    /**
     * Sets all three fields on every call, so each later fill replaces the earlier input
     * completely.
     */
    private void fill(String email, String password, String confirm) {
        ((EditText) view(R.id.fragment_registration_email_input)).setText(email);
        ((EditText) view(R.id.fragment_registration_password_input)).setText(password);
        ((EditText) view(R.id.fragment_registration_confirm_password_input)).setText(confirm);
    }

    /** Opens the document's web-view dialog and accepts it there. */
    private void accept(int button, int checkbox) {
        view(button).performClick();
        Dialog document = ShadowDialog.getLatestDialog();
        document.findViewById(R.id.dialog_with_webview_accept_button).performClick();
        // The accept button has to close the dialog and tick the matching checkbox; the tests
        // never tick the box directly.
        assertFalse(document.isShowing());
        assertTrue(((CheckBox) view(checkbox)).isChecked());
    }

    private void confirm() {
        view(R.id.fragment_registration_confirm).performClick();
    }

    private String error(int wrapper) {
        CharSequence error = ((TextInputLayout) view(wrapper)).getError();
        // Returns null when the layout shows no error, which lets the tests use assertNull for a
        // cleared error.
        return error == null ? null : error.toString();
    }

    private String isEmpty(int field) {
        // Builds the expected empty-field message by putting the field's own label into the shared
        // format string.
        return registration.getString(R.string.field_is_empty_error_format, registration.getString(field));
    }

    private String latestModalText() {
        // android.R.id.message is the message TextView of the latest AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void acceptedConsentsCreateAccountAndOpenBusinessSignUp() throws Exception {
        fill("shop.owner@redeem.example", "secret123", "secret123");
        accept(R.id.fragment_registration_privacy_policy_button, R.id.fragment_registration_privacy_policy_checkbox);
        accept(R.id.fragment_registration_terms_and_conditions_button, R.id.fragment_registration_terms_and_conditions_checkbox);
        confirm();

        MainActivity main = TestHost.next(splash, MainActivity.class);
        TestHost.idleUntil("business sign-up", () -> main.getSupportFragmentManager()
            .findFragmentById(R.id.activity_with_fragment_container) instanceof BusinessDataFragment);
        assertEquals("shop.owner@redeem.example", MainApplication.getInstance().getCurrentUser().getEmail());
        JSONArray users = server.data().getJSONArray("users");
        // The new account is expected to be the last entry of the server's users array.
        JSONObject created = users.getJSONObject(users.length() - 1);
        assertEquals("shop.owner@redeem.example", created.getString("email"));
        assertEquals("shops_management", created.getString("profile_type"));
        // The server's tokens object maps each token to a user id, so the app's session token must
        // map to the new user.
        assertEquals(created.getInt("id"), server.data().getJSONObject("tokens").getInt(MainApplication.getInstance().getSessionToken()));
    }

    @Test
    public void eachWrongInputShowsItsMessage() throws Exception {
        // The user count is saved here and compared at the end, to show that no account was
        // created.
        int users = server.data().getJSONArray("users").length();
        fill("", "", "");
        confirm();
        // One confirm with every field empty sets all three errors at once.
        assertEquals(isEmpty(R.string.email), error(R.id.fragment_registration_email_wrapper));
        assertEquals(isEmpty(R.string.password), error(R.id.fragment_registration_password_wrapper));
        assertEquals(isEmpty(R.string.confirm_password), error(R.id.fragment_registration_confirm_password_wrapper));

        fill("operator@redeem.example", "secret123", "secret124");
        confirm();
        // The email error is gone after a valid email, so the errors are recomputed on each
        // confirm.
        assertNull(error(R.id.fragment_registration_email_wrapper));
        assertEquals(registration.getString(R.string.passwords_do_not_match), error(R.id.fragment_registration_confirm_password_wrapper));

        fill("operator@redeem.example", "secret123", "secret123");
        accept(R.id.fragment_registration_privacy_policy_button, R.id.fragment_registration_privacy_policy_checkbox);
        // Only the privacy box is ticked here, so the missing terms consent is reported in a modal
        // and not under a field.
        confirm();
        assertEquals(registration.getString(R.string.privacy_error), latestModalText());

        accept(R.id.fragment_registration_terms_and_conditions_button, R.id.fragment_registration_terms_and_conditions_checkbox);
        confirm();
        // The toast is shown asynchronously after the server refuses the email, so the test waits
        // for it before comparing texts.
        TestHost.idleUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(registration.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        assertEquals("A user with that email already exists.\n", latestModalText());
        assertEquals(users, server.data().getJSONArray("users").length());
        // After the refusal the app stays on the form instead of moving on.
        assertTrue(shown() instanceof RegistrationFragment);
    }
}
