package com.pelsavik.redeem.activity;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.TestHost;
import com.pelsavik.redeem.fragment.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestHost.server();
    }

    @Test
    public void startWithoutSessionShowsLogin() {
        final SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        TestHost.idleUntil("login screen", () -> activity.getSupportFragmentManager()
            .findFragmentById(R.id.activity_with_fragment_container) instanceof LoginFragment);
    }
}
