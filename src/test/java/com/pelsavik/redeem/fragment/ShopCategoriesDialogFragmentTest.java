/*
 * Opens the shop category picker over a logged-in activity, with every category from the server
 * and the first one preselected. It taps rows and checks the set of ticked titles after each tap.
 * The callback passed to setParams records each reported selection, and the test checks that it
 * fires only when confirm is pressed, after which the dialog is removed.
 */
package com.pelsavik.redeem.fragment;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.model.ShopCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShopCategoriesDialogFragmentTest {

    @Before
    public void setUp() {
        TestHost.server();
    }

    /**
     * Collects the titles of checked rows in a TreeSet, so the result is sorted whatever the row
     * order, as in [Bakery, Supermarket].
     */
    private static String checked(ViewGroup rows) {
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((CheckBox) rows.getChildAt(i).findViewById(R.id.item_with_title_and_checkbox_checkbox)).isChecked())
                names.add(((TextView) rows.getChildAt(i).findViewById(R.id.item_with_title_and_checkbox_title)).getText().toString());
        return names.toString();
    }

    @Test
    public void exclusiveCategoryStandsAloneAndConfirmReportsTheChoice() throws Exception {
        MainActivity main = TestHost.startAs("management@redeem.example");
        ArrayList<ShopCategory> categories = ShopCategory.createList(
            TestHost.get("management@redeem.example", "/shop-categories/").getJSONArray("results"));
        List<String> reported = new ArrayList<>();
        ShopCategoriesDialogFragment dialog = new ShopCategoriesDialogFragment();
        // The preselection is a copy holding only the first category; the callback stores each
        // reported selection as a sorted list of names.
        dialog.setParams(categories, new ArrayList<>(categories.subList(0, 1)), selected -> {
            TreeSet<String> names = new TreeSet<>();
            for (ShopCategory category : selected) names.add(category.getName());
            reported.add(names.toString());
        });
        dialog.show(main.getSupportFragmentManager(), "categories");
        // The rows are looked up only once the dialog has a view.
        TestHost.idleUntil("rows", () -> dialog.getView() != null);
        ViewGroup rows = dialog.requireView().findViewById(R.id.dialog_fragment_shop_categories_container);
        assertEquals("[Supermarket]", checked(rows));

        CreateShopFragmentTest.tap(rows, "Bakery");
        assertEquals("[Bakery, Supermarket]", checked(rows));
        // The exclusive one clears every other row ...
        CreateShopFragmentTest.tap(rows, "Pharmacy");
        assertEquals("[Pharmacy]", checked(rows));
        // ... and any other one clears it.
        CreateShopFragmentTest.tap(rows, "Grocery");
        CreateShopFragmentTest.tap(rows, "Bakery");
        assertEquals("[Bakery, Grocery]", checked(rows));
        // Unchecking touches no other row.
        CreateShopFragmentTest.tap(rows, "Grocery");
        assertEquals("[Bakery]", checked(rows));
        // No tap has reported anything; the choice is passed on only by the confirm button.
        assertEquals(0, reported.size());

        dialog.requireView().findViewById(R.id.dialog_fragment_shop_categories_confirm_button).performClick();
        // Waits until the dialog is no longer added, so the callback has run before reported is
        // read.
        TestHost.idleUntil("closed", () -> !dialog.isAdded());
        assertEquals("[[Bakery]]", reported.toString());
    }
}
