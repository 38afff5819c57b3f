/*
 * Persists the App Control settings of one security profile as an extension row in its own table,
 * and works out the values a host uses by walking a chain of these extensions. The state column
 * uses -1 as its inherit marker, which getAppControlStateNoInheritance turns into null before the
 * state reaches chain resolution. The ruleset, lockdown and whitelist-mode columns are nullable
 * and are handed to chain resolution as stored. The static getEffective methods take the list
 * built by getAppControlSecurityProfiles and pass one getter per setting to the inherited
 * getEffectivePropertyValue. Saving can trigger a ruleset check for the owning profile, and
 * validate rejects a ruleset ID that cannot be loaded.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppControlSecurityProfile extends SecurityProfileExtension {

    public static final Log log = LogFactory.getLog(AppControlSecurityProfile.class);

    public static final String TABLE_NAME = "appcontrolsecurityprofiles";

    public static final SchemaColumn<Integer> APPCONTROLSECURITYPROFILEID = new SchemaColumn<>("AppControlSecurityProfileID");
    /**
     * Marked as a unique key, so the table holds at most one extension row per security profile.
     */
    public static final SchemaColumn<Integer> SECURITYPROFILEID = DatabaseManager.getSecurityProfileForeignKeyColumn().uniqueKey();

    // -1 means the state is inherited
    public static final SchemaColumn<Integer> APPCONTROLSTATE = new SchemaColumn<>("AppControlState", Types.INTEGER, -1, false);
    /**
     * This column and the next two are nullable with a null default, unlike the state column,
     * which is non-nullable and defaults to -1.
     */
    public static final SchemaColumn<Long> RULESETID = new SchemaColumn<>("RulesetID", Types.BIGINT, null, true);
    public static final SchemaColumn<Boolean> LOCKDOWN = new SchemaColumn<>("Lockdown", Types.BOOLEAN, null, true);
    public static final SchemaColumn<Integer> WHITELIST_MODE = new SchemaColumn<>("WhitelistMode", Types.INTEGER, null, true);

    /**
     * Shared by all instances; the static initializer builds it, reinitialize rebuilds it, and
     * getSchemaTable rebuilds it if it is null.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        if(schemaTable == null)
            initSchemaTable();
        return schemaTable;
    }

    public void reinitialize() { initSchemaTable(); }

    private static void initSchemaTable() {
        // The literal table name matches TABLE_NAME, so both must change together if the table is
        // renamed.
        schemaTable = new SchemaTable("appcontrolsecurityprofiles", APPCONTROLSECURITYPROFILEID, SECURITYPROFILEID, APPCONTROLSTATE, RULESETID, LOCKDOWN, WHITELIST_MODE);
    }

    /**
     * Sets the resource key used for this object's display name.
     */
    public AppControlSecurityProfile() {
        this.friendlyNameResourceKey = "all.databaseObjectNames.appControlSecurityProfile";
    }

    public Integer getAppControlSecurityProfileID() { return getProperty(APPCONTROLSECURITYPROFILEID); }
    public void setAppControlSecurityProfileID(Integer id) { setProperty(APPCONTROLSECURITYPROFILEID, id); }

    public Integer getSecurityProfileID() { return getProperty(SECURITYPROFILEID); }
    /**
     * Sets the value under the literal property name, which saveExtensionOnly also tests with
     * containsKey.
     */
    public void setSecurityProfileID(Integer id) { setProperty("SecurityProfileID", id); }

    // AppControlState
    public int getAppControlState() { return getProperty(APPCONTROLSTATE); }
    /**
     * Maps the -1 inherit marker to null so chain resolution treats this level as unset: a stored
     * 1 returns 1, and a stored -1 returns null.
     */
    private Integer getAppControlStateNoInheritance() {
        int state = getAppControlState();
        return (state == -1) ? null : state;
    }
    public void setAppControlState(int state) { setProperty(APPCONTROLSTATE, state); }

    // RulesetID
    public Long getRulesetID() { return getProperty(RULESETID); }
    public void setRulesetID(Long rulesetID) { setProperty(RULESETID, rulesetID); }

    // Lockdown
    public Boolean getLockdown() { return getProperty(LOCKDOWN); }
    public void setLockdown(Boolean lockdown) { setProperty(LOCKDOWN, lockdown); }

    // WhitelistMode
    public Integer getWhitelistMode() { return getProperty(WHITELIST_MODE); }
    public void setWhitelistMode(Integer whitelistMode) { setProperty(WHITELIST_MODE, whitelistMode); }

    /**
     * Counts the App Control values this profile sets itself: an explicit state counts 2, a
     * whitelist mode 1 and a ruleset 1, while lockdown is not counted. The security profile's
     * count of its own settings that match the AC setting filter is then added. For example, state
     * 1 with no whitelist mode and ruleset 7 gives 3 plus that settings count.
     */
    public int countSecurityProfileLevelAppControlOverrides(TNSession session) throws SQLException {
        int count = 0;

        if (getAppControlState() != -1) {
            count = count + 2;
        }
        if (getWhitelistMode() != null) {
            count++;
        }
        if (getRulesetID() != null) {
            count++;
        }

        SystemSettingManager ssMgr = Platform.getPlatform(AppControlPluginConstants.NAMESPACE).getSystemSettingManager();
        return count + securityProfile.countSecurityProfileLevelSettingsNotIncludingObjectOverride(ssMgr.getSettingFilter(AppControlPluginConstants.AC), session);
    }

    /**
     * Returns the extension registered under the plugin namespace for each non-null profile, in
     * input order. Null entries are skipped, and a null list yields an empty list. Each extension
     * is cast, so one of another class throws ClassCastException.
     */
    public static List<AppControlSecurityProfile> getAppControlSecurityProfiles(List<SecurityProfile> profilesIn) {
        List<AppControlSecurityProfile> returnList = new ArrayList<>();

        if (profilesIn == null)
            return returnList;

        for (SecurityProfile profile : profilesIn) {
            if (profile != null) {
                returnList.add((AppControlSecurityProfile) profile.getExtension(AppControlPluginConstants.NAMESPACE));
            }
        }

        return returnList;
    }

    /**
     * Loads the global state setting first and passes it, together with the fixed value 2, to the
     * six-argument getEffectivePropertyValue. Each chain level is read through
     * getAppControlStateNoInheritance, so levels holding -1 reach resolution as null.
     */
    public static int getEffectiveAppControlState(List<AppControlSecurityProfile> securityProfileChain, ILimitedContext context) throws SQLException {
        // The initial active mode that will be used for the Host if ModeInherit is the setting chosen
        Integer initialActiveModeSetting = Settings.loadGlobalSettingAsInt(AppControlSettingEditable.appControlState, context);

        return getEffectivePropertyValue(AppControlPluginConstants.AC, securityProfileChain,
                AppControlSecurityProfile::getAppControlStateNoInheritance,
                2,
                initialActiveModeSetting,
                context);
    }

    /**
     * This lookup and the next two pass the stored value straight through, with no -1 mapping, and
     * give null as the fourth argument of the five-argument form.
     */
    public static Long getEffectiveRulesetID(List<AppControlSecurityProfile> securityProfileChain, ILimitedContext context) {
        return getEffectivePropertyValue(AppControlPluginConstants.AC, securityProfileChain, AppControlSecurityProfile::getRulesetID, null, context);
    }

    public static Boolean getEffectiveLockdown(List<AppControlSecurityProfile> securityProfileChain, ILimitedContext context) {
        return getEffectivePropertyValue(AppControlPluginConstants.AC, securityProfileChain, AppControlSecurityProfile::getLockdown, null, context);
    }

    public static Integer getEffectiveWhitelistMode(List<AppControlSecurityProfile> securityProfileChain, ILimitedContext context) {
        return getEffectivePropertyValue(AppControlPluginConstants.AC, securityProfileChain, AppControlSecurityProfile::getWhitelistMode, null, context);
    }

    /**
     * Accepts two XML layouts. If the element contains a nested element named after this class,
     * the superclass parses it; otherwise only the id attribute is read, as the security profile
     * ID. A missing or non-numeric id makes Integer.valueOf throw NumberFormatException. Settings
     * are read from the element in both layouts.
     */
    @Override
    public void fromXML(Element element, PersistentObject.Overrides overrides, boolean includeLimitedExport) throws Exception {
        NodeList firstGenerationCheckNodeList = element.getElementsByTagName(this.getClass().getSimpleName());
        if (firstGenerationCheckNodeList.getLength() > 0) {
            super.fromXML(element, overrides, includeLimitedExport); // first generation style
        } else {
            String securityProfileId = element.getAttribute("id"); // second generation style
            setSecurityProfileID(Integer.valueOf(securityProfileId));
        }
        settingsFromXML(element);
    }

    @Override
    public void saveExtensionOnly(ITNSession originalSession) throws SQLException {
        // Decided before the superclass save, from the properties marked modified at that point.
        // Cleanup runs only when the security profile ID is set and the whitelist mode or the
        // ruleset has changed.
        boolean doCleanup = false;
        if (properties.containsKey("SecurityProfileID")) {
            Set<String> modified = getPropertiesModified();
            if (modified.contains(WHITELIST_MODE.getName()) || modified.contains(RULESETID.getName())) {
                doCleanup = true;
            }
        }
        super.saveExtensionOnly(originalSession);
        if(doCleanup) {
            // Runs after the row is saved, using the owning profile's ID. The session must be a
            // TNSession, or the cast throws.
            AppControlRulesetUtilities.verifyRulesetForSecurityProfileWithLock(securityProfile.getSecurityProfileID(), (TNSession) originalSession);
        }
    }

    /**
     * A null ruleset always passes. Otherwise, any exception raised while loading the ruleset by
     * key becomes the error.rulesetNotFound validation error, whatever its cause, and the original
     * exception is not kept.
     */
    public void validate(TNSession session) throws ValidationException {
        final Long rulesetID = getRulesetID();
        if(rulesetID != null) {
            try {
                AppControlRulesetPeer.retrieveByPK(rulesetID, session);
            }catch(Exception e) {
                throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.rulesetNotFound"));
            }
        }
    }

}
