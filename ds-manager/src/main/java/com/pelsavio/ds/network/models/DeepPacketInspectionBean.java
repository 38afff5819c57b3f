/*
 * Backs a deep packet inspection settings screen for either one host or one security profile.
 * processMultiLevelRequest checks the license and calls loadData, which reads every
 * AdvancedSetting in settingsList, the vulnerability shield state from a status provider, and the
 * network driver mode. On postback it reads the form values and adjusts the shield state, then
 * runs processCommands, and reload when a command was given. doSave writes the changed settings
 * and the shield state to the host or profile extension that loadData fetched, then validates,
 * saves and audits. The other getters give the page localized labels, recommendation types and
 * embedded screen paths.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.MajorFeatureModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;

/**
 * The AdvancedSetting fields are built against the inherited settingsList, which both loadData and
 * doSave walk; the shield state is also handled apart from that loop.
 */
public class DeepPacketInspectionBean extends MajorFeatureModelBean {

    /**
     * Reset at the start of every request; false until processMultiLevelRequest runs.
     */
    private boolean featureLicensed = false;
    /**
     * loadData overwrites its value and default from a status provider. doSave stores its
     * effective value, or -1 when it is inherited.
     */
    private AdvancedSetting vulnerabilityShieldState = new AdvancedSetting(DeepPacketInspectionSettingEditable.vulnerabilityShieldState,settingsList);

    /**
     * True only when the loaded network driver mode is 1; it then forces inline mode to 1 in the
     * getters and in postback handling.
     */
    private boolean disableDPIInlineMode = false;

    /**
     * These three stay empty unless the driver mode is 1; when set they hold HTML-encoded resource
     * strings.
     */
    private String networkDriverModeMessagePreSetting = "";
    private String networkDriverModeMessageSetting = "";
    private String networkDriverModeMessagePostSetting = "";

    protected AdvancedSetting payloadLogFirstPdu = new AdvancedSetting(DeepPacketInspectionSettingEditable.payloadLogFirstPdu,settingsList);

    private int networkDriverMode = 0;

    protected AdvancedSetting vsuAutoAssign = new AdvancedSetting(SystemSettingEditable.vsuAutoAssign,settingsList);

    /**
     * Set only for a host; doSave's host branch dereferences it, so loadData must run before a
     * save.
     */
    private NetworkHost networkHost = null;
    /**
     * For a host this stays null when the host has no security profile; doSave uses it only in the
     * security profile branch.
     */
    private NetworkSecurityProfile networkSecurityProfile = null;

    protected AdvancedSetting payloadDetectNSXTaggingLevel = new AdvancedSetting(DeepPacketInspectionSettingEditable.payloadDetectNSXTaggingLevel,settingsList);
    protected AdvancedSetting payloadPreventNSXTaggingLevel = new AdvancedSetting(DeepPacketInspectionSettingEditable.payloadPreventNSXTaggingLevel,settingsList);
    protected AdvancedSetting virtualInterfaceDPIEnabled = new AdvancedSetting(DeepPacketInspectionSettingEditable.virtualInterfaceDPIEnabled,settingsList);

    public boolean processMultiLevelRequest() throws ModelException, AuthenticationException {

        // is the deep packet inspection feature licensed?
        featureLicensed = ManagerGlobals.isLicensed(NetworkPluginConstants.DPI,context);

        // load the data
        loadData();

        // The check runs after loadData, so the page can still show loaded values; an unlicensed
        // request returns here with changed false and skips the postback handling and commands.
        if (!isFeatureLicensed())
        {
            setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
            setChanged(false);
            return true;
        }

        // handle values which we don't want to go through the normal processing
        if (isPostback()) {
            // process the form parameters
            readAdvancedSettingParameters();

            // after this, for a state that is off, check if we're in tap mode, if so, force state 1
            if (!vulnerabilityShieldState.isInherited() && vulnerabilityShieldState.getEffectiveValue() == 0){
                    // Example: the form sets the state explicitly to 0 while the driver is in tap
                    // mode, so the value becomes 1. Outside tap mode the raw dpiInlineMode
                    // parameter replaces the value instead.
                    if (disableDPIInlineMode()){
                        vulnerabilityShieldState.setValue(1);
                    } else {
                        // not in tap mode, take the inline mode selected on the form
                        vulnerabilityShieldState.setValue(getParameterAsString("dpiInlineMode"));
                    }
            }
        }
        // if it's not licensed, mark the state as not licensed
        if(!featureLicensed){
            vulnerabilityShieldState.setValue(2);
        }

        // process the commands and actions
        processCommands();
        // A reload runs only when a command was present, so that a plain view or postback keeps
        // the values already read.
        if (!isCommandNull()) {
            // reload in case the data changed
            reload();
        }

        return true;
    }

    /**
     * Uses one connection for all reads, and the finally block closes it. Any exception is logged
     * and swallowed, so fields not yet reached keep their earlier values and the request still
     * goes on.
     */
    protected void loadData(){
        TNConnection tn = null;
        try {
            tn = this.context.beginConnection();
            for(AdvancedSetting ass : settingsList){
                loadSettingString(ass,tn);
                loadDefaultString(ass,tn);

                // The loaded value becomes the previous value before any postback parameters are
                // read; doSave later saves only settings whose isChanged is true.
                ass.setPreviousValue();
                ass.getHostSettingInfo().loadNameMap(tn);
            }

            if (isForHost()) {
                networkHost = (NetworkHost)getCurrentHost().getExtension(NetworkPluginConstants.NAMESPACE);
                // load network security profile only when the host has one
                if (getCurrentSecurityProfile() != null) {
                    networkSecurityProfile = (NetworkSecurityProfile)getCurrentSecurityProfile().getExtension(NetworkPluginConstants.NAMESPACE);
                }

                // For a host, the value comes from the host itself and the default from the
                // security profile chain, which is what the inherited display and
                // getInheritedDPIInlineMode show.
                NetworkUIExtensions.DPIHostStatusProvider hostStatusProvider = new NetworkUIExtensions.DPIHostStatusProvider();
                vulnerabilityShieldState.setValue(hostStatusProvider.getValue(getCurrentHost(), this.context));
                vulnerabilityShieldState.setDefault(hostStatusProvider.getInheritedValue(getSecurityProfileChain(), this.context), this.locale);
            } else {
                // In this branch the current security profile is dereferenced without a null
                // check.
                networkSecurityProfile = (NetworkSecurityProfile)getCurrentSecurityProfile().getExtension(NetworkPluginConstants.NAMESPACE);

                NetworkUIExtensions.DPISecurityProfileStatusProvider spStatusProvider = new NetworkUIExtensions.DPISecurityProfileStatusProvider();
                vulnerabilityShieldState.setValue(spStatusProvider.getValue(getCurrentSecurityProfile(), this.context));

                vulnerabilityShieldState.setDefault(spStatusProvider.getInheritedValue(getSecurityProfileChain(), this.context), this.locale);
            }


            // Recommendation data is read on the same connection before it is closed.
            loadRecommendationData(tn);

            if (isForHost()) {
                // For a host, both the host ID and the security profile ID are passed, so the mode
                // is resolved together with the profile; a profile reads its own setting alone.
                networkDriverMode = Settings.loadHostSettingWithSecurityProfile(NetworkSettingEditable.networkDriverMode, this.getHostID(), this.getSecurityProfileID(), tn).getValueAsInt();
            } else {
                networkDriverMode = Settings.loadSecurityProfileSetting(NetworkSettingEditable.networkDriverMode, this.getSecurityProfileID(), tn).getValueAsInt();
            }

            // driver mode 1 is tap mode
            if (1 == networkDriverMode) {
                // Users with SETTINGS_VIEW get both the pre-setting and setting texts; others get
                // only a variant pre-setting text. The post-setting text is set in both cases.
                if (can(Rights.Right.SETTINGS_VIEW)) {
                    this.networkDriverModeMessagePreSetting = EncodingUtilities.encodeHTML(rm.getString("deepPacketInspection.networkDriverModeInfo.tap.preSetting"));
                    this.networkDriverModeMessageSetting = EncodingUtilities.encodeHTML(rm.getString("deepPacketInspection.networkDriverModeInfo.tap.setting"));
                } else {
                    this.networkDriverModeMessagePreSetting = EncodingUtilities.encodeHTML(rm.getString("deepPacketInspection.networkDriverModeInfo.tap.preSettingNoViewRight"));
                }
                this.networkDriverModeMessagePostSetting = EncodingUtilities.encodeHTML(rm.getString("deepPacketInspection.networkDriverModeInfo.tap.postSetting"));
            }

            // Recomputed on every load, so a changed driver mode takes effect on the next request.
            disableDPIInlineMode = (networkDriverMode == 1);

        } catch (Exception ex) {
            log.error("Error unable to load: ", ex);
        } finally {
            // close runs even when beginConnection failed and tn is still null.
            this.context.close(tn);
            tn = null;
        }

    }



    /**
     * Changed settings are saved first, then the shield state. A host is marked as needing an
     * update, then validated, saved and audited. A profile is validated, saved and audited, and
     * then every host using it is marked as needing an update. When neither branch applies, only
     * the settings are written.
     */
    protected void doSave(TNTransaction tn) throws Exception {
        for(AdvancedSetting ass : settingsList){
            if (ass.isChanged()) {
                saveSetting(ass,tn);
            }
        }
        // now save the vulnerability shield status
        if (isForHost()) {
            Host currentHost = getCurrentHost();

            // An explicit state stores its effective value; an inherited one stores -1, which the
            // status provider reads back on the next load.
            if (!vulnerabilityShieldState.isInherited()) {
                networkHost.setVulnerabilityShieldState(vulnerabilityShieldState.getEffectiveValue());
            } else {
                networkHost.setVulnerabilityShieldState(-1);
            }

            currentHost.setRequiresUpdateIfPossible(tn);
            currentHost.validate(tn);
            currentHost.save(tn);
            currentHost.auditUpdated(tn, getXMLWriterAuditString());
        } else if (isForSecurityProfile()) {
            SecurityProfile currentProfile = getCurrentSecurityProfile();

            if (!vulnerabilityShieldState.isInherited()) {
                networkSecurityProfile.setVulnerabilityShieldState(vulnerabilityShieldState.getEffectiveValue());
            } else {
                networkSecurityProfile.setVulnerabilityShieldState(-1);
            }

            currentProfile.validate(); // throws an exception if there are errors
            currentProfile.save(tn);
            currentProfile.auditUpdated(tn, getXMLWriterAuditString());

             // we've saved the security profile, now we need to set all the hosts using it to require update
            HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(this.getSecurityProfileID(), tn);
        }
    }

    /**
     * Returns 1 in tap mode or when the inherited default string is exactly "1". Example: a
     * default of "0" outside tap mode gives 0.
     */
    public int getInheritedDPIInlineMode() {
        if (disableDPIInlineMode() || vulnerabilityShieldState.getDefault().equals(String.valueOf(1))) {
            return 1;
        }
        return 0;
    }

    /**
     * Same rule as the inherited variant, applied to the effective value; tap mode always wins.
     */
    public int getEffectiveDPIInlineMode() {
        if (disableDPIInlineMode() || vulnerabilityShieldState.getEffectiveValue() == 1) {
            return 1;
        }
        return 0;
    }

    public boolean disableDPIInlineMode() {
        return disableDPIInlineMode;
    }

    public String getNetworkDriverModeMessagePreSetting() {
        return networkDriverModeMessagePreSetting;
    }

    public String getNetworkDriverModeMessageSetting() {
        return networkDriverModeMessageSetting;
    }

    public String getNetworkDriverModeMessagePostSetting() {
        return networkDriverModeMessagePostSetting;
    }

    public int getNetworkDriverMode() {
        return networkDriverMode;
    }

    @Override
    protected IHostSettingInfo getAutoApplyRecommendedSetting() {
        return DeepPacketInspectionSettingEditable.detectionEngineStateAutoApplyDPIRules;
    }

    /**
     * Both payload filters and application types count as recommendation targets for this feature.
     */
    public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes() {
        return new SecurityConfigurationElementAssignmentAction.ElementType[]{ NetworkPluginConstants.PAYLOADFILTER, NetworkPluginConstants.APPLICATIONTYPE};
    }

    public String getRecommendationObjectName() {
        return rm.getString("all.dpi");
    }

    /**
     * The singular and plural names use the same resource key.
     */
    public String getRecommendationPluralObjectName() {
        return rm.getString("all.dpi");
    }

    /**
     * Only the exact string "true" maps to the localized Yes; "false", "TRUE" or any other text
     * maps to No. The two getters below follow the same rule.
     */
    public String getDefaultPayloadLogFirstPdu() {
        if (payloadLogFirstPdu.getDefault().equals("true")) {
            return PlatformResources.YES.getString(locale);
        } else {
            return PlatformResources.NO.getString(locale);
        }
    }
    public String getDefaultVsuAutoAssign() {
        if (vsuAutoAssign.getDefault().equals("true")) {
            return PlatformResources.YES.getString(locale);
        } else {
            return PlatformResources.NO.getString(locale);
        }
    }
    public String getDefaultVirtualInterfaceDPIEnabled() {
        if (virtualInterfaceDPIEnabled.getDefault().equals("true")) {
            return PlatformResources.YES.getString(locale);
        } else {
            return PlatformResources.NO.getString(locale);
        }
    }

    public boolean canAutoUnassignDuringRecommendation() {
        return true;
    }

    /**
     * Needs both the feature-level update permission from ManagerGlobals and the
     * MANAGE_UPDATE_COMPONENTS right; either one alone gives false.
     */
    public boolean canUpdateDsruWithDPI() {
        return ManagerGlobals.canUpdate(NetworkPluginConstants.DPI, context) && can(Rights.Right.MANAGE_UPDATE_COMPONENTS);
    }

    public boolean isFeatureLicensed() {
        return featureLicensed;
    }

    /**
     * Each call returns a new provider instance; no instance is kept on the bean.
     */
    public ModuleStatusProvider<Host> getHostModuleStatusProvider() {
        return new NetworkUIExtensions.DPIHostStatusProvider();
    }

    public ModuleStatusProvider<SecurityProfile> getSecurityProfileModuleStatusProvider() {
        return new NetworkUIExtensions.DPISecurityProfileStatusProvider();
    }

    /**
     * The raw stored value goes through the provider matching the current scope, so a host and a
     * profile can show the same number differently.
     */
    public String getCurrentStateValue() throws SQLException {
        if (isForHost()) {
            NetworkUIExtensions.DPIHostStatusProvider hostStatusProvider = new NetworkUIExtensions.DPIHostStatusProvider();
            return hostStatusProvider.translateForGUI(vulnerabilityShieldState.getValue());
        } else {
            NetworkUIExtensions.DPISecurityProfileStatusProvider spStatusProvider = new NetworkUIExtensions.DPISecurityProfileStatusProvider();
            return spStatusProvider.translateForGUI(vulnerabilityShieldState.getValue());
        }
    }

    /**
     * DEFAULT_FORMAT is used when there is nothing to inherit from (a host with no security
     * profile, or a profile with no parent); otherwise INHERITED_FORMAT is used. In both cases the
     * translated default is first formatted by the setting's info.
     */
    public String getInheritedStateString() throws SQLException {
        if (isForHost()) {
            NetworkUIExtensions.DPIHostStatusProvider hostStatusProvider = new NetworkUIExtensions.DPIHostStatusProvider();
            String inheritedValue = hostStatusProvider.translateForGUI(vulnerabilityShieldState.getDefault());
            if (getCurrentHost().getSecurityProfileID() == null) {
                return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{vulnerabilityShieldState.getHostSettingInfo().formatString(locale, String.valueOf(inheritedValue))});
            } else {
                return PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{vulnerabilityShieldState.getHostSettingInfo().formatString(locale, String.valueOf(inheritedValue))});
            }
        } else {
            NetworkUIExtensions.DPISecurityProfileStatusProvider spStatusProvider = new NetworkUIExtensions.DPISecurityProfileStatusProvider();
            String inheritedValue = spStatusProvider.translateForGUI(vulnerabilityShieldState.getDefault());
            if (getCurrentSecurityProfile().getParentSecurityProfileID() == null) {
                return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{vulnerabilityShieldState.getHostSettingInfo().formatString(locale, String.valueOf(inheritedValue))});
            } else {
                return PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{vulnerabilityShieldState.getHostSettingInfo().formatString(locale, String.valueOf(inheritedValue))});
            }
        }
    }

    /**
     * Both paths open the rules screen embedded and scoped by ID; only the profile path also adds
     * requireRecommendedInfo=false.
     */
    public String getRulesViewPath() {
        if (isForHost()) {
            return getScreenPath("PayloadFilter2s", "hostID=" + getHostID() + "&embedded=true").getEffectivePath();
        }
        else {
            return getScreenPath("PayloadFilter2s", "securityProfileID=" + getSecurityProfileID() + "&embedded=true&requireRecommendedInfo=false").getEffectivePath();
        }
    }

    /**
     * The filter and the locked host bar both point at the current host or profile ID, so the
     * embedded log view stays scoped to this page's target.
     */
    public String getEventsViewPath() {
        if (isForHost()) {
            return getScreenPath("PayloadLogs", "hostFilter=3&hostFilterHostID=" + getHostID() + "&hostBarLocked=true&hostID=" + getHostID() + "&embedded=true").getEffectivePath();
        }
        else {
            return getScreenPath("PayloadLogs", "hostFilter=7&hostFilterSecurityProfileID=" + getSecurityProfileID() + "&hostBarLocked=true&securityProfileID=" + getSecurityProfileID() + "&embedded=true").getEffectivePath();
        }
    }
}
