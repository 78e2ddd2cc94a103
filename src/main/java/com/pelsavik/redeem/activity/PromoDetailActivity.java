/*
 * Rebuilds the Promo from the JSON text in the launching intent and passes it to
 * PromoDetailFragment, which is shown in the single container. A missing extra hands the fragment
 * null.
 */
package com.pelsavik.redeem.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.PromoDetailIntent;
import com.pelsavik.redeem.fragment.PromoDetailFragment;
import com.pelsavik.redeem.model.Promo;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the promo that PromoDetailIntent carries as JSON.
 */
public class PromoDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // First creation only; on recreation the fragment manager restores the fragment with its
        // own state.
        if (savedInstanceState == null) {
            PromoDetailFragment fragment = new PromoDetailFragment();
            String promoJson = getIntent().getStringExtra(PromoDetailIntent.EXTRA_PROMO);
            try {
                // If parsing throws JSONException, setParams is skipped and the error is logged.
                // The fragment is still added, but without a promo.
                fragment.setParams(promoJson != null ? new Promo(new JSONObject(promoJson)) : null);
            } catch (JSONException ex) {
                Utils.logError(getClass().getSimpleName(), ex.getMessage(), ex);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.activity_with_fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
