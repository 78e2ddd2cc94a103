/*
 * Builds an explicit intent that opens CreateShopActivity, carrying the management id as an int
 * extra under a key derived from the action name.
 */
package com.pelsavik.redeem.communication;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.redeem.activity.CreateShopActivity;

public class CreateShopIntent extends Intent {

    public final static String ACTION_NAME = "com.pelsavik.redeem.communication.CreateShopIntent";
    public final static String EXTRA_MANAGEMENT_ID = ACTION_NAME + ".MANAGEMENT_ID";

    public CreateShopIntent(Context context, int managementId) {
        super(ACTION_NAME);
        putExtra(EXTRA_MANAGEMENT_ID, managementId);
        setClass(context, CreateShopActivity.class);
    }

}
