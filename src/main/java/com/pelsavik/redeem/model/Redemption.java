/*
 * Parses one redemption record: the assigned product, three timestamp-and-user pairs for creation,
 * redemption and barcode linking, the attached coupon data and the discount applied. Nested
 * objects become Product, User and Coupon instances only when present, so each of those getters
 * may return null. The discount type reuses Release.DiscountType and its fallback rule.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Redemption {

    private static final String ID_KEY = "id";
    private static final String ASSIGNED_PRODUCT_KEY = "assigned_product";
    private static final String CREATED_AT_KEY = "created_at";
    private static final String CREATED_BY_KEY = "created_by";
    private static final String REDEEMED_AT_KEY = "redeemed_at";
    private static final String REDEEMED_BY_KEY = "redeemed_by";
    private static final String EAN_LINKED_AT_KEY = "ean_linked_at";
    private static final String EAN_LINKED_BY_KEY = "ean_linked_by";
    private static final String COUPON_DATA_KEY = "coupon_data";
    private static final String DISCOUNT_TYPE_KEY = "discount_type";
    private static final String DISCOUNT_VALUE_KEY = "discount_value";

    private JSONObject json;

    private int id;

    private Product assignedProduct;

    private Date createdAt;

    private User createdBy;

    private Date redeemedAt;

    private User redeemedBy;

    private Date eanLinkedAt;

    private User eanLinkedBy;

    private Coupon coupon;

    private Release.DiscountType discountType;

    private double discountValue;

    /**
     * Each field is read once here. With a null argument all fields keep their defaults, including
     * a null discount type.
     */
    public Redemption(JSONObject json) {
        if (json != null) {
            this.json = json;

            id = json.optInt(ID_KEY);

            JSONObject productJson = json.optJSONObject(ASSIGNED_PRODUCT_KEY);
            if (productJson != null) {
                assignedProduct = new Product(productJson);
            }

            // Each date is paired with a user object read just after it. The two are parsed
            // separately, so a date can be set while its user is null, or the other way round.
            createdAt = Utils.getLocalizedDateFromJson(json, CREATED_AT_KEY);

            JSONObject createdByJson = json.optJSONObject(CREATED_BY_KEY);
            if (createdByJson != null) {
                createdBy = new User(createdByJson);
            }

            redeemedAt = Utils.getLocalizedDateFromJson(json, REDEEMED_AT_KEY);

            JSONObject redeemedByJson = json.optJSONObject(REDEEMED_BY_KEY);
            if (redeemedByJson != null) {
                redeemedBy = new User(redeemedByJson);
            }

            eanLinkedAt = Utils.getLocalizedDateFromJson(json, EAN_LINKED_AT_KEY);

            JSONObject eanLinkedByJson = json.optJSONObject(EAN_LINKED_BY_KEY);
            if (eanLinkedByJson != null) {
                eanLinkedBy = new User(eanLinkedByJson);
            }

            JSONObject couponDataJson = json.optJSONObject(COUPON_DATA_KEY);
            if (couponDataJson != null) {
                coupon = new Coupon(couponDataJson);
            }

            // Release.DiscountType.fromString falls back to DISCOUNT_TYPE_FIXED for a missing or
            // unknown code, so the type is never null whenever JSON was given. A missing discount
            // value becomes NaN.
            discountType = Release.DiscountType.fromString(json.optString(DISCOUNT_TYPE_KEY));
            discountValue = json.optDouble(DISCOUNT_VALUE_KEY);
        }
    }

    /**
     * Null-safe: a null array gives an empty list, and entries that are not objects are skipped.
     */
    public static ArrayList<Redemption> createList(JSONArray jsonArray) {
        ArrayList<Redemption> list = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.optJSONObject(i) != null) {
                    list.add(new Redemption(jsonArray.optJSONObject(i)));
                }
            }
        }

        return list;
    }

    public JSONObject getJson() {
        return json;
    }

    public int getId() {
        return id;
    }

    public Product getAssignedProduct() {
        return assignedProduct;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public Date getRedeemedAt() {
        return redeemedAt;
    }

    public User getRedeemedBy() {
        return redeemedBy;
    }

    public Date getEanLinkedAt() {
        return eanLinkedAt;
    }

    public User getEanLinkedBy() {
        return eanLinkedBy;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public Release.DiscountType getDiscountType() {
        return discountType;
    }

    public double getDiscountValue() {
        return discountValue;
    }
}
