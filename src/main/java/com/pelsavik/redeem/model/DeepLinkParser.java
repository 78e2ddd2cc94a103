package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

public class DeepLinkParser {

    private static final String REDEEM_SCHEME = "redeem://";

    private static final String PROFILE_COMPONENT = "profile";
    private static final String PAYMENTS_COMPONENT = "payments";
    private static final String PROMO_COMPONENT = "promo";

    private String deepLink = null;
    private Type type = Type.DEFAULT;
    private Integer paymentId = null;
    private Integer promoId = null;

    public DeepLinkParser(String deepLink) {

        if (deepLink != null && !deepLink.isEmpty()) {

            this.deepLink = deepLink;

            String[] components = deepLink.replace(REDEEM_SCHEME, "").split("/");

            if (components.length > 0) {

                String typeString = components[0];

                if (typeString != null && !typeString.isEmpty()) {
                    // Segment names match exactly and are case-sensitive; "Payments" falls through
                    // to DEFAULT.
                    if (typeString.equals(PAYMENTS_COMPONENT)) {

                        this.type = Type.PAYMENTS;

                        if (components.length >= 2
                                && components[1] != null && !components[1].isEmpty()) {
                            try {
                                // parseInt accepts a sign, so "-5" gives -5; text or values beyond
                                // int range throw and leave the id null.
                                this.paymentId = Integer.parseInt(components[1]);
                            } catch (NumberFormatException ex) {
                                this.paymentId = null;
                                Utils.logError(this.getClass().getSimpleName(), ex.getLocalizedMessage(), ex);
                            }
                        }
                    } else if (typeString.equals(PROFILE_COMPONENT)) {
                        this.type = Type.PROFILE;
                    } else if (typeString.equals(PROMO_COMPONENT)) {

                        this.type = Type.PROMO;

                        if (components.length >= 2
                                && components[1] != null && !components[1].isEmpty()) {
                            try {
                                this.promoId = Integer.parseInt(components[1]);
                            } catch (NumberFormatException ex) {
                                this.promoId = null;
                                Utils.logError(this.getClass().getSimpleName(), ex.getLocalizedMessage(), ex);
                            }
                        }
                    } else {
                        this.type = Type.DEFAULT;
                    }
                }
            }
        }
    }

    // gets/sets

    public String getDeepLink() { return deepLink; }
    public Type getType() {
        return this.type;
    }
    public Integer getPaymentId() { return this.paymentId; }
    public Integer getPromoId() { return this.promoId; }

    // enums

    public enum Type {
        PAYMENTS,
        PROFILE,
        PROMO,
        DEFAULT
    }
}
