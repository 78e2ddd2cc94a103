/*
 * Shows ShopsOnMapFragment in the shared single-container layout, and Up acts as Back.
 */
package com.pelsavik.redeem.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.fragment.ShopsOnMapFragment;

/**
 * Shows the shops grouped by zone on the map.
 */
public class ShopsOnMapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // Added only on first creation, since a recreated activity gets the fragment back from the
        // fragment manager.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.activity_with_fragment_container, new ShopsOnMapFragment()).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
