/*
 * Robolectric tests of the redemption details list that opens from the operations summary: search
 * filtering, the period totals footer, paging, and a first page the server refuses. openDetails
 * reuses RedemptionsSummaryFragmentTest's helpers to pick a 20-day range and open the first brand
 * row. search types a filter and waits until the adapter holds the expected number of rows; totals
 * then reads the footer. The activity field must be set, by openDetails or by the test, before
 * search or totals run.
 */
package com.pelsavik.redeem.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.model.Company;
import com.pelsavik.redeem.model.Shop;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RedemptionsFragmentTest {

    /**
     * Set by each test before search or totals is called, because both look up views through it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestHost.server();
    }

    /** Types a search and waits for the list it filters to, returning its totals. */
    private String search(String text, int rows) {
        ((EditText) activity.findViewById(R.id.fragment_redemptions_search_input)).setText(text);
        // Waiting on the adapter's item count makes sure the footer is read only after filtering
        // has settled on the expected number of rows.
        TestHost.idleUntil("search " + text, () -> ((RecyclerView) activity.findViewById(R.id.fragment_redemptions_container)).getAdapter().getItemCount() == rows);
        return totals();
    }

    private String totals() {
        // Joins the count and the amount, for example "6 operations / Total: 8.00 €".
        return ((TextView) activity.findViewById(R.id.fragment_redemptions_period_total_count)).getText() + " / "
            + ((TextView) activity.findViewById(R.id.fragment_redemptions_period_total_amount)).getText();
    }

    /** The shop manager's last 20 days of the first brand: six redemptions on two pages. */
    private void openDetails() {
        activity = RedemptionsSummaryFragmentTest.openOperations("manager@redeem.example");
        // Moves the start date twenty days back, which widens the summary to the six redemptions
        // awaited next.
        RedemptionsSummaryFragmentTest.pick(activity, R.id.fragment_redemptions_summary_from_date_button, -20);
        TestHost.idleUntil("20 days", () -> TestHost.visibleText(RedemptionsSummaryFragmentTest.summary(activity)).contains("6 redeemed coupons"));
        // Child 1 is the first brand row under the shop heading; clicking it opens the details for
        // that shop and brand.
        RedemptionsSummaryFragmentTest.summary(activity).getChildAt(1).performClick();
        TestHost.idleUntil("details", () -> activity.findViewById(R.id.fragment_redemptions_container) != null
            && ((RecyclerView) activity.findViewById(R.id.fragment_redemptions_container)).getAdapter() != null);
    }

    @Test
    public void searchFiltersByProductOrOperatorAndTotalsFollow() {
        openDetails();
        // The wait for 6 rows means the second page has been appended after the first five.
        TestHost.idleUntil("page 2", () -> ((RecyclerView) activity.findViewById(R.id.fragment_redemptions_container)).getAdapter().getItemCount() == 6);

        // The footer counts the next page too.
        assertEquals("6 operations / Total: 8.00 €", totals());
        // Upper-case "HAZELNUT" still matches, so matching ignores case: two rows of 2.00 € each
        // give 4.00 €.
        assertEquals("2 operations / Total: 4.00 €", search("HAZELNUT", 2));
        // This matches an operator rather than a product, and the count label switches to the
        // singular "operation".
        assertEquals("1 operation / Total: 2.00 €", search("bassi", 1));
        // With no match the totals drop to zero rather than keeping the period's figures.
        assertEquals("0 operations / Total: 0.00 €", search("nothing like it", 0));
        View delete = activity.findViewById(R.id.fragment_redemptions_delete_search_button);
        assertEquals(View.VISIBLE, delete.getVisibility());

        // Clearing the search restores all six rows and the full 8.00 € total, and hides the clear
        // button again.
        delete.performClick();
        TestHost.idleUntil("all again", () -> ((RecyclerView) activity.findViewById(R.id.fragment_redemptions_container)).getAdapter().getItemCount() == 6);
        assertEquals("6 operations", ((TextView) activity.findViewById(R.id.fragment_redemptions_period_total_count)).getText().toString());
        assertEquals("Total: 8.00 €", ((TextView) activity.findViewById(R.id.fragment_redemptions_period_total_amount)).getText().toString());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void aNextPageLoadedDuringASearchAddsOnlyItsMatches() throws Exception {
        // The first page does not fit: its end, and so the next page, is reached once the search
        // has shortened the list. That page's one row, by Sara Villa, does not match.
        openDetails();
        assertEquals("2 operations / Total: 4.00 €", search("HAZELNUT", 2));
        Fragment details = TestHost.mainScreen(activity);
        // nextRedemptionsDetailsUrl turning null, with the loader hidden, shows that the second
        // page was fetched while the filter was active.
        TestHost.idleUntil("page 2", () -> TestHost.field(details, "nextRedemptionsDetailsUrl") == null
            && activity.findViewById(R.id.fragment_redemptions_loader).getVisibility() == View.GONE);
        // The totals stay at 2 / 4.00 € because the added row does not match "HAZELNUT".
        assertEquals("2 operations / Total: 4.00 €", totals());
    }

    @Test
    public void aRefusedFirstPageKeepsThePeriodTotals() throws Exception {
        activity = RedemptionsSummaryFragmentTest.openOperations("manager@redeem.example");
        // Another management's pharmacy: the server refuses its details.
        RedemptionsFragment details = new RedemptionsFragment();
        // The last two arguments, 2.5 and 1, reappear in the footer as "Total: 2.50 €" and "1
        // operation", so they are the period's amount and count.
        details.setParams(Calendar.getInstance(), Calendar.getInstance(), new Shop(new JSONObject().put("id", 3).put("name", "Farmacia Crocetta")),
            new Company(new JSONObject().put("id", 1).put("name", "Dolcezze Alpine")), 2.5, 1);
        // The fragment replaces whatever sits in the main container, so it loads with the shop and
        // company given above.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_container, details).commit();
        // The test waits for both the error dialog and the hidden loader, so the footer is checked
        // only after the refusal has been handled.
        TestHost.idleUntil("refused", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            && activity.findViewById(R.id.fragment_redemptions_loader).getVisibility() == View.GONE);
        assertEquals("1 operation / Total: 2.50 €", totals());
    }
}
