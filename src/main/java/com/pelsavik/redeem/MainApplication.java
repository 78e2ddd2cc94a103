/*
 * Keeps the app's session state in memory in the single Application object, which other code
 * reaches through the static getInstance() once onCreate has run. The token, user, management and
 * deep link are plain fields that callers set and read. The device object is built on first
 * request. Redemptions are grouped per transaction in a map that addRedemption fills and
 * clearTransaction drops. Nothing here is written to storage, so all of it ends with the process.
 */
package com.pelsavik.redeem;

import android.app.Application;

import com.pelsavik.redeem.model.Device;
import com.pelsavik.redeem.model.Management;
import com.pelsavik.redeem.model.Redemption;
import com.pelsavik.redeem.model.Transaction;
import com.pelsavik.redeem.model.User;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the session in memory: the token, the logged user, the current management, the pending
 * deep link and the redemptions redeemed in each open transaction.
 */
public class MainApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance() returns null before the application has been created.
     */
    private static MainApplication instance;

    private String sessionToken;
    private User user;
    private Management management;
    private String deepLink;
    private Device device;
    private final HashMap<Transaction, ArrayList<Redemption>> transactionRedemptionsMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public Device getDevice() {
        // Built on the first call, with this application as context, and the same object is
        // returned on every later call.
        if (device == null) device = new Device(this);
        return device;
    }

    public void addRedemption(Transaction transaction, Redemption redemption) {
        // The transaction is a HashMap key, so finding its list depends on Transaction's equals
        // and hashCode.
        ArrayList<Redemption> redemptions = transactionRedemptionsMap.get(transaction);
        // The first redemption for a transaction creates its list. Later ones are appended, and
        // the same redemption added twice appears twice.
        if (redemptions == null) {
            redemptions = new ArrayList<>();
            transactionRedemptionsMap.put(transaction, redemptions);
        }
        redemptions.add(redemption);
    }

    public void clearTransaction(Transaction transaction) {
        // Removing a transaction that has no entry does nothing.
        transactionRedemptionsMap.remove(transaction);
    }

    // gets/sets

    public String getSessionToken() { return sessionToken; }
    public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }
    /**
     * The logged user. Context already has a getUser(), hidden from apps, so it is not named so.
     */
    public User getCurrentUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public Management getManagement() { return management; }
    public void setManagement(Management management) { this.management = management; }
    public String getDeepLink() { return deepLink; }
    public void setDeepLink(String deepLink) { this.deepLink = deepLink; }
    /**
     * Returns the live map rather than a copy, so changes made by callers change the stored state.
     */
    public HashMap<Transaction, ArrayList<Redemption>> getTransactionRedemptionsMap() { return transactionRedemptionsMap; }
}
