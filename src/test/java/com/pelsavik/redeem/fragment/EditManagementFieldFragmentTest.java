/*
 * Tests for editing management fields from the profile tab. Each edit opens a profile row's
 * editor, types the value, confirms, and then waits through the success dialog until the profile
 * returns. The tests check the server's "managements" rows and what the profile shows. start must
 * run first, because it sets the activity and navigation fields that every helper reads.
 */
package com.pelsavik.redeem.fragment;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditManagementFieldFragmentTest {

    private RedeemServer server;
    private MainActivity activity;
    /**
     * Assigned inside start's wait condition, as soon as the main screen's bottom navigation
     * exists.
     */
    private BottomNavigationView navigation;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    @Test
    public void ibanAndBicSavedThroughPatchClearTheProfileBadge() throws Exception {
        start("newbiz@redeem.example");
        // The profile badge is present while IBAN and BIC are still missing, and must be gone
        // after both are saved.
        assertNotNull(navigation.getBadge(R.id.menu_bottom_navigation_profile));
        navigation.findViewById(R.id.menu_bottom_navigation_profile).performClick();

        edit(R.id.fragment_profile_iban_button, "IT60X0542811101000000654321");
        edit(R.id.fragment_profile_bic_button, "BPMOIT22XXX");

        // The test expects index 1 to be the management of the newbiz user.
        JSONObject management = server.data().getJSONArray("managements").getJSONObject(1);
        assertEquals("IT60X0542811101000000654321", management.getString("iban"));
        assertEquals("BPMOIT22XXX", management.getString("bic"));
        TestHost.idleUntil("profile with iban and bic", () -> profileShows("IT60X0542811101000000654321", "BPMOIT22XXX"));
        assertNull(navigation.getBadge(R.id.menu_bottom_navigation_profile));
    }

    @Test
    public void vatIdShowsTheMenuAndCountryIsSentAsItsCode() throws Exception {
        JSONObject management = server.data().getJSONArray("managements").getJSONObject(0);
        // Blanks the VAT ID and country of the seed row; the same object is read after the edits,
        // so the server's changes show up in it.
        management.put("vat_id", "").put("country", "");
        start("management@redeem.example");
        // Without a VAT ID the bottom navigation is hidden; saving one shows it.
        assertEquals(View.GONE, navigation.getVisibility());

        edit(R.id.fragment_profile_vat_id_button, "01234567890");
        assertEquals("01234567890", management.getString("vat_id"));
        assertEquals(View.VISIBLE, navigation.getVisibility());

        // Confirmed before the spinner has reported any selection: the error, nothing sent.
        open(R.id.fragment_profile_country_button, false);
        View editor = screen().getView();
        editor.findViewById(R.id.fragment_edit_management_field_confirm_button).performClick();
        TestHost.idleUntil("country error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please select a valid country"));
        ShadowDialog.getLatestDialog().dismiss();
        // An empty country shows that the refused edit sent nothing.
        assertEquals("", management.getString("country"));

        Spinner spinner = editor.findViewById(R.id.fragment_edit_management_field_country_spinner);
        for (int i = 0; i < spinner.getCount(); i++) if ("Italy".equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        // Waits until the spinner displays Italy, so confirm sends the chosen country.
        TestHost.idleUntil("Italy chosen", () -> TestHost.visibleText(spinner).equals("Italy\n"));
        confirm(editor);
        // The server receives the code "ITA", while the profile shows the name "Italy".
        assertEquals("ITA", management.getString("country"));
        TestHost.idleUntil("profile with the country", () -> profileShows("Italy", "M5UXCR1"));
    }

    private void start(String email) {
        activity = TestHost.startAs(email);
        // Assigns navigation inside the condition, so the field is set by the time the wait ends.
        TestHost.idleUntil("main screen", () -> (navigation = activity.findViewById(R.id.fragment_main_bottom_navigation)) != null);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
    }

    private boolean profileShows(String... values) {
        // Gives false until the profile is the current fragment and has a view, and then requires
        // every value to appear in its visible text.
        if (!(screen() instanceof ProfileFragment) || screen().getView() == null) return false;
        String profile = TestHost.visibleText(screen().getView());
        for (String value : values) if (!profile.contains(value)) return false;
        return true;
    }

    private void open(int row, boolean laidOut) {
        // Waits until the row has a click listener, so that the click below opens the editor.
        TestHost.idleUntil("editable row", () -> screen() instanceof ProfileFragment && screen().getView() != null
            && screen().getView().findViewById(row).hasOnClickListeners());
        screen().getView().findViewById(row).performClick();
        // With laidOut true the wait lasts until the editor fragment is current; otherwise the
        // transaction is only executed.
        if (laidOut) TestHost.idleUntil("editor", () -> screen() instanceof EditManagementFieldFragment);
        else activity.getSupportFragmentManager().executePendingTransactions();
    }

    private void edit(int row, String value) {
        open(row, true);
        View editor = screen().getView();
        ((EditText) editor.findViewById(R.id.fragment_edit_management_field_text_input)).setText(value);
        confirm(editor);
    }

    private void confirm(View editor) {
        editor.findViewById(R.id.fragment_edit_management_field_confirm_button).performClick();
        TestHost.idleUntil("success dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(TestHost.visibleText(success.getWindow().getDecorView()).contains("Field updated successfully"));
        // Idling the main looper for 1800 ms lets the delayed work after the success dialog run,
        // so the dialog closes and the profile returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        TestHost.idleUntil("profile again", () -> screen() instanceof ProfileFragment && screen().getView() != null && !success.isShowing());
    }
}
