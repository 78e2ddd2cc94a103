/*
 * Home screen after login. It builds a bottom navigation whose menu and initial tab depend on the
 * current user's profile type and on a deep link held by MainApplication. Each tab swaps a content
 * fragment into fragment_main_container without a back-stack entry. From onCreateView to
 * onDestroyView it listens for a local broadcast. For shops-management users, that broadcast
 * re-checks the Management billing fields: it hides the navigation while the VAT id is missing,
 * and puts an error badge on the profile tab while the IBAN or BIC is missing. Creating the view
 * also saves the session token from MainApplication.
 */
package com.pelsavik.redeem.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.DeepLinkParser;
import com.pelsavik.redeem.model.Management;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Utils;

public class MainFragment extends Fragment {

    /**
     * Action used both for the receiver's IntentFilter and by anyone who sends the broadcast. An
     * Intent with this action triggers a badge/visibility refresh.
     */
    public static final String PROFILE_BADGE_INTENT_FILTER = "PROFILE_BADGE_INTENT_FILTER";

    private BottomNavigationView bottomNavigation;

    /**
     * Calls the same check used when the menu is built, so changes to billing data elsewhere show
     * up without recreating this screen.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addOrRemoveBadgeFromProfileOrHideBottomNavigationIfNeeded();
        }
    };

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (this.getContext() != null) {
            // Registered here and unregistered in onDestroyView, so the receiver lives only while
            // this fragment has a view.
            LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(
                    broadcastReceiver,
                    new IntentFilter(PROFILE_BADGE_INTENT_FILTER)
            );

            // Writes the in-memory session token from MainApplication to storage through Utils
            // each time the view is created.
            Utils.saveSessionToken(
                    this.getContext(),
                    MainApplication.getInstance().getSessionToken()
            );
        }

        return inflater
                .inflate(
                        R.layout.fragment_main,
                        container,
                        false
                );
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bottomNavigation = view.findViewById(R.id.fragment_main_bottom_navigation);

        final MainFragment me = this;

        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Each known item swaps the content and returns true, so the item is shown
                        // as selected. An unknown id returns false and the selection does not
                        // change.
                        switch (item.getItemId()) {

                            case R.id.menu_bottom_navigation_scan:
                                me.showScanFragment();
                                return true;
                            case R.id.menu_bottom_navigation_operations:
                                me.showOperationsAndPaymentsFragment();
                                return true;
                            case R.id.menu_bottom_navigation_promos:
                                me.showPromosFragment();
                                return true;
                            case R.id.menu_bottom_navigation_profile:
                                me.showProfileFragment();
                                return true;
                            case R.id.menu_bottom_navigation_shops:
                                me.showShopsFragment();
                                return true;
                            case R.id.menu_bottom_navigation_carnet:
                                me.showCarnetFragment();
                                return true;

                        }
                        return false;
                    }
                }
        );

        // Runs after the listener is set, because selecting an item below goes through the
        // navigation view.
        this.inflateBottomMenuAndShowAndHighlightRightFragment();
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView. getContext() is null only if the fragment is
        // already detached.
        if (this.getContext() != null) {
            LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(broadcastReceiver);
        }
        super.onDestroyView();
    }

    private void inflateBottomMenuAndShowAndHighlightRightFragment() {
        // getCurrentUser must return a user here, because it is dereferenced without a check.
        User user = MainApplication.getInstance().getCurrentUser();

        DeepLinkParser deepLinkParser = new DeepLinkParser(
                MainApplication.getInstance().getDeepLink()
        );
        // Each branch clears the menu before inflating a role-specific one, so items from an
        // earlier menu never remain. For example, a SHOP_MANAGER arriving with a PROMO deep link
        // gets the promos tab selected and shown.
        if (user.getProfileType() == User.ProfileType.SHOP_OPERATOR) {
            bottomNavigation.getMenu().clear();
            bottomNavigation.inflateMenu(R.menu.shop_operator_menu_bottom_navigation);
            bottomNavigation.setSelectedItemId(R.id.menu_bottom_navigation_scan);
            this.showScanFragment();
        } else if (user.getProfileType() == User.ProfileType.HOSTESS) {
            bottomNavigation.getMenu().clear();
            bottomNavigation.inflateMenu(R.menu.hostess_menu_bottom_navigation);
            bottomNavigation.setSelectedItemId(R.id.menu_bottom_navigation_scan);
            this.showScanFragment();
        } else if (user.getProfileType() == User.ProfileType.COMPANY_AGENT) {
            bottomNavigation.getMenu().clear();
            bottomNavigation.inflateMenu(R.menu.company_agent_menu_bottom_navigation);
            bottomNavigation.setSelectedItemId(R.id.menu_bottom_navigation_carnet);
            this.showCarnetFragment();
        } else if (user.getProfileType() == User.ProfileType.SHOP_MANAGER) {
            bottomNavigation.getMenu().clear();
            bottomNavigation.inflateMenu(R.menu.shop_manager_menu_bottom_navigation);
            if (deepLinkParser.getType() == DeepLinkParser.Type.PROMO) {
                bottomNavigation.setSelectedItemId(R.id.menu_bottom_navigation_promos);
                this.showPromosFragment();
            } else {
                bottomNavigation.setSelectedItemId(R.id.menu_bottom_navigation_scan);
                this.showScanFragment();
            }
        } else if (user.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
            bottomNavigation.getMenu().clear();
            bottomNavigation.inflateMenu(R.menu.shops_management_menu_bottom_navigation);
            // The badge and visibility check runs before a tab is chosen, so a missing VAT id
            // hides the navigation immediately.
            this.addOrRemoveBadgeFromProfileOrHideBottomNavigationIfNeeded();

            // getManagement() must return non-null here, because getVatId is called on it
            // directly.
            String vatId = MainApplication.getInstance().getManagement().getVatId();

            // Without a VAT id the navigation is hidden, so the user is kept on the profile tab. A
            // PROFILE deep link also lands there. For example, an empty vatId with a PAYMENTS deep
            // link still opens the profile.
            if (vatId == null || vatId.isEmpty() ||
                    deepLinkParser.getType() == DeepLinkParser.Type.PROFILE) {
                bottomNavigation.setSelectedItemId(R.id.menu_bottom_navigation_profile);
                this.showProfileFragment();
            } else {
                if (deepLinkParser.getType() == DeepLinkParser.Type.PAYMENTS) {
                    bottomNavigation.setSelectedItemId(R.id.menu_bottom_navigation_operations);
                    this.showOperationsAndPaymentsFragment();
                } else if (deepLinkParser.getType() == DeepLinkParser.Type.PROMO) {
                    bottomNavigation.setSelectedItemId(R.id.menu_bottom_navigation_promos);
                    this.showPromosFragment();
                } else {
                    bottomNavigation.setSelectedItemId(R.id.menu_bottom_navigation_scan);
                    this.showScanFragment();
                }
            }
        } else {
            // Any other profile type, including a null type, gets the default menu and starts on
            // the profile.
            bottomNavigation.getMenu().clear();
            bottomNavigation.inflateMenu(R.menu.default_menu_bottom_navigation);
            bottomNavigation.setSelectedItemId(R.id.menu_bottom_navigation_profile);
            this.showProfileFragment();
        }
    }

    /**
     * Shop roles get NewTransactionFragment. HOSTESS goes straight to the QR scanner with a null
     * transaction. Any other type does nothing.
     */
    private void showScanFragment() {
        if (getFragmentManager() != null) {
            User user = MainApplication.getInstance().getCurrentUser();
            if (user.getProfileType() == User.ProfileType.SHOP_OPERATOR ||
                    user.getProfileType() == User.ProfileType.SHOP_MANAGER ||
                    user.getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
                NewTransactionFragment fragment =
                        new NewTransactionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Tab fragments are replaced without addToBackStack, so Back does not step through
                // earlier tabs.
                transaction.replace(R.id.fragment_main_container, fragment);
                transaction.commit();
            } else if (user.getProfileType() == User.ProfileType.HOSTESS) {
                ScanQrFragment fragment = new ScanQrFragment();
                fragment.setParams(null);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_main_container, fragment);
                transaction.commit();
            }
        }
    }

    private void showOperationsAndPaymentsFragment() {
        if (getFragmentManager() != null) {
            OperationsAndPaymentsFragment fragment = new OperationsAndPaymentsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_main_container, fragment);
            transaction.commit();
        }
    }

    private void showPromosFragment() {
        if (getFragmentManager() != null) {
            PromosFragment fragment = new PromosFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_main_container, fragment);
            transaction.commit();
        }
    }

    private void showProfileFragment() {
        if (getFragmentManager() != null) {
            ProfileFragment fragment = new ProfileFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_main_container, fragment);
            transaction.commit();
        }
    }

    private void showShopsFragment() {
        if (getFragmentManager() != null) {
            ShopsFragment fragment = new ShopsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_main_container, fragment);
            transaction.commit();
        }
    }

    private void showCarnetFragment() {
        if (getFragmentManager() != null) {
            ActivateCouponReleaseFragment fragment =
                    new ActivateCouponReleaseFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_main_container, fragment);
            transaction.commit();
        }
    }

    /**
     * Does nothing when there is no Management. Otherwise a missing VAT id hides the whole
     * navigation. With the VAT id present, a missing IBAN or BIC adds a badge of "1" to the
     * profile tab. For example, vatId set, IBAN set and BIC empty gives visible navigation with
     * the badge. When all three are present, the badge is removed.
     */
    private void addOrRemoveBadgeFromProfileOrHideBottomNavigationIfNeeded() {

        Management mng = MainApplication.getInstance().getManagement();

        if (mng != null) {
            String vatId = mng.getVatId();
            String iban = mng.getIban();
            String bic = mng.getBic();

            if (vatId == null || vatId.isEmpty()) {
                bottomNavigation.setVisibility(View.GONE);
            } else {
                bottomNavigation.setVisibility(View.VISIBLE);
                if (iban == null || iban.isEmpty() || bic == null || bic.isEmpty()) {
                    // getOrCreateBadge reuses the existing badge, so repeated broadcasts update
                    // one badge instead of stacking several.
                    BadgeDrawable badgeDrawable =
                            bottomNavigation
                                    .getOrCreateBadge(R.id.menu_bottom_navigation_profile);
                    badgeDrawable.setNumber(1);
                    badgeDrawable.setBackgroundColor(
                            ContextCompat.getColor(getContext(), R.color.errorColor)
                    );
                    badgeDrawable.setBadgeTextColor(
                            ContextCompat.getColor(getContext(), R.color.primaryTextColorLight)
                    );
                } else {
                    bottomNavigation.removeBadge(R.id.menu_bottom_navigation_profile);
                }
            }
        }
    }
}
