package com.pelsavik.redeem.utility;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.pelsavik.redeem.model.Country;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic static helpers: dialogs and toasts, logging, stored tokens, JSON values, countries and
 * the system screens the app opens. The dialog and toast helpers may be called from any thread;
 * they post to the UI thread themselves.
 */
public class Utils {

    private static final String PREFERENCES_NAME = "redeem_preferences";
    private static final String SESSION_TOKEN_KEY = "session_token";
    private static final String FIREBASE_TOKEN_KEY = "firebase_token";

    // Starts at a random value so ids do not repeat the ones of a previous process run (for
    // example pending notifications). Masked to 16 bits, the largest request code fragments take.
    private static final AtomicInteger uniqueIdCounter = new AtomicInteger(new Random().nextInt(0xFFFF));

    // region Dialogs and toasts

    /**
     * Shows a modal with the message, an optional title and an OK button. The modal cannot be
     * cancelled, so onOk (which may be null) runs whenever it is closed.
     */
    public static void showModal(final Activity activity, final String title, final String message, final Runnable onOk) {
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (onOk != null) onOk.run();
                            }
                        });
                if (title != null) builder.setTitle(title);
                builder.show();
            }
        });
    }

    /**
     * Same as the other overload, without handing out the dialog.
     */
    public static void showAlertDialog(Activity activity, String title, String message, Runnable onPositive, Runnable onNegative, String positiveText, String negativeText) {
        showAlertDialog(activity, title, message, onPositive, onNegative, positiveText, negativeText, null);
    }

    /**
     * Shows a two-button alert that cannot be cancelled, so one of the two Runnables (either may
     * be null) always runs. onShown, if given, receives the dialog on the UI thread once shown.
     */
    public static void showAlertDialog(final Activity activity, final String title, final String message, final Runnable onPositive, final Runnable onNegative, final String positiveText, final String negativeText, final Callback<AlertDialog> onShown) {
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (onPositive != null) onPositive.run();
                            }
                        })
                        .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (onNegative != null) onNegative.run();
                            }
                        })
                        .show();

                if (onShown != null) onShown.call(alertDialog);
            }
        });
    }

    /**
     * Shows view in a dialog. On the UI thread the dialog is shown at once and returned; from any
     * other thread it is posted and null is returned. With a positive durationMs the dialog
     * dismisses itself after that time and then runs completion (which may be null).
     */
    public static AlertDialog showCustomDialog(final Activity activity, final View view, final int durationMs, final Runnable completion, final boolean cancelable) {
        if (activity == null) return null;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            return buildAndShowCustomDialog(activity, view, durationMs, completion, cancelable);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildAndShowCustomDialog(activity, view, durationMs, completion, cancelable);
            }
        });
        return null;
    }

    private static AlertDialog buildAndShowCustomDialog(final Activity activity, View view, int durationMs, final Runnable completion, boolean cancelable) {
        if (activity.isFinishing()) return null;

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(cancelable)
                .show();

        if (durationMs > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.dismiss();
                    }
                    if (completion != null) completion.run();
                }
            }, durationMs);
        }

        return dialog;
    }

    public static void showToast(final Activity activity, final String text) {
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hides the loader and shows the toast, on the UI thread. Does nothing once the fragment has
     * left its activity.
     */
    public static void hideLoaderAndShowToast(Fragment fragment, final View loader, final String text) {
        final Activity activity = fragment.getActivity();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loader != null) loader.setVisibility(View.GONE);
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a date picker on the given date (today when null) and passes the picked date to the
     * callback as a new Calendar keeping the time of day of the given one.
     */
    public static void showDatePicker(Context context, Calendar date, final Callback<Calendar> callback) {
        final Calendar initialDate = date != null ? (Calendar) date.clone() : Calendar.getInstance();

        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar pickedDate = (Calendar) initialDate.clone();
                pickedDate.set(year, month, dayOfMonth);
                if (callback != null) callback.call(pickedDate);
            }
        }, initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;

        View focusedView = activity.getCurrentFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focusedView != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    public static void vibrate(Context context, int durationMs) {
        if (context == null) return;

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(durationMs);
        }
    }

    // endregion

    // region Other screens

    public static void showWifiSettings(Activity activity) {
        if (activity == null) return;

        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void openExternalBrowser(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) return;

        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Offers the text to the apps that can send it, in a chooser with the given title.
     */
    public static void shareText(Activity activity, String title, String text) {
        if (activity == null) return;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(sendIntent, title));
    }

    /**
     * Opens the Google Places autocomplete overlay. The picked Place carries the fields
     * CreateShopFragment reads: address, address components and coordinates.
     */
    public static void startPlaceAutocompleteActivity(Fragment fragment, int requestCode) {
        List<Place.Field> fields = Arrays.asList(Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG);
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(fragment.getContext());
        fragment.startActivityForResult(intent, requestCode);
    }

    // endregion

    // region Countries

    /**
     * All ISO countries, named in the device language and sorted by name, each with its ISO 3166
     * alpha-3 code.
     */
    public static ArrayList<Country> loadRightCountriesList(Context context) {
        final Locale deviceLocale = getDeviceLocale(context);
        ArrayList<Country> countries = new ArrayList<>();

        for (String isoCountry : Locale.getISOCountries()) {
            Locale countryLocale = new Locale("", isoCountry);
            String iso3Code = getISO3Country(countryLocale);
            if (iso3Code != null) {
                countries.add(new Country(countryLocale.getDisplayCountry(deviceLocale), iso3Code));
            }
        }

        final Collator collator = Collator.getInstance(deviceLocale);
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country first, Country second) {
                return collator.compare(first.getName(), second.getName());
            }
        });

        return countries;
    }

    /**
     * The device-language name of the country with that ISO 3166 alpha-3 code, or null when the
     * code is null or unknown.
     */
    public static String getCountryNameFromISO3Code(Context context, String iso3Code) {
        if (iso3Code == null || iso3Code.isEmpty()) return null;

        for (String isoCountry : Locale.getISOCountries()) {
            Locale countryLocale = new Locale("", isoCountry);
            if (iso3Code.equalsIgnoreCase(getISO3Country(countryLocale))) {
                return countryLocale.getDisplayCountry(getDeviceLocale(context));
            }
        }

        return null;
    }

    private static Locale getDeviceLocale(Context context) {
        return context != null ? ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0) : Locale.getDefault();
    }

    // Null for the few regions that have no three-letter code.
    private static String getISO3Country(Locale countryLocale) {
        try {
            String iso3Code = countryLocale.getISO3Country();
            return iso3Code.isEmpty() ? null : iso3Code;
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    // endregion

    // region Values

    /**
     * Null for null and for "null", the text optString gives for a JSON null; otherwise the value.
     */
    public static String returnIfNotNull(String value) {
        return value == null || value.equals("null") ? null : value;
    }

    /**
     * The ISO 8601 date stored under key, or null when it is missing, null, empty or unparsable.
     */
    public static Date getLocalizedDateFromJson(JSONObject json, String key) {
        String value = returnIfNotNull(json.optString(key));
        if (value == null || value.isEmpty()) return null;

        try {
            return ISO8601Date.toCalendar(value).getTime();
        } catch (ParseException ex) {
            logError("Utils - getLocalizedDateFromJson", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of text, always 32 characters.
     */
    public static String MD5Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException ex) {
            // Every Android and Java runtime provides MD5.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * An id in 1..0xFFFF, different on each call until the counter wraps.
     */
    public static int getUniqueId() {
        return (uniqueIdCounter.incrementAndGet() & 0x7FFFFFFF) % 0xFFFF + 1;
    }

    public static boolean connectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // endregion

    // region Stored tokens

    public static void saveSessionToken(Context context, String sessionToken) {
        getPreferences(context).edit().putString(SESSION_TOKEN_KEY, sessionToken).apply();
    }

    public static String readSessionToken(Context context) {
        return getPreferences(context).getString(SESSION_TOKEN_KEY, null);
    }

    public static void destroySessionToken(Context context) {
        getPreferences(context).edit().remove(SESSION_TOKEN_KEY).apply();
    }

    public static void saveFirebaseToken(Context context, String firebaseToken) {
        getPreferences(context).edit().putString(FIREBASE_TOKEN_KEY, firebaseToken).apply();
    }

    public static String readFirebaseToken(Context context) {
        return getPreferences(context).getString(FIREBASE_TOKEN_KEY, null);
    }

    public static void destroyFirebaseToken(Context context) {
        getPreferences(context).edit().remove(FIREBASE_TOKEN_KEY).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // endregion

    // region Logging

    public static void logAssert(String tag, String message) {
        Log.println(Log.ASSERT, tag, message != null ? message : "");
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message != null ? message : "");
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message != null ? message : "", throwable);
    }

    // endregion
}
