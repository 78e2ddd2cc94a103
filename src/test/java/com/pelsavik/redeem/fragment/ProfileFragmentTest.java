/*
 * Robolectric tests of ProfileFragment for several roles and of logging out. profile opens the app
 * through MainFragmentTest.open and taps the profile item, and loaded waits for the screen and,
 * for a shops management, for its business data. text and shown read views inside the main
 * container. management finds a management record on the server, which tests edit before opening
 * the screen to steer which messages and rows appear.
 */
package com.pelsavik.redeem.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.activity.SplashActivity;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import redeemserver.RedeemServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private RedeemServer server;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    @Test
    public void profileShowsAccountAndBusinessData() throws Exception {
        MainActivity activity = profile("management@redeem.example");
        assertEquals("management@redeem.example", text(activity, R.id.fragment_profile_account_email));
        assertEquals("Shops management", text(activity, R.id.fragment_profile_profile_type));
        // The management record of user 4.
        JSONObject management = management(4);
        assertEquals(management.getString("name"), text(activity, R.id.fragment_profile_business_info));
        assertEquals(management.getString("vat_id"), text(activity, R.id.fragment_profile_vat_id));
        assertEquals(management.getString("iban"), text(activity, R.id.fragment_profile_iban));
        // The stored country is shown as its name.
        assertEquals("Italy", text(activity, R.id.fragment_profile_country));
        assertEquals(management.getString("sdi"), text(activity, R.id.fragment_profile_sdi));
        // For an Italian management the tax code, SDI and PEC rows all show.
        for (int id : new int[]{R.id.fragment_profile_tax_code_button_wrapper, R.id.fragment_profile_sdi_button_wrapper, R.id.fragment_profile_pec_button_wrapper})
            assertTrue(shown(activity, id));
        assertFalse(shown(activity, R.id.fragment_profile_mandatory_fields_message));
        assertFalse(shown(activity, R.id.fragment_profile_payment_data_message));
        // The operators row is for shop managers only.
        assertFalse(shown(activity, R.id.fragment_profile_operators_button_wrapper));
    }

    @Test
    public void messagesRowsAndSectionsAsTheDataDecides() throws Exception {
        // no IBAN nor BIC: the payment data message; outside Italy: no tax code, SDI or PEC rows
        management(9).put("country", "FRA");
        MainActivity activity = profile("newbiz@redeem.example");
        assertEquals("France", text(activity, R.id.fragment_profile_country));
        assertTrue(shown(activity, R.id.fragment_profile_payment_data_message));
        assertFalse(shown(activity, R.id.fragment_profile_mandatory_fields_message));
        for (int id : new int[]{R.id.fragment_profile_tax_code_button_wrapper, R.id.fragment_profile_sdi_button_wrapper, R.id.fragment_profile_pec_button_wrapper})
            assertFalse(shown(activity, id));

        // no VAT id: the mandatory fields message, on the profile tab the app opens by itself
        management(9).remove("vat_id");
        // Without a VAT id the app opens the profile tab itself, so it is not tapped here.
        activity = MainFragmentTest.open("newbiz@redeem.example", null);
        loaded(activity);
        assertTrue(shown(activity, R.id.fragment_profile_mandatory_fields_message));
        assertFalse(shown(activity, R.id.fragment_profile_payment_data_message));

        // other roles: no business data; a shop manager gets the operators row
        activity = profile("manager@redeem.example");
        assertEquals("Shop manager", text(activity, R.id.fragment_profile_profile_type));
        assertFalse(shown(activity, R.id.fragment_profile_business_data_wrapper));
        assertTrue(shown(activity, R.id.fragment_profile_operators_button_wrapper));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        MainActivity activity = profile("operator@redeem.example");
        // The session token stored on the device, which the server must know before logout.
        String token = Utils.readSessionToken(activity);
        assertTrue(server.data().getJSONObject("tokens").has(token));

        activity.findViewById(R.id.fragment_profile_logout_button).performClick();
        // A lambda cannot assign a local, so the started intent is kept in this array.
        Intent[] relaunch = new Intent[1];
        TestHost.idleUntil("relaunch", () -> (relaunch[0] = shadowOf(activity).getNextStartedActivity()) != null);

        // After logout the server no longer knows the token, and neither the device nor the
        // application keeps it.
        assertFalse(server.data().getJSONObject("tokens").has(token));
        assertNull(Utils.readSessionToken(activity));
        assertNull(MainApplication.getInstance().getSessionToken());
        assertEquals(SplashActivity.class.getName(), relaunch[0].getComponent().getClassName());
        // CLEAR_TASK removes the old screens, so back cannot return to them.
        assertTrue((relaunch[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Building the splash from the relaunch intent must land on the login screen, since no
        // session is stored any more.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, relaunch[0]).setup().get();
        TestHost.idleUntil("login screen", () -> splash.getSupportFragmentManager()
            .findFragmentById(R.id.activity_with_fragment_container) instanceof LoginFragment);
    }

    /** Starts the app as the user and taps the profile tab. */
    private static MainActivity profile(String email) {
        MainActivity activity = MainFragmentTest.open(email, null);
        // The profile item is tapped only once the bottom navigation exists.
        TestHost.idleUntil("main screen", () -> activity.findViewById(R.id.fragment_main_bottom_navigation) != null);
        BottomNavigationView navigation = activity.findViewById(R.id.fragment_main_bottom_navigation);
        navigation.findViewById(R.id.menu_bottom_navigation_profile).performClick();
        loaded(activity);
        return activity;
    }

    /** Waits for the profile screen and, for a shops management, for its business data. */
    private static void loaded(MainActivity activity) {
        TestHost.idleUntil("profile", () -> activity.getSupportFragmentManager()
            .findFragmentById(R.id.fragment_main_container) instanceof ProfileFragment);
        // For other roles no business data loads, so no wait is made for it.
        if (MainApplication.getInstance().getCurrentUser().getProfileType() == User.ProfileType.SHOPS_MANAGEMENT)
            TestHost.idleUntil("business data", () -> shown(activity, R.id.fragment_profile_business_data_wrapper));
    }

    private static String text(MainActivity activity, int id) {
        // The search runs inside the main container, so only views of the current tab are matched.
        return ((TextView) activity.findViewById(R.id.fragment_main_container).findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(R.id.fragment_main_container).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the first management whose manager field equals the user id, or fails the test.
     */
    private JSONObject management(int manager) throws Exception {
        JSONArray managements = server.data().getJSONArray("managements");
        for (int i = 0; i < managements.length(); i++)
            if (managements.getJSONObject(i).getInt("manager") == manager) return managements.getJSONObject(i);
        throw new AssertionError("no management of user " + manager);
    }
}
