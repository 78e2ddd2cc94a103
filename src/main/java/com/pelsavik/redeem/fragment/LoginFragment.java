/*
 * Login screen. It reads email and password, calls Proxy.loginWithEmailAndPassword, and opens the
 * main activity when a user comes back. Otherwise it hides the loader and shows a "user not found"
 * toast. The forgot-password and create-account buttons replace this fragment in the activity's
 * container with a back-stack entry, passing along whatever was typed so far. On each view
 * creation it also asks Proxy for the shops shown on the map and writes the total count into the
 * map button's label. The map button itself starts ShopsOnMapActivity.
 */
package com.pelsavik.redeem.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.activity.ShopsOnMapActivity;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.ShopsOnMap;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.Callback2Values;
import com.pelsavik.redeem.utility.RedeemUtils;
import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The views below are looked up in onViewCreated and stay null until then.
 */
public class LoginFragment extends Fragment {

    private View forgotPasswordButton;
    private View createAccountButton;
    private View loginButton;
    private View loader;
    private EditText emailInput;
    private EditText passwordInput;
    private View shopsOnMapButton;
    private TextView shopsOnMapButtonText;


    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater
                .inflate(
                        R.layout.fragment_login,
                        container,
                        false
                );
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailInput = view.findViewById(R.id.fragment_login_email_input);
        passwordInput = view.findViewById(R.id.fragment_login_password_input);
        loginButton = view.findViewById(R.id.fragment_login_login_button);
        forgotPasswordButton = view.findViewById(R.id.fragment_login_forgot_password_button);
        shopsOnMapButton = view.findViewById(R.id.fragment_login_shops_on_map_button);
        shopsOnMapButtonText = view.findViewById(R.id.fragment_login_shops_on_map_button_text);
        createAccountButton = view.findViewById(R.id.fragment_login_create_account_button);
        loader = view.findViewById(R.id.fragment_login_loader);

        final LoginFragment me = this;

        // Lets the keyboard submit the form from the password field by reusing the login button's
        // click handler.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter key (on key down) and the keyboard's Done action trigger
                // the login button. Returning false leaves the event unconsumed, so the editor
                // still runs its default action.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {

                    // performClick runs the same listener as a tap, so keyboard and button
                    // submissions go through a single login path.
                    if (me.loginButton != null) {
                        me.loginButton.performClick();
                    }
                }

                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                me.login();
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                me.showForgotPasswordFragment();
            }
        });

        shopsOnMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the map as a separate activity, not as a fragment on this back stack.
                Intent shopsOnMapIntent = new Intent(me.getContext(), ShopsOnMapActivity.class);
                me.startActivity(shopsOnMapIntent);
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                me.showRegistrationFragment();
            }
        });

        // Runs every time the view is created, so the label is refreshed whenever the user comes
        // back to this screen.
        this.getShopsForMap();
    }

    private void getShopsForMap() {
        final LoginFragment me = this;
        // Only the total count is used. The list of shops in the callback is ignored here.
        Proxy.getShopsForMap(this, new Callback2Values<ArrayList<ShopsOnMap>, Integer>() {
            public void call(final ArrayList<ShopsOnMap> shopsForMap, final Integer totalShopsCount) {

                // The callback may arrive after the user has left. Without an activity there is
                // nothing to post to.
                if (!me.isAdded() || me.getActivity() == null) {
                    return;
                }

                me.getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        // Checked again because the fragment can detach before the posted Runnable
                        // runs.
                        if (!me.isAdded() || me.getActivity() == null) {
                            return;
                        }

                        // With a null count, the button keeps the label from its layout. Otherwise
                        // the count is passed as the single argument of the format resource.
                        if (totalShopsCount != null) {
                            me.shopsOnMapButtonText.setText(
                                    String.format(
                                            me.getString(R.string.more_than_total_shops_format),
                                            totalShopsCount
                                    )
                            );
                        }
                    }
                });
            }
        });
    }

    private void login() {
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Both fields are required. If either is empty, the method returns quietly without showing
        // the loader or contacting the server.
        if (email.isEmpty() || password.isEmpty()) {
            return;
        }

        loader.setVisibility(View.VISIBLE);

        final LoginFragment me = this;
        try {
            // The loader stays visible until the callback either navigates away or hides it.
            Proxy.loginWithEmailAndPassword(
                    me,
                    email,
                    password,
                    new Callback<User>() {
                        public void call(User user) {

                            if (!me.isAdded() || me.getActivity() == null) {
                                return;
                            }

                            // A non-null user means the login succeeded and the main activity is
                            // shown. A null user is treated as bad credentials.
                            if (user != null) {
                                RedeemUtils.showMainActivity(me);
                            } else {
                                Utils.hideLoaderAndShowToast(
                                        me,
                                        me.loader,
                                        me.getString(R.string.user_not_found)
                                );
                            }
                        }
                    }
            );
        } catch (JSONException e) {
            Utils.logError(
                    this.getClass().getSimpleName(),
                    e.getMessage(),
                    e
            );
            // This hides the loader when the request could not be built, so the form becomes
            // usable again.
            loader.setVisibility(View.GONE);
        }
    }

    private void showForgotPasswordFragment() {
        // Hides the keyboard before the screen slides away, so it does not stay open over the next
        // fragment.
        Utils.hideKeyboard(getActivity());
        if (getFragmentManager() != null) {
            ForgotPasswordFragment fragment = new ForgotPasswordFragment();
            // Carries the typed email over. ForgotPasswordFragment stores it until its own view
            // exists.
            fragment.setEmail(emailInput.getText().toString());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Enter/exit animations for going forward, and reversed ones for popping back, so Back
            // slides in the other direction.
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
            );
            // Replaces this fragment and adds the change to the back stack. Back, or the reset
            // screen's popBackStack, then restores the login form.
            transaction.replace(R.id.activity_with_fragment_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void showRegistrationFragment() {
        Utils.hideKeyboard(getActivity());
        if (getFragmentManager() != null) {
            RegistrationFragment fragment = new RegistrationFragment();
            // Both typed values are handed over so the registration form can start prefilled.
            fragment.setParams(emailInput.getText().toString(), passwordInput.getText().toString());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
            );
            transaction.replace(R.id.activity_with_fragment_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
