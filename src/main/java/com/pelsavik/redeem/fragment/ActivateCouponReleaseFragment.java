/*
 * Shows a screen with one button that replaces this fragment with SearchCouponReleaseFragment in
 * fragment_main_container, sliding the new screen in from the right. The transaction is never
 * added to the back stack, so Back does not return to this screen.
 */
package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelsavik.redeem.R;

public class ActivateCouponReleaseFragment extends Fragment {

    private View activateCouponReleaseButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activate_coupon_release, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured so the anonymous click listener can call the fragment's private method.
        final ActivateCouponReleaseFragment me = this;

        activateCouponReleaseButton = view.findViewById(R.id.fragment_activate_coupon_release_activate_coupon_release_button);
        activateCouponReleaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                me.showSearchCouponReleaseFragment();
            }
        });

    }

    private void showSearchCouponReleaseFragment(){
        // getFragmentManager returns null once the fragment is detached, so a click arriving after
        // detachment does nothing instead of throwing.
        if ((getFragmentManager() != null)) {
            SearchCouponReleaseFragment searchCouponRelease = new SearchCouponReleaseFragment();

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Only enter and exit animations are set, because this transaction is never popped
            // from a back stack.
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,R.anim.slide_out_left
            );
            transaction.replace(R.id.fragment_main_container,searchCouponRelease);
            transaction.commit();
        }
    }
}
