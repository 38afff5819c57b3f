/*
 * Merges variable text through three levels (tenant, policy, computer), with each level built on
 * its parent's merged list. In the text, "+NAME=value" sets a variable and "-NAME" removes one.
 * Each entry records whether the level set it, inherited it or removed it, and serialize writes
 * back only what the level itself set or removed. Values are percent-encoded, so a value that
 * holds a line break stays on one stored line.
 */
package com.dranotix.manager.core.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class EnvironmentVariableTest
{
    @Test
    void aLevelInheritsOverridesAndRemovesItsParentsVariables()
    {
        List<EnvironmentVariable> tenant = EnvironmentVariable.merge(java.util.Collections.emptyList(), "+PATH=/bin\n+LANG=C\n");
        assertEquals(2, tenant.size());

        // LANG is overridden and becomes the level's own (NORMAL) with value de; PATH stays in the
        // list marked removed; HOME is new.
        List<EnvironmentVariable> policy = EnvironmentVariable.merge(tenant, "+LANG=de\n-PATH\n+HOME=/root\n");
        EnvironmentVariable lang = byName(policy, "LANG");
        assertEquals(EnvironmentVariable.State.NORMAL, lang.getState());
        assertEquals("de", lang.getValue());
        assertTrue(byName(policy, "PATH").isRemoved());
        assertEquals("/root", byName(policy, "HOME").getValue());

        // Empty text adds nothing: PATH, removed one level up, is gone, and LANG is only
        // inherited.
        List<EnvironmentVariable> computer = EnvironmentVariable.merge(policy, "");
        assertEquals(null, byNameOrNull(computer, "PATH"), "a removed variable is not passed further down");
        assertTrue(byName(computer, "LANG").isInherited());
    }

    @Test
    void serializeKeepsOnlyTheLevelsOwnEntries()
    {
        List<EnvironmentVariable> tenant = EnvironmentVariable.merge(java.util.Collections.emptyList(), "+PATH=/bin\n");
        List<EnvironmentVariable> policy = EnvironmentVariable.merge(tenant, "-PATH\n+A=1\n");
        // Only the level's own removal and addition are written, in input order and each ending in
        // a newline; a level that only inherits serializes to an empty string.
        assertEquals("-PATH\n+A=1\n", EnvironmentVariable.serialize(policy));
        assertEquals("", EnvironmentVariable.serialize(EnvironmentVariable.merge(policy, "")));
    }

    @Test
    void specialCharactersSurviveARoundTrip()
    {
        // %3D decodes to an equals sign and %0A to a line break, giving a=b, a line break, then c;
        // serialize encodes them again.
        List<EnvironmentVariable> list = EnvironmentVariable.merge(java.util.Collections.emptyList(), "+X=a%3Db%0Ac\n");
        assertEquals("a=b\nc", byName(list, "X").getValue());
        String stored = EnvironmentVariable.serialize(list);
        assertEquals(1, stored.split("\n").length, "a value with a new line stays one stored line");
        assertEquals("a=b\nc", byName(EnvironmentVariable.merge(java.util.Collections.emptyList(), stored), "X").getValue());
    }

    /**
     * Fails with a message naming the variable, instead of a NullPointerException later.
     */
    private static EnvironmentVariable byName(List<EnvironmentVariable> list, String name)
    {
        EnvironmentVariable v = byNameOrNull(list, name);
        if (v == null)
        {
            throw new AssertionError("no variable " + name);
        }
        return v;
    }

    /**
     * Linear search by exact name; returns the first match, or null.
     */
    private static EnvironmentVariable byNameOrNull(List<EnvironmentVariable> list, String name)
    {
        for (EnvironmentVariable v : list)
        {
            if (v.getName().equals(name))
            {
                return v;
            }
        }
        return null;
    }
}
