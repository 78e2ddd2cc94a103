/*
 * Robolectric tests of managing operators. A shop manager moves operators between the active and
 * inactive sections and creates one, and a shops management creates the first operator of a shop.
 * A plain unit test checks how OperatorsSection adds and removes users. The UI tests reach
 * OperatorsFragment through the bottom menu and confirm dialogs through
 * ShadowDialog.getLatestDialog. They then wait on the server's users array changing, and read the
 * list through its visible text. The helpers share the activity field, which each UI test sets
 * first, and screen reads the current fragment in the main container.
 */
package com.pelsavik.redeem.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.OperatorsSection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a screen tall enough for every row of the lists
public class OperatorsFragmentTest {

    private RedeemServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    @Test
    public void shopManagerMovesAndCreatesOperators() throws Exception {
        activity = TestHost.startAs("manager@redeem.example");
        TestHost.idleUntil("main screen", () -> activity.findViewById(R.id.menu_bottom_navigation_profile) != null);
        // The profile item exists only once the main screen has built its menu, hence the wait
        // before the click.
        activity.findViewById(R.id.menu_bottom_navigation_profile).performClick();
        TestHost.idleUntil("profile", () -> screen() instanceof ProfileFragment && screen().getView() != null);
        screen().getView().findViewById(R.id.fragment_profile_operators_button).performClick();
        // Waiting for the inactive operator's text ensures both sections have loaded before their
        // order is checked.
        waitForList("operator.off@");
        assertSections("operator@", "operator.off@");

        // This opens the activate dialog for the inactive operator, and toggleAndWait confirms it.
        row("operator.off@").findViewById(R.id.item_operator_activate_button).performClick();
        // User 7 is the inactive operator's record; the wait ends when the server marks it active
        // and the dialog closes.
        toggleAndWait(user(7), true);
        // Tapping an active row opens the same dialog, this time to deactivate.
        row("operator@redeem").performClick();
        toggleAndWait(user(6), false);
        // After the two moves the operators have swapped sections.
        assertSections("operator.off@", "operator@redeem");

        // The new user must be appended, so the current count is both the expected index of the
        // new record and the base for the wait.
        int users = users().length();
        EditText name = openNewOperatorDialog();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        // The name is still empty at this click.
        nameDialog.findViewById(R.id.dialog_insert_new_operator_name_confirm_button).performClick();
        // The sleep plus an idle main looper give any request and its reply time to surface; an
        // error dialog would replace the latest dialog.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nameDialog.isShowing() && ShadowDialog.getLatestDialog() == nameDialog); // no request, no server error
        name.setText("Mario");
        nameDialog.findViewById(R.id.dialog_insert_new_operator_name_confirm_button).performClick();
        TestHost.idleUntil("operator created", () -> users().length() == users + 1);
        JSONObject created = users().getJSONObject(users);
        // The new operator belongs to the manager's shop, id 1 in the seeded data.
        assertEquals(1, created.getInt("shop"));
        assertEquals("Mario", created.getString("first_name"));
        shareAndCheck(created);
        // The new operator joins the active section.
        assertSections("Mario", "operator@redeem");
    }

    @Test
    public void managementCreatesTheFirstOperatorOfAShop() throws Exception {
        activity = TestHost.startAs("management@redeem.example");
        TestHost.idleUntil("main screen", () -> activity.findViewById(R.id.menu_bottom_navigation_shops) != null);
        activity.findViewById(R.id.menu_bottom_navigation_shops).performClick();
        // row returns null until the shop row is laid out, so the wait checks for that too.
        TestHost.idleUntil("shops", () -> screen() instanceof ShopsFragment && row("Bottega Trastevere") != null);
        row("Bottega Trastevere").findViewById(R.id.item_shop_operators_button).performClick();
        TestHost.idleUntil("no operators", () -> screen() instanceof OperatorsFragment && screen().getView() != null
            && screen().getView().findViewById(R.id.fragment_operators_no_operators_view).getVisibility() == View.VISIBLE);
        // The operators screen of a shop begins with the shop's name on its own line.
        assertTrue(TestHost.visibleText(screen().getView()).startsWith("Bottega Trastevere\n"));

        int users = users().length();
        openNewOperatorDialog().setText("Nina");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_insert_new_operator_name_confirm_button).performClick();
        TestHost.idleUntil("operator created", () -> users().length() == users + 1);
        JSONObject created = users().getJSONObject(users);
        // The operator is created in the shop whose row was tapped, id 4 in the seeded data.
        assertEquals(4, created.getInt("shop"));
        shareAndCheck(created);
        waitForList("Nina");
        // null means the inactive section must show only its header.
        assertSections("Nina", null);
    }

    @Test
    public void sectionAddsOnlyNewOperatorsAndRemovesByPosition() throws Exception {
        // Users are matched by id: saraAgain has sara's id 7 but no email.
        User luca = new User(new JSONObject().put("id", 6).put("email", "operator@redeem.example"));
        User sara = new User(new JSONObject().put("id", 7).put("email", "operator.off@redeem.example"));
        User saraAgain = new User(new JSONObject().put("id", 7).put("is_active", true));
        ArrayList<User> operators = new ArrayList<>(Arrays.asList(luca));
        OperatorsSection section = new OperatorsSection(null, "Active operators", operators, null, null);

        // Trace: the list starts as [luca], so sara goes in at position 1, and saraAgain, id 7
        // again, is refused with -1 leaving 2 items.
        assertEquals(1, section.addOperator(sara));
        assertEquals(-1, section.addOperator(saraAgain));
        assertEquals(2, section.getContentItemsTotal());
        // Removal finds sara by id through saraAgain at position 1, so removing sara again returns
        // -1 and removing luca returns 0.
        assertEquals(1, section.removeOperator(saraAgain));
        assertEquals(-1, section.removeOperator(sara));
        assertEquals(0, section.removeOperator(luca));
        // The section edits the very list passed to its constructor, so it ends empty.
        assertTrue(operators.isEmpty());
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
    }

    private JSONArray users() {
        // optJSONArray returns null rather than throwing when the key is missing.
        return server.data().optJSONArray("users");
    }

    private JSONObject user(int id) throws Exception {
        // Returns the server's own record, so waits on it see later changes the server makes to
        // it.
        for (int i = 0; i < users().length(); i++) if (users().getJSONObject(i).getInt("id") == id) return users().getJSONObject(i);
        throw new AssertionError("no user " + id);
    }

    private void waitForList(String text) {
        // The fragment and its view may not exist yet, so both are checked before reading the list
        // text.
        TestHost.idleUntil("operators", () -> screen() instanceof OperatorsFragment && screen().getView() != null
            && TestHost.visibleText(screen().getView().findViewById(R.id.fragment_operators_container)).contains(text));
    }

    /** The row among the list's children whose texts contain the given one. */
    private View row(String text) {
        // Only children currently laid out are searched, which is why the class asks for a tall
        // screen; the container id depends on which list is shown.
        RecyclerView list = screen().getView().findViewById(screen() instanceof ShopsFragment ? R.id.fragment_shops_container : R.id.fragment_operators_container);
        for (int i = 0; i < list.getChildCount(); i++)
            if (TestHost.visibleText(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        // null when no laid-out row contains the text.
        return null;
    }

    /** The active section shows the first text, the inactive one the second (null: empty). */
    private void assertSections(String active, String inactive) {
        // Example of the text checked: "Active operators\nMario…\nInactive operators\n" passes for
        // ("Mario", null).
        String list = TestHost.visibleText(screen().getView().findViewById(R.id.fragment_operators_container));
        int activeAt = list.indexOf("Active operators\n"), inactiveAt = list.indexOf("Inactive operators\n");
        // The active text must come after the active header and before the inactive one; a missing
        // text gives index -1 and fails this.
        assertTrue(list, activeAt >= 0 && activeAt < list.indexOf(active) && list.indexOf(active) < inactiveAt);
        // With no inactive text, nothing may follow the inactive header.
        if (inactive == null) assertTrue(list, list.endsWith("Inactive operators\n"));
        else assertTrue(list, inactiveAt < list.indexOf(inactive));
    }

    private void toggleAndWait(JSONObject operator, boolean active) {
        // The dialog is taken before the click, so the wait can check that this same dialog
        // closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_activate_or_deactivate_operator_activate_or_deactivate_button).performClick();
        // Both conditions are needed: the server change alone could come before the dialog closes.
        TestHost.idleUntil("operator moved", () -> operator.optBoolean("is_active") == active && !dialog.isShowing());
    }

    private EditText openNewOperatorDialog() {
        screen().getView().findViewById(R.id.fragment_operators_add_operator_button).performClick();
        // The click above has just opened this dialog, so it is the latest one.
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_insert_new_operator_name_input);
    }

    /** Taps the credentials dialog and checks the share sheet carries the new login. */
    private void shareAndCheck(JSONObject created) throws Exception {
        // The credentials dialog follows the creation reply, so its title is waited for before
        // use.
        TestHost.idleUntil("credentials dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_credentials_title) != null);
        Dialog share = ShadowDialog.getLatestDialog();
        ((View) share.findViewById(R.id.dialog_share_credentials_title).getParent()).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must carry both the new email and the password the server stored.
        assertTrue(text, text.contains(created.getString("email")) && text.contains(created.getString("password")));
    }
}
