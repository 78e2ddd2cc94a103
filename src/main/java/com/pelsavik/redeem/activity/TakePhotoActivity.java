/*
 * Hosts TakePhotoFragment in the single container. finishWithPositiveResult returns the file path
 * to the caller with RESULT_OK and closes the screen.
 */
package com.pelsavik.redeem.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.fragment.TakePhotoFragment;

/**
 * Takes the bill photo and returns the path of the accepted file in the "path" extra.
 */
public class TakePhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // First creation only, so recreation does not add a second fragment.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.activity_with_fragment_container, new TakePhotoFragment()).commit();
    }

    public void finishWithPositiveResult(String path) {
        Intent data = new Intent();
        // The key is the literal "path", and the caller must read the result under that same key.
        data.putExtra("path", path);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
