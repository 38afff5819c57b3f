/*
 * Tests formatting and validation of activation codes: seven dash-separated groups of 2, 4 and
 * then five times 5 characters, in uppercase.
 */
package com.dranotix.manager.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicenseUtilitiesTest
{
    /**
     * 38 characters long, so it cannot be split into the 31-character group layout.
     */
    private static final String PLAIN = "ab12cd3ef45gh67ij89klmnopqrstuvwxyzab1";

    @Test
    void composeACDashPutsTheGroupsBack()
    {
        assertEquals("AB-12CD-3EF45-GH67I-J89KL-MNOPQ-RSTUV", LicenseUtilities.composeACDash("ab12cd3ef45gh67ij89klmnopqrstuv"));
        // Spaces and existing dashes are dropped and letters are uppercased first, so a loosely
        // typed code gives the same result.
        assertEquals("AB-12CD-3EF45-GH67I-J89KL-MNOPQ-RSTUV", LicenseUtilities.composeACDash(" AB-12CD 3EF45-GH67I-J89KL MNOPQ-RSTUV "));
    }

    @Test
    void composeACDashLeavesACodeOfTheWrongLengthWithoutDashes()
    {
        // A code of the wrong length is only uppercased, and the result then fails the
        // well-formedness check.
        assertEquals(PLAIN.toUpperCase(), LicenseUtilities.composeACDash(PLAIN));
        assertNull(LicenseUtilities.composeACDash(null));
        assertFalse(LicenseUtilities.isWellFormed(LicenseUtilities.composeACDash(PLAIN)));
    }

    @Test
    void wellFormedNeedsSevenGroupsOfTheRightLengths()
    {
        assertTrue(LicenseUtilities.isWellFormed("AB-12CD-3EF45-GH67I-J89KL-MNOPQ-RSTUV"));
        // Failing cases: a group is missing, a '!' appears in the last group, and the first group
        // has 3 characters instead of 2 even though the total length is right.
        assertFalse(LicenseUtilities.isWellFormed("AB-12CD-3EF45-GH67I-J89KL-MNOPQ"));
        assertFalse(LicenseUtilities.isWellFormed("AB-12CD-3EF45-GH67I-J89KL-MNOPQ-RSTU!"));
        assertFalse(LicenseUtilities.isWellFormed("ABC-2CD-3EF45-GH67I-J89KL-MNOPQ-RSTUV"));
        assertFalse(LicenseUtilities.isWellFormed(null));
    }
}
