/*
 * Builds an explicit intent for PaymentItemsActivity, sending the payment as its JSON serialized
 * to a string, so the receiver must parse it back. A null payment just leaves the extra out.
 */
package com.pelsavik.redeem.communication;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.redeem.activity.PaymentItemsActivity;
import com.pelsavik.redeem.model.Payment;

public class PaymentItemsIntent extends Intent {

    public final static String ACTION_NAME = "com.pelsavik.redeem.communication.PaymentItemsIntent";
    public final static String EXTRA_PAYMENT = ACTION_NAME + ".PAYMENT";

    public PaymentItemsIntent(Context context, Payment payment) {
        super(ACTION_NAME);
        if (payment != null) {
            putExtra(EXTRA_PAYMENT, payment.getJson().toString());
        }
        setClass(context, PaymentItemsActivity.class);
    }

}
