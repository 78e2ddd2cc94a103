/*
 * Lists the current management's shops in a RecyclerView and lets the user start shop creation
 * from a button. onViewCreated wires the views and starts an asynchronous load through Proxy. The
 * result is applied on the UI thread, switching between the list and an empty-state view. When the
 * creation activity returns RESULT_OK for the request code issued by the button, the list is
 * loaded again.
 */
package com.pelsavik.redeem.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.CreateShopIntent;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.Management;
import com.pelsavik.redeem.model.Shop;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.ShopsAdapter;
import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;

public class ShopsFragment extends Fragment {

    private View newShopButton;
    private RecyclerView shopsContainer;
    private View noShopView;
    private View loader;

    /**
     * A fresh code is taken on each button press. onActivityResult reacts only to results that
     * carry the latest one.
     */
    private int newShopRequestCode;
    private ShopsAdapter shopsAdapter;

    public ShopsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shops, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        newShopButton = view.findViewById(R.id.fragment_shops_new_shop_button);
        shopsContainer = view.findViewById(R.id.fragment_shops_container);
        noShopView = view.findViewById(R.id.fragment_shops_no_shop_view);
        loader = view.findViewById(R.id.fragment_shops_loader);


        final ShopsFragment me = this;
        newShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                me.newShopRequestCode = Utils.getUniqueId();
                // The management is read at click time, so the new shop is created for whichever
                // management is current at that moment.
                Management currentManagement = MainApplication.getInstance().getManagement();
                Intent intent = new CreateShopIntent(me.getContext(), currentManagement.getId());
                startActivityForResult(intent, me.newShopRequestCode);
            }
        });

        // A vertical linear layout is set here once. Each load then only swaps in a new adapter.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        shopsContainer.setLayoutManager(layoutManager);

        getShops();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and cancelled or failed results, leave the list as it is.
        if (requestCode == newShopRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                getShops();
            }
        }
    }

    private void getShops() {
        // The loader stays visible until the callback runs. It is then hidden whether or not any
        // shops came back.
        loader.setVisibility(View.VISIBLE);
        Management currentManagement = MainApplication.getInstance().getManagement();
        final ShopsFragment me = this;
        Proxy.getManagementShops(getActivity(), currentManagement.getId(), new Callback<ArrayList<Shop>>() {
            @Override
            public void call(final ArrayList<Shop> shops) {
                // The callback may arrive after the fragment has left its activity, so it returns
                // early in that case. The check is repeated inside the Runnable because the
                // fragment can detach between posting and running.
                if (me.isAdded() && me.getActivity() != null) {
                    me.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (me.isAdded() && me.getActivity() != null) {
                                me.loader.setVisibility(View.GONE);
                                // A null list and an empty list both show the no-shop view.
                                if (shops != null && !shops.isEmpty()) {
                                    me.shopsContainer.setVisibility(View.VISIBLE);
                                    me.noShopView.setVisibility(View.GONE);

                                    me.populateShops(shops);
                                } else {
                                    me.shopsContainer.setVisibility(View.GONE);
                                    me.noShopView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void populateShops(ArrayList<Shop> shops) {
        // Each load builds a new adapter that replaces the earlier one, rather than updating the
        // existing adapter.
        shopsAdapter = new ShopsAdapter(this, shops);

        shopsContainer.setAdapter(shopsAdapter);
        shopsAdapter.notifyDataSetChanged();
    }
}
