/*
 * Captures a photo with the back camera and hands the saved file to ValidatePhotoFragment.
 * onViewCreated calls initCamera, which first requests any missing CAMERA permission;
 * onRequestPermissionsResult calls initCamera again once the permission is granted. With the
 * permission held, a CameraX preview and an image capture use case are bound to this fragment's
 * lifecycle, and the preview is drawn into the TextureView. Each tap on the button writes a JPEG
 * into the cache directory and shows a short white flash. A successful save replaces this fragment
 * with the validation screen on the back stack.
 */
package com.pelsavik.redeem.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

public class TakePhotoFragment extends Fragment {

    /**
     * Assigned just before each permission request and matched in onRequestPermissionsResult, so
     * results for any other request code are ignored.
     */
    private int showCameraRequestCode;

    private ViewGroup rootView;
    private TextureView textureView;
    private View takePhotoButton;
    private View loader;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_take_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view.findViewById(R.id.fragment_take_photo_root_view);
        textureView = view.findViewById(R.id.fragment_take_photo_texture_view);
        takePhotoButton = view.findViewById(R.id.fragment_take_photo_take_photo_button);
        loader = view.findViewById(R.id.fragment_take_photo_loader);

        initCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == showCameraRequestCode) {
            boolean allGranted = true;
            // A single denied entry is enough to show the toast. An empty result array leaves
            // allGranted true, so initCamera runs and re-checks the permission itself.
            for (int i=0; i<permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }

            if (allGranted) {
                initCamera();
            } else if (getActivity() != null) {
                Utils.showToast(getActivity(), getString(R.string.all_permission_required));
            }
        }
    }

    private void initCamera() {
        List<String> remainingPermissions = new ArrayList<>();
        String[] permissions = new String[] {
            Manifest.permission.CAMERA
        };

        for (String permission : permissions) {
            // When the fragment has no context, no permission is counted as missing, and binding
            // goes ahead.
            if (getContext() != null && ActivityCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                remainingPermissions.add(permission);
            }
        }

        if (remainingPermissions.size() > 0) {
            // A fresh id is used for each request; the camera is bound only when nothing is
            // missing.
            showCameraRequestCode = Utils.getUniqueId();
            requestPermissions(remainingPermissions.toArray(new String[remainingPermissions.size()]), showCameraRequestCode);
        } else {
            // Release any previously bound use cases
            CameraX.unbindAll();

            // Preview and capture both use the back lens and a 16:9 target, so the captured image
            // matches the framing the user sees.
            PreviewConfig previewConfig = new PreviewConfig.Builder()
                .setLensFacing(CameraX.LensFacing.BACK)
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .build();

            final TakePhotoFragment takePhotoFragment = this;
            Preview preview = new Preview(previewConfig);
            preview.setOnPreviewOutputUpdateListener(new Preview.OnPreviewOutputUpdateListener() {
                @Override
                public void onUpdated(Preview.PreviewOutput previewOutput) {
                    // The TextureView is detached and added again at index 0 before it takes the
                    // new SurfaceTexture. Index 0 puts it first among the parent's children, so it
                    // is drawn beneath the button and the other views.
                    ViewGroup parent = (ViewGroup) takePhotoFragment.textureView.getParent();
                    parent.removeView(takePhotoFragment.textureView);
                    parent.addView(takePhotoFragment.textureView, 0);

                    takePhotoFragment.textureView.setSurfaceTexture(previewOutput.getSurfaceTexture());
                }
            });

            ImageCaptureConfig imageCaptureConfig = new ImageCaptureConfig.Builder()
                .setLensFacing(CameraX.LensFacing.BACK)
                .setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .build();

            final ImageCapture imageCapture = new ImageCapture(imageCaptureConfig);

            // Bind use cases to lifecycle
            CameraX.bindToLifecycle(this, preview, imageCapture);

            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The name has one-second resolution, so two captures in the same second
                        // share a file name. createNewFile returns false rather than throwing when
                        // the file exists, and the capture then writes over it.
                        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        File file = new File(takePhotoFragment.getContext().getCacheDir(), timestamp + ".jpg");
                        file.createNewFile();
                        // A new single-thread executor is created for each tap. The saved callback
                        // runs on it, which is why the fragment transaction is posted to the UI
                        // thread.
                        imageCapture.takePicture(file, Executors.newSingleThreadExecutor(), new ImageCapture.OnImageSavedListener() {
                            @Override
                            public void onImageSaved(@NonNull final File file) {
                                if (takePhotoFragment.isAdded() && takePhotoFragment.getActivity() != null) {
                                    takePhotoFragment.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again after posting, since the fragment may
                                            // be detached by the time the runnable runs.
                                            if (takePhotoFragment.isAdded() && takePhotoFragment.getActivity() != null) {
                                                ValidatePhotoFragment fragment = new ValidatePhotoFragment();
                                                fragment.setParams(file);
                                                FragmentTransaction transaction = takePhotoFragment.getFragmentManager().beginTransaction();
                                                transaction.setCustomAnimations(
                                                    R.anim.slide_in_right,
                                                    R.anim.slide_out_left,
                                                    R.anim.slide_in_left,
                                                    R.anim.slide_out_right
                                                );
                                                transaction.replace(R.id.activity_with_fragment_container, fragment);
                                                // Kept on the back stack so that the cancel button
                                                // in ValidatePhotoFragment can pop back to this
                                                // camera screen.
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(@NonNull ImageCapture.ImageCaptureError imageCaptureError, @NonNull String message, @Nullable Throwable throwable) {
                                // Capture errors are only logged; the user stays on the camera
                                // screen and can tap again.
                                Utils.logError(takePhotoFragment.getClass().getSimpleName(), message, throwable);
                            }
                        });
                    } catch (IOException e) {
                        // Reached only if the cache file cannot be created; takePicture is then
                        // never called.
                        Utils.logError(takePhotoFragment.getClass().getSimpleName(), e.getLocalizedMessage(), e);
                        Utils.showToast(takePhotoFragment.getActivity(), takePhotoFragment.getString(R.string.generic_error));
                    }

                    // View.setForeground exists only from API 23, so older devices get no flash.
                    // The flash runs even when the capture failed to start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // 100 ms after the tap, a white foreground covers the root view for 50 ms
                        // and is then removed.
                        takePhotoFragment.rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                takePhotoFragment.rootView.setForeground(new ColorDrawable(Color.WHITE));
                                takePhotoFragment.rootView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        takePhotoFragment.rootView.setForeground(null);
                                    }
                                }, 50);
                            }
                        }, 100);
                    }
                }
            });
        }
    }
}
