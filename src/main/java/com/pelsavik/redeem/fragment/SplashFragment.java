/*
 * Runs the startup checks in order: network availability, then the latest app release, then any
 * stored session. onResume starts the chain; when offline, a dialog offers a retry button and a
 * Wi-Fi settings shortcut. When online, Proxy.getLatestAppRelease either leads to a blocking
 * update prompt or to readSessionTokenAndShowMainActivityIfPossible, which hands off to the main
 * activity or the login fragment. Network callbacks are posted to the UI thread and check the
 * fragment's attachment both before and after posting. The two dialog fields are shared between
 * the lifecycle methods and the dialog callbacks, so each path can dismiss them.
 */
package com.pelsavik.redeem.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.AppRelease;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.RedeemUtils;
import com.pelsavik.redeem.utility.Utils;

public class SplashFragment extends Fragment {

    /**
     * Opened by openPlayStoreOnRedeemAppDetail when the user accepts the update prompt.
     */
    private static final String DEFAULT_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.pelsavik.redeem";

    /**
     * Offline prompt. onResume and the retry button read it to dismiss the current dialog before
     * checking again, and set it to null once it is dismissed.
     */
    private AlertDialog noConnectionErrorDialog;
    /**
     * Set by the showAlertDialog callback and cleared in onPause.
     */
    private AlertDialog updateAppAlertDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar is hidden only when the host is an AppCompatActivity that has one; any
        // other host leaves it untouched.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
        }
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The update prompt is dropped whenever the fragment pauses, for example while the store
        // is open. The next onResume runs the check again and shows a fresh prompt if the release
        // is still newer.
        if (updateAppAlertDialog != null && updateAppAlertDialog.isShowing()) {
            updateAppAlertDialog.dismiss();
            updateAppAlertDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning online with the offline dialog still up, e.g. back from Wi-Fi settings,
        // dismisses it and goes straight to the update check. Every other resume, including the
        // first one, goes through the full connection check.
        if (
            noConnectionErrorDialog != null &&
            noConnectionErrorDialog.isShowing() &&
            Utils.connectionAvailable(getActivity())
        ) {
            noConnectionErrorDialog.dismiss();
            noConnectionErrorDialog = null;
            checkAppUpdates();
        } else {
            checkConnectionAndTryToLogin();
        }
    }

    private void checkConnectionAndTryToLogin() {
        if (Utils.connectionAvailable(getActivity())) {
            checkAppUpdates();
        } else {
            // A dialog still up from an earlier check, for example on return from Wi-Fi settings,
            // is replaced rather than left under the new one.
            if (noConnectionErrorDialog != null && noConnectionErrorDialog.isShowing()) {
                noConnectionErrorDialog.dismiss();
            }
            // Inflated with no parent because the dialog supplies the window the view is placed
            // in.
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_connection_unavailable, null, false);
            View closeButton = dialogView.findViewById(R.id.dialog_connection_unavailable_close_button);
            View buttonsDivider = dialogView.findViewById(R.id.dialog_connection_unavailable_buttons_divider);
            View wifiSettingsButton = dialogView.findViewById(R.id.dialog_connection_unavailable_wifi_settings_button);
            noConnectionErrorDialog = Utils.showCustomDialog(getActivity(), dialogView, 0, null, false);
            // The close button and its divider are made visible here, whatever their visibility in
            // the layout is.
            closeButton.setVisibility(View.VISIBLE);
            buttonsDivider.setVisibility(View.VISIBLE);
            // Captured so the anonymous listeners can reach this fragment's fields; inside them,
            // this refers to the listener.
            final SplashFragment splashFragment = this;
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (
                        splashFragment.noConnectionErrorDialog != null &&
                        splashFragment.noConnectionErrorDialog.isShowing()
                    ) {
                        splashFragment.noConnectionErrorDialog.dismiss();
                        splashFragment.noConnectionErrorDialog = null;
                    }
                    // Retry: if the connection is still missing, a new offline dialog replaces the
                    // dismissed one.
                    checkConnectionAndTryToLogin();
                }
            });
            wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog stays open. When the user comes back, onResume dismisses it if a
                    // connection is now available.
                    Utils.showWifiSettings(splashFragment.getActivity());
                }
            });
        }
    }

    private void checkAppUpdates() {
        final SplashFragment splashFragment = this;
        // The release result arrives through a callback, and the handling is posted with
        // runOnUiThread before it touches dialogs or fragments.
        Proxy.getLatestAppRelease(new Callback<AppRelease>() {
            @Override
            public void call(final AppRelease appRelease) {
                if (splashFragment.isAdded() && splashFragment.getActivity() != null) {
                    splashFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again inside the runnable because the fragment can be
                            // detached between posting and running.
                            if (splashFragment.isAdded() && splashFragment.getActivity() != null) {
                                // An Android release newer than version 10410 requires an update
                                if (
                                    appRelease != null &&
                                    appRelease.getPlatform() == AppRelease.Platform.ANDROID &&
                                    appRelease.getVersion() > 10410
                                ) {
                                    // Update opens the store. No thanks closes the app, so the
                                    // session check is never reached while a newer Android release
                                    // exists.
                                    Utils.showAlertDialog(
                                        splashFragment.getActivity(),
                                        splashFragment.getString(R.string.new_version_available),
                                        splashFragment.getString(R.string.new_version_available_alert_description),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                splashFragment.openPlayStoreOnRedeemAppDetail();
                                            }
                                        },
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                splashFragment.closeApplication();
                                            }
                                        },
                                        splashFragment.getString(R.string.update),
                                        splashFragment.getString(R.string.no_thanks),
                                        new Callback<AlertDialog>() {
                                            @Override
                                            public void call(AlertDialog alertDialog) {
                                                // Kept so onPause can dismiss it.
                                                splashFragment.updateAppAlertDialog = alertDialog;
                                            }
                                        }
                                    );
                                } else {
                                    // A null release, a release for another platform, or one that
                                    // is not newer all continue to the session check.
                                    splashFragment.readSessionTokenAndShowMainActivityIfPossible();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A stored token is put on MainApplication before the user request is made. Without a token,
     * the login fragment is shown at once and no request is sent.
     */
    private void readSessionTokenAndShowMainActivityIfPossible() {
        String sessionToken = Utils.readSessionToken(getActivity());
        if (sessionToken != null) {
            MainApplication.getInstance().setSessionToken(sessionToken);
            Utils.logAssert(getClass().getSimpleName(), "Session token read");
            final SplashFragment splashFragment = this;
            Proxy.getMyUser(this, true, new Callback<User>() {
                @Override
                public void call(final User user) {
                    if (splashFragment.isAdded() && splashFragment.getActivity() != null) {
                        splashFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (splashFragment.isAdded() && splashFragment.getActivity() != null) {
                                    // A null user leads to login, the same as a missing token; any
                                    // user at all opens the main activity.
                                    if (user != null) {
                                        RedeemUtils.showMainActivity(splashFragment);
                                    } else {
                                        RedeemUtils.showLoginFragment(splashFragment, R.id.activity_with_fragment_container);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } else {
            RedeemUtils.showLoginFragment(this, R.id.activity_with_fragment_container);
        }
    }

    private void openPlayStoreOnRedeemAppDetail() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DEFAULT_PLAY_STORE_URL));
        // NEW_TASK starts the store activity in its own task rather than on top of this one.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }

    /**
     * finishAffinity finishes this activity and the ones below it in the same task that share its
     * affinity. System.exit then ends the process, even when there is no activity to finish.
     */
    private void closeApplication() {
        if (getActivity() != null) {
            getActivity().finishAffinity();
        }
        System.exit(0);
    }
}
