package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.start.RunningManager;
import com.pelsavio.ds.platform.objects.mt.SystemContext;

/**
 * The maintenance jobs the maintenance scheduler runs in the primary tenant finish without failing
 * on a fresh database of the started program; the tenant statistics leave out the primary tenant,
 * which has no row of tenants for its statistics to belong to. The feedback report counts an
 * intrusion prevention (payload log) event among the intrusion prevention events, not the firewall's.
 */
class MaintenanceJobsJobTest {

    @Test
    void maintenanceJobsOfThePrimaryTenantDoNotFail() throws Exception {
        RunningManager.baseUrl();
        SystemContext t0 = Tenants.getT0SystemContext();
        for (Job job : new Job[] { new TenantStatsGatheringJob(t0), new MaintenanceJob(t0), new T0MaintenanceJob(t0), new TimeSkewJob(t0),
                new ManagerNodeStatsJob(t0) }) {
            job.run();
            assertFalse(job.isFailed(), job + " failed: " + job.getFailure());
        }
    }

    private static long count(String report, String element) {
        Matcher m = Pattern.compile(element + " Count=(?:\"|&quot;)(\\d+)").matcher(report);
        assertTrue(m.find(), report);
        return Long.parseLong(m.group(1));
    }

    @Test
    void theFeedbackReportCountsIntrusionPreventionEvents() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "m-feedback.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "m-feedback.example.invalid");
        SystemContext t0 = Tenants.getT0SystemContext();
        String before = BIFFeedbackJob.toXML(new BIFFeedbackJob(t0).buildReport());
        // a payload log as the agent's logs fetch stores it
        assertEquals(1, RunningManager.updateDatabase("INSERT INTO payloadlogs (logdate, hostid, direction, interface, sourcemac, destinationmac, protocol, flags,"
                + " sourceip, sourceport, destinationip, destinationport, ipdatagramlength, action, status, posinbuffer, posinstream, payloadflags,"
                + " repeatcount, direction2, origin, frame, severity) VALUES (LOCALTIMESTAMP, ?, 0, '00:00:00:00:00:01', '00:00:00:00:00:02',"
                + " '00:00:00:00:00:01', 6, '', '192.0.2.7', 40000, '127.0.0.1', 80, 60, 1, 0, 0, 0, 0, 1, 0, 0, 0, 3)", hostID));
        String after = BIFFeedbackJob.toXML(new BIFFeedbackJob(t0).buildReport());
        assertEquals(count(before, "DPIEvent") + 1, count(after, "DPIEvent"), after);
        assertEquals(count(before, "FWEvent"), count(after, "FWEvent"), after);
    }
}
