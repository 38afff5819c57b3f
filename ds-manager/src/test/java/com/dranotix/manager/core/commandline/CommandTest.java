/*
 * Checks how command-line options are parsed into a map and which exit code run returns for bad
 * input.
 */
package com.dranotix.manager.core.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommandTest
{
    @Test
    void optionsArePairsAndALoneOptionIsTrue()
    {
        // Names lose the dash and are lower-cased (Action becomes action); the word stray, which
        // has no option before it, is dropped; an option followed by another option, or by
        // nothing, gets "true"; four entries remain.
        Map<String, String> o = Command.parseOptions(new String[] { "-Action", "resetevents", "stray", "-force", "-tenant", "T1", "-last" });
        assertEquals("resetevents", o.get("action"));
        assertEquals("true", o.get("force"));
        assertEquals("T1", o.get("tenant"));
        assertEquals("true", o.get("last"));
        assertEquals(4, o.size());
    }

    @Test
    void anUnknownActionExitsWithOne()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An unknown action and an empty argument list both return exit code 1; output goes into a
        // buffer so nothing reaches the console.
        assertEquals(1, Command.run(new String[] { "-action", "nosuchaction" }, new PrintStream(out)));
        assertEquals(1, Command.run(new String[0], new PrintStream(out)));
    }
}
