/*
 * Parses a fixed-layout code string: when the 87-character string passes its checksum, uid,
 * release type, company id and EAN are cut from fixed positions; otherwise only the raw string is
 * kept and the other fields stay null. The release letter goes through ReleaseType.fromString,
 * which gives null for an unknown letter.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

public class Code {

    private String code;
    private String uid;
    private ReleaseType releaseType;
    private String companyId;
    private String ean;

    public Code(String code) {
        if (code != null) {
            this.code = code;

            if (isSyntacticallyValid(code)) {
                // The first 32 characters are regrouped 8-4-4-4-12 with hyphens, the shape of a
                // UUID string.
                this.uid = String.format("%1$s-%2$s-%3$s-%4$s-%5$s",
                        code.substring(0, 8),
                        code.substring(8, 12),
                        code.substring(12, 16),
                        code.substring(16, 20),
                        code.substring(20, 32));

                // The single character at index 38 selects the release type.
                this.releaseType = ReleaseType.fromString(code.substring(38, 39));

                this.companyId = code.substring(40, 44);

                // Indices 44 to 56, thirteen characters.
                this.ean = code.substring(44, 57);
            }
        }
    }

    // static methods

    // the last 6 characters must match the first 6 characters of the MD5 hash of the code body plus the salt
    public static boolean isSyntacticallyValid(String code) {
        // Checking the length first keeps every substring here and in the constructor within
        // range.
        if (code.length() != 87) {
            return false;
        }
        String cypher = "ca$3ll@";
        // The body is the first 81 characters and the checksum the last 6, so 81 + 6 = 87.
        String codeBody = code.substring(0, 81);
        String codeCypher = code.substring(81, 87);
        String newCypher = Utils.MD5Hash(String.format("%1$s%2$s", codeBody, cypher)).substring(0, 6);
        // equals is case-sensitive, so the suffix must match the hash text's letter case exactly.
        return codeCypher.equals(newCypher);
    }

    // gets/sets

    public String getCode() {
        return code;
    }

    public String getUid() {
        return uid;
    }

    public ReleaseType getReleaseType() {
        return releaseType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getEan() { return ean; }

    // enums

    public enum ReleaseType {
        RELEASE_TYPE_PREASSIGNED_TO_PRODUCT("a"),
        RELEASE_TYPE_PREASSIGNED_TO_GROUP("b"),
        RELEASE_TYPE_ASSIGNABLE_TO_PRODUCT("c"),
        RELEASE_TYPE_ASSIGNABLE_TO_GROUP("d"),
        RELEASE_TYPE_ASSIGNABLE_TO_PRODUCT_AT_CHECKOUT("e"),
        RELEASE_TYPE_UNASSIGNABLE("f"),
        RELEASE_TYPE_STOCK("g");

        private final String text;

        private ReleaseType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }

        /**
         * Case-insensitive lookup; returns null, not a default, for an unknown letter, so ==
         * comparisons on the result simply fail.
         */
        public static ReleaseType fromString(String text) {
            for (final ReleaseType t : ReleaseType.values()) {
                if (t.toString().equalsIgnoreCase(text)) {
                    return t;
                }
            }
            return null;
        }
    }
}
