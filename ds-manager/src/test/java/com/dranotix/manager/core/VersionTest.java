package com.dranotix.manager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Versions as the upgrade checks compare them: the product's three-part string stands for the
 * running version, and parts compare as numbers.
 */
class VersionTest {

    @Test
    void theProductStringIsTheRunningVersion() {
        assertEquals(0, new Version(Version.productVersionString()).compareTo(new Version()));
        assertEquals(Version.ProductBuildNumber, new Version(Version.productVersionString()).getBuildNumber());
    }

    @Test
    void partsCompareAsNumbers() {
        assertTrue(new Version("20.0.0.198").compareTo(new Version("20.0.0.99")) > 0);
        assertTrue(new Version("9.6").compareTo(new Version("20.0")) < 0);
        assertTrue(new Version("20.0.1.0").compareTo(new Version("20.0.0.5000")) > 0);
        // a build after '-', and parts that are not numbers
        assertEquals(1234, new Version("20.0.0-1234").getBuildNumber());
        assertEquals(0, new Version("x.y").compareTo(new Version("")));
    }
}
