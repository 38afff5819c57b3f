/*
 * Supplies two diagnostic CSV attachments of recent network events for one host: firewall packet
 * log events and DPI payload log events. getEventFile opens a read-uncommitted connection and
 * picks the builder by file number. Each builder selects this host's rows from the last 24 hours,
 * capped at maxEvents, fills in display names for hosts, tags and rule or DPI entries, and exports
 * the list as CSV. Any failure is logged and yields null in place of a file.
 */
package com.pelsavio.ds.network;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.events.api.eventattributes.PacketLogAttributes;
import com.pelsavio.ds.events.api.eventattributes.PayloadLogAttributes;
import com.pelsavio.ds.network.db.PacketLogPeer;
import com.pelsavio.ds.network.db.PayloadLogPeer;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.network.util.ConnectionTypeNameProvider;
import com.pelsavio.ds.network.util.DPINameProvider;
import com.pelsavio.ds.network.util.FirewallNameProvider;
import com.pelsavio.ds.platform.objects.diagnostics.AbstractDiagnosticReporter;
import com.pelsavio.ds.platform.objects.hosts.IHostInformation;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

import org.apache.commons.logging.Log;

public class NetworkDiagnostics extends AbstractDiagnosticReporter {
    
    /**
     * File numbers 0 and 1 match the count of two returned by getNumberOfEventFiles.
     */
    private static final int FIREWALL_FILE = 0;
    private static final int DPI_FILE = 1;
    
    @Override
    public int getNumberOfEventFiles() {
        return 2;
    }

    @Override
    public AbstractDiagnosticReporter.FileInfo getEventFile(Context context, int filenumber, Integer hostId, int maxEvents, List<? extends IHostInformation> lighthostAndChildHosts, Log log) {
        try (TNConnection connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
            switch (filenumber) {
                case FIREWALL_FILE:
                    return addFirewallEvents(hostId, maxEvents, lighthostAndChildHosts, connection, log);
                case DPI_FILE:
                    return addDPIEvents(hostId, maxEvents, lighthostAndChildHosts, connection, log);
                // Any other file number breaks out, and the method returns null once the
                // connection has closed.
                default:
                    break;
            }
        } catch (Throwable t) {
            log.error("Unable to add network events", t);
        }
        return null;
    }
    
    private static AbstractDiagnosticReporter.FileInfo addFirewallEvents(Integer hostId, int maxEvents, List<? extends IHostInformation> lighthostAndChildHosts, TNConnection connection, Log log) throws Exception {
        log.info("Adding firewall events CSV...");
        // The host filter and the LogDate cutoff are joined with AND, so only this host's events
        // newer than 24 hours before the call are selected.
        Criteria crit = new Criteria().where("HostID", hostId).
                where(Where.AND, new Where("LogDate", Where.GREATER_THAN, PacketLogAttributes.getType("LogDate"), DateUtilities.get24HoursAgo()));
        
        crit.setMaxRows(maxEvents);
        // Requesting the unbounded total lets the code detect truncation. With maxEvents 500 and
        // 800 matching rows, 500 rows are exported and the warning reports 800.
        crit.setCalculateUnboundedTotal(true);
        List<PacketLogJSONEvent> list = PacketLogPeer.doSelectWithData(crit, connection);

        if (crit.getUnboundedTotal() > maxEvents) {
            log.warn("Unable to include all " + crit.getUnboundedTotal() + " firewall events in the past 24 hours. Max events: " + maxEvents);
        }
        
        // The connection is cast to TNSession for host name lookups, so it must also be a session;
        // the host list is passed as a raw List.
        PacketLogPeer.populateSummaryFields(list, new HostNameProvider((List) lighthostAndChildHosts, (TNSession) connection), new FirewallNameProvider(connection), new TagSummaryProvider(), connection);
        return new AbstractDiagnosticReporter.FileInfo("firewallevents.csv", PacketLogPeer.exportToCSV(list, connection.getLocale(), connection));
    }
    
    private static AbstractDiagnosticReporter.FileInfo addDPIEvents(Integer hostId, int maxEvents, List<? extends IHostInformation> lighthostAndChildHosts, TNConnection connection, Log log) throws Exception {
        log.info("Adding DPI events CSV...");
        Criteria crit = new Criteria().where("HostID", hostId).
                where(Where.AND, new Where("LogDate", Where.GREATER_THAN, PayloadLogAttributes.getType("LogDate"), DateUtilities.get24HoursAgo()));
        crit.setMaxRows(maxEvents);
        crit.setCalculateUnboundedTotal(true);
        // DPI rows are loaded with doSelect, while the firewall path uses doSelectWithData.
        List<PayloadLogJSONEvent> list = PayloadLogPeer.doSelect(crit, connection);
        
        if (crit.getUnboundedTotal() > maxEvents) {
            log.warn("Unable to include all " + crit.getUnboundedTotal() + " dpi events in the past 24 hours. Max events: " + maxEvents);
        }
        
        // Besides host names and tags, DPI rows take names from both a DPI provider and a
        // connection-type provider before the export.
        PayloadLogPeer.populateSummaryFields(list, new HostNameProvider((List) lighthostAndChildHosts, (TNSession) connection), new DPINameProvider(connection), new ConnectionTypeNameProvider(connection), new TagSummaryProvider(), connection);
        return new AbstractDiagnosticReporter.FileInfo("dpievents.csv", PayloadLogPeer.exportToCSV(list, connection.getLocale(), connection));
    }
}
