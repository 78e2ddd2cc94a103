/*
 * Checks that a management user can open the shops tab, start shop creation, hit the empty-address
 * and missing-category errors, and then save a shop with its place and two categories. The saved
 * shop, its new manager and the shared credentials are read back from the server and from the
 * share intent. The create activity's result is then fed back into the main activity so that the
 * list reloads.
 */
package com.pelsavik.redeem.fragment;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.CreateShopActivity;
import com.pelsavik.redeem.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen qualifier lets the RecyclerView lay out every shop row, since getChildCount
 * counts only rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ShopsFragmentTest {

    private RedeemServer server;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    @Test
    public void newShopIsCreatedWithItsPlaceAndCategoriesAndTheListReloads() throws Exception {
        MainActivity main = TestHost.startAs("management@redeem.example");
        TestHost.idleUntil("bottom menu", () -> main.findViewById(R.id.menu_bottom_navigation_shops) != null);
        main.findViewById(R.id.menu_bottom_navigation_shops).performClick();
        // A one-element array lets the wait lambda store the list it finds.
        RecyclerView[] list = new RecyclerView[1];
        TestHost.idleUntil("shops", () -> (list[0] = main.findViewById(R.id.fragment_shops_container)) != null && list[0].getChildCount() == 3);
        assertTrue(TestHost.visibleText(list[0].getChildAt(0)).startsWith("Bottega Centro\nVia Torino 12\n20123 Milano MI Italy\n"));

        main.findViewById(R.id.fragment_shops_new_shop_button).performClick();
        CreateShopActivity activity = CreateShopFragmentTest.open(main);
        ((EditText) activity.findViewById(R.id.fragment_create_shop_name_input)).setText("Bottega Brera");

        // No place yet: the address field says so.
        activity.findViewById(R.id.fragment_create_shop_confirm_button).performClick();
        assertEquals(activity.getString(R.string.field_is_empty_error),
            String.valueOf(((TextInputLayout) activity.findViewById(R.id.fragment_create_shop_address_wrapper)).getError()));

        // A place but no category: the categories message.
        CreateShopFragmentTest.pickPlace(activity, "Via Brera 28, 20121 Milano, MI, IT", "45.4719,9.1881");
        activity.findViewById(R.id.fragment_create_shop_confirm_button).performClick();
        TestHost.idleUntil("categories message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(activity.getString(R.string.categories_error)));
        ShadowDialog.getLatestDialog().dismiss();

        CreateShopFragmentTest.pickCategories(activity, "Supermarket", "Bakery");
        // The counter reports how many categories were chosen, two here.
        assertEquals("2 selected", TestHost.visibleText(activity.findViewById(R.id.fragment_create_shop_categories_counter)).trim());
        CreateShopFragmentTest.confirmAndShare(activity);

        JSONObject shop = CreateShopFragmentTest.last(server, "shops");
        // The stored fields are joined with | so a single assertion compares, and on failure
        // prints, the whole record.
        assertEquals("Bottega Brera|Via Brera 28|20121|Milano|MI|IT|45.4719|9.1881|1", String.join("|", shop.getString("name"), shop.getString("address"),
            shop.getString("zip"), shop.getString("city"), shop.getString("zone"), shop.getString("country"), shop.getString("latitude"),
            shop.getString("longitude"), shop.getString("management")));
        String categories = shop.getJSONArray("categories").toString();
        // The category ids may come back in either order, so both orders are accepted; the message
        // argument prints the actual array on failure.
        assertTrue(categories, categories.equals("[1,4]") || categories.equals("[4,1]"));

        // The credentials of the shop's new manager are offered through the share sheet.
        JSONObject manager = CreateShopFragmentTest.last(server, "users");
        // The new manager is the last user stored, and the shop must point at it.
        assertEquals(shop.getInt("manager"), manager.getInt("id"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the shared text sits in the intent it wraps under
        // EXTRA_INTENT.
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains(manager.getString("email")) && shared.contains(manager.getString("password")));

        // Its result goes back to the shops tab, which reloads the list.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Robolectric does not pass the result back on its own, so it is delivered to the main
        // activity by hand.
        shadowOf(main).receiveResult(activity.getIntent(), Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        // Four rows means the list was fetched again and now includes the new shop.
        TestHost.idleUntil("reloaded", () -> list[0].getChildCount() == 4);
        assertTrue(TestHost.visibleText(list[0]).contains("Bottega Brera\nVia Brera 28\n20121 Milano MI IT\n"));
    }
}
