package com.pelsavio.ds.api.base.computer.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsavio.ds.api.base.computer.objects.ComputerExpand.Expand;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class ComputerExpandTest {

    @Test
    void noOptionMeansAll() {
        ComputerExpand expand = new ComputerExpand(null);
        assertTrue(expand.isEnabled(Expand.FIREWALL));
        assertTrue(expand.isEnabled(Expand.COMPUTER_STATUS));
        assertFalse(expand.isEnabled(Expand.NONE));
        assertTrue(new ComputerExpand(EnumSet.noneOf(Expand.class)).isEnabled(Expand.INTERFACES));
    }

    @Test
    void noneUntilAPartIsEnabled() {
        ComputerExpand expand = new ComputerExpand(EnumSet.of(Expand.NONE));
        assertTrue(expand.isEnabled(Expand.NONE));
        assertFalse(expand.isEnabled(Expand.ANTI_MALWARE));
        expand.enable(Expand.ANTI_MALWARE);
        assertFalse(expand.isEnabled(Expand.NONE));
        assertTrue(expand.isEnabled(Expand.ANTI_MALWARE));
        assertFalse(expand.isEnabled(Expand.FIREWALL));
    }

    @Test
    void namedOptionsOnly() {
        ComputerExpand expand = new ComputerExpand(EnumSet.of(Expand.TASKS, Expand.ALL_SECURITY_MODULES));
        assertTrue(expand.isEnabled(Expand.TASKS));
        assertTrue(expand.isEnabled(Expand.ALL_SECURITY_MODULES));
        assertFalse(expand.isEnabled(Expand.INTERFACES));
    }

    @Test
    void fromStringTakesRequestNames() {
        assertEquals(Expand.COMPUTER_STATUS, Expand.fromString("computerStatus"));
        assertEquals(Expand.ESX_SUMMARY, Expand.fromString("esxsummary"));
        assertEquals(Expand.SECURITY_UPDATES, Expand.fromString("SECURITY_UPDATES"));
        assertEquals("ec2VirtualMachineSummary", Expand.EC2_VIRTUAL_MACHINE_SUMMARY.toString());
        assertThrows(IllegalArgumentException.class, () -> Expand.fromString("bogus"));
    }
}
