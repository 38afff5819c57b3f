package com.dranotix.manager.core.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.manager.core.util.ValidationUtilities.IPAddressValidationType;

import org.junit.jupiter.api.Test;

/**
 * The checks that IP lists, port lists and firewall masks pass before they are saved and sent to
 * agents.
 */
class ValidationUtilitiesTest {

    @Test
    void ipListsTakeAddressesMasksAndRangesOfTheAllowedFamilies() {
        String list = "10.0.0.1\n192.168.0.0/24, 172.16.0.0/255.240.0.0 # office\n10.1.0.1-10.1.0.9";
        assertTrue(ValidationUtilities.isValidIPList(list, true, IPAddressValidationType.IPv4Validation));
        // the comment is an entry when comments are not allowed
        assertFalse(ValidationUtilities.isValidIPList(list, false, IPAddressValidationType.IPv4Validation));
        // a range that runs backwards, a mask with a hole, a prefix over 32
        assertFalse(ValidationUtilities.isValidIPList("10.1.0.9-10.1.0.1", false, IPAddressValidationType.IPv4Validation));
        assertFalse(ValidationUtilities.isValidIPList("10.0.0.0/255.0.255.0", false, IPAddressValidationType.IPv4Validation));
        assertFalse(ValidationUtilities.isValidIPList("10.0.0.0/33", false, IPAddressValidationType.IPv4Validation));

        String v6 = "2001:db8::1, 2001:db8::/32, 2001:db8::1-2001:db8::ff";
        assertTrue(ValidationUtilities.isValidIPList(v6, false, IPAddressValidationType.IPv4Andv6Validation));
        assertFalse(ValidationUtilities.isValidIPList(v6, false, IPAddressValidationType.IPv4Validation));
        assertFalse(ValidationUtilities.isValidIPList("10.0.0.1", false, IPAddressValidationType.IPv6Validation));
        assertFalse(ValidationUtilities.isValidIPList("", true, IPAddressValidationType.IPv4Andv6Validation));
    }

    @Test
    void masksOfFirewallRules() {
        assertTrue(ValidationUtilities.isValidIPv6Mask("64"));
        assertFalse(ValidationUtilities.isValidIPv6Mask("129"));
        assertFalse(ValidationUtilities.isValidIPv6Mask(""));
        assertTrue(ValidationUtilities.isValidIPv6Mask("", true));
        assertTrue(ValidationUtilities.isValidIPMask("255.255.255.0"));
        assertFalse(ValidationUtilities.isValidIPMask("255.0.255.0"));
    }

    @Test
    void portListsRefuseBadAndOverlappingPorts() {
        assertTrue(ValidationUtilities.isValidPortList("22, 80\n8000-8080 # web", true));
        assertFalse(ValidationUtilities.isValidPortList("8080-8000", false));
        assertFalse(ValidationUtilities.isValidPortList("70000", false));
        assertTrue(ValidationUtilities.isPortListFreeOfDuplicates("22, 80, 8000-8080", false));
        assertFalse(ValidationUtilities.isPortListFreeOfDuplicates("22, 8000-8080, 8050", false));
    }
}
