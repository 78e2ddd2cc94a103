/*
 * Reads a flat redemption summary in which the redeemer and the product are plain strings, where
 * Redemption holds nested objects.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class RedemptionDetail {

    private static final String REDEEMED_AT_KEY = "redeemed_at";
    private static final String REDEEMED_BY_KEY = "redeemed_by";
    private static final String PRODUCT_KEY = "product";
    private static final String DISCOUNT_VALUE_KEY = "discount_value";

    private JSONObject json;

    private Date redeemedAt;

    /**
     * Boxed, but optDouble gives NaN rather than null for a missing value, so this is null only
     * when the constructor receives null.
     */
    private Double discountValue;

    /**
     * Never read from JSON, so every instance reports a fixed discount type.
     */
    private Release.DiscountType discountType = Release.DiscountType.DISCOUNT_TYPE_FIXED;

    private String redeemedBy;

    private String productName;

    public RedemptionDetail(JSONObject json) {
        if (json != null) {
            this.json = json;

            redeemedAt = Utils.getLocalizedDateFromJson(json, REDEEMED_AT_KEY);
            discountValue = json.optDouble(DISCOUNT_VALUE_KEY);
            // Both values are plain strings; a missing key gives the empty string.
            redeemedBy = json.optString(REDEEMED_BY_KEY);
            productName = json.optString(PRODUCT_KEY);
        }
    }

    /**
     * Null-safe: a null array yields an empty list, and entries that are not objects are skipped.
     */
    public static ArrayList<RedemptionDetail> createList(JSONArray jsonArray) {
        ArrayList<RedemptionDetail> list = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.optJSONObject(i) != null) {
                    list.add(new RedemptionDetail(jsonArray.optJSONObject(i)));
                }
            }
        }

        return list;
    }

    public JSONObject getJson() {
        return json;
    }

    public Date getRedeemedAt() {
        return redeemedAt;
    }

    public Double getDiscountValue() {
        return discountValue;
    }

    public Release.DiscountType getDiscountType() {
        return discountType;
    }

    public String getRedeemedBy() {
        return Utils.returnIfNotNull(redeemedBy);
    }

    public String getProductName() {
        return Utils.returnIfNotNull(productName);
    }
}
