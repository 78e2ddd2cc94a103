/*
 * Shows the product picked for a redemption and, on confirm, sends its EAN to the server to either
 * redeem the redemption or assign the product to it, depending on the current user's profile type.
 * The view and the parameters can arrive in either order, so onViewCreated and setParams each set
 * a flag and call populateViews, which does nothing until both are set. Confirm runs
 * validateProduct, whose network callback switches to the UI thread and, on success, replaces this
 * fragment with the end-of-transaction screen for shop roles or, after a dialog, the QR scanner
 * for hostesses. Cancel opens a new transaction and back returns to the EAN scanner, each by
 * replacing the main container.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Code;
import com.pelsavik.redeem.model.Product;
import com.pelsavik.redeem.model.Redemption;
import com.pelsavik.redeem.model.Release;
import com.pelsavik.redeem.model.Transaction;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.RedeemUtils;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateProductFragment extends Fragment implements MainActivity.OnBackPressedListener {

    // parameters
    private Transaction transaction = null;
    private Redemption redemption = null;
    private Product product = null;
    // param switches
    private Boolean paramsPopulated = null;
    /**
     * Null means "not yet"; populateViews treats any non-null value as ready, and the same holds
     * for paramsPopulated.
     */
    private Boolean onViewCreatedEnded = null;
    // ui
    private ImageView productImage;
    private TextView productTitle, productDiscount;
    private View cancelButton, confirmButton, loader;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_validate_product, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_validate_product_toolbar);
        // getActivity is null while the fragment is detached; when a host exists, the cast
        // requires it to be an AppCompatActivity.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // The title is cleared and the up/home affordance is enabled on the fragment's own
                // toolbar.
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        productImage = view.findViewById(R.id.fragment_validate_product_product_image);
        productTitle = view.findViewById(R.id.fragment_validate_product_product_title);
        productDiscount = view.findViewById(R.id.fragment_validate_product_product_discount);
        cancelButton = view.findViewById(R.id.fragment_validate_product_cancel_transaction);
        confirmButton = view.findViewById(R.id.fragment_validate_product_confirm_transaction);
        loader = view.findViewById(R.id.fragment_validate_product_loader);

        // the views are populated only after onViewCreated has ended and the params are set
        this.onViewCreatedEnded = true;
        // If setParams has already run, this call fills the views now; otherwise the later
        // setParams call does it.
        this.populateViews();
    }

    /**
     * Fills the title, logo and discount from product and redemption, and wires both buttons; it
     * may run twice, and each run replaces the earlier click listeners.
     */
    private void populateViews() {

        // once onViewCreated has ended and setParams has been called, all the
        // Views are prepared to be filled with some content
        if (this.onViewCreatedEnded != null && this.paramsPopulated != null) {

            // With no product the title keeps whatever the layout defines.
            if (this.product != null) {
                this.productTitle.setText(this.product.getName());
            }

            // Captures the fragment for the anonymous listeners below, where this would refer to
            // the listener.
            final ValidateProductFragment me = this;

            if (this.redemption != null) {

                String productImageUrl;
                // Logo precedence: the product's own brand logo if non-empty, otherwise the
                // company logo reached through coupon, release and campaign.
                if (this.product != null
                        && this.product.getBrandLogoUrl() != null
                        && !this.product.getBrandLogoUrl().isEmpty()) {
                    // the product provides a brand logo image url
                    productImageUrl = this.product.getBrandLogoUrl();
                } else {
                    // the product does not provide a brand logo image url; get the brand logo
                    // image url from the related redemption data;
                    productImageUrl = this.redemption.getCoupon().getRelease().getCampaign().getCompany().getLogoUrl();
                }
                // An empty or null URL skips Glide, so the image view keeps its layout content.
                if (productImageUrl != null && !productImageUrl.isEmpty()) {
                    // if available, set the image using Glide library
                    Glide.with(this.getContext()).load(productImageUrl).into(this.productImage);
                }

                Release.DiscountType discountType = this.redemption.getCoupon().getRelease().getDiscountType();
                double discountValue = this.redemption.getCoupon().getRelease().getDiscountValue();

                // The release's double value fills the matching format string, e.g. 5.0 into
                // fixed_discount_format; any other discount type leaves the discount text
                // unchanged.
                if (discountType == Release.DiscountType.DISCOUNT_TYPE_FIXED) {
                    this.productDiscount.setText(String.format(this.getString(R.string.fixed_discount_format), discountValue));
                } else if (discountType == Release.DiscountType.DISCOUNT_TYPE_PERCENT) {
                    this.productDiscount.setText(String.format(getString(R.string.percent_discount_format), discountValue));
                }
            }

            // Cancel replaces the container with a fresh NewTransactionFragment; with no
            // addToBackStack call, back cannot return here from it.
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (me.getFragmentManager() != null) {
                        NewTransactionFragment targetFragment = new NewTransactionFragment();
                        FragmentTransaction fragmentTransaction = me.getFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                        fragmentTransaction.replace(R.id.fragment_main_container, targetFragment);
                        fragmentTransaction.commit();
                    }
                }
            });

            this.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    me.validateProduct();
                }
            });
        }
    }

    /**
     * Shows the loader, builds a body holding the product EAN, picks the endpoint by profile type
     * and posts it; the loader is hidden in the callback, or at once if user, redemption or
     * product is missing.
     */
    private void validateProduct() {
        try {
            this.loader.setVisibility(View.VISIBLE);

            final User currentUser = MainApplication.getInstance().getCurrentUser();

            if (currentUser != null && this.redemption != null && this.product != null) {
                String url = "";

                JSONObject postParams = new JSONObject();
                // org.json's putOpt does nothing when the value is null, so a product without an
                // EAN sends a body without that key.
                postParams.putOpt("ean", product.getEan());

                if (currentUser.getProfileType() == User.ProfileType.SHOP_OPERATOR ||
                        currentUser.getProfileType() == User.ProfileType.SHOP_MANAGER ||
                        currentUser.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {

                    // if the user has a shop role, redeem the redemption
                    url = Proxy.getRedeemRedemptionUrl(this.redemption.getId());

                    final Code.ReleaseType releaseType
                            = this.redemption.getCoupon().getRelease().getReleaseType();

                    // Only these four release types also send the transaction id; for every other
                    // type the body holds just the EAN.
                    if (releaseType == Code.ReleaseType.RELEASE_TYPE_ASSIGNABLE_TO_PRODUCT_AT_CHECKOUT ||
                            releaseType == Code.ReleaseType.RELEASE_TYPE_PREASSIGNED_TO_PRODUCT ||
                            releaseType == Code.ReleaseType.RELEASE_TYPE_PREASSIGNED_TO_GROUP ||
                            releaseType == Code.ReleaseType.RELEASE_TYPE_STOCK) {
                        // add the transaction to the postParams object if the redemption is
                        // assignable at checkout, pre-assigned to a product or group, or stock
                        postParams.putOpt(Proxy.TRANSACTION_KEY_FOR_REDEEM_REDEMPTION_PARAMS, this.transaction.getId());
                    }

                } else if (currentUser.getProfileType() == User.ProfileType.HOSTESS) {
                    // if the user is a hostess, assign the redemption
                    url = Proxy.getAssignProductToRedemptionUrl(this.redemption.getId());
                }

                final ValidateProductFragment me = this;

                // The callback may arrive off the main thread, so the UI work is posted to it;
                // isAdded is checked before posting and again inside, since the fragment can be
                // detached in between.
                Proxy.validateProduct(this, url, postParams, new Callback<Boolean>() {
                    @Override
                    public void call(final Boolean success) {
                        if (me.isAdded() && me.getActivity() != null) {
                            me.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (me.isAdded() && me.getActivity() != null) {
                                        me.loader.setVisibility(View.GONE);

                                        // A null result counts as failure.
                                        if (success != null && success) {
                                            // The profile type is read again from the user
                                            // captured when the request started.
                                            if (currentUser.getProfileType() == User.ProfileType.SHOP_OPERATOR ||
                                                    currentUser.getProfileType() == User.ProfileType.SHOP_MANAGER ||
                                                    currentUser.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {

                                                // if the user has a shop role, store the newly redeemed redemption in the
                                                // MainApplication object
                                                MainApplication.getInstance()
                                                        .addRedemption(me.transaction, me.redemption);

                                                // then open the "EndTransactionFragment"
                                                me.showEndTransactionFragment();
                                            } else if (currentUser.getProfileType() == User.ProfileType.HOSTESS) {
                                                // After the dialog, the scanner is opened only if
                                                // the fragment is still added and not being removed
                                                // and the activity is neither finishing nor
                                                // destroyed, so the fragment transaction is
                                                // committed only while the host is alive.
                                                RedeemUtils.showProductAssignedSuccessfullyDialog(me.getActivity(), new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (me.isAdded() && me.getActivity() != null) {
                                                            me.getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (me.isAdded() && !me.isRemoving() && me.getActivity() != null && !me.getActivity().isFinishing() && !me.getActivity().isDestroyed()) {
                                                                        // if the user is a hostess, open the "ScanQrFragment" scanning a new transaction
                                                                        me.showScanQrFragment();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            // Every failure shows the same generic message.
                                            Utils.showToast(me.getActivity(), me.getString(R.string.generic_error));
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // No request is sent in this case.
                this.loader.setVisibility(View.GONE);
            }
        } catch (JSONException ex) {
            // putOpt declares JSONException; it is logged and no request is made.
            Utils.logError(this.getClass().getSimpleName(), ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Forward navigation (slide in from the right) carrying transaction, redemption and product.
     */
    private void showEndTransactionFragment() {
        if (getFragmentManager() != null) {
            EndTransactionFragment targetFragment = new EndTransactionFragment();
            targetFragment.setParams(this.transaction, this.redemption, product);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            fragmentTransaction.replace(R.id.fragment_main_container, targetFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Backward-style animation (slide in from the left); only the transaction is passed on so a
     * new scan can start.
     */
    private void showScanQrFragment() {
        if (getFragmentManager() != null) {
            ScanQrFragment targetFragment = new ScanQrFragment();
            targetFragment.setParams(this.transaction);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.fragment_main_container, targetFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Callable before or after the view exists; if before, populateViews returns early and
     * onViewCreated fills the views later.
     */
    public void setParams(Transaction transaction, Redemption redemption, Product product) {
        this.transaction = transaction;
        this.redemption = redemption;
        this.product = product;

        // everything needed by this fragment is now loaded
        this.paramsPopulated = true;

        // based on the current configuration, update the UI elements on the now loaded fragment
        this.populateViews();
    }

    /**
     * Always returns true, marking back as handled even when no fragment manager is available; the
     * product is dropped when going back to the EAN scanner.
     */
    @Override
    public boolean onBackPressed() {

        if (getFragmentManager() != null) {
            ScanEanFragment targetFragment = new ScanEanFragment();
            targetFragment.setParams(this.transaction, this.redemption);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.fragment_main_container, targetFragment);
            fragmentTransaction.commit();
        }

        return true;
    }
}
