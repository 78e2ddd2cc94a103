/*
 * Stand-in for the BarcodeRetriever interface of the mobile-vision barcode scanner library, which
 * Maven Central does not serve. It declares exactly the callbacks the app's scan fragments
 * implement; BarcodeCapture calls them.
 */
package xyz.belvi.mobilevisionbarcodescanner;

import android.util.SparseArray;

import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

public interface BarcodeRetriever {

    /** One code was detected. May be called off the UI thread. */
    void onRetrieved(Barcode barcode);

    /** Several codes were detected at once. */
    void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcodeGraphics);

    /** Codes were found in a scanned bitmap. */
    void onBitmapScanned(SparseArray<Barcode> sparseArray);

    /** Detection failed. */
    void onRetrievedFailed(String reason);

    /** The user refused the camera permission. */
    void onPermissionRequestDenied();
}
