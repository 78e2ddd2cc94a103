/*
 * Lists the items of one payment, one row per entry of payment.getItems(). Each row shows the
 * company, how many redemptions the item covers, its amount in the payment's currency, a receipt
 * link when there is one, and its processing status. The adapter keeps the payment only so the
 * holder can read its currency symbol, and passes it with the item on every bind. Every view in
 * the row is set or reset on each bind, because holders are reused for other items.
 */
package com.pelsavik.redeem.utility;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Payment;
import com.pelsavik.redeem.model.PaymentItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PaymentItemsAdapter extends RecyclerView.Adapter<PaymentItemsAdapter.PaymentItemHolder> {

    private Fragment fragment;
    private Payment payment;
    private ArrayList<PaymentItem> paymentItems;

    public PaymentItemsAdapter(Fragment fragment, Payment payment){
        this.fragment = fragment;
        this.payment = payment;
        // The item list is read from the payment once, here, and that list is the one counted and
        // bound afterwards.
        paymentItems = payment.getItems();
    }

    @NonNull
    @Override
    public PaymentItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_payment_item, parent, false);

        return new PaymentItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentItemsAdapter.PaymentItemHolder holder, int position) {
        PaymentItem paymentItem = paymentItems.get(position);
        holder.applyPaymentItem(fragment, payment, paymentItem);
    }

    @Override
    public int getItemCount() {
        return paymentItems.size();
    }

    class PaymentItemHolder extends RecyclerView.ViewHolder {

        private PaymentItem paymentItem;

        private ImageView companyLogo;
        private TextView companyName;
        private TextView redemptionsCount;
        private TextView amount;
        private View attachmentArrow;
        private ImageView statusIcon;
        private TextView statusText;

        public PaymentItemHolder(View itemView) {
            super(itemView);

            companyLogo = itemView.findViewById(R.id.item_payment_item_company_logo);
            companyName = itemView.findViewById(R.id.item_payment_item_company_name);
            redemptionsCount = itemView.findViewById(R.id.item_payment_item_redemptions_count);
            amount = itemView.findViewById(R.id.item_payment_item_amount);
            attachmentArrow = itemView.findViewById(R.id.item_payment_item_right_arrow);
            statusIcon = itemView.findViewById(R.id.item_payment_item_status_icon);
            statusText = itemView.findViewById(R.id.item_payment_item_status_text);
        }

        /**
         * Runs on every bind. Name and logo are cleared, then set only when the item has a company
         * and, for the logo, a non-empty URL.
         */
        public void applyPaymentItem(Fragment fragment, Payment payment, PaymentItem paymentItem) {
            this.paymentItem = paymentItem;

            Glide.with(fragment.getContext()).clear(companyLogo);
            companyName.setText(null);

            if (paymentItem.getCompany() != null){
                String logoUrl = paymentItem.getCompany().getLogoUrl();
                if (logoUrl != null && !logoUrl.isEmpty()){
                    Glide.with(fragment.getContext())
                            .load(logoUrl)
                            .into(companyLogo);
                }

                companyName.setText(paymentItem.getCompany().getName());
            }

            int redemptionsCountInt = paymentItem.getRedemptionsCount();
            // The number and the plural word are chosen from the same count. Example: 3 shows "3 "
            // followed by the redemption_plurals string for quantity 3, with the number formatted
            // in the default locale.
            redemptionsCount.setText(String.format(Locale.getDefault(), "%1$d %2$s", redemptionsCountInt, fragment.getResources().getQuantityString(R.plurals.redemption_plurals, redemptionsCountInt)));

            // The amount has two decimals in the default locale, followed by the currency symbol.
            // Example: 12.5 with "$" gives "12.50 $", or "12,50 $" in a locale with a decimal
            // comma.
            amount.setText(String.format(Locale.getDefault(), "%1$.2f %2$s", paymentItem.getAmount(), payment.getCurrencySymbol()));

            String itemReceiptUrl = paymentItem.getReceiptUrl();
            // An item with a receipt URL shows the arrow and opens the URL in an external browser
            // on tap. Otherwise the arrow is hidden and the row listener removed, so a reused row
            // cannot open another item's receipt.
            if (itemReceiptUrl != null && !itemReceiptUrl.isEmpty()){
                attachmentArrow.setVisibility(View.VISIBLE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL is read again at tap time from the item captured in this bind.
                        Utils.openExternalBrowser(fragment.getContext(), paymentItem.getReceiptUrl());
                    }
                });

            } else {
                attachmentArrow.setVisibility(View.GONE);

                itemView.setOnClickListener(null);
            }

            // Only PROCESSED gets the success icon colour and the paid text with the status update
            // date in short form. Every other status shows the created text in the accent colour.
            switch (paymentItem.getStatus()){

                case PROCESSED:
                    statusIcon.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.successColor), PorterDuff.Mode.SRC_IN);
                    statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.primaryTextColorDark));
                    statusText.setText(String.format(fragment.getString(R.string.payment_item_status_paid_with_date_format), DateFormat.getDateInstance(DateFormat.SHORT).format(paymentItem.getStatusUpdate())));
                    break;

                default:
                    statusIcon.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.colorAccent));
                    statusText.setText(fragment.getString(R.string.payment_status_created));
            }
        }

        //region getters

        public PaymentItem getPaymentItem() {
            return paymentItem;
        }

        //endregion getters
    }
}
