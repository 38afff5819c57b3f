/*
 * Unit-tests two known-good lookups. One is a cache of byte hashes that compares entries by
 * content and evicts the oldest when full. The other converts a lookup service's answers into
 * integer flags.
 */
package com.pelsavio.ds.integrity.util.tes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsavio.grid.services.level_0.IsTrueResult;

import org.junit.jupiter.api.Test;

/**
 * The known-good lookups: the CMK cache of a TES store and the GRID answers as flags.
 */
class KnownGoodLookupTest {

    @Test
    void cacheFindsAHashByAnEqualCopyAndEvictsTheOldestWhenFull() {
        Cache cache = new Cache(1);
        byte[] first = new byte[] { 1, 2, 3 };
        cache.add(first);
        assertTrue(cache.contains(new byte[] { 1, 2, 3 }), "an equal copy of the bytes is the same entry");
        assertFalse(cache.contains(new byte[] { 1, 2, 4 }));

        // Adds ENTRIES_PER_MB more distinct keys to a cache built with 1, on top of the first
        // entry. The index is spread over three bytes so the keys stay distinct.
        for (int i = 0; i < Cache.ENTRIES_PER_MB; i++) {
            cache.add(new byte[] { 9, (byte) (i >> 16), (byte) (i >> 8), (byte) i });
        }
        assertFalse(cache.contains(first), "the first entry is evicted once the cache is full");
        assertTrue(cache.contains(new byte[] { 9, 0, 0, 0 }));
    }

    @Test
    void gridAnswersBecomeFlagsAndMissingAnswersCountAsUnknown() {
        // Four answers for five slots: a null answer and the missing fifth slot both become
        // FLAG_NOT_KNOWN, while a null answer array gives all zeros.
        int[] flags = GRIDService.toFlags(new Object[] { IsTrueResult.Yes, IsTrueResult.No, IsTrueResult.NotKnown, null }, 5);
        assertArrayEquals(new int[] { GRIDService.FLAG_KNOWN_GOOD, GRIDService.FLAG_KNOWN_NOT_GOOD,
            GRIDService.FLAG_NOT_KNOWN, GRIDService.FLAG_NOT_KNOWN, GRIDService.FLAG_NOT_KNOWN }, flags);
        assertArrayEquals(new int[] { 0, 0 }, GRIDService.toFlags(null, 2));
    }
}
