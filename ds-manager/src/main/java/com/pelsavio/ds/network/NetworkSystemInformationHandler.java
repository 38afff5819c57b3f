/*
 * Supplies network-plugin figures to the system information and diagnostics framework. It reports
 * the earliest CountDate in the counter3s table and the partition duration in minutes set for the
 * Counter3 schema table. It also registers pruning description resources under the packet-log and
 * payload-log event type keys. The main callback adds no groups.
 */
package com.pelsavio.ds.network;

import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.db.Counter3;
import com.pelsavio.ds.platform.api.SystemInformationManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.diagnostics.AbstractSystemInformationHandler;
import com.pelsavio.ds.platform.objects.diagnostics.SystemInformationGroup;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NetworkSystemInformationHandler extends AbstractSystemInformationHandler {

    private SystemInformationManager manager = null;

    public NetworkSystemInformationHandler(SystemInformationManager manager) {
        this.manager = manager;
    }
    
    /**
     * Leaves rootGroups and extensionGroup unchanged, so this handler adds no entries to the
     * information tree.
     */
    public void systemInformationCallback(List<SystemInformationGroup> rootGroups, SystemInformationGroup extensionGroup, Context context) throws SQLException {
    
    }

    public Date getOldestCounterDate(TNSession connection) throws SQLException {
        // The table and column names are literal strings, so they must keep matching the schema of
        // the Counter3 table.
        return PersistentPeer.getMinDate("counter3s", "CountDate", connection);
    }

    public int getCounterPartitionDuration() {
        return SchemaTable.getPartitionDurationProvider().getDurationMins(Counter3.getSchemaTableStatic());
    }

    public void systemInformationOptimizationHeaderCallback(Map<String, Resource> headers, ITimeZoneAndLocaleProvider tz) {
        // The keys are the event types' string forms, and Map.put replaces any header already
        // stored under the same key.
        headers.put(EventType.PACKETLOG.toString(), new Resource(NetworkPluginConstants.NAMESPACE, "systemInformation.information.pruningFirewallEvent"));
        headers.put(EventType.PAYLOADLOG.toString(), new Resource(NetworkPluginConstants.NAMESPACE, "systemInformation.information.pruningIPSEvent"));
    }

}
