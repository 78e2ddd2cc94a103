/*
 * Checks that transactionRequiresBill turns true only once a redemption whose coupon requires a
 * ticket is recorded for that transaction in the MainApplication instance, and false again after
 * clearTransaction. Entries are kept per transaction, so one added to another transaction does not
 * count, while a Transaction rebuilt with the same id finds the same entries.
 */
package com.pelsavik.redeem.utility;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.model.Redemption;
import com.pelsavik.redeem.model.Transaction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RedeemUtilsTest {

    /**
     * Builds a redemption with id 1; a null argument leaves out coupon_data entirely, giving a
     * redemption without a coupon.
     */
    private static Redemption redemption(Boolean requiresTicket) throws Exception {
        JSONObject json = new JSONObject().put("id", 1);
        if (requiresTicket != null) json.put("coupon_data", new JSONObject().put("uid", "c").put("requires_ticket", requiresTicket));
        return new Redemption(json);
    }

    @Test
    public void transactionRequiresBillWhenOneOfItsCouponsRequiresATicket() throws Exception {
        Transaction transaction = new Transaction(new JSONObject().put("id", 7));
        Transaction other = new Transaction(new JSONObject().put("id", 8));
        MainApplication application = MainApplication.getInstance();

        assertFalse(RedeemUtils.transactionRequiresBill(transaction));
        application.addRedemption(transaction, redemption(false));
        // Neither a false flag nor a missing coupon makes a bill required.
        application.addRedemption(transaction, redemption(null));
        assertFalse(RedeemUtils.transactionRequiresBill(transaction));
        application.addRedemption(other, redemption(true));
        // The ticket-requiring redemption went to id 8, so transaction 7 is still unaffected.
        assertFalse(RedeemUtils.transactionRequiresBill(transaction));
        application.addRedemption(transaction, redemption(true));
        assertTrue(RedeemUtils.transactionRequiresBill(transaction));
        assertTrue(RedeemUtils.transactionRequiresBill(other));
        // The same transaction fetched again, now completed, finds the same entry.
        assertTrue(RedeemUtils.transactionRequiresBill(new Transaction(new JSONObject().put("id", 8).put("completed_at", "2024-05-02T10:00:00Z"))));

        // After clearing, transaction 7 no longer requires a bill, so its ticket-requiring entry
        // no longer counts.
        application.clearTransaction(transaction);
        assertFalse(RedeemUtils.transactionRequiresBill(transaction));
    }
}
