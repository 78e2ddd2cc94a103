/*
 * Static helpers that drive CreateShopActivity, which other tests also call. createShop chains
 * them in the order the form needs: open waits for the categories, the name is typed, pickPlace
 * fills the address, pickCategories chooses categories, and confirmAndShare submits and finishes.
 * The one test here returns a hand-built Place for each address. It checks how that place's
 * address components map onto the stored shop's address, city or zip, zone and country.
 */
package com.pelsavik.redeem.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.CreateShopActivity;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.communication.CreateShopIntent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import redeemserver.RedeemServer;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateShopFragmentTest {

    private RedeemServer server;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    /** The CreateShopActivity that the host started, once its categories have loaded. */
    static CreateShopActivity open(Activity host) {
        // TestHost.next returns the CreateShopActivity that the host started.
        CreateShopActivity activity = TestHost.next(host, CreateShopActivity.class);
        TextView counter = activity.findViewById(R.id.fragment_create_shop_categories_counter);
        // A non-empty categories counter shows that the categories have loaded, which
        // pickCategories needs before it can tap rows.
        TestHost.idleUntil("categories", () -> counter.getText().length() > 0);
        return activity;
    }

    /** Opens the Places stand-in from the address field, types the place and returns it. */
    static void pickPlace(CreateShopActivity activity, String address, String coordinates) {
        activity.findViewById(R.id.fragment_create_shop_address_input).performClick();
        AutocompleteActivity places = TestHost.next(activity, AutocompleteActivity.class);
        ((EditText) places.findViewById(AutocompleteActivity.ADDRESS_INPUT_ID)).setText(address);
        ((EditText) places.findViewById(AutocompleteActivity.COORDINATES_INPUT_ID)).setText(coordinates);
        places.findViewById(AutocompleteActivity.OK_BUTTON_ID).performClick();
        // The places result is handed back to the shop activity by hand, which is how its address
        // field gets filled.
        shadowOf(activity).receiveResult(places.getIntent(), shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
    }

    /**
     * Clicks every row whose title equals the category exactly; a name that matches no row clicks
     * nothing, and a name that appears twice is clicked twice.
     */
    static void tap(ViewGroup rows, String category) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (category.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.item_with_title_and_checkbox_title)).getText()))
                rows.getChildAt(i).performClick();
    }

    /** Taps the categories in the dialog that the categories field opens, and confirms. */
    static void pickCategories(CreateShopActivity activity, String... categories) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        activity.findViewById(R.id.fragment_create_shop_categories_wrapper).performClick();
        // The categories dialog is found by its fragment tag, and its view is taken only once the
        // fragment exists.
        TestHost.idleUntil("categories dialog", () -> fragments.findFragmentByTag("ShopCategoriesDialogFragment") != null);
        View dialog = fragments.findFragmentByTag("ShopCategoriesDialogFragment").requireView();
        for (String category : categories) tap(dialog.findViewById(R.id.dialog_fragment_shop_categories_container), category);
        dialog.findViewById(R.id.dialog_fragment_shop_categories_confirm_button).performClick();
        // Confirming removes the dialog fragment, and its absence shows that the choice was
        // applied to the form.
        TestHost.idleUntil("categories chosen", () -> fragments.findFragmentByTag("ShopCategoriesDialogFragment") == null);
    }

    /** Confirms the form and taps the credentials dialog, which shares them and finishes. */
    static void confirmAndShare(CreateShopActivity activity) {
        activity.findViewById(R.id.fragment_create_shop_confirm_button).performClick();
        // The credentials dialog is recognised by its title view, because other dialogs can also
        // be the latest one.
        TestHost.idleUntil("credentials", () -> ShadowDialog.getLatestDialog() != null
            && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_credentials_title) != null);
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_credentials_title).getParent()).performClick();
        // Sharing the credentials finishes the activity, and callers then use its intent and
        // result.
        assertTrue(activity.isFinishing());
    }

    /** Creates a shop from the host with a place typed in the stand-in. */
    static CreateShopActivity createShop(Activity host, String name, String address, String coordinates, String... categories) {
        CreateShopActivity activity = open(host);
        ((EditText) activity.findViewById(R.id.fragment_create_shop_name_input)).setText(name);
        pickPlace(activity, address, coordinates);
        pickCategories(activity, categories);
        confirmAndShare(activity);
        return activity;
    }

    /** The last one of a collection on the server. */
    static JSONObject last(RedeemServer server, String collection) throws Exception {
        JSONArray all = server.data().getJSONArray(collection);
        // Takes the last element as the newest one; an empty collection makes getJSONObject(-1)
        // throw.
        return all.getJSONObject(all.length() - 1);
    }

    /**
     * Builds a component with a single type, which is all this test needs.
     */
    private static AddressComponent part(String name, String shortName, String type) {
        return new AddressComponent(name, shortName, Collections.singletonList(type));
    }

    @Test
    public void addressPartsFromThePickedPlace() throws Exception {
        MainActivity main = TestHost.startAs("management@redeem.example");
        // A route without a number is the address alone, a number without a route gives none; the
        // zone is the short name unless that is empty.
        Place[] places = {
            new Place("Piazza del Duomo, Milano", new LatLng(45.4641, 9.1919), new AddressComponents(Arrays.asList(
                part("Piazza del Duomo", "P.za del Duomo", "route"), part("Milano", "Milano", "locality"),
                part("Città Metropolitana di Milano", "", "administrative_area_level_2")))),
            new Place("12, 10126 Torino", new LatLng(45.03, 7.66), new AddressComponents(Arrays.asList(
                part("12", "12", "street_number"), part("10126", "10126", "postal_code"),
                part("Città Metropolitana di Torino", "TO", "administrative_area_level_2"), part("Italia", "IT", "country"))))};
        // Each expected line is address|city+zip|zone|country. In the first place the route alone
        // gives the address, Milano has no zip, the zone falls back to the long name because the
        // short name is empty, and there is no country. In the second place the street number
        // without a route gives an empty address, "10126" is the zip with no city, the zone is the
        // short "TO", and the country is the long "Italia".
        String[] expected = {"Piazza del Duomo|Milano|Città Metropolitana di Milano|", "|10126|TO|Italia"};
        for (int i = 0; i < places.length; i++) {
            // Each round starts a new CreateShopActivity through CreateShopIntent with 1.
            main.startActivity(new CreateShopIntent(main, 1));
            CreateShopActivity activity = open(main);
            ((EditText) activity.findViewById(R.id.fragment_create_shop_name_input)).setText("Bottega " + i);
            activity.findViewById(R.id.fragment_create_shop_address_input).performClick();
            // The result carries the Place under the Places widget's extra key, as a real
            // autocomplete pick would.
            shadowOf(activity).receiveResult(TestHost.next(activity, AutocompleteActivity.class).getIntent(), Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.libraries.places.widget.PLACE", places[i]));
            // The address field shows the place's full address text, while the components are what
            // get stored.
            assertEquals(places[i].getAddress(), ((TextView) activity.findViewById(R.id.fragment_create_shop_address_input)).getText().toString());
            pickCategories(activity, "Bakery");
            confirmAndShare(activity);
            JSONObject shop = last(server, "shops");
            assertEquals(expected[i], String.join("|", shop.getString("address"), shop.getString("city") + shop.getString("zip"), shop.getString("zone"), shop.getString("country")));
        }
    }
}
