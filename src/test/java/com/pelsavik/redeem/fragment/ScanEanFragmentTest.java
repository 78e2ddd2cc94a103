package com.pelsavik.redeem.fragment;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void matchesTheReleaseProductAndPadsTwelveDigitCodes() throws Exception {
        activity = TestHost.startAs("operator@redeem.example");
        screen().getView().findViewById(R.id.fragment_new_transaction_new_transaction_button).performClick();
        TestHost.idleUntil("scan qr", () -> screen() instanceof ScanQrFragment);
        feed(R.id.fragment_scan_qr_capture, ScanQrFragmentTest.qr("13"));
        TestHost.idleUntil("scan ean", () -> screen() instanceof ScanEanFragment);

        // another product of the same company, and the code without its leading zeros
        feed(R.id.fragment_scan_ean_capture, "8007654300014");
        feed(R.id.fragment_scan_ean_capture, "41234567891");
        assertTrue(screen() instanceof ScanEanFragment);
        // a UPC-A reading of 0041234567891
        feed(R.id.fragment_scan_ean_capture, "041234567891");
        TestHost.idleUntil("validate product", () -> screen() instanceof ValidateProductFragment);
        assertEquals("Fresco Cheese Slices 200g", ((TextView) screen().getView().findViewById(R.id.fragment_validate_product_product_title)).getText().toString());

        screen().getView().findViewById(R.id.fragment_validate_product_confirm_transaction).performClick();
        TestHost.idleUntil("end transaction", () -> screen() instanceof EndTransactionFragment);
        JSONArray redemptions = server.data().getJSONArray("redemptions");
        JSONObject redemption = redemptions.getJSONObject(redemptions.length() - 1);
        assertEquals(203, redemption.getInt("product"));
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
    }

    private void feed(int captureId, String value) {
        ((BarcodeCapture) screen().getChildFragmentManager().findFragmentById(captureId)).feed(value);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
