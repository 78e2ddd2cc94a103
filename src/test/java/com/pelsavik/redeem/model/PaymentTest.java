/*
 * Checks Payment status and missing amount for a 100 EUR payment built from "status:amount" item
 * strings. Processed items, matched regardless of case, decide both: all processed is PAID, some
 * is ONGOING, none is CREATED, and the missing amount is the total less the processed amounts.
 */
package com.pelsavik.redeem.model;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /** A payment of 100 EUR whose items have the given statuses and amounts ("processed:30"). */
    private static Payment payment(String... items) throws JSONException {
        StringBuilder json = new StringBuilder("{\"id\": 1, \"total\": 100, \"currency\": \"EUR\"");
        // A null array leaves out the items key, while no arguments give an empty items array;
        // both make getStatus return null.
        if (items != null) {
            json.append(", \"items\": [");
            for (int i = 0; i < items.length; i++) {
                String[] item = items[i].split(":");
                // The amount is appended unquoted, so it must be JSON number text; an item without
                // ':' would throw at item[1].
                json.append(i > 0 ? ", " : "").append("{\"status\": \"").append(item[0]).append("\", \"amount\": ").append(item[1]).append('}');
            }
            json.append(']');
        }
        return new Payment(new JSONObject(json.append('}').toString()));
    }

    @Test
    public void statusFollowsTheProcessedItems() throws JSONException {
        assertEquals(Payment.Status.PAID, payment("processed:60", "PROCESSED:40").getStatus());
        assertEquals(Payment.Status.ONGOING, payment("processed:30", "created:70").getStatus());
        // An unknown status counts as not processed.
        assertEquals(Payment.Status.CREATED, payment("created:50", "refused:50").getStatus());
        assertNull(payment().getStatus());
        assertNull(payment((String[]) null).getStatus());
    }

    @Test
    public void missingAmountIsTheTotalLessTheProcessedItems() throws JSONException {
        // 30 and 20 are processed, so 100 less 50 leaves 50; the created item does not count.
        assertEquals(50, payment("processed:30", "processed:20", "created:50").getMissingAmount(), 0.001);
        assertEquals(0, payment("processed:60", "processed:40").getMissingAmount(), 0.001);
        assertEquals(100, payment("created:100").getMissingAmount(), 0.001);
        // With no items nothing is processed, so the whole total of 100 is missing.
        assertEquals(100, payment((String[]) null).getMissingAmount(), 0.001);
    }
}
