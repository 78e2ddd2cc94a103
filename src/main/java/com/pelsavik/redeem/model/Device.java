/*
 * Gathers app and device details once, at construction, into final fields read by getters. The app
 * version comes from the package manager, the id from the secure settings, the model, OS, board
 * and brand from Build, and the language from the default locale.
 */
package com.pelsavik.redeem.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.pelsavik.redeem.utility.Utils;

import java.util.Locale;

public class Device {

    private final String appVersion;
    private final String deviceUid;
    private final String deviceModel;
    private final String osVersion;
    private final String langCode;
    private final String deviceBoard;
    private final String deviceBrand;

    public Device(Context context) {
        this.appVersion = this.readAppVersion(context);
        this.deviceUid = this.readDeviceUid(context);
        this.deviceModel = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
        // Keeps only the language part of the locale text, e.g. "it_IT" becomes "it" and "en"
        // stays "en".
        this.langCode = Locale.getDefault().toString().split("_")[0].toLowerCase();
        this.deviceBoard = Build.BOARD;
        this.deviceBrand = Build.MANUFACTURER;
    }

    // logic

    private String readAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 ask for no extra package data; only versionName is used.
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Utils.logError(this.getClass().getSimpleName(), ex.getMessage(), ex);
        }
        // A package that cannot be found yields an empty version after the error is logged.
        return "";
    }

    private String readDeviceUid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // gets/sets

    public String getAppVersion() {
        return appVersion;
    }
    public String getDeviceUid() {
        return deviceUid;
    }
    public String getDeviceModel() { return this.deviceModel; }
    public String getOsVersion() {
        return osVersion;
    }
    public String getLangCode() {
        return langCode;
    }
    public String getDeviceBoard() { return this.deviceBoard; }
    public String getDeviceBrand() { return this.deviceBrand; }
}
