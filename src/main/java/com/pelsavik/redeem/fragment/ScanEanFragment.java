/*
 * Identifies a product of a redemption by scanning its barcode, and hands a match to the
 * validation screen. The screen needs both setParams and onViewCreated; whichever comes second
 * lets populateViews show the operator label and register this fragment as the embedded
 * BarcodeCapture's receiver. A decoded barcode is moved to the UI thread, normalised, and compared
 * by EAN against the products of the redemption's coupon release. A match replaces the current
 * screen with ValidateProductFragment. Back replaces it with ScanQrFragment for the same
 * transaction instead of popping.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic;
import com.google.android.gms.vision.barcode.Barcode;
import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.model.Product;
import com.pelsavik.redeem.model.ProductsGroup;
import com.pelsavik.redeem.model.Redemption;
import com.pelsavik.redeem.model.Transaction;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

public class ScanEanFragment extends Fragment implements BarcodeRetriever, MainActivity.OnBackPressedListener {

    private TextView operatorName;

    private Transaction transaction = null;
    private Redemption redemption = null;

    /**
     * Both flags are null until their step happens and true afterwards. populateViews returns
     * early while either is null.
     */
    private Boolean paramsPopulated = null;
    private Boolean onViewCreatedEnded = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_ean, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final Toolbar toolbar = v.findViewById(R.id.fragment_scan_ean_toolbar);
        if (getActivity() != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

            final ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle("");
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeButtonEnabled(true);
            }
        }

        operatorName = v.findViewById(R.id.fragment_scan_ean_operator_name);

        onViewCreatedEnded = true;
        populateViews();
    }

    private void populateViews() {
        if (onViewCreatedEnded == null || paramsPopulated == null) {
            return;
        }

        // Needs a current user. The profile type's text is looked up as a string resource name,
        // and getIdentifier returns 0 when no such resource exists, in which case the label is
        // left unchanged.
        final User currentUser = MainApplication.getInstance().getCurrentUser();

        final int resId = getResources().getIdentifier(currentUser.getProfileType().toString() , "string", getActivity().getApplicationContext().getPackageName());

        if (resId > 0) {
            // Produces "<profile label> • <first name>", with U+2022 as the bullet.
            operatorName.setText(String.format("%1$s \u2022 %2$s", getString(resId), currentUser.getFirstName()));
        }

        // The scanner is a child fragment found by its container id. Results reach onRetrieved
        // only after setRetrieval registers this fragment.
        final BarcodeCapture barcodeCapture = (BarcodeCapture) getChildFragmentManager().findFragmentById(R.id.fragment_scan_ean_capture);

        if (barcodeCapture != null) {
            barcodeCapture.setRetrieval(this);
        }
    }

    @Override
    public void onRetrieved(final Barcode barcode) {
        if (!isAdded() || getActivity() == null) {
            return;
        }

        final ScanEanFragment scanEanFragment = this;

        // Attachment is checked both before posting and inside the runnable, since the fragment
        // can be removed between the two.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!scanEanFragment.isAdded() || scanEanFragment.getActivity() == null) {
                    return;
                }

                final String scannedCode = barcode.displayValue;
                onCodeScanned(scannedCode);
            }
        });
    }

    /**
     * The multiple-barcode, bitmap and failure callbacks are empty, so those events change nothing
     * on this screen.
     */
    @Override
    public void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcode) {

    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {

    }

    @Override
    public void onRetrievedFailed(String reason) {

    }

    @Override
    public void onPermissionRequestDenied() {
        // When the scanner reports the permission request as denied, the back stack is popped, but
        // only while the fragment and its activity are still alive.
        if (!isAdded() || isRemoving() || getActivity() == null ||
                getActivity().isFinishing() ||
                getActivity().isDestroyed() ||
                getFragmentManager() == null) {
            return;
        }

        getFragmentManager().popBackStack();
    }

    private void onCodeScanned(String scannedCode) {
        if (scannedCode != null) {
            // A 12-digit code gets a leading zero so it can match 13-digit EANs, e.g.
            // "012345678905" becomes "0012345678905". Other lengths are compared as read.
            if (scannedCode.length() == 12) {
                scannedCode = String.format("0%1$s", scannedCode);
            }

            // Candidates are the release's product group, if any, followed by its single product,
            // if any. The first product whose EAN equals the code wins, and no match leaves the
            // screen as it is.
            final ArrayList<Product> products = new ArrayList<>();
            // Requires setParams to have supplied a redemption whose coupon and release are
            // non-null.
            final ProductsGroup productsGroup = this.redemption.getCoupon().getRelease().getProductsGroup();
            final Product singleProduct = this.redemption.getCoupon().getRelease().getProduct();

            if (productsGroup != null && productsGroup.getProducts() != null) {
                products.addAll(productsGroup.getProducts());
            }
            if (singleProduct != null) {
                products.add(singleProduct);
            }

            Product selectedProduct = null;
            for (final Product product : products) {
                if (product.getEan().equals(scannedCode)) {
                    selectedProduct = product;
                    break;
                }
            }

            if (selectedProduct != null) {
                Utils.vibrate(getContext(), 150);

                if (getFragmentManager() != null) {
                    ValidateProductFragment fragment = new ValidateProductFragment();
                    fragment.setParams(this.transaction, this.redemption, selectedProduct);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    fragmentTransaction.replace(R.id.fragment_main_container, fragment);
                    fragmentTransaction.commit();
                }
            }
        }
    }

    /**
     * Params may arrive before the view; in that case populateViews waits for onViewCreated to
     * call it again.
     */
    public void setParams(Transaction transaction, Redemption redemption) {
        this.transaction = transaction;
        this.redemption = redemption;
        paramsPopulated = true;

        populateViews();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true even when there is no fragment manager, so the press is reported as handled
        // in every case.
        if (getFragmentManager() != null) {
            ScanQrFragment fragment = new ScanQrFragment();
            fragment.setParams(this.transaction);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.fragment_main_container, fragment);
            fragmentTransaction.commit();
        }

        return true;
    }

}
