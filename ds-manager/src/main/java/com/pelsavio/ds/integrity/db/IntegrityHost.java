package com.pelsavio.ds.integrity.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.general.AgentCapability;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Integrity monitoring extension of a Host, stored as one row of integrityhosts. The host foreign
 * key column is marked unique in the schema, so each host has at most one row. It holds the scan
 * and rebuild-baseline request states, the last agent ids seen and the completion times.
 */
public class IntegrityHost extends HostExtension {

    /**
     * @constant This is the state the IntegrityHost is in when they are in no state.
     * <p>
     *
     * This is the state they start in.
     */
    public static final int INTEGRITY_SCAN_STATE_NEUTRAL = 0;

    /**
     * @constant This is the state the IntegrityHost is in once they request an unscheduled scan.
     * <p>
     *
     * This is the state they should go to once they request
     * a scan that they want kicked off "right away," as opposed to on
     * their periodic timer.
     */
    public static final int INTEGRITY_SCAN_STATE_REQUESTED_USER = 1;

    /**
     * @constant This is the state the IntegrityHost is in while they are scanning.
     * <p>
     *
     * This is the state they should go to while they are doing a scan.
     */
    public static final int INTEGRITY_SCAN_STATE_IN_PROGRESS = 2;

    /**
     * @constant This is the state the IntegrityHost is in once they have a scan that is queued as scheduled.
     * <p>
     *
     * This is the state they should go to once they have a scan
     * that was requested by the system as part of the periodic scan timer.
     */
    public static final int INTEGRITY_SCAN_STATE_REQUESTED_SCHEDULE = 3;

    /**
     * @constant This is the state the IntegrityHost is in once they have a request to scan in the database queue.
     * <p>
     *
     * This is the state they should go to when they are
     * waiting for the request to be picked up.
     */
    public static final int INTEGRITY_SCAN_STATE_ENQUEUED = 4;

    /**
     * @constant This is the state the IntegrityHost is in once they are paused for a scan.
     */
    public static final int INTEGRITY_SCAN_STATE_PAUSED = 5;

    /**
     * @constant this is the default integrity scan state.
     */
    public static final int INTEGRITY_SCAN_STATE_DEFAULT = INTEGRITY_SCAN_STATE_NEUTRAL;

    /**
     * @constant This is the state the IntegrityHost is in when they are in no state.
     * <p>
     *
     * This is the state they start in.
     */
    public static final int REBUILD_BASELINE_STATE_NEUTRAL = 0;

    /**
     * @constant This is the state the IntegrityHost is in once they request an unscheduled rebuild baseline.
     * <p>
     *
     * This is the state they should go to once they request
     * a rebuild baseline that they want kicked off "right away," as opposed to on
     * their periodic timer.
     */
    public static final int REBUILD_BASELINE_STATE_REQUESTED_USER = 1;

    /**
     * @constant This is the state the IntegrityHost is in while they are executing a rebuild baseline.
     * <p>
     *
     * This is the state they should go to while they are doing a rebuild baseline.
     */
    public static final int REBUILD_BASELINE_STATE_IN_PROGRESS = 2;

    /**
     * @constant This is the state the IntegrityHost is in once they have a rebuild baseline that is queued as scheduled.
     * <p>
     *
     * This is the state they should go to once they have a rebuild baseline
     * that was requested by the system as part of the periodic scan timer.
     */
    public static final int REBUILD_BASELINE_STATE_REQUESTED_SCHEDULE = 3;

    /**
     * @constant This is the state the IntegrityHost is in once they have a rebuild baseline request in the database queue.
     * <p>
     *
     * This is the state they should go to when they are
     * waiting for the request to be picked up.
     */
    public static final int REBUILD_BASELINE_STATE_ENQUEUED = 4;

    /**
     * @constant This is the state the IntegrityHost is in once they are paused for a rebuild baseline.
     */
    public static final int REBUILD_BASELINE_STATE_PAUSED = 5;

    /**
     * @constant this is the default integrity rebuild baseline state.
     */
    public static final int REBUILD_BASELINE_STATE_DEFAULT = REBUILD_BASELINE_STATE_NEUTRAL;

    /**
     * The same table name is used by IntegrityHostPeer for its selects and updates, so the schema
     * and the peer depend on this one constant.
     */
    public static final String TABLE_NAME = "integrityhosts";

    public static final String INTEGRITYHOSTID = "IntegrityHostID";
    public static final SchemaColumn<Integer> INTEGRITYHOSTID_COLUMN = new SchemaColumn<Integer>(INTEGRITYHOSTID);

    public static final String SYSTEMINTEGRITYSTATE = "SystemIntegrityState";
    /**
     * Defaults to -1, which getEffectiveSystemIntegrityState treats as "no setting on this host"
     * and resolves through the security profile chain instead.
     */
    public static final SchemaColumn<Integer> SYSTEMINTEGRITYSTATE_COLUMN = new SchemaColumn<Integer>(SYSTEMINTEGRITYSTATE, Types.INTEGER, -1, false);

    public static final String INTEGRITYSCANSTATE = "IntegrityScanState";
    /**
     * Both request states start at NEUTRAL (0). canScanForChanges and canRebuildBaseline only
     * allow a new request while the state is NEUTRAL.
     */
    public static final SchemaColumn<Integer> INTEGRITYSCANSTATE_COLUMN = new SchemaColumn<Integer>(INTEGRITYSCANSTATE, Types.INTEGER, INTEGRITY_SCAN_STATE_DEFAULT, false);

    public static final String REBUILDBASELINESTATE = "RebuildBaselineState";
    public static final SchemaColumn<Integer> REBUILDBASELINESTATE_COLUMN = new SchemaColumn<Integer>(REBUILDBASELINESTATE, Types.INTEGER, REBUILD_BASELINE_STATE_DEFAULT, false);

    public static final String LASTAGENTENTITYID = "LastAgentEntityID";
    /**
     * Nullable with no default, so a row may hold no value here. The getter returns a boxed Long
     * for that reason.
     */
    public static final SchemaColumn<Long> LASTAGENTENTITYID_COLUMN = new SchemaColumn<Long>(LASTAGENTENTITYID, Types.BIGINT, null, true);

    public static final String LASTINTEGRITYLOGFETCH = "LastIntegrityLogFetch";
    public static final SchemaColumn<Date> LASTINTEGRITYLOGFETCH_COLUMN = new SchemaColumn<Date>(LASTINTEGRITYLOGFETCH, Types.TIMESTAMP, null, true);

    public static final String LASTINTEGRITYSCANCOMPLETE = "LastIntegrityScanComplete";
    public static final SchemaColumn<Date> LASTINTEGRITYSCANCOMPLETE_COLUMN = new SchemaColumn<Date>(LASTINTEGRITYSCANCOMPLETE, Types.TIMESTAMP, null, true);

    public static final String LASTFULLBASELINECOMPLETE = "LastFullBaselineComplete";
    public static final SchemaColumn<Date> LASTFULLBASELINECOMPLETE_COLUMN = new SchemaColumn<Date>(LASTFULLBASELINECOMPLETE, Types.TIMESTAMP, null, true);

    public static final String LASTAGENTINTEGRITYEVENTID = "LastAgentIntegrityEventID";
    public static final SchemaColumn<Long> LASTAGENTINTEGRITYEVENTID_COLUMN = new SchemaColumn<Long>(LASTAGENTINTEGRITYEVENTID, Types.BIGINT, null, true);

    public static String BEGANSUPPORTINGVIEWABLEBASELINE = "BeganSupportingViewableBaseline";
    public static final SchemaColumn<Date> BEGANSUPPORTINGVIEWABLEBASELINE_COLUMN =
        new SchemaColumn<Date>(BEGANSUPPORTINGVIEWABLEBASELINE, Types.TIMESTAMP, null, true);

    public static final String LOCALINTEGRITYDATABASEGUID = "LocalIntegrityDatabaseGUID";
    /**
     * Not nullable and limited to 254 characters by the column definition.
     */
    public static final SchemaColumn<String> LOCALINTEGRITYDATABASEGUID_COLUMN =
        new SchemaColumn<String>(LOCALINTEGRITYDATABASEGUID, Types.VARCHAR, "", false, 254);

    /**
     * Built once when the class loads. getSchemaTable rebuilds it only if it is null, while
     * reinitialize always rebuilds it.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize() {
        initSchemaTable();
    }

    /**
     * The host foreign key column is read from DatabaseManager each time this runs, so
     * reinitialize picks up its current definition. Marking it unique is what lets
     * IntegrityHostPeer.retrieveByHostID expect a single row.
     */
    private static void initSchemaTable() {
        schemaTable =
            new SchemaTable(TABLE_NAME,
                new SchemaColumn[] {
                INTEGRITYHOSTID_COLUMN,
                DatabaseManager.getHostForeignKeyColumn().uniqueKey(),
                SYSTEMINTEGRITYSTATE_COLUMN,
                INTEGRITYSCANSTATE_COLUMN,
                REBUILDBASELINESTATE_COLUMN,
                LASTAGENTENTITYID_COLUMN,
                LASTINTEGRITYLOGFETCH_COLUMN,
                LASTINTEGRITYSCANCOMPLETE_COLUMN,
                LASTFULLBASELINECOMPLETE_COLUMN,
                LASTAGENTINTEGRITYEVENTID_COLUMN,
                LOCALINTEGRITYDATABASEGUID_COLUMN,
                BEGANSUPPORTINGVIEWABLEBASELINE_COLUMN
            }
            );
    }

    public IntegrityHost() {
        friendlyNameResourceKey = "all.databaseObjectNames.integrityHost";
    }

    /**
     * Despite the name, this reads the IntegrityHostID column, which is this row's own id, not the
     * HostID link.
     */
    public Integer getNetworkHostID() {
        return getPropertyAsInteger(INTEGRITYHOSTID);
    }

    public void setNetworkHostID(Integer networkHostID) {
        setProperty(INTEGRITYHOSTID, networkHostID);
    }

    /**
     * Reads the host link by the literal column name "HostID", the same name IntegrityHostPeer
     * filters on.
     */
    public Integer getHostID() {
        return getPropertyAsInteger("HostID");
    }

    public void setHostID(Integer hostID) {
        setProperty("HostID", hostID);
    }

    /**
     * Returns the raw column value, which may be -1 for "unset". Use
     * getEffectiveSystemIntegrityState for the value that actually applies.
     */
    public int getSystemIntegrityState() {
        return getPropertyAsInteger(SYSTEMINTEGRITYSTATE);
    }

    public void setSystemIntegrityState(int systemIntegrityState) {
        setProperty(SYSTEMINTEGRITYSTATE, systemIntegrityState);
    }

    public int getIntegrityScanState() {
        return getPropertyAsInteger(INTEGRITYSCANSTATE);
    }

    public void setIntegrityScanState(int integrityScanState) {
        setProperty(INTEGRITYSCANSTATE, integrityScanState);
    }

    /**
     * Sets the integrity scan state only if the given one is different than the current one
     * , else it doesn't do anything
     * @param integrityScanState
     */
    public void setIntegrityScanStateIfDifferent(int integrityScanState) {
        // setIntegrityScanState is only called when the value actually changes; a call with the
        // current value leaves the object untouched.
        if (getIntegrityScanState() != integrityScanState) {
            setIntegrityScanState(integrityScanState);
        }
    }

    public int getRebuildBaselineState() {
        return getPropertyAsInteger(REBUILDBASELINESTATE);
    }

    public void setRebuildBaselineState(int rebuildBaselineState) {
        setProperty(REBUILDBASELINESTATE, rebuildBaselineState);
    }

    /**
     * Sets the rebuild baseline state only if the given one is different than the current one
     * , else it doesn't do anything
     * @param rebuildBaselineState
     */
    public void setRebuildBaselineStateIfDifferent(int rebuildBaselineState) {
        if (getRebuildBaselineState() != rebuildBaselineState) {
            setRebuildBaselineState(rebuildBaselineState);
        }
    }

    public Long getLastAgentEntityID() {
        return getPropertyAsLong(LASTAGENTENTITYID);
    }

    public void setLastAgentEntityID(long entityID) {
        setProperty(LASTAGENTENTITYID, entityID);
    }

    /**
     * The boxed overload lets callers pass null and clear the column, which the long overload
     * cannot.
     */
    public void setLastAgentEntityID(Long entityID) {
        setProperty(LASTAGENTENTITYID, entityID);
    }

    public Date getLastIntegrityLogFetch() {
        return getPropertyAsDate(LASTINTEGRITYLOGFETCH);
    }

    public void setLastIntegrityLogFetch(Date date) {
        setProperty(LASTINTEGRITYLOGFETCH, date);
    }

    public Date getLastIntegrityScanComplete() {
        return getPropertyAsDate(LASTINTEGRITYSCANCOMPLETE);
    }

    public void setLastIntegrityScanComplete(Date date) {
        setProperty(LASTINTEGRITYSCANCOMPLETE, date);
    }

    public Date getLastFullBaselineComplete() {
        return getPropertyAsDate(LASTFULLBASELINECOMPLETE);
    }

    public void setLastFullBaselineComplete(Date date) {
        setProperty(LASTFULLBASELINECOMPLETE, date);
    }

    public Long getLastAgentIntegrityEventID() {
        return getPropertyAsLong(LASTAGENTINTEGRITYEVENTID);
    }

    public void setLastAgentIntegrityEventID(long eventID) {
        setProperty(LASTAGENTINTEGRITYEVENTID, eventID);
    }

    public void setLastAgentIntegrityEventID(Long eventID) {
        setProperty(LASTAGENTINTEGRITYEVENTID, eventID);
    }

    public String getLocalIntegrityDatabaseGUID() {
        return getPropertyAsString(LOCALINTEGRITYDATABASEGUID);
    }

    public void setLocalIntegrityDatabaseGUID(String guid) {
        setProperty(LOCALINTEGRITYDATABASEGUID, guid);
    }

    public Date getBeganSupportingViewableBaseline() {
        return getPropertyAsDate(BEGANSUPPORTINGVIEWABLEBASELINE);
    }

    public void setBeganSupportingViewableBaseline(Date date) {
        setProperty(BEGANSUPPORTINGVIEWABLEBASELINE, date);
    }

    /**
     * reset all the props to new state
     */
    public void setPropertiesToNew() {
        // Resets only the request states and the completion dates. System integrity state, last
        // agent ids, log fetch time and database GUID are kept.
        setIntegrityScanState(INTEGRITY_SCAN_STATE_NEUTRAL);
        setRebuildBaselineState(REBUILD_BASELINE_STATE_NEUTRAL);
        setLastIntegrityScanComplete(null);
        setLastFullBaselineComplete(null);
        setBeganSupportingViewableBaseline(null);
    }

    /**
     * Returns the effective SystemIntegrityState for a host.  The host's own setting is used
     * unless it is unset (-1), in which case the integrity security profile chain that is
     * passed in decides.
     *
     * @param integritySecurityProfileChain - list of security profiles, typically retrieved by Host.getSecurityProfileChain(tnSession)
     * @param capabilityMap - may be null, then the host's cached capability map is used
     * @param context
     * @return the effective System Integrity State, or 2 if integrity monitoring is not licensed.
     * @throws SQLException
     */
    public int getEffectiveSystemIntegrityState(List<IntegritySecurityProfile> integritySecurityProfileChain,
        Host.CapabilityMap capabilityMap, ILimitedContext context) throws SQLException {
        // Without the IM licence this returns 2 immediately, before the host value or the profile
        // chain is read.
        if (!ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, context)) {
            return 2;
        }
        int retVal = 2;

        // get the effective SystemIntegrityState for my Host inclusive of all the profiles that contain it
        if (getSystemIntegrityState() == -1) {
            // The profile chain is consulted only when the host's own value is -1. Any other
            // stored value is used as it is.
            retVal = IntegritySecurityProfile.getEffectiveSystemIntegrityState(integritySecurityProfileChain, context);
        } else {
            retVal = getSystemIntegrityState();
        }

        // If Capability Map doesn't have Real-Time, forbidding retVal from being a 0
        if (!canIMSupportRT(capabilityMap, context) && retVal == 0) {
            // This applies to either source, so an explicit host setting of 0 also becomes 1.
            // Examples: host 0 with no IM_RT gives 1; host 0 with IM_RT gives 0; host 2 gives 2
            // either way.
            retVal = 1;
        }

        return retVal;
    }
    /**
     * populates various last timestamp summary fields used for display on the host;
     * must be invoked from a thread safe and transaction safe context
     * @param rm
     * @param session
     */
    public void populateIntegrityMonitoringLastTimestampSummaryFields(ResourceManager rm, TNSession session) {
        Locale locale = rm.getLocale();
        // The localized N/A text is passed alongside every date that is stored below.
        String naText = PlatformResources.NA.getString(locale);
        Host.MultiDate summaryLastIntegrityScanComplete = new Host.MultiDate();
        summaryLastIntegrityScanComplete.set(session, getLastIntegrityScanComplete(), naText);
        host.addSummaryProperty(IntegrityPluginConstants.NAMESPACE, "summaryLastIMScanComplete",
            summaryLastIntegrityScanComplete);
        Host.MultiDate summaryLastFullBaselineComplete = new Host.MultiDate();
        summaryLastFullBaselineComplete.set(session, getLastFullBaselineComplete(), naText);
        host.addSummaryProperty(IntegrityPluginConstants.NAMESPACE, "summaryLastFullBaselineComplete",
            summaryLastFullBaselineComplete);

        // The child's own summary fields are populated first, through the recursive call, and then
        // merged with this host's. The child getters read what that call stored, so the order must
        // stay.
        Host childHost = host.getCachedChildHost(session);
        Host.MultiDate summaryMergedLastIntegrityScanComplete = null;
        Host.MultiDate summaryMergedLastFullBaselineComplete = null;
        if (childHost != null) {
            IntegrityHost childIntegrityHost =
                (IntegrityHost) childHost.getExtension(IntegrityPluginConstants.NAMESPACE);

            // This must run before the getters below, because they cast whatever summary property
            // is currently stored on the child.
            childIntegrityHost.populateIntegrityMonitoringLastTimestampSummaryFields(rm, session);

            summaryMergedLastIntegrityScanComplete =
                new Host.MultiDate(summaryLastIntegrityScanComplete,
                    childIntegrityHost.getSummaryLastIntegrityScanComplete(), session);
            summaryMergedLastFullBaselineComplete =
                new Host.MultiDate(summaryLastFullBaselineComplete,
                    childIntegrityHost.getSummaryLastFullBaselineComplete(), session);
        } else {
            // With no child, the merged properties are the very same MultiDate objects as the
            // unmerged ones.
            summaryMergedLastIntegrityScanComplete = summaryLastIntegrityScanComplete;
            summaryMergedLastFullBaselineComplete = summaryLastFullBaselineComplete;
        }
        host.addSummaryProperty(IntegrityPluginConstants.NAMESPACE, "summaryMergedLastIMScanComplete",
            summaryMergedLastIntegrityScanComplete);
        host.addSummaryProperty(IntegrityPluginConstants.NAMESPACE, "summaryMergedLastFullBaselineComplete",
            summaryMergedLastFullBaselineComplete);
    }

    /**
     * returns the summary last integrity scan complete date of this host
     * @return
     */
    public Host.MultiDate getSummaryLastIntegrityScanComplete() {
        // Reads the value stored by populateIntegrityMonitoringLastTimestampSummaryFields, so that
        // method must have run for this host first.
        return (Host.MultiDate) host.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(),
            "summaryLastIMScanComplete");
    }
    /**
     * returns the merged last integrity scan complete date of this host and its child host, if any
     * @return
     */
    public String getSummaryMergedLastIntegrityScanComplete() {
        // Returns the stored merged value converted with toString, so populate must have run for
        // this host first.
        return host.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(),
            "summaryMergedLastIMScanComplete").toString();
    }
    /**
     * returns the summary last full baseline complete date of this host
     * @return
     */
    public Host.MultiDate getSummaryLastFullBaselineComplete() {
        return (Host.MultiDate) host.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(),
            "summaryLastFullBaselineComplete");
    }
    /**
     * returns the merged last full baseline complete date of this host and its child host, if any
     * @return
     */
    public String getSummaryMergedLastFullBaselineComplete() {
        return host.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(),
            "summaryMergedLastFullBaselineComplete").toString();
    }
    /**
     * returns whether the host has been requested to do a scan, by the user or by the schedule
     * @return
     */
    public boolean getRequiresIntegrityScan() {
        // ENQUEUED, IN_PROGRESS and PAUSED all return false; only the two REQUESTED states count.
        int state = getIntegrityScanState();
        return ((state == INTEGRITY_SCAN_STATE_REQUESTED_SCHEDULE) || (state == INTEGRITY_SCAN_STATE_REQUESTED_USER));
    }
    /**
     * returns whether the host has been requested to do a rebuild baseline, by the user or by the schedule
     * @return
     */
    public boolean getRequiresRebuildBaseline() {
        int state = getRebuildBaselineState();
        return ((state == REBUILD_BASELINE_STATE_REQUESTED_SCHEDULE) ||
            (state == REBUILD_BASELINE_STATE_REQUESTED_USER));
    }
    /**
     *
     * @decription
     * returns true if the host's cached capability map has AgentCapability.IM_RT included in it
     * @param session - the TNSession
     * @return boolean
     */
    public boolean canIMSupportRT(TNSession session) {
        // Always uses the host's cached capability map, never a passed one.
        return host.getCapabilityMapCached(session).hasCapability(AgentCapability.IM_RT);
    }

    /**
     *
     * @decription
     * returns true if the passed CapabilityMap, or the host's cached capability map when none is passed, has AgentCapability.IM_RT included in it
     * @param capabilityMap - CapabilityMap
     * @param context
     * @return boolean
     */
    private boolean canIMSupportRT(Host.CapabilityMap capabilityMap, ILimitedContext context) {
        // A null map falls back to the host's cached capability map for the given context.
        if (capabilityMap == null)
            return host.getCapabilityMapCached(context).hasCapability(AgentCapability.IM_RT);

        return capabilityMap.hasCapability(AgentCapability.IM_RT);
    }

    /** Tells whether the IM for this host can be requested to scan */
    public boolean canScanForChanges(ILimitedContext context) {
        // The state and lock checks apply to this host and veto everything, even a child that
        // could scan. After that, a child that can scan makes the answer true without checking
        // this host's activation, capabilities or visibility. The recursion ends at a host with no
        // cached child.
        int state = getIntegrityScanState();
        if (state != INTEGRITY_SCAN_STATE_NEUTRAL) {
            return false;
        }

        if (host.getLocked()) {
            return false;
        }

        Host childHost = host.getCachedChildHost(context);
        if (childHost != null) {
            IntegrityHost childIntegrityHost =
                (IntegrityHost) childHost.getExtension(IntegrityPluginConstants.NAMESPACE);
            // may already be a child (no need to check parent's status)
            if (childIntegrityHost.canScanForChanges(context))
                return true;
        }

        // These remaining checks decide only for a host whose child, if any, cannot scan.
        if (!host.isAgentActivated()) {
            return false;
        }

        if (!host.getCapabilityMapCached(context).can(IntegrityPluginConstants.IM)) {
            return false;
        }

        if (!ManagerGlobals.isVisible(IntegrityPluginConstants.IM, context)) {
            return false;
        }

        return true;
    }
    /**
     * Tells whether the IM for this host can be requested to rebuild its baseline
     * @param context
     * @return
     */
    public boolean canRebuildBaseline(ILimitedContext context) {
        // Same order as canScanForChanges. Own state and lock veto first, then a child that can
        // rebuild wins, then this host's own agent, capability and visibility checks.
        int state = getRebuildBaselineState();
        if (state != REBUILD_BASELINE_STATE_NEUTRAL) {
            return false;
        }

        if (host.getLocked()) {
            return false;
        }

        Host childHost = host.getCachedChildHost(context);
        if (childHost != null) {
            IntegrityHost childIntegrityHost =
                (IntegrityHost) childHost.getExtension(IntegrityPluginConstants.NAMESPACE);
            // may already be a child (no need to check parent's status)
            if (childIntegrityHost.canRebuildBaseline(context))
                return true;
        }

        if (!host.isAgentActivated()) {
            return false;
        }
        if (!host.getCapabilityMapCached(context).can(IntegrityPluginConstants.IM)) {
            return false;
        }
        if (!ManagerGlobals.isVisible(IntegrityPluginConstants.IM, context)) {
            return false;
        }
        return true;
    }

}
