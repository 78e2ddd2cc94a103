package com.pelsavik.redeem.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 Represents an instance of a ShopsOnMap.
 This class is used as a model that is inherited from a JSON object
 containing information about a ShopsOnMap.
 The JSON object should have the following key/value pairs:
 - count: Integer
 - coords: [latitude (Double), longitude (Double)]
 */
public class ShopsOnMap {

    private JSONObject json;
    private int count;
    private Double longitude;
    private Double latitude;
    private String administrativeAreaLevel2;

    public final static String COORDS_KEY = "coords";
    private final static String COUNT_KEY = "count";

    public ShopsOnMap(String administrativeAreaLevel2, JSONObject json){
        this.administrativeAreaLevel2 = administrativeAreaLevel2;
        if(json != null){
            this.json = json;
            this.count = json.optInt(COUNT_KEY);
            JSONArray coords = json.optJSONArray(COORDS_KEY);
            if(coords != null) {
                this.latitude = coords.optDouble(0);
                this.longitude = coords.optDouble(1);
            }
        }
    }

    /**
     Generates a list of shops on map from a json object whose keys are the
     administrative areas and whose values represent them.
     @param jsonObject: JSONObject
     @return ArrayList of ShopsOnMap instances
     */
    public static ArrayList<ShopsOnMap> createList(JSONObject jsonObject){
        ArrayList<ShopsOnMap> shopsOnMaps = new ArrayList<>();
        Iterator<String> iter = jsonObject.keys();
        String key;
        JSONObject value;
        while(iter.hasNext()) {
            key = iter.next();
            value = jsonObject.optJSONObject(key);
            if(value != null)
                shopsOnMaps.add(new ShopsOnMap(key, value));
        }
        return shopsOnMaps;
    }

    /**
     @return The JSONObject used to create the instance
     */
    public JSONObject getJson() { return json; }

    /**
     @return The Integer number of shops nearby
     */
    public int getCount() { return count; }

    /**
     @return The latitude of the instance's shops
     */
    public Double getLatitude() { return latitude; }

    /**
     @return The longitude of the instance's shops
     */
    public Double getLongitude() { return longitude; }

    public String getAdministrativeAreaLevel2(){ return administrativeAreaLevel2; }

}
