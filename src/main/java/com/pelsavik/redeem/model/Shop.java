package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 Represents an instance of a Shop.
 This class is used as a model that is inherited from a JSON object
 containing information about a Shop.
 The JSON object should have the following key/value pairs:
 - id: Integer
 - name: String
 - address: String
 - city: String
 - zone: String
 - zip: String
 - country: String
 - latitude: Double
 - longitude: Double
 - categories: ShopCategory[]
 - manager: Integer (User)
 - management: Integer (Management)
 - credentials: JSONObject
 */
public class Shop {

    private JSONObject json;
    private int id;
    private String name;
    private String address;
    private String city;
    private String zone;
    private String zip;
    private String country;
    private Double latitude;
    private Double longitude;
    private ArrayList<ShopCategory> categories;
    private int manager;
    private int management;
    private JSONObject credentials;

    private final static String ID_KEY = "id";
    private final static String CATEGORIES_KEY = "categories";
    private final static String MANAGER_KEY = "manager";
    private final static String CREDENTIALS_KEY = "credentials";
    public final static String NAME_KEY = "name";
    public final static String ADDRESS_KEY = "address";
    public final static String CITY_KEY = "city";
    public final static String ZONE_KEY = "zone";
    public final static String ZIP_KEY = "zip";
    public final static String COUNTRY_KEY = "country";
    public final static String LATITUDE_KEY = "latitude";
    public final static String LONGITUDE_KEY = "longitude";
    public final static String MANAGEMENT_KEY = "management";


    public Shop(JSONObject json){
        if(json != null) {
            this.json = json;
            this.id = json.optInt(ID_KEY);
            this.name = json.optString(NAME_KEY);
            this.address= json.optString(ADDRESS_KEY);
            this.city = json.optString(CITY_KEY);
            this.zone = json.optString(ZONE_KEY);
            this.zip = json.optString(ZIP_KEY);
            this.country = json.optString(COUNTRY_KEY);
            this.latitude = json.optDouble(LATITUDE_KEY);
            this.longitude = json.optDouble(LONGITUDE_KEY);
            JSONArray categoriesJson = json.optJSONArray(CATEGORIES_KEY);
            if(categoriesJson != null)
                this.categories = ShopCategory.createList(categoriesJson);
            this.manager = json.optInt(MANAGER_KEY);
            this.management = json.optInt(MANAGEMENT_KEY);
            this.credentials = json.optJSONObject(CREDENTIALS_KEY);
        }
    }

    /**
     Generates a list of shops from a json array representing them.

     @param jsonArray: JSONArray
     @return ArrayList of Shop instances
    */
    public static ArrayList<Shop> createList(JSONArray jsonArray){
        ArrayList<Shop> shops = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++){
            if(jsonArray.optJSONObject(i) != null)
                shops.add(new Shop(jsonArray.optJSONObject(i)));
        }
        return shops;
    }

    /**
     @return The JSONObject used to create the instance
     */
    public JSONObject getJson() { return json; }

    /**
     @return The Integer ID of the shop
     */
    public Integer getId() { return id; }

    /**
     @return The String name of the shop
     */
    public String getName() { return name; }

    /**
     @return The String address of the shop trimed to remove any whitespace
     or null if it was not given
     */
    public String getAddress() { return Utils.returnIfNotNull(address.trim()); }

    /**
     @return The String city of the shop trimed to remove any whitespace
     or null if it was not given
     */
    public String getCity() {
        return Utils.returnIfNotNull(city.trim());
    }


    /**
     @return The String region of the shop trimed to remove any whitespace
     or null if it was not given
     */
    public String getZone() {
        return Utils.returnIfNotNull(zone.trim());
    }


    /**
     @return The String ZIP code of the shop trimed to remove any whitespace
     or null if it was not given
     */
    public String getZip() {
        return Utils.returnIfNotNull(zip.trim());
    }


    /**
     @return The String country of the shop trimed to remove any whitespace
     or null if it was not given
     */
    public String getCountry() {
        return Utils.returnIfNotNull(country.trim());
    }


    /**
     @return The Double latitude of the shop
     */
    public Double getLatitude() { return latitude; }

    /**
     @return The Double longitude of the shop
     */
    public Double getLongitude() { return longitude; }

    /**
     @return An ArrayList of categories that are served by the shop
     */
    public ArrayList<ShopCategory> getCategories() { return categories; }

    /**
     @return The Integer ID of the user representing this shop's manager
     */
    public int getManager() { return manager; }

    public int getManagement() { return management; }

    /**
     @return A org.json.JSONObject containing the redeem credentials of the shop
     */
    public JSONObject getCredentials() { return credentials; }

    public String getFullAddress() {
        if(getAddress() != null && !getAddress().isEmpty())
            return String.format("%1$s\n%2$s %3$s %4$s %5$s", getAddress(), getZip(), getCity(), getZone(), getCountry());
        else
            return String.format("%1$s %2$s %3$s %4$s", getZip(), getCity(), getZone(), getCountry());
    }
}
