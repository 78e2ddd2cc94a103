/*
 * Hosts CreateShopFragment in the shared single-container layout and gives it the management id
 * from the launching intent. The created shop goes back to the caller as a JSON string under
 * EXTRA_SHOP, through finishWithPositiveResult, which sets RESULT_OK and closes the screen.
 */
package com.pelsavik.redeem.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.CreateShopIntent;
import com.pelsavik.redeem.fragment.CreateShopFragment;
import com.pelsavik.redeem.model.Shop;

/**
 * Creates a shop for the management whose id CreateShopIntent carries and returns it as the
 * result.
 */
public class CreateShopActivity extends AppCompatActivity {

    public static final String EXTRA_SHOP = "shop";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // Only on first creation. After recreation the fragment manager restores the fragment, and
        // adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            CreateShopFragment fragment = new CreateShopFragment();
            // An intent without the extra gives management id 0.
            fragment.setParams(getIntent().getIntExtra(CreateShopIntent.EXTRA_MANAGEMENT_ID, 0));
            getSupportFragmentManager().beginTransaction().add(R.id.activity_with_fragment_container, fragment).commit();
        }
    }

    public void finishWithPositiveResult(Shop shop) {
        Intent data = new Intent();
        // The shop travels as its JSON text, so the receiver must parse it back into a Shop.
        data.putExtra(EXTRA_SHOP, shop.getJson().toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
