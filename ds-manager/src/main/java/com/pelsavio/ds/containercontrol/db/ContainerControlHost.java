/*
 * Stores and resolves per-host container control policy. Each instance wraps one row of the
 * containercontrolhosts table, holding a state, action codes, per-severity vulnerability
 * thresholds, image restriction flags, a RequiresActionUpdate flag and a last event fetch time.
 * The table layout lives in one static SchemaTable shared by every instance; it is built at class
 * load and rebuilt by reinitialize. Plain accessors move values through the inherited property
 * store. The getEffective methods combine the host's own value with a lookup along a
 * ContainerControlSecurityProfile chain and a global setting, behind a CCTRL license check, and
 * the isContainerControl methods chain several host checks to decide whether the feature is on.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingEditable;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extension attached to a Host; the inherited host field gives the owning host used by the on/off
 * checks below.
 */
public class ContainerControlHost extends HostExtension {
	private static final Log log = LogFactory.getLog(ContainerControlHost.class);

	/**
	 * Stored or effective state value that the on/off checks treat as on; a stored -1 instead
	 * means the value comes from the security profile chain.
	 */
	public static final int HOST_STATUS_ON                    = 0;
	/**
	 * Shares the value 0 with the first action code that validate accepts for every action column.
	 */
	public static final int ACTION_DETECT                     = 0;

	public static final int IMAGE_FETCH_STATE_NEUTRAL = 0;
	public static final int IMAGE_FETCH_STATE_USER = 1;
	public static final int IMAGE_FETCH_STATE_AGENT = 2;
	public static final int IMAGE_FETCH_STATE_IN_PROGRESS = 3;
	/**
	 * Same value as IMAGE_FETCH_STATE_NEUTRAL.
	 */
	public static final int IMAGE_FETCH_STATE_DEFAULT = 0;

	/**
	 * Equals the lowest threshold validate accepts, so -1 passes and -2 is rejected.
	 */
	public static final int THRESHOLD_DEFAULT = -1;
	/**
	 * Same value that validate passes as the argument of the too-large threshold message.
	 */
	public static final int THRESHOLD_UPPERBOUND = Integer.MAX_VALUE;

	public static final String TABLE_NAME = "containercontrolhosts";

	/**
	 * Name of the single index declared in initSchemaTable, over the RequiresActionUpdate column.
	 */
	public static final String INDEX_REQUIRES_ACTION_UPDATE = "CCtrlHost_ReqActionUpdate";

	public static final String CONTAINER_CONTROL_HOST_ID = "ContainerControlHostID";

	public ContainerControlHost() {
		friendlyNameResourceKey = "all.databaseObjectNames.containerControlHost";
	}

	/**
	 * Column name string is shared with the getter and setter for the row ID, which use the string
	 * key rather than this object.
	 */
	public static final SchemaColumn<Integer> CONTAINER_CONTROL_HOST_ID_COLUMN = new SchemaColumn<>(CONTAINER_CONTROL_HOST_ID);
	/**
	 * Built from the platform's host foreign key column and marked as a unique key.
	 */
	public static final SchemaColumn<Integer> HOST_ID = DatabaseManager.getHostForeignKeyColumn().uniqueKey();
	public static final String CONTAINER_CONTROL_STATE = "ContainerControlState";
	/**
	 * Unlike the nullable policy columns, this one is built with -1 and false instead of null and
	 * true; getContainerControlState unboxes its value to int.
	 */
	public static final SchemaColumn<Integer> CONTAINERCONTROL_STATE_COLUMN = new SchemaColumn<>(CONTAINER_CONTROL_STATE, Types.INTEGER, -1, false);
	public static final String UNSCANNED_IMAGES_ACTION = "UnscannedImagesAction";
	/**
	 * The action and threshold columns below all use null and true, so each can be left empty on
	 * the host; the getters then return null.
	 */
	public static final SchemaColumn<Integer> UNSCANNED_IMAGES_ACTION_COLUMN = new SchemaColumn<>(UNSCANNED_IMAGES_ACTION, Types.INTEGER, null, true);
	public static final String VUL_EXCEED_THRESHOLD_ACTION = "VulExceedThresholdAction";
	public static final SchemaColumn<Integer> VUL_EXCEED_THRESHOLD_ACTION_COLUMN = new SchemaColumn<>(VUL_EXCEED_THRESHOLD_ACTION, Types.INTEGER, null, true);
	public static final String VUL_THR_DEFCON1_COUNT = "VulThrDefcon1Count";
	public static final SchemaColumn<Integer> VUL_THR_DEFCON1_COUNT_COLUMN = new SchemaColumn<>(VUL_THR_DEFCON1_COUNT, Types.INTEGER, null, true);
	public static final String VUL_THR_CRITICAL_COUNT = "VulThrCriticalCount";
	public static final SchemaColumn<Integer> VUL_THR_CRITICAL_COUNT_COLUMN = new SchemaColumn<>(VUL_THR_CRITICAL_COUNT, Types.INTEGER, null, true);
	public static final String VUL_THR_HIGH_COUNT = "VulThrHighCount";
	public static final SchemaColumn<Integer> VUL_THR_HIGH_COUNT_COLUMN = new SchemaColumn<>(VUL_THR_HIGH_COUNT, Types.INTEGER, null, true);
	public static final String VUL_THR_MEDIUM_COUNT = "VulThrMediumCount";
	public static final SchemaColumn<Integer> VUL_THR_MEDIUM_COUNT_COLUMN = new SchemaColumn<>(VUL_THR_MEDIUM_COUNT, Types.INTEGER, null, true);
	public static final String VUL_THR_LOW_COUNT = "VulThrLowCount";
	public static final SchemaColumn<Integer> VUL_THR_LOW_COUNT_COLUMN = new SchemaColumn<>(VUL_THR_LOW_COUNT, Types.INTEGER, null, true);
	public static final String VUL_THR_NEGLIGIBLE_COUNT = "VulThrNegligibleCount";
	public static final SchemaColumn<Integer> VUL_THR_NEGLIGIBLE_COUNT_COLUMN = new SchemaColumn<>(VUL_THR_NEGLIGIBLE_COUNT, Types.INTEGER, null, true);
	public static final String VUL_THR_UNKNOWN_COUNT = "VulThrUnknownCount";
	public static final SchemaColumn<Integer> VUL_THR_UNKNOWN_COUNT_COLUMN = new SchemaColumn<>(VUL_THR_UNKNOWN_COUNT, Types.INTEGER, null, true);
	public static final String MALWARE_DETECTED_ACTION = "MalwareDetectedAction";
	public static final SchemaColumn<Integer> MALWARE_DETECTED_ACTION_COLUMN = new SchemaColumn<>(MALWARE_DETECTED_ACTION, Types.INTEGER, null, true);
	public static final String PRIVILEGED_CONTAINER_ACTION = "PrivilegedContainerAction";
	public static final SchemaColumn<Integer> PRIVILEGED_CONTAINER_ACTION_COLUMN = new SchemaColumn<>(PRIVILEGED_CONTAINER_ACTION, Types.INTEGER, null, true);
	public static final String FORCE_DIGEST_ONLY = "ForceDigestOnly";
	public static final SchemaColumn<Boolean> FORCE_DIGEST_ONLY_COLUMN = new SchemaColumn<>(FORCE_DIGEST_ONLY, Types.BOOLEAN, null, true);
	public static final String BLOCK_IMAGE_IMPORT = "BlockImageImport";
	public static final SchemaColumn<Boolean> BLOCK_IMAGE_IMPORT_COLUMN = new SchemaColumn<>(BLOCK_IMAGE_IMPORT, Types.BOOLEAN, null, true);
	public static final String BLOCK_IMAGE_LOAD = "BlockImageLoad";
	public static final SchemaColumn<Boolean> BLOCK_IMAGE_LOAD_COLUMN = new SchemaColumn<>(BLOCK_IMAGE_LOAD, Types.BOOLEAN, null, true);
	public static final String REQUIRES_ACTION_UPDATE = "RequiresActionUpdate";
	/**
	 * Built with Boolean.TRUE and false, unlike the other Boolean columns, which use null and
	 * true.
	 */
	public static final SchemaColumn<Boolean> REQUIRES_ACTION_UPDATE_COLUMN = new SchemaColumn<>(REQUIRES_ACTION_UPDATE, Types.BOOLEAN, Boolean.TRUE, false);
	public static final String LAST_CONTAINER_CONTROL_EVENT_FETCH = "LastContainerControlEventFetch";
	/**
	 * Timestamp column; the accessors move java.util.Date values in and out.
	 */
	public static final SchemaColumn<Date> LAST_CONTAINER_CONTROL_EVENT_FETCH_COLUMN = new SchemaColumn<>(LAST_CONTAINER_CONTROL_EVENT_FETCH, Types.TIMESTAMP, null, true);

	/**
	 * Static, so one table definition is shared by every instance and replaced for all of them
	 * whenever reinitialize runs.
	 */
	private static SchemaTable schemaTable;
	static {
		// Runs once at class load, so the table exists before any instance is created.
		initSchemaTable();
	}

	/**
	 * Builds the table on demand if the static field is still null; otherwise it returns the
	 * shared instance.
	 */
	@Override
	public SchemaTable getSchemaTable() {
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	/**
	 * Rebuilds the shared static table; this affects every instance, not only the one it is called
	 * on.
	 */
	@Override
	public void reinitialize() {

		initSchemaTable();
	}

	/**
	 * Columns are registered in the order listed. Any new column constant must be added here as
	 * well, or it is left out of the table definition.
	 */
	private static void initSchemaTable() {
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
			CONTAINER_CONTROL_HOST_ID_COLUMN,
			HOST_ID,
			CONTAINERCONTROL_STATE_COLUMN,
			UNSCANNED_IMAGES_ACTION_COLUMN,
			VUL_EXCEED_THRESHOLD_ACTION_COLUMN,
			VUL_THR_DEFCON1_COUNT_COLUMN,
			VUL_THR_CRITICAL_COUNT_COLUMN,
			VUL_THR_HIGH_COUNT_COLUMN,
			VUL_THR_MEDIUM_COUNT_COLUMN,
			VUL_THR_LOW_COUNT_COLUMN,
			VUL_THR_NEGLIGIBLE_COUNT_COLUMN,
			VUL_THR_UNKNOWN_COUNT_COLUMN,
			MALWARE_DETECTED_ACTION_COLUMN,
			PRIVILEGED_CONTAINER_ACTION_COLUMN,
			FORCE_DIGEST_ONLY_COLUMN,
			BLOCK_IMAGE_IMPORT_COLUMN,
			BLOCK_IMAGE_LOAD_COLUMN,
			REQUIRES_ACTION_UPDATE_COLUMN,
			LAST_CONTAINER_CONTROL_EVENT_FETCH_COLUMN},
			new SchemaIndex[] {new SchemaIndex(INDEX_REQUIRES_ACTION_UPDATE, false,
					new SchemaIndex.Column[] {new SchemaIndex.Column(REQUIRES_ACTION_UPDATE_COLUMN, true)} ) });
	}

	/**
	 * Reads and writes by the column name string rather than through the SchemaColumn object.
	 */
	public Integer getContainerControlHostID()  {
		return getPropertyAsInteger(CONTAINER_CONTROL_HOST_ID);
	}

	public void setContainerControlHostID(Integer value)  {
		setProperty(CONTAINER_CONTROL_HOST_ID, value);
	}

	/**
	 * Uses the literal key "HostID" instead of the HOST_ID column object; the key must match the
	 * name of that column for reads and writes to reach the same value.
	 */
	public Integer getHostID()  {
		return getPropertyAsInteger("HostID");
	}

	public void setHostID(Integer value)  {
		setProperty("HostID", value);
	}

	/**
	 * Unboxes to int, so a missing value here throws NullPointerException rather than returning
	 * null.
	 */
	public int getContainerControlState()  {
		return getPropertyAsInteger(CONTAINER_CONTROL_STATE);
	}

	public void setContainerControlState(int value)  {
		setProperty(CONTAINER_CONTROL_STATE, value);
	}

	/**
	 * The remaining accessors read and write through their SchemaColumn objects; a null return
	 * means the host has no value of its own.
	 */
	public Integer getUnscannedImagesAction()  {
		return getProperty(UNSCANNED_IMAGES_ACTION_COLUMN);
	}

	public void setUnscannedImagesAction(Integer value)  {
		setProperty(UNSCANNED_IMAGES_ACTION_COLUMN, value);
	}

	public Integer getVulExceedThresholdAction()  {
		return getProperty(VUL_EXCEED_THRESHOLD_ACTION_COLUMN);
	}

	public void setVulExceedThresholdAction(Integer value)  {
		setProperty(VUL_EXCEED_THRESHOLD_ACTION_COLUMN, value);
	}

	public Integer getMalwareDetectedAction()  {
		return getProperty(MALWARE_DETECTED_ACTION_COLUMN);
	}

	public void setMalwareDetectedAction(Integer value)  {
		setProperty(MALWARE_DETECTED_ACTION_COLUMN, value);
	}

	public Integer getVulnerabilitiesThresholdDefCon1Count()  {
		return getProperty(VUL_THR_DEFCON1_COUNT_COLUMN);
	}

	public void setVulnerabilitiesThresholdDefCon1Count(Integer value)  {
		setProperty(VUL_THR_DEFCON1_COUNT_COLUMN, value);
	}

	public Integer getVulnerabilitiesThresholdCriticalCount()  {
		return getProperty(VUL_THR_CRITICAL_COUNT_COLUMN);
	}

	public void setVulnerabilitiesThresholdCriticalCount(Integer value)  {
		setProperty(VUL_THR_CRITICAL_COUNT_COLUMN, value);
	}

	public Integer getVulnerabilitiesThresholdHighCount()  {
		return getProperty(VUL_THR_HIGH_COUNT_COLUMN);
	}

	public void setVulnerabilitiesThresholdHighCount(Integer value)  {
		setProperty(VUL_THR_HIGH_COUNT_COLUMN, value);
	}

	public Integer getVulnerabilitiesThresholdMediumCount()  {
		return getProperty(VUL_THR_MEDIUM_COUNT_COLUMN);
	}

	public void setVulnerabilitiesThresholdMediumCount(Integer value)  {
		setProperty(VUL_THR_MEDIUM_COUNT_COLUMN, value);
	}

	public Integer getVulnerabilitiesThresholdLowCount()  {
		return getProperty(VUL_THR_LOW_COUNT_COLUMN);
	}

	public void setVulnerabilitiesThresholdLowCount(Integer value)  {
		setProperty(VUL_THR_LOW_COUNT_COLUMN, value);
	}

	public Integer getVulnerabilitiesThresholdNegligibleCount()  {
		return getProperty(VUL_THR_NEGLIGIBLE_COUNT_COLUMN);
	}

	public void setVulnerabilitiesThresholdNegligibleCount(Integer value)  {
		setProperty(VUL_THR_NEGLIGIBLE_COUNT_COLUMN, value);
	}

	public Integer getVulnerabilitiesThresholdUnknownCount()  {
		return getProperty(VUL_THR_UNKNOWN_COUNT_COLUMN);
	}

	public void setVulnerabilitiesThresholdUnknownCount(Integer value)  {
		setProperty(VUL_THR_UNKNOWN_COUNT_COLUMN, value);
	}

	public Integer getPrivilegedContainerAction()  {
		return getProperty(PRIVILEGED_CONTAINER_ACTION_COLUMN);
	}

	public void setPrivilegedContainerAction(Integer value)  {
		setProperty(PRIVILEGED_CONTAINER_ACTION_COLUMN, value);
	}

	public Boolean getForceDigestOnly()  {
		return getProperty(FORCE_DIGEST_ONLY_COLUMN);
	}

	public void setForceDigestOnly(Boolean enabled)  {
		setProperty(FORCE_DIGEST_ONLY_COLUMN, enabled);
	}

	public Boolean getBlockImageImport()  {
		return getProperty(BLOCK_IMAGE_IMPORT_COLUMN);
	}

	public void setBlockImageImport(Boolean enabled)  {
		setProperty(BLOCK_IMAGE_IMPORT_COLUMN, enabled);
	}

	public Boolean getBlockImageLoad()  {
		return getProperty(BLOCK_IMAGE_LOAD_COLUMN);
	}

	public void setBlockImageLoad(Boolean enabled)  {
		setProperty(BLOCK_IMAGE_LOAD_COLUMN, enabled);
	}

	public Boolean getRequiresActionUpdate()  {
		return getProperty(REQUIRES_ACTION_UPDATE_COLUMN);
	}

	/**
	 * Takes a primitive, so this setter can store true or false but not null, while the getter
	 * returns Boolean.
	 */
	public void setRequiresActionUpdate(boolean enabled)  {
		setProperty(REQUIRES_ACTION_UPDATE_COLUMN, enabled);
	}

	public Date getLastContainerControlEventFetch() {
		return getProperty(LAST_CONTAINER_CONTROL_EVENT_FETCH_COLUMN);
	}

	public void setLastContainerControlEventFetch(Date date) {
		setProperty(LAST_CONTAINER_CONTROL_EVENT_FETCH_COLUMN, date);
	}

	/**
	 * Returns a profile only when the host's stored state is -1, meaning it inherits; with any
	 * other stored state it returns null, so callers must handle null.
	 */
	public ContainerControlSecurityProfile getEffectiveContainerControlSecurityProfile(List<ContainerControlSecurityProfile> securityProfileChain) {
		ContainerControlSecurityProfile retVal = null;
		// A stored -1 hands the choice to the chain; for example, a stored 0 skips the chain and
		// yields null.
		if (getContainerControlState() == -1) {
			retVal = ContainerControlSecurityProfile.getEffectiveContainerControlSecurityProfile(securityProfileChain);
		}
		return retVal;
	}

	/**
	 * Resolves the state the host actually runs with: 2 when CCTRL is not licensed, the chain's
	 * state when the stored value is -1, otherwise the stored value.
	 */
	public int getEffectiveContainerControlState (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) {
		// The license check comes first, so an unlicensed host reports 2 even if its stored state
		// is 0.
		if (!com.dranotix.manager.core.ManagerGlobals.isLicensed(ContainerControlPluginConstants.CCTRL, context)) {
			return 2;
		}

		// The initial 2 is always replaced by one of the branches below.
		int retVal = 2;
		// Example: licensed, stored 1 returns 1; licensed, stored -1 returns whatever the chain
		// resolves for this context.
		if (getContainerControlState() == -1) {
			retVal = ContainerControlSecurityProfile.getEffectiveContainerControlState(securityProfileChain, context);
		} else {
			retVal =  getContainerControlState();
		}
		return retVal;
	}

	/**
	 * Hands getEffectivePropertyValue the license key, the host's own getter, a deferred chain
	 * lookup and the global setting. The global setting is loaded on every call, because Java
	 * evaluates arguments before the call, while the chain lookup runs only if the lambda is
	 * invoked.
	 */
	public Integer getEffectiveUnscannedImagesAction (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		// The SQLException in the signature can come from the global setting load, which runs
		// before the effective-value logic.
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getUnscannedImagesAction,
				() -> { return ContainerControlSecurityProfile.getEffectiveUnscannedImagesAction(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.unscannedImageAction, context),context);
	}

	/**
	 * Same pattern as the unscanned-images action, with the vulnerability-exceeds-threshold host
	 * value, chain lookup and global setting.
	 */
	public Integer getEffectiveVulExceedThresholdAction (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getVulExceedThresholdAction,
				() -> { return ContainerControlSecurityProfile.getEffectiveVulExceedThresholdAction(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.vulnerabilityExceedThresholdAction, context), context);
	}

	public Integer getEffectiveMalwareDetectedAction (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getMalwareDetectedAction,
				() -> { return ContainerControlSecurityProfile.getEffectiveMalwareDetectedAction(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.malwareDetectedAction, context), context);
	}

	/**
	 * The threshold getters below repeat this pattern once per severity, each pairing its host
	 * getter, chain lookup and global setting; a new severity needs all three wired the same way.
	 */
	public Integer getEffectiveVulnerabilitiesThresholdDefCon1Count (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getVulnerabilitiesThresholdDefCon1Count,
				() -> { return ContainerControlSecurityProfile.getEffectiveVulnerabilitiesThresholdDefCon1Count(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.defcon1VulThreshold, context), context);
	}

	public Integer getEffectiveVulnerabilitiesThresholdCriticalCount (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getVulnerabilitiesThresholdCriticalCount,
				() -> { return ContainerControlSecurityProfile.getEffectiveVulnerabilitiesThresholdCriticalCount(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.criticalVulThreshold, context), context);
	}

	public Integer getEffectiveVulnerabilitiesThresholdHighCount (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getVulnerabilitiesThresholdHighCount,
				() -> { return ContainerControlSecurityProfile.getEffectiveVulnerabilitiesThresholdHighCount(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.highVulThreshold, context), context);
	}

	public Integer getEffectiveVulnerabilitiesThresholdMediumCount (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getVulnerabilitiesThresholdMediumCount,
				() -> { return ContainerControlSecurityProfile.getEffectiveVulnerabilitiesThresholdMediumCount(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.mediumVulThreshold, context), context);
	}

	public Integer getEffectiveVulnerabilitiesThresholdLowCount (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getVulnerabilitiesThresholdLowCount,
				() -> { return ContainerControlSecurityProfile.getEffectiveVulnerabilitiesThresholdLowCount(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.lowVulThreshold, context), context);
	}

	public Integer getEffectiveVulnerabilitiesThresholdNegligibleCount (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getVulnerabilitiesThresholdNegligibleCount,
				() -> { return ContainerControlSecurityProfile.getEffectiveVulnerabilitiesThresholdNegligibleCount(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.negligibleVulThreshold, context), context);
	}

	public Integer getEffectiveVulnerabilitiesThresholdUnknownCount (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getVulnerabilitiesThresholdUnknownCount,
				() -> { return ContainerControlSecurityProfile.getEffectiveVulnerabilitiesThresholdUnknownCount(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.unknownVulThreshold, context), context);
	}

	public Integer getEffectivePrivilegedContainerAction (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getPrivilegedContainerAction,
				() -> { return ContainerControlSecurityProfile.getEffectivePrivilegedContainerAction(securityProfileChain, context);},
				Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.privilegedContainerAction, context), context);
	}

	/**
	 * The Boolean variants cast the loaded global setting to Boolean so that the default has the
	 * same type as the host getter and the chain lookup.
	 */
	public Boolean getEffectiveForceDigestOnly (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getForceDigestOnly,
				() -> { return ContainerControlSecurityProfile.getEffectiveForceDigestOnly(securityProfileChain, context);},
				(Boolean) Settings.loadGlobalSettingAsBoolean(ContainerControlSettingEditable.forceDigestOnly, context), context);
	}

	public Boolean getEffectiveBlockImageImport (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getBlockImageImport,
				() -> { return ContainerControlSecurityProfile.getEffectiveBlockImageImport(securityProfileChain, context);},
				(Boolean) Settings.loadGlobalSettingAsBoolean(ContainerControlSettingEditable.blockImageImport, context), context);
	}

	public Boolean getEffectiveBlockImageLoad (List<ContainerControlSecurityProfile> securityProfileChain, ILimitedContext context) throws java.sql.SQLException {
		return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL,
				this::getBlockImageLoad,
				() -> { return ContainerControlSecurityProfile.getEffectiveBlockImageLoad(securityProfileChain, context);},
				(Boolean) Settings.loadGlobalSettingAsBoolean(ContainerControlSettingEditable.blockImageLoad, context), context);
	}

	/**
	 * Sets nothing, so new objects keep whatever values the column definitions and setters give
	 * them.
	 */
	public void setPropertiesToNew() {
	}

	/**
	 * Returns exactly what the chain-data variant reports, using caller-supplied chain data
	 * instead of loading it.
	 */
	public boolean isContainerControlEnabled(SecurityProfileChainData securityProfileChainData, TNSession session) {
		if (isContainerControlOnUsingSPChainData(securityProfileChainData, session)) {
			return true;
		}

		return false;
	}

	/**
	 * Passes null as the profile list to the two-argument form, which forwards it to the chain
	 * data loader.
	 */
	private boolean isContainerControlOn(ILimitedContext context) {
		return isContainerControlOn(null, context);
	}

	/**
	 * Checks run in order and the first decisive one wins: a child host that is on gives true;
	 * otherwise an inactive agent, a missing CCTRL capability or an invisible feature gives false;
	 * then the profile chain; and last, the host's own stored state.
	 */
	private boolean isContainerControlOn(List<SecurityProfile> securityProfiles, ILimitedContext context) {

		// The child host is checked before this host's own agent, capability and visibility, so an
		// on child yields true even when this host would fail those checks.
		Host childHost = host.getCachedChildHost(context);
		if (childHost != null) {
			// The child's extension under the plugin namespace is cast to this class and asked the
			// same question through the one-argument form, which in turn checks that child's own
			// child host.
			ContainerControlHost childContainerControlHost = (ContainerControlHost)childHost.getExtension(ContainerControlPluginConstants.NAMESPACE);
			if (childContainerControlHost.isContainerControlOn(context)) {
				return true;
			}
		}

		// Each of the next three checks returns false at once, so the profile chain and stored
		// state are never read for a host that fails them.
		if (!host.isAgentActivated()) {
			return false;
		}

		if (!host.getCapabilityMapCached(context).can(ContainerControlPluginConstants.CCTRL)) {
			return false;
		}

		if (!com.dranotix.manager.core.ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, context)) {
			return false;
		}

		// Without a security profile ID the chain step is skipped, and only the stored state
		// decides.
		Integer securityProfileID = host.getSecurityProfileID();

		if (securityProfileID != null) {
			try {
				// The cast requires the passed ILimitedContext to be a Context at runtime; chain
				// data is loaded here on each call rather than taken from the caller.
				SecurityProfileChainData securityProfileChainData = SecurityProfileChainData.getSecurityProfileChainData((Context)context, securityProfiles);
				if (securityProfileChainData != null) {
					// Profiles are taken in chain order starting from this host's profile and
					// converted to their container control form before the state is resolved.
					List<ContainerControlSecurityProfile> securityProfileChain = ContainerControlSecurityProfile.getContainerControlSecurityProfiles(securityProfileChainData.getProfilesInChainOrder(securityProfileID));
					// Goes through getEffectiveContainerControlState, so an unlicensed host gets 2
					// here and this step cannot return true.
					if (getEffectiveContainerControlState(securityProfileChain, context) == ContainerControlHost.HOST_STATUS_ON) {
						return true;
					}
				}
			} catch (SQLException e) {
				// A database failure is logged and not rethrown; control falls through to the
				// stored-state check, so the result then depends only on the host's own value.
				log.error("SQLException occurred: ", e);
			}
		}

		// Compares the raw stored value, not the effective one. Example: a stored 0 returns true
		// here even when the chain step was skipped or failed, while a stored -1 returns false.
		if (getContainerControlState() == ContainerControlHost.HOST_STATUS_ON) {
			return true;
		}
		return false;
	}

	/**
	 * Same order of checks as isContainerControlOn, but it uses the caller's preloaded chain data,
	 * so it does no chain loading and has no SQLException path.
	 */
	private boolean isContainerControlOnUsingSPChainData(SecurityProfileChainData securityProfileChainData, TNSession session) {
		// The child lookup uses the session, but the child itself is checked through the
		// context-based form, which loads its own chain data.
		Host childHost = host.getCachedChildHost(session);
		if (childHost != null) {
			ContainerControlHost childContainerControlHost = (ContainerControlHost)childHost.getExtension(ContainerControlPluginConstants.NAMESPACE);
			if (childContainerControlHost.isContainerControlOn(session.getContext())) {
				return true;
			}
		}

		if (!host.isAgentActivated()) {
			return false;
		}

		if (!host.getCapabilityMapCached(session).can(ContainerControlPluginConstants.CCTRL)) {
			return false;
		}

		if (!com.dranotix.manager.core.ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, session.getContext())) {
			return false;
		}

		Integer securityProfileID = host.getSecurityProfileID();

		// Both a profile ID and non-null chain data are required; if either is missing, the chain
		// step is skipped and the stored state decides.
		if (securityProfileID != null && securityProfileChainData != null) {
			List<ContainerControlSecurityProfile> securityProfileChain = ContainerControlSecurityProfile.getContainerControlSecurityProfiles(securityProfileChainData.getProfilesInChainOrder(securityProfileID));
			if (getEffectiveContainerControlState(securityProfileChain, session.getContext()) == ContainerControlHost.HOST_STATUS_ON) {
				return true;
			}
		}

		// As in the context variant, the stored value is compared directly, so a stored -1 ends
		// with false.
		if (getContainerControlState() == ContainerControlHost.HOST_STATUS_ON) {
			return true;
		}
		return false;
	}


	/**
	 * Get effective container control state
	 * @param securityProfileChain
	 * @param session
	 * @return effective container control state
	 */
	public int getEffectiveContainerControlState (List<ContainerControlSecurityProfile> securityProfileChain, TNSession session) {

		// Mirrors the ILimitedContext overload using the session's context; both overloads must be
		// changed together to keep the same rules (unlicensed gives 2, stored -1 defers to the
		// chain).
		if (!com.dranotix.manager.core.ManagerGlobals.isLicensed(ContainerControlPluginConstants.CCTRL, session.getContext())) {
			return 2;
		}

		// Left unassigned here, and each branch below sets it before the return.
		int retVal;
		if (getContainerControlState() == -1) {
			retVal = ContainerControlSecurityProfile.getEffectiveContainerControlState(securityProfileChain, session.getContext());
		} else {
			retVal =  getContainerControlState();
		}
		return retVal;

	}

	/**
	 * Throws on the first failing rule in the order below. Every rule skips null values, so an
	 * unset column always passes.
	 */
	public void validate() throws ValidationException {

		// Unscanned-images and exceed-threshold actions accept 0, 1 or 2; for example, 3 throws
		// error.invalidAction.
		if (    getUnscannedImagesAction() != null
				&& !getUnscannedImagesAction().equals(0)
				&& !getUnscannedImagesAction().equals(1)
				&& !getUnscannedImagesAction().equals(2)) {
			throw new com.dranotix.commoncore.exceptions.ValidationException(new com.pelsavio.ds.platform.objects.Resource(ContainerControlPluginConstants.NAMESPACE, "error.invalidAction"));
		}
		if (    getVulExceedThresholdAction() != null
				&& !getVulExceedThresholdAction().equals(0)
				&& !getVulExceedThresholdAction().equals(1)
				&& !getVulExceedThresholdAction().equals(2)) {
			throw new com.dranotix.commoncore.exceptions.ValidationException(new com.pelsavio.ds.platform.objects.Resource(ContainerControlPluginConstants.NAMESPACE, "error.invalidAction"));
		}
		// Malware and privileged-container actions accept only 0 or 1, so 2 is rejected here even
		// though the two actions above accept it.
		if (    getMalwareDetectedAction() != null
				&& !getMalwareDetectedAction().equals(0)
				&& !getMalwareDetectedAction().equals(1)) {
			throw new com.dranotix.commoncore.exceptions.ValidationException(new com.pelsavio.ds.platform.objects.Resource(ContainerControlPluginConstants.NAMESPACE, "error.invalidAction"));
		}
		if (    getPrivilegedContainerAction() != null
				&& !getPrivilegedContainerAction().equals(0)
				&& !getPrivilegedContainerAction().equals(1)) {
			throw new com.dranotix.commoncore.exceptions.ValidationException(new com.pelsavio.ds.platform.objects.Resource(ContainerControlPluginConstants.NAMESPACE, "error.invalidAction"));
		}
		if (    getVulnerabilitiesThresholdDefCon1Count() != null && getVulnerabilitiesThresholdDefCon1Count() > Integer.MAX_VALUE
				|| getVulnerabilitiesThresholdCriticalCount() != null && getVulnerabilitiesThresholdCriticalCount() > Integer.MAX_VALUE
				|| getVulnerabilitiesThresholdHighCount() != null && getVulnerabilitiesThresholdHighCount() > Integer.MAX_VALUE
				|| getVulnerabilitiesThresholdMediumCount() != null && getVulnerabilitiesThresholdMediumCount() > Integer.MAX_VALUE
				|| getVulnerabilitiesThresholdLowCount() != null && getVulnerabilitiesThresholdLowCount() > Integer.MAX_VALUE
				|| getVulnerabilitiesThresholdNegligibleCount() != null && getVulnerabilitiesThresholdNegligibleCount() > Integer.MAX_VALUE
				|| getVulnerabilitiesThresholdUnknownCount() != null && getVulnerabilitiesThresholdUnknownCount() > Integer.MAX_VALUE) {
			throw new com.dranotix.commoncore.exceptions.ValidationException(new com.pelsavio.ds.platform.objects.Resource(ContainerControlPluginConstants.NAMESPACE, "error.thresholdShouldNotBeLargerThan", new Object[]{Integer.MAX_VALUE}));
		}
		// The lowest threshold allowed is -1; any one of the seven counts below -1, for example
		// -2, throws with the not-less-than-negative-one message.
		if (    getVulnerabilitiesThresholdDefCon1Count() != null && getVulnerabilitiesThresholdDefCon1Count() < -1
				|| getVulnerabilitiesThresholdCriticalCount() != null && getVulnerabilitiesThresholdCriticalCount() < -1
				|| getVulnerabilitiesThresholdHighCount() != null && getVulnerabilitiesThresholdHighCount() < -1
				|| getVulnerabilitiesThresholdMediumCount() != null && getVulnerabilitiesThresholdMediumCount() < -1
				|| getVulnerabilitiesThresholdLowCount() != null && getVulnerabilitiesThresholdLowCount() < -1
				|| getVulnerabilitiesThresholdNegligibleCount()  != null && getVulnerabilitiesThresholdNegligibleCount() < -1
				|| getVulnerabilitiesThresholdUnknownCount() != null && getVulnerabilitiesThresholdUnknownCount() < -1) {
			throw new com.dranotix.commoncore.exceptions.ValidationException(new com.pelsavio.ds.platform.objects.Resource(ContainerControlPluginConstants.NAMESPACE, "error.thresholdShouldNotBeLessThanNegativeOne"));
		}

	}
}
