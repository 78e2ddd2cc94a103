/*
 * Wraps a campaign JSON object, reading its description and its nested company, which stays null
 * when that key is missing or not an object; with null json every field stays null.
 */
package com.pelsavik.redeem.model;

import org.json.JSONObject;

public class Campaign {

    private static final String DESCRIPTION_KEY = "description";
    private static final String COMPANY_KEY = "company";

    private JSONObject json = null;

    private String description;
    private Company company;

    public Campaign(JSONObject json) {
        if (json != null) {
            this.json = json;

            this.description = json.optString(DESCRIPTION_KEY);

            JSONObject companyJson = json.optJSONObject(COMPANY_KEY);
            if (companyJson != null) {
                this.company = new Company(companyJson);
            }
        }
    }

    // JSON

    public JSONObject getJson() {
        return json;
    }

    // gets/sets

    public String getDescription() { return this.description; }
    public Company getCompany() { return this.company; }
}
