/*
 * Checks that MoraquiUtils.generateMoraqui gives a repeatable three-part code whose check digit
 * passes for a point inside the covered area, that isCheckDigitValid rejects a one-character
 * change, and that outside points return OUT_OF_BOUNDS.
 */
package com.belmelia.comunidade.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoraquiUtilsTest {

    @Test
    public void codeInsideTheTerritoryHasTheMaskAndAValidCheckDigit() {
        String code = MoraquiUtils.generateMoraqui(13.2343, -8.8368, 9, null);
        assertTrue(code, code.matches("[2-9A-Z]{3}-[2-9A-Z]{4}-[2-9A-Z]{3}"));
        // The same arguments must give the same code again.
        assertEquals(code, MoraquiUtils.generateMoraqui(13.2343, -8.8368, 9, null));
        assertTrue(MoraquiUtils.isCheckDigitValid(code));
    }

    @Test
    public void alteredCodeFailsTheCheckAndOutsidePointsAreRejected() {
        String code = MoraquiUtils.generateMoraqui(13.2343, -8.8368, 9, null);
        char first = code.charAt(0);
        // Swaps in another allowed character (K when the first is 2), so exactly one position
        // differs.
        String altered = (first == '2' ? 'K' : '2') + code.substring(1);
        assertFalse(MoraquiUtils.isCheckDigitValid(altered));
        // Both points lie outside the covered area.
        assertEquals("OUT_OF_BOUNDS", MoraquiUtils.generateMoraqui(-9.1393, 38.7223, 9, null));
        assertEquals("OUT_OF_BOUNDS", MoraquiUtils.generateMoraqui(24.2, -10, 9, null));
    }
}
