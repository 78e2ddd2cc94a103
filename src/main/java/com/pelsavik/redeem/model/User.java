package com.pelsavik.redeem.model;

import androidx.annotation.NonNull;

import com.pelsavik.redeem.utility.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 Represents an instance of a User.
 This class is used as a model that is inherited from a JSON object
 containing information about a User.
 The JSON object should have the following key/value pairs:
 - id: Integer
 - first_name: String
 - last_name: String
 - email: String
 - profile_type: String
 - is_active: Boolean
 - date_joined: String (date)
 - password_clear: String
 - operator_shop: JSONObject (Shop) [Operator's assigned shop]
 */
public class User implements Comparable<User> {
    private JSONObject json;
    private int id;
    private String email;
    private String firstName;
    private String lastName;
    private ProfileType profileType;
    private Shop operatorShop;
    private boolean isActive;
    private Date dateJoined;
    private String passwordClear;

    private final static String ID_KEY = "id";
    private final static String PROFILE_TYPE_KEY = "profile_type";
    private final static String OPERATOR_SHOP_KEY = "operator_shop";
    private final static String IS_ACTIVE_KEY = "is_active";
    private final static String DATE_JOINED_KEY = "date_joined";
    private final static String PASSWORD_CLEAR_KEY = "password_clear";
    public final static String EMAIL_KEY = "email";
    public final static String FIRST_NAME_KEY = "first_name";
    public final static String LAST_NAME_KEY = "last_name";


    public User(JSONObject json){
        if(json != null){
            this.json = json;
            this.id = json.optInt(ID_KEY);
            this.email = json.optString(EMAIL_KEY);
            this.firstName = json.optString(FIRST_NAME_KEY);
            this.lastName = json.optString(LAST_NAME_KEY);
            this.profileType = ProfileType.fromString(json.optString(PROFILE_TYPE_KEY));
            JSONObject operatorShopJson = json.optJSONObject(OPERATOR_SHOP_KEY);
            if(operatorShopJson != null)
                this.operatorShop = new Shop(operatorShopJson);
            this.isActive = json.optBoolean(IS_ACTIVE_KEY);
            this.dateJoined = Utils.getLocalizedDateFromJson(json, DATE_JOINED_KEY);
            this.passwordClear = json.optString(PASSWORD_CLEAR_KEY);
        }
    }

    public static ArrayList<User> createList(JSONArray jsonArray){
        ArrayList<User> users = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++){
            if(jsonArray.optJSONObject(i) != null)
                users.add(new User(jsonArray.optJSONObject(i)));
        }
        return users;
    }

    public static Comparator<User> COMPARE_BY_IS_ACTIVE = new Comparator<User>() {
        public int compare(User one, User other) {
            return Boolean.compare(other.isActive(), one.isActive());
        }
    };

    /**
     @return The JSONObject used to create the instance
     */
    public JSONObject getJson() { return json; }

    /**
     @return The Integer ID of the user
     */
    public Integer getId() { return id; }

    /**
     @return The String email of the user
     */
    public String getEmail() { return email; }

    /**
     @return The String first name of the user
     */
    public String getFirstName() { return firstName; }

    /**
     @return The String last name of the user
     */
    public String getLastName() { return lastName; }

    /**
     @return The ProfileType profile type of the user
     */
    public ProfileType getProfileType() { return profileType; }

    /**
     @return The Shop instance affiliated with the user
     or null if it was not given
     */
    public Shop getOperatorShop() { return operatorShop; }

    /**
     @return The Boolean telling if the user is active or not
     */
    public boolean isActive() { return isActive; }

    /**
     @return The Date when the user was joined
     */
    public Date getDateJoined() { return dateJoined; }

    /**
     @return The String cleartext password for the user
     */
    public String getPasswordClear() { return passwordClear; }


    public String getFullName(){
        String fullName;
        if(lastName != null && !lastName.isEmpty()){
            if(firstName != null && !firstName.isEmpty())
                fullName = String.format("%1$s %2$s", firstName, lastName);
            else
                fullName = lastName;
        }else if(firstName != null && !firstName.isEmpty())
            fullName = firstName;
        else
            fullName = "";
        return fullName;
    }

    @Override
    public int compareTo(@NonNull User other) {
        if(getFullName() != null && !getFullName().isEmpty() &&
                other.getFullName() != null && !other.getFullName().isEmpty())
            return getFullName().compareTo(other.getFullName());
        else
            return this.getId().compareTo(other.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof User)) {
            return false;
        }

        User u = (User) o;
        return this.id == u.getId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public enum ProfileType {
        SHOP_OPERATOR("shop_operator"),
        SHOP_MANAGER("shop_manager"),
        HOSTESS("hostess"),
        COMPANY_AGENT("company_agent"),
        COMPANY_ADMIN("company_admin"),
        SHOPS_MANAGEMENT("shops_management");

        private final String text;

        ProfileType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        public static ProfileType fromString(String text) {
            for (ProfileType p : ProfileType.values()) {
                if (p.toString().equalsIgnoreCase(text)) {
                    return p;
                }
            }
            return null;
        }
    }
}
