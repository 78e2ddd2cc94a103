/*
 * Wraps a company JSON object, reading id, name and logo URL once. createList turns an array into
 * companies, skipping entries that are not objects and returning an empty list for a null array.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Company {

    private static final String NAME_KEY = "name";
    private static final String LOGO_KEY = "logo";
    private static final String ID_KEY = "id";

    private JSONObject json = null;

    private int id;
    private String name;
    private String logoUrl;

    public Company(JSONObject json) {
        if (json != null) {
            this.json = json;

            this.id = this.json.optInt(ID_KEY);
            this.name = this.json.optString(NAME_KEY);

            // A missing logo key gives "" here; the getter still passes it through
            // Utils.returnIfNotNull.
            this.logoUrl = this.json.optString(LOGO_KEY);
        }
    }

    // list

    public static ArrayList<Company> createList(JSONArray json) {

        ArrayList<Company> companies = new ArrayList<>();

        if (json != null) {
            for (int idx = 0; idx < json.length(); idx++) {
                // Non-object entries such as numbers or JSON null are skipped instead of producing
                // empty companies.
                if (json.optJSONObject(idx) != null) {
                    companies.add(new Company(json.optJSONObject(idx)));
                }
            }
        }
        return companies;
    }

    // JSON

    public JSONObject getJson() {
        return json;
    }

    // gets/sets

    public int getId() { return this.id; }
    public String getName() {
        return name;
    }
    public String getLogoUrl() { return Utils.returnIfNotNull(this.logoUrl); }
}
