/*
 * Stand-in for FilePickUtils of the image picker library (com.imagepicker), which Maven Central
 * does not serve. It takes a photo with the device camera app: it asks for the CAMERA permission
 * when needed, starts MediaStore.ACTION_IMAGE_CAPTURE writing to a file in the app's cache dir,
 * and hands that file's path to OnFileChoose once the camera returns RESULT_OK.
 */
package com.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;

public class FilePickUtils implements LifeCycleCallBackManager {

    public interface OnFileChoose {
        /**
         * path is the absolute path of the captured image. This stand-in has a single source, so
         * both ints carry the request code given to requestImageCamera.
         */
        void onFileChoose(String path, int requestCode, int reqCode);
    }

    private final Fragment fragment;
    private final OnFileChoose onFileChoose;
    private int pendingRequestCode = -1;
    private File outputFile = null;

    public FilePickUtils(Fragment fragment, OnFileChoose onFileChoose) {
        this.fragment = fragment;
        this.onFileChoose = onFileChoose;
    }

    /** The app forwards its fragment's results to this. */
    public LifeCycleCallBackManager getCallBackManager() {
        return this;
    }

    /**
     * Starts a camera capture answered through OnFileChoose. The app passes false for both flags;
     * this stand-in has no such options and ignores them.
     */
    public void requestImageCamera(int requestCode, boolean flag1, boolean flag2) {
        pendingRequestCode = requestCode;
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCapture();
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == pendingRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCapture();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == pendingRequestCode && resultCode == Activity.RESULT_OK && outputFile != null) {
            onFileChoose.onFileChoose(outputFile.getAbsolutePath(), requestCode, requestCode);
        }
    }

    private void startCapture() {
        outputFile = new File(fragment.requireContext().getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
        fragment.startActivityForResult(intent, pendingRequestCode);
    }
}
