package com.pelsavik.redeem;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.activity.SplashActivity;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a phone would give: the replacement server on 127.0.0.1 that the app is
 * pointed at, Android's own HTTP stack (PATCH), and waiting on the main looper.
 */
public final class TestHost {

    /** The password of every seeded user. */
    public static final String PASSWORD = "redeem123";

    private static RedeemServer server;

    private TestHost() {}

    /**
     * Starts the server once per JVM and points the app at it, or puts its data back to the
     * seed's. Call before each test, before Proxy is first used.
     */
    public static synchronized RedeemServer server() {
        try {
            if (server == null) {
                server = RedeemServer.start(0);
                System.setProperty("redeem.rest.url", server.getBaseUrl());
                installAndroidHttp();
                // A phone's spinner reports a selection after layout, with its view: not at once
                // with none, as Robolectric's default shadow does.
                System.setProperty("robolectric.useRealSpinnerSelection", "true");
            } else {
                server.reset();
            }
            // A new app process starts with no logout under way; the sandbox keeps statics.
            Field isLoggingOut = Proxy.class.getDeclaredField("isLoggingOut");
            isLoggingOut.setAccessible(true);
            isLoggingOut.setBoolean(null, false);
        } catch (IOException | ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        return server;
    }

    /**
     * A session token of a seeded user, as the login of an earlier run would have stored it.
     */
    public static String token(String email) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "/api-token-auth/").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("username", email).put("password", PASSWORD).toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("token");
            }
        } catch (IOException | JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Starts the app as a seeded user whose session is stored, and returns the MainActivity that
     * the splash screen opens.
     */
    public static MainActivity startAs(String email) {
        return startAs(email, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /**
     * Like startAs(email), with SplashActivity started from the given intent (e.g. one carrying a
     * deep link); activities that earlier screens started are dropped first.
     */
    public static MainActivity startAs(String email, Intent splashIntent) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        Utils.saveSessionToken(RuntimeEnvironment.getApplication(), token(email));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        return next(splash, MainActivity.class);
    }

    /**
     * The JSON object that the server answers to a GET of the path as a seeded user.
     */
    public static JSONObject get(String email, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
            connection.setRequestProperty("Authorization", "token " + token(email));
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The QR string of seeded coupon c0c0c0c0-0000-4000-8000-0000000000nn, as the server hands
     * it out.
     */
    public static String qr(String nn) {
        try {
            return get("operator@redeem.example", "/coupons/c0c0c0c0-0000-4000-8000-0000000000" + nn + "/").getString("code");
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Waits until the main screen's tab container shows a fragment of the type, and returns it.
     */
    public static <T extends Fragment> T mainScreen(FragmentActivity activity, Class<T> type) {
        idleUntil(type.getSimpleName(), () -> type.isInstance(mainScreen(activity)));
        return type.cast(mainScreen(activity));
    }

    public static Fragment mainScreen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
    }

    /**
     * Feeds a code to the scanner (captureId) of the main screen's current tab, as its camera
     * would, once that scanner is shown.
     */
    public static void scan(FragmentActivity activity, int captureId, String code) {
        idleUntil("scanner", () -> scanner(activity, captureId) != null);
        scanner(activity, captureId).feed(code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BarcodeCapture scanner(FragmentActivity activity, int captureId) {
        Fragment screen = mainScreen(activity);
        return screen == null || screen.getView() == null ? null : (BarcodeCapture) screen.getChildFragmentManager().findFragmentById(captureId);
    }

    /**
     * Waits for the activity that the given one starts, and starts it from that intent.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        idleUntil(type.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    private static void installAndroidHttp() {
        try {
            URL.setURLStreamHandlerFactory(protocol ->
                "http".equals(protocol) ? new com.android.okhttp.HttpHandler()
                    : "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this JVM
        }
    }

    /**
     * The value of a private field of the object, for state that a screen does not show.
     */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * The texts of the visible text views under a view, one per line.
     */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(visibleText(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
