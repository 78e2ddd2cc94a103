/*
 * Robolectric tests of the main screen that open the app through SplashActivity with a stored
 * session and, optionally, a deep link, then check which bottom-menu items and which first tab
 * each role gets. open builds the launch intent, and showsTab waits for the expected fragment and
 * checks the highlighted item. itemIds reads the menu in display order. find looks up records in
 * the server's JSON data, and tests edit the returned records so that what the server serves next
 * changes.
 */
package com.pelsavik.redeem.fragment;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.activity.SplashActivity;
import com.pelsavik.redeem.firebase.FirebaseMessagingService;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import redeemserver.RedeemServer;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * Menu item ids, used as the expected contents and selection of the bottom navigation.
     */
    private static final int SCAN = R.id.menu_bottom_navigation_scan, OPERATIONS = R.id.menu_bottom_navigation_operations,
        PROMOS = R.id.menu_bottom_navigation_promos, SHOPS = R.id.menu_bottom_navigation_shops,
        PROFILE = R.id.menu_bottom_navigation_profile, CARNET = R.id.menu_bottom_navigation_carnet;

    private RedeemServer server;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    @Test
    public void eachRoleGetsItsMenuAndFirstTab() throws Exception {
        // Each row holds an email, the menu item ids that user must see in order, and the fragment
        // that must open first; the first id is also the item that must be highlighted.
        Object[][] roles = {
            {"operator@redeem.example", new int[]{SCAN, OPERATIONS, PROFILE}, NewTransactionFragment.class},
            {"manager@redeem.example", new int[]{SCAN, OPERATIONS, PROMOS, PROFILE}, NewTransactionFragment.class},
            {"hostess@redeem.example", new int[]{SCAN, PROFILE}, ScanQrFragment.class},
            {"agent@redeem.example", new int[]{CARNET, PROFILE}, ActivateCouponReleaseFragment.class},
            {"management@redeem.example", new int[]{SCAN, OPERATIONS, PROMOS, SHOPS, PROFILE}, NewTransactionFragment.class},
            {"admin@redeem.example", new int[]{PROFILE}, ProfileFragment.class},
        };
        for (Object[] role : roles) {
            String email = (String) role[0];
            // No deep link, so the role's default first tab is the one expected.
            MainActivity activity = open(email, null);
            int[] menu = (int[]) role[1];
            BottomNavigationView navigation = showsTab(activity, (Class<?>) role[2], menu[0]);
            assertArrayEquals(email, menu, itemIds(navigation.getMenu()));
            assertEquals(email, View.VISIBLE, navigation.getVisibility());
            // None of these users gets a badge on the profile item.
            assertNull(email, navigation.getBadge(PROFILE));
            // the session the screen runs on is the user's on the server
            int userId = server.data().getJSONObject("tokens").getInt(Utils.readSessionToken(activity));
            assertEquals(email, find("users", "id", userId).getString("email"));
        }
    }

    @Test
    public void shopsManagementBadgeHiddenMenuAndDeepLink() throws Exception {
        // newbiz's management has a VAT id but neither IBAN nor BIC: a badge on the profile tab
        MainActivity activity = open("newbiz@redeem.example", null);
        BottomNavigationView navigation = showsTab(activity, NewTransactionFragment.class, SCAN);
        BadgeDrawable badge = navigation.getBadge(PROFILE);
        // The badge counts 1 for the missing payment data.
        assertEquals(1, badge.getNumber());
        assertEquals(View.VISIBLE, navigation.getVisibility());

        // a payments deep link opens the operations tab on its payments page
        activity = open("management@redeem.example", "redeem://payments");
        showsTab(activity, OperationsAndPaymentsFragment.class, OPERATIONS);
        ViewPager pages = activity.findViewById(R.id.fragment_operations_and_payments_viewpager);
        // Page index 1 is the second page of the operations pager, the payments page.
        assertEquals(1, pages.getCurrentItem());

        // without a VAT id on the server: no bottom menu and the profile tab, whatever the link
        find("managements", "manager", 9).remove("vat_id");
        activity = open("newbiz@redeem.example", "redeem://promo");
        navigation = showsTab(activity, ProfileFragment.class, PROFILE);
        assertEquals(View.GONE, navigation.getVisibility());
    }

    @Test
    public void deepLinkTabsPerRole() {
        Object[][] cases = {
            {"manager@redeem.example", "redeem://promo", PromosFragment.class, PROMOS},
            {"manager@redeem.example", "redeem://payments/1", NewTransactionFragment.class, SCAN},
            {"operator@redeem.example", "redeem://promo/1", NewTransactionFragment.class, SCAN},
            {"agent@redeem.example", "redeem://profile", ActivateCouponReleaseFragment.class, CARNET},
            {"management@redeem.example", "redeem://profile", ProfileFragment.class, PROFILE},
            {"management@redeem.example", "redeem://promo", PromosFragment.class, PROMOS},
            {"management@redeem.example", "redeem://unknown", NewTransactionFragment.class, SCAN},
        };
        for (Object[] c : cases) {
            MainActivity activity = open((String) c[0], (String) c[1]);
            showsTab(activity, (Class<?>) c[2], (Integer) c[3]);
        }
    }

    /** Starts the app with a stored session, as a tap on a notification carrying the link would. */
    static MainActivity open(String email, String deepLink) {
        // Clears any link a previous open in the same test left on the application, so it cannot
        // carry over to this launch.
        MainApplication.getInstance().setDeepLink(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // The link travels as the extra a notification would carry; with null no extra is added.
        if (deepLink != null) intent.putExtra(FirebaseMessagingService.DEEP_LINK_KEY, deepLink);
        return TestHost.startAs(email, intent);
    }

    /** Waits for the tab's screen and checks the highlighted item; returns the bottom menu. */
    static BottomNavigationView showsTab(MainActivity activity, Class<?> type, int itemId) {
        // The fragment class name labels the wait and the assertion message, so a timeout names
        // the tab that never appeared.
        TestHost.idleUntil(type.getSimpleName(), () -> {
            Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
            return type.isInstance(tab);
        });
        BottomNavigationView navigation = activity.findViewById(R.id.fragment_main_bottom_navigation);
        assertEquals(type.getSimpleName(), itemId, navigation.getSelectedItemId());
        return navigation;
    }

    private static int[] itemIds(Menu menu) {
        // Ids are read in menu order, so assertArrayEquals also checks the order of the items.
        int[] ids = new int[menu.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = menu.getItem(i).getItemId();
        return ids;
    }

    /**
     * Returns the first record in the named list whose integer key equals the value, and fails the
     * test if none does.
     */
    private JSONObject find(String list, String key, int value) throws Exception {
        JSONArray items = server.data().getJSONArray(list);
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getInt(key) == value) return items.getJSONObject(i);
        // The message names the list, key and value, so bad seeded data reads as a clear failure.
        throw new AssertionError(list + " without " + key + " " + value);
    }
}
