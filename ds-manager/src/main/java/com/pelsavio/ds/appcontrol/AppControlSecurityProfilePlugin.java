/*
 * Connects App Control to security profiles. It builds the AC summary tooltip and light for
 * profile and host tables, writes AC audit headers, reads form parameters into the profile, and
 * creates, loads and saves the profile's AC extension. The extension is an
 * AppControlSecurityProfile stored in the profile's property map under
 * "appcontrolsecurityprofiles": getExtension and createNewAppControlSecurityProfile put it there,
 * and saveExtension persists it. Its int state uses -1 for "inherit", 0 for on and 2 for off. An
 * inheriting profile walks its parent chain and falls back to the global appControlState setting.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.resources.AppControlAuditResources;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class AppControlSecurityProfilePlugin extends SecurityProfile.SecurityProfilePlugin {
    
    protected static final Log log = LogFactory.getLog(AppControlSecurityProfilePlugin.class);

    /** 
     * Populate the summary fields in the SecurityProfile to be used on both profile and host table.
     */
    @Override
    public void populateSummaryFields(SecurityProfile securityProfile,  ConfigurationInformationProvider cip, boolean showPolicyInheritance, ISecurityProfileChainData securityProfileChainData, TNSession session) throws SQLException {
        // Delegates entirely to populateSummaryAC, which is public so it can also be called on its
        // own.
        populateSummaryAC(securityProfile, cip, showPolicyInheritance, securityProfileChainData, session);
    }

	/** 
	 * A detailed implementation of populating the summary fields for AC.
	 * The profile chain data is used to look up inherited states. */
	public void populateSummaryAC(SecurityProfile securityProfile,  ConfigurationInformationProvider cip, boolean showPolicyInheritance, ISecurityProfileChainData securityProfileChainData, TNSession session) throws SQLException {

	    Locale l = session.getLocale();
        // When the pre-check fails, the method returns before setSummary, so no AC summary is
        // written for this profile.
        if (!securityProfile.passPreCheck(AppControlPluginConstants.AC, AppControlPluginConstants.FEATURE_ICON_AC, session))
            return;
        
        // first, retrieve the extension
        AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) securityProfile.getExtension(AppControlPluginConstants.NAMESPACE);

        // Starting values: the light stays GREY unless a branch sets on, and overrides stays true
        // except in the -1 branch, where the profile does not set its own value.
        boolean on = false;
        boolean overrides = true;
        int state;
        String tooltip = "";
        state = appControlSecurityProfile.getAppControlState();
        switch (state) {
            // An own state of 0 gives a GREEN light and the ON tooltip.
            case 0:
                on = true;
                tooltip = PlatformResources.ON.getString(l);
                break;

            case 2:
                tooltip = PlatformResources.OFF.getString(l);
                break;

            // A state of -1 means the profile does not set AC itself. The base tooltip is DEFAULT
            // for a root profile and INHERITED for a child. With showPolicyInheritance it is
            // replaced by the effective ON or OFF. Example: a child with -1, a parent with 0, and
            // showPolicyInheritance false gives tooltip INHERITED, a GREEN light and overrides
            // false.
            case -1:
                overrides = false;
                if (securityProfile.getParentSecurityProfileID() == null) {
                    tooltip = PlatformResources.DEFAULT.getString(l);
                } else {
                    tooltip = PlatformResources.INHERITED.getString(l);
                }

                switch (getInhertitedAppControlState(securityProfile, securityProfileChainData, session)) {
                    case 0:
                        on = true;
                        if (showPolicyInheritance) {
                            tooltip = PlatformResources.ON.getString(l);
                        }
                        break;
                    // Any inherited value other than 0, including unrecognized numbers, shows as
                    // off with a GREY light.
                    case 2:
                    default:
                        if (showPolicyInheritance) {
                            tooltip = PlatformResources.OFF.getString(l);
                        }
                }

                break;

            // Any other own state, such as 1, gives the UNKNOWN tooltip and a GREY light.
            default:
                tooltip = PlatformResources.UNKNOWN.getString(l);
        }
        securityProfile.setSummary(AppControlPluginConstants.AC, tooltip, (on ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY), overrides, session);

    }

	
    /**
     * Resolves the effective state for an inheriting profile. It returns the first explicit value
     * up the chain, or the global setting when none is found.
     */
    private int getInhertitedAppControlState(SecurityProfile securityProfile,  ISecurityProfileChainData securityProfileChainData, TNSession session) {
        
        // get the AppControl inherited property
        if (securityProfile.getParentSecurityProfileID() != null) {
            List<SecurityProfile> list = securityProfileChainData.getProfilesInChainOrder(securityProfile.getSecurityProfileID());
            // The first entry of the chain list is skipped, so only the entries after it are
            // checked for a value.
            boolean first = true;
            for (SecurityProfile profile: list) {
                if (first) {
                    first = false;
                    continue;
                }
                AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) profile.getExtension(AppControlPluginConstants.NAMESPACE);
                int state = appControlSecurityProfile.getAppControlState();
                // Stops at the first explicit value. Example: a chain of [self -1, parent -1,
                // grandparent 2] returns 2.
                if (state != -1) {
                    return state;
                }
            }
        }

        // Reached for a root profile, or when every later profile in the chain still holds -1.
        return Settings.loadGlobalSettingAsInt(AppControlSettingEditable.appControlState, session);
    }
	
    @Override
    public void getFullDescriptionHeader(SecurityProfile securityProfile, AuditBuilder audit, boolean preventDescAuthUnlicensedModules, TNSession session)
    {
        // The AC line is added to the audit only when the feature is visible under the
        // unlicensed-modules flag.
        if (ManagerGlobals.isVisible(AppControlPluginConstants.AC, preventDescAuthUnlicensedModules, session.getContext()))
        {
            audit.append(AppControlAuditResources.APPCONTROL, securityProfile.getSummaryTooltipShort(AppControlPluginConstants.AC));
        }
    }

    @Override
    public void getFullDescriptionBody(SecurityProfile property, AuditBuilder audit,
            Date lastUpdatedDate, Document configuration, boolean preventDescAuthUnlicensedModules, TNSession session) throws Exception {

    }

    @Override
    public void getFullDescriptionForOverrides(SecurityProfile securityProfile, AuditBuilder audit,
            Date lastUpdatedDate, Document configuration, boolean preventDescAuthUnlicensedModules, TNSession session) throws Exception {
    }

    @Override
    public void getChangedDescriptionHeader(SecurityProfile securityProfile, SecurityProfile lastObject, AuditBuilder audit, boolean preventDescAuthUnlicensedModules, TNSession session)
    {
        if (ManagerGlobals.isVisible(AppControlPluginConstants.AC, preventDescAuthUnlicensedModules, session.getContext()))
        {
            // Passes the previous profile's short tooltip first and the current one second, so the
            // audit records the change from old to new.
            audit.appendIfChanged(AppControlAuditResources.APPCONTROL,
                    lastObject.getSummaryTooltipShort(AppControlPluginConstants.AC),
                    securityProfile.getSummaryTooltipShort(AppControlPluginConstants.AC));
        }
    }

    @Override
    public void getChangedDescriptionBody(SecurityProfile securityProfile, AuditBuilder audit, Date lastUpdatedDate, Document configuration,
            SecurityProfile lastObject, Date lastLastUpdatedDate, Document lastConfiguration, boolean preventDescAuthUnlicensedModules, TNSession session) throws Exception {

    }

    @Override
    public void getChangedDescriptionOverrides(SecurityProfile securityProfile, AuditBuilder audit,
            Date lastUpdatedDate, Document configuration, SecurityProfile lastObject, Date lastLastUpdatedDate, Document lastConfiguration, boolean preventDescAuthUnlicensedModules, TNSession session) throws Exception {
    }

    @Override
    public void getRelatedForAudit(SecurityProfile securityProfile, List<PersistentObject<ITNSession>> addTo, TNSession session) throws SQLException {
    }

    @Override
    public void readParameters(SecurityProfile securityProfile, IParameters parameters) {
        
        // Assumes the extension for this namespace is an AppControlSecurityProfile; the cast fails
        // if it is not.
        AppControlSecurityProfile appControlSP = (AppControlSecurityProfile) securityProfile.getExtension(AppControlPluginConstants.NAMESPACE);
        
        // AC State
        if (!parameters.isParameterNull("appControlState")) {
            appControlSP.setAppControlState(parameters.getParameterAsInt("appControlState"));
        }

        // AC Inheritance
        if (!parameters.isParameterNull("useInheritedAppControlState")) {
            boolean inherited = parameters.getParameterAsBoolean("useInheritedAppControlState");
            if (inherited) {
                appControlSP.setAppControlState(-1);
            }
        }
    }

    @Override
    public void runCustomActions(List<String> actionList, Host host, TNSession session) {
    }

    @Override
    public void addJoinForExtension(Criteria criteria) {
        // Adds the extension's table to the query, so profiles loaded with this criteria can carry
        // their AC data.
        criteria.join(AppControlSecurityProfile.class);
    }

    /**
     * If the extension is not present, it creates a new one. 
     * Otherwise, it retrieves the existing one.
     */
    @Override
    public SecurityProfileExtension getExtension(SecurityProfile securityProfile) {
        AppControlSecurityProfile extension;
        // The stored extension is reused only when the key exists and holds a non-null value;
        // otherwise a new one is created and stored. Either way, repeated calls return the same
        // object.
        if (securityProfile.containsProperty("appcontrolsecurityprofiles")
                && securityProfile.getProperty("appcontrolsecurityprofiles") != null) {
            extension = (AppControlSecurityProfile) securityProfile.getProperty("appcontrolsecurityprofiles");
            // Relinks a reused extension to the profile asking for it.
            extension.setSecurityProfile(securityProfile);
        } else {
            extension = createNewAppControlSecurityProfile(securityProfile); 
        }
        
        return extension;
    }

    /**
     * Saves the extension, creating a new one when requested.
     */
    @Override
    public void saveExtension(SecurityProfile securityProfile, boolean isNew, ITNSession session) throws SQLException {
        // Four cases. If an extension exists, it is saved (and marked new when requested). If the
        // key holds null, a new extension is made only when isNew. If the key is absent, a new one
        // is made only when isNew. If the key is absent and isNew is false, nothing is saved.
        if (securityProfile.containsProperty("appcontrolsecurityprofiles")) {

            AppControlSecurityProfile appControlSP = (AppControlSecurityProfile) securityProfile.getProperty("appcontrolsecurityprofiles");
            if (appControlSP != null) {
                // ensure we are setting status as expected
                if (isNew) {
                    appControlSP.setNew(true);
                }

                // Copies the profile's current ID into the extension when they differ, so the
                // saved row carries that ID.
                if (!securityProfile.getSecurityProfileID().equals(appControlSP.getSecurityProfileID())) {
                    appControlSP.setSecurityProfileID(securityProfile.getSecurityProfileID());
                }

                appControlSP.saveExtensionOnly(session);

            } else if (isNew) {
                // only spawn new extension if requested. Existing extension would remain null otherwise.
                appControlSP = createNewAppControlSecurityProfile(securityProfile);
                appControlSP.saveExtensionOnly(session);
            }

        } else if (isNew) {
            AppControlSecurityProfile appControlSP = createNewAppControlSecurityProfile(securityProfile);
            appControlSP.saveExtensionOnly(session);
        }
    }
    
    /**
     * Builds an extension with default field values, linked to the profile by ID and by reference.
     */
    private AppControlSecurityProfile createNewAppControlSecurityProfile(SecurityProfile securityProfile) {
        AppControlSecurityProfile extension = new AppControlSecurityProfile();
        extension.setSecurityProfileID(securityProfile.getSecurityProfileID());
        extension.setSecurityProfile(securityProfile);
        
        // set the extension in the property table
        securityProfile.getProperties().put("appcontrolsecurityprofiles", extension);

        return extension;
    }
    

    @Override
    public void populateBasePolicyForUpgrade(SecurityProfile securityProfile, XMLWriter configBlock, TNSession session) throws SQLException {
        // Copies the current global appControlState into the profile's extension, then writes the
        // setting's default string back as the global value through the config block.
        AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) securityProfile.getExtension(AppControlPluginConstants.NAMESPACE);

        // This read must happen before the save on the next line. Otherwise the profile would
        // receive the default value instead of the value in force before the upgrade.
        appControlSecurityProfile.setAppControlState(Settings.loadGlobalSettingAsInt(AppControlSettingEditable.appControlState, session));
        Settings.saveGlobalSetting(AppControlSettingEditable.appControlState, AppControlSettingEditable.appControlState.getDefaultString(), configBlock, session);
    }

}
