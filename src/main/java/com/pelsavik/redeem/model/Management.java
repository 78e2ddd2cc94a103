/*
 * Maps one JSON object holding a business entity's registry, contact, tax and bank details into
 * typed fields, and turns an array of such objects into a list. The constructor reads each field
 * once from the given object and keeps that object for getJson. Nothing is re-read later and there
 * are no setters, so an instance reflects the JSON as it was at construction. String getters pass
 * each value through Utils.returnIfNotNull, while the int getters return the parsed numbers
 * directly.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Management {

    /**
     * Public key names, so other code can read or build the same JSON fields without repeating the
     * literals; only the id key is private.
     */
    public static final String IBAN_KEY = "iban";
    public static final String BIC_KEY = "bic";
    public static final String NAME_KEY = "name";
    public static final String EMAIL_KEY = "email";
    public static final String PHONE_KEY = "phone";
    public static final String VAT_ID_KEY = "vat_id";
    public static final String CF_KEY = "cf";
    public static final String ADDRESS_KEY = "address";
    public static final String CITY_KEY = "city";
    public static final String ZONE_KEY = "zone";
    public static final String ZIP_KEY = "zip";
    public static final String COUNTRY_KEY = "country";
    public static final String SDI_KEY = "sdi";
    public static final String PEC_KEY = "pec";
    public static final String MANAGER_KEY = "manager";

    private static final String ID_KEY = "id";

    /**
     * Null when the constructor receives null; every other field then keeps its Java default too.
     */
    private JSONObject json;

    private int id;
    private String name;
    private String vatId;
    private String cf;
    private String address;
    private String city;
    private String zone;
    private String zip;
    private String country;
    private String sdi;
    private String pec;
    private String email;
    private String iban;
    private String bic;
    private String phone;
    private int manager;

    public Management(JSONObject json) {
        if (json != null) {
            this.json = json;

            // optInt and optString fall back to 0 and the empty string when a key is absent, so a
            // missing field never throws here.
            id = json.optInt(ID_KEY);
            name = json.optString(NAME_KEY);
            vatId = json.optString(VAT_ID_KEY);
            cf = json.optString(CF_KEY);
            address = json.optString(ADDRESS_KEY);
            city = json.optString(CITY_KEY);
            zone = json.optString(ZONE_KEY);
            zip = json.optString(ZIP_KEY);
            country = json.optString(COUNTRY_KEY);
            sdi = json.optString(SDI_KEY);
            pec = json.optString(PEC_KEY);
            email = json.optString(EMAIL_KEY);
            // Only the two bank codes are trimmed, so spaces around them are stripped while the
            // other strings are kept exactly as received.
            iban = json.optString(IBAN_KEY).trim();
            bic = json.optString(BIC_KEY).trim();
            phone = json.optString(PHONE_KEY);
            manager = json.optInt(MANAGER_KEY);
        }
    }

    /**
     * Expects a non-null array, since length() is called on it directly. Entries that are not JSON
     * objects are skipped, so the list can be shorter than the array: for [ {...}, 5, {...} ] it
     * holds two items.
     */
    public static ArrayList<Management> createList(JSONArray jsonArray) {
        ArrayList<Management> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.optJSONObject(i) != null) {
                list.add(new Management(jsonArray.optJSONObject(i)));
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

    public String getName() {
        return Utils.returnIfNotNull(name);
    }

    public String getVatId() {
        return Utils.returnIfNotNull(vatId);
    }

    public String getCf() {
        return Utils.returnIfNotNull(cf);
    }

    public String getAddress() {
        return Utils.returnIfNotNull(address);
    }

    public String getCity() {
        return Utils.returnIfNotNull(city);
    }

    public String getZone() {
        return Utils.returnIfNotNull(zone);
    }

    public String getZip() {
        return Utils.returnIfNotNull(zip);
    }

    public String getCountry() {
        return Utils.returnIfNotNull(country);
    }

    public String getSdi() {
        return Utils.returnIfNotNull(sdi);
    }

    public String getPec() {
        return Utils.returnIfNotNull(pec);
    }

    public String getEmail() {
        return Utils.returnIfNotNull(email);
    }

    public String getIban() {
        return Utils.returnIfNotNull(iban);
    }

    public String getBic() {
        return Utils.returnIfNotNull(bic);
    }

    public String getPhone() {
        return Utils.returnIfNotNull(phone);
    }

    public int getManager() {
        return manager;
    }
}
