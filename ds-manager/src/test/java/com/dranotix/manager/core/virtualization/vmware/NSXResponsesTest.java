package com.dranotix.manager.core.virtualization.vmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class NSXResponsesTest
{
    @Test
    void nsxVErrorsAreReadFromTheirXml()
    {
        List<INSXRequest.NSXError> errors = NSXXml.parseErrors("<error><details>Duplicate</details><errorCode>210</errorCode></error>");
        assertEquals(1, errors.size());
        assertEquals(210, errors.get(0).getCode());
        assertEquals("Duplicate", errors.get(0).getMessage());
        assertTrue(NSXXml.parseErrors("not xml").isEmpty());
    }

    @Test
    void xmlWithADoctypeIsRefused()
    {
        assertNull(NSXXml.parse("<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><x>&e;</x>"));
    }

    @Test
    void xmlTextIsEscaped()
    {
        assertEquals("<name>a&lt;b&amp;c</name>", NSXXml.element("name", "a<b&c"));
    }

    @Test
    void nsxTErrorsAreReadFromTheirJson()
    {
        List<INSXRequest.NSXError> errors = NSXTRequest.parseErrors(
                        "{\"error_code\":42231,\"error_message\":\"in use\",\"related_errors\":[{\"error_code\":1803,\"error_message\":\"x\"}]}");
        assertEquals(2, errors.size());
        assertEquals(42231, errors.get(0).getCode());
        assertEquals(1803, errors.get(1).getCode());
        assertTrue(NSXTRequest.parseErrors("<html>").isEmpty());
    }

    @Test
    void applianceDownloadsUpdateTheirShare()
    {
        AppliancePackage ap = new AppliancePackage();
        ap.setGuid("g1");
        ap.setTotalBytes(200);
        ap.setBytesDownloaded(50);
        ap.update();
        assertEquals(25, ap.getPercentageDownloaded());
        AppliancePackage.setAppliancePackage(ap);
        assertEquals(ap, AppliancePackage.getAppliancePackage("g1"));
        assertNull(ap.getVMDKFile("none.vmdk"));
    }

    @Test
    void applianceDownloadsOfDisksAboveTwoGigabytesKeepTheirShare()
    {
        AppliancePackage ap = new AppliancePackage();
        // two disks of 2,000,000,000 bytes, added up as ApplianceServlet adds them
        ap.setTotalBytes(2_000_000_000);
        ap.setTotalBytes(ap.getTotalBytes() + 2_000_000_000);
        ap.setBytesDownloaded(2_000_000_000);
        ap.update();
        assertEquals(50, ap.getPercentageDownloaded());
    }
}
