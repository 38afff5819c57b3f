/*
 * Registers the SAP host and policy plugins under SAPPluginConstants.NAMESPACE for the whole
 * class, then drives SAPHostStatusProvider, which sets and reads a computer's own SAP state as a
 * string and resolves an inherited value from a list of policies. State constants go in as strings
 * and the checks compare the strings that come back.
 */
package com.pelsavio.ds.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.pelsavio.ds.sap.db.SAPHost;
import com.pelsavio.ds.sap.db.SAPSecurityProfile;
import com.pelsavio.ds.sap.models.SAPUIExtensions.SAPHostStatusProvider;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SAP state that the computer and policy SAP APIs read through the status provider: a
 * computer's own state from its SAP extension, else the first state set along its policy chain.
 */
class SAPStatusTest {

    /**
     * getExtension only yields the SAP objects once these plugins are registered, so this must run
     * before any test.
     */
    @BeforeAll
    static void registerExtensions() {
        Host.registerHostPlugin(SAPPluginConstants.NAMESPACE, new SAPHostPlugin());
        SecurityProfile.registerSecurityProfilePlugin(SAPPluginConstants.NAMESPACE, new SAPSecurityProfilePlugin());
    }

    /**
     * Removes the class-wide registrations so later tests in the same JVM no longer get the SAP
     * extensions.
     */
    @AfterAll
    static void deregisterExtensions() {
        Host.deregisterHostPlugin(SAPPluginConstants.NAMESPACE);
        SecurityProfile.deregisterSecurityProfilePlugin(SAPPluginConstants.NAMESPACE);
    }

    @Test
    void computerStateIsItsOwnOrTheFirstSetAlongThePolicyChain() throws Exception {
        SAPHostStatusProvider provider = new SAPHostStatusProvider();

        Host host = new Host();
        host.setHostID(5);
        SAPHost sapHost = host.getExtension(SAPPluginConstants.NAMESPACE);
        assertSame(sapHost, host.getExtension(SAPPluginConstants.NAMESPACE), "the extension is kept on the computer");
        provider.setValue(host, String.valueOf(SAPPluginConstants.SAP_STATE_OFF), null, null);
        // SAP_STATE_OFF, set as a string on the computer's own extension, reads back as "2".
        assertEquals("2", provider.getValue(host, null));
        provider.setValue(host, "", null, null);
        assertEquals("", provider.getValue(host, null), "an empty value inherits again");

        SecurityProfile child = new SecurityProfile();
        child.setSecurityProfileID(2);
        SecurityProfile parent = new SecurityProfile();
        parent.setSecurityProfileID(1);
        ((SAPSecurityProfile) child.getExtension(SAPPluginConstants.NAMESPACE)).setSAPState(SAPPluginConstants.SAP_STATE_INHERITED);
        ((SAPSecurityProfile) parent.getExtension(SAPPluginConstants.NAMESPACE)).setSAPState(SAPPluginConstants.SAP_STATE_ON);
        // The list runs from the nearest policy outwards: the child, set to SAP_STATE_INHERITED,
        // is passed over and the parent's SAP_STATE_ON gives "0".
        assertEquals("0", provider.getInheritedValue(Arrays.asList(child, parent), null));
    }
}
