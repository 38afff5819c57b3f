/*
 * Supplies one CSV file of recent log inspection events for a diagnostic report. getEventFile
 * opens a read-uncommitted connection and selects the configuration host's events from the past 24
 * hours, capped at maxLogs. It fills in summary fields from host names, log inspection names and
 * tags, then exports the list as CSV. Any failure is logged and returns null, and the connection
 * is closed on every path.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.events.api.eventattributes.LogInspectionEventAttributes;
import com.pelsavio.ds.loginspection.db.LogInspectionEventPeer;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;
import com.pelsavio.ds.loginspection.util.LogInspectionNameProvider;
import com.pelsavio.ds.platform.objects.diagnostics.AbstractDiagnosticReporter;
import com.pelsavio.ds.platform.objects.hosts.IHostInformation;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

import org.apache.commons.logging.Log;

public class LogInspectionDiagnostics extends AbstractDiagnosticReporter {

    //Number of event files that can be included.
    public int getNumberOfEventFiles() {
        return 1;
    }

    public FileInfo getEventFile(Context context, int fileNumber, Integer configurationHostID, int maxLogs, List<? extends IHostInformation> lighthostAndChildHosts, Log log) {
        // Only file index 0 exists, which matches the count of 1 above. Any other index returns
        // null.
        if (fileNumber != 0) {
            return null;
        }

        log.info("Adding Log Inspection events CSV...");

        TNConnection connection = null;
        try {
            connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);

            //Select only the past 24 hours of log inspection events
            Criteria crit = (new Criteria()).where("HostID", configurationHostID)
                .where(Where.AND, new Where("LogDate", Where.GREATER_THAN, LogInspectionEventAttributes.getType("LogDate"), DateUtilities.get24HoursAgo()));
            crit.setMaxRows(maxLogs);
            // The total without the row cap is calculated so truncation can be detected. With
            // 1,500 matching events and maxLogs of 1,000, the list holds 1,000 and the warning
            // names 1,500.
            crit.setCalculateUnboundedTotal(true);

            List<LogInspectionJSONEvent> list = LogInspectionEventPeer.doSelect(crit, connection);
            if (crit.getUnboundedTotal() > maxLogs) {
                log.warn("Unable to include all " + crit.getUnboundedTotal() + " log inspection events in the past 24 hours. Max events: " + maxLogs);
            }

            // Summary fields must be filled before export so the CSV carries the resolved host,
            // rule and tag names. The host list is passed as a raw List and the connection is cast
            // to TNSession.
            LogInspectionEventPeer.populateSummaryFields(list, new HostNameProvider((List) lighthostAndChildHosts, (TNSession) connection),
                new LogInspectionNameProvider(connection), new TagSummaryProvider(), connection);

            return new FileInfo("loginspectionevents.csv", LogInspectionEventPeer.exportToCSV(list, context.getLocale(), connection));
        } catch (Throwable t) {
            log.error("Unable to add log inspection events", t);
            return null;
        } finally {
            context.close(connection);
        }
    }
}
