/*
 * Feeds a list of Promo objects to a RecyclerView. It inflates item_promo rows into PromoHolder
 * instances and binds each one by position. Each row's click listener is attached once, when the
 * row is created. The listener reads the promo from the holder at click time, so a recycled row
 * opens the detail screen for whatever promo it shows now, started from the owning fragment.
 */
package com.pelsavik.redeem.utility;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.PromoDetailIntent;
import com.pelsavik.redeem.model.Promo;

import java.util.ArrayList;

public class PromosAdapter extends RecyclerView.Adapter<PromoHolder> {
    private Fragment fragment;
    /**
     * Held by reference and read directly by getItemCount and onBindViewHolder. If the caller
     * changes this list, the adapter must be notified before the change appears.
     */
    private ArrayList<Promo> promos;

    public PromosAdapter(Fragment fragment, ArrayList<Promo> promos) {
        super();
        this.fragment = fragment;
        this.promos = promos;
    }

    @NonNull
    @Override
    public PromoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_promo, parent, false);
        PromoHolder holder = new PromoHolder(itemView);

        final PromosAdapter adapter = this;

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when the click happens rather than captured here, because the holder is
                // rebound to other positions as the list scrolls.
                Promo promo = holder.getPromo();
                PromoDetailIntent intent = new PromoDetailIntent(adapter.fragment.getContext(), promo);
                adapter.fragment.startActivity(intent);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PromoHolder holder, int position) {
        Promo promo = promos.get(position);
        holder.applyPromo(fragment, promo);
    }

    @Override
    public int getItemCount() {
        return promos.size();
    }
}
