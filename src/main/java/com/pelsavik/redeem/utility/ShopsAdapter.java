/*
 * Feeds a list of shops into a RecyclerView, inflating item_shop rows into ShopHolder and binding
 * the shop at each position. It also hands over the hosting fragment, which the holder uses to
 * start fragment transactions.
 */
package com.pelsavik.redeem.utility;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Shop;

import java.util.ArrayList;

public class ShopsAdapter extends RecyclerView.Adapter<ShopHolder>{

    private Fragment fragment;
    /**
     * Stored as given, not copied; the row count and the bound shops come straight from this list.
     */
    private ArrayList<Shop> shops;

    public ShopsAdapter(Fragment fragment, ArrayList<Shop> shops){
        this.fragment = fragment;
        this.shops = shops;
    }

    @NonNull
    @Override
    public ShopHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_shop, parent, false);

        return new ShopHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShopHolder holder, int position) {
        Shop shop = shops.get(position);

        holder.applyShop(fragment, shop);
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }
}
