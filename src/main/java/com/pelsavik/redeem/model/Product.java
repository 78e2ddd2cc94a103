/*
 * Reads a product's name and barcode from JSON, together with its brand's name and logo from a
 * nested brand object. Lists of products are built by createList, which ProductsGroup uses for its
 * products array.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Product {

    public static final String BRAND_KEY = "brand";
    public static final String LOGO_KEY = "logo";
    public static final String EAN_KEY = "ean";
    /**
     * Used both for the product's own name and for the name inside the brand object.
     */
    private static final String NAME_KEY = "name";

    private JSONObject json;

    private String name;

    private String ean;

    private String brandName;

    private String brandLogoUrl;

    public Product(JSONObject json) {
        if (json != null) {
            this.json = json;

            name = json.optString(NAME_KEY);
            ean = json.optString(EAN_KEY);

            JSONObject brandJson = json.optJSONObject(BRAND_KEY);
            // Without a brand object the brand fields stay null, whereas a missing product name or
            // barcode becomes the empty string.
            if (brandJson != null) {
                brandName = brandJson.optString(NAME_KEY);
                brandLogoUrl = brandJson.optString(LOGO_KEY);
            }
        }
    }

    /**
     * Expects a non-null array; entries that are not objects are skipped.
     */
    public static ArrayList<Product> createList(JSONArray jsonArray) {
        ArrayList<Product> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.optJSONObject(i) != null) {
                list.add(new Product(jsonArray.optJSONObject(i)));
            }
        }

        return list;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getName() {
        return Utils.returnIfNotNull(name);
    }

    public String getEan() {
        return Utils.returnIfNotNull(ean);
    }

    public String getBrandName() {
        return Utils.returnIfNotNull(brandName);
    }

    public String getBrandLogoUrl() {
        return Utils.returnIfNotNull(brandLogoUrl);
    }
}
