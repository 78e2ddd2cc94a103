/*
 * Checks Code against an 87-character string: an 81-character body followed by the first six
 * characters of an MD5 hash of that body plus a fixed suffix. Validity needs the exact length and
 * a matching checksum, and a valid code exposes uid, release type, company id and EAN.
 */
package com.pelsavik.redeem.model;

import com.pelsavik.redeem.utility.Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CodeTest {

    /**
     * By position: 32 uid characters, six more, the release-type character at index 38, one more
     * character, the company id at 40 to 43, the 13-digit EAN at 44 to 56, then 24 zeros, 81 in
     * all.
     */
    private static final String BODY = "c0c0c0c000004000800000000000000a" + "000000" + "b" + "0" + "0002" + "8007654300021" + "0".repeat(24);

    private static String signed(String body) {
        return body + Utils.MD5Hash(body + "ca$3ll@").substring(0, 6);
    }

    @Test
    public void validatesLengthAndChecksum() {
        String code = signed(BODY);
        assertEquals(87, code.length());
        assertTrue(Code.isSyntacticallyValid(code));
        assertFalse(Code.isSyntacticallyValid(code.substring(0, 86)));
        assertFalse(Code.isSyntacticallyValid(code + "0"));
        // The EAN is changed after signing while the old checksum from code.substring(81) is kept,
        // so the two no longer match.
        assertFalse(Code.isSyntacticallyValid(BODY.replace("8007654300021", "8007654300022") + code.substring(81)));
        assertFalse(Code.isSyntacticallyValid(code.substring(0, 86) + (code.charAt(86) == '0' ? '1' : '0')));
    }

    @Test
    public void parsesTheFieldsOfAValidCode() {
        Code code = new Code(signed(BODY));
        assertEquals("c0c0c0c0-0000-4000-8000-00000000000a", code.getUid());
        assertEquals(Code.ReleaseType.RELEASE_TYPE_PREASSIGNED_TO_GROUP, code.getReleaseType());
        assertEquals("0002", code.getCompanyId());
        assertEquals("8007654300021", code.getEan());
        // Only index 38 changes: 'G' reads as stock and 'z' as no release type at all.
        assertEquals(Code.ReleaseType.RELEASE_TYPE_STOCK, new Code(signed(BODY.substring(0, 38) + "G" + BODY.substring(39))).getReleaseType());
        assertNull(new Code(signed(BODY.substring(0, 38) + "z" + BODY.substring(39))).getReleaseType());

        // With six zeros in place of the hash, getCode still returns the raw text while each
        // parsed field stays null.
        Code invalid = new Code(BODY + "000000");
        assertEquals(BODY + "000000", invalid.getCode());
        assertNull(invalid.getUid());
        assertNull(invalid.getReleaseType());
        assertNull(invalid.getEan());
    }
}
