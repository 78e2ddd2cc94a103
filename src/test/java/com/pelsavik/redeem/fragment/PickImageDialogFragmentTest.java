/*
 * Robolectric test of PickImageDialogFragment choosing the camera. It shows the dialog over a
 * logged-in MainActivity with camera permission granted and catches the capture intent. It writes
 * a 64×48 JPEG where that intent asked, returns RESULT_OK, then checks that the callback got the
 * file path and a bitmap of the same size and that the dialog closed.
 */
package com.pelsavik.redeem.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickImageDialogFragmentTest {

    @Before
    public void setUp() {
        TestHost.server();
    }

    @Test
    public void cameraCaptureHandsPathAndBitmapToTheCallbackAndCloses() throws Exception {
        MainActivity main = TestHost.startAs("operator@redeem.example");
        // Granted up front so that no permission request stands between the dialog and the camera
        // intent.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A lambda cannot assign local variables, so the callback stores the path and bitmap in
        // this array.
        Object[] picked = new Object[2];
        PickImageDialogFragment dialog = new PickImageDialogFragment();
        dialog.setCallback((path, bitmap) -> {
            picked[0] = path;
            picked[1] = bitmap;
        });
        dialog.show(main.getSupportFragmentManager(), "pick");

        ShadowActivity.IntentForResult[] capture = new ShadowActivity.IntentForResult[1];
        // Each poll removes the next started activity, so any other intents are dropped until the
        // capture one appears.
        TestHost.idleUntil("camera", () -> (capture[0] = shadowOf(main).getNextStartedActivityForResult()) != null
            && MediaStore.ACTION_IMAGE_CAPTURE.equals(capture[0].intent.getAction()));
        // The camera app writes its photo where it was asked to.
        File photo = new File(capture[0].intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        // 64×48, so the callback's bitmap size can be matched below.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty data intent is enough because the dialog reads the photo from the file.
        shadowOf(main).receiveResult(capture[0].intent, Activity.RESULT_OK, new Intent());

        // The dialog closes itself once it has handed on the result.
        TestHost.idleUntil("closed", () -> !dialog.isAdded());
        assertEquals(photo.getAbsolutePath(), picked[0]);
        assertEquals(64, ((Bitmap) picked[1]).getWidth());
        assertEquals(48, ((Bitmap) picked[1]).getHeight());
    }
}
