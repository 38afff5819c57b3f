package com.dranotix.manager.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Policy inheritance: the chain a computer's settings are read through, and the policies below
 * one (whose computers an override or a change reaches).
 */
class SecurityProfileChainUtilsTest {

    private static Map<Integer, Integer> parents(Integer... childParentPairs) {
        Map<Integer, Integer> parents = new HashMap<>();
        for (int i = 0; i < childParentPairs.length; i += 2) {
            parents.put(childParentPairs[i], childParentPairs[i + 1]);
        }
        return parents;
    }

    @Test
    void chainRunsFromThePolicyToItsRoot() {
        Map<Integer, Integer> tree = parents(1, null, 2, 1, 3, 2, 4, 1);
        assertEquals(Arrays.asList(3, 2, 1), SecurityProfileChainUtils.chainOf(3, tree));
        assertEquals(Arrays.asList(7), SecurityProfileChainUtils.chainOf(7, tree));
        // parents that loop end the chain where it would repeat
        assertEquals(Arrays.asList(5, 6), SecurityProfileChainUtils.chainOf(5, parents(5, 6, 6, 5)));
    }

    @Test
    void descendantsAreAllPoliciesBelow() {
        Map<Integer, Integer> tree = parents(1, null, 2, 1, 3, 2, 4, 1, 5, null);
        assertEquals(new HashSet<>(Arrays.asList(2, 3, 4)), SecurityProfileChainUtils.descendantsOf(1, false, tree));
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4)), SecurityProfileChainUtils.descendantsOf(1, true, tree));
        assertEquals(new HashSet<>(), SecurityProfileChainUtils.descendantsOf(5, false, tree));
        // a loop does not keep the walk going
        assertEquals(new HashSet<>(Arrays.asList(6)), SecurityProfileChainUtils.descendantsOf(5, false, parents(5, 6, 6, 5)));
    }
}
