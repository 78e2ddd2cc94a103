/*
 * Entry screen that stores any deep link found in the launching intent's extras in
 * MainApplication, then shows SplashFragment. Up acts as Back.
 */
package com.pelsavik.redeem.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.firebase.FirebaseMessagingService;
import com.pelsavik.redeem.fragment.SplashFragment;

/**
 * Launcher: keeps the deep link that a notification carries and shows SplashFragment.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        String deepLink = getIntent().getStringExtra(FirebaseMessagingService.DEEP_LINK_KEY);
        // Runs on every creation, including recreation. An intent without the extra leaves any
        // link stored earlier in place.
        if (deepLink != null) MainApplication.getInstance().setDeepLink(deepLink);

        // The fragment is added only on first creation; after recreation it is restored.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.activity_with_fragment_container, new SplashFragment()).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
