/*
 * Checks how Management reads JSON: ids parse from numbers or numeric strings, iban is trimmed,
 * explicit JSON nulls read as null, missing vat id and country as empty strings, and a null object
 * yields null and zero defaults. createList keeps only the array entries that are objects.
 */
package com.pelsavik.redeem.model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ManagementTest {

    @Test
    public void bankCodesAreTrimmedNullsReadAsNullAndMissingKeysAsEmpty() throws Exception {
        Management m = new Management(new JSONObject().put("id", 2).put("manager", "9").put("name", " Market Nord ")
            .put("iban", "  IT60X0542811101000000123456 ").put("bic", JSONObject.NULL).put("sdi", JSONObject.NULL));

        assertEquals(2, m.getId());
        assertEquals(9, m.getManager());
        // Unlike the iban, the name keeps its surrounding spaces.
        assertEquals(" Market Nord ", m.getName());
        assertEquals("IT60X0542811101000000123456", m.getIban());
        assertNull(m.getBic());
        assertNull(m.getSdi());
        assertEquals("", m.getVatId());
        assertEquals("", m.getCountry());

        Management none = new Management(null);
        assertNull(none.getJson());
        assertNull(none.getIban());
        assertEquals(0, none.getId());
    }

    @Test
    public void listSkipsEntriesThatAreNotObjects() throws Exception {
        ArrayList<Management> list = Management.createList(new JSONArray()
            .put(new JSONObject().put("id", 1)).put("2").put(JSONObject.NULL).put(new JSONObject().put("id", 3)));

        assertEquals(2, list.size());
        assertEquals(1, list.get(0).getId());
        assertEquals(3, list.get(1).getId());
    }
}
