/*
 * Checks that accepting a photo in ValidatePhotoFragment rewrites the given JPEG in place as a
 * grayscale image whose longer side is 720 pixels, and finishes TakePhotoActivity with RESULT_OK
 * and the file's path. Each case writes a solid red JPEG of a chosen size, shows the fragment in a
 * fresh activity, clicks the validate button and decodes the same file again.
 */
package com.pelsavik.redeem.fragment;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.activity.TakePhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValidatePhotoFragmentTest {

    @Test
    public void acceptWritesGrayJpegWithLongerSide720() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // portrait scaled down, landscape scaled up
        assertAccepted(1080, 1920, 405, 720);
        // Here the longer side 300 grows to 720, a factor of 2.4, so the height 200 becomes 480.
        assertAccepted(300, 200, 720, 480);
    }

    private static void assertAccepted(int width, int height, int expectedWidth, int expectedHeight) throws Exception {
        File file = File.createTempFile("bill", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        ValidatePhotoFragment fragment = new ValidatePhotoFragment();
        fragment.setParams(file);
        // commitNow attaches the fragment synchronously, so its validate button exists when
        // findViewById runs on the next line.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.activity_with_fragment_container, fragment).commitNow();
        activity.findViewById(R.id.fragment_validate_photo_validate_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(file.getAbsolutePath(), shadow.getResultIntent().getStringExtra("path"));
        Bitmap bill = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(expectedWidth, bill.getWidth());
        assertEquals(expectedHeight, bill.getHeight());
        int pixel = bill.getPixel(expectedWidth / 2, expectedHeight / 2);
        // Gray means the three channels match; a tolerance of 12 leaves room for JPEG rounding,
        // while the pure red source, with red 255 and green 0, would fail.
        assertEquals(Color.red(pixel), Color.green(pixel), 12);
        assertEquals(Color.red(pixel), Color.blue(pixel), 12);
    }
}
