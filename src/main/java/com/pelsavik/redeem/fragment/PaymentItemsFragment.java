/*
 * Shows the items of one payment under its title in a list, with an empty view when the payment
 * has none. The list is filled only after both onViewCreated and setParams have run, in either
 * order, since each calls populateViews behind two flags.
 */
package com.pelsavik.redeem.fragment;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.model.Payment;
import com.pelsavik.redeem.utility.PaymentItemsAdapter;

public class PaymentItemsFragment extends Fragment {
    private TextView title;
    private RecyclerView paymentItemsContainer;
    private View noPaymentItemsView;
    private View loader;

    private PaymentItemsAdapter paymentItemsAdapter;

    private Payment payment = null;
    /**
     * Null means not yet happened. Both are only ever set to true, and populateViews checks them
     * together.
     */
    private Boolean paramsPopulated = null;
    private Boolean onViewCreatedEnded = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_items, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_payment_items_toolbar);

        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        title = view.findViewById(R.id.fragment_payment_items_title);
        paymentItemsContainer = view.findViewById(R.id.fragment_payment_items_container);
        noPaymentItemsView = view.findViewById(R.id.fragment_payment_items_no_payment_items_view);
        loader = view.findViewById(R.id.fragment_payment_items_loader);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        paymentItemsContainer.setLayoutManager(linearLayoutManager);

        // Set after the views are found, so the call below fills them at once when setParams came
        // first.
        onViewCreatedEnded = true;

        // Populate views only if all the parameters have been populated and the onViewCreated has ended
        populateViews();
    }

    private void populateViews() {
        if (onViewCreatedEnded != null && paramsPopulated != null) {
            // A null payment leaves the views as inflated; the loader is never changed here.
            if (payment != null) {
                title.setText(payment.getTitle());

                // A null item list and an empty one both show the empty view.
                if (payment.getItems() == null || payment.getItems().isEmpty()) {
                    paymentItemsContainer.setVisibility(View.GONE);
                    noPaymentItemsView.setVisibility(View.VISIBLE);
                } else {
                    paymentItemsContainer.setVisibility(View.VISIBLE);
                    noPaymentItemsView.setVisibility(View.GONE);

                    populatePaymentItems();
                }
            }
        }
    }

    private void populatePaymentItems() {
        // The adapter receives the whole payment, not just its items, and a new adapter is built
        // on each fill.
        paymentItemsAdapter = new PaymentItemsAdapter(PaymentItemsFragment.this, payment);
        paymentItemsContainer.setAdapter(paymentItemsAdapter);

        paymentItemsAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the payment and opens its gate. Called after onViewCreated, it fills the views at
     * once; called before, the fill waits for onViewCreated.
     */
    public void setParams(Payment payment) {
        this.payment = payment;

        paramsPopulated = true;
        populateViews();
    }
}
