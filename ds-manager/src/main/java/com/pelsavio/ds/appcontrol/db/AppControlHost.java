/*
 * Keeps the application-control settings and runtime status of one host as an extension row of
 * that host, with typed getters and setters over the schema columns declared below. The
 * "effective" methods combine the host's own values with a list of AppControlSecurityProfile
 * objects in chain order, and they also take the license and the whitelist mode into account. The
 * isAppControlOn checks look at the child host, agent activation, capability map, visibility, the
 * profile chain and the stored state, in that order. Inventory building, maintenance-mode toggling
 * and global ruleset sending are gated on those checks. Saving verifies the host's ruleset
 * afterwards when the whitelist mode or ruleset ID changed, and a static map shared by every
 * instance caches an on/off flag per host ID.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property values live in the inherited property map and are keyed by column name. The inherited
 * host field is the owning Host, and the on/off checks and the chain-based overloads read it.
 */
public class AppControlHost extends HostExtension
{
	/**
	 * Used only to record the SQLExceptions that the two on/off checks catch and swallow.
	 */
	private static final Log log = LogFactory.getLog(AppControlHost.class);
    //
    // InventoryState values
    //
	public static final int INVENTORY_STATE_NEUTRAL = 0;
	public static final int INVENTORY_STATE_REQUESTED_USER = 1;
	public static final int INVENTORY_STATE_REQUESTED_AGENT = 2;
	public static final int INVENTORY_STATE_IN_PROGRESS = 3;
    /**
     * These defaults feed the column defaults below, so setPropertiesToNew puts INVENTORYSTATE and
     * INVENTORYBUILDINGSTATE back to 0.
     */
    public static final int INVENTORY_STATE_DEFAULT = INVENTORY_STATE_NEUTRAL;

    //
    // InventoryBuildingState values
    //
	public static final int INVENTORY_BUILDING_STATE_NEUTRAL = 0;
	public static final int INVENTORY_BUILDING_REQUESTED_USER = 1;
	public static final int INVENTORY_BUILDING_STATE_IN_PROGRESS = 2;
    public static final int INVENTORY_BUILDING_STATE_DEFAULT = INVENTORY_BUILDING_STATE_NEUTRAL;

    // TrustedUpdateState values
	public static final int TRUSTED_UPDATE_STATE_NEUTRAL = 0;
	public static final int TRUSTED_UPDATE_STATE_ACTIVE = 1;
	/**
	 * No TrustedUpdateState constant here has the value 2. Values 3 to 5 block both
	 * canTurnOnMaintenanceModeStatus and canTurnOffMaintenanceModeStatus, because those methods
	 * accept only 0 and 1 respectively.
	 */
	public static final int TRUSTED_UPDATE_START_REQUESTED_USER = 3;
	public static final int TRUSTED_UPDATE_STOP_REQUESTED_USER = 4;
	public static final int TRUSTED_UPDATE_RESET_DURATION_REQUESTED_USER = 5;
    public static final int TRUSTED_UPDATE_STATE_DEFAULT = TRUSTED_UPDATE_STATE_NEUTRAL;

    // LockdownState values
	public static final int LOCKDOWN_STATE_NEUTRAL = 0;
	public static final int LOCKDOWN_STATE_ACTIVE = 1;
	public static final int LOCKDOWN_STATE_PENDING = 2;

	// WhitelistMode values
	public static final int WHITELIST_MODE_LOCAL_INVENTORY = 0;
	public static final int WHITELIST_MODE_SHARED = 1;

	// RulesetUpdateState values
	public static final int RULESET_UPDATE_NEUTRAL = 0;
	public static final int RULESET_UPDATE_PENDING = 1;
	public static final int RULESET_UPDATE_IN_PROGRESS = 2;
    public static final int RULESET_UPDATE_DEFAULT = RULESET_UPDATE_NEUTRAL;

	/**
	 * Maps between three forms of a driver state: the integer stored in DRIVER_STATE, the string
	 * the agent reports, and display data. In every constant listed, the error flag is true
	 * exactly when the light is RED.
	 */
	public enum DriverState {
		/**
		 * UNKNOWN is also the fallback for both forValue lookups. Its -1 is never written to the
		 * column, because setDriverState stores null for it.
		 */
		UNKNOWN(-1, "unknown", FeatureReportingObject.Light.GREEN, false),
		/**
		 * ONLINE is the only constant built with a null resource, so getResource() returns null
		 * for it and callers that render the resource must allow for that.
		 */
		ONLINE(0, "online", FeatureReportingObject.Light.GREEN, false, null),
		OFFLINE(1, "offline", FeatureReportingObject.Light.RED, true),
		INIT(2, "init", FeatureReportingObject.Light.GREEN, false),
		CRASHED(3, "crash", FeatureReportingObject.Light.RED, true),
		UNSUPPORTED(4, "unsupported", FeatureReportingObject.Light.RED, true),
		DOWNLOADING(5, "downloading", FeatureReportingObject.Light.GREEN, false),
		DOWNLOAD_FAILED(6, "downloadfailed", FeatureReportingObject.Light.RED, true),
		INSTALLING(7, "installing", FeatureReportingObject.Light.GREEN, false),
		INSTALL_FAILED(8, "installfailed", FeatureReportingObject.Light.RED, true)
		;

		private int dbValue;
		private String agentValue;
		private FeatureReportingObject.Light light;
		private Resource resource;
		private boolean errorState;

		DriverState(int dbValue, String agentValue, FeatureReportingObject.Light color, boolean errorState, Resource resource) {
			this.dbValue = dbValue;
			this.agentValue = agentValue;
			this.light = color;
			this.errorState = errorState;
			this.resource = resource;
		}

		/**
		 * Builds the resource key from the agent string, so OFFLINE gets "state.driver.offline"
		 * and CRASHED gets "state.driver.crash".
		 */
		DriverState(int dbValue, String agentValue, FeatureReportingObject.Light color, boolean errorState) {
			this (dbValue, agentValue, color,
                    errorState, new Resource(AppControlPluginConstants.NAMESPACE, "state.driver." + agentValue));
		}

		public int getDBValue() {return this.dbValue;}
		public String getAgentValue() {return this.agentValue;}
		public Resource getResource() {return this.resource;}
		public FeatureReportingObject.Light getLight() {return this.light;}
		public boolean getErrorState() {return this.errorState;}

		/**
		 * Does a linear scan over all constants. For example, 3 gives CRASHED, -1 matches UNKNOWN
		 * itself, and an unlisted value such as 42 also falls through to UNKNOWN.
		 */
		public static DriverState forValue(int dbValue) {
			for (DriverState i : DriverState.values()) {
				if (i.getDBValue() == dbValue) {
					return i;
				}
			}
			return UNKNOWN;
		}

		/**
		 * equals is called on the constant's own string, so a null argument gives UNKNOWN without
		 * throwing. The match is case-sensitive, so "Crash" gives UNKNOWN while "crash" gives
		 * CRASHED.
		 */
		public static DriverState forValue(String agentValue) {
			for (DriverState i : DriverState.values()) {
				if (i.getAgentValue().equals(agentValue)) {
					return i;
				}
			}
			return UNKNOWN;
		}

		public boolean isOnline()
		{
			return this == ONLINE;
		}
	}

	// DriftLimitState values
	public static final int DRIFT_LIMIT_STATE_NEUTRAL = 0;
	public static final int DRIFT_LIMIT_STATE_ERROR = 2;
    public static final int DRIFT_LIMIT_STATE_DEFAULT = DRIFT_LIMIT_STATE_NEUTRAL;

    // Ruleset compatibility state values
    public static final int RULESET_COMPATIBILITY_STATE_NEUTRAL = 0;
    public static final int RULESET_COMPATIBILITY_HASH_RULESET_ERROR = 1;
    public static final int RULESET_COMPATIBILITY_STATE_DEFAULT = RULESET_COMPATIBILITY_STATE_NEUTRAL;

    public static final String TABLE_NAME = "appcontrolhosts";
	/**
	 * Sets the inherited friendlyNameResourceKey; no column values are touched here.
	 */
	public AppControlHost()
    {
    	friendlyNameResourceKey = "all.databaseObjectNames.appControlHost";
    }

    /**
     * Static, so one map is shared by every instance and keyed by host ID. This class only ever
     * puts entries and never removes them.
     */
    public static HashMap<Integer, Boolean> appControlStateCache = new HashMap<Integer, Boolean>();

    // db table column definitions
    public static final SchemaColumn<Integer> APPCONTROLHOSTID = new SchemaColumn<Integer>("AppControlHostID");
    /**
     * The host foreign key comes from DatabaseManager and is marked with uniqueKey(), tying each
     * row to one host.
     */
    public static final SchemaColumn<Integer> HOSTID = DatabaseManager.getHostForeignKeyColumn().uniqueKey();
    /**
     * Its default of -1 means that a new or reset row takes its state from the security profile
     * chain in getEffectiveAppControlState.
     */
    public static final SchemaColumn<Integer> APPCONTROLSTATE = new SchemaColumn<Integer>("AppControlState", Types.INTEGER, Integer.valueOf(-1), false);
    public static final SchemaColumn<Integer> LASTAPPCONTROLEVENTID = new SchemaColumn<Integer>("LastAppControlEventID", Types.INTEGER, null, true);
    public static final SchemaColumn<Date> LASTAPPCONTROLEVENTFETCH = new SchemaColumn<Date>("LastAppControlEventFetch", Types.TIMESTAMP, null, true);
    /**
     * Defaults to the empty string with a length of 254; the setter stores the value through
     * setStringPropertyNoTrim rather than setProperty.
     */
    public static final SchemaColumn<String> LOCALAPPCONTROLDATABASEGUID = new SchemaColumn<String>("LocalAppControlDatabaseGUID", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<Integer> INVENTORYSTATE = new SchemaColumn<Integer>("InventoryState", Types.INTEGER, Integer.valueOf(INVENTORY_STATE_DEFAULT), false);
    public static final SchemaColumn<Integer> INVENTORYBUILDINGSTATE = new SchemaColumn<Integer>("InventoryBuildingState", Types.INTEGER, Integer.valueOf(INVENTORY_BUILDING_STATE_DEFAULT), false);
    /**
     * The getter unboxes with longValue(), so a null stored value would throw a
     * NullPointerException.
     */
    public static final SchemaColumn<Long> LASTAGENTINVENTORYITEMID = new SchemaColumn<Long>("LastAgentInventoryItemID", Types.BIGINT, Long.valueOf(0), false);
    public static final SchemaColumn<Boolean> MOREINVENTORYITEMS = new SchemaColumn<Boolean>("MoreInventoryItems", Types.BOOLEAN, Boolean.FALSE, false);
    public static final SchemaColumn<Long> RULESETID = new SchemaColumn<Long>("RulesetID", Types.BIGINT, null, true);
    /**
     * RULESETID, LOCKDOWN and most columns from here on default to null, so setPropertiesToNew
     * clears them. Only the lockdown-state, trusted-update-state and drift-limit getters map null
     * to a number.
     */
    public static final SchemaColumn<Boolean> LOCKDOWN = new SchemaColumn<Boolean>("Lockdown", Types.BOOLEAN, null, true);
    public static final SchemaColumn<Integer> LOCKDOWN_STATE = new SchemaColumn<Integer>("LockdownState", Types.INTEGER, null, true);
    public static final SchemaColumn<Integer> TRUSTED_UPDATE_STATE = new SchemaColumn<Integer>("TrustedUpdateState", Types.INTEGER, null, true);
    public static final SchemaColumn<Long> TRUSTED_UPDATE_START_TIME = new SchemaColumn<Long>("TrustedUpdateStartTime", Types.BIGINT, null, true);
    public static final SchemaColumn<Long> TRUSTED_UPDATE_END_TIME = new SchemaColumn<Long>("TrustedUpdateEndTime", Types.BIGINT, null, true);
    public static final SchemaColumn<Integer> TRUSTED_UPDATE_DURATION = new SchemaColumn<Integer>("TrustedUpdateDuration", Types.INTEGER, null, true);
    public static final SchemaColumn<Integer> WHITELIST_MODE = new SchemaColumn<Integer>("WhitelistMode", Types.INTEGER, null, true);
    public static final SchemaColumn<Long> CURRENT_RULESET_ID = new SchemaColumn<Long>("CurrentRulesetID", Types.BIGINT, null, true);
    public static final SchemaColumn<Integer> CURRENT_RULESET_VERSION = new SchemaColumn<Integer>("CurrentRulesetVersion", Types.INTEGER, null, true);
    public static final SchemaColumn<Integer> DRIVER_STATE = new SchemaColumn<Integer>("DriverState", Types.INTEGER, null, true);
    public static final SchemaColumn<Integer> MOVETOHOSTGROUP = new SchemaColumn<Integer>("MoveToHostGroup", Types.INTEGER, null, true);
    /**
     * Holds the RulesetUpdateState constants and defaults to RULESET_UPDATE_NEUTRAL.
     */
    public static final SchemaColumn<Integer> RULESET_UPDATE_MODE = new SchemaColumn<Integer>("RulesetUpdateMode", Types.INTEGER, Integer.valueOf(RULESET_UPDATE_DEFAULT), false);
    public static final SchemaColumn<Integer> DRIFT_LIMIT_STATE = new SchemaColumn<Integer>("DriftLimitState", Types.INTEGER, Integer.valueOf(DRIFT_LIMIT_STATE_DEFAULT), false);
    public static final SchemaColumn<Integer> RULESET_COMPATIBILITY_STATE =
            new SchemaColumn<Integer>("RulesetCompatibilityState", Types.INTEGER, Integer.valueOf(RULESET_COMPATIBILITY_STATE_DEFAULT), false);

    /**
     * Built by the static block; getSchemaTable rebuilds it lazily if it is null, and reinitialize
     * replaces it.
     */
    private static SchemaTable schemaTable;

	// db setup and teardown functions
    public SchemaTable getSchemaTable()
    {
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

	/**
	 * Static initializers run in textual order, so the column constants above are already set when
	 * this block runs. Moving the block above them would build the table with null entries.
	 */
	static
	{
        initSchemaTable();
	}

	private static void initSchemaTable()
    {
        // Lists every one of the 25 declared columns in an order that differs from their
        // declaration. A column left out of this array would not be reset by setPropertiesToNew,
        // because that method iterates this table.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[]
        {
            APPCONTROLHOSTID,
            HOSTID,
            APPCONTROLSTATE,
            LASTAPPCONTROLEVENTID,
            LASTAPPCONTROLEVENTFETCH,
            LOCALAPPCONTROLDATABASEGUID,
            INVENTORYSTATE,
            INVENTORYBUILDINGSTATE,
            LASTAGENTINVENTORYITEMID,
            MOREINVENTORYITEMS,
            RULESETID,
            LOCKDOWN,
            LOCKDOWN_STATE,
            TRUSTED_UPDATE_STATE,
            WHITELIST_MODE,
			CURRENT_RULESET_ID,
			CURRENT_RULESET_VERSION,
			DRIVER_STATE,
			MOVETOHOSTGROUP,
            TRUSTED_UPDATE_END_TIME,
            TRUSTED_UPDATE_DURATION,
            RULESET_UPDATE_MODE,
            TRUSTED_UPDATE_START_TIME,
            DRIFT_LIMIT_STATE,
            RULESET_COMPATIBILITY_STATE,
        });
    }

	// getter and setter functions
	public Integer getAppControlHostID()
    {
        return getProperty(APPCONTROLHOSTID);
    }

    @Override
	public Integer getHostID()
    {
        // Reads by the literal key "HostID" rather than through HOSTID. saveExtensionOnly tests
        // the same literal, and the static cache uses this value as its map key.
        return (getPropertyAsInteger("HostID"));
    }

    public void setHostID(Integer i)
    {
        setProperty("HostID", i);
    }

	public int getAppControlState()
	{
		// Unboxes directly, so a null stored value would throw a NullPointerException. The value
		// -1 is returned as is, not resolved through the chain.
		return getProperty(APPCONTROLSTATE).intValue();
	}

	public void setAppControlState(int i)
	{
		setProperty(APPCONTROLSTATE, Integer.valueOf(i));
	}

	public Integer getLastAppControlEventID()
    {
        return getProperty(LASTAPPCONTROLEVENTID);
    }

	/**
	 * This int overload always stores a value; the Integer overload below also allows clearing the
	 * column to null.
	 */
	public void setLastAppControlEventID(int i)
	{
        setProperty(LASTAPPCONTROLEVENTID, Integer.valueOf(i));
	}

    public void setLastAppControlEventID(Integer i)
    {
        setProperty(LASTAPPCONTROLEVENTID, i);
    }

    /**
     * Reads and writes the LASTAPPCONTROLEVENTFETCH column, despite the different wording in the
     * method names.
     */
    public Date getLastAppControlLogFetch()
    {
        return getProperty(LASTAPPCONTROLEVENTFETCH);
    }

    public void setLastAppControlLogFetch(Date d)
    {
        setProperty(LASTAPPCONTROLEVENTFETCH, d);
    }

    public String getLocalAppControlDatabaseGUID()
    {
        return getProperty(LOCALAPPCONTROLDATABASEGUID);
    }
    
    public void setLocalAppControlDatabaseGUID(String s)
    {
        setStringPropertyNoTrim(LOCALAPPCONTROLDATABASEGUID, s);
    }
    
    public int getInventoryState()

    {
        // Unboxes directly, as do the inventory-building, ruleset-update-mode and
        // ruleset-compatibility getters.
        return getProperty(INVENTORYSTATE).intValue();
    }

    public void setInventoryState(int i)
    {
        setProperty(INVENTORYSTATE, Integer.valueOf(i));
    }

    public int getInventoryBuildingState()
    {
        return getProperty(INVENTORYBUILDINGSTATE).intValue();
    }

    public void setInventoryBuildingState(int i)
    {
        setProperty(INVENTORYBUILDINGSTATE, Integer.valueOf(i));
    }

    public long getLastAgentInventoryItemID()
    {
        return getProperty(LASTAGENTINVENTORYITEMID).longValue();
    }

    public void setLastAgentInventoryItemID(long i)
    {
        setProperty(LASTAGENTINVENTORYITEMID, Long.valueOf(i));
    }

    public boolean getMoreInventoryItems()
    {
        return getProperty(MOREINVENTORYITEMS).booleanValue();
    }

    public void setMoreInventoryItems(boolean i)
    {
        setProperty(MOREINVENTORYITEMS, Boolean.valueOf(i));
    }

    public Long getRulesetID()
    {
        return getProperty(RULESETID);
    }

    public void setRulesetID(Long rulesetID)
    {
        setProperty(RULESETID, rulesetID);
    }

    public Boolean getLockdown()
    {
        return getProperty(LOCKDOWN);
    }

    public void setLockdown(Boolean lockdown)
    {
        setProperty(LOCKDOWN, lockdown);
    }

    public int getLockdownState()
    {
        Integer state = getProperty(LOCKDOWN_STATE);
        // A null column reads as 0, which is LOCKDOWN_STATE_NEUTRAL.
        return state == null ? 0 : state.intValue();
    }

    public void setLockdownState(int lockdownState)
    {
    	setProperty(LOCKDOWN_STATE, Integer.valueOf(lockdownState));
    }

    public int getTrustedUpdateState()
    {
        Integer state = getProperty(TRUSTED_UPDATE_STATE);
        // A null column reads as 0, which is TRUSTED_UPDATE_STATE_NEUTRAL, so a host with no value
        // counts as able to turn maintenance mode on.
        return state == null ? 0 : state.intValue();
    }

    public Integer getTrustedUpdateDuration()
    {
        return getProperty(TRUSTED_UPDATE_DURATION);
    }

   public Long getTrustedUpdateStartTime()
    {
        return getProperty(TRUSTED_UPDATE_START_TIME);
    }

    public Long getTrustedUpdateEndTime()
    {
        return getProperty(TRUSTED_UPDATE_END_TIME);
    }

    public void setTrustedUpdateState(int trustedUpdateState)
    {
    	setProperty(TRUSTED_UPDATE_STATE, Integer.valueOf(trustedUpdateState));
    }

    public void setTrustedUpdateStartTime(Long trustedUpdateStartTime)
    {
    	setProperty(TRUSTED_UPDATE_START_TIME, trustedUpdateStartTime);
    }

    public void setTrustedUpdateEndTime(Long trustedUpdateEndTime)
    {
    	setProperty(TRUSTED_UPDATE_END_TIME, trustedUpdateEndTime);
    }

    public void setTrustedUpdateDuration(Integer trustedUpdateDuration)
    {
    	setProperty(TRUSTED_UPDATE_DURATION, trustedUpdateDuration);
    }

    public Integer getWhitelistMode()
    {
        return getProperty(WHITELIST_MODE);
    }

    public void setWhitelistMode(Integer whitelistMode)
    {
        setProperty(WHITELIST_MODE, whitelistMode);
    }

    public Long getCurrentRulesetID()
    {
        return getProperty(CURRENT_RULESET_ID);
    }

    public void setCurrentRulesetID(Long rulesetID)
	{
		setProperty(CURRENT_RULESET_ID, rulesetID);
	}

	public Integer getCurrentRulesetVersion()
	{
		return getProperty(CURRENT_RULESET_VERSION);
	}

	public void setCurrentRulesetVersion(Integer rulesetVersion)
	{
		setProperty(CURRENT_RULESET_VERSION, rulesetVersion);
	}

	public int getRulesetUpdateMode()
    {
        return getProperty(RULESET_UPDATE_MODE).intValue();
    }

    public void setRulesetUpdateMode(int rulesetUpdateMode)
    {
        setProperty(RULESET_UPDATE_MODE, Integer.valueOf(rulesetUpdateMode));
    }

    public int getDriftLimitState()
    {
        // A null column reads as DRIFT_LIMIT_STATE_DEFAULT instead of throwing.
        Integer i = getProperty(DRIFT_LIMIT_STATE);
        if (i == null)
        {
            return DRIFT_LIMIT_STATE_DEFAULT;
        }
        return i.intValue();
    }

    public void setDriftLimitState(int driftLimitState)
    {
        setProperty(DRIFT_LIMIT_STATE, Integer.valueOf(driftLimitState));
    }

    public int getRulesetCompatibilityState()
    {
        return getProperty(RULESET_COMPATIBILITY_STATE).intValue();
    }

    public void setRulesetCompatibilityState(int rulesetCompatibilityState)
    {
        setProperty(RULESET_COMPATIBILITY_STATE, Integer.valueOf(rulesetCompatibilityState));
    }


    // Resets every column except the primary key and the host id to its default value.
	public void setPropertiesToNew()
	{
		for (SchemaColumn<?> column : getSchemaTable().getSchemaColumns())
		{
			// Skips the key columns by comparing names, then writes each column's declared
			// default. For example, APPCONTROLSTATE becomes -1, LASTAGENTINVENTORYITEMID 0,
			// MOREINVENTORYITEMS false, and RULESETID and DRIVER_STATE null.
			if (!(column.isPrimaryKey() || column.getName().equals(HOSTID.getName())))
			{
				setProperty(column.getName(), column.getDefaultValue());
			}
		}
	}

	public int getEffectiveAppControlState(List<AppControlSecurityProfile> securityProfileChain,
			ILimitedContext context) throws SQLException
    {
        // Without the AC license the result is 2, whatever the stored value or the profile chain
        // hold.
        if (!ManagerGlobals.isLicensed(AppControlPluginConstants.AC, context))
        {
            return 2;
        }

        int retVal = 2;
        // -1 means the state is inherited from the security profile chain
        if (getAppControlState() == -1)
        {
            // For example, a stored -1 returns whatever the chain resolves to, while a stored 0
            // returns 0 without consulting the chain.
            retVal = AppControlSecurityProfile.getEffectiveAppControlState(securityProfileChain, context);
        }
        else
        {
            retVal = getAppControlState();
        }
        return retVal;
    }

	@SuppressWarnings("unchecked")
	public Long getEffectiveRulesetID(List<AppControlSecurityProfile> securityProfileChain, ILimitedContext context)
		throws SQLException
    {
    	// The whitelist mode is resolved first because it decides where the ruleset comes from.
    	// The mode falls back to WHITELIST_MODE_LOCAL_INVENTORY (0), so a host with neither a host
    	// nor a profile mode returns its own RULESETID directly.
    	Integer effectiveWhitelistMode = getEffectiveWhitelistMode(securityProfileChain, context);
    	// in local inventory mode the host's own ruleset is always used
    	if (effectiveWhitelistMode != null && effectiveWhitelistMode == WHITELIST_MODE_LOCAL_INVENTORY)
    	{
    		return getRulesetID();
    	}
    	// Reached only in shared or other non-local modes. It hands getEffectivePropertyValue the
    	// feature key, the host-level getter, a supplier that resolves through the profile chain,
    	// and a null default, so the result may be null.
    	return getEffectivePropertyValue(AppControlPluginConstants.AC, () -> getRulesetID(), () -> {
			return AppControlSecurityProfile.getEffectiveRulesetID(securityProfileChain, context);
		}, null, context);
    }

	public boolean getEffectiveLockdown(List<AppControlSecurityProfile> securityProfileChain, ILimitedContext context)
		throws SQLException
    {
		// The Boolean result is unboxed into the primitive return type.
		return getEffectivePropertyValue(AppControlPluginConstants.AC, () -> getLockdown(), () -> {
			return AppControlSecurityProfile.getEffectiveLockdown(securityProfileChain, context);
		}, Boolean.FALSE, context);
    }

	@SuppressWarnings("unchecked")
	public Integer getEffectiveWhitelistMode(List<AppControlSecurityProfile> securityProfileChain,
			ILimitedContext context) throws SQLException
    {
		// The default passed here is WHITELIST_MODE_LOCAL_INVENTORY, which is what sends
		// getEffectiveRulesetID down its local branch.
		return getEffectivePropertyValue(AppControlPluginConstants.AC, () -> getWhitelistMode(), () -> {
			return AppControlSecurityProfile.getEffectiveWhitelistMode(securityProfileChain, context);
		}, Integer.valueOf(WHITELIST_MODE_LOCAL_INVENTORY), context);
    }

	public DriverState getDriverState()
	{
		// A null column maps to UNKNOWN, matching setDriverState, which stores null for UNKNOWN.
		Integer value = getProperty(DRIVER_STATE);
		if (value == null)
		{
			return DriverState.UNKNOWN;
		}
		return DriverState.forValue(value.intValue());
	}

	public void setDriverState(DriverState state)
	{
		// Writes null instead of -1, so both null and UNKNOWN read back as UNKNOWN.
		if (state == null || DriverState.UNKNOWN.equals(state))
		{
			setProperty(DRIVER_STATE, null);
		}
		else
		{
			setProperty(DRIVER_STATE, Integer.valueOf(state.getDBValue()));
		}
	}

	public Integer getMoveToHostGroup() {
		return getProperty(MOVETOHOSTGROUP);
	}

	public void setMoveToHostGroup(Integer newHostGroupId) {
		setProperty(MOVETOHOSTGROUP, newHostGroupId);
	}

	/*
	 * This function must not be called within a session unless you have already moved onto a security profile.
	 * There is no way to tell whether you have or not from here, so this is a "trust the developer" kind of method.
	 */
    private boolean isAppControlOn(ILimitedContext context)
    {
    	// Passes a null profile list, which the overload below forwards to
    	// SecurityProfileChainData.getSecurityProfileChainData.
    	return isAppControlOn(null, context);
    }

	private boolean isAppControlOn(List<SecurityProfile> securityProfiles, ILimitedContext context) {
		// Check for whether child host is appControlOn
		Host childHost = host.getCachedChildHost(context);
		if (childHost != null) {
			AppControlHost childAppControlHost = (AppControlHost)childHost.getExtension(AppControlPluginConstants.NAMESPACE);
			if (childAppControlHost.isAppControlOn(context))
				return true;
		}

		// If the host has not activated the agent, it should not receive
		// application control inventory commands
		if (!host.isAgentActivated())
			return false;

		// check capability map
		if (!host.getCapabilityMapCached(context).can(AppControlPluginConstants.AC))
		{
			return false;
		}

		// check to see that the feature is visible in this context
		if (!ManagerGlobals.isVisible(AppControlPluginConstants.AC, context))
			return false;

		// The profile-chain path runs only when the host has a security profile; otherwise
		// evaluation goes straight to the stored state below.
		Integer securityProfileID = host.getSecurityProfileID();
		if (securityProfileID != null) {
			try {
				SecurityProfileChainData securityProfileChainData =
						SecurityProfileChainData.getSecurityProfileChainData((Context) context, securityProfiles);
				if (securityProfileChainData != null) {
					List<AppControlSecurityProfile> securityProfileChain =
							AppControlSecurityProfile.getAppControlSecurityProfiles(
									securityProfileChainData.getProfilesInChainOrder(securityProfileID));
					// An effective state of 0 is what counts as on in every check in this file.
					if (getEffectiveAppControlState(securityProfileChain, context) == 0)
						return true;
				}
			} catch (SQLException e) {
				// The exception is logged and swallowed, and evaluation falls through to the
				// stored-state check.
				log.error("SQLException occurred: ", e);
			}
		}
		// Reached when the chain did not give 0, including when there is no profile, null chain
		// data or a logged SQLException. It compares the raw stored value, so a stored 0 counts as
		// on here without the license check that getEffectiveAppControlState applies.
		if (getAppControlState() == 0)
		{
			return true;
		}

		return false;
	}

    /*
     * This function must not be called within a session unless you have already moved onto a security profile.
     * There is no way to tell whether you have or not from here, so this is a "trust the developer" kind of method.
     */
    private boolean isAppControlOnUsingSPChainData(SecurityProfileChainData securityProfileChainData, TNSession session) {
        // Check for whether child host is appControlOn
        Host childHost = host.getCachedChildHost(session);
        if (childHost != null) {
            AppControlHost childAppControlHost = (AppControlHost)childHost.getExtension(AppControlPluginConstants.NAMESPACE);
            if (childAppControlHost.isAppControlOn(session.getContext()))
                return true;
        }

        // If the host has not activated the agent, it should not receive
        // application control inventory commands
        if (!host.isAgentActivated())
            return false;

        // check capability map
        if (!host.getCapabilityMapCached(session).can(AppControlPluginConstants.AC))
        {
            return false;
        }

        // check to see that the feature is visible in this context
        if (!ManagerGlobals.isVisible(AppControlPluginConstants.AC, session.getContext()))
            return false;

        Integer securityProfileID = host.getSecurityProfileID();
        if (securityProfileID != null) {
            try {
                if (securityProfileChainData != null) {
                    List<AppControlSecurityProfile> securityProfileChain =
                            AppControlSecurityProfile.getAppControlSecurityProfiles(
                                    securityProfileChainData.getProfilesInChainOrder(securityProfileID));
                    if (getEffectiveAppControlState(securityProfileChain, session.getContext()) == 0) {
                        return true;
                    }
                }
            }
            catch (SQLException e)
            {
                log.error("SQLException occurred: ", e);
            }
        }
        if (getAppControlState() == 0) {
            return true;
        }
        return false;
    }

	public boolean canBuildSoftwareInventory(ILimitedContext context)
	{
		// Requires INVENTORY_BUILDING_STATE_NEUTRAL, so a host at 1 or 2 is refused even when
		// application control is on.
		if ((getInventoryBuildingState() == INVENTORY_BUILDING_STATE_NEUTRAL) && isAppControlOn(context))
		{
			return true;
		}
		return false;
	}

	public boolean canTurnOnMaintenanceModeStatus(List<SecurityProfile> securityProfiles, ILimitedContext context)
    {
		// A trusted-update state of 0, or null, which reads as 0, allows turning maintenance mode
		// on; 1 allows only turning it off, and 3 to 5 allow neither.
		if ((getTrustedUpdateState() == TRUSTED_UPDATE_STATE_NEUTRAL) && isAppControlOn(securityProfiles, context))
		{
			return true;
		}
		return false;
    }

	public boolean canTurnOffMaintenanceModeStatus(List<SecurityProfile> securityProfiles, ILimitedContext context)
    {
		if ((getTrustedUpdateState() == TRUSTED_UPDATE_STATE_ACTIVE) && isAppControlOn(securityProfiles, context))
		{
			return true;
		}
		return false;
    }

    /**
     * Delegates entirely to the chain-data variant of the on check.
     */
    public boolean canSendGlobalRuleset(SecurityProfileChainData securityProfileChainData, TNSession session) {
        if (isAppControlOnUsingSPChainData(securityProfileChainData, session))
            return true;
        return false;
    }

    private List<AppControlSecurityProfile> getAppControlSecurityProfileChain(TNSession session) throws SQLException
    {
		/*
		 * Assumes the caller is already inside a security profile.
		 */
        Integer securityProfileID = host.getSecurityProfileID();
        if (securityProfileID != null) {
			// Loads in two steps: first the inheritance chain of profile IDs, then the profiles in
			// that order, then their application-control views.
			List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
			List<SecurityProfile> securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, session);
			return AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfilesInChain);
		}
		else {
			// A host without a security profile yields an empty immutable list, which the
			// effective-value methods receive as an empty chain.
			return Collections.<AppControlSecurityProfile>emptyList();
		}
    }

    /*
	 * This function must not be called within a session unless you have already moved onto a security profile.
	 * There is no way to tell whether you have or not from here, so this is a "trust the developer" kind of method.
	 */
	public Long getEffectiveRulesetID(TNSession session, ISecurityProfileChainData securityProfileChainData) throws SQLException
	{
		// Prefers caller-supplied chain data to avoid loading the chain again; with null chain
		// data it loads the chain through the session.
		if (securityProfileChainData != null) {
			return getEffectiveRulesetID(AppControlSecurityProfile.getAppControlSecurityProfiles(
					securityProfileChainData.getProfilesInChainOrder(host.getSecurityProfileID())), session.getContext());
		}
		else {
			return getEffectiveRulesetID(getAppControlSecurityProfileChain(session), session.getContext());
		}
	}
	/*
	 * This function must not be called within a session unless you have already moved onto a security profile.
	 * There is no way to tell whether you have or not from here, so this is a "trust the developer" kind of method.
	 */
	public Long getEffectiveRulesetID(TNSession session) throws SQLException
	{
		return getEffectiveRulesetID(getAppControlSecurityProfileChain(session), session.getContext());
	}

    /*
     * This function must not be called within a session unless you have already moved onto a security profile.
     * There is no way to tell whether you have or not from here, so this is a "trust the developer" kind of method.
     */
    public int getEffectiveAppControlState(TNSession session, ISecurityProfileChainData securityProfileChainData) throws SQLException
    {
		// Uses the same choice between supplied chain data and a session load as the ruleset
		// overload above.
		if (securityProfileChainData != null) {
			return getEffectiveAppControlState(AppControlSecurityProfile.getAppControlSecurityProfiles(
					securityProfileChainData.getProfilesInChainOrder(host.getSecurityProfileID())), session.getContext());
		}
		else {
			return getEffectiveAppControlState(getAppControlSecurityProfileChain(session), session.getContext());
		}
    }

    /*
	 * This function must not be called within a session unless you have already moved onto a security profile.
	 * There is no way to tell whether you have or not from here, so this is a "trust the developer" kind of method.
	 */
	public boolean getEffectiveLockdown(TNSession session) throws SQLException
	{
		return getEffectiveLockdown(getAppControlSecurityProfileChain(session), session.getContext());
	}

	@Override
	public void saveExtensionOnly(ITNSession session) throws SQLException
	{
		boolean doCleanup = false;
		// The modified-column set is read before super.saveExtensionOnly runs, so the decision
		// reflects the changes pending at call time. The check applies only when the property map
		// holds the "HostID" key.
		if (properties.containsKey("HostID")) {
			Set<String> modified = getPropertiesModified();
			if (modified.contains(WHITELIST_MODE.getName()) || modified.contains(RULESETID.getName())) {
				doCleanup = true;
			}
		}

		super.saveExtensionOnly(session);

		if (this.host != null && doCleanup)
		{
			// Runs after the row is saved and only when a host is attached. The session is cast to
			// TNSession, so another ITNSession implementation would throw a ClassCastException
			// here.
			AppControlRulesetUtilities.verifyRulesetForHostWithLock(this.host, (TNSession)session);
		}
	}

	/**
	 * Saves the row without the ruleset verification that saveExtensionOnly adds when the
	 * whitelist mode or ruleset ID changed.
	 */
	public void saveExtensionSuper(ITNSession session) throws SQLException
	{
		super.saveExtensionOnly(session);
	}

	public void setAppControlStateCache(boolean on)
	{
		Integer hostID = getHostID();
		// The key is getHostID(), which may be null; HashMap accepts a null key, so hosts without
		// an ID share one entry.
		appControlStateCache.put(hostID, Boolean.valueOf(on));
	}

	public boolean getAppControlStateCache()
	{
		Integer hostID = getHostID();
		// A missing entry or a stored null both read as false.
		if (appControlStateCache.containsKey(hostID))
		{
			Boolean state = appControlStateCache.get(hostID);
			if (state != null)
			{
				return state;
			}
		}
		return false;
	}

    public void validate(TNSession session) throws ValidationException {

        // A null ruleset ID passes validation without any lookup.
        if (this.getRulesetID() != null) {
            try {
                // Any exception from the lookup, whatever its cause, is turned into a
                // ValidationException carrying the error.rulesetNotFound resource.
                AppControlRulesetPeer.retrieveByPK(this.getRulesetID(), session);
            } catch (Exception ex) {
                throw new ValidationException(
                        new Resource(AppControlPluginConstants.NAMESPACE, "error.rulesetNotFound"));
            }
        }
    }
}
