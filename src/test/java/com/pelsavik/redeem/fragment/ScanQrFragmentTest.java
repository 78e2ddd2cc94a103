/*
 * Drives the coupon scanner in a Robolectric activity against the server from TestHost. Codes are
 * scanned with TestHost.scan, each error modal is answered through modalOk, and server.data() is
 * then read to check what was stored. Each test logs in with a different role and checks which
 * scans lead on to product validation, which stop at a modal and which pass with no dialog. setUp
 * must run first so the camera permission is granted and a server is at hand. modalOk must follow
 * every scan that raises a modal, because it dismisses that modal before the next scan.
 */
package com.pelsavik.redeem.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanQrFragmentTest {

    /**
     * Common prefix of the coupon identifiers stored on the server; tests append a two-digit
     * number, so COUPON + "09" is compared with the coupon field of a stored redemption.
     */
    private static final String COUPON = "c0c0c0c0-0000-4000-8000-0000000000";

    private RedeemServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = TestHost.server();
        // Grants the camera permission to the Robolectric application before any activity starts,
        // since every test here drives the capture views.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Follows one transaction from start to end: an unreadable text, a coupon that needs
     * activation, then two coupons each matched to a product by barcode and confirmed, before the
     * transaction is closed.
     */
    @Test
    public void redeemsPreAssignedCouponsInTransaction() throws Exception {
        activity = TestHost.startAs("operator@redeem.example");
        TestHost.mainScreen(activity, NewTransactionFragment.class).getView().findViewById(R.id.fragment_new_transaction_new_transaction_button).performClick();

        // No modalOk follows the text that is not a coupon, so the test expects the scanner to go
        // on without a dialog to dismiss.
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, "not a coupon");
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("01"));
        assertEquals(activity.getString(R.string.this_coupon_must_be_activated), modalOk());
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("02"));
        // The barcode goes to the separate EAN capture view, after the QR scan of coupon 02 has
        // moved the flow on to product scanning.
        TestHost.scan(activity, R.id.fragment_scan_ean_capture, "8001234500016");
        assertEquals("Alpine Milk Chocolate 100g", text(TestHost.mainScreen(activity, ValidateProductFragment.class), R.id.fragment_validate_product_product_title));
        TestHost.mainScreen(activity, ValidateProductFragment.class).getView().findViewById(R.id.fragment_validate_product_confirm_transaction).performClick();

        TestHost.mainScreen(activity, EndTransactionFragment.class).getView().findViewById(R.id.fragment_end_transaction_scan_another_code_button).performClick();
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("03"));
        TestHost.scan(activity, R.id.fragment_scan_ean_capture, "8007654300021");
        TestHost.mainScreen(activity, ValidateProductFragment.class).getView().findViewById(R.id.fragment_validate_product_confirm_transaction).performClick();
        TestHost.mainScreen(activity, EndTransactionFragment.class).getView().findViewById(R.id.fragment_end_transaction_end_transaction_button).performClick();

        // The success dialog is not read through modalOk, which needs an AlertDialog; its message
        // is read from the layout's own id instead.
        TestHost.idleUntil("success dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.transaction_completed_successfully), text(ShadowDialog.getLatestDialog(), R.id.dialog_result_ok_message));
        // Advances the main looper clock by 1.8 seconds so the success dialog's timed step can
        // run; the next line expects the new-transaction screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        TestHost.mainScreen(activity, NewTransactionFragment.class);

        JSONObject data = server.data();
        // The last transaction in the list is taken to be the one this test has just closed.
        JSONObject transaction = data.getJSONArray("transactions").getJSONObject(data.getJSONArray("transactions").length() - 1);
        assertFalse(transaction.isNull("completed_at"));
        int redeemed = 0;
        for (int i = 0; i < data.getJSONArray("redemptions").length(); i++) {
            JSONObject redemption = data.getJSONArray("redemptions").getJSONObject(i);
            // optInt yields 0 when a redemption has no transaction, so such records are only
            // checked for their coupon.
            if (redemption.optInt("transaction") == transaction.getInt("id")) {
                assertFalse(redemption.isNull("redeemed_at"));
                redeemed++;
            }
            // Coupon 01 only produced the activation modal, so no redemption may refer to it.
            assertFalse(redemption.getString("coupon").equals(COUPON + "01"));
        }
        // Coupons 02 and 03 must make exactly two redemptions in the closed transaction.
        assertEquals(2, redeemed);
    }

    @Test
    @Config(qualifiers = "fa") // a device whose locale writes numbers with Persian digits
    public void redeemsInTransactionWherePersianDigitsAreUsed() throws Exception {
        // Reruns the whole transaction flow unchanged, so any step that reads or compares numbers
        // shown in Persian digits would fail here.
        redeemsPreAssignedCouponsInTransaction();
    }

    /**
     * A manager scans a coupon that needs activation and then coupon 09, which is redeemed at
     * once; no end-transaction step is taken, yet the redemption is already stored.
     */
    @Test
    public void redeemsStockCouponOfActiveRelease() throws Exception {
        activity = TestHost.startAs("manager@redeem.example");
        TestHost.mainScreen(activity, NewTransactionFragment.class).getView().findViewById(R.id.fragment_new_transaction_new_transaction_button).performClick();

        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("10"));
        assertEquals(activity.getString(R.string.this_coupon_must_be_activated), modalOk());
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("09"));
        TestHost.scan(activity, R.id.fragment_scan_ean_capture, "8001234500023");
        TestHost.mainScreen(activity, ValidateProductFragment.class).getView().findViewById(R.id.fragment_validate_product_confirm_transaction).performClick();
        TestHost.mainScreen(activity, EndTransactionFragment.class);

        JSONObject data = server.data();
        JSONObject redemption = data.getJSONArray("redemptions").getJSONObject(data.getJSONArray("redemptions").length() - 1);
        assertEquals(COUPON + "09", redemption.getString("coupon"));
        // Product, redeemer and transaction are compared with fixed values from the server data.
        assertEquals(102, redemption.getInt("product"));
        assertEquals(5, redemption.getInt("redeemed_by"));
        assertEquals(3, redemption.getInt("transaction"));
        // Coupon 10 was refused with a modal, so no redemption may name it.
        for (int i = 0; i < data.getJSONArray("redemptions").length(); i++)
            assertFalse(data.getJSONArray("redemptions").getJSONObject(i).getString("coupon").equals(COUPON + "10"));
    }

    /**
     * Runs an operator through coupons that stop at the scanner: 07 and 08 pass with no dialog,
     * while 06 and the unknown and refused coupons each raise one modal.
     */
    @Test
    public void shopRoleBranches() throws Exception {
        activity = TestHost.startAs("operator@redeem.example");
        TestHost.mainScreen(activity, NewTransactionFragment.class).getView().findViewById(R.id.fragment_new_transaction_new_transaction_button).performClick();

        // e and f: nothing to do here, scanning goes on
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("07"));
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("08"));
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("06"));
        assertEquals(activity.getString(R.string.not_authorized_to_assign_product_to_this_coupon), modalOk());
        // a coupon the server does not know, and one it refuses (expired)
        String known = TestHost.qr("02");
        // Replaces characters 29 to 31 of a valid code with 999, keeps characters 32 to 80 and
        // lets signed add fresh check characters, so the code carries a matching hash yet names a
        // coupon the server does not know.
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, signed(known.substring(0, 29) + "999" + known.substring(32, 81)));
        assertEquals(activity.getString(R.string.not_authorized_to_redeem_this_coupon), modalOk());
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("12"));
        assertEquals(activity.getString(R.string.not_authorized_to_redeem_this_coupon), modalOk());
        TestHost.mainScreen(activity, ScanQrFragment.class);
        // The test expects twelve redemptions, the same count hostessBranches expects, so none of
        // these scans may have stored one.
        assertEquals(12, server.data().getJSONArray("redemptions").length());
    }

    @Test
    public void hostessBranches() throws Exception {
        activity = TestHost.startAs("hostess@redeem.example");

        // Coupon 06 is scanned without a following modalOk, so the hostess role passes it with no
        // dialog, while 07, 08 and 09 are each refused.
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("06"));
        for (String nn : new String[]{"07", "08", "09"}) {
            TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr(nn));
            assertEquals(activity.getString(R.string.not_authorized_to_redeem), modalOk());
        }
        assertEquals(12, server.data().getJSONArray("redemptions").length());
    }

    @Test
    public void roleWithoutRightsCannotRedeem() throws Exception {
        activity = TestHost.startAs("agent@redeem.example");
        ScanQrFragment scanner = new ScanQrFragment();
        // The scanner is placed directly with null params and commitNow, so it is attached before
        // the first scan without going through the new-transaction screen.
        scanner.setParams(null);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_container, scanner).commitNow();

        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("02"));
        assertEquals(activity.getString(R.string.not_authorized_to_redeem), modalOk());
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("03"));
        assertEquals(activity.getString(R.string.not_authorized_to_redeem), modalOk());
    }

    /**
     * Waits until the newest dialog is a showing AlertDialog, reads its standard message view,
     * presses the positive button and drains the main looper so the dismissal and any follow-up
     * run before the caller scans again; returns the message for comparison.
     */
    private String modalOk() {
        TestHost.idleUntil("modal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = text(dialog, android.R.id.message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Appends the first six characters of the MD5 hash of the body joined with a fixed suffix,
     * letting a test build a code for an altered body whose trailing six characters match that
     * hash.
     */
    static String signed(String body) {
        return body + Utils.MD5Hash(body + "ca$3ll@").substring(0, 6);
    }
}
