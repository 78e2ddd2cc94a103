/*
 * Wraps a coupon JSON object, building its nested Release and Code, parsing both validity dates
 * through Utils and reading the count and flags with opt defaults. With null json every field
 * keeps its Java default.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Coupon {

    private static final String RELEASE_KEY = "release";
    private static final String CODE_KEY = "code";
    private static final String VALID_FROM_KEY = "valid_from";
    private static final String VALID_TO_KEY = "valid_to";
    private static final String NUMBER_OF_ALLOWED_REDEEMS_KEY = "number_of_allowed_redeems";
    private static final String NEEDS_ACTIVATION_KEY = "needs_activation";
    private static final String REQUIRES_TICKET_KEY = "requires_ticket";

    private JSONObject json = null;

    private Release release;
    private Code code;
    private Date validFrom, validTo;
    private int numberOfAllowedRedeems;
    private boolean needsActivation, requiresTicket;

    public Coupon(JSONObject json) {
        if (json != null) {
            this.json = json;

            JSONObject releaseJson = json.optJSONObject(RELEASE_KEY);
            if (releaseJson != null) {
                // The release stays null when the key is missing or not an object.
                this.release = new Release(releaseJson);
            }

            // A Code is always created; with the key missing, optString gives "", which fails the
            // length check, so only the raw code is stored.
            this.code = new Code(json.optString(CODE_KEY));
            this.validFrom = Utils.getLocalizedDateFromJson(json, VALID_FROM_KEY);
            this.validTo = Utils.getLocalizedDateFromJson(json, VALID_TO_KEY);
            // Missing values become 0 for the count and false for both flags.
            this.numberOfAllowedRedeems = json.optInt(NUMBER_OF_ALLOWED_REDEEMS_KEY);
            this.needsActivation = json.optBoolean(NEEDS_ACTIVATION_KEY);
            this.requiresTicket = json.optBoolean(REQUIRES_TICKET_KEY);
        }
    }

    // list

    public static ArrayList<Coupon> createList(JSONArray json) {
        ArrayList<Coupon> coupons = new ArrayList<>();
        // Requires a non-null array; entries that are not objects are skipped.
        for (int idx = 0; idx < json.length(); idx++) {
            if (json.optJSONObject(idx) != null) {
                coupons.add(new Coupon(json.optJSONObject(idx)));
            }
        }
        return coupons;
    }

    // JSON

    public JSONObject getJson() {
        return json;
    }

    // gets/sets

    public Release getRelease() { return release; }
    public Code getCode() {
        return code;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public int getNumberOfAllowedRedeems() {
        return numberOfAllowedRedeems;
    }

    public boolean needsActivation() {
        return needsActivation;
    }

    public boolean requiresTicket() {
        return requiresTicket;
    }
}
