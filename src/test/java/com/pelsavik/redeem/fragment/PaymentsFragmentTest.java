/*
 * Robolectric tests of the payments tab of the operations screen and of PaymentItemsActivity, run
 * as the shops management against seeded payments that the tests edit first. They check the unpaid
 * badge, each payment's text, state and progress bar, and that tapping a payment or following a
 * payments deep link opens its items. A rebind check makes sure a reused row drops the previous
 * item's logo and name. list returns an empty RecyclerView when the id is not found, so waits can
 * poll child counts before the screen exists.
 */
package com.pelsavik.redeem.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.activity.PaymentItemsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PaymentsFragmentTest {

    @Before
    public void setUp() {
        TestHost.server();
    }

    private static RecyclerView list(android.app.Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Returning an empty list rather than null lets the wait lambdas call getChildCount, which
        // reads 0, without a null check.
        return list != null ? list : new RecyclerView(activity);
    }

    @Test
    public void paymentsWithStateAndBadgeOpenTheirItems() throws Exception {
        // A new payment for the management, nothing of it paid yet.
        JSONObject created = new JSONObject(TestHost.server().data().getJSONArray("payments").getJSONObject(2).toString());
        TestHost.server().data().getJSONArray("payments").put(created.put("id", 4).put("management", 1));

        MainActivity activity = TestHost.startAs("management@redeem.example");
        TestHost.idleUntil("bottom menu", () -> activity.findViewById(R.id.menu_bottom_navigation_operations) != null);
        activity.findViewById(R.id.menu_bottom_navigation_operations).performClick();
        TestHost.idleUntil("payments tab", () -> activity.findViewById(R.id.fragment_operations_and_payments_tabs) != null);
        TabLayout tabs = activity.findViewById(R.id.fragment_operations_and_payments_tabs);
        TestHost.idleUntil("badge", () -> tabs.getTabAt(1).getBadge() != null);
        // The badge counts 2, matching the two rows below that are not fully paid.
        assertEquals(2, tabs.getTabAt(1).getBadge().getNumber());

        tabs.getTabAt(1).view.performClick();
        // Three rows: the payment added above plus the two the management already had.
        TestHost.idleUntil("payments", () -> list(activity, R.id.fragment_payments_container).getChildCount() == 3);
        RecyclerView payments = list(activity, R.id.fragment_payments_container);
        assertEquals("First redemptions\n4.20 €\nTo be paid\n"
            + "Redemptions of the previous period\n26.50 €\nTo be paid: 10.50 €\n"
            + "Redemptions of the period before\n12.00 €\nPaid\n", TestHost.visibleText(payments));
        // The partly paid payment: 26.50 € in all with 10.50 € still due, so 16.00 € paid; as ints
        // the bar shows max 26 and progress 16.
        ProgressBar ongoing = payments.getChildAt(1).findViewById(R.id.item_payment_progressbar);
        assertEquals(View.VISIBLE, ongoing.getVisibility());
        assertEquals(26, ongoing.getMax());
        assertEquals(16, ongoing.getProgress());

        payments.getChildAt(1).performClick();
        PaymentItemsActivity items = TestHost.next(activity, PaymentItemsActivity.class);
        TestHost.idleUntil("items", () -> list(items, R.id.fragment_payment_items_container).getChildCount() == 2);
        Calendar paid = Calendar.getInstance();
        // The expected paid date is today minus 20 days, in the default locale's short format, so
        // the seeded date must be relative to the day the test runs.
        paid.add(Calendar.DAY_OF_YEAR, -20);
        assertEquals("Redemptions of the previous period\n"
            + "Dolcezze Alpine\n12 redemptions\nPaid on " + DateFormat.getDateInstance(DateFormat.SHORT).format(paid.getTime()) + "\n16.00 €\n"
            + "Fresco Latte\n7 redemptions\nTo be paid\n10.50 €\n", TestHost.visibleText(items.findViewById(R.id.activity_with_fragment_container)));
    }

    @Test
    public void paymentsDeepLinkOpensThatPayment() throws Exception {
        // Its second item has no company.
        TestHost.server().data().getJSONArray("payments").getJSONObject(1).getJSONArray("items").getJSONObject(1).put("company", JSONObject.NULL);
        // The link carries payment id 2, so the app must open that payment's items directly.
        MainActivity activity = MainFragmentTest.open("management@redeem.example", "redeem://payments/2");

        PaymentItemsActivity items = TestHost.next(activity, PaymentItemsActivity.class);
        TestHost.idleUntil("items", () -> list(items, R.id.fragment_payment_items_container).getChildCount() == 2);
        assertEquals("Redemptions of the period before", TestHost.visibleText(items.findViewById(R.id.fragment_payment_items_title)).trim());

        // The first row recycled for the second item keeps neither the first's logo nor its name.
        RecyclerView list = list(items, R.id.fragment_payment_items_container);
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(0));
        ImageView logo = row.itemView.findViewById(R.id.item_payment_item_company_logo);
        // The logo loads after binding, so it is waited for before rebinding.
        TestHost.idleUntil("logo drawn", () -> logo.getDrawable() != null);
        // Binding position 1, the item without a company, into the first row simulates that row
        // being recycled.
        list.getAdapter().onBindViewHolder(row, 1);
        // A rebind that left the old drawable or name in place would fail here.
        assertNull(logo.getDrawable());
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.item_payment_item_company_name)).getText().toString());
    }
}
