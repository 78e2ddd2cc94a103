/*
 * Shows a captured photo file and lets the user reject or accept it. The file can come from
 * setParams and the views from onViewCreated, in either order. Each path sets its own flag and
 * calls populateViews, which acts only once both flags are set. Cancel pops the back stack. Accept
 * scales the image so its longer side is 720 px, desaturates it, writes it back over the same file
 * as JPEG at quality 70, and passes the path to TakePhotoActivity.finishWithPositiveResult.
 */
package com.pelsavik.redeem.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.activity.TakePhotoActivity;
import com.pelsavik.redeem.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;

public class ValidatePhotoFragment extends Fragment {

    /**
     * Target length for the longer side of the accepted image; the shorter side is derived from
     * the aspect ratio.
     */
    private static final int MAX_BITMAP_DIMENSION = 720;

    private ImageView imageContainer;
    private View cancelButton;
    private View acceptButton;
    private File file = null;

    /**
     * Null until setParams or onViewCreated has run. populateViews waits for both to be non-null,
     * so the first of the two calls does nothing.
     */
    private Boolean paramsPopulated = null;
    private Boolean onViewCreatedEnded = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_validate_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageContainer = view.findViewById(R.id.fragment_validate_photo_image_container);
        cancelButton = view.findViewById(R.id.fragment_validate_photo_cancel_button);
        acceptButton = view.findViewById(R.id.fragment_validate_photo_validate_button);

        onViewCreatedEnded = true;
        populateViews();
    }

    private void populateViews() {
        // Both flags are needed because the file and the views may arrive in either order.
        if (onViewCreatedEnded != null && paramsPopulated != null) {

            // A missing file leaves the image view empty, but the buttons are still wired.
            if (file.exists()) {
                imageContainer.setImageURI(Uri.fromFile(file));
            }

            final ValidatePhotoFragment validatePhotoFragment = this;

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Popping returns to the previous back stack entry; when TakePhotoFragment
                    // pushed this one, that is the camera screen.
                    if (validatePhotoFragment.getFragmentManager() != null) {
                        validatePhotoFragment.getFragmentManager().popBackStack();
                    }
                }
            });

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validatePhotoFragment.getActivity() != null) {
                        // The decode reads the full-size file into memory before it is scaled
                        // down.
                        Bitmap bitmap = BitmapFactory.decodeFile(validatePhotoFragment.file.getAbsolutePath());

                        if (bitmap != null) {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            if (width > 0 && height > 0) {
                                // Example: 1920x1080 gives ratio 1.777…, so the output is 720x405
                                // (720 / 1.777… truncated). 1080x1920 gives ratio 0.5625 and
                                // 405x720. A square image takes the else branch and becomes
                                // 720x720. Smaller images are scaled up, so 360x240 becomes
                                // 720x480.
                                float ratio = width / (float)height;
                                int newWidth = MAX_BITMAP_DIMENSION;
                                int newHeight = MAX_BITMAP_DIMENSION;
                                if (ratio > 1) {
                                    newHeight = (int) (MAX_BITMAP_DIMENSION / ratio);
                                } else {
                                    newWidth = (int) (MAX_BITMAP_DIMENSION * ratio);
                                }

                                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                                // RGB_565 holds no alpha and uses two bytes per pixel, which is
                                // enough for an opaque grayscale image.
                                Bitmap grayBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
                                Canvas canvas = new Canvas(grayBitmap);

                                Paint paint = new Paint();
                                ColorMatrix colorMatrix = new ColorMatrix();
                                // Saturation 0 makes the matrix map each pixel to a gray level, so
                                // the bitmap drawn through the paint is grayscale.
                                colorMatrix.setSaturation(0);
                                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                                paint.setColorFilter(filter);
                                canvas.drawBitmap(bitmap, 0, 0, paint);

                                // The processed image overwrites the captured file in place.
                                // try-with-resources closes the stream even when compress or the
                                // write throws.
                                try (FileOutputStream outStream = new FileOutputStream(validatePhotoFragment.file)) {
                                    grayBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
                                } catch (Exception e) {
                                    // A write failure is only logged. The finally block still
                                    // reports the same path, which may then point to a partly
                                    // written file.
                                    Utils.logError(validatePhotoFragment.getClass().getSimpleName(), e.getLocalizedMessage(), e);
                                } finally {
                                    ((TakePhotoActivity)validatePhotoFragment.getActivity()).finishWithPositiveResult(validatePhotoFragment.file.getAbsolutePath());
                                }
                            } else {
                                ((TakePhotoActivity)validatePhotoFragment.getActivity()).finishWithPositiveResult(validatePhotoFragment.file.getAbsolutePath());
                            }
                        } else {
                            ((TakePhotoActivity)validatePhotoFragment.getActivity()).finishWithPositiveResult(validatePhotoFragment.file.getAbsolutePath());
                        }
                    }
                }
            });
        }
    }

    /**
     * Can be called before the fragment is attached. If the views already exist, populateViews
     * wires them at once; otherwise onViewCreated does it later.
     */
    public void setParams(File file) {
        this.file = file;

        paramsPopulated = true;
        populateViews();
    }
}
