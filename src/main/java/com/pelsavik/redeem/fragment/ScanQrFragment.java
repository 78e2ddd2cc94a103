/*
 * Reads coupon QR codes with a barcode scanner and, based on the code's release type and the
 * signed-in user's profile type, refuses the code, activates the coupon, or creates or resumes a
 * redemption and hands it to ScanEanFragment along with the current transaction. setParams and
 * onViewCreated each set a flag and call populateViews, which does its work only once both flags
 * are set, so the two may arrive in either order. Each scan goes from onRetrieved to the UI thread
 * and then into onCodeScanned, guarded by the codeScanned latch. Every Proxy callback hops back to
 * the UI thread and checks again that the fragment is still attached before it touches views or
 * navigation. Each path that stays on this screen clears the latch, either at once or when its
 * modal finishes, so the next code can be read.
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
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Code;
import com.pelsavik.redeem.model.Coupon;
import com.pelsavik.redeem.model.Product;
import com.pelsavik.redeem.model.ProductsGroup;
import com.pelsavik.redeem.model.Redemption;
import com.pelsavik.redeem.model.Transaction;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.Callback3Values;
import com.pelsavik.redeem.utility.RedeemUtils;
import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

/**
 * Receives scanner results through BarcodeRetriever and back presses through
 * MainActivity.OnBackPressedListener. Only onRetrieved and onPermissionRequestDenied do anything;
 * the other scanner callbacks are empty, so failed reads, multiple-barcode taps and bitmap scans
 * leave the screen unchanged.
 */
public class ScanQrFragment extends Fragment implements BarcodeRetriever, MainActivity.OnBackPressedListener {

    /**
     * Set only by setParams and passed unchanged to every ScanEanFragment this screen opens. It
     * stays null if setParams is never called.
     */
    private Transaction transaction = null;
    /**
     * Used as a tri-state flag, where only null versus non-null matters. It stays null until
     * setParams runs, and populateViews skips all of its work while it is null.
     */
    private Boolean paramsPopulated = null;
    /**
     * Null until onViewCreated has found its views. Together with paramsPopulated it gates
     * populateViews, so neither the operator label nor the scanner hookup runs against a missing
     * view or a missing transaction.
     */
    private Boolean onViewCreatedEnded = null;

    /**
     * A one-shot latch that is read and written only on the UI thread. The first accepted barcode
     * sets it to true, and every later one is dropped until some branch resets it. Paths that
     * replace this fragment with ScanEanFragment leave it true, because this instance is going
     * away.
     */
    private boolean codeScanned = false;

    /**
     * Null until onViewCreated runs. populateViews writes the role and first-name label into it.
     */
    private TextView operatorName = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_scan_qr, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_scan_qr_toolbar);
        // The toolbar is installed as the support action bar only while the fragment is attached
        // to an AppCompatActivity. Without an activity the cast cannot be done and the toolbar is
        // left as it is.
        if (getActivity() != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // The title is blanked, which leaves the toolbar showing only the up button (when
                // enabled) and the layout's own content.
                actionBar.setTitle("");

                User currentUser = MainApplication.getInstance().getCurrentUser();
                // Only the three shop roles get an up button. This matches onBackPressed, which
                // handles the back press only for these same three roles. Every other role, such
                // as HOSTESS, gets no up affordance.
                if (currentUser.getProfileType() == User.ProfileType.SHOP_OPERATOR ||
                    currentUser.getProfileType() == User.ProfileType.SHOP_MANAGER ||
                    currentUser.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
            }
        }

        // This view is looked up before the flag below is set, so populateViews never sees a true
        // flag while operatorName is still null.
        operatorName = view.findViewById(R.id.fragment_scan_qr_operator_name);

        // The flag must be set before calling populateViews. If setParams already ran, this call
        // is the one that finishes the setup.
        onViewCreatedEnded = true;
        populateViews();
    }

    /**
     * Runs to completion only on whichever call comes second, from onViewCreated or from
     * setParams. The first call finds one flag still null and returns. A later setParams call runs
     * it again, which rewrites the label and registers the retriever a second time with the same
     * object.
     */
    private void populateViews() {
        if (onViewCreatedEnded != null && paramsPopulated != null) {
            User currentUser = MainApplication.getInstance().getCurrentUser();
            // Finds a string resource whose name equals the profile type's toString() value.
            // getIdentifier returns 0 when no such resource exists, and the check below then skips
            // the label, leaving the layout's default text.
            int idResource = getResources().getIdentifier(currentUser.getProfileType().toString(), "string", getActivity().getApplicationContext().getPackageName());
            if (idResource > 0) {
                // Produces "<role label> • <first name>", joined by a bullet with a space on each
                // side.
                operatorName.setText(String.format("%1$s • %2$s", getString(idResource), currentUser.getFirstName()));
            }

            // The scanner is a child fragment declared in this layout. Until setRetrieval(this)
            // runs, its results are not delivered to this class, so no scan is handled before both
            // the view and the params are ready.
            BarcodeCapture barcodeCaptureFragment = (BarcodeCapture)getChildFragmentManager().findFragmentById(R.id.fragment_scan_qr_capture);
            if (barcodeCaptureFragment != null) {
                barcodeCaptureFragment.setRetrieval(this);
            }
        }
    }

    //region BarcodeRetriever implementation

    @Override
    public void onRetrieved(final Barcode barcode) {
        // The attachment is checked before posting to the UI thread and again inside the Runnable,
        // because the fragment can be detached in the gap between the two.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        final ScanQrFragment scanQrFragment = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                    return;
                }

                // The check and the set happen together on the UI thread, so they act as a gate.
                // For example, if the scanner reports the same code three times in quick
                // succession, the first report sets the latch and the other two return here
                // without vibrating or making any network call.
                if (codeScanned) {
                    return;
                }

                codeScanned = true;

                // displayValue is the decoded text of the barcode. It is handed on as is, and
                // onCodeScanned does the validation.
                String qrScanned = barcode.displayValue;
                onCodeScanned(qrScanned);
            }
        });
    }

    @Override
    public void onRetrievedFailed(String reason) {
    }

    @Override
    public void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcodeGraphics) {
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
    }

    @Override
    public void onPermissionRequestDenied() {
        // The screen closes only while both the fragment and its activity are still alive and not
        // being torn down. Popping the back stack from a finishing or destroyed activity is
        // avoided.
        if (!isAdded() || isRemoving() || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        if (getFragmentManager() != null) {
            // When camera permission is refused, the user leaves this screen by going back to the
            // previous entry on the back stack.
            getFragmentManager().popBackStack();
        }
    }

    //endregion

    private void onCodeScanned(String codeString) {
        // The phone vibrates for every code that passes the latch, before any validation, so
        // unreadable or invalid codes still give a buzz.
        Utils.vibrate(getContext(), 150);

        // Null, empty or malformed codes reset the latch silently, with no modal, so the scanner
        // simply keeps reading.
        if (codeString == null || codeString.isEmpty() || !Code.isSyntacticallyValid(codeString)) {
            codeScanned = false;

            return;
        }

        // Code parses the string. Its uid is what every Proxy call below sends, and its release
        // type chooses the branch.
        final Code code = new Code(codeString);

        final User currentUser = MainApplication.getInstance().getCurrentUser();
        final ScanQrFragment scanQrFragment = this;

        //region Log

        Utils.logAssert(getClass().getSimpleName(), String.format("QR String: %1$s", codeString));
        // Both the raw QR text and the parsed uid are logged, so a misparsed code can be compared
        // with its source.
        Utils.logAssert(getClass().getSimpleName(), String.format("Coupon UID: %1$s", code.getUid()));

        //endregion

        //region Release Type

        switch (code.getReleaseType()) {
            // Both preassigned types follow the same path. The log line names only the product
            // variant, even when the code is a group one.
            case RELEASE_TYPE_PREASSIGNED_TO_PRODUCT:
            case RELEASE_TYPE_PREASSIGNED_TO_GROUP:
                Utils.logAssert(getClass().getSimpleName(), "Release Type: RELEASE_TYPE_PREASSIGNED_TO_PRODUCT");

                // Preassigned coupons accept four roles: the three shop roles plus HOSTESS. Any
                // other role gets a modal, and the Runnable passed to showModal clears the latch.
                if (currentUser.getProfileType() != User.ProfileType.SHOP_OPERATOR &&
                    currentUser.getProfileType() != User.ProfileType.SHOP_MANAGER &&
                    currentUser.getProfileType() != User.ProfileType.SHOPS_MANAGEMENT &&
                    currentUser.getProfileType() != User.ProfileType.HOSTESS) {
                    // Not allowed to redeem
                    Utils.showModal(getActivity(), null, getString(R.string.not_authorized_to_redeem), new Runnable() {
                        @Override
                        public void run() {
                            codeScanned = false;
                        }
                    });
                    // Returning here skips the coupon fetch. It has the same effect as break,
                    // since nothing follows the switch.
                    return;
                }

                // Fetches the coupon by uid. A null result is treated as refused and falls to the
                // final else branch of this callback.
                Proxy.getCoupon(this, code.getUid(), new Callback<Coupon>() {
                    @Override
                    public void call(final Coupon coupon) {
                        // The check is made on the callback's thread and repeated after the post,
                        // the same pattern used by every Proxy callback in this file.
                        if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                            return;
                        }

                        scanQrFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                    return;
                                }

                                // With a coupon in hand, HOSTESS follows the activation path. The
                                // shop roles either see the "must be activated" modal or go
                                // straight to creating a redemption.
                                if (coupon != null) {
                                    if (currentUser.getProfileType() == User.ProfileType.HOSTESS) {
                                        // The coupon is eligible for activation
                                        if (coupon.needsActivation()) {
                                            // The confirm dialog takes two Runnables. The first
                                            // does the activation, and the second, for cancel,
                                            // only clears the latch so scanning can go on.
                                            Utils.showAlertDialog(scanQrFragment.getActivity(),
                                                    scanQrFragment.getString(R.string.coupon_status),
                                                    scanQrFragment.getString(R.string.activate_coupon_alert_description),
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // The request body carries the same uid that also
                                                                // goes in the path argument. putOpt can throw
                                                                // JSONException, which is why the whole body build
                                                                // sits in this try.
                                                                JSONObject jsonBody = new JSONObject();
                                                                jsonBody.putOpt(Proxy.COUPON_KEY_FOR_ACTIVATE_CODE_PARAMS, code.getUid());

                                                                Proxy.activateOrDeactivateCode(scanQrFragment, code.getUid(), jsonBody, true, new Callback<Coupon>() {
                                                                    @Override
                                                                    public void call(final Coupon activatedCoupon) {
                                                                        if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                                            return;
                                                                        }

                                                                        scanQrFragment.getActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                                                    return;
                                                                                }

                                                                                // A non-null result means the activation succeeded.
                                                                                // A null result is shown as "not authorized to use
                                                                                // this coupon". In both cases the user stays on this
                                                                                // screen and the latch clears when the dialog
                                                                                // finishes.
                                                                                if (activatedCoupon != null) {
                                                                                    RedeemUtils.showCouponActivatedSuccessfullyDialog(scanQrFragment.getActivity(), new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            codeScanned = false;
                                                                                        }
                                                                                    });
                                                                                } else {
                                                                                    Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.not_authorized_to_use_this_coupon), new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            codeScanned = false;
                                                                                        }
                                                                                    });
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            } catch (JSONException e) {
                                                                // If the request body cannot be built, no request is
                                                                // sent. The error is logged and the latch is
                                                                // cleared, with no message to the user.
                                                                Utils.logError(getClass().getSimpleName(), e.getMessage(), e);

                                                                codeScanned = false;
                                                            }
                                                        }
                                                    }, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            codeScanned = false;
                                                        }
                                                    },
                                                    scanQrFragment.getString(R.string.activate),
                                                    scanQrFragment.getString(android.R.string.cancel));
                                        } else {
                                            // For HOSTESS, a coupon that does not need activation
                                            // is reported as already active, and nothing is sent
                                            // to the server.
                                            Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.coupon_already_active), new Runnable() {
                                                @Override
                                                public void run() {
                                                    codeScanned = false;
                                                }
                                            });
                                        }
                                    } else if (coupon.needsActivation()) {
                                        // Shop roles may not redeem a coupon that still needs
                                        // activation. They must wait until HOSTESS has activated
                                        // it.
                                        Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.this_coupon_must_be_activated), new Runnable() {
                                            @Override
                                            public void run() {
                                                codeScanned = false;
                                            }
                                        });
                                    } else {
                                        // Launch redemption creation request
                                        try {
                                            JSONObject jsonBody = new JSONObject();
                                            // The redemption is created from the coupon uid alone.
                                            // Its response, not the coupon fetched above, is what
                                            // gets passed on.
                                            jsonBody.putOpt(Proxy.COUPON_KEY_FOR_CREATE_REDEMPTION_PARAMS, code.getUid());

                                            Proxy.createNewRedemption(scanQrFragment, jsonBody, new Callback<Redemption>() {
                                                @Override
                                                public void call(final Redemption redemption) {
                                                    if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                        return;
                                                    }

                                                    scanQrFragment.getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                                return;
                                                            }

                                                            // Navigation needs both a redemption and a fragment
                                                            // manager. If the manager is null after a successful
                                                            // creation, the user sees the "not authorized" modal
                                                            // even though the server already made the
                                                            // redemption.
                                                            if (redemption != null && scanQrFragment.getFragmentManager() != null) {
                                                                ScanEanFragment fragment = new ScanEanFragment();
                                                                fragment.setParams(transaction, redemption);
                                                                FragmentTransaction fragmentTransaction = scanQrFragment.getFragmentManager().beginTransaction();
                                                                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                                                                // The new screen replaces this one in the main
                                                                // container and is not added to the back stack, so
                                                                // codeScanned stays true for this instance as it
                                                                // goes away.
                                                                fragmentTransaction.replace(R.id.fragment_main_container, fragment);
                                                                fragmentTransaction.commit();
                                                            } else {
                                                                Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.not_authorized_to_redeem_this_coupon), new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        codeScanned = false;
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        } catch (JSONException e) {
                                            Utils.logError(getClass().getSimpleName(), e.getMessage(), e);

                                            codeScanned = false;
                                        }
                                    }
                                } else {
                                    // A null coupon, whether not found or refused by the server,
                                    // gets the same "not authorized to redeem this coupon" modal
                                    // for every role.
                                    Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.not_authorized_to_redeem_this_coupon), new Runnable() {
                                        @Override
                                        public void run() {
                                            codeScanned = false;
                                        }
                                    });
                                }
                            }
                        });
                    }
                });

                break;
            case RELEASE_TYPE_ASSIGNABLE_TO_PRODUCT:
                Utils.logAssert(getClass().getSimpleName(), "Release Type: RELEASE_TYPE_ASSIGNABLE_TO_PRODUCT");

                // Earlier redemptions of this coupon decide the path. None means it has not been
                // assigned yet, exactly one means it was assigned before, and more than one is
                // refused. Only the list is used; count and nextUrl are ignored.
                Proxy.getRedemptions(this, Proxy.getRedemptionsUrl(code.getUid()), new Callback3Values<ArrayList<Redemption>, Integer, String>() {
                    @Override
                    public void call(final ArrayList<Redemption> redemptions, Integer count, String nextUrl) {
                        if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                            return;
                        }

                        scanQrFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                    return;
                                }

                                // No earlier redemption: only HOSTESS may start one, by creating
                                // the redemption and then loading the products it can be assigned
                                // to.
                                if (redemptions == null || redemptions.isEmpty()) {
                                    if (currentUser.getProfileType() == User.ProfileType.HOSTESS) {
                                        try {
                                            JSONObject jsonBody = new JSONObject();
                                            jsonBody.putOpt(Proxy.COUPON_KEY_FOR_CREATE_REDEMPTION_PARAMS, code.getUid());

                                            Proxy.createNewRedemption(scanQrFragment, jsonBody, new Callback<Redemption>() {
                                                @Override
                                                public void call(final Redemption redemption) {
                                                    if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                        return;
                                                    }

                                                    scanQrFragment.getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                                return;
                                                            }

                                                            if (redemption != null) {
                                                                // The company id is reached through the new
                                                                // redemption's coupon, release and campaign, so the
                                                                // product list belongs to the campaign's own
                                                                // company.
                                                                Proxy.getProductsForCompany(scanQrFragment, redemption.getCoupon().getRelease().getCampaign().getCompany().getId(), new Callback3Values<ArrayList<Product>, Integer, String>() {
                                                                    @Override
                                                                    public void call(final ArrayList<Product> products, Integer count, String nextUrl) {
                                                                        if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                                            return;
                                                                        }

                                                                        scanQrFragment.getActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                                                    return;
                                                                                }

                                                                                // The products are wrapped in a group named with the
                                                                                // assignable_products string and attached to the
                                                                                // redemption's release before it is passed on. For
                                                                                // example, five returned products become one group
                                                                                // holding all five.
                                                                                if (products != null && !products.isEmpty() && scanQrFragment.getFragmentManager() != null) {
                                                                                    ProductsGroup productsGroup = new ProductsGroup();
                                                                                    productsGroup.setName(scanQrFragment.getString(R.string.assignable_products));
                                                                                    productsGroup.setProducts(products);

                                                                                    redemption.getCoupon().getRelease().setProductsGroup(productsGroup);

                                                                                    ScanEanFragment fragment = new ScanEanFragment();
                                                                                    fragment.setParams(transaction, redemption);
                                                                                    FragmentTransaction fragmentTransaction = scanQrFragment.getFragmentManager().beginTransaction();
                                                                                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                                                                                    fragmentTransaction.replace(R.id.fragment_main_container, fragment);
                                                                                    fragmentTransaction.commit();
                                                                                } else {
                                                                                    // With no products, or no fragment manager, the
                                                                                    // latch clears silently. The redemption created
                                                                                    // above stays on the server and is found as the
                                                                                    // single past redemption on the next scan of this
                                                                                    // coupon.
                                                                                    codeScanned = false;
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            } else {
                                                                // A null result from creating the redemption is
                                                                // shown as "not authorized to use this coupon", and
                                                                // the user stays here.
                                                                Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.not_authorized_to_use_this_coupon), new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        codeScanned = false;
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        } catch (JSONException e) {
                                            // A JSON failure while building the body means no
                                            // request is sent. The error is logged and the latch
                                            // cleared.
                                            Utils.logError(getClass().getSimpleName(), e.getMessage(), e);

                                            codeScanned = false;
                                        }
                                    } else {
                                        // Not allowed to assign this coupon
                                        Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.not_authorized_to_assign_product_to_this_coupon), new Runnable() {
                                            @Override
                                            public void run() {
                                                codeScanned = false;
                                            }
                                        });
                                    }
                                } else {
                                    // Exactly one earlier redemption means the coupon was already
                                    // assigned once, so that redemption is resumed instead of
                                    // making a new one.
                                    if (redemptions.size() == 1) {
                                        final Redemption pastRedemption = redemptions.get(0);
                                        // A redemption with both an EAN link time and a redeemed
                                        // time counts as fully used, for every role, and the code
                                        // stops here.
                                        if (pastRedemption.getEanLinkedAt() != null && pastRedemption.getRedeemedAt() != null) {
                                            // The coupon has already been used
                                            Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.coupon_already_used), new Runnable() {
                                                @Override
                                                public void run() {
                                                    codeScanned = false;
                                                }
                                            });
                                            return;
                                        }

                                        if (currentUser.getProfileType() == User.ProfileType.HOSTESS) {
                                            // For HOSTESS, an EAN link by anyone means the coupon
                                            // counts as used. Without one there is nothing to do,
                                            // and the next code is read.
                                            if (pastRedemption.getEanLinkedBy() != null) {
                                                // The coupon has already been used
                                                Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.coupon_already_used), new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        codeScanned = false;
                                                    }
                                                });
                                            } else {
                                                codeScanned = false;
                                            }
                                        } else {
                                            // Shop roles look up the assigned product by the
                                            // company id and the assigned product's EAN, so the
                                            // next screen receives complete product data.
                                            Proxy.getProductsForCompanyAndEan(scanQrFragment,
                                                    pastRedemption.getCoupon().getRelease().getCampaign().getCompany().getId(),
                                                    pastRedemption.getAssignedProduct().getEan(),
                                                    new Callback3Values<ArrayList<Product>, Integer, String>() {
                                                        @Override
                                                        public void call(final ArrayList<Product> products, Integer count, String nextUrl) {
                                                            if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                                return;
                                                            }

                                                            scanQrFragment.getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                                        return;
                                                                    }

                                                                    // Exactly one match is required. It becomes the
                                                                    // release's product and the past redemption is
                                                                    // resumed in ScanEanFragment. Zero or several
                                                                    // matches clear the latch silently.
                                                                    if (products != null && products.size() == 1 && scanQrFragment.getFragmentManager() != null) {
                                                                        pastRedemption.getCoupon().getRelease().setProduct(products.get(0));

                                                                        ScanEanFragment scanEanFragment = new ScanEanFragment();
                                                                        scanEanFragment.setParams(transaction, pastRedemption);

                                                                        FragmentTransaction fragmentTransaction = scanQrFragment.getFragmentManager().beginTransaction();
                                                                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                                                                        fragmentTransaction.replace(R.id.fragment_main_container, scanEanFragment);
                                                                        fragmentTransaction.commit();
                                                                    } else {
                                                                        codeScanned = false;
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                        }
                                    } else {
                                        // Two or more earlier redemptions are always refused with
                                        // "not authorized to redeem", whatever the role.
                                        Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.not_authorized_to_redeem), new Runnable() {
                                            @Override
                                            public void run() {
                                                codeScanned = false;
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                });

                break;
            case RELEASE_TYPE_STOCK:
                Utils.logAssert(getClass().getSimpleName(), "Release Type: RELEASE_TYPE_STOCK");

                if (currentUser.getProfileType() == User.ProfileType.SHOP_OPERATOR ||
                    currentUser.getProfileType() == User.ProfileType.SHOP_MANAGER ||
                    currentUser.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
                    Proxy.getCoupon(this, code.getUid(), new Callback<Coupon>() {
                        @Override
                        public void call(final Coupon coupon) {
                            if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                return;
                            }

                            scanQrFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                        return;
                                    }

                                    // Stock coupons check the release's active flag rather than
                                    // needsActivation. A null coupon gets the same "must be
                                    // activated" message as an inactive one.
                                    if (coupon == null || !coupon.getRelease().isActive()) {
                                        Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.this_coupon_must_be_activated), new Runnable() {
                                            @Override
                                            public void run() {
                                                codeScanned = false;
                                            }
                                        });
                                    } else {
                                        try {
                                            JSONObject jsonBody = new JSONObject();
                                            jsonBody.putOpt(Proxy.COUPON_KEY_FOR_CREATE_REDEMPTION_PARAMS, code.getUid());

                                            // This is the same redemption-and-navigation flow as
                                            // the preassigned path: creation first, then
                                            // ScanEanFragment on success.
                                            Proxy.createNewRedemption(scanQrFragment, jsonBody, new Callback<Redemption>() {
                                                @Override
                                                public void call(final Redemption redemption) {
                                                    if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                        return;
                                                    }

                                                    scanQrFragment.getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!scanQrFragment.isAdded() || scanQrFragment.getActivity() == null) {
                                                                return;
                                                            }

                                                            if (redemption != null && scanQrFragment.getFragmentManager() != null) {
                                                                ScanEanFragment fragment = new ScanEanFragment();
                                                                fragment.setParams(transaction, redemption);
                                                                FragmentTransaction fragmentTransaction = scanQrFragment.getFragmentManager().beginTransaction();
                                                                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                                                                fragmentTransaction.replace(R.id.fragment_main_container, fragment);
                                                                fragmentTransaction.commit();
                                                            } else {
                                                                Utils.showModal(scanQrFragment.getActivity(), null, scanQrFragment.getString(R.string.not_authorized_to_redeem_this_coupon), new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        codeScanned = false;
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        } catch (JSONException e) {
                                            // As in the other branches, a body that cannot be
                                            // built is logged and only clears the latch.
                                            Utils.logError(getClass().getSimpleName(), e.getMessage(), e);

                                            codeScanned = false;
                                        }
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Not allowed to redeem
                    Utils.showModal(getActivity(), null, getString(R.string.not_authorized_to_redeem), new Runnable() {
                        @Override
                        public void run() {
                            codeScanned = false;
                        }
                    });
                    return;
                }
                break;
            case RELEASE_TYPE_ASSIGNABLE_TO_PRODUCT_AT_CHECKOUT:
                Utils.logAssert(getClass().getSimpleName(), "Release Type: RELEASE_TYPE_ASSIGNABLE_TO_PRODUCT_AT_CHECKOUT");

                if (currentUser.getProfileType() == User.ProfileType.SHOP_OPERATOR ||
                    currentUser.getProfileType() == User.ProfileType.SHOP_MANAGER ||
                    currentUser.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
                    // No action for this release type, allow scanning again
                    codeScanned = false;
                } else {
                    // Not allowed to redeem
                    Utils.showModal(getActivity(), null, getString(R.string.not_authorized_to_redeem), new Runnable() {
                        @Override
                        public void run() {
                            codeScanned = false;
                        }
                    });
                    return;
                }

                break;
            case RELEASE_TYPE_ASSIGNABLE_TO_GROUP:
                Utils.logAssert(getClass().getSimpleName(), "Release Type: RELEASE_TYPE_ASSIGNABLE_TO_GROUP");

                if (currentUser.getProfileType() == User.ProfileType.HOSTESS) {
                    // No action for this release type, allow scanning again
                    codeScanned = false;
                } else {
                    // Not allowed to assign this coupon
                    Utils.showModal(getActivity(), null, getString(R.string.not_authorized_to_assign_product_to_this_coupon), new Runnable() {
                        @Override
                        public void run() {
                            codeScanned = false;
                        }
                    });
                    return;
                }

                break;
            case RELEASE_TYPE_UNASSIGNABLE:
                Utils.logAssert(getClass().getSimpleName(), "Release Type: RELEASE_TYPE_UNASSIGNABLE");

                if (currentUser.getProfileType() == User.ProfileType.SHOP_OPERATOR ||
                    currentUser.getProfileType() == User.ProfileType.SHOP_MANAGER ||
                    currentUser.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
                    // No action for this release type, allow scanning again
                    codeScanned = false;
                } else {
                    // Not allowed to redeem
                    Utils.showModal(getActivity(), null, getString(R.string.not_authorized_to_redeem), new Runnable() {
                        @Override
                        public void run() {
                            codeScanned = false;
                        }
                    });
                    return;
                }

                break;
        }

        //endregion
    }

    /**
     * Must be called for populateViews to ever finish its setup. It may come before or after
     * onViewCreated. Calling it again replaces the transaction that later ScanEanFragments
     * receive.
     */
    public void setParams(Transaction transaction) {
        this.transaction = transaction;

        paramsPopulated = true;
        populateViews();
    }

    // Back pressed management

    @Override
    public boolean onBackPressed() {
        // Back presses are handled here only for the three shop roles. Every other role gets
        // false, which leaves the press unhandled by this fragment.
        User currentUser = MainApplication.getInstance().getCurrentUser();
        if (currentUser.getProfileType() != User.ProfileType.SHOP_OPERATOR &&
            currentUser.getProfileType() != User.ProfileType.SHOP_MANAGER &&
            currentUser.getProfileType() != User.ProfileType.SHOPS_MANAGEMENT) {
            return false;
        }

        if (getFragmentManager() != null) {
            // Shop roles go back by replacing this screen with a new NewTransactionFragment. The
            // animations slide the opposite way to the forward ones above.
            NewTransactionFragment fragment = new NewTransactionFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.fragment_main_container, fragment);
            fragmentTransaction.commit();
        }

        // Returns true even when there is no fragment manager, so the press is consumed and
        // nothing happens.
        return true;
    }
}
