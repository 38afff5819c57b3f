/*
 * Persistent sample of a manager node's Java virtual machine counters, stored in the jvmstats
 * table. The static schema declares the key, a ManagerNodeID foreign key removed with its node, a
 * timestamp, and numeric columns for uptime, CPU use, heap, non-heap and native memory, thread
 * counts and garbage collection. Getters and setters read and write these by column name. The
 * class extends T0PersistentObject, and its peer takes a T0Session. One value, a summary CPU
 * average, is kept only in memory and falls back to the sample's own CPU use when unset.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A sample of a manager node's Java virtual machine: uptime, CPU use, memory, threads and garbage
 * collection.
 */
public class JVMStats extends T0PersistentObject
{
    public static final String TABLE_NAME = "jvmstats";
    public static final String JVMSTATSID = "JVMStatsID";
    public static final String MANAGERNODEID = "ManagerNodeID";
    public static final String TIME = "Time";
    public static final String UPTIME = "Uptime";
    public static final String CPUUSAGE = "CPUUsage";
    public static final String HEAPSIZE = "HeapSize";
    public static final String HEAPUSED = "HeapUsed";
    public static final String NONHEAPSIZE = "NonHeapSize";
    public static final String NONHEAPUSED = "NonHeapUsed";
    public static final String NATIVEMEMORYUSED = "NativeMemoryUsed";
    public static final String NATIVEMEMORYPERCENTUSED = "NativeMemoryPercentUsed";
    public static final String LIVETHREADS = "LiveThreads";
    public static final String DAEMONTHREADS = "DaemonThreads";
    public static final String PEAKTHREADS = "PeakThreads";
    public static final String THREADSSTARTED = "ThreadsStarted";
    public static final String GCCOUNT = "GCCount";
    public static final String GCTIME = "GCTime";

    /**
     * Shared by all instances; each initSchemaTable call replaces it whole.
     */
    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        // Rebuilds the schema when it has not been set yet.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Every column except the key is nullable with no default, so a sample can leave any
        // counter unset. The CASCADE foreign key to the manager node removes a node's samples with
        // the node. Counters that can grow large are BIGINT, while percentages and thread counts
        // are INTEGER.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(JVMSTATSID),
            new SchemaColumn(MANAGERNODEID, Types.INTEGER, null, true).foreignKey(ManagerNode.TABLE_NAME, "ManagerNodeID", SchemaColumn.CASCADE),
            new SchemaColumn(TIME, Types.TIMESTAMP, null, true),
            new SchemaColumn(UPTIME, Types.BIGINT, null, true),
            new SchemaColumn(CPUUSAGE, Types.INTEGER, null, true),
            new SchemaColumn(HEAPSIZE, Types.BIGINT, null, true),
            new SchemaColumn(HEAPUSED, Types.BIGINT, null, true),
            new SchemaColumn(NONHEAPSIZE, Types.BIGINT, null, true),
            new SchemaColumn(NONHEAPUSED, Types.BIGINT, null, true),
            new SchemaColumn(NATIVEMEMORYUSED, Types.BIGINT, null, true),
            new SchemaColumn(NATIVEMEMORYPERCENTUSED, Types.INTEGER, null, true),
            new SchemaColumn(LIVETHREADS, Types.INTEGER, null, true),
            new SchemaColumn(DAEMONTHREADS, Types.INTEGER, null, true),
            new SchemaColumn(PEAKTHREADS, Types.INTEGER, null, true),
            new SchemaColumn(THREADSSTARTED, Types.BIGINT, null, true),
            new SchemaColumn(GCCOUNT, Types.BIGINT, null, true),
            new SchemaColumn(GCTIME, Types.BIGINT, null, true) });
    }

    public JVMStats()
    {
        // Resource key of the display name for this kind of object.
        this.friendlyNameResourceKey = "all.databaseObjectNames.jVMStats";
    }

    public Integer getJVMStatsID()
    {
        return getPropertyAsInteger(JVMSTATSID);
    }

    public void setJVMStatsID(Integer jVMStatsID)
    {
        setProperty(JVMSTATSID, jVMStatsID);
    }

    /**
     * The manager node the sample is of (its ManagerNodeID).
     */
    public Integer getManagerUniqueNodeID()
    {
        // Reads the same ManagerNodeID column as getManagerNodeID.
        return getPropertyAsInteger(MANAGERNODEID);
    }

    public Integer getManagerNodeID()
    {
        // Boxed Integer, since the column is nullable.
        return getPropertyAsInteger(MANAGERNODEID);
    }

    public void setManagerNodeID(Integer managerNodeID)
    {
        setProperty(MANAGERNODEID, managerNodeID);
    }

    public Date getTime()
    {
        return getPropertyAsDate(TIME);
    }

    public void setTime(Date time)
    {
        setProperty(TIME, time);
    }

    public Long getUptime()
    {
        // A boxed Long, which can be null because the column is nullable; callers unboxing it must
        // handle that.
        return getPropertyAsLong(UPTIME);
    }

    public void setUptime(Long uptime)
    {
        setProperty(UPTIME, uptime);
    }

    public Integer getCPUUsage()
    {
        // Read as an Integer, like the percentage and thread columns.
        return getPropertyAsInteger(CPUUSAGE);
    }

    public void setCPUUsage(Integer cPUUsage)
    {
        setProperty(CPUUSAGE, cPUUsage);
    }

    public Long getHeapSize()
    {
        return getPropertyAsLong(HEAPSIZE);
    }

    public void setHeapSize(Long heapSize)
    {
        setProperty(HEAPSIZE, heapSize);
    }

    public Long getHeapUsed()
    {
        return getPropertyAsLong(HEAPUSED);
    }

    public void setHeapUsed(Long heapUsed)
    {
        setProperty(HEAPUSED, heapUsed);
    }

    public Long getNonHeapSize()
    {
        return getPropertyAsLong(NONHEAPSIZE);
    }

    public void setNonHeapSize(Long nonHeapSize)
    {
        setProperty(NONHEAPSIZE, nonHeapSize);
    }

    public Long getNonHeapUsed()
    {
        return getPropertyAsLong(NONHEAPUSED);
    }

    public void setNonHeapUsed(Long nonHeapUsed)
    {
        setProperty(NONHEAPUSED, nonHeapUsed);
    }

    public Long getNativeMemoryUsed()
    {
        return getPropertyAsLong(NATIVEMEMORYUSED);
    }

    public void setNativeMemoryUsed(Long nativeMemoryUsed)
    {
        setProperty(NATIVEMEMORYUSED, nativeMemoryUsed);
    }

    public Integer getNativeMemoryPercentUsed()
    {
        // An INTEGER column, so it holds whole numbers only.
        return getPropertyAsInteger(NATIVEMEMORYPERCENTUSED);
    }

    public void setNativeMemoryPercentUsed(Integer nativeMemoryPercentUsed)
    {
        setProperty(NATIVEMEMORYPERCENTUSED, nativeMemoryPercentUsed);
    }

    public Integer getLiveThreads()
    {
        return getPropertyAsInteger(LIVETHREADS);
    }

    public void setLiveThreads(Integer liveThreads)
    {
        setProperty(LIVETHREADS, liveThreads);
    }

    public Integer getDaemonThreads()
    {
        return getPropertyAsInteger(DAEMONTHREADS);
    }

    public void setDaemonThreads(Integer daemonThreads)
    {
        setProperty(DAEMONTHREADS, daemonThreads);
    }

    public Integer getPeakThreads()
    {
        return getPropertyAsInteger(PEAKTHREADS);
    }

    public void setPeakThreads(Integer peakThreads)
    {
        setProperty(PEAKTHREADS, peakThreads);
    }

    public Long getThreadsStarted()
    {
        return getPropertyAsLong(THREADSSTARTED);
    }

    public void setThreadsStarted(Long threadsStarted)
    {
        setProperty(THREADSSTARTED, threadsStarted);
    }

    public Long getGCCount()
    {
        return getPropertyAsLong(GCCOUNT);
    }

    public void setGCCount(Long gCCount)
    {
        setProperty(GCCOUNT, gCCount);
    }

    public Long getGCTime()
    {
        return getPropertyAsLong(GCTIME);
    }

    public void setGCTime(Long gCTime)
    {
        setProperty(GCTIME, gCTime);
    }


    /**
     * Not a schema column, so it is never saved or loaded; it lives only on this object until set.
     */
    private Integer summaryNativeCPUAverageUsage;

    /**
     * The average CPU use (percent) over the samples summarized with this one, or its own.
     */
    public Integer getSummaryNativeCPUAverageUsage()
    {
        // Falls back to the sample's own CPUUsage when no average is set: a sample with CPUUsage
        // 40 reports 40, and after setSummaryNativeCPUAverageUsage(25) it reports 25.
        return summaryNativeCPUAverageUsage == null ? getCPUUsage() : summaryNativeCPUAverageUsage;
    }

    public void setSummaryNativeCPUAverageUsage(Integer average)
    {
        // Passing null restores the fallback to getCPUUsage.
        this.summaryNativeCPUAverageUsage = average;
    }
}
