package com.dranotix.manager.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Syslog forwarding: an event's text cannot break the CEF or LEEF structure a SIEM parses.
 */
class SysloggerTest {

    @Test
    void cefHeaderAndFieldsAreEscaped() {
        StringBuilder message = new StringBuilder();
        Syslogger.appendHeaderCEF(message, "4000000", "Rule|A\\B", Syslogger.CEFSeverity.CEF_SEV_HIGH, false);
        assertTrue(message.toString().startsWith("CEF:0|"));
        assertTrue(message.toString().endsWith("|4000000|Rule\\|A\\\\B|8|"), message.toString());

        Syslogger.appendField((Syslogger.LEEFDelimiterCharacter) null, "msg", "a=b\nc\\d", message);
        Syslogger.appendField((Syslogger.LEEFDelimiterCharacter) null, "empty", "", message);
        Syslogger.appendField((Syslogger.LEEFDelimiterCharacter) null, "suser", "admin", message);
        assertTrue(message.toString().endsWith("|8|msg=a\\=b\\nc\\\\d suser=admin"), message.toString());
    }

    @Test
    void leefFieldsAreSeparatedByTheDelimiter() {
        StringBuilder message = new StringBuilder();
        Syslogger.appendHeaderLEEF(message, "100", Syslogger.LEEFDelimiterCharacter.TAB, false);
        assertTrue(message.toString().endsWith("|100|x09|"));
        Syslogger.appendField(Syslogger.LEEFDelimiterCharacter.TAB, "cat", "System", message);
        Syslogger.appendField(Syslogger.LEEFDelimiterCharacter.TAB, "desc", "one\ttwo", message);
        assertTrue(message.toString().endsWith("|x09|cat=System\tdesc=one two"), message.toString());
    }

    @Test
    void truncationKeepsWholeEscapes() {
        assertEquals("abc", Syslogger.truncateExtensionValueByLenghLimit("abc", 3));
        // "a=" escapes to "a\=" (3 characters): a limit of 2 keeps only "a"
        assertEquals("a", Syslogger.truncateExtensionValueByLenghLimit("a=b", 2));
        assertEquals("a=", Syslogger.truncateExtensionValueByLenghLimit("a=b", 3));
    }
}
