package com.pelsavio.ds.platform.objects.diagnostics;

import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A module's part of the system information screen: its items, the age of its counters, the
 * header of its event pruning line and the job types it counts. Plug-ins register their handlers
 * (SystemInformationManager).
 */
public abstract class AbstractSystemInformationHandler {

    /**
     * A type of host job that the system information counts: its type code and action name, and
     * the label it is shown with.
     */
    public static class JobData {
        private final int typeCode;
        private final String action;
        private final Resource name;
        private int count;

        public JobData(int typeCode, String action, Resource name, int count) {
            this.typeCode = typeCode;
            this.action = action;
            this.name = name;
            this.count = count;
        }

        public int getTypeCode() {
            return typeCode;
        }

        public String getAction() {
            return action;
        }

        public Resource getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /** The job types the module counts; handlers add to it when they are made. */
    protected final List<JobData> jobDataList = new ArrayList<>();

    public List<JobData> getJobDataList() {
        return jobDataList;
    }

    /**
     * Adds the module's groups and items; by default it adds none.
     *
     * @param rootGroups the tree so far
     * @param extensionGroup the group of the module's extension
     */
    public void systemInformationCallback(List<SystemInformationGroup> rootGroups, SystemInformationGroup extensionGroup,
                    Context context) throws SQLException {
    }

    /**
     * @return the date of the module's oldest counter, or null when it keeps no counters
     */
    public Date getOldestCounterDate(TNSession session) throws SQLException {
        return null;
    }

    /**
     * @return the length in minutes of the partitions of the module's counter table, 0 when it
     *         keeps no counters
     */
    public int getCounterPartitionDuration() {
        return 0;
    }

    /**
     * Adds the labels of the module's event types to the event pruning headers (by event type);
     * by default it adds none.
     */
    public void systemInformationOptimizationHeaderCallback(Map<String, Resource> headers, ITimeZoneAndLocaleProvider localeProvider) {
    }
}
