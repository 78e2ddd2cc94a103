package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 Represents an instance of a Transaction.
 This class is used as a model that is inherited from a JSON object
 containing information about a Transaction.
 The JSON object should have the following key/value pairs:
 - id: Integer
 - created_at: String (ISO date)
 - completed_at: String (ISO date)
 - bill: String
 - created_by: JSONObject (User)
 */
public class Transaction {
    private JSONObject json;
    private Integer id;
    private Date createdAt;
    private Date completedAt;
    private User createdBy;
    private String bill;

    private final static String ID_KEY = "id";
    private final static String CREATED_AT_KEY = "created_at";
    private final static String COMPLETED_AT_KEY = "completed_at";
    private final static String CREATED_BY_KEY = "created_by";
    public final static String BILL_KEY = "bill";

    public Transaction(JSONObject json){
        if(json != null){
            this.json = json;
            this.id = json.optInt(ID_KEY);
            this.createdAt = Utils.getLocalizedDateFromJson(json, CREATED_AT_KEY);
            this.completedAt = Utils.getLocalizedDateFromJson(json, COMPLETED_AT_KEY);
            JSONObject createdByJson = json.optJSONObject(CREATED_BY_KEY);
            if(createdByJson != null)
                this.createdBy = new User(createdByJson);
            this.bill = json.optString(BILL_KEY);
        }
    }

    public static ArrayList<Transaction> createList(JSONArray jsonArray){
        ArrayList<Transaction> transactions = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++){
            if(jsonArray.optJSONObject(i) != null)
                transactions.add(new Transaction(jsonArray.optJSONObject(i)));
        }
        return transactions;
    }

    /**
     @return The JSONObject used to create the instance
     */
    public JSONObject getJson() { return json; }

    /**
     @return The Integer ID of the transaction
     */
    public Integer getId() { return id; }

    /**
     @return The Date when the transaction was created
     */
    public Date getCreatedAt() { return createdAt; }

    /**
     @return The Date when the transaction was completed
     */
    public Date getCompletedAt() { return completedAt; }

    /**
     @return The User instance who created the transaction
     */
    public User getCreatedBy() { return createdBy; }

    /**
     @return The String bill of the transaction
     or null if it was not given
     */
    public String getBill() { return Utils.returnIfNotNull(bill); }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Transaction)) {
            return false;
        }

        Transaction t = (Transaction) o;
        return this.id.equals(t.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
