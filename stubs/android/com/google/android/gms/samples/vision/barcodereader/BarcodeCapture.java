/*
 * Stand-in for BarcodeCapture of the mobile-vision barcode scanner library, which Maven Central
 * does not serve. It is the scanner fragment the app embeds: instead of a camera and a detector it
 * shows a dark placeholder and hands its retriever the codes given to feed(). Like a camera it
 * asks for the CAMERA permission when it resumes and reports a refusal to the retriever.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

public class BarcodeCapture extends Fragment {

    private static final int CAMERA_PERMISSION_REQUEST = 0x4243;

    private BarcodeRetriever retriever = null;
    private boolean permissionRequested = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout placeholder = new FrameLayout(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
        return placeholder;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asked once per fragment, so a permission dialog that pauses the screen does not loop.
        if (!hasCameraPermission() && !permissionRequested) {
            permissionRequested = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted && retriever != null) {
            retriever.onPermissionRequestDenied();
        }
    }

    /** Sets who receives detections. Until it is set, detections are dropped. */
    public void setRetrieval(BarcodeRetriever retriever) {
        this.retriever = retriever;
    }

    /**
     * Test hook in place of the camera: delivers rawValue to the retriever as one detection, on the
     * calling thread. All-digit values are reported as EAN_13, anything else as QR_CODE. Dropped,
     * like camera frames, when no retriever is set, the fragment is not resumed or the camera
     * permission is missing.
     */
    public void feed(String rawValue) {
        if (retriever == null || !isResumed() || !hasCameraPermission()) {
            return;
        }
        Barcode barcode = new Barcode();
        barcode.rawValue = rawValue;
        barcode.displayValue = rawValue;
        boolean digits = rawValue != null && rawValue.matches("[0-9]+");
        barcode.format = digits ? Barcode.EAN_13 : Barcode.QR_CODE;
        barcode.valueFormat = digits ? Barcode.PRODUCT : Barcode.TEXT;
        retriever.onRetrieved(barcode);
    }

    private boolean hasCameraPermission() {
        return getContext() != null
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
