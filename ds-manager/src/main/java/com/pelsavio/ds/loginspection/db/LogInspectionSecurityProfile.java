/*
 * Stores the log inspection settings of one security profile as an extension row tied to exactly
 * one security profile through a unique foreign key. Its state column uses -1 to mean that this
 * profile sets nothing of its own. The static helpers work over such rows: one turns plain
 * profiles into their log inspection extensions, and another walks a chain of them to find the
 * state that applies, falling back to a global setting. Instance methods count profile-level
 * overrides and rebuild, from an audit snapshot, the rules that were assigned at a past time.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

public class LogInspectionSecurityProfile extends SecurityProfileExtension {
    public static final String TABLE_NAME = "loginspectionsecurityprofiles";
    public static final String LOGINSPECTIONSECURITYPROFILEID = "LogInspectionSecurityProfileID";
    public static final String LOGINSPECTIONSTATE = "LogInspectionState";
    /**
     * Shared by every instance; built once by the static block and rebuilt by reinitialize, so all
     * instances see the same column layout.
     */
    private static SchemaTable schemaTable = null;

    static {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        if (schemaTable == null)
            initSchemaTable();
        return schemaTable;
    }

    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // The security profile key is made unique, so one profile has at most one row here; the
        // state column gets -1 as its value when nothing is set, the same value the state checks
        // treat as unset.
        schemaTable = new SchemaTable(TABLE_NAME,
                new SchemaColumn[] {
                        new SchemaColumn(LOGINSPECTIONSECURITYPROFILEID),
                        DatabaseManager.getSecurityProfileForeignKeyColumn().uniqueKey(),
                        new SchemaColumn(LOGINSPECTIONSTATE, Types.INTEGER, -1, false)});
    }
    
    public LogInspectionSecurityProfile() {
        this.friendlyNameResourceKey = "all.databaseObjectNames.logInspectionSecurityProfile";
    }

    public Integer getLogInspectionSecurityProfileID() {
        return getPropertyAsInteger(LOGINSPECTIONSECURITYPROFILEID);
    }

    public void setLogInspectionSecurityProfileID(Integer loginspectionsecurityprofileid) {
        setProperty(LOGINSPECTIONSECURITYPROFILEID, loginspectionsecurityprofileid);
    }
    
    public Integer getSecurityProfileID() {
        return this.getPropertyAsInteger("SecurityProfileID");
    }
    
    public void setSecurityProfileID(Integer securityprofileid) {
        setProperty("SecurityProfileID", securityprofileid);
    }

    public int getLogInspectionState() {
        // The stored Integer is unboxed to int, so a row whose state property is null throws
        // NullPointerException here.
        return getPropertyAsInteger(LOGINSPECTIONSTATE);
    }

    public void setLogInspectionState(int loginspectionstate) {
        setProperty(LOGINSPECTIONSTATE, loginspectionstate);
    }
    
    //Return a list of LogInspectionRule at a historic point in time.
    public List<LogInspectionRule> getLogInspectionRulesFromAudit(Document snapshot, Date date, TNSession session) throws Exception {
    	// The snapshot only gives the bridge rows; each rule itself is then loaded as it stood at
    	// the given date, and a rule with no history at that date comes back null and is left out.
    	List<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileLogInspectionRule.class, snapshot);
        List<LogInspectionRule> logInspectionRules = new ArrayList<LogInspectionRule>();
        LogInspectionRule rule = null;
        for (SecurityProfileLogInspectionRule securityProfileRule : securityProfileLogInspectionRules) {
        	rule = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, securityProfileRule.getLogInspectionRuleID(), date, session);
        	if (rule != null) {
        		logInspectionRules.add(rule);
        	}
        }
        // Sorted ignoring case, so rules named "beta" and "Alpha" come out as Alpha, beta.
        Collections.sort(logInspectionRules, (o1, o2) -> o1.getFullName().compareToIgnoreCase(o2.getFullName()));
        return logInspectionRules;
    }

    public int countSecurityProfileLevelLogInspectionOverrides(TNSession session) throws SQLException{
        int stateOverride = 0;
        // An explicit state (anything but -1) counts as one override on top of the setting
        // overrides.
        if(getLogInspectionState() != -1)
            stateOverride = 1;
        SystemSettingManager manager = Platform.getPlatform(LogInspectionPluginConstants.NAMESPACE).getSystemSettingManager();
        // Counts this profile's log inspection setting overrides, filtered by the plugin's setting
        // filter; for example 3 such settings plus a state of 1 gives 4.
        return securityProfile.countSecurityProfileLevelSettingsNotIncludingObjectOverride(manager.getSettingFilter(LogInspectionPluginConstants.LI), session) +
                            stateOverride;
    }
    
    public static List<LogInspectionSecurityProfile> getLogInspectionSecurityProfiles(List<SecurityProfile> profilesIn) {
        List<LogInspectionSecurityProfile> returnList = new ArrayList<LogInspectionSecurityProfile>();
        for(SecurityProfile profile : profilesIn){
            // Null profiles are skipped; the extension registered under the plugin namespace is
            // cast without a check, so an extension of another type would throw
            // ClassCastException.
            if(profile != null)
                returnList.add((LogInspectionSecurityProfile)profile.getExtension(LogInspectionPluginConstants.NAMESPACE));
        }
        return returnList;
    }

    public static int getEffectiveLogInspectionState(List<LogInspectionSecurityProfile> securityProfileChain, ILimitedContext context) throws SQLException{
        // Licensing is checked first, so an unlicensed context always gets 2 whatever the chain or
        // global setting says.
        if (!ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI, context)){
            // state used when the module is not licensed
            return 2;
        }
        if(securityProfileChain == null)
            return Settings.loadGlobalSettingAsInt(LogInspectionSettingEditable.logInspectionState, context);
        // The first profile in list order with a state other than -1 wins, so the order of the
        // chain decides precedence; for states [-1, 3, 1] the result is 3.
        for(LogInspectionSecurityProfile profile : securityProfileChain)
            if(profile.getLogInspectionState() != -1)
                return profile.getLogInspectionState();
        // Reached when the chain is empty or every profile holds -1.
        return Settings.loadGlobalSettingAsInt(LogInspectionSettingEditable.logInspectionState, context);
        
    }

    public void validate(TNSession session) throws ValidationException {
    }
}
