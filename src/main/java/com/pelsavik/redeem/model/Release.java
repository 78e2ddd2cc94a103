/*
 * Parses a release: its product or product group, campaign, activation flags, validity dates,
 * discount, release type and a release identifier. The discount code is mapped through the nested
 * DiscountType enum, which Redemption and RedemptionDetail also use. Product and product group can
 * be replaced afterwards through setters. The setters change only the fields, so getJson keeps
 * returning the object first parsed.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Release {

    private static final String ID_KEY = "id";
    private static final String PRODUCT_KEY = "product";
    private static final String PRODUCT_GROUP_KEY = "product_group";
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String ACTIVE_KEY = "active";
    private static final String NEEDS_ACTIVATION_KEY = "needs_activation";
    private static final String VALID_FROM_KEY = "valid_from";
    private static final String VALID_TO_KEY = "valid_to";
    private static final String DISCOUNT_VALUE_KEY = "discount_value";
    private static final String DISCOUNT_TYPE_KEY = "discount_type";
    private static final String RELEASE_TYPE_KEY = "release_type";
    private static final String RELEASE_IDENTIFIER_KEY = "release_identifier";

    private JSONObject json;

    private int id;

    private Product product;

    private ProductsGroup productsGroup;

    private Campaign campaign;

    private boolean active;
    private boolean needsActivation;

    private double discountValue;

    private DiscountType discountType;

    private Date validFrom;
    private Date validTo;

    private Code.ReleaseType releaseType;

    private String releaseIdentifier;

    /**
     * Each constant holds the short code used in the JSON, and toString returns that code so
     * fromString can compare against it.
     */
    public enum DiscountType {
        DISCOUNT_TYPE_FIXED("a"),
        DISCOUNT_TYPE_PERCENT("b");

        private final String text;

        DiscountType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Matches the code case-insensitively. Any other input, including null or the empty string
         * from a missing key, falls back to DISCOUNT_TYPE_FIXED rather than null. So "B" gives
         * DISCOUNT_TYPE_PERCENT and "x" gives DISCOUNT_TYPE_FIXED.
         */
        public static DiscountType fromString(String text) {
            for (DiscountType discountType : DiscountType.values()) {
                if (discountType.toString().equalsIgnoreCase(text)) {
                    return discountType;
                }
            }
            return DISCOUNT_TYPE_FIXED;
        }
    }

    public Release(JSONObject json) {
        if (json != null) {
            this.json = json;

            id = json.optInt(ID_KEY);

            // Product, product group and campaign are each built only when their nested object
            // exists. Any of them may be null, and product and group may both be present at once.
            JSONObject productJson = json.optJSONObject(PRODUCT_KEY);
            if (productJson != null) {
                product = new Product(productJson);
            }

            JSONObject productsGroupJson = json.optJSONObject(PRODUCT_GROUP_KEY);
            if (productsGroupJson != null) {
                productsGroup = new ProductsGroup(productsGroupJson);
            }

            JSONObject campaignJson = json.optJSONObject(CAMPAIGN_KEY);
            if (campaignJson != null) {
                campaign = new Campaign(campaignJson);
            }

            // optBoolean yields false for a missing key, and optDouble yields NaN for a missing
            // discount value.
            active = json.optBoolean(ACTIVE_KEY);
            needsActivation = json.optBoolean(NEEDS_ACTIVATION_KEY);
            discountValue = json.optDouble(DISCOUNT_VALUE_KEY);
            discountType = DiscountType.fromString(json.optString(DISCOUNT_TYPE_KEY));
            validFrom = Utils.getLocalizedDateFromJson(json, VALID_FROM_KEY);
            validTo = Utils.getLocalizedDateFromJson(json, VALID_TO_KEY);
            // Parsing of the release type, and any fallback for it, is left to
            // Code.ReleaseType.fromString.
            releaseType = Code.ReleaseType.fromString(json.optString(RELEASE_TYPE_KEY));
            releaseIdentifier = json.optString(RELEASE_IDENTIFIER_KEY);
        }
    }

    /**
     * Expects a non-null array, since its length is read without a check; entries that are not
     * objects are skipped.
     */
    public static ArrayList<Release> createList(JSONArray jsonArray) {
        ArrayList<Release> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.optJSONObject(i) != null) {
                list.add(new Release(jsonArray.optJSONObject(i)));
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

    public Product getProduct() {
        return product;
    }

    public ProductsGroup getProductsGroup() {
        return productsGroup;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public boolean isActive() {
        return active;
    }

    public boolean needsActivation() {
        return needsActivation;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public DiscountType getDiscountType() {
        return discountType;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public Code.ReleaseType getReleaseType() {
        return releaseType;
    }

    /**
     * Assigns the field only; the stored JSON is not updated.
     */
    public void setProduct(Product product) {
        this.product = product;
    }

    public void setProductsGroup(ProductsGroup productsGroup) {
        this.productsGroup = productsGroup;
    }

    /**
     * Returned as stored: the empty string when the key was missing, and null only if no JSON was
     * given.
     */
    public String getReleaseIdentifier() {
        return releaseIdentifier;
    }
}
