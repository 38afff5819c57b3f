package com.pelsavio.ds.awsmarketplace.models;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Off AWS the licence falls back to metered billing; the hourly metered billing task, run by
 * hand, records the hour's usage per variant, and as the AWS metering service cannot be reached
 * from here, every record is listed as not billed (failure), also in its details.
 */
class AWSMarketplaceJobTest {

    private static final String NS = "com.pelsavio.ds.awsmarketplace--";

    @Test
    void meteredBillingIsRecordedAsFailed() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String licenses = RunningManager.get(client, NS + "Licenses.screen").body();
        assertTrue(licenses.contains("licenseMode.meteredBilling"), licenses);

        String tasks = RunningManager.get(client, "ScheduledTasks.screen").body();
        int row = tasks.indexOf("<td>all.scheduledTasks.type.10001</td>");
        assertTrue(row > 0, tasks);
        int idAt = tasks.lastIndexOf("data-id=\"", row) + 9;
        String taskID = tasks.substring(idAt, tasks.indexOf('"', idAt));
        for (String command : new String[] { "ENABLE", "EXECUTE" }) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("command", command);
            fields.put("cmdArguments", taskID);
            RunningManager.submit(client, "ScheduledTasks.screen", fields);
        }

        String data = "";
        for (int i = 0; i < 60 && !data.contains("billedState.failure"); i++) {
            Thread.sleep(1000);
            data = RunningManager.get(client, NS + "MeteredBillingData.screen").body();
        }
        assertTrue(data.contains("meteredbillingdata.variant.awsMediumOrSmaller"), data);
        assertTrue(!data.contains("billedState.success"), data);
        idAt = data.indexOf("data-id=\"", data.indexOf("<tr class=\"ui1_row")) + 9;
        String details = RunningManager.get(client, NS + "BillingDetails.screen?meteredBillingDataID="
                + data.substring(idAt, data.indexOf('"', idAt))).body();
        assertTrue(details.contains("meteredbillingdata.billedState.failure"), details);
    }
}
