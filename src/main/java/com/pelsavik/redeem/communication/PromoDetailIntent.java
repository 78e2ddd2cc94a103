/*
 * Builds an explicit intent for PromoDetailActivity, sending the promo as a JSON string extra.
 * With a null promo no extra is added, so the receiver finds none under EXTRA_PROMO.
 */
package com.pelsavik.redeem.communication;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.redeem.activity.PromoDetailActivity;
import com.pelsavik.redeem.model.Promo;

public class PromoDetailIntent extends Intent {

    public final static String ACTION_NAME = "com.pelsavik.redeem.communication.PromoDetailIntent";
    public final static String EXTRA_PROMO = ACTION_NAME + ".PROMO";

    public PromoDetailIntent(Context context, Promo promo) {
        super(ACTION_NAME);
        if (promo != null) {
            putExtra(EXTRA_PROMO, promo.getJson().toString());
        }
        setClass(context, PromoDetailActivity.class);
    }

}
