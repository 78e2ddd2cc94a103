/*
 * Lets the user ask the server to send a password-reset email. LoginFragment may call setEmail
 * right after constructing this fragment, before any view exists. So the email is kept in a field,
 * and populateViews copies it into the input only once onViewCreated has found the views. The
 * confirm button runs resetPassword, which posts {"email": ...} through Proxy.resetPassword and
 * shows a loader. The callback hides the loader on the UI thread. It then either shows a success
 * modal whose action pops this screen off the back stack, or shows an error toast.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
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

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.utility.Callback2Values;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment {

    private View confirmButton;
    private View loader;
    private EditText emailInput;

    /**
     * Email to prefill; it can arrive before the view is created, so it waits here until
     * populateViews can apply it.
     */
    private String email = null;

    /**
     * Null until the end of onViewCreated. While it is null, emailInput has not been looked up, so
     * populateViews must not touch it.
     */
    private Boolean onViewCreatedEnded = null;

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater
                .inflate(
                        R.layout.fragment_forgot_password,
                        container,
                        false
                );
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar myToolbar = view.findViewById(R.id.fragment_forgot_password_toolbar);
        // getActivity() is null when the fragment is not attached. The cast requires the host to
        // be an AppCompatActivity.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // The title is blanked and the home/up button enabled, so the toolbar shows only
                // the back affordance.
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        emailInput = view.findViewById(R.id.fragment_forgot_password_email_input);
        confirmButton = view.findViewById(R.id.fragment_forgot_password_confirm_button);
        loader = view.findViewById(R.id.fragment_forgot_password_loader);

        // Captures the fragment for the anonymous listeners below, where `this` would refer to the
        // listener object.
        final ForgotPasswordFragment me = this;

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                me.resetPassword();
            }
        });

        // Must be set before populateViews, which checks it. This covers the case where setEmail
        // ran before the view existed.
        onViewCreatedEnded = true;

        populateViews();
    }

    private void populateViews() {
        // The email is applied only when the view is ready and the email is non-empty. With email
        // "" or null, whatever is in the field stays.
        if (onViewCreatedEnded != null && email != null && !email.isEmpty()) {
            emailInput.setText(email);
        }
    }

    private void resetPassword() {

        String email = emailInput.getText().toString();

        // A blank email returns before the loader is shown, so nothing visible happens and no
        // request is sent.
        if (email.isEmpty()) {
            return;
        }

        loader.setVisibility(View.VISIBLE);

        try {

            JSONObject jBody = new JSONObject();
            jBody.putOpt("email", emailInput.getText().toString());

            final ForgotPasswordFragment me = this;
            Proxy.resetPassword(
                    this,
                    jBody,
                    new Callback2Values<Integer, JSONObject>() {
                        public void call(final Integer httpCode, final JSONObject json) {

                            // The response can come back after the user has left this screen. A
                            // detached fragment has no activity to post to.
                            if (!me.isAdded() || me.getActivity() == null) {
                                return;
                            }

                            // runOnUiThread makes the view and dialog work below run on the main
                            // thread.
                            me.getActivity().runOnUiThread(new Runnable() {
                                public void run() {

                                    // Checked again because the fragment may detach between
                                    // posting this Runnable and its running.
                                    if (!me.isAdded() || me.getActivity() == null) {
                                        return;
                                    }

                                    me.loader.setVisibility(View.GONE);

                                    // Success needs a 200 or 201 status and a non-empty JSON body.
                                    // For example, 201 with {} has json.length() == 0, so it falls
                                    // through to the error toast.
                                    if (httpCode != null &&
                                            (httpCode == 200 || httpCode == 201) &&
                                            json != null && json.length() > 0) {
                                        String okMessage = me.getString(R.string.forgot_password_ok_message);
                                        Utils.showModal(
                                                me.getActivity(),
                                                me.getString(R.string.forgot_password_ok_title),
                                                okMessage,
                                                new Runnable() {
                                                    public void run() {

                                                        // The modal's action may run much later. Popping a
                                                        // detached, hidden or finishing screen, or popping
                                                        // after the state is saved (which throws
                                                        // IllegalStateException), is avoided by returning.
                                                        if (!me.isAdded() || !me.isVisible() ||
                                                                me.isRemoving() || me.getActivity() == null ||
                                                                me.getActivity().isFinishing() ||
                                                                me.getActivity().isDestroyed() ||
                                                                me.getFragmentManager() == null ||
                                                                me.getFragmentManager().isStateSaved()) {
                                                            return;
                                                        }

                                                        // Removes this screen and returns to the entry below
                                                        // it, which is the login screen when it was opened
                                                        // by LoginFragment with addToBackStack.
                                                        me.getFragmentManager().popBackStack();
                                                    }
                                                }
                                        );
                                        return;
                                    }

                                    // Reached for every other outcome: a null or different status,
                                    // or a null or empty body.
                                    Utils.showToast(me.getActivity(), me.getString(R.string.email_error));
                                }
                            });

                        }
                    }
            );

        } catch (JSONException e) {
            // Only putOpt can throw here. The error is logged, and the loader that was already
            // made visible is left as it is.
            Utils.logError(
                    this.getClass().getSimpleName(),
                    e.getMessage(),
                    e
            );
        }
    }

    /**
     * Can be called before or after the view exists. populateViews applies the value only once the
     * input is available.
     */
    public void setEmail(String email) {
        this.email = email;
        populateViews();
    }
}
