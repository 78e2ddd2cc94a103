/*
 * Holds a named group of products, either read from JSON or assembled by hand through the
 * no-argument constructor and the setters.
 */
package com.pelsavik.redeem.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsGroup {

    private static final String NAME_KEY = "name";
    private static final String PRODUCTS_KEY = "products";

    private JSONObject json;

    private String name;

    private ArrayList<Product> products;

    public ProductsGroup() {
    }

    public ProductsGroup(JSONObject json) {
        if (json != null) {
            this.json = json;

            // Unlike most models here, getName returns the name as stored, without
            // Utils.returnIfNotNull.
            name = json.optString(NAME_KEY);

            JSONArray productsJson = json.optJSONArray(PRODUCTS_KEY);
            // Products stay null when the key is absent, while an empty array gives an empty list.
            if (productsJson != null) {
                products = Product.createList(productsJson);
            }
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }
}
