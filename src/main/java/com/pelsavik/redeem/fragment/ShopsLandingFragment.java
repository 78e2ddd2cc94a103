/*
 * A landing screen that guides a management through creating its first shop. Afterwards it offers
 * to create another shop or to move on to the main screen. setParams supplies the management and
 * onViewCreated binds the views; only once both have run does populateViews show the first-shop
 * state. Both create buttons launch the shop creation activity, and a successful result switches
 * texts and buttons to the other-shop state. From there, the enter button replaces this fragment
 * with MainFragment.
 */
package com.pelsavik.redeem.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.CreateShopIntent;
import com.pelsavik.redeem.model.Management;
import com.pelsavik.redeem.utility.Utils;

public class ShopsLandingFragment extends Fragment {

    private TextView title;
    private TextView description;

    private View anotherShopButton;
    private View enterRedeemButton;
    private View createShopButton;
    private View loader;

    private Management management = null;
    private Boolean paramsPopulated = null;
    /**
     * Null until onViewCreated finishes. Together with paramsPopulated, it makes populateViews
     * wait until both the views and the data exist.
     */
    private Boolean onViewCreatedEnded = null;

    private int createShopRequestCode;

    public ShopsLandingFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shops_landing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_shops_landing_toolbar);
        // The toolbar becomes the activity's action bar, with a blank title and no up arrow. The
        // cast requires the host to be an AppCompatActivity.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }

        title = view.findViewById(R.id.fragment_shops_landing_title);
        description = view.findViewById(R.id.fragment_shops_landing_description);

        anotherShopButton = view.findViewById(R.id.fragment_shops_landing_another_shop_button);
        enterRedeemButton = view.findViewById(R.id.fragment_shops_landing_enter_redeem_button);
        createShopButton = view.findViewById(R.id.fragment_shops_landing_create_shop_button);

        loader = view.findViewById(R.id.fragment_shops_landing_loader);

        final ShopsLandingFragment me = this;
        // The another-shop and create-shop buttons run the same creation flow. They differ only in
        // which screen state shows them.
        anotherShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                me.createShop();
            }
        });
        createShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                me.createShop();
            }
        });
        enterRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                me.showMainFragment();
            }
        });

        onViewCreatedEnded = true;

        populateViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == createShopRequestCode) {
            // Both RESULT_OK and a non-null Intent are required. A cancelled creation keeps the
            // current state, and nothing here switches back to the first-shop state.
            if (resultCode == Activity.RESULT_OK && data != null) {
                title.setText(getString(R.string.shops_landing_other_shop_title));
                description.setText(getString(R.string.shops_landing_other_shop_description));

                anotherShopButton.setVisibility(View.VISIBLE);
                enterRedeemButton.setVisibility(View.VISIBLE);
                createShopButton.setVisibility(View.GONE);
            }
        }
    }

    private void populateViews() {
        if (onViewCreatedEnded != null && paramsPopulated != null) {
            // Whichever of onViewCreated and setParams finishes second applies this initial state,
            // in which only the create button is visible.
            title.setText(getString(R.string.shops_landing_first_shop_title));
            description.setText(getString(R.string.shops_landing_first_shop_description));

            anotherShopButton.setVisibility(View.GONE);
            enterRedeemButton.setVisibility(View.GONE);
            createShopButton.setVisibility(View.VISIBLE);
        }
    }

    private void createShop() {
        // A new code is issued for each launch and matched against the returned result in
        // onActivityResult.
        createShopRequestCode = Utils.getUniqueId();
        // This uses the management stored by setParams, so setParams must have run before either
        // create button is pressed.
        Intent intent = new CreateShopIntent(getContext(), management.getId());
        startActivityForResult(intent, createShopRequestCode);
    }

    private void showMainFragment() {
        Fragment mainFragment = new MainFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The four animations are, in order: enter, exit, pop enter and pop exit.
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right);
        // Replaces whatever fragment sits in the activity's fragment container with MainFragment.
        fragmentTransaction.replace(R.id.activity_with_fragment_container, mainFragment);
        fragmentTransaction.commit();
    }

    /**
     * Stores the management, marks the data as ready, then tries to populate the views.
     */
    public void setParams(Management management) {
        this.management = management;

        paramsPopulated = true;

        populateViews();
    }
}
