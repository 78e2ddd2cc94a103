package com.pelsavik.redeem.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 Represents an instance of a ShopCategory.
 This class is used as a model that is inherited from a JSON object
 containing information about a ShopCategory.
 The JSON object should have the following key/value pairs:
 - id: Integer
 - name: String
 - exclusive: Boolean
 */
public class ShopCategory {

    private JSONObject json;
    private int id;
    private String name;
    private boolean exclusive;

    public final static String NAME_KEY = "name";
    public final static String EXCLUSIVE_KEY = "exclusive";
    private final static String ID_KEY = "id";

    public ShopCategory(JSONObject json){
        if(json != null) {
            this.json = json;
            this.id = json.optInt(ID_KEY);
            this.name = json.optString(NAME_KEY);
            this.exclusive = json.optBoolean(EXCLUSIVE_KEY);
        }
    }

    /**
     Generates a list of shop categories from a json array representing them.

     @param jsonArray: JSONArray
     @return ArrayList of ShopCategory instances
     */
    public static ArrayList<ShopCategory> createList(JSONArray jsonArray){
        ArrayList<ShopCategory> shopCategories = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++) {
            if(jsonArray.optJSONObject(i) != null){
                shopCategories.add(new ShopCategory(jsonArray.optJSONObject(i)));
            }
        }
        return shopCategories;
    }

    /**
     @return The JSONObject used to create the instance
     */
    public JSONObject getJson() { return json; }

    /**
     @return The Integer ID of the shop category
     */
    public Integer getId() { return id; }

    /**
     @return The String name of the shop category
     */
    public String getName() { return name; }

    /**
     @return The Boolean value telling if the category is exclusive
     */
    public boolean isExclusive() { return exclusive; }
}
