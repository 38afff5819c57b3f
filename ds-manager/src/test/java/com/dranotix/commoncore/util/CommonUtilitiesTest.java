/*
 * Checks password hashing in HashService: fresh hashes differ each time, and a legacy unsalted
 * SHA-256 hex hash verifies, is marked for upgrade and can be upgraded without the password. It
 * also checks the StringUtilities version helpers: picking the newest software per agent type and
 * platform, and comparable versions that only apply after an upgrade task is marked complete. Last
 * come address and port splitting and strict UTF-8 conversion.
 */
package com.dranotix.commoncore.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;

/**
 * Password hashes and the version helpers other parts rely on.
 */
class CommonUtilitiesTest {

    @Test
    void hashesVerifyOnlyTheirPassword() throws Exception {
        // The same password hashed twice gives different strings, yet each verifies; a hash made
        // now needs no upgrade.
        String stored = HashService.hash("s3cret!");
        assertTrue(HashService.verify("s3cret!", stored));
        assertFalse(HashService.verify("s3cret", stored));
        assertFalse(HashService.requiresUpgrade(stored));
        assertNotEquals(stored, HashService.hash("s3cret!"));
    }

    @Test
    void legacyHashesAreUpgradedWithoutThePassword() throws Exception {
        // The legacy form is the SHA-256 digest as 64 lowercase hex digits. %064x pads with zeros,
        // so a digest that starts with zero bytes still gives 64 digits.
        String legacy = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("old pass".getBytes(StandardCharsets.UTF_8))));
        assertTrue(HashService.verify("old pass", legacy));
        assertTrue(HashService.requiresUpgrade(legacy));
        // Only the stored hash is passed; the upgraded value must still verify the old password
        // and no other.
        String upgraded = HashService.upgradeHash(legacy);
        assertNotEquals(legacy, upgraded);
        assertTrue(HashService.verify("old pass", upgraded));
        assertFalse(HashService.verify("other", upgraded));
    }

    private static SoftwareUpdateEntry entry(int agentType, String platform, String version) {
        SoftwareUpdateEntry e = new SoftwareUpdateEntry();
        e.setAgentType(agentType);
        e.setPlatform(platform);
        e.setVersion(version);
        return e;
    }

    @Test
    void newestSoftwarePerTypeAndPlatform() {
        // a and b share type 1 and platform RedHat_EL8, and b's build 1234 is newer than 100, so
        // only b stays for that pair; c alone covers Windows.
        SoftwareUpdateEntry a = entry(1, "RedHat_EL8", "20.0.0-100");
        SoftwareUpdateEntry b = entry(1, "RedHat_EL8", "20.0.0-1234");
        SoftwareUpdateEntry c = entry(1, "Windows", "12.5.0.1");
        List<SoftwareUpdateEntry> newest = StringUtilities.getSoftwareToDownload(Arrays.asList(a, b, c), null);
        assertEquals(Arrays.asList(b, c), newest);
        // Restricting to the Windows platform leaves only c.
        assertEquals(Collections.singletonList(c), StringUtilities.getSoftwareToDownload(Arrays.asList(a, b, c), Collections.singleton("Windows")));
    }

    @Test
    void comparableVersionsOnlyOnceTheUpgradeTaskRan() {
        // A registry name used only by this test, so marks made here do not reach other
        // registries.
        UpgradeTaskRegistries.UpgradeTaskRegistry registry = UpgradeTaskRegistries.getRegistry("B-CommonUtilitiesTest");
        // Before the task is marked complete, the version is returned unchanged.
        assertEquals("20.0.0-1234", StringUtilities.toComparableVersionForInServiceUpgrade(registry, String.class, "20.0.0-1234"));
        // The task is keyed by the class name, so marking it complete switches the conversion to
        // toComparableVersion.
        registry.markCompletedEverywhere(String.class.getName());
        assertEquals(StringUtilities.toComparableVersion("20.0.0-1234"),
                StringUtilities.toComparableVersionForInServiceUpgrade(registry, String.class, "20.0.0-1234"));
        // Builds compare as numbers: 1234 > 999, even though "1" sorts before "9" as text.
        assertTrue(StringUtilities.compareSoftwareVersionStrings("20.0.0-1234", "20.0.0-999") > 0);
    }

    @Test
    void addressesSplitIntoHostAndPort() throws Exception {
        // A bracketed IPv6 address loses its brackets; a bare IPv6 address gets a null port
        // instead of being split at its last colon.
        assertEquals(Arrays.asList("mail.example.com", "587"), Arrays.asList(StringUtilities.getAddressAndPort("mail.example.com:587")));
        assertEquals(Arrays.asList("::1", "25"), Arrays.asList(StringUtilities.getAddressAndPort("[::1]:25")));
        assertEquals(Arrays.asList("fe80::1", null), Arrays.asList(StringUtilities.getAddressAndPort("fe80::1")));
        // An unclosed bracket is refused with ValidationException.
        org.junit.jupiter.api.Assertions.assertThrows(com.dranotix.commoncore.exceptions.ValidationException.class,
                () -> StringUtilities.getAddressAndPort("[::1"));
        // A lone high surrogate throws CharacterCodingException instead of being replaced.
        org.junit.jupiter.api.Assertions.assertThrows(java.nio.charset.CharacterCodingException.class,
                () -> StringUtilities.convertStringToUTF8("bad \uD800 surrogate"));
        // Each é takes 2 bytes in UTF-8 and t takes 1: 2 + 1 + 2 = 5.
        assertEquals(5, StringUtilities.convertStringToUTF8("\u00e9t\u00e9").length);
    }
}
