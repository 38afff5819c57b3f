/*
 * Maps one row of the managernodes table to a persistent object: each static SchemaColumn names a
 * column with its SQL type and default, and one static SchemaTable built from them is shared by
 * every instance. Getters and setters go through the inherited getProperty and setProperty, keyed
 * by those column constants, so no instance field holds column data. Some getters turn null into 0
 * or false, and getName falls back to the host name. isOffline derives liveness from the shutdown
 * date and last activity time against a five-minute threshold, and getIcon and
 * populateSummaryFields both build on it. The summary status is a plain field, not a column, and
 * is set only when populateSummaryFields runs.
 */
package com.dranotix.manager.core.db;

import com.pelsavio.ds.platform.objects.alerts.IManagerNode;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;

import java.util.Date;

/**
 * A manager node (a server running the manager) of the installation, in the primary tenant's
 * database: where it listens, what it runs on, its resources as it last reported them, and when it
 * was last active. A node is offline when it shut down or has not been active for a while.
 */
public class ManagerNode extends T0PersistentObject implements IManagerNode
{
    /**
     * Table name passed to the SchemaTable built in initSchemaTable; a column constant below
     * becomes part of that table only through the array listed there.
     */
    public static final String TABLE_NAME = "managernodes";
    /**
     * Declared with only its name, unlike the other columns, so its type, default and size come
     * from the one-argument SchemaColumn constructor.
     */
    public static final SchemaColumn<Integer> MANAGERNODEID = new SchemaColumn<Integer>("ManagerNodeID");
    /**
     * Flagged with uniqueKey(), so the GUID, not just the numeric ID, carries a unique-key marking
     * in the schema.
     */
    public static final SchemaColumn<String> MANAGERNODEGUID = new SchemaColumn<String>("ManagerNodeGUID", Types.VARCHAR, "", false, 254).uniqueKey();
    /**
     * Flagged with naming(); getName reads this column but replaces a null or empty value with the
     * host name.
     */
    public static final SchemaColumn<String> NAME = new SchemaColumn<String>("Name", Types.VARCHAR, "", false, 254).naming();
    public static final SchemaColumn<String> DESCRIPTION = new SchemaColumn<String>("Description", Types.VARCHAR, "", false, 2000);
    public static final SchemaColumn<String> MANAGERHOSTNAME = new SchemaColumn<String>("ManagerHostname", Types.VARCHAR, "", false, 254);
    /**
     * The column default is 4119, yet getManagerPort returns 0, not 4119, when the stored value is
     * null.
     */
    public static final SchemaColumn<Integer> MANAGERPORT = new SchemaColumn<Integer>("ManagerPort", Types.INTEGER, 4119, false);
    /**
     * Default 4120, with the same null-to-0 rule in getHeartbeatPort.
     */
    public static final SchemaColumn<Integer> HEARTBEATPORT = new SchemaColumn<Integer>("HeartbeatPort", Types.INTEGER, 4120, false);
    public static final SchemaColumn<String> MANAGERURL = new SchemaColumn<String>("ManagerURL", Types.VARCHAR, "", false, 1000);
    public static final SchemaColumn<String> ALTERNATEURL = new SchemaColumn<String>("AlternateURL", Types.VARCHAR, "", false, 1000);
    public static final SchemaColumn<String> VERSION = new SchemaColumn<String>("Version", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> PLATFORM = new SchemaColumn<String>("Platform", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> SYSTEMARCHITECTURE = new SchemaColumn<String>("SystemArchitecture", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> JAVAVERSION = new SchemaColumn<String>("JavaVersion", Types.VARCHAR, "", false, 254);
    /**
     * The resource columns from here to FREEDISK default to null, so they stay null until set, and
     * their getters return the boxed value unchanged.
     */
    public static final SchemaColumn<Integer> PROCESSORS = new SchemaColumn<Integer>("Processors", Types.INTEGER, null, true);
    public static final SchemaColumn<Long> TOTALMEMORY = new SchemaColumn<Long>("TotalMemory", Types.BIGINT, null, true);
    public static final SchemaColumn<Long> MAXMEMORY = new SchemaColumn<Long>("MaxMemory", Types.BIGINT, null, true);
    public static final SchemaColumn<Long> FREEMEMORY = new SchemaColumn<Long>("FreeMemory", Types.BIGINT, null, true);
    public static final SchemaColumn<Long> FREEDISK = new SchemaColumn<Long>("FreeDisk", Types.BIGINT, null, true);
    public static final SchemaColumn<String> FREEDISKON = new SchemaColumn<String>("FreeDiskOn", Types.VARCHAR, "", false, 254);
    /**
     * Defaults to -1 rather than null, unlike the resource figures around it; the getter returns
     * whatever is stored without mapping it.
     */
    public static final SchemaColumn<Integer> AVAILABLEDISKSPACEPERCENT = new SchemaColumn<Integer>("AvailableDiskSpacePercent", Types.INTEGER, Integer.valueOf(-1), true);
    public static final SchemaColumn<String> INSTALLDIRECTORY = new SchemaColumn<String>("InstallDirectory", Types.VARCHAR, "", false, 1000);
    /**
     * The date columns default to null; isOffline relies on SHUTDOWNDATE and LASTACTIVITYDATE
     * staying null until set.
     */
    public static final SchemaColumn<Date> CREATEDATE = new SchemaColumn<Date>("CreateDate", Types.TIMESTAMP, null, true);
    public static final SchemaColumn<Date> STARTUPDATE = new SchemaColumn<Date>("StartupDate", Types.TIMESTAMP, null, true);
    public static final SchemaColumn<Date> SHUTDOWNDATE = new SchemaColumn<Date>("ShutdownDate", Types.TIMESTAMP, null, true);
    public static final SchemaColumn<Integer> SHUTDOWNNODEID = new SchemaColumn<Integer>("ShutdownNodeID", Types.INTEGER, null, true);
    public static final SchemaColumn<Date> LASTACTIVITYDATE = new SchemaColumn<Date>("LastActivityDate", Types.TIMESTAMP, null, true);
    public static final SchemaColumn<String> LASTIPUSED = new SchemaColumn<String>("LastIPUsed", Types.VARCHAR, "", false, 254);
    /**
     * The column string and the accessor names share this spelling; changing the string changes
     * the column name the table is built with.
     */
    public static final SchemaColumn<Integer> DEPLOMENTTYPE = new SchemaColumn<Integer>("DeplomentType", Types.INTEGER, null, true);
    public static final SchemaColumn<Integer> PERFORMANCEPROFILEID = new SchemaColumn<Integer>("PerformanceProfileID", Types.INTEGER, null, true);
    /**
     * Sized with SchemaColumn.MAX_SIZE rather than a fixed length; this class treats the included
     * and excluded job lists as plain strings.
     */
    public static final SchemaColumn<String> INCLUDEDJOBS = new SchemaColumn<String>("IncludedJobs", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE);
    public static final SchemaColumn<String> EXCLUDEDJOBS = new SchemaColumn<String>("ExcludedJobs", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE);
    public static final SchemaColumn<Boolean> ASSIGNNOTENANTS = new SchemaColumn<Boolean>("AssignNoTenants", Types.BOOLEAN, false, false);
    public static final SchemaColumn<Boolean> ISDEFAULT = new SchemaColumn<Boolean>("IsDefault", Types.BOOLEAN, false, false);
    public static final SchemaColumn<Boolean> ISFIPS = new SchemaColumn<Boolean>("IsFIPS", Types.BOOLEAN, false, false);
    public static final SchemaColumn<String> ONLINEHELPVERSION = new SchemaColumn<String>("OnlineHelpVersion", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<Long> DATABASEQUERYBENCHMARK = new SchemaColumn<Long>("DatabaseQueryBenchmark", Types.BIGINT, null, true);
    public static final SchemaColumn<Long> DATABASETIMESKEW = new SchemaColumn<Long>("DatabaseTimeSkew", Types.BIGINT, null, true);
    /**
     * Default comes from PersistentObject.integer0; getFailedIntegrityLocks also maps a stored
     * null to 0.
     */
    public static final SchemaColumn<Integer> FAILEDINTEGRITYLOCKS = new SchemaColumn<Integer>("FailedIntegrityLocks", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<Boolean> FAILEDTOCONTACTGRID = new SchemaColumn<Boolean>("FailedToContactGRID", Types.BOOLEAN, false, false);
    public static final SchemaColumn<Boolean> HEARTBEATSERVLETALERT = new SchemaColumn<Boolean>("HeartbeatServletAlert", Types.BOOLEAN, false, false);
    public static final SchemaColumn<Boolean> REQUIRESRESTART = new SchemaColumn<Boolean>("RequiresRestart", Types.BOOLEAN, false, false);
    public static final SchemaColumn<String> SSLTHUMBPRINT = new SchemaColumn<String>("SSLThumbprint", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<Integer> UPGRADESTATUS = new SchemaColumn<Integer>("UpgradeStatus", Types.INTEGER, null, true);
    public static final SchemaColumn<Boolean> ONECLICKUPGRADE = new SchemaColumn<Boolean>("OneClickUpgrade", Types.BOOLEAN, false, false);
    public static final SchemaColumn<Boolean> ONECLICKUPGRADEFINALNODE = new SchemaColumn<Boolean>("OneClickUpgradeFinalNode", Types.BOOLEAN, false, false);

    /**
     * Static, so reinitialize on any one instance replaces the table that every ManagerNode
     * returns.
     */
    private static SchemaTable schemaTable;

    /**
     * Runs once when the class loads, so the table exists before any instance or static caller
     * asks for it.
     */
    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        // Delegates to the static accessor, so instances never hold a table of their own.
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        // Builds the table on demand if the field is null, so this method never returns null.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the static table from the same column constants; every instance sees the new object
     * afterwards, not just this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Column order comes from this array, not from the field declarations:
        // FAILEDINTEGRITYLOCKS is declared after DATABASETIMESKEW but listed last. A column
        // constant left out of this array is not part of the table built here.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            MANAGERNODEID, MANAGERNODEGUID, NAME, DESCRIPTION, MANAGERHOSTNAME, MANAGERPORT, HEARTBEATPORT, MANAGERURL, ALTERNATEURL, VERSION, PLATFORM, SYSTEMARCHITECTURE, JAVAVERSION, PROCESSORS, TOTALMEMORY, MAXMEMORY, FREEMEMORY, FREEDISK, FREEDISKON, AVAILABLEDISKSPACEPERCENT, INSTALLDIRECTORY, CREATEDATE, STARTUPDATE, SHUTDOWNDATE, SHUTDOWNNODEID, LASTACTIVITYDATE, LASTIPUSED, DEPLOMENTTYPE, PERFORMANCEPROFILEID, INCLUDEDJOBS, EXCLUDEDJOBS, ASSIGNNOTENANTS, ISDEFAULT, ISFIPS, ONLINEHELPVERSION, DATABASEQUERYBENCHMARK, DATABASETIMESKEW, FAILEDTOCONTACTGRID, HEARTBEATSERVLETALERT, REQUIRESRESTART, SSLTHUMBPRINT, UPGRADESTATUS, ONECLICKUPGRADE, ONECLICKUPGRADEFINALNODE, FAILEDINTEGRITYLOCKS });
    }

    public ManagerNode()
    {
        // Inherited field set to a resource key for the object's display name, not to the display
        // text itself.
        this.friendlyNameResourceKey = "all.databaseObjectNames.managerNode";
    }

    public Integer getManagerNodeID()
    {
        return getProperty(MANAGERNODEID);
    }

    public void setManagerNodeID(Integer managerNodeID)
    {
        setProperty(MANAGERNODEID, managerNodeID);
    }

    public String getManagerNodeGUID()
    {
        return getProperty(MANAGERNODEGUID);
    }

    public void setManagerNodeGUID(String managerNodeGUID)
    {
        setProperty(MANAGERNODEGUID, managerNodeGUID);
    }

    /**
     * The node's name: its host name until it is given another (the REST update names a node by
     * its host name).
     */
    public String getName()
    {
        String name = getProperty(NAME);
        // Example: NAME "" with host name "node-a" gives "node-a"; NAME "edge" gives "edge". If
        // both are null or empty, the host name value, possibly null, is returned.
        return name == null || name.isEmpty() ? getManagerHostname() : name;
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getDescription()
    {
        return getProperty(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    public String getManagerHostname()
    {
        return getProperty(MANAGERHOSTNAME);
    }

    public void setManagerHostname(String managerHostname)
    {
        setProperty(MANAGERHOSTNAME, managerHostname);
    }

    public int getManagerPort()
    {
        Integer value = getProperty(MANAGERPORT);
        // A stored null becomes 0, not the column default 4119; getManagerPortAsInteger keeps null
        // distinguishable from a real port.
        return value == null ? 0 : value;
    }

    public void setManagerPort(int managerPort)
    {
        // The int parameter is autoboxed, so this setter cannot store null.
        setProperty(MANAGERPORT, managerPort);
    }

    public int getHeartbeatPort()
    {
        Integer value = getProperty(HEARTBEATPORT);
        // Same null-to-0 rule as getManagerPort; 0 here does not stand for 4120.
        return value == null ? 0 : value;
    }

    public void setHeartbeatPort(int heartbeatPort)
    {
        setProperty(HEARTBEATPORT, heartbeatPort);
    }

    public String getManagerURL()
    {
        return getProperty(MANAGERURL);
    }

    public void setManagerURL(String managerURL)
    {
        setProperty(MANAGERURL, managerURL);
    }

    public String getAlternateURL()
    {
        return getProperty(ALTERNATEURL);
    }

    public void setAlternateURL(String alternateURL)
    {
        setProperty(ALTERNATEURL, alternateURL);
    }

    public String getVersion()
    {
        return getProperty(VERSION);
    }

    public void setVersion(String version)
    {
        setProperty(VERSION, version);
    }

    public String getPlatform()
    {
        return getProperty(PLATFORM);
    }

    public void setPlatform(String platform)
    {
        setProperty(PLATFORM, platform);
    }

    public String getSystemArchitecture()
    {
        return getProperty(SYSTEMARCHITECTURE);
    }

    public void setSystemArchitecture(String systemArchitecture)
    {
        setProperty(SYSTEMARCHITECTURE, systemArchitecture);
    }

    public String getJavaVersion()
    {
        return getProperty(JAVAVERSION);
    }

    public void setJavaVersion(String javaVersion)
    {
        setProperty(JAVAVERSION, javaVersion);
    }

    public Integer getProcessors()
    {
        return getProperty(PROCESSORS);
    }

    public void setProcessors(Integer processors)
    {
        setProperty(PROCESSORS, processors);
    }

    public Long getTotalMemory()
    {
        return getProperty(TOTALMEMORY);
    }

    public void setTotalMemory(Long totalMemory)
    {
        setProperty(TOTALMEMORY, totalMemory);
    }

    public Long getMaxMemory()
    {
        return getProperty(MAXMEMORY);
    }

    public void setMaxMemory(Long maxMemory)
    {
        setProperty(MAXMEMORY, maxMemory);
    }

    public Long getFreeMemory()
    {
        return getProperty(FREEMEMORY);
    }

    public void setFreeMemory(Long freeMemory)
    {
        setProperty(FREEMEMORY, freeMemory);
    }

    public Long getFreeDisk()
    {
        return getProperty(FREEDISK);
    }

    public void setFreeDisk(Long freeDisk)
    {
        setProperty(FREEDISK, freeDisk);
    }

    public String getFreeDiskOn()
    {
        return getProperty(FREEDISKON);
    }

    public void setFreeDiskOn(String freeDiskOn)
    {
        setProperty(FREEDISKON, freeDiskOn);
    }

    public Integer getAvailableDiskSpacePercent()
    {
        // Returns the stored Integer unchanged, including the -1 default or a null.
        return getProperty(AVAILABLEDISKSPACEPERCENT);
    }

    public void setAvailableDiskSpacePercent(Integer availableDiskSpacePercent)
    {
        setProperty(AVAILABLEDISKSPACEPERCENT, availableDiskSpacePercent);
    }

    public String getInstallDirectory()
    {
        return getProperty(INSTALLDIRECTORY);
    }

    public void setInstallDirectory(String installDirectory)
    {
        setProperty(INSTALLDIRECTORY, installDirectory);
    }

    public Date getCreateDate()
    {
        return getProperty(CREATEDATE);
    }

    public void setCreateDate(Date createDate)
    {
        setProperty(CREATEDATE, createDate);
    }

    public Date getStartupDate()
    {
        return getProperty(STARTUPDATE);
    }

    public void setStartupDate(Date startupDate)
    {
        setProperty(STARTUPDATE, startupDate);
    }

    public Date getShutdownDate()
    {
        // A non-null value here makes isOffline return true, whatever LastActivityDate holds.
        return getProperty(SHUTDOWNDATE);
    }

    public void setShutdownDate(Date shutdownDate)
    {
        setProperty(SHUTDOWNDATE, shutdownDate);
    }

    public Integer getShutdownNodeID()
    {
        return getProperty(SHUTDOWNNODEID);
    }

    public void setShutdownNodeID(Integer shutdownNodeID)
    {
        setProperty(SHUTDOWNNODEID, shutdownNodeID);
    }

    public Date getLastActivityDate()
    {
        // isOffline compares this with the current time, and treats null as offline.
        return getProperty(LASTACTIVITYDATE);
    }

    public void setLastActivityDate(Date lastActivityDate)
    {
        // Storing a recent date here keeps a node with no shutdown date counted as online for the
        // next five minutes.
        setProperty(LASTACTIVITYDATE, lastActivityDate);
    }

    public String getLastIPUsed()
    {
        return getProperty(LASTIPUSED);
    }

    public void setLastIPUsed(String lastIPUsed)
    {
        setProperty(LASTIPUSED, lastIPUsed);
    }

    /**
     * How the node was deployed (1, 2 as the marketplace plug-ins record it); null until one
     * records it.
     */
    public Integer getDeplomentType()
    {
        return getProperty(DEPLOMENTTYPE);
    }

    public void setDeplomentType(Integer deplomentType)
    {
        setProperty(DEPLOMENTTYPE, deplomentType);
    }

    public Integer getPerformanceProfileID()
    {
        return getProperty(PERFORMANCEPROFILEID);
    }

    public void setPerformanceProfileID(Integer performanceProfileID)
    {
        setProperty(PERFORMANCEPROFILEID, performanceProfileID);
    }

    public String getIncludedJobs()
    {
        return getProperty(INCLUDEDJOBS);
    }

    public void setIncludedJobs(String includedJobs)
    {
        setProperty(INCLUDEDJOBS, includedJobs);
    }

    public String getExcludedJobs()
    {
        return getProperty(EXCLUDEDJOBS);
    }

    public void setExcludedJobs(String excludedJobs)
    {
        setProperty(EXCLUDEDJOBS, excludedJobs);
    }

    public Boolean getAssignNoTenants()
    {
        return getProperty(ASSIGNNOTENANTS);
    }

    public void setAssignNoTenants(Boolean assignNoTenants)
    {
        setProperty(ASSIGNNOTENANTS, assignNoTenants);
    }

    public Boolean getIsDefault()
    {
        // Returns the boxed value; a caller that unboxes it must handle null itself, unlike
        // getFailedToContactGRID.
        return getProperty(ISDEFAULT);
    }

    public void setIsDefault(Boolean isDefault)
    {
        setProperty(ISDEFAULT, isDefault);
    }

    public Boolean getIsFIPS()
    {
        return getProperty(ISFIPS);
    }

    public void setIsFIPS(Boolean isFIPS)
    {
        setProperty(ISFIPS, isFIPS);
    }

    public String getOnlineHelpVersion()
    {
        return getProperty(ONLINEHELPVERSION);
    }

    public void setOnlineHelpVersion(String onlineHelpVersion)
    {
        setProperty(ONLINEHELPVERSION, onlineHelpVersion);
    }

    public Long getDatabaseQueryBenchmark()
    {
        return getProperty(DATABASEQUERYBENCHMARK);
    }

    public void setDatabaseQueryBenchmark(Long databaseQueryBenchmark)
    {
        setProperty(DATABASEQUERYBENCHMARK, databaseQueryBenchmark);
    }

    public Long getDatabaseTimeSkew()
    {
        return getProperty(DATABASETIMESKEW);
    }

    public void setDatabaseTimeSkew(Long databaseTimeSkew)
    {
        setProperty(DATABASETIMESKEW, databaseTimeSkew);
    }

    public boolean getFailedToContactGRID()
    {
        Boolean value = getProperty(FAILEDTOCONTACTGRID);
        // Null reads as false, so this returns a primitive even though the matching setter takes a
        // Boolean that may be null.
        return value != null && value.booleanValue();
    }

    /**
     * How many times the node could not take the integrity monitoring lock (the integrity
     * module's alert counts them).
     */
    public int getFailedIntegrityLocks()
    {
        Integer value = getProperty(FAILEDINTEGRITYLOCKS);
        // Null becomes 0, so a caller that reads, increments and writes back starts from 0: null
        // gives 0, then setFailedIntegrityLocks(1) stores Integer 1.
        return value == null ? 0 : value.intValue();
    }

    public void setFailedIntegrityLocks(int failedIntegrityLocks)
    {
        // The int parameter means this setter cannot store null.
        setProperty(FAILEDINTEGRITYLOCKS, Integer.valueOf(failedIntegrityLocks));
    }

    public void setFailedToContactGRID(Boolean failedToContactGRID)
    {
        // Accepts null, which getFailedToContactGRID then reports as false.
        setProperty(FAILEDTOCONTACTGRID, failedToContactGRID);
    }

    public Boolean getHeartbeatServletAlert()
    {
        return getProperty(HEARTBEATSERVLETALERT);
    }

    public void setHeartbeatServletAlert(Boolean heartbeatServletAlert)
    {
        setProperty(HEARTBEATSERVLETALERT, heartbeatServletAlert);
    }

    public Boolean getRequiresRestart()
    {
        // Boxed result that may be null; callers that unbox must check first.
        return getProperty(REQUIRESRESTART);
    }

    public void setRequiresRestart(Boolean requiresRestart)
    {
        setProperty(REQUIRESRESTART, requiresRestart);
    }

    public String getSSLThumbprint()
    {
        return getProperty(SSLTHUMBPRINT);
    }

    public void setSSLThumbprint(String sSLThumbprint)
    {
        setProperty(SSLTHUMBPRINT, sSLThumbprint);
    }

    public Integer getUpgradeStatus()
    {
        return getProperty(UPGRADESTATUS);
    }

    public void setUpgradeStatus(Integer upgradeStatus)
    {
        setProperty(UPGRADESTATUS, upgradeStatus);
    }

    public Boolean getOneClickUpgrade()
    {
        // isOneClickUpgrade wraps this getter with a null-to-false rule.
        return getProperty(ONECLICKUPGRADE);
    }

    public void setOneClickUpgrade(Boolean oneClickUpgrade)
    {
        setProperty(ONECLICKUPGRADE, oneClickUpgrade);
    }

    public Boolean getOneClickUpgradeFinalNode()
    {
        return getProperty(ONECLICKUPGRADEFINALNODE);
    }

    public void setOneClickUpgradeFinalNode(Boolean oneClickUpgradeFinalNode)
    {
        setProperty(ONECLICKUPGRADEFINALNODE, oneClickUpgradeFinalNode);
    }


    /** A node that was not active for this long counts as offline. */
    public static final long OFFLINE_AFTER_MILLIS = 5 * 60 * 1000L;

    /**
     * Not a SchemaColumn and not in the schema table, so it is not persisted; it stays "" until
     * populateSummaryFields runs on this instance.
     */
    private String summaryStatus = "";

    public Integer getManagerPortAsInteger()
    {
        // Returns the raw Integer, keeping null apart from 0, which getManagerPort merges.
        return getProperty(MANAGERPORT);
    }

    public Integer getHeartbeatPortAsInteger()
    {
        // Raw Integer, null kept, unlike getHeartbeatPort.
        return getProperty(HEARTBEATPORT);
    }

    public boolean isOffline()
    {
        // Shutdown is checked first: any recorded shutdown date means offline, even with a fresh
        // activity date.
        if (getShutdownDate() != null)
        {
            return true;
        }
        Date last = getLastActivityDate();
        // Strict greater-than against OFFLINE_AFTER_MILLIS (5 × 60 × 1000 = 300,000 ms): 240,000
        // ms since last activity is online, exactly 300,000 is still online, 300,001 is offline.
        // The current time comes from this JVM's System.currentTimeMillis.
        return last == null || System.currentTimeMillis() - last.getTime() > OFFLINE_AFTER_MILLIS;
    }

    public boolean isOneClickUpgrade()
    {
        Boolean value = getOneClickUpgrade();
        // Null and false both give false; unboxing happens only after the null check.
        return value != null && value;
    }

    public boolean isOneClickUpgradeFinalNode()
    {
        Boolean value = getOneClickUpgradeFinalNode();
        // Same null-to-false rule as isOneClickUpgrade.
        return value != null && value;
    }

    public String getIcon()
    {
        // Recomputed from isOffline on every call, so the icon switches to the offline asset once
        // five minutes pass, with no stored value changing.
        return new AssetPath(CoreNamespace.CNS, isOffline() ? "images/icons/manager_node_offline.svg" : "images/icons/manager_node.svg").getEffectivePath();
    }

    public String getSummaryStatus()
    {
        // Returns "" until populateSummaryFields has run; after that it holds the result of the
        // latest call.
        return summaryStatus;
    }

    /**
     * Computes the status shown: online or offline.
     */
    public void populateSummaryFields(ResourceManager rm)
    {
        // rm must be non-null. The offline check runs at call time, so a node that goes quiet
        // later keeps its online text until this is called again.
        summaryStatus = rm.getString(isOffline() ? "managerNodes.status.offline" : "managerNodes.status.online");
    }

    public String toString()
    {
        // Uses getName, so a node with an empty name prints its host name, and null when both are
        // missing.
        return getName();
    }
}
