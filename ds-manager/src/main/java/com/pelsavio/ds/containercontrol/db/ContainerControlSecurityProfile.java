/*
 * Stores the container control settings that extend one security profile as a database row, and
 * works out which of those settings take effect for a profile. The static column constants feed
 * one shared static SchemaTable, which is built when the class loads and rebuilt by reinitialize.
 * Typed getters and setters read and write the columns through the inherited property store. The
 * static getEffective helpers scan a chain of profiles for effective values; the state lookup
 * falls back to a global setting. saveExtensionOnly first runs autofillConfigurations and then
 * persists through the superclass, which does not call validate.
 */
package com.pelsavio.ds.containercontrol.db;

import com.google.common.base.Optional;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingEditable;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the Class definition and the structure about the table of the Container Control Security Profile data.
 *
 */
public class ContainerControlSecurityProfile extends SecurityProfileExtension {
    /**
     * Lowest threshold value validate accepts. Anything below -1 is rejected with the "less than
     * negative one" error, so -1 itself stays a legal stored threshold.
     */
    public static final int THRESHOLD_DEFAULT = -1;
    /**
     * Upper limit that validate compares every threshold against; it is also passed into that
     * error message as the bound to display.
     */
    public static final int THRESHOLD_UPPERBOUND = Integer.MAX_VALUE;

    /**
     * Table name handed to the SchemaTable built in initSchemaTable.
     */
    public static final String TABLE_NAME = "containercontrolsecurityprofiles";

    /**
     * Name of the single index declared in initSchemaTable, which covers only the
     * RequiresActionUpdate column.
     */
    public static final String INDEX_REQUIRES_ACTION_UPDATE = "CCtrlSecPf_ReqActionUpdate";

    /**
     * Property key for this row's own ID. The column constant below and the ID getter and setter
     * all use this same string, so changing it here changes all three together.
     */
    public static final String CONTAINER_CONTROL_SECURITY_PROFILE_ID = "ContainerControlSecurityProfileID";
    public static final SchemaColumn<Integer> CONTAINER_CONTROL_SECURITYP_ROFILE_ID_COLUMN = new SchemaColumn<Integer>(CONTAINER_CONTROL_SECURITY_PROFILE_ID);
    /**
     * Foreign key column to the owning security profile, obtained from DatabaseManager and marked
     * with uniqueKey(). Its accessors below use the literal name "SecurityProfileID" rather than
     * this constant.
     */
    public static final SchemaColumn<Integer> SECURITY_PROFILE_ID = DatabaseManager.getSecurityProfileForeignKeyColumn().uniqueKey();
    public static final String CONTAINER_CONTROL_STATE = "ContainerControlState";
    /**
     * Built with -1 as its third argument. The effective-state lookups, autofillConfigurations,
     * validate and the override count all treat -1 as "not customized".
     */
    public static final SchemaColumn<Integer> CONTAINERCONTROL_STATE_COLUMN = new SchemaColumn<Integer>(CONTAINER_CONTROL_STATE,
                                                                                   Types.INTEGER, -1, false);
    
    public static final String UNSCANNED_IMAGES_ACTION = "UnscannedImagesAction";
    /**
     * Like every action and threshold column after it, this column is built with null and true as
     * its last two arguments, unlike the state column. autofillConfigurations either clears these
     * columns or fills them in before save.
     */
    public static final SchemaColumn<Integer> UNSCANNED_IMAGES_ACTION_COLUMN = new SchemaColumn<Integer>(UNSCANNED_IMAGES_ACTION, Types.INTEGER,
                                                                                                         null, true);
    public static final String VUL_EXCEED_THRESHOLD_ACTION = "VulExceedThresholdAction";
    public static final SchemaColumn<Integer> VUL_EXCEED_THRESHOLD_ACTION_COLUMN = new SchemaColumn<Integer>(VUL_EXCEED_THRESHOLD_ACTION,
                                                                                                               Types.INTEGER, null, true);
    
    /**
     * First of seven threshold columns, one per severity level. validate checks each one against
     * THRESHOLD_DEFAULT and THRESHOLD_UPPERBOUND, and autofillConfigurations resolves each one
     * with its own global setting.
     */
    public static final String VUL_THR_DEFCON1_COUNT = "VulThrDefcon1Count";
    public static final SchemaColumn<Integer> VUL_THR_DEFCON1_COUNT_COLUMN = new SchemaColumn<Integer>(VUL_THR_DEFCON1_COUNT, Types.INTEGER,
                                                                                                              null, true);
    public static final String VUL_THR_CRITICAL_COUNT = "VulThrCriticalCount";
    public static final SchemaColumn<Integer> VUL_THR_CRITICAL_COUNT_COLUMN = new SchemaColumn<Integer>(VUL_THR_CRITICAL_COUNT, Types.INTEGER,
                                                                                                              null, true);
    public static final String VUL_THR_HIGH_COUNT = "VulThrHighCount";
    public static final SchemaColumn<Integer> VUL_THR_HIGH_COUNT_COLUMN = new SchemaColumn<Integer>(VUL_THR_HIGH_COUNT, Types.INTEGER, null, true);
    
    public static final String VUL_THR_MEDIUM_COUNT = "VulThrMediumCount";
    public static final SchemaColumn<Integer> VUL_THR_MEDIUM_COUNT_COLUMN = new SchemaColumn<Integer>(VUL_THR_MEDIUM_COUNT, Types.INTEGER, null, true);
    public static final String VUL_THR_LOW_COUNT = "VulThrLowCount";
    public static final SchemaColumn<Integer> VUL_THR_LOW_COUNT_COLUMN = new SchemaColumn<Integer>(VUL_THR_LOW_COUNT, Types.INTEGER, null, true);
    public static final String VUL_THR_NEGLIGIBLE_COUNT = "VulThrNegligibleCount";
    public static final SchemaColumn<Integer> VUL_THR_NEGLIGIBLE_COUNT_COLUMN = new SchemaColumn<Integer>(VUL_THR_NEGLIGIBLE_COUNT,
                                                                                                            Types.INTEGER, null, true);
    public static final String VUL_THR_UNKNOWN_COUNT = "VulThrUnknownCount";
    public static final SchemaColumn<Integer> VUL_THR_UNKNOWN_COUNT_COLUMN = new SchemaColumn<Integer>(VUL_THR_UNKNOWN_COUNT, Types.INTEGER, null,
                                                                                                              true);
    /**
     * The malware and privileged-container action columns accept a narrower code range in validate
     * than the unscanned and exceed-threshold actions.
     */
    public static final String MALWARE_DETECTED_ACTION = "MalwareDetectedAction";
    public static final SchemaColumn<Integer> MALWARE_DETECTED_ACTION_COLUMN = new SchemaColumn<Integer>(MALWARE_DETECTED_ACTION, Types.INTEGER,
                                                                                                            null, true);
    public static final String PRIVILEGED_CONTAINER_ACTION = "PrivilegedContainerAction";
    public static final SchemaColumn<Integer> PRIVILEGED_CONTAINER_ACTION_COLUMN = new SchemaColumn<Integer>(PRIVILEGED_CONTAINER_ACTION, Types.INTEGER, null, true);
    
    public static final String FORCE_DIGEST_ONLY = "ForceDigestOnly";
    /**
     * The three Boolean flag columns starting here are never cleared or filled by
     * autofillConfigurations, and validate never checks them.
     */
    public static final SchemaColumn<Boolean> FORCE_DIGEST_ONLY_COLUMN = new SchemaColumn<Boolean>(FORCE_DIGEST_ONLY, Types.BOOLEAN, null, true);
    
    public static final String BLOCK_IMAGE_IMPORT = "BlockImageImport";
    public static final SchemaColumn<Boolean> BLOCK_IMAGE_IMPORT_COLUMN = new SchemaColumn<Boolean>(BLOCK_IMAGE_IMPORT, Types.BOOLEAN, null, true);
    
    public static final String BLOCK_IMAGE_LOAD = "BlockImageLoad";
    public static final SchemaColumn<Boolean> BLOCK_IMAGE_LOAD_COLUMN = new SchemaColumn<Boolean>(BLOCK_IMAGE_LOAD, Types.BOOLEAN, null, true);

    public static final String REQUIRES_ACTION_UPDATE = "RequiresActionUpdate";
    /**
     * Built with true and false as its last two arguments, unlike the other Boolean columns. Its
     * setter takes a primitive boolean, so null cannot be stored through it.
     */
    public static final SchemaColumn<Boolean> REQUIRES_ACTION_UPDATE_COLUMN = new SchemaColumn<Boolean>(REQUIRES_ACTION_UPDATE, Types.BOOLEAN, true, false);

    /**
     * Shared by all instances. It is assigned at class load and replaced by reinitialize, so every
     * instance returns the most recently built table.
     */
    private static SchemaTable schemaTable;

    static{
        // Builds the table once at class load, so getSchemaTable normally returns it without
        // rebuilding.
        initSchemaTable();
    }

    public ContainerControlSecurityProfile() {
        super();
        // Only the resource key for the display name is set, in an inherited field. Every column
        // starts empty until it is set or loaded.
        this.friendlyNameResourceKey = "all.databaseObjectNames.containerControlSecurityProfile";
    }

    @Override
    public SchemaTable getSchemaTable() {
        // Rebuilds the table if it is still unset, so this method never returns null.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    @Override
    public void reinitialize() {
        // Builds a fresh SchemaTable from the same static column constants. The column objects are
        // reused; only the table wrapper is new.
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // The column array lists all eighteen constants declared above. A new column must also be
        // added here, or it is not part of the table definition.
        schemaTable = new SchemaTable(TABLE_NAME,
                new SchemaColumn[] {
                        CONTAINER_CONTROL_SECURITYP_ROFILE_ID_COLUMN,
                        SECURITY_PROFILE_ID,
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
                        REQUIRES_ACTION_UPDATE_COLUMN
                },
                new SchemaIndex[] {
                        new SchemaIndex(INDEX_REQUIRES_ACTION_UPDATE, false, new SchemaIndex.Column[] {new SchemaIndex.Column(REQUIRES_ACTION_UPDATE_COLUMN, true)}),
                });
    }

    public Integer getContainerControlSecurityProfileID() {
        return getPropertyAsInteger(CONTAINER_CONTROL_SECURITY_PROFILE_ID);
    }

    public void setContainerControlSecurityProfileID(Integer value) {
        setProperty(CONTAINER_CONTROL_SECURITY_PROFILE_ID, value);
    }

    public Integer getSecurityProfileID() {
        // Reads the foreign key by the literal name "SecurityProfileID", whereas the ID accessors
        // above use the string constant that also names their column.
        return getPropertyAsInteger("SecurityProfileID");
    }

    public void setSecurityProfileID(Integer value) {
        setProperty("SecurityProfileID", value);
    }

    /**
     * Unboxes the stored Integer into a primitive int. Every effective-state check in this class
     * compares this value with -1.
     */
    public int getContainerControlState() {
        return getPropertyAsInteger(CONTAINER_CONTROL_STATE);
    }

    public void setContainerControlState(int value) {
        setProperty(CONTAINER_CONTROL_STATE, value);
    }

    public Integer getUnscannedImagesAction() {
    	// Reads through the typed column constant, so the value comes back already as an Integer;
    	// null means this profile sets no value.
    	return getProperty(UNSCANNED_IMAGES_ACTION_COLUMN);
    }

    public void setUnscannedImagesAction(Integer value) {
    	setProperty(UNSCANNED_IMAGES_ACTION_COLUMN, value);
    }

    public Integer getVulExceedThresholdAction() {
    	return getProperty(VUL_EXCEED_THRESHOLD_ACTION_COLUMN);
    }

    public void setVulExceedThresholdAction(Integer value) {
    	setProperty(VUL_EXCEED_THRESHOLD_ACTION_COLUMN, value);
    }

    public Integer getMalwareDetectedAction() {
    	return getProperty(MALWARE_DETECTED_ACTION_COLUMN);
    }

    public void setMalwareDetectedAction(Integer value) {
    	setProperty(MALWARE_DETECTED_ACTION_COLUMN, value);
    }
    
    public Integer getVulnerabilitiesThresholdDefCon1Count() {
    	// Null here means this profile has no threshold of its own. When the state is 0,
    	// autofillConfigurations then takes the chain's value or the defcon1VulThreshold global
    	// setting.
    	return getProperty(VUL_THR_DEFCON1_COUNT_COLUMN);
    }

    public void setVulnerabilitiesThresholdDefCon1Count(Integer value) {
    	setProperty(VUL_THR_DEFCON1_COUNT_COLUMN, value);
    }
    
    public Integer getVulnerabilitiesThresholdCriticalCount() {
    	return getProperty(VUL_THR_CRITICAL_COUNT_COLUMN);
    }

    public void setVulnerabilitiesThresholdCriticalCount(Integer value) {
    	setProperty(VUL_THR_CRITICAL_COUNT_COLUMN, value);
    }
    
    public Integer getVulnerabilitiesThresholdHighCount() {
    	return getProperty(VUL_THR_HIGH_COUNT_COLUMN);
    }

    public void setVulnerabilitiesThresholdHighCount(Integer value) {
    	setProperty(VUL_THR_HIGH_COUNT_COLUMN, value);
    }
    
    public Integer getVulnerabilitiesThresholdMediumCount() {
    	return getProperty(VUL_THR_MEDIUM_COUNT_COLUMN);
    }

    public void setVulnerabilitiesThresholdMediumCount(Integer value) {
    	setProperty(VUL_THR_MEDIUM_COUNT_COLUMN, value);
    }
    
    public Integer getVulnerabilitiesThresholdLowCount() {
    	return getProperty(VUL_THR_LOW_COUNT_COLUMN);
    }

    public void setVulnerabilitiesThresholdLowCount(Integer value) {
    	setProperty(VUL_THR_LOW_COUNT_COLUMN, value);
    }
    
    public Integer getVulnerabilitiesThresholdNegligibleCount() {
    	return getProperty(VUL_THR_NEGLIGIBLE_COUNT_COLUMN);
    }

    public void setVulnerabilitiesThresholdNegligibleCount(Integer value) {
    	setProperty(VUL_THR_NEGLIGIBLE_COUNT_COLUMN, value);
    }
    
    public Integer getVulnerabilitiesThresholdUnknownCount() {
    	return getProperty(VUL_THR_UNKNOWN_COUNT_COLUMN);
    }

    public void setVulnerabilitiesThresholdUnknownCount(Integer value) {
    	setProperty(VUL_THR_UNKNOWN_COUNT_COLUMN, value);
    }
    
    public Integer getPrivilegedContainerAction() {
    	return getProperty(PRIVILEGED_CONTAINER_ACTION_COLUMN);
    }
    
    public void setPrivilegedContainerAction(Integer value) {
    	setProperty(PRIVILEGED_CONTAINER_ACTION_COLUMN, value);
    }
    
    public Boolean getForceDigestOnly() {
    	// Null means the flag is unset on this profile. No code in this class ever gives it a
    	// default.
    	return getProperty(FORCE_DIGEST_ONLY_COLUMN);
    }
    
    public void setForceDigestOnly(Boolean bool) {
    	setProperty(FORCE_DIGEST_ONLY_COLUMN, bool);
    }
    
    public Boolean getBlockImageImport() {
    	return getProperty(BLOCK_IMAGE_IMPORT_COLUMN);
    }
    
    public void setBlockImageImport(Boolean bool) {
    	setProperty(BLOCK_IMAGE_IMPORT_COLUMN, bool);
    }
    
    public Boolean getBlockImageLoad() {
    	return getProperty(BLOCK_IMAGE_LOAD_COLUMN);
    }
    
    public void setBlockImageLoad(Boolean bool) {
    	setProperty(BLOCK_IMAGE_LOAD_COLUMN, bool);
    }
    
    public Boolean getRequiresActionUpdate() {
    	return getProperty(REQUIRES_ACTION_UPDATE_COLUMN);
    }
    
    public void setRequiresActionUpdate(boolean bool) {
    	setProperty(REQUIRES_ACTION_UPDATE_COLUMN, bool);
    }
    
    /**
     * Get effective container control security profile.
     *<p/>
     * Return the first security profile in the chain whose container control
     * state is customized (not -1), or null if there is none.
     * 
     * @param securityProfileChain the security profile chain
     * @return the effective profile, or null
     */
    public static ContainerControlSecurityProfile getEffectiveContainerControlSecurityProfile(List<ContainerControlSecurityProfile> securityProfileChain) {
    	// A null chain yields null. An empty chain, or one where every profile holds -1, also
    	// yields null after the loop.
    	if (securityProfileChain == null) {
    		return null;
    	}
    	for (ContainerControlSecurityProfile profile : securityProfileChain) {
    		// Chain order decides the result. For example, chain [A(-1), B(1), C(0)] returns B
    		// because A is skipped. Unlike getEffectiveContainerControlState, this method ignores
    		// licensing and global settings.
    		if (profile.getContainerControlState() != -1) {
    			return profile;
    		}
    	}
    	return null;
    }
    
  
    /**
     * Get effective container control state.
     *
     * @param securityProfileChain the security profile chain
     * @param context              the context
     * @return the effective container control state
     */
    public static int getEffectiveContainerControlState(List<ContainerControlSecurityProfile> securityProfileChain,
                                                     ILimitedContext context) {
        // The license check runs before anything else. Without the CCTRL license the result is 2,
        // whatever the chain or the global setting hold.
        if (!ManagerGlobals.isLicensed(ContainerControlPluginConstants.CCTRL, context)) {
            return 2;
        }
        if (securityProfileChain == null) {
            // A null chain falls straight back to the global containerControlState setting.
            return Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.containerControlState, context);
        }

        // Get the first security profile with the container control state customized.
        for (ContainerControlSecurityProfile profile : securityProfileChain) {
            // Example: chain [A(-1), B(0), C(1)] returns 0 from B. The global setting below is
            // loaded only when the chain is empty or every profile holds -1.
            if (profile.getContainerControlState() != -1) {
                return profile.getContainerControlState();
            }
        }
        return Settings.loadGlobalSettingAsInt(ContainerControlSettingEditable.containerControlState, context);
    }
    
    /**
     * Get the the effect setting value of "Unscanned Images" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "Unscanned Images"
     */
    public static Integer getEffectiveUnscannedImagesAction(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Delegates to the inherited getEffectivePropertyValue, passing the CCTRL license key, the
    	// chain, a getter that reads this column from each profile, and null as the fourth
    	// argument. How a value is picked from the chain is decided there. autofillConfigurations
    	// treats a null result as "nothing in the chain" and falls back to unscannedImageAction.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getUnscannedImagesAction(), null, context);
    }
    
    /**
     * Get the the effect setting value of "Vulnerability Exceed Threshold" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "Vulnerability Exceed Threshold"
     */
    public static Integer getEffectiveVulExceedThresholdAction(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same delegation, reading the exceed-threshold action. autofillConfigurations falls back
    	// to the vulnerabilityExceedThresholdAction global setting when this returns null.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getVulExceedThresholdAction(), null, context);
    }
    
    /**
     * Get the the effect setting value of "Malware Detected" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "Malware Detected"
     */
    public static Integer getEffectiveMalwareDetectedAction(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same delegation, reading the malware action. A null result sends autofillConfigurations
    	// to the malwareDetectedAction global setting.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getMalwareDetectedAction(), null, context);
    }
    
    /**
     * Get the the effect setting value of "DefCon1" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "DefCon1"
     */
    public static Integer getEffectiveVulnerabilitiesThresholdDefCon1Count(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same delegation, reading the DefCon1 threshold. The matching global setting is
    	// defcon1VulThreshold.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getVulnerabilitiesThresholdDefCon1Count(), null, context);
    }
    
    /**
     * Get the the effect setting value of "Critical" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "Critical"
     */
    public static Integer getEffectiveVulnerabilitiesThresholdCriticalCount(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same delegation for the critical threshold, with criticalVulThreshold as the global
    	// setting in autofillConfigurations.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getVulnerabilitiesThresholdCriticalCount(), null, context);
    }
    
    /**
     * Get the the effect setting value of "High" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "High"
     */
    public static Integer getEffectiveVulnerabilitiesThresholdHighCount(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same delegation for the high threshold, with highVulThreshold as the global setting.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getVulnerabilitiesThresholdHighCount(), null, context);
    }
    
    /**
     * Get the the effect setting value of "Medium" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "Medium"
     */
    public static Integer getEffectiveVulnerabilitiesThresholdMediumCount(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same delegation for the medium threshold, with mediumVulThreshold as the global setting.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getVulnerabilitiesThresholdMediumCount(), null, context);
    }
    
    /**
     * Get the the effect setting value of "Low" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "Low"
     */
    public static Integer getEffectiveVulnerabilitiesThresholdLowCount(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same delegation for the low threshold, with lowVulThreshold as the global setting.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getVulnerabilitiesThresholdLowCount(), null, context);
    }
    
    /**
     * Get the the effect setting value of "Negligible" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "Negligible"
     */
    public static Integer getEffectiveVulnerabilitiesThresholdNegligibleCount(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same delegation for the negligible threshold, with negligibleVulThreshold as the global
    	// setting.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getVulnerabilitiesThresholdNegligibleCount(), null, context);
    }
    
    /**
     * Get the the effect setting value of "Unknown" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "Unknown"
     */
    public static Integer getEffectiveVulnerabilitiesThresholdUnknownCount(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same delegation for the unknown threshold, with unknownVulThreshold as the global
    	// setting.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getVulnerabilitiesThresholdUnknownCount(), null, context);
    }
    
    /**
     * Get the the effect setting value of "Privileged Container Started" from the
     * {@link ContainerControlSecurityProfile} list.
     * 
     * @param securityProfileChain
     *            list of {@link ContainerControlSecurityProfile}
     * @param context
     *            The context.
     * @return setting value of "Privileged Container Started"
     */
    public static Integer getEffectivePrivilegedContainerAction(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same delegation for the privileged-container action, with privilegedContainerAction as
    	// the global setting.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getPrivilegedContainerAction(), null, context);
    }
    
    public static Boolean getEffectiveForceDigestOnly(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Resolves the Boolean flag through the same inherited helper. autofillConfigurations does
    	// not call this, so this class applies no global default to the flag.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getForceDigestOnly(), null, context);
    }
    
    public static Boolean getEffectiveBlockImageImport(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same as above for the block-image-import flag; a null result is returned to the caller
    	// unchanged.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getBlockImageImport(), null, context);
    }
    
    public static Boolean getEffectiveBlockImageLoad(List<ContainerControlSecurityProfile> securityProfileChain, 
    		ILimitedContext context) {
    	// Same as above for the block-image-load flag.
    	return getEffectivePropertyValue(ContainerControlPluginConstants.CCTRL, securityProfileChain,
                profile -> profile.getBlockImageLoad(), null, context);
    }
    
  
    /**
     * Get list of container control security profiles. Convert the security profile list to container control security profile list.
     * 
     * @param profilesIn the profiles in with Container Control extended data
     * @return the list
     */
    public static List<ContainerControlSecurityProfile> getContainerControlSecurityProfiles(List<SecurityProfile> profilesIn) {
        // Always returns a new list, which is empty when the input is null or empty, so callers
        // can iterate without a null check.
        List<ContainerControlSecurityProfile> returnList = new ArrayList<ContainerControlSecurityProfile>(); 
        if (profilesIn != null) {
            for (SecurityProfile profile : profilesIn) {
                // Null profiles are skipped, so the output can be shorter than the input. The
                // remaining order is kept, which the first-match chain lookups depend on.
                if (profile != null) {
                	// Each profile's extension under this plugin's namespace is cast to this
                	// class, so that extension must be a ContainerControlSecurityProfile.
                	returnList.add((ContainerControlSecurityProfile)profile.getExtension(ContainerControlPluginConstants.NAMESPACE)); 
                }
            }
        }
        
        return returnList;
    }
    
    /**
     * Count security profile level container control overrides.
     * 
     * @param session with database
     * @return the count
     * @throws SQLException the SQL exception
     */
    public int countSecurityProfileLevelContainerControlOverrides(TNSession session) throws SQLException {
        // The total starts from this extension's own state; the settings overrides are added when
        // the method returns.
        int count = 0;

        // A customized state counts as two overrides
        if (getContainerControlState() != -1) {
            count += 2;
        }

        // The CCTRL setting filter comes from this namespace's system setting manager. The owning
        // security profile counts its overrides that match the filter, leaving out object-level
        // ones, and adds the state's share. Example: state 1 with three matching overrides gives 3
        // + 2 = 5; state -1 gives 3.
        SystemSettingManager manager = Platform.getPlatform(ContainerControlPluginConstants.NAMESPACE).getSystemSettingManager();

        // Determine security profile settings overrides
        return this.securityProfile.countSecurityProfileLevelSettingsNotIncludingObjectOverride(manager.getSettingFilter(ContainerControlPluginConstants.CCTRL),
                session) + count;
    }

    /**
     * Normalizes the action and threshold columns just before save, based only on the container
     * control state. Any state other than -1 or 0 skips both branches and leaves every column as
     * set.
     */
    private void autofillConfigurations(TNSession session) throws SQLException {
        int state = getContainerControlState();
        // A non-customized profile keeps no action or threshold values. All eleven such columns
        // are cleared, and the Boolean flags and RequiresActionUpdate are left alone.
        if (state == -1) {
            setUnscannedImagesAction(null);
            setVulExceedThresholdAction(null);
            setVulnerabilitiesThresholdCriticalCount(null);
            setVulnerabilitiesThresholdDefCon1Count(null);
            setVulnerabilitiesThresholdHighCount(null);
            setVulnerabilitiesThresholdMediumCount(null);
            setVulnerabilitiesThresholdLowCount(null);
            setVulnerabilitiesThresholdNegligibleCount(null);
            setVulnerabilitiesThresholdUnknownCount(null);
            setMalwareDetectedAction(null);
            setPrivilegedContainerAction(null);
        } else if (state == 0) {
        	// State 0 fills the gaps. Each setting keeps its own value if set, otherwise takes the
        	// chain's value, otherwise the global setting.
        	Integer parentID = getParentSecurityProfileID();
	        // The chain starts at the parent, so this profile is not part of the chain lookup. Its
	        // own values are checked separately, as the first option in each fallback below.
	        LinkedList<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(parentID, session);
	        // IDs become profile objects in chain order and then their extensions, because the
	        // getEffective helpers take extensions.
	        LinkedList<SecurityProfile> securityProfilesChainOrder = 
	                SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, session);        
	        List<ContainerControlSecurityProfile> cctrlSecurityProfilesChain = getContainerControlSecurityProfiles(securityProfilesChainOrder);
    		
    		// Guava's Optional.or keeps the first present value, so the order is own value, then
    		// chain, then global. Example: own null, chain 1, global 0 gives 1; own 2 gives 2. All
    		// three arguments are evaluated before the calls, so the chain lookup and the global
    		// load run even when the own value is set.
    		Optional<Integer> unscannedImageActionOptional = Optional.fromNullable(getUnscannedImagesAction()).
    				or(Optional.fromNullable(getEffectiveUnscannedImagesAction(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.unscannedImageAction, session.getContext())));
    		// The resolved value is written back, so the saved row holds the action explicitly
    		// instead of null.
    		setUnscannedImagesAction(unscannedImageActionOptional.get());
    		
    		// Same three-step fallback for the exceed-threshold action.
    		Optional<Integer> exceedThresholdActionOptional = Optional.fromNullable(getVulExceedThresholdAction()).
    				or(Optional.fromNullable(getEffectiveVulExceedThresholdAction(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.vulnerabilityExceedThresholdAction, session.getContext())));
    		setVulExceedThresholdAction(exceedThresholdActionOptional.get());
    		
    		// Thresholds resolve the same way, each severity with its own global setting. Any
    		// resolved value, including -1, is stored as is.
    		Optional<Integer> thresholdDefCon1Optional = Optional.fromNullable(getVulnerabilitiesThresholdDefCon1Count()).
    				or(Optional.fromNullable(getEffectiveVulnerabilitiesThresholdDefCon1Count(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.defcon1VulThreshold, session.getContext())));
    		setVulnerabilitiesThresholdDefCon1Count(thresholdDefCon1Optional.get());
    		
    		// Critical threshold: own value, then chain, then criticalVulThreshold.
    		Optional<Integer> thresholdCriticalOptional = Optional.fromNullable(getVulnerabilitiesThresholdCriticalCount()).
    				or(Optional.fromNullable(getEffectiveVulnerabilitiesThresholdCriticalCount(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.criticalVulThreshold, session.getContext())));
    		setVulnerabilitiesThresholdCriticalCount(thresholdCriticalOptional.get());
    		
    		// High threshold: own value, then chain, then highVulThreshold.
    		Optional<Integer> thresholdHighOptional = Optional.fromNullable(getVulnerabilitiesThresholdHighCount()).
    				or(Optional.fromNullable(getEffectiveVulnerabilitiesThresholdHighCount(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.highVulThreshold, session.getContext())));
    		setVulnerabilitiesThresholdHighCount(thresholdHighOptional.get());
    		
    		// Medium threshold: own value, then chain, then mediumVulThreshold.
    		Optional<Integer> thresholdMediumOptional = Optional.fromNullable(getVulnerabilitiesThresholdMediumCount()).
    				or(Optional.fromNullable(getEffectiveVulnerabilitiesThresholdMediumCount(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.mediumVulThreshold, session.getContext())));
    		setVulnerabilitiesThresholdMediumCount(thresholdMediumOptional.get());
    		
    		// Low threshold: own value, then chain, then lowVulThreshold.
    		Optional<Integer> thresholdLowOptional = Optional.fromNullable(getVulnerabilitiesThresholdLowCount()).
    				or(Optional.fromNullable(getEffectiveVulnerabilitiesThresholdLowCount(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.lowVulThreshold, session.getContext())));
    		setVulnerabilitiesThresholdLowCount(thresholdLowOptional.get());
    		
    		// Negligible threshold: own value, then chain, then negligibleVulThreshold.
    		Optional<Integer> thresholdNegligibleOptional = Optional.fromNullable(getVulnerabilitiesThresholdNegligibleCount()).
    				or(Optional.fromNullable(getEffectiveVulnerabilitiesThresholdNegligibleCount(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.negligibleVulThreshold, session.getContext())));
    		setVulnerabilitiesThresholdNegligibleCount(thresholdNegligibleOptional.get());
    		
    		// Unknown threshold: own value, then chain, then unknownVulThreshold.
    		Optional<Integer> thresholdUnknownOptional = Optional.fromNullable(getVulnerabilitiesThresholdUnknownCount()).
    				or(Optional.fromNullable(getEffectiveVulnerabilitiesThresholdUnknownCount(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.unknownVulThreshold, session.getContext())));
    		setVulnerabilitiesThresholdUnknownCount(thresholdUnknownOptional.get());
    		
    		// Malware action: own value, then chain, then malwareDetectedAction.
    		Optional<Integer> malewareDetectedActionOptional = Optional.fromNullable(getMalwareDetectedAction()).
    				or(Optional.fromNullable(getEffectiveMalwareDetectedAction(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.malwareDetectedAction, session.getContext())));
    		setMalwareDetectedAction(malewareDetectedActionOptional.get());
    		
    		// Privileged-container action: own value, then chain, then privilegedContainerAction.
    		Optional<Integer> privilegedContainerActionOptional = Optional.fromNullable(getPrivilegedContainerAction()).
    				or(Optional.fromNullable(getEffectivePrivilegedContainerAction(cctrlSecurityProfilesChain, session.getContext()))).
    				or(Optional.fromNullable(Settings.loadGlobalSettingAsInt(
    						ContainerControlSettingEditable.privilegedContainerAction, session.getContext())));
    		setPrivilegedContainerAction(privilegedContainerActionOptional.get());
        }
    }

    @Override
    public void saveExtensionOnly(ITNSession session) throws SQLException {
        // Autofill runs before the superclass save, so the written row already holds the cleared
        // or resolved values. The cast requires the session to be a TNSession.
        autofillConfigurations((TNSession)session);
        // Persistence itself is left entirely to the superclass.
        super.saveExtensionOnly(session);
    }

    /**
     * Checks the action codes and threshold ranges and throws a ValidationException at the first
     * failure. The session is not used, and saveExtensionOnly does not call this, so callers must
     * run it themselves before saving.
     */
    public void validate(TNSession session) throws ValidationException {
    	// Profiles in state -1 skip every check, consistent with autofillConfigurations clearing
    	// those columns for state -1 anyway.
    	if(getContainerControlState() == -1) {
    		return;
    	}

    	// Null passes. The unscanned and exceed-threshold actions accept only 0, 1 or 2; for
    	// example, 3 throws error.invalidAction.
    	if(getUnscannedImagesAction() != null && 
    			!(getUnscannedImagesAction().equals(0) ||
    					getUnscannedImagesAction().equals(1) ||
    					getUnscannedImagesAction().equals(2))) {
			throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE,
    	                "error.invalidAction"));
		}
    	
    	if(getVulExceedThresholdAction() != null && 
    			!(getVulExceedThresholdAction().equals(0) ||
    					getVulExceedThresholdAction().equals(1) ||
    					getVulExceedThresholdAction().equals(2))) {
    		throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE,
	                "error.invalidAction"));
    	}
    	
    	// The malware and privileged-container actions accept only 0 or 1, so 2, which is valid
    	// for the two actions above, is rejected here with the same error key.
    	if(getMalwareDetectedAction() != null && 
    			!(getMalwareDetectedAction().equals(0) ||
    				getMalwareDetectedAction().equals(1))) {
    		throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE,
	                "error.invalidAction"));
    	}
    	
    	if(getPrivilegedContainerAction() != null && 
    			!(getPrivilegedContainerAction().equals(0) ||
    					getPrivilegedContainerAction().equals(1))) {
    		throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE,
	                "error.invalidAction"));
    	}
    	
    	// Null thresholds are skipped, and any single value above the bound fails the whole check
    	// with one error.
    	if((getVulnerabilitiesThresholdDefCon1Count() != null && getVulnerabilitiesThresholdDefCon1Count() > THRESHOLD_UPPERBOUND)||
        		(getVulnerabilitiesThresholdCriticalCount() != null && getVulnerabilitiesThresholdCriticalCount() > THRESHOLD_UPPERBOUND)||
        		(getVulnerabilitiesThresholdHighCount() != null && getVulnerabilitiesThresholdHighCount() > THRESHOLD_UPPERBOUND)||
        		(getVulnerabilitiesThresholdMediumCount() != null && getVulnerabilitiesThresholdMediumCount() > THRESHOLD_UPPERBOUND)||
        		(getVulnerabilitiesThresholdLowCount() != null && getVulnerabilitiesThresholdLowCount() > THRESHOLD_UPPERBOUND)||
        		(getVulnerabilitiesThresholdNegligibleCount() != null && getVulnerabilitiesThresholdNegligibleCount() > THRESHOLD_UPPERBOUND)||
        		(getVulnerabilitiesThresholdUnknownCount() != null && getVulnerabilitiesThresholdUnknownCount() > THRESHOLD_UPPERBOUND)) {
    		throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE,
	                 "error.thresholdShouldNotBeLargerThan", new Object[] {THRESHOLD_UPPERBOUND}));
    	}
    	
    	// Example: a high threshold of -2 throws this error, while -1 and 0 pass. Unlike the
    	// upper-bound error, this one carries no message argument.
    	if((getVulnerabilitiesThresholdDefCon1Count() != null && getVulnerabilitiesThresholdDefCon1Count() < THRESHOLD_DEFAULT)||
        		(getVulnerabilitiesThresholdCriticalCount() != null && getVulnerabilitiesThresholdCriticalCount() < THRESHOLD_DEFAULT)||
        		(getVulnerabilitiesThresholdHighCount() != null && getVulnerabilitiesThresholdHighCount() < THRESHOLD_DEFAULT)||
        		(getVulnerabilitiesThresholdMediumCount() != null && getVulnerabilitiesThresholdMediumCount() < THRESHOLD_DEFAULT)||
        		(getVulnerabilitiesThresholdLowCount() != null && getVulnerabilitiesThresholdLowCount() < THRESHOLD_DEFAULT)||
        		(getVulnerabilitiesThresholdNegligibleCount() != null && getVulnerabilitiesThresholdNegligibleCount() < THRESHOLD_DEFAULT)||
        		(getVulnerabilitiesThresholdUnknownCount() != null && getVulnerabilitiesThresholdUnknownCount() < THRESHOLD_DEFAULT)) {
    		throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE,
	                 "error.thresholdShouldNotBeLessThanNegativeOne"));
    	}
    }
   
}
