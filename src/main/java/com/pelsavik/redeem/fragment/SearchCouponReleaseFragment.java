/*
 * Lets the user type a ten-character release identifier, looks the release up through Proxy, then
 * asks Proxy to activate it. The input is forced to upper case and capped at ten characters. A
 * watcher enables and colours the confirm button only at that length, and Enter or Done presses it
 * through performClick. Lookup and activation are chained, and each callback checks attachment
 * both before and inside its UI-thread runnable. A successful activation shows a dialog, then
 * navigates to ActivateCouponReleaseFragment through onBackPressed.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Release;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.RedeemUtils;
import com.pelsavik.redeem.utility.Utils;

public class SearchCouponReleaseFragment extends Fragment implements MainActivity.OnBackPressedListener {

    /**
     * Serves both as the exact length a submitted identifier must have and as the input's length
     * cap.
     */
    private static int MAX_RELEASE_IDENTIFIER_LENGTH = 10;

    private TextView confirmButton;
    private TextInputLayout releaseIdentifierWrapper;
    private View loader;
    private EditText releaseIdentifierInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_coupon_release, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final Toolbar toolbar = v.findViewById(R.id.fragment_search_coupon_release_toolbar);
        if (getActivity() != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

            final ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle("");
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeButtonEnabled(true);
            }
        }

        confirmButton = v.findViewById(R.id.fragment_search_coupon_release_confirm_button);
        releaseIdentifierWrapper = v.findViewById(R.id.fragment_search_coupon_release_release_identifier_wrapper);
        releaseIdentifierInput = v.findViewById(R.id.fragment_search_coupon_release_release_identifier_input);
        loader = v.findViewById(R.id.fragment_search_coupon_release_loader);

        // Starts grey to match the disabled state until the watcher sees enough text.
        confirmButton.setTextColor(getResources().getColor(R.color.secondaryTextColorLight));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchRelease();
            }
        });
        // Comes after setOnClickListener because setting a click listener makes a view clickable
        // again.
        confirmButton.setClickable(false);

        releaseIdentifierInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // With the cap at ten, this flips only at exactly ten characters: nine shows the
                // grey disabled state, ten the accent colour. Spaces count here, even though
                // searchRelease strips them.
                if (s.toString().length() < MAX_RELEASE_IDENTIFIER_LENGTH) {
                    confirmButton.setClickable(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.secondaryTextColorLight));
                } else {
                    confirmButton.setClickable(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.colorAccent));
                }
            }
        });

        // The existing filters are kept and two are appended. Replacing the array outright would
        // drop any filter already set on the input, for example from the layout.
        final InputFilter[] inputFilters = releaseIdentifierInput.getFilters();
        final InputFilter[] newInputFilters = new InputFilter[inputFilters.length + 2];
        System.arraycopy(inputFilters, 0, newInputFilters, 0, inputFilters.length);
        newInputFilters[newInputFilters.length - 2] = new InputFilter.AllCaps();
        newInputFilters[newInputFilters.length - 1] = new InputFilter.LengthFilter(MAX_RELEASE_IDENTIFIER_LENGTH);
        releaseIdentifierInput.setFilters(newInputFilters);

        releaseIdentifierInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware Enter (on key down) and the IME Done action both submit, but only when
                // the button is currently enabled. Returning false lets the default editor handling
                // continue.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (confirmButton != null && confirmButton.isClickable()) {
                        confirmButton.performClick();
                    }
                }

                return false;
            }
        });
    }

    private void searchRelease() {
        // Whitespace is removed and written back, which fires the watcher. For example, "AB12
        // CD345" (ten characters) becomes "AB12CD345", which has nine, and takes the wrong-length
        // path below.
        String releaseIdentifier = releaseIdentifierInput.getText().toString().replaceAll("\\s+", "");
        releaseIdentifierInput.setText(releaseIdentifier);

        // Blocks repeated taps while a lookup is running, after the watcher has run. The not-found
        // and wrong-length paths turn the button back on.
        confirmButton.setClickable(false);

        if (releaseIdentifier.length() == MAX_RELEASE_IDENTIFIER_LENGTH) {
            loader.setVisibility(View.VISIBLE);

            final SearchCouponReleaseFragment searchFragment = this;
            Proxy.getReleaseFromReleaseIdentifier(this, releaseIdentifier, new Callback<Release>() {
                @Override
                public void call(final Release release) {
                    // Checked both here and inside the runnable, since the fragment can detach
                    // between the reply and the posted task.
                    if (!searchFragment.isAdded() || searchFragment.getActivity() == null) {
                        return;
                    }

                    searchFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!searchFragment.isAdded() || searchFragment.getActivity() == null) {
                                return;
                            }

                            // Hidden as soon as the lookup replies, so the loader is not shown
                            // during the activation request that follows.
                            loader.setVisibility(View.GONE);

                            if (release != null) {
                                // Activation uses the id of the looked-up release, not the typed
                                // identifier.
                                Proxy.activateRelease(searchFragment, release.getId(), new Callback<Release>() {
                                    @Override
                                    public void call(final Release activatedRelease) {
                                        if (!searchFragment.isAdded() || searchFragment.getActivity() == null) {
                                            return;
                                        }

                                        searchFragment.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!searchFragment.isAdded() || searchFragment.getActivity() == null) {
                                                    return;
                                                }

                                                // Success needs a non-null result that reports
                                                // itself active. A null result and an inactive one
                                                // both show the not-authorized message.
                                                if (activatedRelease != null && activatedRelease.isActive()) {
                                                    RedeemUtils.showReleaseActivatedSuccessfullyDialog(searchFragment.getActivity());
                                                    // After the dialog, onBackPressed replaces this
                                                    // screen with ActivateCouponReleaseFragment.
                                                    searchFragment.onBackPressed();
                                                } else {
                                                    Utils.showModal(searchFragment.getActivity(), null, searchFragment.getString(R.string.not_authorized_to_activate_release), null);
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                Utils.showModal(searchFragment.getActivity(), null, searchFragment.getString(R.string.wrong_release_identifier_inserted), null);
                                confirmButton.setClickable(true);
                            }
                        }
                    });
                }
            });
        } else {
            // Reached when the stripped text is not exactly ten characters long.
            Utils.showModal(getActivity(), null, getString(R.string.wrong_release_identifier_inserted), null);
            confirmButton.setClickable(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to a new ActivateCouponReleaseFragment through a replace rather than a
        // back-stack pop, and the press is reported as handled either way.
        if (getFragmentManager() != null) {
            Fragment fragment = new ActivateCouponReleaseFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.fragment_main_container, fragment);
            transaction.commit();
        }

        return true;
    }

}
