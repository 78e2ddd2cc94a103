/*
 * Robolectric test of the product-barcode step of a redemption, from an operator's new
 * transaction, through the coupon scan, to product validation. It checks which scanned codes match
 * a product of the coupon, that a 12-digit reading is accepted as the matching 13-digit code, and
 * that the redemption the server records carries the matched product.
 */
package com.pelsavik.redeem.fragment;

import android.Manifest;
import android.widget.TextView;


import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanEanFragmentTest {

    private RedeemServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = TestHost.server();
        // Granting CAMERA up front lets the scanner screens open without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void matchesTheReleaseProductAndPadsTwelveDigitCodes() throws Exception {
        activity = TestHost.startAs("operator@redeem.example");
        // Tapping the new-transaction button is what leads to the coupon scanner awaited next.
        TestHost.mainScreen(activity, NewTransactionFragment.class).getView().findViewById(R.id.fragment_new_transaction_new_transaction_button).performClick();
        TestHost.mainScreen(activity, ScanQrFragment.class);
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("13"));
        TestHost.mainScreen(activity, ScanEanFragment.class);

        // another product of the same company, and the code without its leading zeros
        TestHost.scan(activity, R.id.fragment_scan_ean_capture, "8007654300014");
        // The eleven-digit code is refused as well, so the check below shows that neither scan
        // moved the screen on.
        TestHost.scan(activity, R.id.fragment_scan_ean_capture, "41234567891");
        assertTrue(TestHost.mainScreen(activity) instanceof ScanEanFragment);
        // a UPC-A reading of 0041234567891
        TestHost.scan(activity, R.id.fragment_scan_ean_capture, "041234567891");
        TestHost.mainScreen(activity, ValidateProductFragment.class);
        assertEquals("Fresco Cheese Slices 200g", ((TextView) TestHost.mainScreen(activity).getView().findViewById(R.id.fragment_validate_product_product_title)).getText().toString());

        TestHost.mainScreen(activity).getView().findViewById(R.id.fragment_validate_product_confirm_transaction).performClick();
        TestHost.mainScreen(activity, EndTransactionFragment.class);
        JSONArray redemptions = server.data().getJSONArray("redemptions");
        JSONObject redemption = redemptions.getJSONObject(redemptions.length() - 1);
        // The new redemption, the last one in the server data, records product 203, the product
        // matched by the padded code.
        assertEquals(203, redemption.getInt("product"));
    }

}
