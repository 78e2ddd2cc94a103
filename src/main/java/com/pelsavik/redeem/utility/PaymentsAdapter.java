/*
 * Shows a list of payments in a RecyclerView. Each row has the payment's title, its total in the
 * payment's currency, and a status line coloured by state, plus a progress bar while the payment
 * is ongoing. A tap on a row starts a PaymentItemsIntent built for the payment last bound to that
 * holder. Payment data flows from the shared list through onBindViewHolder into
 * PaymentHolder.applyPayment.
 */
package com.pelsavik.redeem.utility;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.communication.PaymentItemsIntent;
import com.pelsavik.redeem.model.Payment;

import java.util.ArrayList;
import java.util.Locale;

public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.PaymentHolder> {

    private Fragment fragment;
    private ArrayList<Payment> payments;

    public PaymentsAdapter(Fragment fragment, ArrayList<Payment> payments){
        this.fragment = fragment;
        this.payments = payments;
    }

    @NonNull
    @Override
    public PaymentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_payment, parent, false);

        PaymentHolder holder = new PaymentHolder(view);

        // The listener is set once per created view and reads holder.getPayment() only at tap
        // time, so it always uses the payment the holder was last bound to, whatever row it now
        // shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Payment payment = holder.getPayment();

                PaymentItemsIntent intent = new PaymentItemsIntent(fragment.getContext(), payment);
                fragment.startActivity(intent);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentHolder holder, int position) {
        Payment payment = payments.get(position);
        holder.applyPayment(fragment, payment);
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    class PaymentHolder extends RecyclerView.ViewHolder {

        /**
         * Set on every bind and read by the row click listener set up in onCreateViewHolder.
         */
        private Payment payment;

        private TextView title;
        private ImageView statusIcon;
        private TextView statusText;
        private ProgressBar progressBar;
        private TextView amount;

        public PaymentHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.item_payment_title);
            statusIcon = itemView.findViewById(R.id.item_payment_status_icon);
            statusText = itemView.findViewById(R.id.item_payment_status_text);
            progressBar = itemView.findViewById(R.id.item_payment_progressbar);
            amount = itemView.findViewById(R.id.item_payment_amount);
        }

        public void applyPayment(Fragment fragment, Payment payment) {
            this.payment = payment;

            title.setText(payment.getTitle());

            // Example: a total of 40 with symbol "$" shows "40.00 $", using the default locale's
            // decimal separator.
            amount.setText(String.format(Locale.getDefault(), "%1$.2f %2$s", payment.getTotal(), payment.getCurrencySymbol()));

            // PAID hides the bar and uses success colours, and CREATED hides it with accent
            // colours. ONGOING shows the bar and puts the missing amount and currency symbol into
            // the status format string.
            switch (payment.getStatus()){
                case PAID:
                    statusIcon.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.successColor), PorterDuff.Mode.SRC_IN);
                    statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.primaryTextColorDark));
                    statusText.setText(fragment.getString(R.string.payment_status_paid));
                    progressBar.setVisibility(View.GONE);
                    break;

                case ONGOING:
                    statusIcon.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.colorAccent));
                    statusText.setText(String.format(fragment.getString(R.string.payment_status_created_with_missing_amount_format), payment.getMissingAmount(), payment.getCurrencySymbol()));
                    progressBar.setVisibility(View.VISIBLE);
                    // The bar counts whole units, so both values are truncated to int. Example: a
                    // total of 12.75 with 5.5 missing gives max 12 and progress (int) 7.25 = 7.
                    progressBar.setMax((int) payment.getTotal());
                    progressBar.setProgress((int) (payment.getTotal() - payment.getMissingAmount()));
                    break;

                case CREATED:
                    statusIcon.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.colorAccent));
                    statusText.setText(fragment.getString(R.string.payment_status_created));
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }

        //region getters

        public Payment getPayment() {
            return payment;
        }

        //endregion getters
    }
}
