/*
 * Tests how Proxy handles server answers from a logged-in MainActivity: an expired session, error
 * bodies, no-content and top-level-array answers, and the flattening of error JSON into a single
 * modal message. setUp starts the app as the seeded operator and waits for MainFragment, and that
 * fragment is passed as the first argument of each Proxy call. modals() reads the messages of
 * every alert dialog shown so far, so each test can assert both how many modals appeared and what
 * they said.
 */
package com.pelsavik.redeem.communication;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.activity.MainActivity;
import com.pelsavik.redeem.activity.SplashActivity;
import com.pelsavik.redeem.fragment.LoginFragment;
import com.pelsavik.redeem.fragment.MainFragment;
import com.pelsavik.redeem.utility.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import redeemserver.RedeemServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

    /**
     * A sentinel distinct from null, so that a test can tell a callback that never ran from one
     * that ran with null.
     */
    private static final Object NONE = new Object();

    private RedeemServer server;
    private MainActivity main;
    private Fragment screen;

    @Before
    public void setUp() {
        server = TestHost.server();
        main = TestHost.startAs("operator@redeem.example");
        TestHost.idleUntil("main screen", () -> main.getSupportFragmentManager()
            .findFragmentById(R.id.activity_with_fragment_container) instanceof MainFragment);
        screen = main.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container);
    }

    /** The messages of the alert dialogs shown so far, oldest first. */
    private static List<String> modals() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Other dialogs, and alert dialogs without a message view, add nothing to the list.
            TextView message = dialog instanceof AlertDialog ? dialog.findViewById(android.R.id.message) : null;
            if (message != null) texts.add(message.getText().toString());
        }
        return texts;
    }

    @Test
    public void expiredSessionShowsOneModalWhoseOkLogsOutAndRelaunches() throws Exception {
        String token = MainApplication.getInstance().getSessionToken();
        // Removing the token from the server's token table makes the app's next authenticated
        // request fail with the 401 that the waits below expect.
        server.data().getJSONObject("tokens").remove(token);
        String expired = main.getString(R.string.session_expired);

        // Each one-element array lets a lambda store its result, and NONE marks a callback that
        // has not yet run.
        Object[] first = {NONE}, second = {NONE};
        Proxy.getMyUser(screen, user -> first[0] = user);
        TestHost.idleUntil("session expired", () -> modals().contains(expired));
        // A later 401 while the modal is up goes to its callback and raises no second modal
        Proxy.getMyUser(screen, user -> second[0] = user);
        // The second 401 arrives while the modal is up, so its callback runs with null instead of
        // raising another modal.
        TestHost.idleUntil("second answer", () -> second[0] == null);
        assertEquals(List.of(expired), modals());
        // The first callback never ran, because the first 401 raised the modal instead.
        assertEquals(NONE, first[0]);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click must start SplashActivity from main, and next() asserts the type of the
        // started activity.
        SplashActivity relaunched = TestHost.next(main, SplashActivity.class);
        TestHost.idleUntil("login screen", () -> relaunched.getSupportFragmentManager()
            .findFragmentById(R.id.activity_with_fragment_container) instanceof LoginFragment);
        // Logout cleared the stored token and the in-memory token, and the server no longer holds
        // the token, so the logout request reached it.
        assertNull(Utils.readSessionToken(RuntimeEnvironment.getApplication()));
        assertNull(MainApplication.getInstance().getSessionToken());
        assertFalse(server.data().getJSONObject("tokens").has(token));
    }

    @Test
    public void errorBodiesShowOneModalAndReachTheCallback() throws Exception {
        // reset collects the status code and the body; each slot stays NONE until the callback
        // runs.
        Object[] release = {NONE}, coupon = {NONE}, reset = {NONE, NONE};
        // The operator is refused here; the wait's label expects a 403, and the callback receives
        // null.
        Proxy.activateRelease(screen, 1, r -> release[0] = r);
        TestHost.idleUntil("403", () -> release[0] == null);
        // An unknown address answers 400 with a field error, and this callback receives both the
        // code and the parsed body.
        Proxy.resetPassword(screen, new JSONObject().put("email", "nobody@redeem.example"), (code, body) -> {
            reset[0] = code;
            reset[1] = body;
        });
        // Both slots are set in the same callback, so waiting on the code alone is enough.
        TestHost.idleUntil("400", () -> reset[0] != NONE);
        // 404 has no body: no modal
        Proxy.getCoupon(screen, "c0c0c0c0-0000-4000-8000-999999999999", c -> coupon[0] = c);
        TestHost.idleUntil("404", () -> coupon[0] == null);

        assertEquals(400, reset[0]);
        assertEquals("{\"email\":[\"There is no user with this e-mail address.\"]}", reset[1].toString());
        // The two answers with bodies show one modal each, in call order, and each flattened
        // message line ends in a newline.
        assertEquals(List.of("You do not have permission to perform this action.\n", "There is no user with this e-mail address.\n"), modals());
    }

    @Test
    public void noContentAndTopLevelArrayAreAnswers() throws Exception {
        // No path of the replacement server answers a Proxy method that shows these: a small one
        HttpServer fixture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The /array/ path answers 200 with a top-level JSON array; any other path answers 204,
        // and a length of -1 means no response body is sent.
        fixture.createContext("/", exchange -> {
            boolean array = exchange.getRequestURI().getPath().equals("/array/");
            exchange.sendResponseHeaders(array ? 200 : 204, array ? 0 : -1);
            if (array) exchange.getResponseBody().write("[{\"id\":1},2]".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        fixture.start();
        String url = "http://127.0.0.1:" + fixture.getAddress().getPort();
        Object[] wrapped = {NONE}, noContent = {NONE};
        Proxy.getPlainJSONResponse(screen, url + "/array/", json -> wrapped[0] = json);
        Proxy.validateProduct(screen, url + "/empty/", new JSONObject(), ok -> noContent[0] = ok);
        // Both calls are outstanding together, so the fixture stops only after both callbacks have
        // run.
        TestHost.idleUntil("answers", () -> wrapped[0] != NONE && noContent[0] != NONE);
        fixture.stop(0);
        // A top-level array reaches the callback wrapped as the value of "results".
        assertEquals("{\"results\":[{\"id\":1},2]}", wrapped[0].toString());
        // A 204 with no body reaches the callback as true.
        assertEquals(true, noContent[0]);
        assertEquals(List.of(), modals());
    }

    @Test
    public void serverErrorsAreFlattenedIntoOneModal() throws Exception {
        // Flattening gathers non-empty strings in key order and descends into arrays and objects.
        // Here it keeps "Taken." and the nested "Deep." from email, then "Bad.", then "Short."
        // from shop.zip. It drops 7, the empty string, 3, false and null, which gives one message
        // of four lines.
        Proxy.showServerErrorModal(main, new JSONObject("{\"email\":[\"Taken.\", 7, {\"inner\":\"Deep.\"}],\"detail\":\"Bad.\",\"shop\":{\"zip\":[\"Short.\"],\"empty\":\"\"},\"count\":3,\"ok\":false,\"none\":null}"));
        // This object holds no non-empty string at any depth, so it adds no modal and the list
        // below has a single entry.
        Proxy.showServerErrorModal(main, new JSONObject("{\"count\":3,\"list\":[1, \"\"],\"nested\":{}}"));
        // Runs any pending main-looper work before the shown dialogs are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("Taken.\nDeep.\nBad.\nShort.\n"), modals());
    }
}
