/*
 * Static helpers for navigation, dialogs and small lookups. Navigation either starts MainActivity
 * and finishes the current activity, or swaps a LoginFragment into a container.
 * showAlertWithWebView builds an alert around a WebView that loads a URL and logs load and
 * certificate errors. It can also show accept and refuse buttons that dismiss the dialog before
 * running their callback. The success-dialog helpers all pass a string resource and the success
 * color to showOkDialogWithMessage. The remaining helpers turn a profile type into a localized
 * string, check shared application state for redemptions that need a ticket, and format a share
 * message.
 */
package com.pelsavik.redeem.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.fragment.LoginFragment;
import com.pelsavik.redeem.model.Redemption;
import com.pelsavik.redeem.model.Transaction;
import com.pelsavik.redeem.model.User;

import java.util.ArrayList;
import java.util.HashMap;

public class RedeemUtils {
    /**
     * The fragment must be attached, since getActivity() is used without a null check. Finishing
     * the calling activity keeps Back from returning to it.
     */
    public static void showMainActivity(Fragment currentFragment) {
        Intent mainActivityIntent = new Intent(currentFragment.getActivity(), MainActivity.class);
        currentFragment.startActivity(mainActivityIntent);
        currentFragment.getActivity().finish();
    }

    /**
     * Does nothing when the fragment or its fragment manager is null. commitAllowingStateLoss lets
     * the replace go through even after the activity state was saved, but then the change can be
     * lost if the activity is restored.
     */
    public static void showLoginFragment(Fragment currentFragment, int containerId) {
        if (currentFragment != null && currentFragment.getFragmentManager() != null) {
            Fragment newFragment = new LoginFragment();
            FragmentTransaction transaction = currentFragment.getFragmentManager().beginTransaction();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            transaction.replace(containerId, newFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Overload that always shows the accept and refuse buttons.
     */
    public static void showAlertWithWebView(final Activity activity, final String url, final Runnable yesCallback, final Runnable noCallback) {
        showAlertWithWebView(activity, url, yesCallback, noCallback, true);
    }

    /**
     * The dialog is created before the listeners are wired, so the button handlers can capture the
     * final alert and dismiss it. Either callback may be null.
     */
    public static void showAlertWithWebView(final Activity activity, final String url, final Runnable yesCallback, final Runnable noCallback, boolean showOptionButtons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_with_webview, null, false);
        builder.setView(layout);
        final AlertDialog alert = builder.create();

        WebView webView = layout.findViewById(R.id.dialog_with_webview_webview);
        final View buttonsContainer = layout.findViewById(R.id.dialog_with_webview_buttons_container);
        TextView acceptButton = layout.findViewById(R.id.dialog_with_webview_accept_button);
        TextView refuseButton = layout.findViewById(R.id.dialog_with_webview_refuse_button);

        webView.setBackgroundColor(ContextCompat.getColor(activity, R.color.mainBackgroundColor));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Stays empty for primary error codes not listed in the switch, so the log then
                // carries an empty message.
                String errorMessage = "";

                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        errorMessage = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        errorMessage = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errorMessage = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        errorMessage = "The certificate authority is not trusted.";
                        break;
                }

                Utils.logAssert("RedeemUtils - showAlertWithWebView", errorMessage);
            }

            // Newer callback form that carries request and error objects. Like the older overload
            // below, it reduces the error to a URI and a description and passes them to
            // handleError.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                Uri remoteUri = request.getUrl();

                handleError(view, error.getErrorCode(), error.getDescription().toString(), remoteUri);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The failing URL string is parsed into a Uri so both overloads hand handleError
                // the same type.
                Uri uri = Uri.parse(failingUrl);

                handleError(view, errorCode, description, uri);
            }

            // Only logs the failing URL and the description. The dialog stays open and its content
            // is left as the WebView shows it.
            private void handleError(WebView view, int errorCode, String description, Uri failingUrl) {
                Utils.logAssert("RedeemUtils - showAlertWithWebView", String.format("Url: %1$s, error: %2$s", failingUrl.toString(), description));
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(url);

        // With the buttons hidden, neither callback is ever run from this dialog.
        if (showOptionButtons) {
            buttonsContainer.setVisibility(View.VISIBLE);

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the callback runs. A null callback just
                    // closes the dialog.
                    alert.dismiss();

                    if (yesCallback != null) {
                        yesCallback.run();
                    }
                }
            });

            refuseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();

                    if (noCallback != null) {
                        noCallback.run();
                    }
                }
            });
        } else {
            buttonsContainer.setVisibility(View.GONE);
        }

        alert.show();
    }

    /**
     * The success dialogs below differ only in their message string. All of them use the success
     * color, and the release variant passes no completion.
     */
    public static void showTransactionCompletedSuccessfullyDialog(final Activity activity, Runnable completion) {
        showOkDialogWithMessage(activity, completion, activity.getString(R.string.transaction_completed_successfully), R.color.successColor);
    }

    public static void showCouponActivatedSuccessfullyDialog(final FragmentActivity activity, Runnable completion) {
        showOkDialogWithMessage(activity, completion, activity.getString(R.string.coupon_activated_successfully), R.color.successColor);
    }

    public static void showCouponDeactivatedSuccessfullyDialog(final FragmentActivity activity, Runnable completion) {
        showOkDialogWithMessage(activity, completion, activity.getString(R.string.coupon_deactivated_successfully), R.color.successColor);
    }

    public static void showProductAssignedSuccessfullyDialog(final FragmentActivity activity, Runnable completion) {
        showOkDialogWithMessage(activity, completion, activity.getString(R.string.product_assigned_successfully), R.color.successColor);
    }

    public static void showReleaseActivatedSuccessfullyDialog(final FragmentActivity activity) {
        showOkDialogWithMessage(activity, null, activity.getString(R.string.release_activated_successfully), R.color.successColor);
    }

    public static void showFieldEditedSuccessfullyDialog(final FragmentActivity activity, Runnable completion) {
        showOkDialogWithMessage(activity, completion, activity.getString(R.string.field_edited_successfully), R.color.successColor);
    }

    /**
     * flagColor is a color resource ID, not a color value. A value of 0 or less skips tinting and
     * keeps the flag's own color. A null or empty message leaves the layout's default text. The
     * finished layout, the completion and the fixed value 1800 are then passed to
     * Utils.showCustomDialog.
     */
    private static void showOkDialogWithMessage(final Activity activity, Runnable completion, String message, int flagColor) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_result_ok, null, false);

        ImageView flagImageView = layout.findViewById(R.id.dialog_result_ok_flag);
        TextView messageTextView = layout.findViewById(R.id.dialog_result_ok_message);

        if (flagColor > 0) {
            flagImageView.setColorFilter(ContextCompat.getColor(activity, flagColor), PorterDuff.Mode.SRC_IN);
        }

        if (message != null && !message.isEmpty()) {
            messageTextView.setText(message);
        }

        Utils.showCustomDialog(activity, layout, 1800, completion, false);
    }

    /**
     * Looks for a string resource whose name equals the profile type's toString() in the app
     * package. getIdentifier returns 0 when nothing matches, and that gives the empty-string
     * result. A null user or a null profile type also returns the empty string.
     */
    public static String getProfileTypeStringForUser(Context context, User user) {
        if (user != null && user.getProfileType() != null) {
            int profileTypeId = context.getResources().getIdentifier(user.getProfileType().toString(), "string", context.getApplicationContext().getPackageName());

            if (profileTypeId > 0) {
                return context.getString(profileTypeId);
            }
        }

        return "";
    }

    /**
     * Reads the transaction-to-redemptions map from the MainApplication singleton; the lookup
     * relies on Transaction's equals and hashCode. Returns true at the first redemption whose
     * coupon reports requiresTicket(). Redemptions with a null coupon are skipped. A missing map,
     * a missing key, or a null or empty list all give false.
     */
    public static boolean transactionRequiresBill(Transaction transaction) {
        HashMap<Transaction, ArrayList<Redemption>> transactionRedemptionsMap = MainApplication.getInstance().getTransactionRedemptionsMap();

        if (transactionRedemptionsMap != null && transactionRedemptionsMap.containsKey(transaction)) {
            ArrayList<Redemption> redemptions = transactionRedemptionsMap.get(transaction);

            if (redemptions != null) {
                for (Redemption redemption : redemptions) {
                    if (redemption.getCoupon() != null && redemption.getCoupon().requiresTicket()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Fills the share_credentials_message_format resource with name and pin, in that order. No
     * Locale is passed, so the default locale applies.
     */
    public static String buildShareCredentialsMessage(Context context, String name, String pin) {
        return String.format(context.getString(R.string.share_credentials_message_format), name, pin);
    }
}
