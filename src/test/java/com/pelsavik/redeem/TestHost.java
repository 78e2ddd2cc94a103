package com.pelsavik.redeem;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.function.BooleanSupplier;

import redeemserver.RedeemServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a phone would give: the replacement server on 127.0.0.1 that the app is
 * pointed at, Android's own HTTP stack (PATCH), and waiting on the main looper.
 */
public final class TestHost {

    private static RedeemServer server;

    private TestHost() {}

    /**
     * Starts the server once per JVM and points the app at it. Call before Proxy is first used.
     */
    public static synchronized RedeemServer server() {
        if (server == null) {
            try {
                server = RedeemServer.start(0);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            System.setProperty("redeem.rest.url", server.getBaseUrl());
            installAndroidHttp();
        }
        return server;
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
