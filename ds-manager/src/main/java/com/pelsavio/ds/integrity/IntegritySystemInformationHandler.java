/*
 * Connects the integrity module to the system information pages. It registers the integrity scan
 * job type for job reporting, reports the oldest date and the partition length of the integrity
 * counter table, and labels integrity events in the pruning header. It adds no groups to the
 * system information tree.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.integrity.db.CounterIntegrity;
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

public class IntegritySystemInformationHandler extends AbstractSystemInformationHandler { // NO_UCD

    public IntegritySystemInformationHandler(SystemInformationManager manager) {
        // Registers the SYSTEM_INTEGRITY_SCAN host updater action with its display label. Enum
        // valueOf throws IllegalArgumentException if no action has that name, so construction
        // would fail.
        jobDataList.add(new JobData(0, HostUpdaterJob.Action.valueOf("SYSTEM_INTEGRITY_SCAN").toString(), new Resource(IntegrityPluginConstants.NAMESPACE, "systemInformation.jobType.integrityScans"), 0));
    }

    public void systemInformationCallback(
        List<SystemInformationGroup> rootGroups,
        SystemInformationGroup extensionGroup,
        Context context
    ) throws SQLException {
        // No integrity-specific system information is added.
    }

    public Date getOldestCounterDate(TNSession connection) throws SQLException {
        // Earliest CountDate in the counterintegritys table, which is the oldest counter row still
        // kept.
        return PersistentPeer.getMinDate("counterintegritys", "CountDate", connection);
    }

    public int getCounterPartitionDuration() {
        // Partition length, in minutes, that the shared duration provider gives the integrity
        // counter schema table.
        return SchemaTable.getPartitionDurationProvider().getDurationMins((CounterIntegrity.getSchemaTableStatic()));
    }

    public void systemInformationOptimizationHeaderCallback(Map<String, Resource> headers, ITimeZoneAndLocaleProvider tz) {
        // Keyed by the event type's string form, so the pruning header for integrity events shows
        // this label.
        headers.put(EventType.INTEGRITY.toString(), new Resource(IntegrityPluginConstants.NAMESPACE, "systemInformation.information.pruningIntegrityEvent"));
    }

}
