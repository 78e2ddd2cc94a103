/*
 * Runs a sign-up form that collects an email, a password typed twice and two consent ticks. It
 * checks them locally and only then sends the email and password through Proxy.registration. The
 * confirm button is made unclickable at the start of every attempt, and made clickable again on
 * every path that ends without a non-null user. setParams may arrive before or after the view
 * exists. The values it stores are written into the inputs by populateViews, which does nothing
 * until onViewCreated has finished and both values are non-null.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.RedeemUtils;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONException;

public class RegistrationFragment extends Fragment {

    private static final int MIN_PASSWORD_LENGTH = 8;

    private TextInputLayout emailWrapper;
    private EditText emailInput;

    private TextInputLayout passwordWrapper;
    private EditText passwordInput;

    private TextInputLayout confirmPasswordWrapper;
    private EditText confirmPasswordInput;

    private View privacyPolicyButton;
    private CheckBox privacyPolicyCheckbox;

    private View termsAndConditionsButton;
    private CheckBox termsAndConditionsCheckbox;

    private View confirmButton;
    private View loader;

    /**
     * Prefill values from setParams. Both stay null until it is called, and populateViews skips
     * prefilling while either is null. An empty string is stored but leaves the matching input
     * untouched.
     */
    private String email = null;
    private String password = null;

    /**
     * Null until onViewCreated finishes, then true, and it is assigned nowhere else. It keeps
     * setParams from writing into inputs that have not been looked up yet.
     */
    private Boolean onViewCreatedEnded = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The toolbar becomes the activity's action bar with an empty title and an up arrow.
        // Without an attached activity this block is skipped and the rest of the setup still runs.
        final Toolbar toolbar = v.findViewById(R.id.fragment_registration_toolbar);
        if (getActivity() != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

            final ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle("");
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeButtonEnabled(true);
            }
        }

        emailWrapper = v.findViewById(R.id.fragment_registration_email_wrapper);
        emailInput = v.findViewById(R.id.fragment_registration_email_input);

        passwordWrapper = v.findViewById(R.id.fragment_registration_password_wrapper);
        passwordInput = v.findViewById(R.id.fragment_registration_password_input);

        confirmPasswordWrapper = v.findViewById(R.id.fragment_registration_confirm_password_wrapper);
        confirmPasswordInput = v.findViewById(R.id.fragment_registration_confirm_password_input);

        privacyPolicyButton = v.findViewById(R.id.fragment_registration_privacy_policy_button);
        privacyPolicyCheckbox = v.findViewById(R.id.fragment_registration_privacy_policy_checkbox);

        termsAndConditionsButton = v.findViewById(R.id.fragment_registration_terms_and_conditions_button);
        termsAndConditionsCheckbox = v.findViewById(R.id.fragment_registration_terms_and_conditions_checkbox);

        confirmButton = v.findViewById(R.id.fragment_registration_confirm);
        loader = v.findViewById(R.id.fragment_registration_loader);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registration();
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The error set by registration() is hidden as soon as the field holds any text.
                // Emptying the field again shows nothing until the next confirm tap.
                if (!s.toString().isEmpty()) {
                    emailWrapper.setErrorEnabled(false);
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    passwordWrapper.setErrorEnabled(false);
                }
            }
        });

        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The mismatch error from registration() also lands on this wrapper, so typing
                // here hides either message.
                if (!s.toString().isEmpty()) {
                    confirmPasswordWrapper.setErrorEnabled(false);
                }
            }
        });

        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());

                // Tapping while ticked just unticks, with no dialog. Tapping while unticked opens
                // the document URL in a web-view alert; the first callback passed ticks the box
                // and the second clears it.
                if (privacyPolicyCheckbox.isChecked()) {
                    privacyPolicyCheckbox.setChecked(false);
                } else {
                    RedeemUtils.showAlertWithWebView(getActivity(), Proxy.getPrivacyPolicyUrl(), new Runnable() {
                        @Override
                        public void run() {
                            privacyPolicyCheckbox.setChecked(true);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            privacyPolicyCheckbox.setChecked(false);
                        }
                    });
                }
            }
        });

        termsAndConditionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());

                // Same toggle rules as the privacy-policy button, applied to the
                // terms-and-conditions document and its checkbox.
                if (termsAndConditionsCheckbox.isChecked()) {
                    termsAndConditionsCheckbox.setChecked(false);
                } else {
                    RedeemUtils.showAlertWithWebView(getActivity(), Proxy.getTermsAndConditionsUrl(), new Runnable() {
                        @Override
                        public void run() {
                            termsAndConditionsCheckbox.setChecked(true);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            termsAndConditionsCheckbox.setChecked(false);
                        }
                    });
                }
            }
        });

        onViewCreatedEnded = true;
        populateViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the keyboard whenever the fragment stops, so it is not left open after the screen
        // goes away.
        Utils.hideKeyboard(getActivity());
    }

    private void populateViews() {
        if (onViewCreatedEnded != null && email != null && password != null) {
            if (!email.isEmpty()) {
                emailInput.setText(email);
            }

            if (!password.isEmpty()) {
                passwordInput.setText(password);
            }
        }
    }

    private void registration() {
        // Made unclickable first so another tap during validation or the request cannot start a
        // second attempt. Every early return below turns it back on.
        confirmButton.setClickable(false);

        // These locals shadow the email and password fields. Only what the inputs currently hold
        // is validated and sent, not the setParams values.
        final String email = emailInput.getText().toString();
        final String password = passwordInput.getText().toString();
        final String confirmPassword = confirmPasswordInput.getText().toString();

        // Every empty field is flagged in one pass rather than stopping at the first. With only
        // the email filled, both password wrappers get the "field is empty" text built from the
        // format string and that field's label.
        if (email.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            if (email.isEmpty()) {
                emailWrapper.setError(String.format(getString(R.string.field_is_empty_error_format), getString(R.string.email)));
            }

            if (password.isEmpty()) {
                passwordWrapper.setError(String.format(getString(R.string.field_is_empty_error_format), getString(R.string.password)));
            }

            if (confirmPassword.isEmpty()) {
                confirmPasswordWrapper.setError(String.format(getString(R.string.field_is_empty_error_format), getString(R.string.confirm_password)));
            }

            confirmButton.setClickable(true);
            return;
        }

        // Compared exactly, with no trimming, so "abc12345" and "abc12345 " differ and the error
        // goes on the confirm field.
        if (!password.equals(confirmPassword)) {
            confirmPasswordWrapper.setError(getString(R.string.passwords_do_not_match));
            confirmButton.setClickable(true);
            return;
        }

        // Both documents must be ticked, and a single modal covers either missing tick.
        if (!privacyPolicyCheckbox.isChecked() || !termsAndConditionsCheckbox.isChecked()) {
            Utils.showModal(getActivity(), getString(R.string.attention), getString(R.string.privacy_error), null);
            confirmButton.setClickable(true);
            return;
        }

        // Proxy.registration can throw JSONException before any callback runs. The catch below
        // then logs it, hides the loader with a toast and re-enables the button.
        try {
            loader.setVisibility(View.VISIBLE);

            final RegistrationFragment registrationFragment = this;

            Proxy.registration(this, email, password, new Callback<User>() {
                @Override
                public void call(final User user) {
                    // The reply can arrive after the user has left the screen. Without this check,
                    // getString and getActivity below would be used on a detached fragment.
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }

                    // A non-null user counts as success and opens the main activity. Null is
                    // handled as a generic failure.
                    if (user != null) {
                        RedeemUtils.showMainActivity(registrationFragment);
                    } else {
                        Utils.hideLoaderAndShowToast(registrationFragment, loader, getString(R.string.generic_error));

                        // Re-enabling is posted to the UI thread and checks attachment again,
                        // because the fragment may be detached by the time the runnable runs.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded() || getActivity() == null) {
                                    return;
                                }

                                confirmButton.setClickable(true);
                            }
                        });
                    }
                }
            });
        } catch (final JSONException e) {
            Utils.logError(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
            Utils.hideLoaderAndShowToast(this, loader, getString(R.string.generic_error));
            confirmButton.setClickable(true);
        }
    }

    /**
     * Can be called before or after the view exists. The values are kept and written into the
     * inputs as soon as the view is ready.
     */
    public void setParams(final String email, final String password) {
        this.email = email;
        this.password = password;

        populateViews();
    }

}
