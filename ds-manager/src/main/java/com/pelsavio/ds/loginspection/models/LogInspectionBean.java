/*
 * Backs the Log Inspection page for either a single host or a security profile.
 * processMultiLevelRequest checks the license, calls loadData to fill the advanced settings and
 * the host or profile extension objects, then reads posted settings and runs commands, reloading
 * after any command. Saving goes through doSave, which validates the two clip settings, writes
 * changed settings, and stores the module state on the host or profile extension, writing -1 when
 * the state is inherited. The extension objects that doSave writes are set only by loadData, so
 * loadData must have run for the same host or profile first.
 */
package com.pelsavio.ds.loginspection.models;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.MajorFeatureModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionHost;
import com.pelsavio.ds.loginspection.db.LogInspectionSecurityProfile;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;

/**
 * Defines the model data for the LogInspectionMain and its child frames:
 * Events/Rules/Configuration.
 */
public class LogInspectionBean extends MajorFeatureModelBean {
    // Whether Log Inspection is licensed
    private boolean featureLicensed = false;
    
    // settings fields
    private AdvancedSetting logInspectionState =
        new AdvancedSetting(LogInspectionSettingEditable.logInspectionState, settingsList);
    /**
     * The syslog and storage clip settings are the only ones validateSettings checks before a
     * save. Each setting is built against the inherited settingsList, which loadData and doSave
     * iterate.
     */
    private AdvancedSetting logInspectionSyslogClip =
        new AdvancedSetting(LogInspectionSettingEditable.logInspectionSyslogClip, settingsList);
    private AdvancedSetting logInspectionStorageClip =
            new AdvancedSetting(LogInspectionSettingEditable.logInspectionStorageClip, settingsList);

    // database extension objects
    private LogInspectionHost logInspectionHost = null;
    /**
     * Both extensions are set in loadData from the current host or profile under the plugin
     * namespace. They stay null on a page that is neither, and the profile extension also stays
     * null for a host with no security profile.
     */
    private LogInspectionSecurityProfile logInspectionSecurityProfile = null;

    /**
     * The license is checked before loadData, but data is loaded even when unlicensed. An
     * unlicensed request only gets the license message, is marked unchanged and returns before
     * postback parameters or commands are handled.
     */
    public boolean processMultiLevelRequest() throws ModelException, AuthenticationException {
        featureLicensed = ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI, context);
        
        loadData();
        
        if (!isFeatureLicensed()){
            setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
            setChanged(false);
            return true;
        }
        
        if (isPostback()){
            readAdvancedSettingParameters();
        }

        //disable if not licensed
        if (!featureLicensed) {
            logInspectionState.setValue(0x002);
        }
        
        processCommands();
        if (!isCommandNull()){
            reload();
        }
                        
        return true;
    }

    /**
     * Load initial data for the whole page.
     */
    protected void loadData() {
        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            // load all the actual database data
            for (AdvancedSetting setting : settingsList) {
                // The previous-value snapshot is taken after both the stored and default values
                // are loaded, so it reflects database data rather than anything posted later in
                // the request.
                loadSettingString(setting, connection);
                loadDefaultString(setting, connection);
                setting.setPreviousValue();
                setting.getHostSettingInfo().loadNameMap(connection);
            }
            
            if (isForHost()){
                // For a host, the state value comes from the host status provider and its default
                // from the inherited value along the security profile chain. The profile extension
                // is fetched only when the host has a profile.
                logInspectionHost = (LogInspectionHost)getCurrentHost().getExtension(LogInspectionPluginConstants.NAMESPACE);
                if (getCurrentSecurityProfile() != null){
                    logInspectionSecurityProfile = (LogInspectionSecurityProfile)getCurrentSecurityProfile().getExtension(LogInspectionPluginConstants.NAMESPACE);
                }

                LogInspectionUIExtensions.LogInspectionHostStatusProvider p = new LogInspectionUIExtensions.LogInspectionHostStatusProvider();
                logInspectionState.setValue(p.getValue(getCurrentHost(), context));
                logInspectionState.setDefault(p.getInheritedValue(getSecurityProfileChain(), context), locale);
            } else if (isForSecurityProfile()){
                // On a profile page, the same pair of current value and inherited default is
                // computed with the profile status provider.
                logInspectionSecurityProfile = (LogInspectionSecurityProfile)getCurrentSecurityProfile().getExtension(LogInspectionPluginConstants.NAMESPACE);
                LogInspectionUIExtensions.LogInspectionSecurityProfileStatusProvider p = new LogInspectionUIExtensions.LogInspectionSecurityProfileStatusProvider();
                logInspectionState.setValue(p.getValue(getCurrentSecurityProfile(), context));
                logInspectionState.setDefault(p.getInheritedValue(getSecurityProfileChain(), context), locale);
            }
            if (isForHost() || isForSecurityProfile()){
                loadRecommendationData(connection);
            }
        }
        catch (Exception ex) {
            // Load failures are logged and not rethrown, so the page still renders with whatever
            // loaded before the failure. The connection is closed in every case.
            log.error("Error unable to load: ", ex);
        }
        finally {
            context.close(connection);
        }
    }

    /**
     * Does the actual save operation (database updates, etc). Called
     * on a transaction after any pre-save modification from user input
     * has occurred.
     */
	protected void doSave(TNTransaction transaction) throws Exception {
    	// validate the settings
    	if (!validateSettings(transaction)) {
    		// A failed validation returns before any write, so neither the settings nor the host
    		// or profile is saved. validateSettings has already set the error message.
    		return;
    	}
        // Settings are written before the host or profile itself, all on the same transaction.
        for (AdvancedSetting setting : settingsList) {
            if (setting.isChanged()) {
                saveSetting(setting, transaction);
            }
        }
        
        if (isForHost()){
            Host host = getCurrentHost();

            // An explicit state stores its effective value. An inherited state stores -1, which is
            // how this code marks the state as not set on the host.
            if(!logInspectionState.isInherited()) {
                logInspectionHost.setLogInspectionState(logInspectionState.getEffectiveValue());
            } else {
                logInspectionHost.setLogInspectionState(-1);
            }
            
            // The host is flagged for update, validated, saved and audited in that order, all on
            // the passed transaction.
            host.setRequiresUpdateIfPossible(transaction);
            host.validate(transaction);
            host.save(transaction);
            
            host.auditUpdated(transaction, getXMLWriterAuditString());
        } else if (isForSecurityProfile()){
            SecurityProfile securityProfile = getCurrentSecurityProfile();
            // The profile state follows the same -1 rule as the host branch.
            if (!logInspectionState.isInherited()){
                logInspectionSecurityProfile.setLogInspectionState(logInspectionState.getEffectiveValue());
            } else {
                logInspectionSecurityProfile.setLogInspectionState(-1);
            }
            securityProfile.validate();
            securityProfile.save(transaction);
            securityProfile.auditUpdated(transaction, getXMLWriterAuditString());
            
            // flag all of the hosts who use this security profile for updating.
            HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(getSecurityProfileID(), transaction);
        }
    }

    /**
     * Checks only the syslog and storage clip settings and stops at the first one that fails. That
     * failure's message is shown as an error, and false tells doSave to skip the save.
     */
    private boolean validateSettings(TNSession session) {
        try {
        	logInspectionSyslogClip.validate(false, session);
        	logInspectionStorageClip.validate(false, session);
        	return true;
        } catch (ValidationException ex) {
            setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
            return false;
        }
    }

    /**
     * Names the setting that controls automatic application of recommended Log Inspection rules.
     */
    protected IHostSettingInfo getAutoApplyRecommendedSetting() {
        return LogInspectionSettingEditable.detectionEngineStateAutoApplyLogInspectionRules;
    }

    /**
     * Recommendations on this page cover only the Log Inspection rule element type.
     */
    public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes() {
        return new SecurityConfigurationElementAssignmentAction.ElementType[]{LogInspectionPluginConstants.LOGINSPECTIONRULE};
    }

    public String getRecommendationObjectName() {
        return rm.getString("all.objects.LogInspectionRule");
    }
    
    public String getRecommendationPluralObjectName() {
        return rm.getString("all.objects.plural.LogInspectionRule");
    }

    public boolean isFeatureLicensed(){
        return featureLicensed;
    }
    
    public ModuleStatusProvider<Host> getHostModuleStatusProvider() {
    	return new LogInspectionUIExtensions.LogInspectionHostStatusProvider();
    }
    
    public ModuleStatusProvider<SecurityProfile> getSecurityProfileModuleStatusProvider() {
    	return new LogInspectionUIExtensions.LogInspectionSecurityProfileStatusProvider();
    }

    public String getCurrentStateValue()
    throws SQLException {
        return logInspectionState.getValue();
    }

    /**
     * Picks the label for the inherited default. A host with no security profile, or a profile
     * with no parent, has nothing to inherit from, so its default is shown in DEFAULT_FORMAT.
     * Every other case uses INHERITED_FORMAT. Both wrap the same formatted default value.
     */
    public String getInheritedStateString()
    throws SQLException {
        if (isForHost() && getCurrentHost().getSecurityProfileID() == null) {
            return PlatformResources.DEFAULT_FORMAT.format(
                    locale,
                    new Object[]{logInspectionState.getHostSettingInfo().formatString(
                            locale,
                            logInspectionState.getDefault()
                            )}
            );
        } else if (isForSecurityProfile() && getCurrentSecurityProfile().getParentSecurityProfileID() == null) {
            return PlatformResources.DEFAULT_FORMAT.format(
                    locale,
                    new Object[]{logInspectionState.getHostSettingInfo().formatString(
                            locale,
                            logInspectionState.getDefault()
                            )}
            );
        } else {
            return PlatformResources.INHERITED_FORMAT.format(
                    locale,
                    new Object[]{logInspectionState.getHostSettingInfo().formatString(
                            locale,
                            logInspectionState.getDefault()
                            )}
            );
        }
    }

    
    /**
     * Builds the embedded rules screen path with hostID on a host page. Every other case,
     * including a page that is neither host nor profile, uses securityProfileID.
     */
    public String getRulesViewPath(){
        if (isForHost()){
            return getScreenPath("LogInspectionRules", "hostID=" + getHostID() + "&embedded=true").getEffectivePath();
        }
        return getScreenPath("LogInspectionRules", "securityProfileID=" + getSecurityProfileID() + "&embedded=true").getEffectivePath();
    }

    /**
     * Builds the embedded events screen path. It filters by the current host or profile, locks the
     * host bar and passes the same ID as the page context.
     */
    public String getEventsViewPath(){
        if (isForHost()){
            return getScreenPath("LogInspectionEvents", "hostFilter=3&hostFilterHostID="+getHostID() + "&hostBarLocked=true&hostID=" + getHostID() + "&embedded=true").getEffectivePath();
        }
        return getScreenPath("LogInspectionEvents", "hostFilter=7&hostFilterSecurityProfileID="+getSecurityProfileID() + "&hostBarLocked=true&securityProfileID=" + getSecurityProfileID() + "&embedded=true").getEffectivePath();
    }
}
