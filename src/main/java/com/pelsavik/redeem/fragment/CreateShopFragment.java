/*
 * Runs a shop-creation form: a name field, an address picked through Google Places Autocomplete,
 * and categories chosen in a dialog, all sent to the server through Proxy. Setup has two gates:
 * setParams and onViewCreated each set a flag and call populateViews, and whichever runs second
 * starts the category fetch. setUpControls wires the click listeners only after a non-empty
 * category list arrives, so until then taps do nothing. createShop checks the inputs, builds a
 * JSON body from the chosen Place's address components, and calls Proxy.createNewShop. On success
 * it may first show a credentials dialog that shares the login, then finishes the host
 * CreateShopActivity with the new shop.
 */
package com.pelsavik.redeem.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.activity.CreateShopActivity;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Shop;
import com.pelsavik.redeem.model.ShopCategory;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.InputCouple;
import com.pelsavik.redeem.utility.RedeemUtils;
import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateShopFragment extends Fragment {

    // region - STATIC VARS
    private static final String EMAIL_KEY = "email";
    private static final String PASSWORD_KEY = "password";
    // endregion

    // region - FIELDS
    private int managementId;
    /**
     * Generated anew on each autocomplete launch, so onActivityResult only acts on the result of
     * the most recent launch.
     */
    private int placeAutocompleteRequestCode;
    /**
     * Stays null until autocomplete returns RESULT_OK; typing into the address field does not set
     * it, and createShop refuses to continue while it is null.
     */
    private Place currentPlace;

    /**
     * Null means "not yet"; each flag is only ever set to true, and populateViews and
     * setUpControls run only once both are non-null, whatever order they were set in.
     */
    private Boolean paramsPopulated = null;
    private Boolean onViewCreatedEnded = null;

    private View loader;
    private View confirmButton;

    private TextInputLayout nameWrapper;
    private EditText nameInput;

    private TextInputLayout addressWrapper;
    private EditText addressInput;

    private View shopCategoriesWrapper;
    private TextView shopCategoriesCounter;

    /**
     * Inputs that must not be empty on submit, each paired with the wrapper that shows its error;
     * rebuilt in onViewCreated so the couples always point at the current view.
     */
    private ArrayList<InputCouple> notEmptyInputCouples = new ArrayList<>();
    /**
     * Full category list from the server, replaced only by a non-empty result; the selection is
     * replaced as a whole by the dialog callback.
     */
    private ArrayList<ShopCategory> shopCategories = new ArrayList<>();
    private ArrayList<ShopCategory> selectedShopCategories = new ArrayList<>();
    // endregion

    // region - LIFECYCLE
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_shop, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Installs the layout's toolbar as the support action bar with an empty title and no
        // home/up affordance.
        Toolbar toolbar = view.findViewById(R.id.fragment_create_shop_toolbar);
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }

        nameWrapper = view.findViewById(R.id.fragment_create_shop_name_wrapper);
        nameInput = view.findViewById(R.id.fragment_create_shop_name_input);

        addressWrapper = view.findViewById(R.id.fragment_create_shop_address_wrapper);
        addressInput = view.findViewById(R.id.fragment_create_shop_address_input);

        shopCategoriesWrapper = view.findViewById(R.id.fragment_create_shop_categories_wrapper);
        shopCategoriesCounter = view.findViewById(R.id.fragment_create_shop_categories_counter);

        confirmButton = view.findViewById(R.id.fragment_create_shop_confirm_button);
        loader = view.findViewById(R.id.fragment_create_shop_loader);

        notEmptyInputCouples = new ArrayList<>();
        notEmptyInputCouples.add(new InputCouple(nameWrapper, nameInput));
        notEmptyInputCouples.add(new InputCouple(addressWrapper, addressInput));

        // Each watcher clears its wrapper's error once the text becomes non-empty; clearing the
        // text again does not bring the error back, since only createShop sets errors.
        for (final InputCouple inputCouple : notEmptyInputCouples) {
            inputCouple.getInput().addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    if (!editable.toString().isEmpty()) {
                        inputCouple.getWrapper().setErrorEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            });
        }

        // Marks the view as ready; if setParams already ran, this call starts the category fetch,
        // otherwise setParams will start it later.
        onViewCreatedEnded = true;
        populateViews();
    }
    // endregion

    // region - BASE_METHODS
    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard whenever the fragment stops, so it does not stay open over the
        // next screen.
        Utils.hideKeyboard(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored; a result that is neither OK nor error,
        // such as a cancel, leaves currentPlace and the address text unchanged.
        if (requestCode == placeAutocompleteRequestCode) {
            if (resultCode == AutocompleteActivity.RESULT_OK) {
                this.currentPlace = Autocomplete.getPlaceFromIntent(data);
                // The field only displays the formatted address; the address actually sent is
                // rebuilt from the place's components in createShop.
                addressInput.setText(currentPlace.getAddress());
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Utils.logError(this.getClass().getSimpleName(), status.getStatusMessage());
            }
        }
    }
    // endregion

    // region - COMMON_METHODS
    private void populateViews() {
        // Runs only when both gates are set. The callback may arrive off the UI thread, so it
        // posts to the UI thread and checks isAdded before and again inside the Runnable, because
        // the fragment can detach between the two. A null or empty list is dropped silently,
        // leaving the controls unwired.
        if (onViewCreatedEnded != null && paramsPopulated != null) {
            final CreateShopFragment me = this;
            Proxy.getShopCategories(this, new Callback<ArrayList<ShopCategory>>() {
                @Override
                public void call(final ArrayList<ShopCategory> shopCategories) {
                    if (me.isAdded() && me.getActivity() != null) {
                        me.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (me.isAdded() && me.getActivity() != null) {
                                    if (shopCategories != null && !shopCategories.isEmpty()) {
                                        me.shopCategories = shopCategories;
                                        me.setUpControls();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void setUpControls() {
        // Repeats the populateViews gate. Both the wrapper and the input launch autocomplete, so a
        // tap anywhere on the address row opens the picker.
        if (onViewCreatedEnded != null && paramsPopulated != null) {
            final CreateShopFragment me = this;

            addressWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    me.startPlaceAutocompleteActivity();
                }
            });

            addressInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    me.startPlaceAutocompleteActivity();
                }
            });

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    me.createShop();
                }
            });

            shopCategoriesWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShopCategoriesDialogFragment shopCategoriesDialogFragment = new ShopCategoriesDialogFragment();
                    // The dialog receives the full list and the current selection. Its callback
                    // replaces the selection only when non-null and refreshes the counter from the
                    // new list's size.
                    shopCategoriesDialogFragment.setParams(me.shopCategories, me.selectedShopCategories, new Callback<ArrayList<ShopCategory>>() {
                        @Override
                        public void call(ArrayList<ShopCategory> selectedShopCategories) {
                            if (selectedShopCategories != null) {
                                me.selectedShopCategories = selectedShopCategories;
                                me.setCategoriesCounterText(me.selectedShopCategories.size());
                            }
                        }
                    });
                    shopCategoriesDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FragmentDialogStyle);
                    shopCategoriesDialogFragment.show(me.getFragmentManager(), "ShopCategoriesDialogFragment");
                }
            });

            // The counter text starts at zero selected categories.
            this.setCategoriesCounterText(0);
        }
    }

    private void startPlaceAutocompleteActivity() {
        // A fresh id per launch keeps an older, stale request code from matching a later result.
        placeAutocompleteRequestCode = Utils.getUniqueId();
        Utils.startPlaceAutocompleteActivity(CreateShopFragment.this, placeAutocompleteRequestCode);
    }

    private void createShop() {
        // The button is disabled for the whole attempt; every early exit below re-enables it,
        // while success leaves it disabled as the activity finishes.
        confirmButton.setClickable(false);
        // Stops at the first empty input, so only one error shows at a time; with both fields
        // empty, only the name wrapper is flagged.
        for (InputCouple inputCouple : notEmptyInputCouples) {
            if (inputCouple.getInput().getText().toString().isEmpty()) {
                inputCouple.getWrapper().setError(getString(R.string.field_is_empty_error));
                confirmButton.setClickable(true);
                return;
            }
        }

        // An address typed without picking a place fails here, because only an autocomplete result
        // sets currentPlace.
        if (currentPlace == null) {
            Utils.showModal(getActivity(), null, getString(R.string.place_error), null);
            confirmButton.setClickable(true);
            return;
        }

        // At least one category is required; otherwise the else branch at the end shows a modal.
        if (selectedShopCategories != null && !selectedShopCategories.isEmpty()) {
            try {
                String name;
                String address = null;
                String city = null;
                String zone = null;
                String zip = null;
                String country = null;
                // These defaults stay in place when the place lacks coordinates or address
                // components, so latitude and longitude are then sent as 0.
                double latitude = 0;
                double longitude = 0;

                loader.setVisibility(View.VISIBLE);

                name = this.nameInput.getText().toString();

                // Both coordinates and components are required before anything is read; if either
                // is missing, every field except name keeps its default.
                if (this.currentPlace.getLatLng() != null && this.currentPlace.getAddressComponents() != null) {
                    latitude = this.currentPlace.getLatLng().latitude;
                    longitude = this.currentPlace.getLatLng().longitude;
                    String route = null;
                    String streetNumber = null;

                    // Each component is matched against the types in this order, so a component
                    // listing both "route" and "locality" fills only route; a later component of
                    // the same type overwrites an earlier one.
                    for (AddressComponent addressComponent : this.currentPlace.getAddressComponents().asList()) {
                        if (addressComponent.getTypes().contains("route")) {
                            route = addressComponent.getName();
                        } else if (addressComponent.getTypes().contains("street_number")) {
                            streetNumber = addressComponent.getName();
                        } else if (addressComponent.getTypes().contains("administrative_area_level_2")) {
                            // The zone uses the short name when present and non-empty, otherwise
                            // the long name.
                            zone = addressComponent.getShortName() != null && !addressComponent.getShortName().isEmpty() ? addressComponent.getShortName() : addressComponent.getName();
                        } else if (addressComponent.getTypes().contains("locality")) {
                            city = addressComponent.getName();
                        } else if (addressComponent.getTypes().contains("postal_code")) {
                            zip = addressComponent.getName();
                        } else if (addressComponent.getTypes().contains("country")) {
                            country = addressComponent.getName();
                        }
                    }

                    // Route and number are joined only when both are non-empty: "Main Street" and
                    // "12" give "Main Street 12". Otherwise the route alone is used, which may be
                    // null.
                    address = route != null && !route.isEmpty() && streetNumber != null && !streetNumber.isEmpty() ? route + " " + streetNumber : route;
                }

                JSONObject params = new JSONObject();
                // putOpt skips null values, so address fields the place did not supply are left
                // out of the body rather than sent as null.
                params.putOpt("name", name);
                params.putOpt("address", address);
                params.putOpt("city", city);
                params.putOpt("zone", zone);
                params.putOpt("zip", zip);
                params.putOpt("country", country);
                params.putOpt("latitude", latitude);
                params.putOpt("longitude", longitude);

                // Category ids are sent in the order they appear in the selection.
                JSONArray shopCategoryIds = new JSONArray();
                for (ShopCategory shopCategory : selectedShopCategories) {
                    shopCategoryIds.put(shopCategory.getId());
                }

                params.putOpt(Proxy.CATEGORY_IDS_KEY_FOR_CREATE_NEW_SHOP_PARAMS, shopCategoryIds);
                params.putOpt("management", managementId);

                loader.setVisibility(View.VISIBLE);

                final CreateShopFragment me = this;
                Proxy.createNewShop(me, params, new Callback<Shop>() {
                    @Override
                    public void call(final Shop shop) {
                        if (me.isAdded() && me.getActivity() != null) {
                            me.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (me.isAdded() && me.getActivity() != null) {
                                        // A null shop counts as failure: the loader is hidden, a
                                        // generic error toast is shown, and the button is
                                        // re-enabled for a retry.
                                        if (shop != null) {
                                            me.loader.setVisibility(View.GONE);
                                            JSONObject credentials = shop.getCredentials();
                                            // The share dialog appears only when credentials exist
                                            // and both email and password are non-empty; in every
                                            // other case the activity finishes straight away with
                                            // the shop.
                                            if (credentials != null && credentials.length() > 0) {
                                                final String email = Utils.returnIfNotNull(credentials.optString(EMAIL_KEY));
                                                final String password = Utils.returnIfNotNull(credentials.optString(PASSWORD_KEY));
                                                if (email != null && !email.isEmpty() && password != null && !password.isEmpty()) {
                                                    View modalLayout = me.getActivity().getLayoutInflater().inflate(R.layout.dialog_share_credentials, null, false);
                                                    TextView titleTextView = modalLayout.findViewById(R.id.dialog_share_credentials_title);
                                                    TextView descriptionTextView = modalLayout.findViewById(R.id.dialog_share_credentials_description);
                                                    titleTextView.setText(me.getString(R.string.share_new_shop_credentials_title));
                                                    descriptionTextView.setText(me.getString(R.string.share_new_shop_credentials_description));

                                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me.getActivity(), R.style.TransparentBackgroundAlertDialogTheme);
                                                    alertDialogBuilder.setView(modalLayout);
                                                    final AlertDialog alertDialog = alertDialogBuilder.create();
                                                    // Touching outside does not dismiss the dialog;
                                                    // tapping its layout is what moves the flow on.
                                                    alertDialog.setCanceledOnTouchOutside(false);
                                                    alertDialog.show();

                                                    modalLayout.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // Dismisses only while the dialog is showing and the
                                                            // activity is still alive, then opens a share sheet
                                                            // with a message built from the email and password.
                                                            // Afterward it finishes the host, which must be a
                                                            // CreateShopActivity for the cast to succeed.
                                                            if (alertDialog.isShowing() && !me.getActivity().isFinishing() && !me.getActivity().isDestroyed()) {
                                                                alertDialog.dismiss();
                                                            }
                                                            Utils.shareText(me.getActivity(), me.getString(R.string.share_credentials), RedeemUtils.buildShareCredentialsMessage(me.getActivity(), email, password));
                                                            ((CreateShopActivity)me.getActivity()).finishWithPositiveResult(shop);
                                                        }
                                                    });
                                                } else {
                                                    ((CreateShopActivity)me.getActivity()).finishWithPositiveResult(shop);
                                                }
                                            } else {
                                                ((CreateShopActivity)me.getActivity()).finishWithPositiveResult(shop);
                                            }
                                        } else {
                                            Utils.hideLoaderAndShowToast(me, me.loader, me.getString(R.string.generic_error));
                                            me.confirmButton.setClickable(true);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            } catch (JSONException e) {
                // Building the JSON body failed, so the request was never sent; the error is
                // logged, the loader hidden with a toast, and the button re-enabled.
                Utils.logError(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
                Utils.hideLoaderAndShowToast(this, loader, getString(R.string.generic_error));
                confirmButton.setClickable(true);
            }
        } else {
            Utils.showModal(getActivity(), null, getString(R.string.categories_error), null);
            confirmButton.setClickable(true);
        }
    }

    private void setCategoriesCounterText(int selectedCategories) {
        // For 3 selected categories, the text is "3 " followed by the plural string chosen for
        // quantity 3, which also receives 3 as its format argument.
        shopCategoriesCounter.setText(String.format(Locale.getDefault(), "%1$d %2$s", selectedCategories, getResources().getQuantityString(R.plurals.selected_plurals, selectedCategories, selectedCategories)));
    }
    // endregion

    // region - PUBLIC_METHODS
    public void setParams(int managementId) {
        // Stores the id, opens the second gate, and tries to populate; if the view does not exist
        // yet, the fetch waits until onViewCreated.
        this.managementId = managementId;
        this.paramsPopulated = true;
        populateViews();
    }
    // endregion
}
