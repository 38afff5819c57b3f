package com.dranotix.manager.core.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim25.VirtualMachinePowerState;

import org.junit.jupiter.api.Test;

class VirtualSyncTest
{
    @Test
    void powerStatesMapToTheComputerCodes()
    {
        assertEquals(VirtualSync.POWER_ON, VirtualSync.powerState(VirtualMachinePowerState.poweredOn));
        assertEquals(VirtualSync.POWER_OFF, VirtualSync.powerState(VirtualMachinePowerState.poweredOff));
        assertEquals(VirtualSync.POWER_SUSPENDED, VirtualSync.powerState(VirtualMachinePowerState.suspended));
        assertEquals(VirtualSync.POWER_UNKNOWN, VirtualSync.powerState(null));
    }

    @Test
    void uuidKeysIgnoreCaseAndKeepTheType()
    {
        assertEquals(VirtualSync.uuidKey(1, "ABC"), VirtualSync.uuidKey(1, "abc"));
        assertFalse(VirtualSync.uuidKey(1, "abc").equals(VirtualSync.uuidKey(2, "abc")));
    }

    @Test
    void nsxNetworkLicensesAreTheNonEndpointEditions()
    {
        assertTrue(VirtualUtilities.isNSXNetworkLicense("nsx.vsphere.vm", "NSX for vSphere - Advanced", null));
        assertFalse(VirtualUtilities.isNSXNetworkLicense("nsx.endpoint", "NSX for vShield Endpoint", null));
        assertFalse(VirtualUtilities.isNSXNetworkLicense("esx.enterprisePlus.cpuPackage", "vSphere 6 Enterprise Plus", null));
    }
}
