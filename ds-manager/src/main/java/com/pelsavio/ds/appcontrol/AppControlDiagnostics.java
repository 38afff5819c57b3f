/*
 * Supplies diagnostics with one CSV of a single host's App Control events from the past 24 hours.
 * getEventFile selects the events under a row cap and fills in summary fields through host, name
 * and tag providers. It then exports the rows under a fixed file name. Only file number 0 produces
 * output, which matches the count of one given by getNumberOfEventFiles.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.appcontrol.db.AppControlEventPeer;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.appcontrol.util.AppControlNameProvider;
import com.pelsavio.ds.events.api.eventattributes.AppControlEventAttributes;
import com.pelsavio.ds.platform.objects.diagnostics.AbstractDiagnosticReporter;
import com.pelsavio.ds.platform.objects.hosts.IHostInformation;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

import org.apache.commons.logging.Log;

public class AppControlDiagnostics extends AbstractDiagnosticReporter {
    @Override
    public int getNumberOfEventFiles() {
        return 1;
    }

    @Override
    public FileInfo getEventFile(Context context, int fileNum, Integer hostID, int maxLogs, List<? extends IHostInformation> hosts, Log log) {
        // Any other index yields null, so a caller looping up to getNumberOfEventFiles gets
        // exactly one file.
        if (fileNum != 0) {
            return null;
        }

        log.info("Adding App Control events CSV...");
        try (TNConnection connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
            Criteria crit = new Criteria().where("HostID", hostID)
                    .where(Where.AND, new Where("LogDate", Where.GREATER_THAN, AppControlEventAttributes.getType("LogDate"), DateUtilities.get24HoursAgo()));
            crit.setMaxRows(maxLogs);
            // The unbounded total lets the next check see whether the cap cut rows off. With
            // maxLogs 500 and 800 matching events, the warning reports 800 against a maximum of
            // 500.
            crit.setCalculateUnboundedTotal(true);
            List<AppControlJSONEvent> hostList = AppControlEventPeer.doSelect(crit, connection);
            if (crit.getUnboundedTotal() > maxLogs) {
                log.warn("Unable to include all " + crit.getUnboundedTotal() + " app control events in the past 24 hours. Max events: " + maxLogs);
            }
            // Summary fields are filled before export so the CSV carries the values the providers
            // resolve over this same connection.
            AppControlEventPeer.populateSummaryFields(hostList, new HostNameProvider((List) hosts, (TNSession) connection), new AppControlNameProvider(connection), new TagSummaryProvider(), connection);
            return new FileInfo("appcontrolevents.csv", AppControlEventPeer.exportToCSV(hostList, context.getLocale(), connection));
        } catch (Exception ex) { 
            log.error("Unable to add app control events", ex);
        }
        return null;
    }

}
