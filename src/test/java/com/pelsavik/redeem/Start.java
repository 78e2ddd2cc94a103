/*
 * Runs the app's first screen end to end in Robolectric against the replacement server and prints
 * the result for a person to inspect: the server's URL, the visible text of the login screen, and
 * a PNG of the window. TestHost.server() must run first so that the app's REST URL points at the
 * server before SplashActivity calls it.
 */
package com.pelsavik.redeem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelsavik.redeem.activity.SplashActivity;
import com.pelsavik.redeem.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start example (README): the host's part only. Starts the replacement server, launches
 * SplashActivity as a phone would, prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        System.out.println("Server: " + TestHost.server().getBaseUrl());
        final SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        // The login screen replaces the splash content only after main-looper work has run, so the
        // test idles until then rather than checking once.
        TestHost.idleUntil("the first screen", () -> activity.getSupportFragmentManager()
            .findFragmentById(R.id.activity_with_fragment_container) instanceof LoginFragment);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen:\n" + TestHost.visibleText(screen));
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the draw
        // below produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
