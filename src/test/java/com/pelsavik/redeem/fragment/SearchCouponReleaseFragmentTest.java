/*
 * Walks an agent from the activate-release screen into the release search. It checks how the
 * identifier field is normalised, when the confirm button is enabled, and what the server holds
 * after a wrong and a right identifier. The helpers wait either for a fragment in the main
 * container or for a newly shown dialog, and ok dismisses a modal and drains the looper before the
 * next step.
 */
package com.pelsavik.redeem.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchCouponReleaseFragmentTest {

    private RedeemServer server;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
    }

    /**
     * Idles until the main container holds a fragment of the given type, then returns it cast to
     * that type.
     */
    private static <T extends Fragment> T waitFor(MainActivity activity, Class<T> type) {
        TestHost.idleUntil(type.getSimpleName(), () -> type.isInstance(screen(activity)));
        return type.cast(screen(activity));
    }

    /** Waits for a new dialog showing the text, and returns it. */
    private static Dialog dialogWith(Dialog before, String text) {
        // Passing the previous dialog as before keeps an older recorded dialog from being taken
        // for the new one; null accepts any showing dialog with the text.
        TestHost.idleUntil("dialog " + text, () -> ShadowDialog.getLatestDialog() != before
            && ShadowDialog.getLatestDialog().isShowing()
            && TestHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog modal) {
        ((AlertDialog) modal).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agentActivatesReleaseByItsIdentifier() throws Exception {
        MainActivity activity = TestHost.startAs("agent@redeem.example");
        waitFor(activity, ActivateCouponReleaseFragment.class).getView()
            .findViewById(R.id.fragment_activate_coupon_release_activate_coupon_release_button).performClick();
        SearchCouponReleaseFragment search = waitFor(activity, SearchCouponReleaseFragment.class);
        EditText input = search.getView().findViewById(R.id.fragment_search_coupon_release_release_identifier_input);
        TextView confirm = search.getView().findViewById(R.id.fragment_search_coupon_release_confirm_button);
        String wrong = activity.getString(R.string.wrong_release_identifier_inserted);
        // The eighth release in the server data; its identifier and active flag are checked after
        // each attempt.
        JSONObject release = server.data().getJSONArray("releases").getJSONObject(7);

        // Upper-cased and cut at 10 characters; the button is off below 10
        input.setText("alp1g0000");
        assertEquals("ALP1G0000", input.getText().toString());
        assertFalse(confirm.isClickable());
        input.setText("zzzzz999999");
        assertEquals("ZZZZZ99999", input.getText().toString());
        assertTrue(confirm.isClickable());

        // Unknown identifier: the button off while it is looked up, then a modal, nothing
        // activated, and the button on again
        confirm.performClick();
        // The button is checked straight after the click, before the lookup has been answered.
        assertFalse(confirm.isClickable());
        ok(dialogWith(null, wrong));
        assertTrue(confirm.isClickable());
        assertFalse(release.getBoolean("active"));

        // Spaces count toward the 10 but are removed before the search: too short
        input.setText("alp1g 0008");
        confirm.performClick();
        Dialog shortModal = dialogWith(null, wrong);
        // The field itself has been rewritten without the space, leaving nine characters.
        assertEquals("ALP1G0008", input.getText().toString());
        ok(shortModal);

        input.setText("alp1g00008");
        confirm.performClick();
        // Passing shortModal keeps the dismissed wrong-identifier modal from matching, so the
        // success text must appear in a newer dialog.
        dialogWith(shortModal, activity.getString(R.string.release_activated_successfully));
        assertEquals("ALP1G00008", release.getString("release_identifier"));
        assertTrue(release.getBoolean("active"));
        assertEquals(2, release.getInt("activated_by"));
        // After success the flow returns to the activate-release screen.
        waitFor(activity, ActivateCouponReleaseFragment.class);
    }
}
