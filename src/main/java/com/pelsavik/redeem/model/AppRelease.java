/*
 * Reads a release's platform and version from JSON once, in the constructor. A null json leaves
 * platform null and version 0; a missing version becomes 0 through optInt, and an unknown or
 * missing platform maps to NONE.
 */
package com.pelsavik.redeem.model;

import org.json.JSONObject;

public class AppRelease {

    private static final String PLATFORM_KEY = "platform";
    private static final String VERSION_KEY = "version";

    private JSONObject json = null;

    private Platform platform;
    private int version;

    public AppRelease(JSONObject json) {
        if (json != null) {
            this.json = json;

            // optString yields "" for a missing key, which matches no constant and so gives NONE.
            this.platform = Platform.fromString(this.json.optString(PLATFORM_KEY));
            this.version = this.json.optInt(VERSION_KEY);
        }
    }

    // JSON

    public JSONObject getJson() {
        return json;
    }

    // gets/sets

    public Platform getPlatform() { return this.platform; }
    public int getVersion() { return this.version; }

    // enums

    public enum Platform {
        ANDROID("android"),
        APPLE("apple"),
        SITE("site"),
        /**
         * Its text "null" lets the literal string "null", which optString returns for a JSON null,
         * map here by an explicit match.
         */
        NONE("null");

        private final String text;

        private Platform(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }

        /**
         * Matching ignores case, so "Android" gives ANDROID; no match returns NONE rather than
         * null.
         */
        public static Platform fromString(String text) {
            for (final Platform p : Platform.values()) {
                if (p.toString().equalsIgnoreCase(text)) {
                    return p;
                }
            }
            return NONE;
        }
    }
}
