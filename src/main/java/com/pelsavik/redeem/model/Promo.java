/*
 * Turns a promotion's JSON into fields: id, the issuing company, creation date, cover and
 * attachment links, title and description. Only the two links go through Utils.returnIfNotNull in
 * their getters; title and description are returned as stored.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Promo {

    private static final String ID_KEY = "id";
    private static final String COVER_KEY = "cover";
    private static final String CREATED_AT_KEY = "created_at";
    private static final String COMPANY_KEY = "company";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String ATTACHMENT_KEY = "attachment";

    /**
     * Null only when the constructor receives null; all other fields then keep their Java defaults
     * too.
     */
    private JSONObject json;

    private int id;

    private Company company;

    private Date createdAt;

    private String coverUrl;

    private String title;

    private String description;

    private String attachmentUrl;

    public Promo(JSONObject json) {
        if (json != null) {
            this.json = json;

            id = json.optInt(ID_KEY);

            JSONObject companyJSON = json.optJSONObject(COMPANY_KEY);
            // The company is created only if a nested JSON object is present, so getCompany may
            // return null.
            if (companyJSON != null) {
                company = new Company(companyJSON);
            }

            createdAt = Utils.getLocalizedDateFromJson(json, CREATED_AT_KEY);

            coverUrl = json.optString(COVER_KEY);
            title = json.optString(TITLE_KEY);
            description = json.optString(DESCRIPTION_KEY);
            attachmentUrl = json.optString(ATTACHMENT_KEY);
        }
    }

    /**
     * Expects a non-null array, since its length is read without a check; entries that are not
     * objects are skipped.
     */
    public static ArrayList<Promo> createList(JSONArray jsonArray) {
        ArrayList<Promo> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.optJSONObject(i) != null) {
                list.add(new Promo(jsonArray.optJSONObject(i)));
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

    public Company getCompany() {
        return company;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCoverUrl() {
        return Utils.returnIfNotNull(coverUrl);
    }

    /**
     * Returns the stored value directly. This is the empty string from optString when the key was
     * missing, and null only if no JSON was given.
     */
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAttachmentUrl() {
        return Utils.returnIfNotNull(attachmentUrl);
    }
}
