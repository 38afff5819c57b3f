/*
 * Backs the application-control settings screen for either one host or one security profile. Three
 * advanced settings hold lockdown (block unknown software), whitelist mode and shared ruleset ID.
 * The load methods copy the stored extension values into them, marking null values as inherited,
 * and fill their defaults from the inheritance chain or global values. processMultiLevelRequest
 * then applies posted form values and any trusted update mode command. The save methods write the
 * settings back, delete a host's local ruleset when it is replaced, then save, audit and flag
 * affected hosts or relays for update.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ModuleBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.AppControlPluginResources;
import com.pelsavio.ds.appcontrol.core.command.HostSetTrustedUpdateModeStateCommand;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.util.AppControlStateChangeNotification;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class AppControlBean extends ModuleBean {

    /**
     * Lockdown is stored on the extension as a Boolean but held here as "0" for true and "2" for
     * false.
     */
    private AdvancedSetting blockUnknownSoftware = new AdvancedSetting(AppControlSettingEditable.blockUnknownSoftware, settingsList);

    private AdvancedSetting whitelistMode = new AdvancedSetting(AppControlSettingEditable.whitelistMode, settingsList);

    private AdvancedSetting rulesetID = new AdvancedSetting(AppControlSettingEditable.sharedWhitelistId, settingsList);

    /**
     * Filled only by the two load methods with rulesets of the shared file and shared hash types.
     */
    private List<AppControlRuleset> sharedRulesetList;

    /**
     * False for trusted update states 1, 3 and 5 and true for any other state; it picks the button
     * label.
     */
    private boolean trustedUpdateModeCanTurnOn;

    /**
     * Set only when a host is loaded; on a security profile it keeps its initial value of 0.
     */
    private int trustedUpdateState;

    private int driftLimitState;

    public AppControlBean() {
        super(AppControlSettingEditable.appControlState, AppControlPluginConstants.AC, AppControlPluginConstants.NAMESPACE);
    }

    @Override
    public boolean processMultiLevelRequest() throws ModelException, AuthenticationException {
        // Loading comes first because the later steps read trustedUpdateState and driftLimitState
        // set during the host load.
        this.loadData();

        /**** NOT LICENSED *******/
        if(!isFeatureLicensed()) {
            // An unlicensed feature returns early, so no posted values are read, no command runs
            // and nothing is reloaded.
            this.setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
            setChanged(false);
            return true;
        }

        /*** Load Properties ****/
        if (this.isPostback()) {
            // Posted form values replace the loaded ones; the inheritWhitelistMode checkbox then
            // sends whitelist mode back to inheriting.
            this.readAdvancedSettingParameters();

            if(this.getParameterAsBoolean("inheritWhitelistMode")) {
                whitelistMode.reset();
            }
        }

        // Lockdown follows the module state and the ruleset follows the whitelist mode, so each
        // dependent setting is forced to inherit when the setting it depends on does.
        if(moduleStateSetting.isInherited()) blockUnknownSoftware.reset();

        if(whitelistMode.isInherited()) rulesetID.reset();

        // Show drift limit banner error
        if (driftLimitState == 2) {
            this.setMessage(ScreenBean.Severity.ERROR, rm.getString("appControl.label.appControlDriftThresholdError.banner"), "HelpLinks.APPCONTROL_ACTIONS_MAX_DRIFT");
        }

        processCommands();
        if(isPostback() && isForHost() && isCommand("MAINTENANCE_MODE_STATE_CHANGE")) {
            // A duration of -1 while the state is 1 turns the mode off: duration becomes null and
            // desireOperation false. For example, state 0 with duration 30 runs the command with
            // true and 30. States other than 0 and 1 run no command.
            Integer duration = getParameterAsInteger("trustedUpdateModeDuration").intValue();
            boolean desireOperation = true;
            if(this.trustedUpdateState == 1 && duration == -1) {
                duration = null;
                desireOperation = false;
            }

            if(this.trustedUpdateState == 1  ||  this.trustedUpdateState == 0 ) {
                try {
                    new HostSetTrustedUpdateModeStateCommand(getHostID(), desireOperation, duration, context).execute();
                } catch (Exception ex) {
                    // A failing command is logged and shown as an error message instead of
                    // aborting the request.
                    log.warn("Could not set trusted update mode configuration", ex);
                    setMessage(ScreenBean.Severity.ERROR, ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString());
                }
            }
        }

        if(!isCommandNull()) {
            // After any command the bean reloads so the page shows the stored state.
            this.reload();
        }

        return true;
    }

    @Override
    public ModuleStatusProvider<Host> getHostModuleStatusProvider() {
        return new AppControlUIExtensions.AppControlHostStatusProvider();
    }

    @Override
    public ModuleStatusProvider<SecurityProfile> getSecurityProfileModuleStatusProvider() {
        return new AppControlUIExtensions.AppControlSecurityProfileStatusProvider();
    }

    protected void loadDataFromHostExtension(TNSession session) throws SQLException {
        // Each host value that is null is treated as inherited and its setting reset; otherwise it
        // becomes the setting's explicit value.
        AppControlHost appControlHost = (AppControlHost) hostExtension;

        Boolean extLockdown = appControlHost.getLockdown();
        if (extLockdown != null) {
            // Lockdown true is stored as "0" and false as "2", matching the values the save
            // methods map back.
            blockUnknownSoftware.setValue(String.valueOf(extLockdown ? 0 : 2));
        } else {
            blockUnknownSoftware.reset();
        }

        Integer extWhitelistMode = appControlHost.getWhitelistMode();
        if (extWhitelistMode != null) {
            whitelistMode.setValue(extWhitelistMode);
        } else {
            whitelistMode.reset();
        }

        Long extRulesetID = appControlHost.getRulesetID();
        if (extRulesetID != null) {
            rulesetID.setValue(String.valueOf(extRulesetID));
        } else {
            rulesetID.reset();
        }

        trustedUpdateState = appControlHost.getTrustedUpdateState();
        // Trusted update mode cannot be turned on from states 1, 3 and 5
        switch (trustedUpdateState) {
            case 1  : trustedUpdateModeCanTurnOn = false;break;
            case 3  : trustedUpdateModeCanTurnOn = false;break;
            case 5  : trustedUpdateModeCanTurnOn = false;break;
            default : trustedUpdateModeCanTurnOn = true;break;
        }

        driftLimitState = appControlHost.getDriftLimitState();

        // Defaults come from the host's assigned security profile chain, and the shared ruleset
        // list is then read for the whitelist selector.
        loadDataFromParentSecurityProfileExension(appControlHost.getSecurityProfileID(), session);
        Where sharedRulesetWhere = AppControlRuleset.TYPE.eq(AppControlRuleset.RULESET_TYPE_SHARED_FILE).or(AppControlRuleset.TYPE.eq(AppControlRuleset.RULESET_TYPE_SHARED_HASH));
        sharedRulesetList = AppControlRulesetPeer.doSelect(sharedRulesetWhere, session);
    }

    protected void loadDataFromSecurityProfileExtension(TNSession session) throws SQLException {
        // Mirrors the host load without the trusted update and drift limit states; defaults come
        // from the parent profile, so a profile without a parent gets the global values.
        AppControlSecurityProfile appControlProfile = (AppControlSecurityProfile) securityProfileExtension;

        Boolean extLockdown = appControlProfile.getLockdown();
        if (extLockdown != null) {
            blockUnknownSoftware.setValue(String.valueOf(extLockdown ? 0 : 2));
        } else {
            blockUnknownSoftware.reset();
        }

        Integer extWhitelistMode = appControlProfile.getWhitelistMode();
        if (extWhitelistMode != null) {
            whitelistMode.setValue(extWhitelistMode);
        } else {
            whitelistMode.reset();
        }

        Long extRulesetID = appControlProfile.getRulesetID();
        if (extRulesetID != null) {
            rulesetID.setValue(String.valueOf(extRulesetID));
        } else {
            rulesetID.reset();
        }


        loadDataFromParentSecurityProfileExension(appControlProfile.getParentSecurityProfileID(), session);
        Where sharedRulesetWhere = AppControlRuleset.TYPE.eq(AppControlRuleset.RULESET_TYPE_SHARED_FILE).or(AppControlRuleset.TYPE.eq(AppControlRuleset.RULESET_TYPE_SHARED_HASH));
        sharedRulesetList = AppControlRulesetPeer.doSelect(sharedRulesetWhere, session);
    }

    /**
     * Walks the inheritance chain from the given profile and takes each setting's effective value
     * from it; when the chain yields null, the setting's global value becomes the default.
     * Example: an effective lockdown of false gives the default "2", while a null one gives the
     * global lockdown value.
     */
    private void loadDataFromParentSecurityProfileExension(Integer securityProfileID, TNSession session) throws SQLException {
        if (securityProfileID != null) {
            List<AppControlSecurityProfile> appControlSecurityProfilesInChain = null;
            List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
            List<SecurityProfile> securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, session);
            appControlSecurityProfilesInChain = AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfilesInChain);

            Boolean defaultBlockUnknownSoftware = AppControlSecurityProfile.getEffectiveLockdown(appControlSecurityProfilesInChain, context);
            blockUnknownSoftware.setDefault(defaultBlockUnknownSoftware == null ? blockUnknownSoftware.getGlobalValue() : String.valueOf(defaultBlockUnknownSoftware ? 0 : 2), locale);

            Integer defaultWhitelistMode = AppControlSecurityProfile.getEffectiveWhitelistMode(appControlSecurityProfilesInChain, context);
            whitelistMode.setDefault(defaultWhitelistMode == null ? whitelistMode.getGlobalValue() : String.valueOf(defaultWhitelistMode), locale);

            Long defaultRulesetID = AppControlSecurityProfile.getEffectiveRulesetID(appControlSecurityProfilesInChain, context);
            rulesetID.setDefault(defaultRulesetID == null ? rulesetID.getGlobalValue() : String.valueOf(defaultRulesetID), locale);
        } else {
            blockUnknownSoftware.setDefault(blockUnknownSoftware.getGlobalValue(), locale);
            whitelistMode.setDefault(whitelistMode.getGlobalValue(), locale);
            rulesetID.setDefault(rulesetID.getGlobalValue(), locale);
        }
    }

    protected void doSaveToHostExtension(TNTransaction transaction, Host host) throws SQLException, ValidationException {
        boolean rulesetDeleted = false;
        AppControlHost appControlHost = (AppControlHost) hostExtension;
        // An explicit module state is stored with its lockdown; inherited state stores -1 and a
        // null lockdown. The state-change notification is sent before the new state is set on the
        // extension.
        if(!moduleStateSetting.isInherited()) {
            AppControlStateChangeNotification.appControlStateChangeOnHost(appControlHost, moduleStateSetting.getEffectiveValue(), transaction);
            appControlHost.setAppControlState(moduleStateSetting.getEffectiveValue());
            // An effective lockdown value of 0 stores true; any other value stores false.
            appControlHost.setLockdown(blockUnknownSoftware.getEffectiveValue() == 0 ? true : false);
        } else {
            AppControlStateChangeNotification.appControlStateChangeOnHost(appControlHost, -1, transaction);
            appControlHost.setAppControlState(-1);
            appControlHost.setLockdown(null);
        }

        if (!whitelistMode.isInherited()) {
            // Mode 1 with an explicit ruleset: ID 0 means no ruleset. Switching from a different
            // existing local ruleset deletes that old ruleset, after auditing it, under the
            // ruleset update lock.
            if (String.valueOf(1).equals(whitelistMode.getValue())) {
                if (!rulesetID.isInherited()) {
                    Long newRulesetID = Long.valueOf(rulesetID.getValue());
                    if (newRulesetID == 0L) {
                        appControlHost.setRulesetID(null);
                    } else {
                        Long oldRulesetID = appControlHost.getRulesetID();
                        if (oldRulesetID != null && !oldRulesetID.equals(newRulesetID)) {
                            AppControlRuleset oldRuleset = retrieveRulesetOrNull(oldRulesetID, transaction);
                            if (oldRuleset != null && oldRuleset.isLocal()) {
                                Locks.withLock(AppControlPluginConstants.RULESET_UPDATE_LOCK, null, transaction.getContext(), "delete ruleset", () -> {
                                    try {
                                        oldRuleset.auditDeleted(transaction);
                                        AppControlRulesetPeer.doDelete(oldRuleset, transaction);
                                    } catch (Throwable t) {
                                        // Checked exceptions from the lambda are rethrown
                                        // unchanged rather than wrapped.
                                        throw sneakyThrow(t);
                                    }
                                });

                                rulesetDeleted = true;
                            }
                        }

                        appControlHost.setRulesetID(newRulesetID);
                    }
                } else {
                    // An inherited ruleset clears the host's own reference.
                    appControlHost.setRulesetID(null);
                }
                appControlHost.setWhitelistMode(1);
            } else {
                // Any other explicit mode keeps a local ruleset attached but drops a shared one,
                // and also drops a reference to a ruleset that no longer exists.
                Long oldRulesetID = appControlHost.getRulesetID();
                if (oldRulesetID != null) {
                    try {
                        if (AppControlRulesetPeer.isRulesetShared(oldRulesetID, transaction)) {
                            appControlHost.setRulesetID(null);
                        }
                    } catch (ObjectNotFoundSQLException ex) {
                        appControlHost.setRulesetID(null);
                    }
                }
                appControlHost.setWhitelistMode(0);
            }
        } else {
            // Inherited mode clears the ruleset reference before asking for the effective ruleset,
            // so the lookup runs without the host's own value. If the old ruleset is local and
            // nothing is inherited, the reference is restored; if something is inherited, the
            // local ruleset is deleted and the current ruleset ID and version are cleared.
            appControlHost.setWhitelistMode(null);
            Long oldRulesetID = appControlHost.getRulesetID();
            if (oldRulesetID != null) {
                appControlHost.setRulesetID(null);
                try {
                    if (!AppControlRulesetPeer.isRulesetShared(oldRulesetID, transaction)) {
                        if (appControlHost.getEffectiveRulesetID(transaction) == null) {
                            appControlHost.setRulesetID(oldRulesetID);
                        } else {
                            Locks.withLock(AppControlPluginConstants.RULESET_UPDATE_LOCK, null, transaction.getContext(), "delete ruleset", () -> {
                                try {
                                    AppControlRuleset oldRuleset = AppControlRulesetPeer.retrieveByPK(oldRulesetID, transaction);
                                    oldRuleset.auditDeleted(transaction);
                                    AppControlRulesetPeer.doDelete(oldRuleset, transaction);
                                } catch (Throwable t) {
                                    throw sneakyThrow(t);
                                }
                            });

                            appControlHost.setCurrentRulesetID(null);
                            appControlHost.setCurrentRulesetVersion(null);
                            rulesetDeleted = true;
                        }
                    }
                } catch (ObjectNotFoundSQLException ex) {}
            }
        }

        // The host is flagged for update, validated, saved and audited, in that order, in the same
        // transaction.
        host.setRequiresUpdateIfPossible(transaction);
        host.validate(transaction);
        host.save(transaction);
        host.auditUpdated(transaction, this.getXMLWriterAuditString());

        // Relays are flagged only when a ruleset was deleted and rulesets are served from relays.
        if (rulesetDeleted && Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, transaction)) {
            HostPeer.requireUpdateOnAllRelays(transaction);
        }
    }

    protected void doSaveToSecurityProfileExtension(TNTransaction transaction, SecurityProfile securityProfile) throws SQLException, ValidationException {
        // Unlike the host save, this path never deletes a ruleset; it only sets or clears the
        // profile's reference.
        AppControlSecurityProfile appControlProfile = (AppControlSecurityProfile) securityProfileExtension;
        if(!moduleStateSetting.isInherited()) {
            AppControlStateChangeNotification.appControlStateChangeOnPolicy(appControlProfile, moduleStateSetting.getEffectiveValue(), transaction);
            appControlProfile.setAppControlState(moduleStateSetting.getEffectiveValue());
            appControlProfile.setLockdown(blockUnknownSoftware.getEffectiveValue() == 0 ? true : false);
        } else {
            AppControlStateChangeNotification.appControlStateChangeOnPolicy(appControlProfile, -1, transaction);
            appControlProfile.setAppControlState(-1);
            appControlProfile.setLockdown(null);
        }

        if (!whitelistMode.isInherited()) {
            if (String.valueOf(1).equals(whitelistMode.getValue())) {
                if (!rulesetID.isInherited()) {
                    Long newRulesetID = Long.valueOf(rulesetID.getValue());
                    // ID 0 stores no ruleset.
                    if (newRulesetID == 0L) {
                        appControlProfile.setRulesetID(null);
                    } else {
                        appControlProfile.setRulesetID(newRulesetID);
                    }
                    appControlProfile.setWhitelistMode(1);
                }else {
                    // Mode 1 with an inherited ruleset stores mode 0 and no ruleset.
                    appControlProfile.setWhitelistMode(0);
                    appControlProfile.setRulesetID(null);
                }
            } else {
                appControlProfile.setWhitelistMode(0);
                appControlProfile.setRulesetID(null);
            }
        } else {
            appControlProfile.setWhitelistMode(null);
            appControlProfile.setRulesetID(null);
        }

        securityProfile.validate();
        securityProfile.save(transaction);
        securityProfile.auditUpdated(transaction, this.getXMLWriterAuditString());
        // Every host using this profile is flagged for update after the profile is saved.
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(getSecurityProfileID(), transaction);
    }

    @Override
    protected void doValidateSettings(TNSession session) throws ValidationException {
        // Mode 1 with an explicit ruleset requires a real ID: "0" or an empty string fails
        // validation.
        if (String.valueOf(1).equals(whitelistMode.getValue())
                && !rulesetID.isInherited()
                && (String.valueOf(0).equals(rulesetID.getValue()) || "".equals(rulesetID.getValue()))) {
            throw new ValidationException(AppControlPluginResources.MUST_SPECIFY_SHARED_WHITELIST);
        }
    }

    public String getBlockExecutablesValue() {
        // Returns the raw value, "0" or "2" when one was loaded or posted.
        return blockUnknownSoftware.getValue();
    }

    public boolean isWhitelistMode(int value) {
        return whitelistMode.getEffectiveValue() == value;
    }

    public boolean isWhitelistModeInherited() {
        return whitelistMode.isInherited();
    }

    public List<AppControlRuleset> getAvailableWhitelists() throws SQLException {
        return sharedRulesetList;
    }

    public boolean isSoftwareControlEnabled() {
        // Enabled means an effective module state of 0.
        return moduleStateSetting.getEffectiveValue() == 0;
    }

    public int getTrustedUpdateState() {
        return trustedUpdateState;
    }

    public String getSharedWhitelistId() {
        return rulesetID.getEffectiveString();
    }

    public String getEventsViewPath() {
        if(isForHost()) {
            // The host view filters events with hostFilter 3 and the host ID; the profile view
            // uses hostFilter 7 and the profile ID.
            return getScreenPath("AppControlEvents", "hostFilter=3&hostFilterHostID="+getHostID()+"&hostBarLocked=true&hostID="+getHostID()+"&embedded=true").getEffectivePath();
        } else {
            return getScreenPath("AppControlEvents", "hostFilter=7&hostFilterSecurityProfileID="+getSecurityProfileID()+"&hostBarLocked=true&securityProfileID="+getSecurityProfileID()+"&embedded=true").getEffectivePath();
        }
    }

    public int getInheritedBlockUnknownSoftwareValue() {
        // Any inherited default other than "0" is reported as 2.
        if(blockUnknownSoftware.getDefault().equals(String.valueOf(0))) {
            return 0;
        } else {
            return 2;
        }
    }

    public int getEffectiveBlockUnknownSoftwareValue() {
        // Any effective value other than 0 is reported as 2.
        if(blockUnknownSoftware.getEffectiveValue() == 0) {
            return 0;
        } else {
            return 2;
        }
    }

    public boolean sharedRulesetsExist() {
        return !sharedRulesetList.isEmpty();
    }

    public String getTrustedModeStateChangeButtonStringKey() {
        // Returns the localized label text, not the key.
        if(trustedUpdateModeCanTurnOn) {
            return rm.getString("appControlConfiguration.button.trustedUpdateTurnOn");
        }
        else {
            return rm.getString("appControlConfiguration.button.trustedUpdateTurnOff");
        }
    }

    public String getTrustedUpdateModeStatusString(){
        // The cast holds because getHostModuleStatusProvider here always returns an
        // AppControlHostStatusProvider.
        return ((AppControlUIExtensions.AppControlHostStatusProvider)getHostModuleStatusProvider()).getTrustedUpdateStateString(getCurrentHost());
    }

    public boolean isTrustedUpdateModeStateCanTurnOn() {
        return trustedUpdateModeCanTurnOn;
    }

    // Returns null when the ruleset no longer exists
    private static AppControlRuleset retrieveRulesetOrNull(Long rulesetID, TNTransaction transaction) throws SQLException {
        // A missing ruleset gives null, so the host save skips the deletion instead of failing.
        try {
            return AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);
        } catch (ObjectNotFoundSQLException ex) {
            return null;
        }
    }

    // Rethrows any exception from inside a lambda without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original throwable propagates as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
