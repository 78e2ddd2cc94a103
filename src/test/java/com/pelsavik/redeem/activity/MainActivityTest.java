/*
 * Checks that a seeded operator whose session token is already stored goes from splash straight to
 * MainActivity, that MainFragment fills its container, and that the application's current user is
 * that operator.
 */
package com.pelsavik.redeem.activity;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.fragment.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Puts the server data back to the seed and clears the logout flag before the app starts.
        TestHost.server();
    }

    @Test
    public void operatorStartsOnMainScreen() {
        MainActivity activity = TestHost.startAs("operator@redeem.example");
        TestHost.idleUntil("main screen", () -> activity.getSupportFragmentManager()
            .findFragmentById(R.id.activity_with_fragment_container) instanceof MainFragment);
        assertEquals("operator@redeem.example", MainApplication.getInstance().getCurrentUser().getEmail());
    }
}
