/*
 * Produces one diagnostic CSV of the configuration host's integrity events from the past 24 hours,
 * capped at maxLogs rows. The events are read, their summary fields such as host and rule names
 * are filled in, and the list is exported under the name integrityevents.csv. Any failure is
 * logged and yields no file instead of propagating.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.events.api.eventattributes.IntegrityEventAttributes;
import com.pelsavio.ds.integrity.db.IntegrityEventPeer;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider;
import com.pelsavio.ds.platform.objects.diagnostics.AbstractDiagnosticReporter;
import com.pelsavio.ds.platform.objects.hosts.IHostInformation;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Collects recent integrity events and adds them to the list of diagnostic
 * files.
 */
public class IntegrityDiagnostics extends AbstractDiagnosticReporter {

    public IntegrityDiagnostics() {
    }

    @Override
    public int getNumberOfEventFiles() {
        // Only one event file exists, numbered 0.
        return 1;
    }

    @Override
    public FileInfo getEventFile(Context context, int fileNumber,
    	Integer configurationHostID,
        int maxLogs,
        List<? extends IHostInformation> lighthostAndChildHosts,
        Log log) {

        // Any other file number yields no file.
        if (fileNumber != 0)
            return null;

        log.info("Adding Integrity events CSV...");

        TNConnection connection = null;
        try {
            // Read-uncommitted isolation lets the query read rows that other transactions have not
            // committed yet.
            connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
            Criteria crit = new Criteria()
                
                .where("HostID", configurationHostID)
                .where(Where.AND, new Where("LogDate", Where.GREATER_THAN, IntegrityEventAttributes.getType("LogDate"), DateUtilities.get24HoursAgo()))
                ;
            // Caps the rows returned and asks for the full match count, so truncation can be
            // detected below.
            crit.setMaxRows(maxLogs);
            crit.setCalculateUnboundedTotal(true);

            List<IntegrityJSONEvent> list = IntegrityEventPeer.doSelect(crit, connection);

            // Truncation is only warned about; the capped list is still exported.
            if (crit.getUnboundedTotal() > maxLogs) {
                log.warn("Unable to include all " + crit.getUnboundedTotal()
                    + " integrity events in the past 24 hours. Max events: " + maxLogs);
            }

            // Summary fields must be filled before export so the CSV carries names rather than
            // bare IDs.
            IntegrityEventPeer.populateSummaryFields(list,
                context.getLocale(), new HostNameProvider((List) lighthostAndChildHosts, (TNSession) connection),
                new IntegrityMonitoringNameProvider(connection), new TagSummaryProvider(), true, connection);

            return new FileInfo("integrityevents.csv", IntegrityEventPeer.exportToCSV(
                list, context.getLocale(), connection));
        }
        catch (Throwable t) {
            // Catching Throwable means even errors leave the diagnostic collection with a null
            // file instead of failing it.
            log.error("Unable to add integrity events", t);
            return null;
        }
        finally {
            // Runs on every path, including when beginConnection threw and connection is still
            // null.
            context.close(connection);
        }
    }
}
