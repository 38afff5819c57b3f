/*
 * Checks how a discovery job reads its scan target: a dash range, an address with a prefix length
 * or dotted mask, or a single address. Each case builds a job from one string, then calls the
 * static isIPRange, validate, or getAddresses. getAddresses returns a two-element array holding
 * the first and last address to try, as 32-bit values kept in longs.
 */
package com.dranotix.manager.core.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.commoncore.exceptions.ValidationException;

import org.junit.jupiter.api.Test;

/**
 * The discover-computers screen stores what to scan as a range or an address with a mask; the
 * scheduled task screens tell the two apart with isIPRange.
 */
class DiscoveryJobTest
{
    private static DiscoveryJob job(String ipRange)
    {
        DiscoveryJob job = new DiscoveryJob();
        job.setIPRange(ipRange);
        return job;
    }

    @Test
    void rangesAndMaskedAddressesAreTakenAndTold()
    {
        // Only the dash form counts as a range; an address with a mask does not.
        assertTrue(DiscoveryJob.isIPRange("10.0.0.1-10.0.0.254"));
        assertFalse(DiscoveryJob.isIPRange("10.0.0.0/24"));
        assertDoesNotThrow(() -> job("10.0.0.1-10.0.0.254").validate());
        assertDoesNotThrow(() -> job("10.0.0.0/24").validate());
        assertDoesNotThrow(() -> job("192.168.1.5").validate());
    }

    @Test
    void addressesToTryAreTheRangeOrTheHostsOfTheMaskedNetwork() throws Exception
    {
        assertArrayEquals(new long[] { 0x0a000005L, 0x0a000009L }, job("10.0.0.5-10.0.0.9").getAddresses());
        assertArrayEquals(new long[] { 0x0a000005L, 0x0a000006L }, job("10.0.0.6/30").getAddresses());
        // A dotted mask works like /24 here, giving hosts .1 to .254.
        assertArrayEquals(new long[] { 0x0a000001L, 0x0a0000feL }, job("10.0.0.7/255.255.255.0").getAddresses());
        // /31 keeps both of its addresses, .6 and .7, with none dropped.
        assertArrayEquals(new long[] { 0x0a000006L, 0x0a000007L }, job("10.0.0.7/31").getAddresses());
        // A bare address is a one-host range with equal ends; 0xc0a80105 is 192.168.1.5.
        assertArrayEquals(new long[] { 0xc0a80105L, 0xc0a80105L }, job("192.168.1.5").getAddresses());
        // A dotted mask whose one bits are not contiguous is refused.
        assertThrows(ValidationException.class, () -> job("10.0.0.0/255.0.255.0").validate());
    }

    @Test
    void badRangesAreRefused()
    {
        // Refused in turn: a range whose start is above its end, an octet above 255, a prefix
        // above 32, and an empty target.
        assertThrows(ValidationException.class, () -> job("10.0.0.9-10.0.0.1").validate());
        assertThrows(ValidationException.class, () -> job("10.0.0.256/24").validate());
        assertThrows(ValidationException.class, () -> job("10.0.0.0/33").validate());
        assertThrows(ValidationException.class, () -> job("").validate());
    }
}
