/*
 * Robolectric tests of the promos tab and the promo detail screen, run against the server that
 * TestHost.server() returns; its seed data can be edited before logging in. The first test goes
 * from the bottom-menu list, through row recycling, to the detail screen and the intent that opens
 * its attachment. The second test reaches a detail screen from a promo deep link through
 * MainFragmentTest.open. Every wait uses TestHost.idleUntil, so each assertion runs only once the
 * awaited view state holds.
 */
package com.pelsavik.redeem.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.activity.PromoDetailActivity;
import com.pelsavik.redeem.utility.PromoHolder;
import com.pelsavik.redeem.utility.PromosAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall h2000dp screen gives the list room to lay out both promo rows as children, which the
 * child-count wait and getChildAt(0) depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PromosFragmentTest {

    @Before
    public void setUp() {
        // Called before each test so the server exists before any activity starts and before a
        // test edits its data.
        TestHost.server();
    }

    @Test
    public void promosListedAndOneOpensWithItsAttachment() throws Exception {
        // The second promo has no date, and its company no logo.
        JSONObject data = TestHost.server().data();
        // Without created_at the second promo's row must hide its date, and the rebinding below
        // must show it again for the first promo.
        data.getJSONArray("promos").getJSONObject(1).remove("created_at");
        // A null logo for the second company means that rebinding a row to the second promo has to
        // clear the logo drawn for the first.
        data.getJSONArray("companies").getJSONObject(1).put("logo", JSONObject.NULL);
        // The login comes after the edits, so the app loads the data as edited.
        MainActivity activity = TestHost.startAs("manager@redeem.example");
        TestHost.idleUntil("bottom menu", () -> activity.findViewById(R.id.menu_bottom_navigation_promos) != null);
        activity.findViewById(R.id.menu_bottom_navigation_promos).performClick();
        TestHost.idleUntil("promos", () -> activity.findViewById(R.id.fragment_promos_container) != null
            && ((RecyclerView) activity.findViewById(R.id.fragment_promos_container)).getChildCount() == 2);
        RecyclerView promos = activity.findViewById(R.id.fragment_promos_container);
        // The expected date is three days before today, formatted in the default locale's SHORT
        // style, because the first promo is seeded that old.
        Calendar created = Calendar.getInstance();
        created.add(Calendar.DAY_OF_YEAR, -3);
        // The row text is the title, the description, the date and the attachment label, each
        // followed by a newline.
        assertEquals("Spring chocolate week\nOne euro off every Alpine milk chocolate bar until the end of the month. Display materials are in the attached leaflet.\n"
            + DateFormat.getDateInstance(DateFormat.SHORT).format(created.getTime()) + "\nAttachment\n", TestHost.visibleText(promos.getChildAt(0)));

        // The first row recycled for the second promo, then for the first again: no logo left
        // behind, the date back, and the row still opens its promo below.
        PromoHolder row = (PromoHolder) promos.getChildViewHolder(promos.getChildAt(0));
        ImageView logo = row.itemView.findViewById(R.id.item_promo_image);
        // The logo loads asynchronously, so the test waits for it first; otherwise the null check
        // after rebinding would pass without anything being cleared.
        TestHost.idleUntil("logo drawn", () -> logo.getDrawable() != null);
        ((PromosAdapter) promos.getAdapter()).onBindViewHolder(row, 1);
        assertNull(logo.getDrawable());
        ((PromosAdapter) promos.getAdapter()).onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.item_promo_date).getVisibility());

        // The row has been bound to position 1 and then back to 0, so this click must open the
        // first promo.
        promos.getChildAt(0).performClick();
        PromoDetailActivity detail = TestHost.next(activity, PromoDetailActivity.class);
        // The detail text starts with the company name and ends with the attachment button's
        // label.
        assertEquals("Dolcezze Alpine\nSpring chocolate week\nOne euro off every Alpine milk chocolate bar until the end of the month. Display materials are in the attached leaflet.\nOpen attachment\n",
            TestHost.visibleText(detail.findViewById(R.id.activity_with_fragment_container)));
        ImageView cover = detail.findViewById(R.id.fragment_promo_detail_image);
        assertEquals(View.VISIBLE, cover.getVisibility());
        TestHost.idleUntil("cover drawn", () -> cover.getDrawable() != null);

        detail.findViewById(R.id.fragment_promo_detail_attachment_button).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The attachment URL is the server's base URL followed by the leaflet's media path.
        assertEquals(TestHost.server().getBaseUrl() + "/media/promos/leaflet-1.pdf", viewer.getDataString());
        // The test fetches the URL for real, to check that the server answers with 200 and a PDF
        // content type.
        HttpURLConnection leaflet = (HttpURLConnection) new URL(viewer.getDataString()).openConnection();
        assertEquals(200, leaflet.getResponseCode());
        assertEquals("application/pdf", leaflet.getContentType());

        // With no app to open it, a modal says so.
        shadowOf(detail.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric's startActivity fails when no activity resolves
        // the VIEW intent, and the app must answer that failure with a dialog.
        detail.findViewById(R.id.fragment_promo_detail_attachment_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void promoDeepLinkOpensThatPromo() {
        // The deep link names promo 2, the Fresco Latte breakfast promo whose text is checked
        // below.
        MainActivity activity = MainFragmentTest.open("manager@redeem.example", "redeem://promo/2");

        PromoDetailActivity detail = TestHost.next(activity, PromoDetailActivity.class);
        // No attachment label appears at the end, so this promo shows no attachment button.
        assertEquals("Fresco Latte\nBreakfast with Fresco\n20% off Fresco dairy products with the breakfast week coupons.\n",
            TestHost.visibleText(detail.findViewById(R.id.activity_with_fragment_container)));
    }
}
