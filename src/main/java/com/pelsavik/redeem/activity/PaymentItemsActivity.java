/*
 * Rebuilds the Payment from the JSON text in the launching intent and passes it to
 * PaymentItemsFragment, which is shown in the single container. A missing extra hands the fragment
 * null.
 */
package com.pelsavik.redeem.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.PaymentItemsIntent;
import com.pelsavik.redeem.fragment.PaymentItemsFragment;
import com.pelsavik.redeem.model.Payment;
import com.pelsavik.redeem.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the items of the payment that PaymentItemsIntent carries as JSON.
 */
public class PaymentItemsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // First creation only; on recreation the fragment manager restores the fragment with its
        // own state.
        if (savedInstanceState == null) {
            PaymentItemsFragment fragment = new PaymentItemsFragment();
            String paymentJson = getIntent().getStringExtra(PaymentItemsIntent.EXTRA_PAYMENT);
            try {
                // If parsing throws JSONException, setParams is skipped and the error is logged.
                // The fragment is still added, but without a payment.
                fragment.setParams(paymentJson != null ? new Payment(new JSONObject(paymentJson)) : null);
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
