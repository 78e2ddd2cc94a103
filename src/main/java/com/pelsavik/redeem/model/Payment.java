/*
 * Builds a payment from JSON, including its currency, date range and nested PaymentItem list. It
 * derives an overall status and the amount still owed from those items. Both derived values are
 * recomputed from the item statuses on each call, so they follow whatever the items list holds.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Payment {

    private static final String ID_KEY = "id";
    private static final String TOTAL_KEY = "total";
    private static final String CURRENCY_KEY = "currency";
    private static final String FROM_KEY = "from";
    private static final String TO_KEY = "to";
    private static final String TITLE_KEY = "title";
    private static final String ITEMS_KEY = "items";

    private JSONObject json;

    private int id;

    private double total;

    private Currency currency;

    private Date from;

    private Date to;

    private String title;

    /**
     * Null when the items key is absent; getStatus and getMissingAmount treat null and empty
     * alike.
     */
    private ArrayList<PaymentItem> items;

    /**
     * Status reflects a Payment overall status, i.e. items status
     */
    public enum Status {
        CREATED,
        ONGOING,
        PAID
    }

    public Payment(JSONObject json) {
        if (json != null) {
            this.json = json;

            id = json.optInt(ID_KEY);
            // optDouble yields NaN when the total is missing, and that NaN carries through
            // getMissingAmount.
            total = json.optDouble(TOTAL_KEY);
            String currencyString = Utils.returnIfNotNull(json.optString(CURRENCY_KEY));
            // A missing currency comes back as the empty string, so this check skips
            // Currency.getInstance. That call throws IllegalArgumentException for a code it does
            // not know, so an unknown non-empty code fails the whole constructor.
            if (currencyString != null && !currencyString.isEmpty()) {
                currency = Currency.getInstance(currencyString);
            }
            from = Utils.getLocalizedDateFromJson(json, FROM_KEY);
            to = Utils.getLocalizedDateFromJson(json, TO_KEY);
            title = json.optString(TITLE_KEY);

            JSONArray itemsJson = json.optJSONArray(ITEMS_KEY);
            if (itemsJson != null) {
                items = PaymentItem.createList(itemsJson);
            }
        }
    }

    public static ArrayList<Payment> createList(JSONArray jsonArray) {
        ArrayList<Payment> list = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.optJSONObject(i) != null) {
                    list.add(new Payment(jsonArray.optJSONObject(i)));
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

    public double getTotal() {
        return total;
    }

    public String getCurrencySymbol() {

        if (currency != null) {
            // The symbol depends on the default locale, so the same currency can display
            // differently across locales.
            return currency.getSymbol(Locale.getDefault());
        }

        return "";
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public String getTitle() {
        return Utils.returnIfNotNull(title);
    }

    public ArrayList<PaymentItem> getItems() {
        return items;
    }

    /**
     * Returns null when there are no items. Items whose status is null count as not processed.
     * With statuses PROCESSED and CREATED the result is ONGOING, with all PROCESSED it is PAID,
     * and with none processed it is CREATED.
     */
    public Status getStatus() {
        if (items != null && !items.isEmpty()) {

            boolean allProcessed = true;
            boolean someProcessed = false;

            for (PaymentItem item : items) {
                allProcessed = allProcessed && item.getStatus() == PaymentItem.Status.PROCESSED;
                someProcessed = someProcessed || item.getStatus() == PaymentItem.Status.PROCESSED;
            }

            return allProcessed ? Status.PAID : someProcessed ? Status.ONGOING : Status.CREATED;
        }

        return null;
    }

    /**
     * Subtracts only the amounts of processed items and sets no lower bound. A total of 100 with
     * processed items of 30 and 20 and a created item of 50 gives 50. Processed amounts above the
     * total give a negative result.
     */
    public double getMissingAmount() {
        double missingAmount = total;

        if (items != null && !items.isEmpty()) {

            for (PaymentItem item : items) {
                if (item.getStatus() == PaymentItem.Status.PROCESSED) {
                    missingAmount -= item.getAmount();
                }
            }
        }

        return missingAmount;
    }
}
