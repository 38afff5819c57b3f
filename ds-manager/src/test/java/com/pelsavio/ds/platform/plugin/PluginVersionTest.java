package com.pelsavio.ds.platform.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The comparison the plug-in start and the schema upgraders decide upgrades by.
 */
class PluginVersionTest {

    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(new PluginVersion("12.0.10").compareTo(new PluginVersion("12.0.9")) > 0, "not as text");
        assertEquals(0, new PluginVersion("1.2").compareTo(new PluginVersion("1.2.0.0")));
        assertEquals(new PluginVersion("1.2"), new PluginVersion("1.2.0"));
        assertEquals(new PluginVersion("1.2").hashCode(), new PluginVersion("1.2.0").hashCode());
        assertEquals(0, new PluginVersion("2.1.0-SNAPSHOT").compareTo(new PluginVersion("2.1")));
        // a tenant that never stored a version is upgraded to any version
        assertTrue(new PluginVersion("0.1").compareTo(new PluginVersion(null)) > 0);
        assertEquals("0.0.0", new PluginVersion("").toString());
        assertEquals("12.0.10", new PluginVersion(" 12.0.10 ").toString());
    }
}
