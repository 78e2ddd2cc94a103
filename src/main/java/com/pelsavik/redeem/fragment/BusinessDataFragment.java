/*
 * Collects the business part of a sign-up form, checks it and hands it on to the administrative
 * data screen. onViewCreated binds the views and registers the seven required text fields as
 * wrapper/input couples. It also fills the country spinner, whose selection listener keeps
 * currentCountry in step with the chosen row. The proceed button runs a check that marks every
 * empty required field and also requires a chosen country. Only when both pass are the eight
 * values passed through setParams to a new AdministrativeDataFragment, which replaces this one on
 * the back stack.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Country;
import com.pelsavik.redeem.utility.InputCouple;
import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class represents the business data screen in the sign up process.
 */
public class BusinessDataFragment extends Fragment {

    private Spinner countrySpinner;
    /**
     * Set only by the spinner's selection listener. It stays null until a row is selected, for
     * example when the countries list could not be loaded, and the proceed check refuses to
     * continue while it is null.
     */
    private Country currentCountry;

    private TextInputLayout businessInfoWrapper;
    private EditText businessInfoInput;
    private TextInputLayout addressWrapper;
    private EditText addressInput;
    private TextInputLayout cityWrapper;
    private EditText cityInput;
    private TextInputLayout zoneWrapper;
    private EditText zoneInput;
    private TextInputLayout zipCodeWrapper;
    private EditText zipCodeInput;
    private TextInputLayout businessEmailWrapper;
    private EditText businessEmailInput;
    private TextInputLayout phoneWrapper;
    private EditText phoneInput;
    private View proceedButton;
    private View loader;

    /**
     * Required fields, each paired with the layout that shows its error; the order here is the
     * order in which they are checked. The list is rebuilt in onViewCreated, so a re-created view
     * does not keep couples that point at old views.
     */
    private ArrayList<InputCouple> notNullableInputCouples = new ArrayList<>();

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_business_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup the toolbar.
        Toolbar toolbar = view.findViewById(R.id.fragment_business_data_toolbar);
        // getActivity() can be null when the fragment is detached, and the cast assumes the host
        // is an AppCompatActivity.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // An empty title and a disabled home/up affordance keep the toolbar free of
                // navigation on this step.
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }

        // Get a reference to the views.
        businessInfoWrapper = view.findViewById(R.id.fragment_business_data_business_info_wrapper);
        businessInfoInput = view.findViewById(R.id.fragment_business_data_business_info_input);
        addressWrapper = view.findViewById(R.id.fragment_business_data_address_wrapper);
        addressInput = view.findViewById(R.id.fragment_business_data_address_input);
        cityWrapper = view.findViewById(R.id.fragment_business_data_city_wrapper);
        cityInput = view.findViewById(R.id.fragment_business_data_city_input);
        zoneWrapper = view.findViewById(R.id.fragment_business_data_zone_wrapper);
        zoneInput = view.findViewById(R.id.fragment_business_data_zone_input);
        zipCodeWrapper = view.findViewById(R.id.fragment_business_data_zip_code_wrapper);
        zipCodeInput = view.findViewById(R.id.fragment_business_data_zip_code_input);
        countrySpinner = view.findViewById(R.id.fragment_business_data_country_spinner);
        businessEmailWrapper = view.findViewById(R.id.fragment_business_data_business_email_wrapper);
        businessEmailInput = view.findViewById(R.id.fragment_business_data_business_email_input);
        phoneWrapper = view.findViewById(R.id.fragment_business_data_phone_wrapper);
        phoneInput = view.findViewById(R.id.fragment_business_data_phone_input);
        proceedButton = view.findViewById(R.id.fragment_business_data_proceed_button);
        loader = view.findViewById(R.id.fragment_business_data_loader);

        // Instantiate the input couple.
        notNullableInputCouples = new ArrayList<>();
        notNullableInputCouples.add(new InputCouple(businessInfoWrapper, businessInfoInput));
        notNullableInputCouples.add(new InputCouple(addressWrapper, addressInput));
        notNullableInputCouples.add(new InputCouple(cityWrapper, cityInput));
        notNullableInputCouples.add(new InputCouple(zoneWrapper, zoneInput));
        notNullableInputCouples.add(new InputCouple(zipCodeWrapper, zipCodeInput));
        notNullableInputCouples.add(new InputCouple(businessEmailWrapper, businessEmailInput));
        notNullableInputCouples.add(new InputCouple(phoneWrapper, phoneInput));

        // Set the listeners.
        for (final InputCouple inputCouple : notNullableInputCouples) {
            // Once a field gets text its error is switched off, so the message from a failed
            // proceed disappears as the user types. Emptying the field again does not bring the
            // error back until the next proceed.
            inputCouple.getInput().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing.
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Do nothing.
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!s.toString().isEmpty()) {
                        inputCouple.getWrapper().setErrorEnabled(false);
                    }
                }
            });
        }

        // Populate the countries spinner.
        populateCountries();

        // Set the listeners.
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedToAdministrativeDataIfPossible();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs whenever the screen stops, including when it is replaced by the administrative data
        // screen, so the keyboard is not left open over the next screen.
        Utils.hideKeyboard(getActivity());
    }

    /**
     * Populates the countries spinner with the right countries list.
     */
    private void populateCountries() {
        // A null list means no countries could be loaded. The spinner is then left without an
        // adapter and currentCountry stays null, which later blocks proceeding.
        final ArrayList<Country> countries = Utils.loadRightCountriesList(getContext());
        if (countries == null) {
            return;
        }

        // The default locale picks the preselected row. For a locale whose country is Italy this
        // yields "ITA", and a Country at index 5 with code "ita" matches ignoring case, giving
        // countryIndex 5. If several codes match, the last one wins; if none match, countryIndex
        // stays -1.
        String regionISO3 = Locale.getDefault().getISO3Country();
        int countryIndex = -1;

        // Names are added in the same order as countries, so a spinner position is also an index
        // into countries, which onItemSelected relies on.
        ArrayList<String> countriesNames = new ArrayList<>();
        for (int i = 0; i < countries.size(); i++) {
            Country country = countries.get(i);
            countriesNames.add(country.getName());
            if (regionISO3.equalsIgnoreCase(country.getCode())) {
                countryIndex = i;
            }
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(),
                R.layout.item_spinner_dropdown, countriesNames);
        countrySpinner.setAdapter(spinnerArrayAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentCountry = countries.get(position);
                // A selection restored before layout comes with no view yet.
                if (view != null)
                    ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.primaryTextColorLight));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        // With no match the spinner keeps its default selection, which still reports a row through
        // onItemSelected and so still sets currentCountry.
        if (countryIndex >= 0 && countryIndex < countries.size()) {
            countrySpinner.setSelection(countryIndex);
        }
    }

    /**
     * Checks if all data are present in the sign up form. If any, proceed to the administrative data
     * screen with animation, otherwise displays an alert. If there's at least a not nullable field
     * empty, it shows an error on it.
     */
    private void proceedToAdministrativeDataIfPossible() {
        // Clicks are disabled while checking to block repeated taps, and every early return turns
        // them back on. After a successful hand-off the button stays disabled, because this view
        // is replaced.
        proceedButton.setClickable(false);
        boolean validData = true;
        // Every field is checked without stopping at the first failure, so all empty fields show
        // their error at once. Only zero-length text counts as empty, so a field holding just
        // spaces passes.
        for (InputCouple inputCouple : notNullableInputCouples) {
            String inputText = inputCouple.getInput().getText().toString();
            if (inputText.isEmpty()) {
                inputCouple.getWrapper().setError(getString(R.string.field_is_empty_error));
                validData = false;
            }
        }

        if (!validData) {
            proceedButton.setClickable(true);
            return;
        }

        // Checked after the fields, so field errors are shown first. The country error appears in
        // a modal because the spinner has no error wrapper.
        if (currentCountry == null) {
            Utils.showModal(getActivity(), null, getString(R.string.country_error), null);
            proceedButton.setClickable(true);
            return;
        }

        String businessInfo = businessInfoInput.getText().toString();
        String address = addressInput.getText().toString();
        String city = cityInput.getText().toString();
        String zone = zoneInput.getText().toString();
        String zipCode = zipCodeInput.getText().toString();
        String businessEmail = businessEmailInput.getText().toString();
        String phone = phoneInput.getText().toString();

        AdministrativeDataFragment administrativeDataFragment = new AdministrativeDataFragment();
        // The country is passed as the selected Country object and the other seven values as raw,
        // untrimmed text.
        administrativeDataFragment.setParams(businessInfo, address, city, zone, zipCode, currentCountry, businessEmail, phone);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The first two animations play for this replacement. The last two play when Back pops it
        // and returns to this screen.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Replacing the content of the activity container and adding the transaction to the back
        // stack lets Back reverse it and bring this form back.
        transaction.replace(R.id.activity_with_fragment_container, administrativeDataFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
