package com.pelsavio.ds.awsmarketplace.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The AWS Marketplace metering listings through /rest. Usage records are made only by the
 * metered billing task of a manager in the AWS Marketplace licence mode, which reports to AWS, so
 * the local part runs here: the summary and the details of a period answer with no records, an
 * unreadable date and a missing session are refused.
 */
class RestMeteredBillingJobTest {

    @Test
    void usageListingsOfAPeriod() throws Exception {
        String sID = RunningManager.restSignIn();
        String period = "startDate=" + URLEncoder.encode("Tue Dec 01 00:00:00 UTC 2026", StandardCharsets.UTF_8)
                + "&endDate=" + URLEncoder.encode("Thu Dec 31 00:00:00 UTC 2026", StandardCharsets.UTF_8) + "&sID=" + sID;
        assertEquals("{\"MMSSummaryListing\":{\"summary\":[]}}", RunningManager.rest("GET", "mms/summary?" + period, null, null).body());
        assertEquals("{\"MMSDetailsListing\":{\"details\":[]}}", RunningManager.rest("GET", "mms/details?" + period, null, null).body());
        assertEquals("{\"MMSSummaryListing\":{\"summary\":[]}}", RunningManager.rest("GET", "mms/summary?sID=" + sID, null, null).body());

        assertEquals(404, RunningManager.rest("GET", "mms/summary?startDate=not-a-date&sID=" + sID, null, null).statusCode());
        assertEquals(403, RunningManager.rest("GET", "mms/details?sID=not-a-session", null, null).statusCode());
    }
}
