/*
 * One test takes an operator through a transaction that needs a photo of the bill. The steps are a
 * QR scan, an EAN scan and product validation, then ending the transaction through
 * TakePhotoActivity, and finally checking the image the server stored. The camera, storage and
 * NATIVE graphics settings let the photo flow run with real pixel data.
 */
package com.pelsavik.redeem.fragment;

import android.Manifest;
import android.os.Looper;
import android.view.View;


import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.activity.TakePhotoActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndTransactionFragmentTest {

    private RedeemServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = TestHost.server();
        // Grants camera and storage permissions up front, so the photo flow runs without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void completesWithBillPhoto() throws Exception {
        activity = TestHost.startAs("operator@redeem.example");
        TestHost.mainScreen(activity, NewTransactionFragment.class).getView().findViewById(R.id.fragment_new_transaction_new_transaction_button).performClick();
        TestHost.scan(activity, R.id.fragment_scan_qr_capture, TestHost.qr("11"));
        TestHost.scan(activity, R.id.fragment_scan_ean_capture, "8007654300014");
        TestHost.mainScreen(activity, ValidateProductFragment.class).getView().findViewById(R.id.fragment_validate_product_confirm_transaction).performClick();
        EndTransactionFragment end = TestHost.mainScreen(activity, EndTransactionFragment.class);
        // The bill message must be visible, because ending this transaction requires a photo.
        assertEquals(View.VISIBLE, end.getView().findViewById(R.id.fragment_end_transaction_transaction_requires_bill_message).getVisibility());
        end.getView().findViewById(R.id.fragment_end_transaction_end_transaction_button).performClick();

        TakePhotoActivity camera = TestHost.next(activity, TakePhotoActivity.class);
        camera.findViewById(R.id.fragment_take_photo_take_photo_button).performClick();
        TestHost.idleUntil("photo", () -> camera.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container) instanceof ValidatePhotoFragment);
        camera.findViewById(R.id.fragment_validate_photo_validate_button).performClick();
        ShadowActivity shadowCamera = shadowOf(camera);
        assertTrue(camera.isFinishing());
        // The finished camera's result is passed to the main activity by hand; that result
        // completes the transaction.
        shadowOf(activity).receiveResult(camera.getIntent(), shadowCamera.getResultCode(), shadowCamera.getResultIntent());

        TestHost.idleUntil("success dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Idles past the success dialog, after which the screen returns to a new transaction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        TestHost.mainScreen(activity, NewTransactionFragment.class);

        // The transaction the test expects at index 2, whose bill is named transaction-3.
        JSONObject transaction = server.data().getJSONArray("transactions").getJSONObject(2);
        assertFalse(transaction.isNull("completed_at"));
        assertEquals("/media/bills/transaction-3.jpg", transaction.getString("bill"));
        BufferedImage bill;
        try (InputStream in = new URL(server.getBaseUrl() + transaction.getString("bill")).openStream()) {
            bill = ImageIO.read(new ByteArrayInputStream(in.readAllBytes()));
        }
        // The stored bill must be 720 by 540 pixels.
        assertEquals(720, bill.getWidth());
        assertEquals(540, bill.getHeight());
        // Takes the centre pixel of the 720x540 image.
        int rgb = bill.getRGB(360, 270);
        // The int arguments widen to the double overload with a delta of 6, so blue may differ
        // from green and from red by at most 6, which requires a nearly grey pixel.
        assertEquals(rgb & 0xff, (rgb >> 8) & 0xff, 6);
        assertEquals(rgb & 0xff, (rgb >> 16) & 0xff, 6);
    }
}
