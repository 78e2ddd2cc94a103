package com.pelsavik.redeem.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.DeepLinkParser;
import com.pelsavik.redeem.model.Payment;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.TabPagerAdapter;

import java.util.ArrayList;

/**
 * Tab host for the operations list and, for shops management profiles only, the payments list.
 * Index 0 is always operations; index 1 is payments.
 */
public class OperationsAndPaymentsFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View loader;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_operations_and_payments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabLayout = view.findViewById(R.id.fragment_operations_and_payments_tabs);
        viewPager = view.findViewById(R.id.fragment_operations_and_payments_viewpager);
        loader = view.findViewById(R.id.fragment_operations_and_payments_loader);

        setupViewPager();
    }

    /**
     * @brief Configures the viewPager to show operations and payments tabs in the correct order
     * based on the user profile type. If the user type is shops management, the user will have
     * both tabs; otherwise the user will have only the operations tab
     */
    private void setupViewPager() {
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Configure a new Adapter for the ViewPager
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        // Added first, so operations is always tab 0 and the default page.
        adapter.addFragment(new RedemptionsSummaryFragment(), getString(R.string.operations));

        // Only shops management profiles get a second tab. Both the badge and the deep-link
        // selection below use tab index 1, which exists only in this case.
        if (MainApplication.getInstance().getCurrentUser().getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
            adapter.addFragment(new PaymentsFragment(), getString(R.string.payments));

            // Started before the tabs exist. If the callback ran before setupWithViewPager,
            // getTabAt(1) would return null and the badge would be skipped.
            getPaymentsAndSetupBadgeIfNeeded();
        }

        viewPager.setAdapter(adapter);
        // Called after setAdapter because the tabs are built from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        // The deep link is only read here, not cleared. PaymentsFragment clears it once its list
        // loads, so this parent has to check it first.
        if (new DeepLinkParser(MainApplication.getInstance().getDeepLink()).getType() == DeepLinkParser.Type.PAYMENTS &&
                MainApplication.getInstance().getCurrentUser().getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
            TabLayout.Tab paymentsTab = tabLayout.getTabAt(1);

            if (paymentsTab != null)
                paymentsTab.select();
        }
    }

    /**
     * @brief Retrieves the user's payments and draws a badge on the relative TabLayout to show to
     * the user the number of payments that need to be paid
     */
    private void getPaymentsAndSetupBadgeIfNeeded() {
        final OperationsAndPaymentsFragment fragment = this;
        Proxy.getPayments(this, new Callback<ArrayList<Payment>>() {
            @Override
            public void call(final ArrayList<Payment> payments) {
                // Checked once before posting and again inside the Runnable, because the fragment
                // can be detached between the two.
                if (fragment.isAdded() && fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.isAdded() && fragment.getActivity() != null) {
                                if (payments == null || payments.isEmpty()) {
                                    // Remove all the badges from the payments tab if the Payments are not available
                                    TabLayout.Tab paymentsTab = tabLayout.getTabAt(1);

                                    if (paymentsTab != null)
                                        paymentsTab.removeBadge();
                                } else {
                                    TabLayout.Tab paymentsTab = tabLayout.getTabAt(1);

                                    if (paymentsTab != null) {
                                        // Anything not PAID counts. For example, 3 payments with 1
                                        // PAID gives a badge of 2.
                                        int unpaidPaymentsCount = 0;

                                        // Compute the number of unpaid payments
                                        for (Payment payment : payments) {
                                            if (payment.getStatus() != Payment.Status.PAID)
                                                unpaidPaymentsCount++;
                                        }

                                        // When every payment is PAID, any earlier badge is removed
                                        // rather than showing 0.
                                        if (unpaidPaymentsCount > 0) {
                                            // If there are unpaid payments, show a badge with the number of unpaid payments
                                            BadgeDrawable badge = paymentsTab.getOrCreateBadge();

                                            // Without a context the badge keeps its default colour
                                            // but still shows the count.
                                            if (fragment.getContext() != null)
                                                badge.setBackgroundColor(ContextCompat.getColor(fragment.getContext(), R.color.colorAccent));

                                            badge.setNumber(unpaidPaymentsCount);
                                        } else {
                                            paymentsTab.removeBadge();
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }
}
