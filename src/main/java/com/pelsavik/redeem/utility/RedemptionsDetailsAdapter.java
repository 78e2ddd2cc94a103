/*
 * Feeds a growing list of RedemptionDetail items to a RecyclerView using RedemptionDetailHolder
 * rows. It signals when the last row is bound so the caller can load another page. New pages are
 * appended through addRedemptionsDetails, which refreshes the whole list. The fragment and brand
 * given to the constructor are passed unchanged to every holder bind.
 */
package com.pelsavik.redeem.utility;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Company;
import com.pelsavik.redeem.model.RedemptionDetail;

import java.util.ArrayList;

public class RedemptionsDetailsAdapter extends RecyclerView.Adapter<RedemptionDetailHolder> {
    private Fragment fragment;
    private Company brand;
    /**
     * Stored as passed and appended to in place, so the caller's list object grows along with the
     * adapter.
     */
    private ArrayList<RedemptionDetail> redemptionsDetails;
    private OnBottomReachedListener onBottomReachedListener;

    public RedemptionsDetailsAdapter(Fragment fragment, Company brand, ArrayList<RedemptionDetail> redemptionsDetails, OnBottomReachedListener onBottomReachedListener) {
        super();

        this.fragment = fragment;
        this.brand = brand;
        this.redemptionsDetails = redemptionsDetails;
        this.onBottomReachedListener = onBottomReachedListener;
    }

    @NonNull
    @Override
    public RedemptionDetailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_redemption, parent, false);
        return new RedemptionDetailHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RedemptionDetailHolder holder, int position) {
        RedemptionDetail redemptionDetail = redemptionsDetails.get(position);
        holder.applyRedemptionDetail(fragment, brand, redemptionDetail);

        // Fires whenever the last position is bound, including rebinds after scrolling back or
        // after a refresh. The same position can therefore be reported more than once. For
        // example, with 20 items, binding position 19 calls onBottomReached(19); after 20 more are
        // appended, position 39 becomes the trigger.
        if (onBottomReachedListener != null && position == (redemptionsDetails.size() - 1)) {
            onBottomReachedListener.onBottomReached(position);
        }
    }

    @Override
    public int getItemCount() {
        return redemptionsDetails.size();
    }

    public void addRedemptionsDetails(ArrayList<RedemptionDetail> redemptionsDetails) {
        // notifyDataSetChanged rebinds every visible row rather than only the appended range.
        this.redemptionsDetails.addAll(redemptionsDetails);
        notifyDataSetChanged();
    }

    /**
     * Implemented by the caller. position is the index of the last item at the moment it was
     * bound.
     */
    public interface OnBottomReachedListener {
        public void onBottomReached(int position);
    }
}
