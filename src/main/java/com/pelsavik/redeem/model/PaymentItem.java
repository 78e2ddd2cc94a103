/*
 * Parses one line of a payment from JSON: the company it concerns, a created-or-processed status
 * with its update date, a redemption count, a receipt link and an amount. Payment reads the status
 * and amount of each item to work out its own status and outstanding balance.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PaymentItem {

    private static final String COMPANY_KEY = "company";
    private static final String STATUS_KEY = "status";
    private static final String STATUS_UPDATE_KEY = "status_update";
    private static final String REDEMPTIONS_COUNT_KEY = "redemptions_count";
    private static final String RECEIPT_KEY = "receipt";
    private static final String AMOUNT_KEY = "amount";

    private JSONObject json;

    private Company company;

    private Status status;

    private Date statusUpdate;

    private int redemptionsCount;

    private String receiptUrl;

    private double amount;

    /**
     * Each constant holds the status string used in the JSON, and toString returns that string
     * rather than the constant name.
     */
    public enum Status {
        CREATED("created"),
        PROCESSED("processed");

        private final String text;

        Status(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Matches case-insensitively, so "PROCESSED" and "processed" both give PROCESSED. Anything
         * else, including the empty string that optString produces for a missing key, gives null.
         */
        public static Status fromString(String text) {
            for (Status status : Status.values()) {
                if (status.toString().equalsIgnoreCase(text)) {
                    return status;
                }
            }

            return null;
        }
    }

    public PaymentItem(JSONObject json) {

        if (json != null) {
            this.json = json;

            // The company is built only when a nested object is present, so getCompany may return
            // null.
            JSONObject companyJson = json.optJSONObject(COMPANY_KEY);
            if (companyJson != null) {
                company = new Company(companyJson);
            }

            status = PaymentItem.Status.fromString(json.optString(STATUS_KEY));
            statusUpdate = Utils.getLocalizedDateFromJson(json, STATUS_UPDATE_KEY);
            redemptionsCount = json.optInt(REDEMPTIONS_COUNT_KEY);
            receiptUrl = json.optString(RECEIPT_KEY);
            // A missing amount becomes NaN rather than zero.
            amount = json.optDouble(AMOUNT_KEY);
        }
    }

    public static ArrayList<PaymentItem> createList(JSONArray jsonArray) {
        ArrayList<PaymentItem> list = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.optJSONObject(i) != null) {
                    list.add(new PaymentItem(jsonArray.optJSONObject(i)));
                }
            }
        }

        return list;
    }

    public JSONObject getJson() {
        return json;
    }

    public Company getCompany() {
        return company;
    }

    public Status getStatus() {
        return status;
    }

    public Date getStatusUpdate() {
        return statusUpdate;
    }

    public int getRedemptionsCount() {
        return redemptionsCount;
    }

    public String getReceiptUrl() {
        return Utils.returnIfNotNull(receiptUrl);
    }

    public double getAmount() {
        return amount;
    }

}
