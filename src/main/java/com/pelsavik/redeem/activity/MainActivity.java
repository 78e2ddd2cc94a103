/*
 * Chooses the fragment for the main container on first launch. For a shops-management user it asks
 * Proxy for the managements asynchronously. Back on the UI thread, an empty list shows the
 * business data form; otherwise the first management is stored in MainApplication and the main
 * fragment is shown. Any other user, or no user, gets the main fragment at once. Back and Up are
 * offered first to the fragment through OnBackPressedListener.
 */
package com.pelsavik.redeem.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.fragment.BusinessDataFragment;
import com.pelsavik.redeem.fragment.MainFragment;
import com.pelsavik.redeem.model.Management;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;

import java.util.ArrayList;

/**
 * Hosts the main screen. A shops management user first needs its management: with one it becomes
 * the current management, with none the business sign-up starts.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Implemented by the fragments of the main container that handle Back themselves; true means
     * handled.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // On recreation the restored fragments stay, and this return prevents a second request and
        // replacement.
        if (savedInstanceState != null) return;

        User user = MainApplication.getInstance().getCurrentUser();
        if (user != null && user.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
            final MainActivity me = this;
            Proxy.getManagements(this, new Callback<ArrayList<Management>>() {
                @Override
                public void call(final ArrayList<Management> managements) {
                    // A null list leaves the container empty, because no fragment is shown.
                    if (managements == null) return;
                    // The callback may arrive off the UI thread, and fragment transactions have to
                    // run on it.
                    me.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (managements.isEmpty()) {
                                me.showFragment(new BusinessDataFragment());
                            } else {
                                // When there are several managements, only the first one becomes
                                // current.
                                MainApplication.getInstance().setManagement(managements.get(0));
                                me.showFragment(new MainFragment());
                            }
                        }
                    });
                }
            });
        } else {
            showFragment(new MainFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // Skips the commit once the activity is finishing or its state is saved, since commit()
        // after state saving throws. In that case the fragment is simply not shown.
        if (!isFinishing() && !getSupportFragmentManager().isStateSaved())
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_with_fragment_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The lookup uses fragment_main_container, not the container this activity fills. If no
        // fragment there implements the listener, or it returns false, the default Back runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
        if (fragment instanceof OnBackPressedListener && ((OnBackPressedListener) fragment).onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back.
        onBackPressed();
        return true;
    }
}
