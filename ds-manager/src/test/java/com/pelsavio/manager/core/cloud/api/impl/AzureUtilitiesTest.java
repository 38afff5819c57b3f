/*
 * Checks that AzureUtilities picks endpoints by location name, and which account endpoints it
 * accepts.
 */
package com.pelsavio.manager.core.cloud.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AzureUtilitiesTest {

    @Test
    void endpointsFollowTheCloudOfTheLocation() {
        assertEquals("https://management.azure.com/", AzureUtilities.getAzureApiEntryPoint("westeurope"));
        // An empty location gets the same public endpoint as westeurope, while a China region and
        // a US government location get their own clouds.
        assertEquals("https://management.azure.com/", AzureUtilities.getAzureApiEntryPoint(""));
        assertEquals("https://management.chinacloudapi.cn/", AzureUtilities.getAzureApiEntryPoint("chinanorth2"));
        assertEquals("https://login.microsoftonline.us/", AzureUtilities.getAzureAdLoginEndPoint("USGov Virginia"));
    }

    @Test
    void accountsMayNameOnlyAzureEndpointsOverHttps() {
        assertTrue(AzureUtilities.isEndPointAllowed(""));
        assertTrue(AzureUtilities.isEndPointAllowed("https://login.microsoftonline.com/"));
        assertTrue(AzureUtilities.isEndPointAllowed("https://management.usgovcloudapi.net"));
        assertFalse(AzureUtilities.isEndPointAllowed("http://management.azure.com/"));
        // The host must be an Azure host, not merely begin with one, so another domain appended
        // after it is refused, as is plain http; an empty endpoint is accepted.
        assertFalse(AzureUtilities.isEndPointAllowed("https://management.azure.com.example.org/"));
        assertFalse(AzureUtilities.isEndPointAllowed("not a url"));
    }
}
