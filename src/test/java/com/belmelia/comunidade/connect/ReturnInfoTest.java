/*
 * Pins down how ReturnInfo reads a server status line. An "OK" or "Ok" prefix or an empty string
 * counts as OK, but lower-case "ok" does not; among the NO replies tested, only ERRNOCONFIG and
 * DEVICENOTVALID count as OK. Other NO replies list their comma-separated codes, and a
 * SERVERNOTFOUND reply marks the call as unsent.
 */
package com.belmelia.comunidade.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class ReturnInfoTest {

    @Test
    public void okRepliesAndTheTwoAcceptedNoCodes() {
        assertTrue(new ReturnInfo("OK 12", "x").isOk());
        assertTrue(new ReturnInfo("Ok", "x").isOk());
        assertTrue(new ReturnInfo("", "x").isOk());
        assertTrue(new ReturnInfo("NO ERRNOCONFIG", "x").isOk());
        assertTrue(new ReturnInfo("NO DEVICENOTVALID", "x").isOk());
        assertFalse(new ReturnInfo("ok 12", "x").isOk());
        assertFalse(new ReturnInfo("NO NOUSER", "x").isOk());
    }

    @Test
    public void errorCodesAndUnsentReplies() {
        ReturnInfo info = new ReturnInfo("NO NOUSER,NOPWD", "x");
        assertEquals(Arrays.asList("NOUSER", "NOPWD"), info.getErrors());
        assertFalse(info.isUnsent());

        ReturnInfo unsent = new ReturnInfo("NO SERVERNOTFOUND Connection refused", "x");
        assertTrue(unsent.isUnsent());
        assertFalse(unsent.isOk());
        // A null reply is kept as null by getOriginal.
        assertEquals(null, new ReturnInfo(null, "x").getOriginal());
    }
}
