/*
 * Talks to the app's JSON REST server over HttpURLConnection and turns each reply into model
 * objects that it hands to caller callbacks. Every request runs on an AsyncTask pool thread. Most
 * public methods build a URL from REST_URL and call connect, which uses setUpConnection to attach
 * headers, the stored session token and the JSON body. connect then branches on the HTTP status
 * and reads bodies through the getStringResponse and getJSONError helpers. Server errors are
 * flattened into a modal, and a 401 leads to a session-expired modal and then logout; the static
 * isLoggingOut flag links those two paths. Login must store its token in MainApplication before
 * any authenticated call, because setUpConnection reads the token on every request.
 */
package com.pelsavik.redeem.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.AppRelease;
import com.pelsavik.redeem.model.Company;
import com.pelsavik.redeem.model.Coupon;
import com.pelsavik.redeem.model.Device;
import com.pelsavik.redeem.model.Management;
import com.pelsavik.redeem.model.Payment;
import com.pelsavik.redeem.model.Product;
import com.pelsavik.redeem.model.Promo;
import com.pelsavik.redeem.model.Redemption;
import com.pelsavik.redeem.model.RedemptionDetail;
import com.pelsavik.redeem.model.Release;
import com.pelsavik.redeem.model.Shop;
import com.pelsavik.redeem.model.ShopCategory;
import com.pelsavik.redeem.model.ShopsOnMap;
import com.pelsavik.redeem.model.Transaction;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.Callback2Values;
import com.pelsavik.redeem.utility.Callback3Values;
import com.pelsavik.redeem.utility.MultiPartUtility;
import com.pelsavik.redeem.utility.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Proxy {

    /**
     * Wire-level names for the server. These are the three API path segments appended to REST_URL,
     * the JSON keys of the device registration body, and the keys that list replies use: count and
     * next for paging, and results, payments and zones for the items.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String
        REST_API_V1_PATH = "/api/v1",
        REST_API_V2_PATH = "/v2",
        REST_API_V3_PATH = "/v3",
        NAME_KEY_FOR_DEVICE_PARAMS = "name",
        REGISTRATION_ID_KEY_FOR_DEVICE_PARAMS = "registration_id",
        DEVICE_ID_KEY_FOR_DEVICE_PARAMS = "device_id",
        CLOUD_MESSAGE_TYPE_KEY_FOR_DEVICE_PARAMS = "cloud_message_type",
        CLOUD_MESSAGE_TYPE_VALUE_FOR_DEVICE_PARAMS = "FCM",
        COUNT_KEY = "count",
        NEXT_KEY = "next",
        RESULTS_KEY = "results",
        PAYMENTS_KEY = "payments",
        ZONES_KEY = "zones";

    /**
     * Public JSON keys that callers use when building request bodies for login, registration,
     * redemptions, coupon activation, and shop and operator creation. TOKEN_KEY is the key under
     * which the login reply carries the session token. The "password" and "password2" values here
     * are also the keys maskSecrets hides in logs.
     */
    public static final String
        USERNAME_KEY_FOR_GET_TOKEN_PARAMS = "username",
        PASSWORD_KEY_FOR_GET_TOKEN_PARAMS = "password",
        PASSWORD_KEY_FOR_REGISTRATION_PARAMS = "password",
        PASSWORD2_KEY_FOR_REGISTRATION_PARAMS = "password2",
        PRIVACY_POLICY_KEY_FOR_REGISTRATION_PARAMS = "accept_privacy_policy",
        TERMS_AND_CONDITIONS_KEY_FOR_REGISTRATION_PARAMS = "accept_terms_and_conditions",
        COUPON_KEY_FOR_CREATE_REDEMPTION_PARAMS = "coupon",
        TRANSACTION_KEY_FOR_REDEEM_REDEMPTION_PARAMS = "transaction",
        COUPON_KEY_FOR_ACTIVATE_CODE_PARAMS = "coupon",
        CATEGORY_IDS_KEY_FOR_CREATE_NEW_SHOP_PARAMS = "category_ids",
        NAME_KEY_FOR_CREATE_NEW_OPERATOR_PARAMS = "name",
        SHOP_ID_KEY_FOR_CREATE_NEW_OPERATOR_PARAMS = "shop_id",
        TOKEN_KEY = "token";

    /**
     * HTTP verbs. toString returns the exact text passed to setRequestMethod and printed in the
     * request log.
     */
    public enum RequestMethod {
        GET ("GET"),
        POST ("POST"),
        DELETE ("DELETE"),
        PUT ("PUT"),
        PATCH ("PATCH");

        private final String text;

        RequestMethod(String s) {
            text = s;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Period names whose toString gives a lowercase text form, e.g. THIS_MONTH gives "thismonth".
     */
    @SuppressWarnings("UnusedDeclaration")
    public enum RedemptionsPeriod {
        TODAY ("today"),
        THIS_MONTH ("thismonth"),
        LAST_MONTH ("lastmonth");

        private final String text;

        RedemptionsPeriod(String s) {
            text = s;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Becomes true when a 401 opens the session-expired modal and is cleared only after logout's
     * reply has been handled. While it is true, further 401 replies skip the modal and reach their
     * callbacks with a null body, so a burst of failing requests shows one modal and runs one
     * logout.
     */
    private static boolean isLoggingOut;

    /**
     * Has no trailing slash; every path appended to it starts with "/". The system property
     * redeem.rest.url, when set, points the app at another server.
     */
    private static final String REST_URL = System.getProperty("redeem.rest.url", "https://api.redeem.example");

    /**
     * Base for version 1 endpoints, used only by the device registration URL. The V2 base serves
     * only the payments URL, and the V3 base serves the redemption summary and detail URLs.
     */
    private static final String BASE_V1_URL = REST_URL + REST_API_V1_PATH;

    private static final String BASE_V2_URL = REST_URL + REST_API_V2_PATH;

    private static final String BASE_V3_URL = REST_URL + REST_API_V3_PATH;

    /**
     * Shortest overload. Passing no body makes setUpConnection disable output and send a bare
     * request.
     */
    private static void connect(final FragmentActivity activity, final String connectionName, final String url, final Proxy.RequestMethod requestMethod, final Callback2Values<Integer, JSONObject> callback) {
        connect(activity, connectionName, url, requestMethod, null, callback);
    }

    private static void connect(final FragmentActivity activity, final String connectionName, final String url, final Proxy.RequestMethod requestMethod, final JSONObject postParams, final Callback2Values<Integer, JSONObject> callback) {
        connect(activity, connectionName, url, requestMethod, postParams, false, callback);
    }

    /**
     * The overload chain ends in the full connect with checkSessionExpired set to true. Every
     * caller therefore gets session-expired handling on a 401, except login, registration and
     * password reset, which call the full form with false.
     */
    private static void connect(final FragmentActivity activity, final String connectionName, final String urlString, final Proxy.RequestMethod requestMethod, final JSONObject postParams, final boolean showLoading, final Callback2Values<Integer, JSONObject> callback) {
        connect(activity, connectionName, urlString, requestMethod, postParams, showLoading, true, callback);
    }

    /**
     * Runs one request on an AsyncTask pool thread and calls the callback with (status, body) on
     * that same thread. A 204 gives an empty JSONObject, and 200/201 give the parsed body.
     * 400/403/500 give the server's error object, or null if it is empty, after its messages are
     * shown when the activity allows. A 401 either starts the session-expired flow or gives null,
     * and any other status gives null. An IOException or JSONException gives (null, null). A null
     * activity turns off both the error dialog and the session-expired flow.
     */
    private static void connect(final FragmentActivity activity, final String connectionName, final String urlString, final Proxy.RequestMethod requestMethod, final JSONObject postParams, final boolean showLoading, final boolean checkSessionExpired, final Callback2Values<Integer, JSONObject> callback) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    // Building the connection also sends the body, so a failed write lands in the
                    // catch below like any other network error.
                    HttpURLConnection urlConnection = setUpConnection(urlString, requestMethod, postParams);

                    urlConnection.connect();

                    // getResponseCode blocks until the status line arrives, bounded by the 60
                    // second timeouts set in setUpConnection.
                    final int code = urlConnection.getResponseCode();

                    // Logs the method, URL and status. When there is a non-empty body, it also
                    // logs a copy indented by four spaces with the password fields replaced by
                    // stars; the postParams object itself is left unchanged.
                    Utils.logAssert("Proxy - " + connectionName, String.format(Locale.getDefault(), "%1$s %2$s - %3$d\n%4$s\n ", requestMethod.toString(), urlString, code, postParams != null && postParams.length() > 0 ? "\n" + maskSecrets(postParams).toString(4) : ""));

                    switch (code) {
                        case 204: {
                            // A 204 carries no body, so an empty object is passed. Most callers
                            // below accept only 200 and 201 and count this as a failure;
                            // validateProduct counts it as a success.
                            if (callback != null) callback.call(code, new JSONObject());
                        } break;

                        case 200:
                        case 201: {
                            // Reads the whole body and disconnects. The text ends with a newline
                            // because getStringResponse appends one per line, and the JSON parsers
                            // ignore it.
                            String jsonResponseString = getStringResponse(urlConnection);


                            JSONObject jsonObject = new JSONObject();
                            try {
                                // An object reply is used as is. An array reply makes the
                                // JSONObject constructor throw, and the catch reparses it as a
                                // JSONArray stored under "results". For example, [{...},{...}]
                                // reaches callers as {"results":[{...},{...}]}, so the list
                                // methods read it like a paged reply. A body that is neither,
                                // including an empty one, throws again and ends in the outer catch
                                // with (null, null).
                                jsonObject = new JSONObject(jsonResponseString);
                            }catch (JSONException ex){
                                // A top-level array response is wrapped under the results key
                                JSONArray responseArray = new JSONArray(jsonResponseString);
                                jsonObject.putOpt(RESULTS_KEY,responseArray);
                            }

                            if (callback != null) callback.call(code, jsonObject);
                        } break;

                        case 400:
                        case 403:
                        case 500: {
                            // The error body must be a JSON object. A non-JSON body throws here,
                            // and the caller then gets (null, null) from the outer catch with no
                            // dialog.
                            JSONObject jsonError = getJSONError(urlConnection);

                            Utils.logAssert("Proxy - " + connectionName, String.format(Locale.getDefault(), "HTTP Code: %1$d - %2$s", code, jsonError.toString()));

                            // The dialog is skipped when the activity is finishing or destroyed,
                            // or when its fragment manager has already saved state. Requests made
                            // without an activity never show it.
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && activity.getSupportFragmentManager() != null && !activity.getSupportFragmentManager().isStateSaved())
                                showServerErrorModal(activity, jsonError);

                            // An empty error object becomes null, so callers can test the second
                            // value for null to learn whether the server gave any details.
                            if (callback != null) callback.call(code, jsonError != null && jsonError.length() > 0 ? jsonError : null);
                        } break;

                        case 401: {
                            // The session-expired flow runs only when three things hold: the
                            // request asked for it, an activity can show the modal, and no logout
                            // is already under way. In that branch the callback is never called,
                            // and the modal's logout takes over. Otherwise the connection is
                            // closed and the callback gets (401, null); login, registration and
                            // password reset always take this path because they pass false.
                            if (checkSessionExpired && activity != null && !activity.isFinishing() && !activity.isDestroyed() && activity.getSupportFragmentManager() != null && !activity.getSupportFragmentManager().isStateSaved() && !isLoggingOut)
                                sessionHasExpired(activity, urlConnection);
                            else {
                                urlConnection.disconnect();
                                if (callback != null) callback.call(code, null);
                            }
                        } break;

                        default: {
                            urlConnection.disconnect();
                            if (callback != null) callback.call(code, null);
                        }
                    }

                } catch (IOException | JSONException ex) {
                    // Only exceptions that carry a message are logged. The callback is called in
                    // every case, and its null status separates transport or parse failures from
                    // HTTP errors.
                    if (ex.getLocalizedMessage() != null && !ex.getMessage().isEmpty())
                        Utils.logError("Proxy - connect", ex.getMessage(), ex);

                    if (callback != null) callback.call(null, null);
                }
            }
        });
    }

    // Copy of the params with password values hidden, for logging
    private static JSONObject maskSecrets(final JSONObject params) throws JSONException {
        // Makes a deep copy by serialising and reparsing, so replacing values cannot change the
        // body that is actually sent. Only the top-level "password" and "password2" keys are
        // masked. The login and registration password keys share the text "password", so one entry
        // covers both.
        JSONObject masked = new JSONObject(params.toString());
        for (String key : new String[]{PASSWORD_KEY_FOR_GET_TOKEN_PARAMS, PASSWORD2_KEY_FOR_REGISTRATION_PARAMS}) {
            if (masked.has(key)) masked.put(key, "***");
        }
        return masked;
    }

    /**
     * Opens and configures a connection without reading anything. It sets JSON accept and
     * content-type headers and the device locale as a language tag, such as "de-DE". It also adds
     * "Authorization: token <value>" whenever MainApplication holds a non-empty session token. A
     * non-null postParams is written as UTF-8 JSON text; getOutputStream opens the connection, so
     * the callers' later connect() has no further effect. A null postParams sends no body, while
     * an empty object sends "{}".
     */
    private static HttpURLConnection setUpConnection(final String urlString, final Proxy.RequestMethod requestMethod, final JSONObject postParams) throws IOException {
        HttpURLConnection urlConnection;
        URL url = new URL(urlString);

        // The cast to HttpsURLConnection only narrows the static type. URL.openConnection has
        // already picked the class from the scheme, and both branches are then used the same way.
        if (urlString.toLowerCase().startsWith("https"))
            urlConnection = (HttpsURLConnection) url.openConnection();
        else
            urlConnection = (HttpURLConnection) url.openConnection();

        // Both the connect and the read timeout are 60000 ms, so a stalled server surfaces as an
        // IOException after one minute in either phase.
        urlConnection.setReadTimeout(60000);
        urlConnection.setConnectTimeout(60000);
        urlConnection.setRequestMethod(requestMethod.toString());
        urlConnection.setRequestProperty("accept", "application/json");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());

        // The token is read on every request, so a token stored by login or cleared by logout
        // takes effect for the very next call.
        String sessionToken = MainApplication.getInstance().getSessionToken();
        if (sessionToken != null && !sessionToken.isEmpty())
            urlConnection.setRequestProperty("Authorization",
                String.format("token %1$s",
                    sessionToken
                )
            );

        if (postParams != null) {
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postParams.toString());
            writer.flush();
            writer.close();
            os.close();
        } else urlConnection.setDoOutput(false);

        return urlConnection;
    }

    /**
     * Starts the forced logout after a 401. It sets isLoggingOut first so that concurrent 401
     * replies skip this path, then closes the connection. It then shows the session-expired modal,
     * whose action calls logout with this activity; logout later clears the flag.
     */
    private static void sessionHasExpired(final FragmentActivity activity, HttpURLConnection urlConnection) {
        isLoggingOut = true;

        urlConnection.disconnect();

        Utils.showModal(activity, null, activity.getString(R.string.session_expired), new Runnable() {
            @Override
            public void run() {
                try {
                    logout(activity, null);
                } catch (JSONException ex) {
                    Utils.logError("Proxy - sessionHasExpired", ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Sends the credentials as {"username": ..., "password": ...}. putOpt leaves out a key whose
     * value is null, so a null argument produces a body without that field.
     */
    public static void loginWithEmailAndPassword(final Fragment fragment, final String username, final String password, final Callback<User> callback) throws JSONException {
        JSONObject postParams = new JSONObject();
        postParams.putOpt(USERNAME_KEY_FOR_GET_TOKEN_PARAMS, username);
        postParams.putOpt(PASSWORD_KEY_FOR_GET_TOKEN_PARAMS, password);

        login(fragment, postParams, callback);
    }

    /**
     * Posts the credentials with checkSessionExpired false, so a rejected login never opens the
     * session-expired modal. On a 200/201 reply that carries a non-empty token, the token is
     * stored before anything else. Both the FCM device registration and the getMyUser call below
     * read it in setUpConnection. The callback receives the User from getMyUser, which is also
     * saved in MainApplication; any other outcome gives null.
     */
    private static void login(final Fragment fragment, final JSONObject postParams, final Callback<User> callback) {
        connect(fragment.getActivity(), "tokenConnection", getTokenUrl(), RequestMethod.POST, postParams, true, false, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                // Counts as failure: a non-success status, a null body, or a reply without
                // "token", for which optString returns "".
                if ((code == null || code != 200 && code != 201) || (jsonObject == null || jsonObject.optString(TOKEN_KEY).isEmpty())) {
                    if (callback != null) callback.call(null);
                } else {
                    String token = jsonObject.optString(TOKEN_KEY); // CONTAINS SESSION TOKEN
                    MainApplication.getInstance().setSessionToken(token);

                    Utils.logAssert("Proxy", "Token received");


                    // The FCM token request runs in parallel with getMyUser. Only when it succeeds
                    // is the token saved and the device registered. The listener is scoped to the
                    // activity, so it is removed once that activity stops.
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnSuccessListener(fragment.getActivity(), new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    String key = instanceIdResult.getToken();
                                    Utils.logAssert(getClass().getSimpleName(), "FCM Token: " + key);

                                    Utils.saveFirebaseToken(fragment.getContext(), key);
                                    registerDevice(fragment.getContext());
                                }
                            });

                    // Passing true stores the fetched user in MainApplication as the logged-in
                    // user.
                    getMyUser(fragment, true, callback);
                }
            }
        });
    }

    /**
     * Does nothing unless the fragment is attached and has an activity, because logout needs the
     * activity to restart the app.
     */
    public static void logout(final Fragment fragment) throws JSONException {
        if (fragment != null && fragment.isAdded() && fragment.getActivity() != null)
            logout(fragment.getActivity(), null);
    }

    /**
     * Posts an empty JSON body to the logout endpoint, then clears local state whatever the reply,
     * even after a failed request. It clears the stored and in-memory session token, the saved FCM
     * token and the Firebase instance id. The app restarts from its launch activity in a fresh
     * task, isLoggingOut is cleared and the callback gets true. All of this is skipped only when
     * activity is null.
     */
    public static void logout(final FragmentActivity activity, final Callback<Boolean> callback) throws JSONException {
        JSONObject postParams = new JSONObject();

        connect(activity, "logoutConnection", getLogoutUrl(), RequestMethod.POST, postParams, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if (activity != null) {
                    Utils.destroySessionToken(activity);

                    MainApplication.getInstance().setSessionToken(null);

                    Intent i = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());

                    if (i != null) {
                        // CLEAR_TASK together with NEW_TASK removes every activity of the current
                        // task, so the user cannot go back into screens of the ended session.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(i);
                    }

                    isLoggingOut = false;

                    // deleteInstanceId is a blocking call. It can run here because connect calls
                    // this callback on its worker thread. A failure is only logged, and the
                    // callback still gets true.
                    Utils.destroyFirebaseToken(activity);
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    }catch (IOException ex){
                        Utils.logError("Proxy - logout", ex.getMessage(), ex);
                    }

                    if (callback != null) callback.call(true);
                }
            }
        });
    }

    /**
     * Creates an account from the email and password, with checkSessionExpired false. On a 200/201
     * reply it drops the stored FCM token and the Firebase instance id, then logs in with the same
     * credentials. That login fetches a fresh FCM token, registers the device, and finally hands
     * its User to the callback. Any failure, including an exception while clearing the instance
     * id, gives null.
     */
    public static void registration(final Fragment fragment, final String email, final String password, final Callback<User> callback) throws JSONException {
        JSONObject postParams = new JSONObject();
        postParams.putOpt("email", email);
        postParams.putOpt(PASSWORD_KEY_FOR_REGISTRATION_PARAMS, password);

        connect(fragment.getActivity(), "registrationConnection", getRegistrationUrl(), RequestMethod.POST, postParams, true, false, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                try {
                    Utils.destroyFirebaseToken(fragment.getActivity());
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    loginWithEmailAndPassword(fragment, email, password, callback);
                } catch (JSONException | IOException ex) {
                    Utils.logError("Proxy - registration", ex.getMessage(), ex);

                    if (callback != null) callback.call(null);
                }
            }
        });
    }

    /**
     * Passes the caller's body and the raw (status, body) pair straight through.
     * checkSessionExpired is false, so a 401 here does not end a session.
     */
    public static void resetPassword(final Fragment fragment, final JSONObject postParams, final Callback2Values<Integer, JSONObject> callback) {
        connect(fragment.getActivity(), "resetPasswordConnection", getResetPasswordUrl(), RequestMethod.POST, postParams, true, false, callback);
    }

    /**
     * Registers the device for push messages. It posts the FCM token, the device id, a display
     * name of the form "<model> ( Android <version> )" and the message type "FCM". It returns at
     * once unless both a session token and a stored FCM token exist, so a call before login does
     * nothing. The request bypasses connect: there is no callback, no dialog and no
     * session-expired handling, and only 400/403/500 error bodies are logged.
     */
    public static void registerDevice(final Context context) {
        String sessionToken = MainApplication.getInstance().getSessionToken();
        final String token = Utils.readFirebaseToken(context);

        if(sessionToken == null || sessionToken.isEmpty() || token == null || token.isEmpty()){
            return;
        }

        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    Device d = MainApplication.getInstance().getDevice();

                    JSONObject postParams = new JSONObject();
                    postParams.putOpt(REGISTRATION_ID_KEY_FOR_DEVICE_PARAMS, token);
                    postParams.putOpt(DEVICE_ID_KEY_FOR_DEVICE_PARAMS, d.getDeviceUid());
                    postParams.putOpt(NAME_KEY_FOR_DEVICE_PARAMS, String.format("%1$s ( Android %2$s )", d.getDeviceModel(), d.getOsVersion()));
                    postParams.putOpt(CLOUD_MESSAGE_TYPE_KEY_FOR_DEVICE_PARAMS, CLOUD_MESSAGE_TYPE_VALUE_FOR_DEVICE_PARAMS);

                    HttpURLConnection urlConnection = setUpConnection(getDeviceUrl(), RequestMethod.POST, postParams);

                    urlConnection.connect();

                    int code = urlConnection.getResponseCode();

                    Utils.logAssert("Proxy - registerDeviceConnection", String.format(Locale.getDefault(), "POST %1$s - %2$d\n%3$s\n ", getDeviceUrl(), code, "\n" + postParams.toString(4)));

                    switch (code) {
                        case 400:
                        case 403:
                        case 500: {
                            JSONObject jsonError = getJSONError(urlConnection);

                            Utils.logAssert("Proxy - registerDeviceConnection", String.format(Locale.getDefault(), "HTTP Code: %1$d - %2$s", code, jsonError.toString()));
                        } break;
                    }

                } catch (IOException | JSONException ex) {
                    if (ex.getMessage() != null && !ex.getMessage().isEmpty())
                        Utils.logError("Proxy - registerDevice", ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Shorthand for getMyUser that does not store the result in MainApplication.
     */
    public static void getMyUser(final Fragment fragment, final Callback<User> callback) {
        getMyUser(fragment, false, callback);
    }

    public static void getMyUser(final Fragment fragment, final boolean saveInApplication, final Callback<User> callback) {
        getUser(fragment, getMyUserUrl(), saveInApplication, callback);
    }

    public static void getUser(final Fragment fragment, final String url, final Callback<User> callback) {
        getUser(fragment, url, false, callback);
    }

    /**
     * Fetches one user from url. On 200/201 it builds a User from the body, stores it in
     * MainApplication when saveInApplication is true, and passes it on. Any other status, or a
     * failed request, gives null.
     */
    public static void getUser(final Fragment fragment, final String url, final boolean saveInApplication, final Callback<User> callback) {
        connect(fragment.getActivity(), "getUserConnection", url, RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                User u = new User(jsonObject);
                if (saveInApplication) MainApplication.getInstance().setUser(u);
                if (callback != null) callback.call(u);
            }
        });
    }

    /**
     * Posts to the transactions collection with no request body. A 200/201 reply becomes a
     * Transaction; anything else gives null.
     */
    public static void createNewTransaction(final Fragment fragment, final Callback<Transaction> callback) {
        connect(fragment.getActivity(), "createNewTransactionConnection", getTransactionsUrl(), RequestMethod.POST, null, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                Transaction t = new Transaction(jsonObject);
                if (callback != null) callback.call(t);
            }
        });
    }

    /**
     * code2check goes into the path as given, e.g. "ABC123" gives ".../coupons/ABC123/". A 200/201
     * reply becomes a Coupon; anything else gives null.
     */
    public static void getCoupon(final Fragment fragment, final String code2check, final Callback<Coupon> callback) {
        connect(fragment.getActivity(), "getCouponConnection", getCouponUrl(code2check), RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                Coupon cp = new Coupon(jsonObject);
                if (callback != null) callback.call(cp);
            }
        });
    }

    /**
     * Sends postParams unchanged to the redemptions collection. A 200/201 reply becomes a
     * Redemption; anything else gives null.
     */
    public static void createNewRedemption(final Fragment fragment, JSONObject postParams, final Callback<Redemption> callback) {
        connect(fragment.getActivity(), "createNewRedemptionConnection", getRedemptionsUrl(), RequestMethod.POST, postParams, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                Redemption rd = new Redemption(jsonObject);
                if (callback != null) callback.call(rd);
            }
        });
    }

    /**
     * Loads one page of a paged list. url is either a first-page URL built by the caller or a next
     * URL returned earlier, so repeated calls walk through the pages. On success the callback gets
     * the items, the total count and the next page URL, which is null on the last page. A failure,
     * or a reply without a results array, gives three nulls.
     */
    public static void getRedemptions(final Fragment fragment, final String url, final Callback3Values<ArrayList<Redemption>, Integer, String> callback) {
        connect(fragment.getActivity(), "redemptionsConnection", url, RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null || jsonObject.optJSONArray(RESULTS_KEY) == null) {
                    if (callback != null) callback.call(null, null, null);
                    return;
                }

                final int count = jsonObject.optInt(COUNT_KEY);

                String tempNextUrl = jsonObject.optString(NEXT_KEY);
                // optString returns "" for a missing key and the text "null" for a JSON null. Both
                // cases become a null next URL, which marks the last page.
                final String nextUrl = tempNextUrl.isEmpty() || tempNextUrl.equalsIgnoreCase("null") ? null : tempNextUrl;

                ArrayList<Redemption> redemptions = Redemption.createList(jsonObject.optJSONArray(RESULTS_KEY));
                if (callback != null) callback.call(redemptions, count, nextUrl);
            }
        });
    }

    /**
     * Same paging contract as getRedemptions, producing RedemptionDetail rows.
     */
    public static void getRedemptionsDetails(final Fragment fragment, final String url, final Callback3Values<ArrayList<RedemptionDetail>, Integer, String> callback) {
        connect(fragment.getActivity(), "redemptionsDetailsConnection", url, RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null || jsonObject.optJSONArray(RESULTS_KEY) == null) {
                    if (callback != null) callback.call(null, null, null);
                    return;
                }

                final int count = jsonObject.optInt(COUNT_KEY);

                String tempNextUrl = jsonObject.optString(NEXT_KEY);
                final String nextUrl = tempNextUrl.isEmpty() || tempNextUrl.equalsIgnoreCase("null") ? null : tempNextUrl;

                ArrayList<RedemptionDetail> redemptionDetails = RedemptionDetail.createList(jsonObject.optJSONArray(RESULTS_KEY));
                if (callback != null) callback.call(redemptionDetails, count, nextUrl);
            }
        });
    }

    /**
     * Sends a PATCH with postParams to url and reports only whether it worked. 200, 201 and 204
     * count as success; everything else, including a failed request, gives false.
     */
    public static void validateProduct(final Fragment fragment, final String url, final JSONObject postParams, final Callback<Boolean> callback) {
        connect(fragment.getActivity(), "confirmTransactionConnection", url, RequestMethod.PATCH, postParams, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if (callback != null) callback.call(code != null && (code == 200 || code == 201 || code == 204));
            }
        });
    }

    /**
     * Posts to ".../transactions/<id>/complete/" without a body. The reply becomes the updated
     * Transaction; otherwise the result is null.
     */
    public static void completeTransaction(final Fragment fragment, final int transactionId, final Callback<Transaction> callback) {
        connect(fragment.getActivity(), "completeTransactionConnection", getCompleteTransactionUrl(transactionId), RequestMethod.POST, null, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                Transaction t = new Transaction(jsonObject);
                if (callback != null) callback.call(t);
            }
        });
    }

    /**
     * Completes a transaction with a multipart upload instead of JSON. When path is not null, the
     * file there is attached as the "bill" part; otherwise the form is sent without it. It runs on
     * its own worker thread and does not go through connect, so no status checks, dialogs or
     * session handling apply. The finished response text is parsed straight into a Transaction,
     * and any IOException or JSONException gives null.
     */
    public static void completeTransactionWithBill(final Fragment fragment, final int transactionId, final String path, final Callback<Transaction> callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MultiPartUtility util = new MultiPartUtility(fragment, getCompleteTransactionUrl(transactionId), RequestMethod.POST);
                    if (path != null) {
                        File fileToUploadTransaction = new File(path);
                        util.addFilePart("bill", fileToUploadTransaction);
                    }

                    String jsonResponseString = util.finish();

                    if (callback != null) callback.call(new Transaction(new JSONObject(jsonResponseString)));
                } catch (IOException | JSONException ex) {
                    if (ex.getMessage() != null && !ex.getMessage().isEmpty())
                        Utils.logError(getClass().getSimpleName(), ex.getMessage(), ex);

                    if (callback != null) callback.call(null);
                }
            }
        });
    }

    /**
     * activate picks the ".../coupons/<code>/activate/" or the ".../deactivate/" endpoint. Both
     * post postParams and turn a 200/201 reply into the updated Coupon; otherwise the result is
     * null.
     */
    public static void activateOrDeactivateCode(final Fragment fragment, final String code2check, JSONObject postParams, final boolean activate, final Callback<Coupon> callback) {
        connect(fragment.getActivity(), "activateOrDeactivateCodeConnection", activate ? getActivateCouponUrl(code2check) : getDeactivateCouponUrl(code2check), RequestMethod.POST, postParams, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                Coupon cpn = new Coupon(jsonObject);
                if (callback != null) callback.call(cpn);
            }
        });
    }

    /**
     * Product list filtered by company, e.g. company 12 gives ".../products/?company=12". Paging
     * works as in getProducts.
     */
    public static void getProductsForCompany(final Fragment fragment, int companyId, final Callback3Values<ArrayList<Product>, Integer, String> callback) {
        getProducts(fragment, getProductsForCompanyUrl(companyId), callback);
    }

    /**
     * Adds an EAN filter to the company filter, e.g. company 12 and EAN "123" give
     * ".../products/?company=12&ean=123".
     */
    public static void getProductsForCompanyAndEan(final Fragment fragment, int companyId, final String ean, final Callback3Values<ArrayList<Product>, Integer, String> callback) {
        getProducts(fragment, getProductsForCompanyAndEanUrl(companyId, ean), callback);
    }

    /**
     * Same paging contract as getRedemptions, producing Product items.
     */
    public static void getProducts(final Fragment fragment, final String url, final Callback3Values<ArrayList<Product>, Integer, String> callback) {
        connect(fragment.getActivity(), "productsConnection", url, RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null || jsonObject.optJSONArray(RESULTS_KEY) == null) {
                    if (callback != null) callback.call(null, null, null);
                    return;
                }

                final int count = jsonObject.optInt(COUNT_KEY);

                String tempNextUrl = jsonObject.optString(NEXT_KEY);
                final String nextUrl = tempNextUrl.isEmpty() || tempNextUrl.equalsIgnoreCase("null") ? null : tempNextUrl;

                ArrayList<Product> products = Product.createList(jsonObject.optJSONArray(RESULTS_KEY));
                if (callback != null) callback.call(products, count, nextUrl);
            }
        });
    }

    /**
     * Unpaged list: only the results array is read, and count and next are ignored. A missing
     * results array counts as failure and gives null.
     */
    public static void getCompanies(final Fragment fragment, final Callback<ArrayList<Company>> callback) {
        connect(fragment.getActivity(), "companiesConnection", getCompaniesUrl(), RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null || jsonObject.optJSONArray(RESULTS_KEY) == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                ArrayList<Company> companies = Company.createList(jsonObject.optJSONArray(RESULTS_KEY));
                if (callback != null) callback.call(companies);
            }
        });
    }

    /**
     * Same unpaged pattern as getCompanies, producing Promo items.
     */
    public static void getPromos(final Fragment fragment, final Callback<ArrayList<Promo>> callback) {
        connect(fragment.getActivity(), "promosConnection", getPromosUrl(), RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null || jsonObject.optJSONArray(RESULTS_KEY) == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                ArrayList<Promo> promos = Promo.createList(jsonObject.optJSONArray(RESULTS_KEY));
                if (callback != null) callback.call(promos);
            }
        });
    }

    /**
     * Looks up releases by identifier through the query string. The callback gets a Release only
     * when the results hold exactly one entry. None or several give null, as does any failed
     * request.
     */
    public static void getReleaseFromReleaseIdentifier(final Fragment fragment, final String release_identifier, final Callback<Release> callback) {
        connect(fragment.getActivity(), "releaseFromReleaseIdentifierConnection", getReleaseFromReleaseIdentifierUrl(release_identifier), RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null || jsonObject.optJSONArray(RESULTS_KEY) == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                ArrayList<Release> releases = Release.createList(jsonObject.optJSONArray(RESULTS_KEY));
                if (callback != null) {
                    if (releases != null && releases.size() == 1) callback.call(releases.get(0));
                    else callback.call(null);
                }
            }
        });
    }

    /**
     * Posts to ".../releases/<id>/activate/" without a body. It returns the Release from the
     * reply, or null.
     */
    public static void activateRelease(final Fragment fragment, final int releaseId, final Callback<Release> callback) {
        connect(fragment.getActivity(), "activateReleaseConnection", getActivateReleaseUrl(releaseId), RequestMethod.POST, null, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                Release r = new Release(jsonObject);
                if (callback != null) callback.call(r);
            }
        });
    }

    /**
     * A null shop lists all operators from ".../shop-operators/"; otherwise the URL is
     * ".../shop-operators/?shop_id=<id>". The list is sorted in place with
     * User.COMPARE_BY_IS_ACTIVE before it is passed on.
     */
    public static void getOperators(final Fragment fragment, final Shop shop, final Callback<ArrayList<User>> callback) {
        connect(fragment.getActivity(), "operatorsConnection", getOperatorsUrl(shop), RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null || jsonObject.optJSONArray(RESULTS_KEY) == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                ArrayList<User> operators = User.createList(jsonObject.optJSONArray(RESULTS_KEY));
                Collections.sort(operators, User.COMPARE_BY_IS_ACTIVE);
                if (callback != null) callback.call(operators);
            }
        });
    }

    /**
     * activate picks the set_active or the set_inactive endpoint for the operator, with an
     * optional shop filter. The reply becomes the updated User; otherwise the result is null.
     */
    public static void activateOrDeactivateOperator(final Fragment fragment, final int operatorId, final Shop shop, final boolean activate, final Callback<User> callback) {
        connect(fragment.getActivity(), "activateOrDeactivateOperatorConnection", activate ? getActivateOperatorUrl(operatorId, shop) : getDeactivateOperatorUrl(operatorId, shop), RequestMethod.POST, null, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                User o = new User(jsonObject);
                if (callback != null) callback.call(o);
            }
        });
    }

    /**
     * Posts postParams to the operators collection. The created operator comes back as a User, or
     * null.
     */
    public static void createNewOperator(final Fragment fragment, JSONObject postParams, final Callback<User> callback) {
        connect(fragment.getActivity(), "createNewOperatorConnection", getOperatorsUrl(), RequestMethod.POST, postParams, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                User o = new User(jsonObject);
                if (callback != null) callback.call(o);
            }
        });
    }

    /**
     * Shops of one management, fetched from ".../shops/?management_id=<id>" and unpaged like
     * getShops. It takes an activity rather than a fragment, as getManagements does.
     */
    public static void getManagementShops(final FragmentActivity activity, final int managementId, final Callback<ArrayList<Shop>> callback) {
        getShops(activity, getManagementShopsUrl(managementId), callback);
    }

    /**
     * Unpaged list as in getCompanies, producing Shop items.
     */
    public static void getShops(final FragmentActivity activity, final String url, final Callback<ArrayList<Shop>> callback) {
        connect(activity, "shopsConnection", url, RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null || jsonObject.optJSONArray(RESULTS_KEY) == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                ArrayList<Shop> shops = Shop.createList(jsonObject.optJSONArray(RESULTS_KEY));
                if (callback != null) callback.call(shops);
            }
        });
    }

    /**
     * Posts to ".../shop/create/", a path separate from the shops list. The reply becomes a Shop;
     * otherwise the result is null.
     */
    public static void createNewShop(final Fragment fragment, JSONObject postParams, final Callback<Shop> callback) {
        connect(fragment.getActivity(), "createNewShopConnection", getCreateShopUrl(), RequestMethod.POST, postParams, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                Shop s = new Shop(jsonObject);
                if (callback != null) callback.call(s);
            }
        });
    }

    /**
     * Unpaged list as in getCompanies, producing Management items.
     */
    public static void getManagements(final FragmentActivity activity, final Callback<ArrayList<Management>> callback) {
        connect(activity, "managementsConnection", getManagementsUrl(), RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null || jsonObject.optJSONArray(RESULTS_KEY) == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                ArrayList<Management> managements = Management.createList(jsonObject.optJSONArray(RESULTS_KEY));
                if (callback != null) callback.call(managements);
            }
        });
    }

    /**
     * On success, the created Management replaces the one held by MainApplication before the
     * callback runs. The app-wide value is therefore current when the caller continues.
     */
    public static void createManagement(final Fragment fragment, JSONObject postParams, final Callback<Management> callback) {
        connect(fragment.getActivity(), "createManagementConnection", getManagementsUrl(), RequestMethod.POST, postParams, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                Management m = new Management(jsonObject);
                MainApplication.getInstance().setManagement(m);
                if (callback != null) callback.call(m);
            }
        });
    }

    /**
     * PATCHes ".../managements/<id>/" with postParams. Like createManagement, it stores the
     * returned Management in MainApplication before passing it on.
     */
    public static void editManagement(final Fragment fragment, final int managementId, final JSONObject postParams, final Callback<Management> callback) {
        connect(fragment.getActivity(), "editManagementConnection", getManagementUrl(managementId), RequestMethod.PATCH, postParams, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                Management m = new Management(jsonObject);
                MainApplication.getInstance().setManagement(m);
                if (callback != null) callback.call(m);
            }
        });
    }

    /**
     * Unpaged list as in getCompanies, producing ShopCategory items.
     */
    public static void getShopCategories(final Fragment fragment, final Callback<ArrayList<ShopCategory>> callback) {
        connect(fragment.getActivity(), "shopCategoriesConnection", getShopCategoriesUrl(), RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null || jsonObject.optJSONArray(RESULTS_KEY) == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                ArrayList<ShopCategory> shopCategories = ShopCategory.createList(jsonObject.optJSONArray(RESULTS_KEY));
                if (callback != null) callback.call(shopCategories);
            }
        });
    }

    /**
     * Reads the "zones" object rather than a results array, and passes the top-level count along
     * with the list. A missing zones object reaches ShopsOnMap.createList as null rather than
     * counting as failure.
     */
    public static void getShopsForMap(final Fragment fragment, final Callback2Values<ArrayList<ShopsOnMap>, Integer> callback) {
        connect(fragment.getActivity(), "shopsForMapConnection", getShopsForMapUrl(), RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null, null);
                    return;
                }

                final int count = jsonObject.optInt(COUNT_KEY);

                ArrayList<ShopsOnMap> shopsForMap = ShopsOnMap.createList(jsonObject.optJSONObject(ZONES_KEY));

                if (callback != null) callback.call(shopsForMap, count);
            }
        });
    }

    /**
     * Uses the v2 base and reads the "payments" array. A missing array reaches Payment.createList
     * as null rather than ending in a null callback.
     */
    public static void getPayments(final Fragment fragment, final Callback<ArrayList<Payment>> callback) {
        connect(fragment.getActivity(), "paymentsConnection", getPaymentsUrl(), RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                ArrayList<Payment> shopPayments = Payment.createList(jsonObject.optJSONArray(PAYMENTS_KEY));
                if (callback != null) callback.call(shopPayments);
            }
        });
    }

    /**
     * Needs no fragment, because it passes a null activity to connect. Errors therefore never show
     * a dialog, a 401 never starts the session-expired flow, and the callback simply gets null.
     */
    public static void getLatestAppRelease(final Callback<AppRelease> callback) {
        connect(null, "latestAppReleaseConnection", getLatestAppReleaseUrl(), RequestMethod.GET, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                AppRelease ar = new AppRelease(jsonObject);
                if (callback != null) callback.call(ar);
            }
        });
    }

    /**
     * Returns the reply object without mapping it to a model. An array reply arrives wrapped under
     * "results", as connect does for every call.
     */
    public static void getPlainJSONResponse(final Fragment fragment, final String url, final Callback<JSONObject> callback) {
        connect(fragment.getActivity(), "getPlainJSONResponseConnection", url, RequestMethod.GET, null, true, new Callback2Values<Integer, JSONObject>() {
            @Override
            public void call(Integer code, JSONObject jsonObject) {
                if ((code == null || code != 200 && code != 201) || jsonObject == null) {
                    if (callback != null) callback.call(null);
                    return;
                }

                if (callback != null) callback.call(jsonObject);
            }
        });
    }

    /**
     * Downloads and decodes an image on a worker thread, without the JSON headers or the session
     * token. RGB_565 stores 2 bytes per pixel and no alpha, half the memory of ARGB_8888. An error
     * status of 400 or above makes getInputStream throw, which gives null. Data that cannot be
     * decoded also gives null, because decodeStream returns null then.
     */
    public static void getImage(final String urlString, final Callback<Bitmap> callback) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(urlString);

                    HttpURLConnection urlConnection;

                    if (urlString.toLowerCase().startsWith("https"))
                        urlConnection = (HttpsURLConnection) url.openConnection();
                    else
                        urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(60000);
                    urlConnection.setConnectTimeout(60000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);

                    urlConnection.connect();

                    InputStream is = urlConnection.getInputStream();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    Bitmap b = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    urlConnection.disconnect();

                    if (callback != null) callback.call(b);

                } catch (IOException ex) {
                    Utils.logError("Proxy - getImage", ex.getLocalizedMessage(), ex);

                    if (callback != null) callback.call(null);
                }
            }
        });
    }

    /**
     * Reads the success body as one JSON object, then closes the stream and disconnects, so the
     * connection cannot be read again afterwards.
     */
    private static JSONObject getJSONResponse(HttpURLConnection urlConnection) throws IOException, JSONException {
        InputStream is = urlConnection.getInputStream();

        JSONObject jsonObject = getJSONResponse(is);

        is.close();
        urlConnection.disconnect();

        return jsonObject;
    }

    /**
     * Same as the object version above, but for a top-level JSON array body.
     */
    private static JSONArray getJSONArrayResponse(HttpURLConnection urlConnection) throws IOException, JSONException {
        InputStream is = urlConnection.getInputStream();

        JSONArray jsonArray = getJSONArrayResponse(is);

        is.close();
        urlConnection.disconnect();

        return jsonArray;
    }

    /**
     * Used by connect for 200/201 replies. It returns the raw text so the caller can try parsing
     * an object first and an array second.
     */
    private static String getStringResponse(HttpURLConnection urlConnection) throws IOException, JSONException {
        InputStream is = urlConnection.getInputStream();

        String stringResponse = getStringResponse(is);

        is.close();
        urlConnection.disconnect();

        return stringResponse;
    }

    /**
     * Reads the body of an error reply from getErrorStream, since getInputStream throws for error
     * statuses. It parses that body as one JSON object, then closes the stream and disconnects.
     */
    public static JSONObject getJSONError(HttpURLConnection urlConnection) throws IOException, JSONException {
        InputStream is = urlConnection.getErrorStream();

        JSONObject jsonObject = getJSONResponse(is);

        is.close();
        urlConnection.disconnect();

        return jsonObject;
    }

    private static JSONObject getJSONResponse(InputStream inputStream) throws IOException, JSONException {
        return new JSONObject(getStringResponse(inputStream));
    }

    private static JSONArray getJSONArrayResponse(InputStream inputStream) throws IOException, JSONException {
        return new JSONArray(getStringResponse(inputStream));
    }

    /**
     * Reads the stream to its end, line by line, using the platform default charset, and appends
     * '\n' after every line; for example, "a\r\nb" becomes "a\nb\n". The stream is not closed
     * here; the callers close it.
     */
    private static String getStringResponse(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder stringBuilder = new StringBuilder();

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line).append('\n');
        }

        return stringBuilder.toString();
    }

    /**
     * Shows each message from the error object on its own line under the "attention" title. An
     * object with no usable messages shows nothing.
     */
    public static void showServerErrorModal(Activity activity, JSONObject errorJsonObject) throws JSONException {
        ArrayList<String> errorMessages = parseServerErrorsFromJson(errorJsonObject);

        if (!errorMessages.isEmpty()) {
            StringBuilder errorText = new StringBuilder();
            for (String s : errorMessages)
                errorText.append( s).append("\n");

            Utils.showModal(activity, activity.getString(R.string.attention),  errorText.toString(), null);
        }
    }

    /**
     * Flattens an error object of any depth into a list of message strings, leaving out the keys
     * themselves. For each key, a string value is one message, and an array adds its strings and
     * the messages of any objects inside it. A nested object is searched the same way. Numbers,
     * booleans and empty strings are dropped. E.g.
     * {"email":["Invalid."],"detail":"Denied.","shop":{"name":["Required."]}} gives three
     * messages.
     */
    private static ArrayList<String> parseServerErrorsFromJson(JSONObject j) throws JSONException {
        ArrayList<String> errorMessages = new ArrayList<>();

        Iterator<String> itr = j.keys();

        while (itr.hasNext()) {
            String currentKey = itr.next();
            // get is used only for the type check. It throws for a missing key, which cannot
            // happen for a key taken from keys().
            if (j.get(currentKey) instanceof JSONArray) {
                JSONArray errorJSONArray = j.optJSONArray(currentKey);

                if (errorJSONArray != null) {
                    for (int i=0; i<errorJSONArray.length(); i++) {
                        if (errorJSONArray.get(i) instanceof String) {
                            String errorStr = errorJSONArray.optString(i);
                            if (errorStr != null && !errorStr.isEmpty())
                                errorMessages.add(errorStr);
                        } else if (errorJSONArray.get(i) instanceof JSONObject)
                            errorMessages.addAll(parseServerErrorsFromJson(errorJSONArray.optJSONObject(i)));
                    }
                }
            } else if (j.get(currentKey) instanceof String) {
                String errorStr = j.optString(currentKey);
                if (errorStr != null && !errorStr.isEmpty())
                    errorMessages.add(errorStr);
            }
            else if (j.get(currentKey) instanceof JSONObject)
                errorMessages.addAll(parseServerErrorsFromJson(j.optJSONObject(currentKey)));
        }

        return errorMessages;
    }

    /**
     * Most endpoints sit directly on REST_URL. The only ones on a versioned base are device
     * registration (v1), payments (v2), and the redemption summary and detail (v3).
     */
    private static String getTokenUrl() {
        return String.format("%1$s/api-token-auth/", REST_URL);
    }

    private static String getLogoutUrl() {
        return String.format("%1$s/logout/", REST_URL);
    }

    private static String getRegistrationUrl() {
        return String.format("%1$s/user/create/", REST_URL);
    }

    private static String getResetPasswordUrl() {
        return String.format("%1$s/password/reset/", REST_URL);
    }

    private static String getDeviceUrl() {
        return String.format("%1$s/device/gcm/", BASE_V1_URL);
    }

    private static String getUsersUrl() {
        return String.format("%1$s/users/", REST_URL);
    }

    /**
     * getUsersUrl already ends with "/", so "me/" is appended directly, giving ".../users/me/".
     */
    private static String getMyUserUrl() {
        return String.format(Locale.getDefault(), "%1$sme/", getUsersUrl());
    }

    /**
     * Locale.US keeps the %d digits ASCII whatever the device locale, e.g. 42 gives
     * ".../users/42/". Every builder below that formats an id with Locale.US does so for the same
     * reason.
     */
    public static String getUserUrl(final int userId) {
        return String.format(Locale.US, "%1$s%2$d/", getUsersUrl(), userId);
    }

    private static String getTransactionsUrl() {
        return String.format("%1$s/transactions/", REST_URL);
    }

    private static String getTransactionUrl(final int transactionId) {
        return String.format(Locale.US, "%1$s%2$d/", getTransactionsUrl(), transactionId);
    }

    /**
     * e.g. transaction 7 gives ".../transactions/7/complete/".
     */
    private static String getCompleteTransactionUrl(final int transactionId) {
        return String.format(Locale.getDefault(), "%1$scomplete/", getTransactionUrl(transactionId));
    }

    private static String getCouponUrl(final String code) {
        return String.format(Locale.getDefault(), "%1$s/coupons/%2$s/", REST_URL, code);
    }

    private static String getRedemptionsUrl() {
        return String.format("%1$s/redemptions/", REST_URL);
    }

    private static String getRedemptionsSummaryUrl() {
        return String.format("%1$s/redemptions-synthesis/", BASE_V3_URL);
    }

    /**
     * Summary URL whose period query has the form "yyyy-MM-dd_yyyy-MM-dd", built from the two
     * calendars by getPeriodStringFromDates.
     */
    public static String getPeriodRedemptionsUrl(final Calendar fromDate, final Calendar toDate) {
        return String.format(Locale.getDefault(), "%1$s?period=%2$s", getRedemptionsSummaryUrl(), getPeriodStringFromDates(fromDate, toDate));
    }

    public static String getRedemptionUrl(final int redemptionId) {
        return String.format(Locale.US, "%1$s%2$d/", getRedemptionsUrl(), redemptionId);
    }

    /**
     * e.g. redemption 3 gives ".../redemptions/3/redeem/". getAssignProductToRedemptionUrl below
     * ends in "assign_product/" the same way.
     */
    public static String getRedeemRedemptionUrl(final int redemptionId) {
        return String.format(Locale.getDefault(), "%1$sredeem/", getRedemptionUrl(redemptionId));
    }

    public static String getAssignProductToRedemptionUrl(final int redemptionId) {
        return String.format(Locale.getDefault(), "%1$sassign_product/", getRedemptionUrl(redemptionId));
    }

    private static String getActivateCouponUrl(final String code) {
        return String.format(Locale.getDefault(), "%1$sactivate/", getCouponUrl(code));
    }

    private static String getDeactivateCouponUrl(final String code) {
        return String.format(Locale.getDefault(), "%1$sdeactivate/", getCouponUrl(code));
    }

    /**
     * Filters the redemption list by coupon code, which is put into the query string as given.
     */
    public static String getRedemptionsUrl(final String coupon) {
        return String.format("%1$s?coupon=%2$s", getRedemptionsUrl(), coupon);
    }

    private static String getProductsUrl() {
        return String.format("%1$s/products/", REST_URL);
    }

    private static String getProductsForCompanyUrl(int companyId) {
        return String.format(Locale.US, "%1$s?company=%2$d", getProductsUrl(), companyId);
    }

    private static String getProductsForCompanyAndEanUrl(int companyId, String ean) {
        return String.format(Locale.US, "%1$s?company=%2$d&ean=%3$s", getProductsUrl(), companyId, ean);
    }

    public static String getCompaniesUrl() {
        return String.format("%1$s/companies/", REST_URL);
    }

    public static String getPromosUrl() {
        return String.format(Locale.getDefault(), "%1$s/promos/", REST_URL);
    }

    public static String getPromosUrl(int company_id) {
        return String.format(Locale.US, "%1$s?company_id=%2$d", getPromosUrl(), company_id);
    }

    private static String getReleasesUrl() {
        return String.format(Locale.getDefault(), "%1$s/releases/", REST_URL);
    }

    private static String getReleaseFromReleaseIdentifierUrl(String release_identifier) {
        return String.format(Locale.getDefault(), "%1$s?release_identifier=%2$s", getReleasesUrl(), release_identifier);
    }

    private static String getReleaseUrl(final int releaseId) {
        return String.format(Locale.US, "%1$s%2$d/", getReleasesUrl(), releaseId);
    }

    private static String getActivateReleaseUrl(final int releaseId) {
        return String.format(Locale.getDefault(), "%1$sactivate/", getReleaseUrl(releaseId));
    }

    private static String getOperatorsUrl() {
        return String.format(Locale.getDefault(), "%1$s/shop-operators/", REST_URL);
    }

    /**
     * Without a shop the plain collection URL is returned, so callers may pass null to mean every
     * shop.
     */
    private static String getOperatorsUrl(Shop shop) {
        if (shop == null)
            return getOperatorsUrl();

        return String.format(Locale.US, "%1$s?shop_id=%2$d", getOperatorsUrl(), shop.getId());
    }

    private static String getOperatorUrl(final int operatorId) {
        return String.format(Locale.US, "%1$s%2$d/", getOperatorsUrl(), operatorId);
    }

    private static String getActivateOperatorUrl(final int operatorId) {
        return String.format(Locale.getDefault(), "%1$sset_active/", getOperatorUrl(operatorId));
    }

    private static String getDeactivateOperatorUrl(final int operatorId) {
        return String.format(Locale.getDefault(), "%1$sset_inactive/", getOperatorUrl(operatorId));
    }

    /**
     * The shop filter goes after the action segment, e.g. operator 5 and shop 9 give
     * ".../shop-operators/5/set_active/?shop_id=9". A null shop leaves out the query string.
     */
    private static String getActivateOperatorUrl(final int operatorId, Shop shop) {
        if (shop == null)
            return getActivateOperatorUrl(operatorId);

        return String.format(Locale.US, "%1$s?shop_id=%2$d", getActivateOperatorUrl(operatorId), shop.getId());
    }

    private static String getDeactivateOperatorUrl(final int operatorId, Shop shop) {
        if (shop == null)
            return getDeactivateOperatorUrl(operatorId);

        return String.format(Locale.US, "%1$s?shop_id=%2$d", getDeactivateOperatorUrl(operatorId), shop.getId());
    }

    /**
     * Builds the detail query from the period, the shop id and the company id, which is sent as
     * "brand". It adds "&search=" only for non-empty search text. shop and company are
     * dereferenced, so neither may be null. E.g. shop 9, company 12 and search "milk" give
     * ".../redemptions-detail/?period=<from>_<to>&shop=9&brand=12&search=milk".
     */
    public static String getRedemptionsDetailsUrl(final Calendar fromDate, final Calendar toDate, Shop shop, Company company, String search) {
        String url = String.format(Locale.US, "%1$s/redemptions-detail/?period=%2$s&shop=%3$d&brand=%4$d", BASE_V3_URL, Proxy.getPeriodStringFromDates(fromDate, toDate), shop.getId(), company.getId());
        if (search != null && search.length() > 0) url = String.format("%1$s&search=%2$s", url, search);
        return url;
    }

    private static String getManagementsUrl() {
        return String.format(Locale.getDefault(), "%1$s/managements/", REST_URL);
    }

    private static String getManagementUrl(final int managementId) {
        return String.format(Locale.US, "%1$s%2$d/", getManagementsUrl(), managementId);
    }

    private static String getShopsUrl() {
        return String.format(Locale.getDefault(), "%1$s/shops/", REST_URL);
    }

    /**
     * e.g. management 4 gives ".../shops/?management_id=4".
     */
    private static String getManagementShopsUrl(final int managementId) {
        return String.format(Locale.US, "%1$s?management_id=%2$d", getShopsUrl(), managementId);
    }

    private static String getCreateShopUrl() {
        return String.format(Locale.getDefault(), "%1$s/shop/create/", REST_URL);
    }

    private static String getShopCategoriesUrl() {
        return String.format(Locale.getDefault(), "%1$s/shop-categories/", REST_URL);
    }

    private static String getShopsForMapUrl() {
        return String.format(Locale.getDefault(), "%1$s/shops_for_map/", REST_URL);
    }

    private static String getPaymentsUrl() {
        return String.format(Locale.getDefault(), "%1$s/payments/", BASE_V2_URL);
    }

    /**
     * The platform is fixed in the query string, so the server is always asked for the Android
     * release.
     */
    private static String getLatestAppReleaseUrl() {
        return String.format("%1$s/client-releases/latest/?platform=android", REST_URL);
    }

    /**
     * Formats both dates as yyyy-MM-dd with Locale.US and joins them with an underscore. Only the
     * calendar date is kept, so the time of day has no effect.
     */
    private static String getPeriodStringFromDates(final Calendar fromDate, final Calendar toDate) {
        DateFormat fm = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        return String.format("%1$s_%2$s", fm.format(fromDate.getTime()), fm.format(toDate.getTime()));
    }

    /**
     * Fixed page addresses for the legal texts, independent of REST_URL and its system property.
     */
    public static String getPrivacyPolicyUrl() {
        return "https://redeem.example/privacy/";
    }

    public static String getTermsAndConditionsUrl() {
        return "https://redeem.example/terms/";
    }
}
