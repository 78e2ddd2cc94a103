/*
 * Tests for the companies list once it is placed in the main screen's container, driven by the
 * server's "companies" data. Each test edits that data first, and showCompanies then starts the
 * admin session and waits until loading has ended. One test checks names and logos, including a
 * row that is rebound to a company without a logo. The other checks the empty view.
 */
package com.pelsavik.redeem.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.utility.CompaniesAdapter;
import com.pelsavik.redeem.utility.CompanyHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CompaniesFragmentTest {

    @Before
    public void setUp() {
        TestHost.server();
    }

    /** The companies screen in the main screen's container, as a tab would be shown. */
    private static MainActivity showCompanies() {
        MainActivity activity = TestHost.startAs("admin@redeem.example");
        TestHost.idleUntil("main screen", () -> activity.findViewById(R.id.fragment_main_container) != null);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_container, new CompaniesFragment()).commit();
        // The loader turning GONE marks the end of loading, after which the list or the empty view
        // is final.
        TestHost.idleUntil("companies", () -> activity.findViewById(R.id.fragment_companies_loader) != null
            && activity.findViewById(R.id.fragment_companies_loader).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void companiesListedWithNamesAndLogos() throws Exception {
        // Clears the second company's logo before the screen loads, so that one row has a logo and
        // the other has none.
        TestHost.server().data().getJSONArray("companies").getJSONObject(1).put("logo", JSONObject.NULL);
        MainActivity activity = showCompanies();
        RecyclerView companies = activity.findViewById(R.id.fragment_companies_container);
        // visibleText ends every visible line with a newline, here one line per company name.
        assertEquals("Dolcezze Alpine\nFresco Latte\n", TestHost.visibleText(companies));
        assertEquals(View.VISIBLE, companies.getChildAt(0).findViewById(R.id.item_company_image).getVisibility());
        // The logo the row loads is there on the server.
        HttpURLConnection logo = (HttpURLConnection) new URL(TestHost.server().getBaseUrl() + "/media/logos/company-1.png").openConnection();
        assertEquals("image/png", logo.getContentType());

        // The first row recycled for the second company, which has no logo, shows none.
        CompanyHolder row = (CompanyHolder) companies.getChildViewHolder(companies.getChildAt(0));
        ImageView image = row.itemView.findViewById(R.id.item_company_image);
        // Waits until the first row has drawn its logo, so that the null after rebinding proves
        // the image was cleared and did not simply fail to load.
        TestHost.idleUntil("logo drawn", () -> image.getDrawable() != null);
        ((CompaniesAdapter) companies.getAdapter()).onBindViewHolder(row, 1);
        assertNull(image.getDrawable());
    }

    @Test
    public void noCompaniesShowsTheEmptyView() throws Exception {
        // Replaces the whole collection with an empty array before the screen starts.
        TestHost.server().data().put("companies", new JSONArray());
        MainActivity activity = showCompanies();
        // With no companies, the list is hidden and the empty view shows its message.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_companies_container).getVisibility());
        assertEquals("No companies found\n", TestHost.visibleText(activity.findViewById(R.id.fragment_companies_no_companies_view)));
    }
}
