package com.pelsavik.redeem.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkParserTest {

    @Test
    public void typeComesFromTheFirstComponent() {
        // Each row pairs an input link with the expected type; "Profile" shows that the match is
        // case-sensitive and "shops" that an unknown component gives DEFAULT.
        Object[][] cases = {
            {null, DeepLinkParser.Type.DEFAULT},
            {"", DeepLinkParser.Type.DEFAULT},
            {"redeem://", DeepLinkParser.Type.DEFAULT},
            {"redeem://shops/3", DeepLinkParser.Type.DEFAULT},
            {"redeem://profile", DeepLinkParser.Type.PROFILE},
            {"redeem://Profile", DeepLinkParser.Type.DEFAULT},
            {"payments", DeepLinkParser.Type.PAYMENTS},
            {"redeem://promo/", DeepLinkParser.Type.PROMO},
        };
        for (Object[] c : cases) {
            DeepLinkParser parser = new DeepLinkParser((String) c[0]);
            // String.valueOf turns the null row into the message "null" instead of failing here.
            assertEquals(String.valueOf(c[0]), c[1], parser.getType());
            // The parser keeps the link as given, except that an empty string is stored as null.
            assertEquals("".equals(c[0]) ? null : c[0], parser.getDeepLink());
            assertNull(parser.getPaymentId());
            assertNull(parser.getPromoId());
        }
    }

    @Test
    public void paymentAndPromoIdsAreNumbersOrNothing() {
        // Components after the id, here "items", are ignored.
        DeepLinkParser payment = new DeepLinkParser("redeem://payments/12/items");
        assertEquals(DeepLinkParser.Type.PAYMENTS, payment.getType());
        assertEquals(Integer.valueOf(12), payment.getPaymentId());
        assertNull(payment.getPromoId());

        DeepLinkParser promo = new DeepLinkParser("redeem://promo/7");
        assertEquals(DeepLinkParser.Type.PROMO, promo.getType());
        assertEquals(Integer.valueOf(7), promo.getPromoId());
        assertNull(promo.getPaymentId());

        // A non-numeric id leaves the id null but does not change the type.
        assertNull(new DeepLinkParser("redeem://payments/abc").getPaymentId());
        assertEquals(DeepLinkParser.Type.PAYMENTS, new DeepLinkParser("redeem://payments/abc").getType());
        assertNull(new DeepLinkParser("redeem://promo/x1").getPromoId());
        // A profile link carries no payment id even when a number follows.
        assertNull(new DeepLinkParser("redeem://profile/5").getPaymentId());
    }
}
