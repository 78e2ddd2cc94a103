/*
 * Robolectric tests of the operations tab: its redemption summary grouped by shop and then by
 * brand, and the date range that drives it. The static helpers are shared with
 * RedemptionsFragmentTest. openOperations logs in, opens the tab and waits for the summary list;
 * summary returns that list; pick sets a day in the date picker that a button opens. The first
 * test follows the summary into a brand's paged and searchable details. The second test checks how
 * an inverted range is collapsed, and that picking the same day again starts no reload.
 */
package com.pelsavik.redeem.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RedemptionsSummaryFragmentTest {

    /**
     * Set at the start of each test by openOperations.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestHost.server();
    }

    /** The management's operations tab, once its summary has loaded. */
    static MainActivity openOperations(String email) {
        MainActivity activity = TestHost.startAs(email);
        TestHost.idleUntil("bottom menu", () -> activity.findViewById(R.id.menu_bottom_navigation_operations) != null);
        activity.findViewById(R.id.menu_bottom_navigation_operations).performClick();
        // The test waits for the list to be both visible and filled, so callers can read rows
        // right away.
        TestHost.idleUntil("summary", () -> summary(activity).getVisibility() == View.VISIBLE && summary(activity).getChildCount() > 0);
        return activity;
    }

    static RecyclerView summary(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fragment_redemptions_summary_container);
        // A fresh empty RecyclerView stands in when the list is not in the layout, so waits that
        // call getChildCount or visibleText before the fragment shows do not hit null.
        return list != null ? list : new RecyclerView(activity);
    }

    /** Picks a day in the date picker that the given button opens. */
    static void pick(MainActivity activity, int buttonId, int daysFromToday) {
        // The click must open the DatePickerDialog, because it is taken below as the latest
        // dialog.
        activity.findViewById(buttonId).performClick();
        Calendar day = Calendar.getInstance();
        // Calendar.add moves across month and year boundaries, so a value such as -20 always lands
        // on a real day.
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePicker's month argument is, so it is passed
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs the date-set callback and the work it posts before the
        // caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void summaryPerShopThenBrandDetailsPagedAndSearched() throws Exception {
        // One of today's redemptions in the second shop is worth more on the server now.
        JSONObject data = TestHost.server().data();
        JSONObject navigli = data.getJSONArray("redemptions").getJSONObject(8);
        // The assertion pins redemption 8 to shop 2 before it is changed, so a reordered seed
        // fails here rather than later in the totals.
        assertEquals(2, navigli.getInt("shop"));
        // The value 2.5 shows up as Bottega Navigli's 2.50 €.
        navigli.put("discount_value", 2.5);
        data.getJSONArray("companies").getJSONObject(1).put("logo", JSONObject.NULL);

        activity = openOperations("management@redeem.example");
        String today = TestHost.visibleText(summary(activity));
        // Bottega Centro's shop total is 2.00 + 0.36 = 2.36 €; adding Navigli's 2.50 € gives the
        // grand total of 4.86 € checked next.
        assertEquals("Bottega Centro\nDolcezze Alpine\n2 redeemed coupons\n2.00 €\nFresco Latte\n1 redeemed coupons\n0.36 €\nShop total\n2.36 €\n"
            + "Bottega Navigli\nDolcezze Alpine\n1 redeemed coupons\n2.50 €\nShop total\n2.50 €\n", today);
        assertEquals("Total: 4.86 €", ((TextView) activity.findViewById(R.id.fragment_redemptions_summary_period_grand_total)).getText().toString());
        // The first brand's row recycled for the second brand, which has no logo, shows none.
        RecyclerView.ViewHolder row = summary(activity).getChildViewHolder(summary(activity).getChildAt(1));
        ImageView logo = row.itemView.findViewById(R.id.item_redemptions_summary_image);
        // The test waits for the first brand's logo to load, so the null check after rebinding
        // proves that the image was cleared.
        TestHost.idleUntil("logo drawn", () -> logo.getDrawable() != null);
        // Position 2 is the Fresco Latte row, whose company logo was set to null above.
        summary(activity).getAdapter().onBindViewHolder(row, 2);
        assertNull(logo.getDrawable());

        // The last 20 days: six redemptions of the first brand in the first shop.
        pick(activity, R.id.fragment_redemptions_summary_from_date_button, -20);
        // Over 20 days the first brand in the first shop has six redemptions worth 8.00 €, as
        // RedemptionsFragmentTest also relies on.
        TestHost.idleUntil("20 days", () -> TestHost.visibleText(summary(activity)).contains("6 redeemed coupons\n8.00 €"));

        summary(activity).getChildAt(1).performClick();
        TestHost.idleUntil("details", () -> activity.findViewById(R.id.fragment_redemptions_container) != null
            && ((RecyclerView) activity.findViewById(R.id.fragment_redemptions_container)).getAdapter() != null);
        RecyclerView details = activity.findViewById(R.id.fragment_redemptions_container);
        assertEquals("Dolcezze Alpine", ((TextView) activity.findViewById(R.id.fragment_redemptions_brand_name)).getText().toString());
        assertEquals("Bottega Centro", ((TextView) activity.findViewById(R.id.fragment_redemptions_shop_name)).getText().toString());
        // Pages hold five rows: binding the fifth, the last one, loads the sixth, the oldest one, by
        // the inactive operator, whom the search then finds.
        TestHost.idleUntil("page 2", () -> details.getAdapter().getItemCount() == 6);

        ((EditText) activity.findViewById(R.id.fragment_redemptions_search_input)).setText("villa");
        // The lower-case "villa" matches the operator Sara Villa, which is found only because the
        // second page was loaded first.
        TestHost.idleUntil("search", () -> ((RecyclerView) activity.findViewById(R.id.fragment_redemptions_container)).getAdapter().getItemCount() == 1);
        RecyclerView found = activity.findViewById(R.id.fragment_redemptions_container);
        // The full text is passed as the assertion message, so a failure shows what the row
        // actually contains.
        assertTrue(TestHost.visibleText(found), TestHost.visibleText(found).startsWith("Alpine Milk Chocolate 100g\nSara Villa\n"));
        assertEquals("1 operation", ((TextView) activity.findViewById(R.id.fragment_redemptions_period_total_count)).getText().toString());
        // One redemption of 1.00 € remains after filtering, and the count label switches to the
        // singular.
        assertEquals("Total: 1.00 €", ((TextView) activity.findViewById(R.id.fragment_redemptions_period_total_amount)).getText().toString());
    }

    @Test
    public void invertedRangeCollapsesToTheDayPicked() {
        activity = openOperations("management@redeem.example");
        TextView from = activity.findViewById(R.id.fragment_redemptions_summary_from_date);
        TextView to = activity.findViewById(R.id.fragment_redemptions_summary_to_date);
        View loader = activity.findViewById(R.id.fragment_redemptions_summary_loader);

        // An end before the start: both become that end, three days ago.
        pick(activity, R.id.fragment_redemptions_summary_to_date_button, -3);
        // The range starts at today, so an end date three days back moves the start date to that
        // day too.
        assertEquals(day(-3), from.getText().toString());
        assertEquals(day(-3), to.getText().toString());
        // That day holds one Fresco Latte redemption of 0.40 € in Bottega Centro.
        TestHost.idleUntil("3 days ago", () -> TestHost.visibleText(summary(activity)).equals("Bottega Centro\nFresco Latte\n1 redeemed coupons\n0.40 €\nShop total\n0.40 €\n"));

        // A start after the end: both become that start, yesterday, with nothing redeemed.
        pick(activity, R.id.fragment_redemptions_summary_from_date_button, -1);
        // A start date of yesterday is after the end date of three days ago, so the end date moves
        // to yesterday.
        assertEquals(day(-1), from.getText().toString());
        assertEquals(day(-1), to.getText().toString());
        // The test waits for the empty-state view and for the loader to hide, so the grand total
        // is read after the empty response.
        TestHost.idleUntil("yesterday", () -> activity.findViewById(R.id.fragment_redemptions_summary_no_redemptions_view).getVisibility() == View.VISIBLE
            && loader.getVisibility() == View.GONE);
        assertEquals("Total: 0.00 €", ((TextView) activity.findViewById(R.id.fragment_redemptions_summary_period_grand_total)).getText().toString());

        // The same day again asks nothing.
        pick(activity, R.id.fragment_redemptions_summary_to_date_button, -1);
        // The loader stays GONE after pick has drained the looper, which is how this test checks
        // that no request was started.
        assertEquals(View.GONE, loader.getVisibility());
    }

    private static String day(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        // The MEDIUM date format of the default locale matches what the from and to TextViews
        // show.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(day.getTime());
    }
}
