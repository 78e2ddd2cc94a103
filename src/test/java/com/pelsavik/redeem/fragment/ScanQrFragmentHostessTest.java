/*
 * Robolectric tests of coupon QR scanning by a hostess and then by a shop operator: activating a
 * coupon, assigning a product that a shop later redeems, and the refusals for used coupons or
 * unauthorized assignments. Coupon uids are COUPON followed by a two-digit suffix. The tests check
 * results both in the server's data and through TestHost.get. dialogWith waits for a showing
 * dialog that is not the one passed in and contains the given text, so two modals in a row can be
 * told apart. ok taps a modal's positive button and drains the main looper.
 */
package com.pelsavik.redeem.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanQrFragmentHostessTest {

    private static final String HOSTESS = "hostess@redeem.example";
    /**
     * Tests append a two-digit suffix such as "01" or "04" to form a coupon's uid.
     */
    private static final String COUPON = "c0c0c0c0-0000-4000-8000-0000000000";

    private RedeemServer server;

    @Before
    public void setUp() {
        server = TestHost.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Waits for a new dialog showing the text, and returns it. */
    private static Dialog dialogWith(Dialog before, String text) {
        // The check is by reference, so passing null accepts any dialog, and passing the previous
        // dialog forces the wait to find a newer one.
        TestHost.idleUntil("dialog " + text, () -> ShadowDialog.getLatestDialog() != before
            && ShadowDialog.getLatestDialog().isShowing()
            && TestHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void hostessActivatesCouponThatNeedsItAndIsToldWhenActive() throws Exception {
        MainActivity activity = TestHost.startAs(HOSTESS);
        TestHost.mainScreen(activity, ScanQrFragment.class);

        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("01"));
        // A coupon that needs activation first asks the hostess for confirmation.
        AlertDialog confirm = (AlertDialog) dialogWith(null, activity.getString(R.string.activate_coupon_alert_description));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog done = dialogWith(confirm, activity.getString(R.string.coupon_activated_successfully));
        JSONObject coupon = server.data().getJSONArray("coupons").getJSONObject(0);
        assertEquals(COUPON + "01", coupon.getString("uid"));
        // After the confirmation the server's first coupon no longer needs activation and records
        // user 3 as its activator.
        assertFalse(coupon.getBoolean("needs_activation"));
        assertEquals(3, coupon.getInt("activated_by"));

        // The success dialog closes itself and scanning goes on: the same coupon is now active
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertFalse(done.isShowing());
        // Scanning the same coupon again, now active, brings up the already-active modal instead
        // of a new confirmation.
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("01"));
        AlertDialog active = (AlertDialog) dialogWith(done, activity.getString(R.string.coupon_already_active));
        ok(active);
        assertFalse(active.isShowing());
    }

    @Test
    public void hostessAssignsProductThatShopRedeemsLater() throws Exception {
        MainActivity hostess = TestHost.startAs(HOSTESS);
        TestHost.mainScreen(hostess, ScanQrFragment.class);
        String code = TestHost.qr("04");

        TestHost.scan(hostess, R.id.fragment_scan_qr_capture, code);
        TestHost.mainScreen(hostess, ScanEanFragment.class);
        // Reads the redemption through the API as the hostess; no product is assigned yet.
        JSONObject redemption = TestHost.get(HOSTESS, "/redemptions/?coupon=" + COUPON + "04").getJSONArray("results").getJSONObject(0);
        assertTrue(redemption.isNull("assigned_product"));

        // Any product of the coupon's company is offered: the hazelnut spread
        TestHost.scan(hostess, R.id.fragment_scan_ean_capture, "8001234500023");
        ValidateProductFragment validate = TestHost.mainScreen(hostess, ValidateProductFragment.class);
        // The offer is not limited to one product: the hazelnut spread, from the coupon's company,
        // is accepted.
        assertTrue(TestHost.visibleText(validate.getView()).contains("Alpine Hazelnut Spread 400g"));
        validate.getView().findViewById(R.id.fragment_validate_product_confirm_transaction).performClick();
        dialogWith(null, hostess.getString(R.string.product_assigned_successfully));
        redemption = TestHost.get(HOSTESS, "/redemptions/?coupon=" + COUPON + "04").getJSONArray("results").getJSONObject(0);
        assertEquals(102, redemption.getJSONObject("assigned_product").getInt("id"));
        assertEquals(HOSTESS, redemption.getJSONObject("ean_linked_by").getString("email"));
        // The assignment sets assigned_product and ean_linked_by but leaves redeemed_at empty, so
        // the coupon is not yet redeemed.
        assertTrue(redemption.isNull("redeemed_at"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        // Once the success dialog has timed out, the hostess is back at the QR scanner.
        TestHost.mainScreen(hostess, ScanQrFragment.class);

        // Later a shop operator scans the same coupon in a transaction and redeems that product
        MainActivity shop = TestHost.startAs("operator@redeem.example");
        TestHost.mainScreen(shop, NewTransactionFragment.class).getView().findViewById(R.id.fragment_new_transaction_new_transaction_button).performClick();
        TestHost.mainScreen(shop, ScanQrFragment.class);
        TestHost.scan(shop, R.id.fragment_scan_qr_capture, code);
        TestHost.mainScreen(shop, ScanEanFragment.class);
        TestHost.scan(shop, R.id.fragment_scan_ean_capture, "8001234500023");
        TestHost.mainScreen(shop, ValidateProductFragment.class).getView().findViewById(R.id.fragment_validate_product_confirm_transaction).performClick();
        TestHost.mainScreen(shop, EndTransactionFragment.class);
        redemption = TestHost.get(HOSTESS, "/redemptions/?coupon=" + COUPON + "04").getJSONArray("results").getJSONObject(0);
        // The operator's redemption records the product the hostess assigned, the operator as
        // redeemer and shop 1.
        assertEquals(102, redemption.getJSONObject("product").getInt("id"));
        assertEquals("operator@redeem.example", redemption.getJSONObject("redeemed_by").getString("email"));
        assertEquals(1, redemption.getInt("shop"));
    }

    @Test
    public void assignableCouponBranches() throws Exception {
        MainActivity hostess = TestHost.startAs(HOSTESS);
        TestHost.mainScreen(hostess, ScanQrFragment.class);
        String used = hostess.getString(R.string.coupon_already_used);
        // The seed's coupon 05 has its product assigned already: no second assignment
        TestHost.scan(hostess, R.id.fragment_scan_qr_capture, TestHost.qr("05"));
        // Coupon 05 already has a product assigned, so a second assignment is refused with the
        // already-used message.
        ok(dialogWith(null, used));

        MainActivity shop = TestHost.startAs("operator@redeem.example");
        TestHost.mainScreen(shop, NewTransactionFragment.class).getView().findViewById(R.id.fragment_new_transaction_new_transaction_button).performClick();
        TestHost.mainScreen(shop, ScanQrFragment.class);
        // Once redeemed, coupon 05 is used up and scanning stays here
        server.data().getJSONArray("redemptions").getJSONObject(11).put("redeemed_at", "2024-01-01T10:00:00Z").put("redeemed_by", 6);
        TestHost.scan(shop, R.id.fragment_scan_qr_capture, TestHost.qr("05"));
        ok(dialogWith(null, used));
        // Only a hostess makes the first assignment
        TestHost.scan(shop, R.id.fragment_scan_qr_capture, TestHost.qr("04"));
        // An operator may not make the first assignment for coupon 04, which is refused with its
        // own message.
        ok(dialogWith(null, shop.getString(R.string.not_authorized_to_assign_product_to_this_coupon)));
        assertTrue(TestHost.mainScreen(shop) instanceof ScanQrFragment);
        // The count of 12 redemptions shows that the refused scans created nothing on the server.
        assertEquals(12, server.data().getJSONArray("redemptions").length());

        // An assignment left before its product: scanning that coupon again does nothing, and the
        // next code is read
        MainActivity again = TestHost.startAs(HOSTESS);
        TestHost.scan(again, R.id.fragment_scan_qr_capture, TestHost.qr("04"));
        TestHost.mainScreen(again, ScanEanFragment.class);
        // Backing out of the product scan leaves coupon 04's assignment without a product.
        again.onBackPressed();
        ScanQrFragment scanner = TestHost.mainScreen(again, ScanQrFragment.class);
        TestHost.scan(again, R.id.fragment_scan_qr_capture, TestHost.qr("04"));
        // The private codeScanned flag turning false shows that rescanning coupon 04 left the
        // scanner open for the next code.
        TestHost.idleUntil("scanner open again", () -> !(Boolean) TestHost.field(scanner, "codeScanned"));
        TestHost.scan(again, R.id.fragment_scan_qr_capture, TestHost.qr("05"));
        // The next code, coupon 05, is read normally and gets the already-used message.
        ok(dialogWith(null, used));
    }

    private static void ok(Dialog modal) {
        ((AlertDialog) modal).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper after the tap lets the dismissal and whatever the app posts
        // next run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
