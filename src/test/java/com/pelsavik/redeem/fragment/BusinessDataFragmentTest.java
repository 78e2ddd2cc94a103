/*
 * Robolectric tests that take a shops-management user who has no management through sign-up. The
 * path runs from the business data form to administrative data, then to the shops landing, where
 * the first shop is created, and then to the main screen. startNewManagement seeds the user into
 * the server's JSON data before MainActivity starts. The tests then check what the server stored
 * in its "managements" and "shops" collections. The second test builds the administrative data
 * screen directly through administrativeData, so that it can check the per-country validation
 * without going through the business form.
 */
package com.pelsavik.redeem.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.CreateShopActivity;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.model.Country;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BusinessDataFragmentTest {

    /**
     * Set again before every test; the tests write seed rows into its data() and read back what
     * the app sent.
     */
    private RedeemServer server;

    @Before
    public void setUp() {
        server = TestHost.server();
    }

    /**
     * Returns the fragment that currently fills the activity's single container; idleUntil
     * conditions use it to tell which screen is showing.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container);
    }

    /** Types each text into the field with the id before it. */
    private static void type(Activity activity, Object... idsAndTexts) {
        // Arguments come in pairs, an Integer view id followed by its String text, so i steps by
        // two: type(a, idA, "x", idB, "y") sets idA at i=0 and idB at i=2. An odd count fails on i
        // + 1, and a wrong type fails on the cast.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    /** A shops-management user without a management, as registration leaves it, started. */
    private MainActivity startNewManagement() throws Exception {
        // The user is appended with id 100 and empty names; the management assertion below expects
        // 100 as its "manager".
        server.data().getJSONArray("users").put(new JSONObject().put("id", 100).put("email", "brera@redeem.example")
            .put("password", TestHost.PASSWORD).put("first_name", "").put("last_name", "").put("profile_type", "shops_management")
            .put("is_active", true).put("date_joined", "2024-05-01T09:00:00Z"));
        MainActivity main = TestHost.startAs("brera@redeem.example");
        // Waiting until the business data fragment is shown makes its input ids findable on the
        // activity.
        TestHost.idleUntil("business data", () -> shown(main) instanceof BusinessDataFragment);
        return main;
    }

    @Test
    public void newManagementSignsUpCreatesItsFirstShopAndEntersTheMainScreen() throws Exception {
        MainActivity main = startNewManagement();
        type(main, R.id.fragment_business_data_business_info_input, "Bottega Brera Srl", R.id.fragment_business_data_address_input, "Via Brera 28",
            R.id.fragment_business_data_city_input, "Milano", R.id.fragment_business_data_zone_input, "MI", R.id.fragment_business_data_zip_code_input, "20121",
            R.id.fragment_business_data_business_email_input, "info@bottegabrera.example", R.id.fragment_business_data_phone_input, "+39 02 7654321");
        Spinner countries = main.findViewById(R.id.fragment_business_data_country_spinner);
        // Selects by label and does not stop at the first match, so if "Italy" appeared twice the
        // last one would be selected.
        for (int i = 0; i < countries.getCount(); i++) if ("Italy".equals(countries.getItemAtPosition(i))) countries.setSelection(i);
        // The click below only runs once the spinner's displayed item reads Italy, so the form
        // submits with the choice in place.
        TestHost.idleUntil("Italy", () -> countries.getSelectedView() != null && "Italy".equals(((TextView) countries.getSelectedView()).getText().toString()));
        main.findViewById(R.id.fragment_business_data_proceed_button).performClick();

        // The tax code wrapper only exists on the administrative screen, so its presence marks the
        // switch of screens.
        TestHost.idleUntil("administrative data", () -> main.findViewById(R.id.fragment_administrative_data_tax_code_wrapper) != null);
        // Back returns to the business data as typed, and the sign-up goes on from there.
        main.onBackPressed();
        // Popping back must keep what was typed, which the next line checks on the business name.
        TestHost.idleUntil("business data again", () -> main.findViewById(R.id.fragment_administrative_data_tax_code_wrapper) == null);
        assertEquals("Bottega Brera Srl", ((EditText) main.findViewById(R.id.fragment_business_data_business_info_input)).getText().toString());
        main.findViewById(R.id.fragment_business_data_proceed_button).performClick();
        TestHost.idleUntil("administrative data", () -> main.findViewById(R.id.fragment_administrative_data_tax_code_wrapper) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_administrative_data_tax_code_wrapper).getVisibility());
        // SDI is left empty and only the PEC is typed, which is why the joined string below has
        // nothing between the two pipes after the tax code.
        type(main, R.id.fragment_administrative_data_vat_id_input, "11223344556", R.id.fragment_administrative_data_tax_code_input, "11223344556",
            R.id.fragment_administrative_data_pec_input, "bottegabrera@pec.redeem.example");
        main.findViewById(R.id.fragment_administrative_data_complete_button).performClick();

        TestHost.idleUntil("shops landing", () -> shown(main) instanceof ShopsLandingFragment);
        JSONObject management = CreateShopFragmentTest.last(server, "managements");
        // The fields are joined with "|" so that one assertion covers them all: manager 100 is the
        // seeded user, and the country is stored as "ITA" although the spinner showed "Italy".
        assertEquals("100|Bottega Brera Srl|20121|ITA|11223344556||bottegabrera@pec.redeem.example", String.join("|", management.getString("manager"),
            management.getString("name"), management.getString("zip"), management.getString("country"), management.getString("cf"),
            management.getString("sdi"), management.getString("pec")));
        assertEquals(main.getString(R.string.shops_landing_first_shop_title), TestHost.visibleText(main.findViewById(R.id.fragment_shops_landing_title)).trim());

        main.findViewById(R.id.fragment_shops_landing_create_shop_button).performClick();
        // Reuses the shop-creation helpers, picking the single category "Grocery".
        CreateShopActivity created = CreateShopFragmentTest.createShop(main, "Bottega Brera", "Via Brera 28, 20121 Milano, MI, IT", "45.4719,9.1881", "Grocery");
        JSONObject shop = CreateShopFragmentTest.last(server, "shops");
        // Expects the new shop to belong to the management just created, with a categories array
        // of exactly [2], for example "7[2]" if the management id were 7.
        assertEquals(management.getInt("id") + "[2]", shop.getInt("management") + shop.getJSONArray("categories").toString());

        // Robolectric does not deliver the result of the finished CreateShopActivity on its own,
        // so the test hands it to main; the landing then switches its title and hides the create
        // button.
        shadowOf(main).receiveResult(created.getIntent(), Activity.RESULT_OK, shadowOf(created).getResultIntent());
        assertEquals(main.getString(R.string.shops_landing_other_shop_title), TestHost.visibleText(main.findViewById(R.id.fragment_shops_landing_title)).trim());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_shops_landing_create_shop_button).getVisibility());
        main.findViewById(R.id.fragment_shops_landing_enter_redeem_button).performClick();
        TestHost.idleUntil("main screen with its menu", () -> shown(main) instanceof MainFragment && main.findViewById(R.id.menu_bottom_navigation_shops) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_main_bottom_navigation).getVisibility());
        // An empty back stack means none of the sign-up screens remain beneath the main screen.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** A fresh administrative data screen for a business in that country. */
    private static void administrativeData(MainActivity main, Country country) {
        // setParams carries the business form's values, so this screen can be tested without
        // filling that form first.
        AdministrativeDataFragment fragment = new AdministrativeDataFragment();
        fragment.setParams("Bottega Brera Srl", "Via Brera 28", "Milano", "MI", "20121", country, "info@bottegabrera.example", "+39 02 7654321");
        main.getSupportFragmentManager().beginTransaction().replace(R.id.activity_with_fragment_container, fragment).commit();
        TestHost.idleUntil("administrative data", () -> fragment.getView() != null);
    }

    /**
     * String.valueOf turns a missing error into "null", so concatenated error checks still compare
     * as plain text.
     */
    private static String error(MainActivity main, int wrapper) {
        return String.valueOf(((TextInputLayout) main.findViewById(wrapper)).getError());
    }

    @Test
    public void italyNeedsTaxCodeAndSdiOrPecOtherCountriesNeither() throws Exception {
        MainActivity main = startNewManagement();
        // The country is given with the lowercase code "ita", while the later German case uses
        // "DEU".
        administrativeData(main, new Country("Italy", "ita"));
        main.findViewById(R.id.fragment_administrative_data_complete_button).performClick();
        String empty = main.getString(R.string.field_is_empty_error);
        // Both errors are concatenated so that one assertion shows the VAT ID and the tax code
        // both rejected as empty.
        assertEquals(empty + empty, error(main, R.id.fragment_administrative_data_vat_id_wrapper) + error(main, R.id.fragment_administrative_data_tax_code_wrapper));
        type(main, R.id.fragment_administrative_data_vat_id_input, "11223344556", R.id.fragment_administrative_data_tax_code_input, "11223344556");
        main.findViewById(R.id.fragment_administrative_data_complete_button).performClick();
        // With VAT ID and tax code filled but neither SDI nor PEC typed, the refusal comes as a
        // dialog rather than as field errors.
        TestHost.idleUntil("SDI or PEC", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.pec_and_sdi_both_empty_error)));
        ShadowDialog.getLatestDialog().dismiss();
        // The count of two is the seed's own managements, so nothing was created.
        assertEquals(2, server.data().getJSONArray("managements").length()); // the seed's: nothing sent

        // Elsewhere no tax code, SDI or PEC is asked.
        administrativeData(main, new Country("Germany", "DEU"));
        // For a non-Italian country the tax code and PEC wrappers are gone, so the VAT ID alone is
        // enough to complete.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_administrative_data_tax_code_wrapper).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_administrative_data_pec_wrapper).getVisibility());
        type(main, R.id.fragment_administrative_data_vat_id_input, "DE123456789");
        main.findViewById(R.id.fragment_administrative_data_complete_button).performClick();
        TestHost.idleUntil("created", () -> shown(main) instanceof ShopsLandingFragment);
        JSONObject management = CreateShopFragmentTest.last(server, "managements");
        // The stored cf is empty and vat_id holds the typed value.
        assertEquals("DEU||DE123456789", management.getString("country") + "|" + management.getString("cf") + "|" + management.getString("vat_id"));
    }
}
