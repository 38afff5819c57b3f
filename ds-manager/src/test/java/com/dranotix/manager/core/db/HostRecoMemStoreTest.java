/*
 * Round-trips a computer's recommendation records through the byte array from getRecords and back
 * through fromRecords. Each record is keyed by an int and carries a resolved flag and an
 * auto-applied flag. The second test covers what fromRecords does with null, with a shortened
 * array and with a changed first byte.
 */
package com.dranotix.manager.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A computer's recommendations are stored as the bytes of HostRecoMemStore.getRecords
 * (HostRecoStore.RecoScanStore) and read back when the memory store loads.
 */
class HostRecoMemStoreTest
{
    @Test
    void storedRecordsReadBackWithTheirFlags()
    {
        HostRecoMemStore store = new HostRecoMemStore(Integer.valueOf(7));
        store.putRecord(42, false, true);
        store.putRecord(3, true, false);
        store.putRecord(42, true, true); // a rule recommends once: the later record replaces it

        HostRecoMemStore read = HostRecoMemStore.fromRecords(Integer.valueOf(7), store.getRecords());

        // Three puts with two distinct keys leave two records, and key 42 keeps the flags of its
        // later put.
        assertEquals(2, read.size());
        assertTrue(read.getRecord(3).isResolved());
        assertFalse(read.getRecord(3).isAutoApplied());
        assertTrue(read.getRecord(42).isResolved());
        assertTrue(read.getRecord(42).isAutoApplied());
        // removeRecord reports whether a record was there, so the second call for key 3 returns
        // false.
        assertTrue(read.removeRecord(3));
        assertFalse(read.removeRecord(3));
    }

    @Test
    void missingBytesAreAnEmptyStoreAndCutBytesAreRefused()
    {
        assertTrue(HostRecoMemStore.fromRecords(Integer.valueOf(1), null).isEmpty());

        HostRecoMemStore store = new HostRecoMemStore(Integer.valueOf(1));
        store.putRecord(5, false, false);
        byte[] bytes = store.getRecords();
        assertThrows(IllegalArgumentException.class,
            () -> HostRecoMemStore.fromRecords(Integer.valueOf(1), Arrays.copyOf(bytes, bytes.length - 2)));
        // Overwriting the first byte with 99 must also make fromRecords refuse the data.
        bytes[0] = 99;
        assertThrows(IllegalArgumentException.class, () -> HostRecoMemStore.fromRecords(Integer.valueOf(1), bytes));
    }
}
