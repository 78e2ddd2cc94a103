/*
 * Collects a business's tax and banking details and combines them with the address and contact
 * data passed in through setParams, then submits everything via Proxy.createManagement. The views
 * are wired only after both onViewCreated and setParams have run, in either order, because the
 * required fields and the visible inputs depend on the country. On success it replaces the screen
 * with ShopsLandingFragment holding the created Management. On failure it shows a toast and
 * re-enables the button.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Country;
import com.pelsavik.redeem.model.Management;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.InputCouple;
import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdministrativeDataFragment extends Fragment {

    private TextInputLayout vatIdWrapper;
    private EditText vatIdInput;
    private TextInputLayout taxCodeWrapper;
    private EditText taxCodeInput;
    private TextInputLayout sdiWrapper;
    private EditText sdiInput;
    private TextInputLayout pecWrapper;
    private EditText pecInput;
    private TextInputLayout ibanWrapper;
    private EditText ibanInput;
    private TextInputLayout bicWrapper;
    private EditText bicInput;
    private View completeButton;
    private View loader;

    /**
     * Filled by setParams and sent unchanged; putOpt skips null values, so any that were never
     * provided are simply left out of the JSON.
     */
    private String businessInfo = null;
    private String address = null;
    private String city = null;
    private String zone = null;
    private String zipCode = null;
    private Country country = null;
    private String email = null;
    private String phone = null;

    /**
     * Each flag stays null until it is set to true. populateViews treats a non-null value as set
     * and proceeds only when both flags are set.
     */
    private Boolean paramsPopulated = null;
    private Boolean onViewCreatedEnded = null;

    /**
     * Inputs that must be non-empty before submitting. populateViews rebuilds this list according
     * to the country.
     */
    private ArrayList<InputCouple> notNullableInputCouples = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_administrative_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_administrative_data_toolbar);
        // The host must be an AppCompatActivity, because the cast would fail otherwise. The
        // toolbar becomes its action bar with no title and no up button.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }

        vatIdWrapper = view.findViewById(R.id.fragment_administrative_data_vat_id_wrapper);
        vatIdInput = view.findViewById(R.id.fragment_administrative_data_vat_id_input);

        taxCodeWrapper = view.findViewById(R.id.fragment_administrative_data_tax_code_wrapper);
        taxCodeInput = view.findViewById(R.id.fragment_administrative_data_tax_code_input);

        sdiWrapper = view.findViewById(R.id.fragment_administrative_data_sdi_wrapper);
        sdiInput = view.findViewById(R.id.fragment_administrative_data_sdi_input);

        pecWrapper = view.findViewById(R.id.fragment_administrative_data_pec_wrapper);
        pecInput = view.findViewById(R.id.fragment_administrative_data_pec_input);

        ibanWrapper = view.findViewById(R.id.fragment_administrative_data_iban_wrapper);
        ibanInput = view.findViewById(R.id.fragment_administrative_data_iban_input);

        bicWrapper = view.findViewById(R.id.fragment_administrative_data_bic_wrapper);
        bicInput = view.findViewById(R.id.fragment_administrative_data_bic_input);

        completeButton = view.findViewById(R.id.fragment_administrative_data_complete_button);

        loader = view.findViewById(R.id.fragment_administrative_data_loader);

        // Set before populateViews, so the call proceeds if setParams has already run; otherwise
        // setParams makes the call later.
        onViewCreatedEnded = true;
        populateViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the fragment stops, so it does not stay open over the next
        // screen.
        Utils.hideKeyboard(getActivity());
    }

    private void populateViews() {
        // Both flags must be set, and setParams must have supplied a non-null country, because
        // country.getCode() is dereferenced right below.
        if (onViewCreatedEnded != null && paramsPopulated != null) {
            final AdministrativeDataFragment me = this;
            notNullableInputCouples = new ArrayList<>();
            notNullableInputCouples.add(new InputCouple(vatIdWrapper, vatIdInput));
            // Locale.ITALY.getISO3Country() is "ITA", so the country code is compared as a
            // three-letter code. For Italy the tax code is also required and the SDI and PEC
            // fields are shown; for any other country all three are hidden.
            if(country.getCode().equalsIgnoreCase(Locale.ITALY.getISO3Country())) {
                notNullableInputCouples.add(new InputCouple(taxCodeWrapper, taxCodeInput));
                taxCodeWrapper.setVisibility(View.VISIBLE);
                sdiWrapper.setVisibility(View.VISIBLE);
                pecWrapper.setVisibility(View.VISIBLE);
            } else {
                taxCodeWrapper.setVisibility(View.GONE);
                sdiWrapper.setVisibility(View.GONE);
                pecWrapper.setVisibility(View.GONE);
            }
            for (final InputCouple inputCouple : notNullableInputCouples) {
                inputCouple.getInput().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // This only clears the error once the field has text; an empty field gets
                        // its error again only on the next submit.
                        if (!editable.toString().isEmpty()) {
                            inputCouple.getWrapper().setErrorEnabled(false);
                        }
                    }
                });

            }

            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    me.proceedToShopsCreation();
                }
            });
        }
    }

    private void proceedToShopsCreation() {
        // The button is disabled against double submission, and every early return and failure
        // path below turns it back on.
        completeButton.setClickable(false);
        boolean errorsFound = false;
        for (InputCouple inputCouple : notNullableInputCouples) {
            String input = inputCouple.getInput().getText().toString();
            if (input.isEmpty()) {
                inputCouple.getWrapper().setError(getString(R.string.field_is_empty_error));
                errorsFound = true;
            }
        }
        if (errorsFound) {
            completeButton.setClickable(true);
            return;
        }
        String sdi = sdiInput.getText().toString();
        String pec = pecInput.getText().toString();
        // For Italy neither SDI nor PEC is required by itself, but at least one must be filled, so
        // an empty SDI with a filled PEC passes.
        if(country.getCode().equalsIgnoreCase(Locale.ITALY.getISO3Country()) && sdi.isEmpty() && pec.isEmpty()) {
            Utils.showModal(getActivity(), null, getString(R.string.pec_and_sdi_both_empty_error), null);
            completeButton.setClickable(true);
            return;
        }
        // Only JSONException from building the payload is caught here; network failures arrive
        // later as a null Management in the callback.
        try {
            loader.setVisibility(View.VISIBLE);
            final AdministrativeDataFragment me = this;
            String vatId = vatIdInput.getText().toString();
            // Hidden fields are still read. An empty string is not null, so putOpt still includes
            // the key with an empty value.
            String taxCode = taxCodeInput.getText().toString();
            String iban = ibanInput.getText().toString();
            String bic = bicInput.getText().toString();
            JSONObject json = new JSONObject();
            json.putOpt(Management.NAME_KEY, businessInfo);
            json.putOpt(Management.VAT_ID_KEY, vatId);
            json.putOpt(Management.CF_KEY, taxCode);
            json.putOpt(Management.ADDRESS_KEY, address);
            json.putOpt(Management.CITY_KEY, city);
            json.putOpt(Management.ZONE_KEY, zone);
            json.putOpt(Management.ZIP_KEY, zipCode);
            json.putOpt(Management.COUNTRY_KEY, country.getCode());
            json.putOpt(Management.SDI_KEY, sdi);
            json.putOpt(Management.PEC_KEY, pec);
            json.putOpt(Management.EMAIL_KEY, email);
            json.putOpt(Management.PHONE_KEY, phone);
            json.putOpt(Management.IBAN_KEY, iban);
            json.putOpt(Management.BIC_KEY, bic);
            // The callback checks isAdded before posting to the UI thread and checks again inside
            // the runnable, because the fragment can detach in between.
            Proxy.createManagement(me, json, new Callback<Management>() {
                @Override
                public void call(final Management management) {
                    if (me.isAdded() && me.getActivity() != null) {
                        me.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (me.isAdded() && me.getActivity() != null) {
                                    if (management != null) {
                                        loader.setVisibility(View.GONE);
                                        // The landing screen receives the created Management
                                        // before it is shown.
                                        ShopsLandingFragment landing = new ShopsLandingFragment();
                                        landing.setParams(management);
                                        // The sign-up steps leave the back stack, so Back does
                                        // not bring them over the landing.
                                        if (!getFragmentManager().isStateSaved())
                                            getFragmentManager().popBackStack();
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        // Enter and exit animations are set, plus the reverse pair
                                        // used if this transaction is later popped.
                                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                        transaction.replace(R.id.activity_with_fragment_container, landing);
                                        // commitAllowingStateLoss lets the switch happen even if
                                        // the activity saved its state while the request was in
                                        // flight.
                                        transaction.commitAllowingStateLoss();
                                    } else {
                                        // A null Management means the creation failed, so the
                                        // loader is hidden, an error toast is shown and the user
                                        // can retry.
                                        Utils.hideLoaderAndShowToast(me, loader, getString(R.string.generic_error));
                                        completeButton.setClickable(true);
                                    }
                                }
                            }
                        });
                    }
                }
            });

        } catch (JSONException e) {
            Utils.logError(getClass().getSimpleName(), e.getLocalizedMessage(), e);
            // The same recovery path as a failed request: the loader is hidden, a toast is shown
            // and the button is enabled again.
            Utils.hideLoaderAndShowToast(this, loader, getString(R.string.generic_error));
            completeButton.setClickable(true);
        }
    }

    /**
     * May be called before or after the view exists. It marks the parameters as present and calls
     * populateViews, which proceeds only once onViewCreated has also run.
     */
    public void setParams(String businessInfo, String address, String city, String zone, String zipCode, Country country, String email, String phone) {
        this.businessInfo = businessInfo;
        this.address = address;
        this.city = city;
        this.zone = zone;
        this.zipCode = zipCode;
        this.country = country;
        this.email = email;
        this.phone = phone;
        paramsPopulated = true;
        populateViews();
    }
}
