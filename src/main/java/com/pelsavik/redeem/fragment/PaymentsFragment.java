/*
 * Loads the payments through Proxy and lists them, showing a loader while waiting and an empty
 * view when there are none. After a non-empty list is shown, a pending payments deep link stored
 * in MainApplication is checked. For a shops-management user, that link is cleared, and if it
 * names a payment in the list, that payment's items screen is opened.
 */
package com.pelsavik.redeem.fragment;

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
import com.pelsavik.redeem.communication.PaymentItemsIntent;
import com.pelsavik.redeem.communication.Proxy;
import com.pelsavik.redeem.model.DeepLinkParser;
import com.pelsavik.redeem.model.Payment;
import com.pelsavik.redeem.model.User;
import com.pelsavik.redeem.utility.Callback;
import com.pelsavik.redeem.utility.PaymentsAdapter;

import java.util.ArrayList;

public class PaymentsFragment extends Fragment {
    private RecyclerView paymentsContainer;
    private View noPaymentsView;
    private View loader;

    private PaymentsAdapter paymentsAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        paymentsContainer = view.findViewById(R.id.fragment_payments_container);
        noPaymentsView = view.findViewById(R.id.fragment_payments_no_payments_view);
        loader = view.findViewById(R.id.fragment_payments_loader);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        paymentsContainer.setLayoutManager(linearLayoutManager);

        // A new request is made each time the view is created.
        getPayments();
    }

    private void getPayments() {
        loader.setVisibility(View.VISIBLE);

        final PaymentsFragment fragment = this;
        Proxy.getPayments(fragment, new Callback<ArrayList<Payment>>() {
            @Override
            public void call(final ArrayList<Payment> payments) {
                // The result is posted to the UI thread. isAdded and getActivity are checked
                // before posting and again inside the Runnable, because the fragment can be
                // detached in between.
                if (fragment.isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.isAdded() && getActivity() != null) {
                                loader.setVisibility(View.GONE);

                                // A null list and an empty one both show the empty view and skip
                                // the deep link check in populatePayments.
                                if (payments == null || payments.isEmpty()) {
                                    paymentsContainer.setVisibility(View.GONE);
                                    noPaymentsView.setVisibility(View.VISIBLE);
                                } else {
                                    paymentsContainer.setVisibility(View.VISIBLE);
                                    noPaymentsView.setVisibility(View.GONE);

                                    populatePayments(payments);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void populatePayments(final ArrayList<Payment> payments) {
        paymentsAdapter = new PaymentsAdapter(PaymentsFragment.this, payments);
        paymentsContainer.setAdapter(paymentsAdapter);

        paymentsAdapter.notifyDataSetChanged();

        DeepLinkParser deepLinkParser = new DeepLinkParser(MainApplication.getInstance().getDeepLink());

        if (deepLinkParser.getType() == DeepLinkParser.Type.PAYMENTS && MainApplication.getInstance().getCurrentUser().getProfileType() == User.ProfileType.SHOPS_MANAGEMENT) {
            // The link is cleared before the search, so it is used once even when no payment
            // matches. Later reads of the deep link, such as the tab choice in
            // OperationsAndPaymentsFragment, then find none.
            MainApplication.getInstance().setDeepLink(null);

            if (deepLinkParser.getPaymentId() != null) {
                for (Payment payment : payments) {
                    // Payment ids are compared as ints, and only the first matching payment is
                    // opened before the loop stops. For a link with payment id 7, the first
                    // payment whose id is 7 opens its items screen.
                    if (payment.getId() == deepLinkParser.getPaymentId().intValue()) {
                        startActivity(new PaymentItemsIntent(getContext(), payment));

                        break;
                    }
                }
            }
        }
    }
}
