/*
 * Serves the settings screen. On every request it checks the view right, loads each stored system
 * setting into AdvancedSetting holders, and builds their choice lists. On postback it lays the
 * posted values over the loaded ones and runs the requested command: a connection test for DDAn,
 * TMCM, MDR, SMTP or SNS, a certificate wizard, a logo reset, or SAVE. SAVE validates, writes the
 * changed settings and an XML system event in one transaction, and commits. It then does follow-up
 * work such as registration, host updates and scheduler pokes. Secrets reach the page only as a
 * placeholder and are carried across postbacks in a cache keyed by cacheGUID.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.email.SMTPMailer;
import com.dranotix.commoncore.email.SMTPMailerException;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.CommaSeparatedStringBuilder;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.util.StagedRolloutUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.DynamicListAdvancedSetting;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SettingsFieldset;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.TenantTemplate;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.manager.core.iau.IAuUtilities;
import com.dranotix.manager.core.notifications.SystemEventSnsSender;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TaggingSystem;
import com.dranotix.manager.core.util.LogoUtilities;
import com.dranotix.manager.core.util.SAMLVisibilityTester;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUpdateException;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.dranotix.manager.core.webservice.util.DSRVersionCheckBanner;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.plugin.IPlugin;
import com.pelsavio.ds.platform.plugin.PluginManager;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.utils.io.XMLWriter;
import com.pelsavio.manager.core.cloud.amazon.AwsExternalIdVisibilityTelemetryEvent;
import com.pelsavio.manager.core.cloud.amazon.sns.ICondition;
import com.pelsavio.manager.core.cloud.amazon.sns.SnsConfiguration;
import com.pelsavio.manager.core.cloud.amazon.sns.Statement;
import com.pelsavio.manager.core.cloud.amazon.sns.conditions.StringEquals;
import com.pelsavio.manager.core.ddan.DDAnAPI;
import com.pelsavio.manager.core.ddan.DDAnAPIService;
import com.pelsavio.manager.core.ddan.DDAnClientException;
import com.pelsavio.manager.core.ddan.DDAnResponseException;
import com.pelsavio.manager.core.ddan.util.SuspiciousObjectUtilities;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;
import com.pelsavio.manager.core.messaging.ManagerMessages;
import com.pelsavio.manager.core.tic.TICAPIConfig;
import com.pelsavio.manager.core.tic.TICClient;
import com.pelsavio.manager.core.tic.TICResponseException;
import com.pelsavio.manager.mt.TenantTemplateService;

import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Members used here but not declared come from ScreenBean or its ancestors. These include context,
 * rm, locale, log and request, and helpers such as can, isPostback, isCommand,
 * getParameterAsString and setMessage. processRequest is the entry point that drives the rest of
 * the class.
 */
public class SettingsBean extends ScreenBean {

    /**
     * Data
     */

    private List<AdvancedSetting> settingsList = new ArrayList<AdvancedSetting>();
    /**
     * Indexes every setting in settingsList by its ISettingInfo key. The instance initializer
     * builds it once, after all lists are complete. getElementID, getString, getBoolean and
     * getInteger look settings up here. A key that appears twice maps to whichever setting was put
     * last.
     */
    private HashMap<String, AdvancedSetting> settingsMap = new HashMap<String, AdvancedSetting>();
    /**
     * Passed as the list argument when the common settings declared next are built. The instance
     * initializer appends its contents to settingsList, so they load, validate and save with the
     * rest. validateSettings also rejects any changed entry here in a T0 context when the user
     * lacks EDIT_TENANT_SETTINGS.
     */
    private List<AdvancedSetting> tenantSettingsList = new ArrayList<AdvancedSetting>();

    // Common settings
    protected AdvancedSetting systemMultiTenantLicenseModeType = new AdvancedSetting(SystemSettingEditable.systemMultiTenantLicenseModeType, tenantSettingsList);

    /**
     * In a T0 save, switching this or any of the next five allow settings from on to off calls
     * deleteExistingScheduledTasks. That removes scheduled tasks of the matching
     * CoreScheduledTaskType in every non-T0 tenant. Switching them on deletes nothing.
     */
    protected AdvancedSetting allowRunScriptScheduledTask = new AdvancedSetting(SystemSettingEditable.allowRunScriptScheduledTask, tenantSettingsList);
    protected AdvancedSetting allowRunHostDiscovery = new AdvancedSetting(SystemSettingEditable.allowRunHostDiscovery, tenantSettingsList);
    protected AdvancedSetting allowRunPortScan = new AdvancedSetting(SystemSettingEditable.allowRunPortScan, tenantSettingsList);
    protected AdvancedSetting allowSyncWithVCenter = new AdvancedSetting(SystemSettingEditable.allowSyncWithVCenter, tenantSettingsList);
    protected AdvancedSetting allowSyncWithCloudConnectors = new AdvancedSetting(SystemSettingEditable.allowSyncWithCloudConnectors, tenantSettingsList);
    protected AdvancedSetting allowSyncWithDirectories = new AdvancedSetting(SystemSettingEditable.allowSyncWithDirectories, tenantSettingsList);
    /**
     * isShowSNMP reads the T0 value of this setting for a TN context. In a T0 save, turning it off
     * runs disableExistingSNMP, which stores SNMP notifications as disabled in every non-T0
     * tenant.
     */
    protected AdvancedSetting showSNMPSettings = new AdvancedSetting(SystemSettingEditable.showSNMPSettings, tenantSettingsList);
    /**
     * isShowSNS reads the T0 value of this setting, so a TN context sees the SNS settings and can
     * run TESTSNS only while it is on.
     */
    protected AdvancedSetting showSNSSettings = new AdvancedSetting(SystemSettingEditable.showSNSSettings, tenantSettingsList);
    protected AdvancedSetting newTenantsRunComponentUpdate = new AdvancedSetting(SystemSettingEditable.newTenantsRunComponentUpdate, tenantSettingsList);
    /**
     * Bound to forceT0SMTPSettings. When set in T0, isShowSMTP hides SMTP from TN contexts, which
     * also skips SMTP validation and TESTSMTP there. The password-expiry email check in
     * validateSettings also skips SMTP validation while it is set.
     */
    protected AdvancedSetting lockdownSMTP = new AdvancedSetting(SystemSettingEditable.forceT0SMTPSettings, tenantSettingsList);
    /**
     * Bound to forceT0PurgeSettings, which isShowPurge reads from T0. When it is set, a TN context
     * neither reads, validates nor saves the plugin purge settings.
     */
    protected AdvancedSetting lockdownPurging = new AdvancedSetting(SystemSettingEditable.forceT0PurgeSettings, tenantSettingsList);
    /**
     * In a multi-tenant T0 postback by a user who canEditTenantSettings, processRequest stores the
     * negation of the posted value. A posted true is saved as false, and the reverse.
     */
    protected AdvancedSetting lockdownSyslog = new AdvancedSetting(SystemSettingEditable.forceT0SyslogSettings, tenantSettingsList);
    /**
     * Bound to forceT0DataPrivacySettings. isShowDataPrivacy reads it from T0 for a TN context
     * unless isDSaaS is true.
     */
    protected AdvancedSetting lockdownDataPrivacy = new AdvancedSetting(SystemSettingEditable.forceT0DataPrivacySettings, tenantSettingsList);
    protected AdvancedSetting tenantHostUsageID1 = new AdvancedSetting(SystemSettingEditable.tenantHostUsageID1, tenantSettingsList);
    protected AdvancedSetting tenantHostUsageID2 = new AdvancedSetting(SystemSettingEditable.tenantHostUsageID2, tenantSettingsList);
    protected AdvancedSetting tenantHostUsageID3 = new AdvancedSetting(SystemSettingEditable.tenantHostUsageID3, tenantSettingsList);
    protected AdvancedSetting showForgotPassword = new AdvancedSetting(SystemSettingEditable.showForgotPassword, tenantSettingsList);
    protected AdvancedSetting showRememberMeOption = new AdvancedSetting(SystemSettingEditable.showRememberMeOption, tenantSettingsList);

    /**
     * A change in a T0 save writes a PRIMARY_TENANT_ACCESS_ENABLED or
     * PRIMARY_TENANT_ACCESS_DISABLED system event after the settings-saved event. TN contexts read
     * its T0 value in isShowPrimaryTenantAccess.
     */
    protected AdvancedSetting primaryTenantAccessAllowEnabled = new AdvancedSetting(SystemSettingEditable.primaryTenantAccessAllowEnabled, tenantSettingsList);
    protected AdvancedSetting sharePrimaryTenantCTDSetting= new AdvancedSetting(SystemSettingEditable.sharePrimaryTenantCTDSetting, tenantSettingsList);
    protected AdvancedSetting sharePrimaryTenantMDRSetting= new AdvancedSetting(SystemSettingEditable.sharePrimaryTenantMDRSetting, tenantSettingsList);

    // TN Settings
    protected AdvancedSetting automaticallyUpdateIPs = new AdvancedSetting(SystemSettingEditable.automaticallyUpdateIPs, settingsList);
    /**
     * An effective value of 3 makes validateSettings require agentInitiatedActivationIPList. On
     * postback, if the allow-hostname field is absent, a true value here stores false for it;
     * otherwise that field is reset to its default.
     */
    protected AdvancedSetting agentInitiatedActivation = new AdvancedSetting(SystemSettingEditable.agentInitiatedActivation, settingsList);
    /**
     * loadData supplies the choices: an empty value labelled none, then one IPLISTID:<id> entry
     * per IP list sorted by name. For example, list 7 is stored as IPLISTID:7.
     */
    public DynamicListAdvancedSetting agentInitiatedActivationIPList = new DynamicListAdvancedSetting(SystemSettingEditable.agentInitiatedActivationIPList, settingsList);
    /**
     * Posted as a bare profile ID, which processRequest prefixes with SECURITYPROFILEID:. Posting
     * 12 stores SECURITYPROFILEID:12, and an empty post stays empty. loadData uses the stored
     * value to keep that profile in the tree.
     */
    protected AdvancedSetting agentInitiatedActivationSecurityProfile = new AdvancedSetting(SystemSettingEditable.agentInitiatedActivationSecurityProfile, settingsList);
    protected AdvancedSetting agentInitiatedActivationAllowHostname = new AdvancedSetting(SystemSettingEditable.agentInitiatedActivationAllowHostname, settingsList);
    protected AdvancedSetting agentInitiatedActivationOfExistingHosts = new AdvancedSetting(SystemSettingEditable.agentInitiatedActivationOfExistingHosts, settingsList);
    protected AdvancedSetting allowReactivateClonedVM = new AdvancedSetting(SystemSettingEditable.allowReactivateClonedVM, settingsList);
    protected AdvancedSetting allowReactivateUnknownVM = new AdvancedSetting(SystemSettingEditable.allowReactivateUnknownVM, settingsList);
    protected AdvancedSetting agentInitiatedActivationPrimaryTenantPassword = new AdvancedSetting(SystemSettingEditable.agentInitiatedActivationPrimaryTenantPassword, settingsList);

    protected AdvancedSetting enableLinuxAutomaticAgentUpgrade = new AdvancedSetting(SystemSettingEditable.enableLinuxAutomaticAgentUpgrade, settingsList);
    protected AdvancedSetting enableWindowsAutomaticAgentUpgrade = new AdvancedSetting(SystemSettingEditable.enableWindowsAutomaticAgentUpgrade, settingsList);

    protected AdvancedSetting allowEncryptedDataCollection = new AdvancedSetting(SystemSettingEditable.allowEncryptedDataCollection, settingsList);
    protected AdvancedSetting allowPacketDataCaptureInNetworkEvents = new AdvancedSetting(SystemSettingEditable.allowPacketDataCaptureInNetworkEvents, settingsList);
    protected AdvancedSetting pendingAgentUpdateAlertLimit = new AdvancedSetting(SystemSettingEditable.pendingAgentUpdateAlertLimit, settingsList);
    protected AdvancedSetting agentlessVCloudProtectionEnabled = new AdvancedSetting(SystemSettingEditable.agentlessVCloudProtectionEnabled, settingsList);
    protected AdvancedSetting allowInactiveAgentCleanup = new AdvancedSetting(SystemSettingEditable.allowInactiveAgentCleanup, settingsList);
    protected AdvancedSetting durationWithoutCommunicationBeforeAgentInactive = new AdvancedSetting(SystemSettingEditable.durationWithoutCommunicationBeforeAgentInactive, settingsList);
    /**
     * A change to this, the SNS access key, the secret key, the advanced flag or the JSON config
     * makes validateSettings reset lastSNSFailedEventTime to Date(0). That happens before the save
     * writes anything.
     */
    protected AdvancedSetting awsSnsTopicArn = new AdvancedSetting(SystemSettingEditable.awsSnsTopicArn, settingsList);
    protected AdvancedSetting awsSnsEnabled = new AdvancedSetting(SystemSettingEditable.awsSnsEnabled, settingsList);
    /**
     * The SNS JSON configuration. initializeSnsData reads the EventType values of its StringEquals
     * conditions to pre-check event types. In advanced mode it only has to be valid JSON.
     */
    protected AdvancedSetting awsSnsConfig = new AdvancedSetting(SystemSettingEditable.awsSnsConfig, settingsList);
    protected AdvancedSetting awsSnsAccessKey = new AdvancedSetting(SystemSettingEditable.awsSnsAccessKey, settingsList);
    protected AdvancedSetting awsSnsSecretKey = new AdvancedSetting(SystemSettingEditable.awsSnsSecretKey, settingsList);
    protected AdvancedSetting awsSnsAdvancedConfig = new AdvancedSetting(SystemSettingEditable.awsSnsAdvancedConfig, settingsList);
    protected AdvancedSetting defaultAlertEmail = new AdvancedSetting(SystemSettingEditable.defaultAlertEmail, settingsList);
    /**
     * loadData supplies 0 for none, one prefixed entry per syslog configuration sorted by name,
     * and -1 for a new one only when the user may create syslog configurations. The value is
     * forced to 0 while syslog is disabled. After SYSLOG_CONFIGURATION_CREATED it is set to the
     * new configuration.
     */
    public DynamicListAdvancedSetting syslogConfigurationID = new DynamicListAdvancedSetting(SystemSettingEditable.syslogConfigurationID, settingsList);
    /**
     * When on, validateSettings requires the SNMP address and port that follow.
     */
    protected AdvancedSetting systemEventNotificationsSnmpEnabled = new AdvancedSetting(SystemSettingEditable.systemEventNotificationsSnmpEnabled, settingsList);
    protected AdvancedSetting systemEventNotificationsSnmpAddress = new AdvancedSetting(SystemSettingEditable.systemEventNotificationsSnmpAddress, settingsList);
    protected AdvancedSetting systemEventNotificationsSnmpPort = new AdvancedSetting(SystemSettingEditable.systemEventNotificationsSnmpPort, settingsList);
    protected AdvancedSetting minutesToTimeout = new AdvancedSetting(SystemSettingEditable.minutesToTimeout, settingsList);
    protected AdvancedSetting maximumSessionDuration = new AdvancedSetting(SystemSettingEditable.maximumSessionDuration, settingsList);
    protected AdvancedSetting signInAttemptsAllowed = new AdvancedSetting(SystemSettingEditable.signInAttemptsAllowed, settingsList);
    protected AdvancedSetting activeSessionsAllowed = new AdvancedSetting(SystemSettingEditable.activeSessionsAllowed, settingsList);
    protected AdvancedSetting activeSessionExceededAction = new AdvancedSetting(SystemSettingEditable.activeSessionExceededAction, settingsList);
    protected AdvancedSetting administratorPasswordExpiry = new AdvancedSetting(SystemSettingEditable.administratorPasswordExpiry, settingsList);
    protected AdvancedSetting administratorPasswordMinimumLength = new AdvancedSetting(SystemSettingEditable.administratorPasswordMinimumLength, settingsList);
    protected AdvancedSetting administratorPasswordRequireMix = new AdvancedSetting(SystemSettingEditable.administratorPasswordRequireMix, settingsList);
    protected AdvancedSetting administratorPasswordRequireCase = new AdvancedSetting(SystemSettingEditable.administratorPasswordRequireCase, settingsList);
    protected AdvancedSetting administratorPasswordRequireSpecial = new AdvancedSetting(SystemSettingEditable.administratorPasswordRequireSpecial, settingsList);
    protected AdvancedSetting administratorPasswordRequireNotSameAsUser = new AdvancedSetting(SystemSettingEditable.administratorPasswordRequireNotSameAsUser, settingsList);
    protected AdvancedSetting enableHttpStrictTransportSecurity = new AdvancedSetting(SystemSettingEditable.enableHttpStrictTransportSecurity, settingsList);
    protected AdvancedSetting contentSecurityPolicy = new AdvancedSetting(SystemSettingEditable.contentSecurityPolicy, settingsList);
    protected AdvancedSetting contentSecurityPolicyReportOnly = new AdvancedSetting(SystemSettingEditable.contentSecurityPolicyReportOnly, settingsList);
    protected AdvancedSetting publicKeyPinPolicy = new AdvancedSetting(SystemSettingEditable.publicKeyPinPolicy, settingsList);
    protected AdvancedSetting publicKeyPinPolicyReportOnly = new AdvancedSetting(SystemSettingEditable.publicKeyPinPolicyReportOnly, settingsList);
    protected AdvancedSetting samlServiceProviderExpiryWarningInDays = new AdvancedSetting(SystemSettingEditable.samlServiceProviderExpiryWarningInDays, settingsList);
    protected AdvancedSetting samlIdentityProviderExpiryWarningInDays = new AdvancedSetting(SystemSettingEditable.samlIdentityProviderExpiryWarningInDays, settingsList);
    protected AdvancedSetting purgeInactiveExternalAdministratorsAfterDays = new AdvancedSetting(SystemSettingEditable.purgeInactiveExternalAdministratorsAfterDays, settingsList);
    /**
     * In a T0 postback the posted text is trimmed, then clipped to the smaller of the database
     * LONGVARCHAR limit and 32000 characters.
     */
    protected AdvancedSetting motdText = new AdvancedSetting(SystemSettingEditable.motdText, settingsList);
    /**
     * When on, validateSettings rejects an empty termsAndConditionsMessageText with a
     * missing-parameter error. TN contexts read its T0 value through isTermsAndConditionsEnforced.
     */
    protected AdvancedSetting enforceTermsAndConditions = new AdvancedSetting(SystemSettingEditable.enforceTermsAndConditions, settingsList);
    protected AdvancedSetting termsAndConditionsMessageText = new AdvancedSetting(SystemSettingEditable.termsAndConditionsMessageText, settingsList);
    protected AdvancedSetting termsAndConditionsTitleText = new AdvancedSetting(SystemSettingEditable.termsAndConditionsTitleText, settingsList);
    /**
     * Bound to awsExternalIdRetrievalEnabled. Each saved change publishes a telemetry event
     * carrying the new value and the tenant GUID.
     */
    protected AdvancedSetting enableAwsExternalId = new AdvancedSetting(SystemSettingEditable.awsExternalIdRetrievalEnabled, settingsList);
    /**
     * validateSettings checks relayUpdateSourceURL only when this has effective value 2. The URL
     * must then be http or https, be more than a bare scheme and pass the URL check.
     */
    protected AdvancedSetting relayUpdateSource = new AdvancedSetting(SystemSettingEditable.relayUpdateSource, settingsList);
    /**
     * An empty post is replaced with the setting's default string before validation, so clearing
     * the field restores the default URL.
     */
    protected AdvancedSetting relayUpdateSourceURL = new AdvancedSetting(SystemSettingEditable.relayUpdateSourceURL, settingsList);
    protected AdvancedSetting canHostContactGlobalIAU = new AdvancedSetting(SystemSettingEditable.canHostContactGlobalIAU, settingsList);
    protected AdvancedSetting canRoamingAgentUpdateComponent = new AdvancedSetting(SystemSettingEditable.canRoamingAgentUpdateComponent, settingsList);
    protected AdvancedSetting canRoamingRelaysGetSoftwareUpdatesFromDLC = new AdvancedSetting(SystemSettingEditable.canRoamingRelaysGetSoftwareUpdatesFromDLC, settingsList);
    /**
     * After a save pushes host updates to all tenants, a change here also refreshes the
     * version-check banner for the other tenants when that banner is enabled.
     */
    protected AdvancedSetting exportT0RelayList = new AdvancedSetting(SystemSettingEditable.exportT0RelayList, settingsList);
    /**
     * A change saved in a TN context sets the version-check banner refresh for this tenant when
     * that banner is enabled.
     */
    protected AdvancedSetting importT0RelayList = new AdvancedSetting(SystemSettingEditable.importT0RelayList, settingsList);
    protected AdvancedSetting updateWebServerList = new AdvancedSetting(SystemSettingEditable.updateWebServerList, settingsList);
    /**
     * A change to this or to supportAllRegions marks all relays for update inside the save
     * transaction and pokes the host scheduler.
     */
    protected AdvancedSetting supportPreLegoAgents = new AdvancedSetting(SystemSettingEditable.supportPreLegoAgents, settingsList);
    protected AdvancedSetting supportAllRegions = new AdvancedSetting(SystemSettingEditable.supportAllRegions, settingsList);
    protected AdvancedSetting dsruAutoApplyNewDSRUs = new AdvancedSetting(SystemSettingEditable.dsruAutoApplyNewDSRUs, settingsList);
    protected AdvancedSetting softwareAutoDownload = new AdvancedSetting(SystemSettingEditable.softwareInventoryAutoDownload, settingsList);

    /**
     * loadData supplies an empty value labelled latest available, then the appliance installer
     * versions in reverse of their natural order.
     */
    public DynamicListAdvancedSetting defaultApplianceAgentVersion = new DynamicListAdvancedSetting(SystemSettingEditable.defaultApplianceAgentVersion, settingsList);
    /**
     * These three proxy lists store PROXYID:<id>, with PROXYID: alone meaning none. The cloud list
     * offers only proxies whose protocol is 0. processRequest keeps posted values for the two
     * manager lists only in a T0 context; otherwise it resets them to their defaults.
     */
    public DynamicListAdvancedSetting agentUpdateProxyID = new DynamicListAdvancedSetting(SystemSettingEditable.agentUpdateProxyID, settingsList);
    public DynamicListAdvancedSetting managerUpdateProxyID = new DynamicListAdvancedSetting(SystemSettingEditable.managerUpdateProxyID, settingsList);
    public DynamicListAdvancedSetting managerCloudProxyID = new DynamicListAdvancedSetting(SystemSettingEditable.managerCloudProxyID, settingsList);

    // TN Feedback settings
    protected AdvancedSetting enableFeedback = new AdvancedSetting(SystemSettingEditable.enableFeedback, settingsList);
    protected AdvancedSetting industryType = new AdvancedSetting(SystemSettingEditable.industryType, settingsList);
    /**
     * On postback an absent field is stored as false when enableFeedback is on; otherwise it is
     * reset to its default.
     */
    protected AdvancedSetting enableSuspiciousFileFeedback = new AdvancedSetting(SystemSettingEditable.enableSuspiciusFileFeedback, settingsList);
    protected AdvancedSetting feedbackIntevalByMinutes = new AdvancedSetting(SystemSettingEditable.feedbackIntevalByMinutes, settingsList);
    protected AdvancedSetting feedbackIntevalByThreats = new AdvancedSetting(SystemSettingEditable.feedbackIntevalByThreats, settingsList);
    protected AdvancedSetting bandwidthLimitation = new AdvancedSetting(SystemSettingEditable.bandwidthLimitation, settingsList);

    /**
     * When connected threat defense is shown and the use-primary flag is off, turning this on
     * makes validateSettings check the DDAn address, key and proxy chosen by ddanSource.
     */
    protected AdvancedSetting enableDDAnSubmission = new AdvancedSetting(SystemSettingEditable.enableDDAnSubmission, settingsList);
    protected AdvancedSetting enableAutoDDAnSubmission = new AdvancedSetting(SystemSettingEditable.enableAutoDDAnSubmission, settingsList);
    /**
     * The typed DDAn address and key. When ddanSource is 0, the hidden registered pair below
     * replaces them for tests, validation and register calls. isSourceDDAnChanged compares this
     * pair with the registered one.
     */
    protected AdvancedSetting ddanAddress = new AdvancedSetting(SystemSettingEditable.ddanAddress, settingsList);
    protected AdvancedSetting ddanAPIKey = new AdvancedSetting(SystemSettingEditable.ddanAPIKey, settingsList);
    protected AdvancedSetting useProxyForDDAn = new AdvancedSetting(SystemSettingEditable.useProxyForDDAn, settingsList);
    public DynamicListAdvancedSetting proxyIDForDDAn = new DynamicListAdvancedSetting(SystemSettingEditable.proxyIDForDDAn, settingsList);
    /**
     * Works like enableDDAnSubmission but triggers the TMCM checks instead.
     */
    protected AdvancedSetting enableSuspiciousObjectListDetection = new AdvancedSetting(SystemSettingEditable.enableSuspiciousObjectListDetection, settingsList);
    protected AdvancedSetting tmcmAddress= new AdvancedSetting(SystemSettingEditable.tmcmAddress, settingsList);
    protected AdvancedSetting tmcmAPIKey= new AdvancedSetting(SystemSettingEditable.tmcmAPIKey, settingsList);
    /**
     * The hidden registered TMCM pair. It is chosen over tmcmAddress and tmcmAPIKey when
     * soListSourceTMCM is 0.
     */
    protected AdvancedSetting registeredTmcmAddress= new AdvancedSetting(SystemSettingHidden.registeredTmcmAddress, settingsList);
    protected AdvancedSetting registeredTmcmAPIKey= new AdvancedSetting(SystemSettingHidden.registeredTmcmAPIKey, settingsList);
    /**
     * An integer source selector parsed by isUseRegisteredTMCM. A value of 0 selects the
     * registered pair and any other integer the typed pair. A non-numeric value throws
     * NumberFormatException.
     */
    protected AdvancedSetting soListSourceTMCM = new AdvancedSetting(SystemSettingEditable.soListSourceTMCM, settingsList);
    protected AdvancedSetting useProxyForTMCM = new AdvancedSetting(SystemSettingEditable.useProxyForTMCM, settingsList);
    /**
     * The TMCM proxy, stored as PROXYID:<id>. Its list also offers -1 for creating a new proxy. On
     * postback the PROXY_CREATED command can supply the created ID.
     */
    public DynamicListAdvancedSetting proxyIDForTMCM = new DynamicListAdvancedSetting(SystemSettingEditable.proxyIDForTMCM, settingsList);
    protected AdvancedSetting registeredDdanAddress= new AdvancedSetting(SystemSettingHidden.registeredDdanAddress, settingsList);
    protected AdvancedSetting registeredDdanAPIKey= new AdvancedSetting(SystemSettingHidden.registeredDdanAPIKey, settingsList);
    /**
     * Follows the same 0-means-registered rule as soListSourceTMCM, for the DDAn pair.
     */
    protected AdvancedSetting ddanSource = new AdvancedSetting(SystemSettingEditable.ddanSource, settingsList);

    // use Primary Tenant CTD setting
    protected AdvancedSetting usePrimaryTenantCTDSetting = new AdvancedSetting(SystemSettingEditable.usePrimaryTenantCTDSetting, settingsList);
    // use Primary Tenant MDR setting
    protected AdvancedSetting usePrimaryTenantMDRSetting = new AdvancedSetting(SystemSettingEditable.usePrimaryTenantMDRSetting, settingsList);
    /**
     * When MDR is shown, the effective boolean of this setting makes validateSettings run
     * validateMDRSettings.
     */
    protected AdvancedSetting enableMDR = new AdvancedSetting(SystemSettingEditable.enableMDR, settingsList);
    protected AdvancedSetting mdrServerURL = new AdvancedSetting(SystemSettingEditable.mdrServerURL, settingsList);
    /**
     * validateMDRSettings requires this and mdrServiceToken to be UUID strings, and mdrServerURL
     * to be a valid URL.
     */
    protected AdvancedSetting mdrCompanyGUID = new AdvancedSetting(SystemSettingEditable.mdrCompanyGUID, settingsList);
    protected AdvancedSetting mdrServiceToken = new AdvancedSetting(SystemSettingEditable.mdrServiceToken, settingsList);
    protected AdvancedSetting mdrUseProxy = new AdvancedSetting(SystemSettingEditable.mdrUseProxy, settingsList);
    /**
     * The MDR proxy, stored as PROXYID:<id>. When mdrUseProxy is off, it is reset to its default
     * string on postback.
     */
    public DynamicListAdvancedSetting mdrProxyID = new DynamicListAdvancedSetting(SystemSettingEditable.mdrProxyID, settingsList);

    /**
     * Holds either a host or host:port. validateSMTPSettings checks the host, and the port when
     * present. Once this is non-empty, smtpFromEmail becomes required.
     */
    protected AdvancedSetting smtpUrl = new AdvancedSetting(SystemSettingEditable.smtpUrl, settingsList);
    protected AdvancedSetting smtpFromEmail = new AdvancedSetting(SystemSettingEditable.smtpFromEmail, settingsList);
    protected AdvancedSetting smtpBounceEmail = new AdvancedSetting(SystemSettingEditable.smtpBounceEmail, settingsList);
    protected AdvancedSetting smtpRequiresAuthentication = new AdvancedSetting(SystemSettingEditable.smtpRequiresAuthentication, settingsList);
    protected AdvancedSetting smtpUsername = new AdvancedSetting(SystemSettingEditable.smtpUsername, settingsList);
    /**
     * Never sent to the page: getSMTPPassword returns a placeholder, and the real value survives
     * postbacks through the cacheGUID+SMTP cache entry. It is cleared whenever SMTP validation
     * runs with authentication off.
     */
    protected AdvancedSetting smtpPassword = new AdvancedSetting(SystemSettingEditable.smtpPassword, settingsList);
    protected AdvancedSetting smtpStartTLS = new AdvancedSetting(SystemSettingEditable.smtpStartTLS, settingsList);
    /**
     * This and statusMonitoringAPIEnabled are forced to false, on load and on postback, while the
     * matching feature is disabled in ManagerGlobals.
     */
    protected AdvancedSetting webserviceAPIEnabled = new AdvancedSetting(SystemSettingEditable.webserviceAPIEnabled, settingsList);
    protected AdvancedSetting statusMonitoringAPIEnabled = new AdvancedSetting(SystemSettingEditable.statusMonitoringAPIEnabled, settingsList);
    protected AdvancedSetting automaticallyDeleteCountersOlderThanMinutes = new AdvancedSetting(SystemSettingEditable.automaticallyDeleteCountersOlderThanMinutes, settingsList);
    protected AdvancedSetting automaticallyDeleteEventsOlderThanMinutes = new AdvancedSetting(SystemSettingEditable.automaticallyDeleteEventsOlderThanMinutes, settingsList);
    protected AdvancedSetting automaticallyDeleteServerLogsOlderThanMinutes = new AdvancedSetting(SystemSettingEditable.automaticallyDeleteServerLogsOlderThanMinutes, settingsList);
    protected AdvancedSetting maximumAgentInstallersArchived = new AdvancedSetting(SystemSettingEditable.maximumAgentInstallersArchived, settingsList);
    protected AdvancedSetting maximumSecurityUpdatesArchived = new AdvancedSetting(SystemSettingEditable.maximumSecurityUpdatesArchived, settingsList);
    protected AdvancedSetting exportedFileCharacterEncoding = new AdvancedSetting(SystemSettingEditable.exportedFileCharacterEncoding, settingsList);
    protected AdvancedSetting exportedDiagnosticPackageLocale = new AdvancedSetting(SystemSettingEditable.exportedDiagnosticPackageLocale, settingsList);
    protected AdvancedSetting whoisIP = new AdvancedSetting(SystemSettingEditable.whoisIP, settingsList);
    protected AdvancedSetting defaultForNewAdministratorsHideUnlicensedModules = new AdvancedSetting(SystemSettingEditable.defaultForNewAdministratorsHideUnlicensedModules, settingsList);
    /**
     * Applies to each hostname and port pair here. Clearing a hostname resets its port to the
     * default on postback. A non-empty hostname must be a valid host or IP, with a valid port,
     * before a save goes through.
     */
    protected AdvancedSetting loadBalancerManagerHostname = new AdvancedSetting(SystemSettingEditable.systemLoadBalancerManagerHostname, settingsList);
    protected AdvancedSetting loadBalancerManagerPort = new AdvancedSetting(SystemSettingEditable.systemLoadBalancerManagerPort, settingsList);
    protected AdvancedSetting loadBalancerHeartbeatHostname = new AdvancedSetting(SystemSettingEditable.systemLoadBalancerHeartbeatHostname, settingsList);
    protected AdvancedSetting loadBalancerHeartbeatPort = new AdvancedSetting(SystemSettingEditable.systemLoadBalancerHeartbeatPort, settingsList);
    protected AdvancedSetting loadBalancerRelayHostname = new AdvancedSetting(SystemSettingEditable.systemLoadBalancerRelayHostname, settingsList);
    protected AdvancedSetting loadBalancerRelayPort = new AdvancedSetting(SystemSettingEditable.systemLoadBalancerRelayPort, settingsList);
    /**
     * A change to the allow flag, revoke flag or hours duration, where isShowPrimaryTenantAccess
     * is true, records an allowed or revoked system event. The allowed event is temporary or
     * permanent. A change to the flag or duration while access is allowed also stores a new start
     * date.
     */
    protected AdvancedSetting primaryTenantAccessAllowFlag = new AdvancedSetting(SystemSettingEditable.primaryTenantAccessAllowFlag, settingsList);
    protected AdvancedSetting primaryTenantAccessRevokeFlag = new AdvancedSetting(SystemSettingEditable.primaryTenantAccessRevokeFlag, settingsList);
    protected AdvancedSetting primaryTenantAccessHoursDuration = new AdvancedSetting(SystemSettingEditable.primaryTenantAccessHoursDuration, settingsList);
    /**
     * updateRecommendationCPUUsageWorkLoad derives recommendationCPUUsageWorkLoad from this level
     * just before a save collects its changes.
     */
    protected AdvancedSetting recommendationCPUUsageLevel = new AdvancedSetting(SystemSettingEditable.recommendationCPUUsageLevel, settingsList);
    /**
     * Bound to the hidden recommendationCPUUsageLimitation setting. Its value is overwritten from
     * the usage level on every save.
     */
    protected AdvancedSetting recommendationCPUUsageWorkLoad = new AdvancedSetting(SystemSettingHidden.recommendationCPUUsageLimitation, settingsList);
    /**
     * The choices are 0 for none and one entry per manager node valid for NSX communication. A
     * change in a T0 save calls NSXUtilities.updateManagerNode after commit, when the new value is
     * not null.
     */
    public DynamicListAdvancedSetting managerNodeForNSX = new DynamicListAdvancedSetting(SystemSettingEditable.managerNodeForNSX, settingsList);
    /**
     * When its effective value is on, validateSettings requires SMTP validation to pass, unless T0
     * forces its SMTP settings. Any failure is reported as one password-expiry SMTP error.
     */
    protected AdvancedSetting passwordExpirySendEmail = new AdvancedSetting(SystemSettingEditable.passwordExpirySendEmail, settingsList);
    /**
     * When the manager has a role, validateAwsManagerIdentity rejects switching this off while the
     * access or secret key is empty. Switching it on clears both keys.
     */
    protected AdvancedSetting managerIdentityUseRole = new AdvancedSetting(SystemSettingEditable.awsManagerIdentityUseRole, settingsList);
    protected AdvancedSetting managerIdentityAccessKey = new AdvancedSetting(SystemSettingEditable.awsManagerIdentityAccessKey, settingsList);
    /**
     * Like smtpPassword, this is shown only as a placeholder. It is restored from the
     * cacheGUID+ManagerIdentity cache entry when the placeholder is posted back.
     */
    protected AdvancedSetting managerIdentitySecretKey = new AdvancedSetting(SystemSettingEditable.awsManagerIdentitySecretKey, settingsList);

    protected AdvancedSetting enableTelemetryService = new AdvancedSetting(SystemSettingEditable.enableTelemetryService, settingsList);

    /**
     * The current user's record. loadData loads it and isShowPrimaryTenantAccess reads it; it is
     * null until loadData runs.
     */
    private Administrator administrator = null;
    /**
     * loadData builds this tree from the profiles the user may view, plus the profile currently
     * selected for agent-initiated activation.
     */
    private TreeviewItem securityProfileTreeRoot = null;
    /**
     * loadData parses these from the stored comma lists: event numbers excluded from recording,
     * and from notification. On first view they decide the checkbox states; on postback the posted
     * checkboxes decide instead.
     */
    private HashSet<Integer> doNotRecordSystemEventSet = new HashSet<Integer>();
    private HashSet<Integer> doNotNotifySystemEventSet = new HashSet<Integer>();
    /**
     * Fixed sets from SystemEventPeer: events that are always recorded, and events that are never
     * notified. The instance initializer replaces the second field with the peer's set instead of
     * filling the empty one.
     */
    private HashSet<Integer> mustRecordSystemEventSet = new HashSet<Integer>();
    private HashSet<Integer> mustNotNotifySystemEventSet = new HashSet<Integer>();
    private SystemEventType[] allSystemEventTypes = SystemEventType.values();
    /**
     * Stays true until loadData reads the hidden canEditSupportPreLegoAgentsOption setting.
     */
    private boolean canEditSupportPreLegoAgentsOption = true;
    /**
     * initializeSnsData fills this at the end of each request, and isSnsEventTypeChecked reads it.
     */
    private Set<String> snsEventTypesChecked = new HashSet<String>();
    /**
     * Holds the full labels, in the context locale, of settings whose stored value failed
     * validation. loadData rebuilds it, and a save removes the labels of the settings it writes.
     * The list is stored joined with semicolons.
     */
    private List<String> invalidSettingList = new ArrayList<String>();
    /**
     * Prefix for the per-page cache keys, whose suffixes are SMTP, ManagerIdentity, DDAN and TIC,
     * and the key passed to plugin tab init. It is a new GUID on first view and the posted
     * cacheGUID value on postback, so the page must send it back.
     */
    private String cacheGUID = null;

    {
        // Instance initializers run in textual order after the field initializers above. So every
        // declared setting has already been constructed with its list when the plugin and tenant
        // settings are merged here.
        mustRecordSystemEventSet.addAll(SystemEventPeer.getMustRecordSystemEventList());
        mustNotNotifySystemEventSet = SystemEventPeer.getPermanentNotifyBlackList();

        // Plugin tab settings are appended first, then plugin fieldset settings, then
        // tenantSettingsList. That way the one settings loop in loadData, postback and save covers
        // all of them.
        for (AdvancedSettingPlugin.TabSetting tabSetting : AdvancedSettingPlugin.getGlobalTabSettingList()) {
            for (AdvancedSetting setting : tabSetting.getSettingsList()) {
                settingsList.add(setting);
            }
        }

        for (SettingsFieldset settingsFieldset : AdvancedSettingPlugin.getSettingsFieldsets()) {
            for (AdvancedSetting setting : settingsFieldset.getSettingsList()) {
                settingsList.add(setting);
            }
        }

        settingsList.addAll(tenantSettingsList);

        // Built last, so the map holds every setting gathered above.
        for (AdvancedSetting setting : settingsList) {
            settingsMap.put(setting.getSystemSettingInfo().getKey(), setting);
        }

    }

    /**
     * Constructor
     */

    public SettingsBean() {
    }

    static {
        // Registered once, when the class is loaded. The scan cache policy is visible in any T0
        // context, and in a TN context only while T0 allows vCenter sync.
        AdvancedSettingPlugin.registerScanCachePolicyVisibility(CoreNamespace.CNS, new AbstractVisibilityTester() {
            @Override
            public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
                // The hideUnlicensedModules flag is ignored, so both overloads give the same
                // answer.
                return isVisible(context);
            }

            @Override
            public boolean isVisible(ILimitedContext context) {
                if (context.isT0()) {
                    return true;
                } else {
                    boolean allowSyncWithVCenter = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithVCenter);
                    return allowSyncWithVCenter;
                }
            }
        });
    }

    /**
     * Methods
     */

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {

        // Fails the request before anything is loaded when the user lacks the view right. Saving
        // separately requires SETTINGS_UPDATE.
        if (!can(Rights.Right.SETTINGS_VIEW)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        // A postback reuses the GUID the page posts back, so the cached secrets and plugin tab
        // state from the first view can be found.
        if (isPostback()) {
            cacheGUID = getParameterAsString("cacheGUID");
        } else {
            cacheGUID = new GUIDGenerator().toString();
        }

        // Tabs are initialised with the cache GUID before loadData, which then calls onLoad on
        // each tab.
        for (AdvancedSettingPlugin.TabSetting tabSetting : AdvancedSettingPlugin.getGlobalTabSettingList()) {
            tabSetting.init(cacheGUID, context);
        }

        // Runs on every request and snapshots the stored values as previous values. On postback,
        // isChanged therefore compares the posted values applied below against freshly loaded
        // storage.
        loadData();

        if (isPostback()) {

            // Set current values
            for (AdvancedSetting setting : settingsList) {
                // Posted fields overwrite loaded values. A posted TN password equal to the
                // eight-asterisk placeholder is skipped, so the stored password stays.
                if (!isParameterNull(setting.getElementID())) {
                    String value = getParameterAsString(setting.getElementID());
                    if (setting.getSystemSettingInfo() instanceof TNSettingInfo.TNSettingInfoPassword) {
                        if (value.equals("********")) {
                            // don't overwrite current password with the password placeholder
                            continue;
                        }
                    }
                    setting.setValue(value);
                } else if (setting.getSystemSettingInfo() instanceof T0SettingInfo.T0SettingInfoBoolean
                        || setting.getSystemSettingInfo() instanceof TNSettingInfo.TNSettingInfoBoolean) {
                   // Some checkbox will post null value. So we need to set it as false
                        setting.setValue(false);
                }
            }

            // Runs after the generic loop because the posted value is a bare ID and needs the
            // stored prefix added.
            String policyID = agentInitiatedActivationSecurityProfile.getValue();
            if (policyID != null && !policyID.isEmpty()) {
                 agentInitiatedActivationSecurityProfile.setValue("SECURITYPROFILEID:" + policyID);
            }

            if (isParameterNull(agentInitiatedActivationAllowHostname.getElementID())) {
                if (agentInitiatedActivation.getBoolean()) {
                    agentInitiatedActivationAllowHostname.setValue(false);
                } else {
                    // Disabled so Set back original value
                   agentInitiatedActivationAllowHostname.setValue(agentInitiatedActivationAllowHostname.getDefault());
                }
            }

             if (isParameterNull(enableSuspiciousFileFeedback.getElementID())) {
                if (enableFeedback.getBoolean()) {
                    enableSuspiciousFileFeedback.setValue(false);
                } else {
                    // Disabled so Set back original value
                    enableSuspiciousFileFeedback.setValue(enableSuspiciousFileFeedback.getDefault());
                }
            }

            // Plugin tabs and fieldsets read their own posted fields from the request after the
            // core settings are set.
            for (AdvancedSettingPlugin.TabSetting tabSetting : AdvancedSettingPlugin.getGlobalTabSettingList()) {
                tabSetting.onPostback(request, true);
            }

            for (SettingsFieldset settingsFieldset : AdvancedSettingPlugin.getSettingsFieldsets()) {
                settingsFieldset.onPostback(request, true);
            }

            // While syslog is disabled globally, any posted configuration is overridden with 0, as
            // loadData also does.
            if (isSyslogDisabled()) {
                syslogConfigurationID.setValue("0");
            }

            // Rank settings sit outside settingsList, so they are read from the post separately.
            // Absent fields keep their loaded values.
            for (Resource group : AdvancedSettingPlugin.getRankSettingMap().keySet()) {
                for (AdvancedSetting setting : AdvancedSettingPlugin.getRankSettingMap().get(group)) {
                    if (!isParameterNull(setting.getElementID())) {
                        setting.setValue(getParameterAsString(setting.getElementID()));
                    }
                }
            }

            if (context.isT0()) {

                // Text shouldn't be big enough to overflow column size, but allow for an indefinite long field just in case
                int maxLongVarchar = Persistence1.getDBInstance(context.getTenantInfo()).getMaxColumnSize(Types.Type.LONGVARCHAR);
                final int clipLength = Math.min(maxLongVarchar, 32000); // our clip length can be no larger than 32k at the most
                // This applies only in T0. For example, with a 65535-character column limit the
                // clip length is 32000, and a 40000-character message keeps only its first 32000
                // characters.
                motdText.setValue(motdText.getValue().trim());
                if (motdText.getValue().length() > clipLength) {
                    motdText.setValue(motdText.getValue().substring(0, clipLength));
                }
            }

            if (relayUpdateSourceURL.getValue().isEmpty()) {
                relayUpdateSourceURL.setValue(relayUpdateSourceURL.getSystemSettingInfo().getDefaultString());
            }

            // A non-empty post is normalised through getProxyID and gets the PROXYID: prefix back
            // if the result lacks it. An empty post falls back to the default string.
            if (!agentUpdateProxyID.getValue().equals("")) {
                agentUpdateProxyID.setValue(TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(agentUpdateProxyID.getValue()));
                if (!agentUpdateProxyID.getValue().startsWith("PROXYID:")) {
                    agentUpdateProxyID.setValue(TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getPrefixedSystemSettingString(agentUpdateProxyID.getValue()));
                }
            } else {
                agentUpdateProxyID.setValue(agentUpdateProxyID.getDefaultString());
            }

            // Outside T0 both manager proxy settings are always reset to their defaults, so a TN
            // post cannot change them.
            if (context.isT0() && !managerUpdateProxyID.getValue().equals("")) {
                managerUpdateProxyID.setValue(T0SettingInfo.T0SettingInfoGlobalProxyAssignment.getProxyID(managerUpdateProxyID.getValue()));
                // managerUpdateProxy set to None
                if (!managerUpdateProxyID.getValue().startsWith("PROXYID:")) {
                    managerUpdateProxyID.setValue(T0SettingInfo.T0SettingInfoGlobalProxyAssignment.getPrefixedSystemSettingString(managerUpdateProxyID.getValue()));
                }
            } else {
                managerUpdateProxyID.setValue(managerUpdateProxyID.getDefaultString());
            }

            if (context.isT0() && !managerCloudProxyID.getValue().equals("")) {
                managerCloudProxyID.setValue(T0SettingInfo.T0SettingInfoGlobalProxyAssignment.getProxyID(managerCloudProxyID.getValue()));
                // managerCloudProxy set to None
                if (!managerCloudProxyID.getValue().startsWith("PROXYID:")) {
                    managerCloudProxyID.setValue(T0SettingInfo.T0SettingInfoGlobalProxyAssignment.getPrefixedSystemSettingString(managerCloudProxyID.getValue()));
                }
            } else {
                managerCloudProxyID.setValue(managerCloudProxyID.getDefaultString());
            }

            if (isWebservicesDisabled()) {
                webserviceAPIEnabled.setValue(false);
            }

            if (isStatusMonitoringDisabled()) {
                statusMonitoringAPIEnabled.setValue(false);
            }

            // The password is read from the raw post, not from smtpPassword. An empty or
            // placeholder post restores the value cached under cacheGUID+SMTP. A new password
            // replaces the cached one, so later postbacks keep it.
            String smtpPasswordString = getParameterAsString(getElementID(smtpPassword.getSystemSettingInfo()));
            String smtpCacheGUID = cacheGUID + "SMTP";
            if (smtpPasswordString.isEmpty() || smtpPasswordString.equals("********")) {
                smtpPasswordString = (String) Security.getCachedObject(context, smtpCacheGUID);
                if (smtpPasswordString != null) {
                    smtpPassword.setValue(smtpPasswordString);
                }
            } else {
                Security.setCachedObject(context, smtpCacheGUID, smtpPasswordString);
            }

            // Purge settings sit outside settingsList and are parsed as integers when posted.
            if (isShowPurge()) {
                for (AdvancedSetting setting : AdvancedSettingPlugin.getPurgeSettings()) {
                    if (!isParameterNull(setting.getElementID())) {
                        setting.setValue(getParameterAsInteger(setting.getElementID()));
                    }
                }
            }

            if (context.isT0() && ManagerGlobals.isMultiTenant(context) && canEditTenantSettings()) {
                lockdownSyslog.setValue(!lockdownSyslog.getBoolean());
            }

            // Add catchall that sets values for usePrimaryTenantCTDSetting
            // when REST requests are sent that do not include this value but does not break Manager Settings page.
            if (!ManagerGlobals.isShareConnectedThreatDefenseSettings() && isShowConnectedThreatDefense()
                && isParameterNull(usePrimaryTenantCTDSetting.getElementID())) {
                    usePrimaryTenantCTDSetting.setValue(Settings.loadSystemSettingAsBoolean(usePrimaryTenantCTDSetting.getSystemSettingInfo(), context));
                }

            // Restore the cached secret key when the password placeholder is posted
            String managerIdentityCacheGUID = cacheGUID + "ManagerIdentity";
            // Runs only when the secret key field is posted. The placeholder restores the cached
            // secret; any other value, empty included, becomes the new cached value.
            if(!isParameterNull(getElementID(managerIdentitySecretKey.getSystemSettingInfo()))){
                String managerIdentitySecretKeyString = getParameterAsString(getElementID(managerIdentitySecretKey.getSystemSettingInfo()));
                if (managerIdentitySecretKeyString.equals("********")) {
                    managerIdentitySecretKeyString = (String) Security.getCachedObject(context, managerIdentityCacheGUID);
                    if (managerIdentitySecretKeyString != null) {
                        managerIdentitySecretKey.setValue(managerIdentitySecretKeyString);
                    }
                } else {
                    Security.setCachedObject(context, managerIdentityCacheGUID, managerIdentitySecretKeyString);
                }
            }

            // UPDATE_CERT_DDAN and UPDATE_CERT_TMCM cache the service config for the certificate
            // wizard under this key. A successful save removes the entry.
            String ddanServiceConfigGUID = cacheGUID + "DDAN";

            if (isShowConnectedThreatDefense()) {
                // When the proxy is on and this postback follows creation of a proxy for this
                // field, the created ID from the command arguments is used. PROXY_SRC names the
                // field that asked for the proxy.
                if (useProxyForDDAn.getBoolean()) {
                    String proxyIDForDDAnStr = proxyIDForDDAn.getValue();
                    if (isCommand("PROXY_CREATED") && getElementID(SystemSettingEditable.proxyIDForDDAn).equals(getParameterAsString("PROXY_SRC"))) {
                        proxyIDForDDAnStr = getArgumentsAsString();
                    }

                    if (!proxyIDForDDAn.getValue().startsWith("PROXYID:")) {
                        proxyIDForDDAn.setValue(TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getPrefixedSystemSettingString(proxyIDForDDAnStr));
                    }
                } else {
                    // With the proxy off, the selection goes back to its default.
                    proxyIDForDDAn.setValue(proxyIDForDDAn.getDefault());
                }

                if (useProxyForTMCM.getBoolean()) {
                    String proxyIDForTMCMStr = proxyIDForTMCM.getValue();
                    if (isCommand("PROXY_CREATED") && getElementID(SystemSettingEditable.proxyIDForTMCM).equals(getParameterAsString("PROXY_SRC"))) {
                        proxyIDForTMCMStr = getArgumentsAsString();
                    }

                    if (!proxyIDForTMCM.getValue().startsWith("PROXYID:")) {
                        proxyIDForTMCM.setValue(TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getPrefixedSystemSettingString(proxyIDForTMCMStr));
                    }
                } else {
                    proxyIDForTMCM.setValue(proxyIDForTMCM.getDefault());
                }

                // The address and key come from the typed or the registered pair, according to the
                // current source setting. The proxy ID is parsed to an Integer only when the proxy
                // is on and the ID string is non-empty. For example, "5" becomes 5, while ""
                // becomes null, which makes the API calls go without a proxy.
                AdvancedSetting testedDdanAddress = getTestedDDAnAddress(false);
                AdvancedSetting testedDdanAPIKey = getTestedDDAnApiKey(false);
                String ddanProxyIDStr = TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(proxyIDForDDAn.getEffectiveString());
                Integer ddanProxyIDInt = useProxyForDDAn.getBoolean() && !ddanProxyIDStr.isEmpty() ? Integer.valueOf(ddanProxyIDStr) : null;

                AdvancedSetting testedTmcmAddress = getTestedTMCMAddress(false);
                AdvancedSetting testedTmcmAPIKey = getTestedTMCMApiKey(false);
                String tmcmProxyIDStr = TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(proxyIDForTMCM.getEffectiveString());
                Integer tmcmProxyIDInt = useProxyForTMCM.getBoolean() && !tmcmProxyIDStr.isEmpty() ? Integer.valueOf(tmcmProxyIDStr) : null;

                // TESTDDAN and TESTTMCM share one connection and one result message. Both validate
                // first, then call the same test-connection method; they differ only in the
                // settings passed.
                if (isCommand("TESTDDAN") || isCommand("TESTTMCM")) {
                    TNConnection btConnection = null;
                    try {
                        btConnection = context.beginConnection();

                        if (isCommand("TESTDDAN")) {
                            validateDDAnSettings(testedDdanAddress, testedDdanAPIKey, useProxyForDDAn, proxyIDForDDAn, btConnection);
                            executeDDAnAPITestConnection(testedDdanAddress.getValue(), testedDdanAPIKey.getValue(), useProxyForDDAn.getBoolean(), ddanProxyIDInt);
                        } else if (isCommand("TESTTMCM")) {
                            validateTMCMSettings(testedTmcmAddress, testedTmcmAPIKey, useProxyForTMCM, proxyIDForTMCM, btConnection);
                            executeDDAnAPITestConnection(testedTmcmAddress.getValue(), testedTmcmAPIKey.getValue(), useProxyForTMCM.getBoolean(), tmcmProxyIDInt);
                        }
                        // Reached only when validation and the remote test both succeeded.
                        setMessage(Severity.CHECK, rm.getString("settings.ddanTestResultSuccess"));
                    } catch (ValidationException ex) {
                        setMessage(Severity.ERROR, rm.format("settings.ddanTestResultFailureAndMessage", new Object[] { ex.getMessage(locale) }));
                    } catch (DDAnResponseException ex) {
                        log.error("Failed to test connection. DDAn returns " + ex.getStatus() + " " + ex.getMessage());
                        setMessage(Severity.ERROR, rm.format("settings.ddanTestResultFailureAndMessage", new Object[] { ex.getReasonResource().getString(locale) }));
                    } catch (Exception ex) {
                        // A certificate problem is recognised only when the cause is an SSL
                        // handshake failure whose own cause is a CertificateException. It then
                        // gets a certificate-required message instead of the generic failure.
                        Throwable rootCause = ex.getCause();
                        if (rootCause instanceof SSLHandshakeException && rootCause.getCause() instanceof CertificateException) {
                            setMessage(Severity.ERROR, rm.getString("settings.ddanTestResult.certificateRequired"));
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("Failed to test connection", ex);
                            } else {
                                log.error("Failed to test connection: " + ex.getMessage());
                            }
                            setMessage(Severity.ERROR, rm.getString("settings.ddanTestResultFailure"));
                        }
                    } finally {
                        // context.close runs whether or not beginConnection succeeded, so it
                        // receives null when opening the connection failed.
                        context.close(btConnection);
                    }
                } else if (isCommand("UPDATE_CERT_DDAN") || isCommand("UPDATE_CERT_TMCM")) {
                    // The certificate update validates the chosen pair first. Only when that
                    // passes is the service config cached and the browser told to start the
                    // certificate wizard with the cache key.
                    boolean isError = false;
                    TNConnection connection = null;
                    try {
                        connection = context.beginConnection();
                        if(isCommand("UPDATE_CERT_DDAN")) {
                            validateDDAnSettings(testedDdanAddress, testedDdanAPIKey, useProxyForDDAn, proxyIDForDDAn, connection);
                        } else if (isCommand("UPDATE_CERT_TMCM")){
                            validateTMCMSettings(testedTmcmAddress, testedTmcmAPIKey, useProxyForTMCM, proxyIDForTMCM, connection);
                        }
                    } catch (SQLException e) {
                        isError = true;
                        setMessage(Severity.ERROR, rm.format("settings.ddanTestResultFailureAndMessage", new Object[] { e.getMessage() }));
                    } catch (ValidationException e) {
                        isError = true;
                        setMessage(Severity.ERROR, rm.format("settings.ddanTestResultFailureAndMessage", new Object[] { e.getMessage(locale) }));
                    } finally {
                        context.close(connection);
                    }

                    if (!isError) {
                        DDAnAPIService.DDAnAPIServiceConfig config = new DDAnAPIService.DDAnAPIServiceConfig();
                        if (isCommand("UPDATE_CERT_DDAN")) {
                            config.setUrl(testedDdanAddress.getValue());
                            config.setApiKey(testedDdanAPIKey.getValue());
                            config.setUseProxy(useProxyForDDAn.getBoolean());
                            config.setProxyID(ddanProxyIDInt);
                        } else if (isCommand("UPDATE_CERT_TMCM")) {
                            config.setUrl(testedTmcmAddress.getValue());
                            config.setApiKey(testedTmcmAPIKey.getValue());
                            config.setUseProxy(useProxyForTMCM.getBoolean());
                            config.setProxyID(tmcmProxyIDInt);
                        }
                        Security.setCachedObject(context, ddanServiceConfigGUID, config);
                        // escapeEcmaScript escapes the key so it stays a single JavaScript string
                        // argument inside the quotes.
                        this.onloadCustom("startDDAnAPIServiceCertificateWizard('" + StringEscapeUtils.escapeEcmaScript(ddanServiceConfigGUID) + "');");
                    }
                }
            }

            if (isShowManagedDetectionResponse()) {
                // When MDR settings are not shared and the post lacks the use-primary flag, the
                // stored flag is kept.
                if (!ManagerGlobals.isShareManagedDetectionResponseSettings() && isParameterNull(usePrimaryTenantMDRSetting.getElementID())) {
                    usePrimaryTenantMDRSetting.setValue(Settings.loadSystemSettingAsBoolean(usePrimaryTenantMDRSetting.getSystemSettingInfo(), context));
                }
                if (mdrUseProxy.getBoolean()) {
                    String mdrproxyid = mdrProxyID.getValue();
                    if (isCommand("PROXY_CREATED") && getElementID(SystemSettingEditable.mdrProxyID).equals(getParameterAsString("PROXY_SRC"))) {
                        mdrproxyid = getArgumentsAsString();
                    }
                    if (!mdrProxyID.getValue().startsWith("PROXYID:")) {
                        mdrProxyID.setValue(TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getPrefixedSystemSettingString(mdrproxyid));
                    }
                } else {
                    mdrProxyID.setValue(mdrProxyID.getDefaultString());
                }

                // The test validates, builds the TIC config (looking the proxy up on the same
                // connection), then tests the connection. SQL errors, validation errors and TIC
                // response errors each get their own message.
                if (isCommand("TEST_MDR_CONN")) {

                    try (TNConnection conn = context.beginConnection()) {
                        validateMDRSettings(conn);
                        TICClient.testTicConnection(context, conn, getTICAPIConfig(conn));
                        setMessage(Severity.CHECK, rm.getString("settings.MDR.testSuccessful"));
                    } catch (SQLException ex) {
                        if (log.isDebugEnabled()) {
                            log.debug("Database exception", ex);
                        }
                        setMessage(Severity.ERROR, rm.getString("settings.MDR.testFailed"));
                    } catch (ValidationException ex) {
                        setMessage(Severity.ERROR, rm.format("settings.MDR.testFailedAndMessage", new Object[] { ex.getMessage(locale) }));
                    } catch (TICResponseException ex) {
                        log.error("Failed to test connection. TIC returns " + ex.getStatus().name() + " " + ex.getMessage());
                        setMessage(Severity.ERROR, rm.format("settings.MDR.testFailedAndMessage", new Object[] { ex.getReasonResource().getString(locale) }));
                    } catch (Exception ex) {
                        Throwable innerex = ex.getCause();
                        if (ex instanceof SSLHandshakeException && innerex instanceof CertificateException) {
                            setMessage(Severity.ERROR, rm.getString("settings.MDR.testFailedCertificateRequired"));
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("Failed to test connection", ex);
                            } else {
                                log.error("Failed to test connection: " + ex.getMessage());
                            }
                            setMessage(Severity.ERROR, rm.getString("settings.MDR.testFailed"));
                        }
                    }

                }
                if (isCommand("UPDATE_MDR_CERT")) {
                    try (TNConnection conn = context.beginConnection()) {
                        validateMDRSettings(conn);
                        // The TIC config for the certificate wizard is cached under cacheGUID+TIC,
                        // and the escaped key is passed to the wizard.
                        String ticconfigguid = cacheGUID + "TIC";
                        Security.setCachedObject(context, ticconfigguid, getTICAPIConfig(conn));
                        this.onloadCustom("startTICAPICertificateWizard('" + StringEscapeUtils.escapeEcmaScript(ticconfigguid) + "');");
                    } catch (ValidationException ex) {
                        setMessage(Severity.ERROR, rm.format("settings.MDR.testFailedAndMessage", new Object[] { ex.getMessage(locale) }));
                    } catch (Exception ex) {
                        if (log.isDebugEnabled()) {
                            log.debug("Database exception", ex);
                        }
                        setMessage(Severity.ERROR, rm.getString("settings.MDR.testFailed"));
                    }
                }
            }

            // The SMTP test runs only where SMTP is shown. It validates with the URL required,
            // then connects and disconnects.
            if (isShowSMTP() && isCommand("TESTSMTP")) {
                try (TNConnection smtpConnection = context.beginConnection()) {
                    testSMTPMailerSettings(smtpConnection);
                    setMessage(Severity.CHECK, rm.getString("settings.smtpTestResultSuccess"));
                } catch (SQLException ex) {
                    setMessage(Severity.ERROR, rm.format("settings.smtpTestResultFailureAndMessage", new Object[] { ex.getMessage() }));
                } catch (ValidationException ex) {
                    setMessage(Severity.ERROR, rm.format("settings.smtpTestResultFailureAndMessage", new Object[] { ex.getMessage(locale) }));
                } catch (SMTPMailerException ex) {
                    // The failure reason resource is formatted with the SMTP URL. A null or empty
                    // result falls back to the generic failure text.
                    log.warn("Exception caught attempting to test SMTP settings with URL: " + smtpUrl.getValue(), ex);
                    Resource reason = ex.getReasonResource();
                    String details = reason == null ? null : reason.format(locale, new Object[] { smtpUrl.getValue() });
                    if (details != null && details.length() > 0) {
                        setMessage(Severity.ERROR, rm.format("settings.smtpTestResultFailure.details", new Object[] { details }));
                    } else {
                        setMessage(Severity.ERROR, rm.getString("settings.smtpTestResultFailure"));
                    }
                }
            }

            // In simple mode the test checks the required fields and the ARN shape, then calls
            // checkSNSConnection with true as its last argument. In advanced mode only JSON
            // validity is checked, and a valid config yields a warning rather than a success.
            if (isShowSNS() && isCommand("TESTSNS")) {
                try {
                    String topicArn = awsSnsTopicArn.getEffectiveString();
                    String accessKey = awsSnsAccessKey.getEffectiveString();
                    String secretKey = awsSnsSecretKey.getEffectiveString();
                    boolean advancedMode = awsSnsAdvancedConfig.getEffectiveBoolean();

                    if (!advancedMode) {
                        validateSNSSettings(accessKey, secretKey, topicArn);
                        try {
                            SystemEventSnsSender checkConnection = new SystemEventSnsSender(context, DSTelemetry.getInstance());
                            checkConnection.checkSNSConnection(context.getTenantInfo(), true, accessKey, secretKey, topicArn, true);
                            setMessage(Severity.CHECK, rm.getString("settings.snsTestResultSuccess"));
                        } catch (Exception ex) {
                            setMessage(Severity.ERROR, rm.format("settings.snsAWSTestResultFailureAndMessage", new Object[] { ex.getMessage() }));
                        }
                    } else {
                        String snsConfig = awsSnsConfig.getEffectiveString();
                        if (!SnsConfiguration.isJSONValid(snsConfig)) {
                            setMessage(Severity.ERROR, rm.getString("settings.snsTestResultAdvancedModeJSONInvalid"));
                        } else {
                            setMessage(Severity.WARNING, rm.getString("settings.snsTestResultAdvancedModeWarning"));
                        }
                    }
                } catch (ValidationException ex) {
                    setMessage(Severity.ERROR, rm.format("settings.snsTestResultFailureAndMessage", new Object[] { ex.getMessage(locale) }));
                }
            }

            // A logo reset needs a T0 context and the update right. On success the page is asked
            // to refresh the application.
            if (isCommand("RESETLOGO")) {
                if (context.isT0() && can(Rights.Right.SETTINGS_UPDATE)) {
                    try {
                        LogoUtilities.reset(context);
                        onloadCustom("doApplicationRefresh()");
                    } catch (Exception ex) {
                        log.error("Unable to reset the logo", ex);
                        setMessage(Severity.ERROR, rm.getString("settings.unableToResetLogo"));
                    }
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            }

            if (loadBalancerManagerHostname.isChanged() && loadBalancerManagerHostname.getValue().isEmpty()) {
                loadBalancerManagerPort.setValue(loadBalancerManagerPort.getDefault());
            }

            if (loadBalancerHeartbeatHostname.isChanged() && loadBalancerHeartbeatHostname.getValue().isEmpty()) {
                loadBalancerHeartbeatPort.setValue(loadBalancerHeartbeatPort.getDefault());
            }

            if (loadBalancerRelayHostname.isChanged() && loadBalancerRelayHostname.getValue().isEmpty()) {
                loadBalancerRelayPort.setValue(loadBalancerRelayPort.getDefault());
            }

            // The command argument is the new configuration's integer ID, stored in the same
            // prefixed form the list uses.
            if (isCommand("SYSLOG_CONFIGURATION_CREATED")) {
                int syslogConfigurationIDCreated = getArgumentsAsInteger();
                syslogConfigurationID.setValue(TNSettingInfo.TNSettingInfoSyslogConfiguration.getPrefixedSystemSettingString(syslogConfigurationIDCreated));
            }

            // Saving needs SETTINGS_UPDATE, and every step up to commit shares one transaction.
            // Any exception from here on is logged and shown as an unable-to-save message.
            // NSXUpdateException gets its own text.
            if (isCommand("SAVE")) {

                if (can(Rights.Right.SETTINGS_UPDATE)) {

                    // These flags are gathered before commit and acted on afterwards: poking the
                    // host scheduler, updating hosts in all tenants, updating tagging, and the new
                    // NSX node.
                    boolean poke = false;
                    boolean updateHostsForAllTenants = false;
                    boolean updateTaggingSystem = false;
                    Integer newNSXNode = null;

                    try (TNTransaction transaction = context.beginTransaction()) {

                        // A false result means validateSettings already set an error message, or
                        // returned without one, which is logged further down.
                        if (validateSettings(transaction)) {

                            HashSet<AdvancedSetting> changedSettings = new HashSet<AdvancedSetting>();
                            HashSet<ISettingInfo> tnChangedSettingsThatRequireUpdate = new HashSet<ISettingInfo>();
                            HashSet<ISettingInfo> t0ChangedSettingsThatRequireUpdate = new HashSet<ISettingInfo>();
                            boolean requireUpdateOnAllRelays = false;

                            // Recomputed before changes are collected, so a new workload value is
                            // detected as changed and saved with the rest.
                            updateRecommendationCPUUsageWorkLoad();

                            // Collects the changed settings. Those flagged as requiring a host
                            // update have their infos split by T0 or TN scope.
                            for (AdvancedSetting setting : settingsList) {
                                if (setting.isChanged()) {
                                    changedSettings.add(setting);

                                    ISettingInfo info = setting.getSystemSettingInfo();
                                    if (info.isRequiresHostUpdate()) {
                                        if (info.isT0()) {
                                            t0ChangedSettingsThatRequireUpdate.add(info);
                                        } else {
                                            tnChangedSettingsThatRequireUpdate.add(info);
                                        }
                                    }
                                }
                            }

                            if (context.isT0() && managerNodeForNSX.isChanged()) {
                                newNSXNode = managerNodeForNSX.getIntegerOrNull();
                            }

                            if(supportAllRegions.isChanged() || supportPreLegoAgents.isChanged()) {
                                requireUpdateOnAllRelays = true;
                            }

                            // TN-scope changes mark the hosts that use those settings inside this
                            // transaction. T0-scope changes in a T0 context wait for
                            // requireUpdateOnAllHostsForAllTenants after commit.
                            if (!tnChangedSettingsThatRequireUpdate.isEmpty()) {
                                if (log.isDebugEnabled()) {
                                    log.debug("TN Settings that require host update were changed - marking hosts and poking scheduler");
                                    for (ISettingInfo info : tnChangedSettingsThatRequireUpdate) {
                                        log.debug("Setting requires update: " + info.getKey());
                                    }
                                }
                                HostPeer.requireUpdateOnHostsUsingSystemScopeSetting(tnChangedSettingsThatRequireUpdate, transaction);
                                poke = true;
                            }

                            if (!t0ChangedSettingsThatRequireUpdate.isEmpty() && context.isT0()) {
                                if (log.isDebugEnabled()) {
                                    log.debug("T0 Settings that require host update were changed - marking hosts and poking scheduler");
                                    for (ISettingInfo info : t0ChangedSettingsThatRequireUpdate) {
                                        log.debug("Setting requires update: " + info.getKey());
                                    }
                                }
                                updateHostsForAllTenants = true;
                                poke = true;
                            }

                            if (requireUpdateOnAllRelays) {
                                log.debug("TN Settings that require relay update were changed - marking relays and poking scheduler");
                                HostPeer.requireUpdateOnAllRelays(transaction);
                                poke = true;
                            }

                            // One XML document wraps the values written below and becomes the
                            // payload of the settings-saved system event.
                            XMLWriter xmlWriter = new XMLWriter();
                            xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");

                            // Plugin tabs and fieldsets save their own state before the core
                            // settings are written.
                            for (AdvancedSettingPlugin.TabSetting tabSetting : AdvancedSettingPlugin.getGlobalTabSettingList()) {
                                tabSetting.onSave(request, true);
                            }

                            for (SettingsFieldset settingsFieldset : AdvancedSettingPlugin.getSettingsFieldsets()) {
                                settingsFieldset.onSave(request, true);
                            }

                            for (AdvancedSetting setting : changedSettings) {
                                // T0-scope settings are written only in a T0 context. In a TN
                                // context they are skipped even when changed.
                                if (!setting.getSystemSettingInfo().isT0() || context.isT0()) {
                                    Settings.saveSystemSetting(setting.getSystemSettingInfo(), setting.getValue(), xmlWriter, transaction);
                                    setting.removeTempVRPairs();
                                    // A setting written here is no longer invalid, so its label
                                    // leaves the list.
                                    if (invalidSettingList.contains(setting.getSystemSettingInfo().getFullLabel(context.getLocale()))) {
                                        invalidSettingList.remove(setting.getSystemSettingInfo().getFullLabel(context.getLocale()));
                                    }
                                }
                            }

                            // update the new invalid system setting list

                            if (invalidSettingList.isEmpty() && Settings.loadSystemSettingAsBoolean(SystemSettingHidden.invalidSystemSettings, transaction)) {
                                // Worked cases: an empty list with the flag set clears both the
                                // flag and the list. Any other case writes the joined list, so
                                // labels A and B give A;B;, and an empty list with the flag unset
                                // writes an empty string.
                                Settings.saveSystemSetting(SystemSettingHidden.invalidSystemSettings, false, null, transaction);
                                Settings.saveSystemSetting(SystemSettingHidden.invalidSystemSettingList, "", null, transaction);
                            } else {
                                StringBuilder builder = new StringBuilder();
                                for (String settingString : invalidSettingList) {
                                    builder.append(settingString);
                                    builder.append(";");
                                }
                                Settings.saveSystemSetting(SystemSettingHidden.invalidSystemSettingList, builder.toString(), null, transaction);
                            }

                            // Delete existing scheduled tasks of disabled features and disable SNMP when it is hidden
                            if (context.isT0()) {
                                if (allowRunScriptScheduledTask.isChanged() && !allowRunScriptScheduledTask.getBoolean()) {
                                    deleteExistingScheduledTasks(CoreScheduledTaskType.Type.RUN_SCRIPT.intValue());
                                }
                                if (allowRunHostDiscovery.isChanged() && !allowRunHostDiscovery.getBoolean()) {
                                    deleteExistingScheduledTasks(CoreScheduledTaskType.Type.DISCOVER_HOSTS.intValue());
                                }
                                if (allowRunPortScan.isChanged() && !allowRunPortScan.getBoolean()) {
                                    deleteExistingScheduledTasks(CoreScheduledTaskType.Type.SCAN.intValue());
                                }
                                if (allowSyncWithVCenter.isChanged() && !allowSyncWithVCenter.getBoolean()) {
                                    deleteExistingScheduledTasks(CoreScheduledTaskType.Type.VIRTUAL_HOST_SYNCHRONIZATION.intValue());
                                }
                                if (allowSyncWithCloudConnectors.isChanged() && !allowSyncWithCloudConnectors.getBoolean()) {
                                    deleteExistingScheduledTasks(CoreScheduledTaskType.Type.CLOUD_HOST_SYNCHRONIZATION.intValue());
                                }
                                if (allowSyncWithDirectories.isChanged() && !allowSyncWithDirectories.getBoolean()) {
                                    deleteExistingScheduledTasks(CoreScheduledTaskType.Type.DIRECTORY_SYNCHRONIZATION.intValue());
                                }
                                if (showSNMPSettings.isChanged() && !showSNMPSettings.getBoolean()) {
                                    disableExistingSNMP();
                                }
                            }

                            // Rank and purge settings are written on every save, changed or not,
                            // and so are the two event lists below.
                            for (Resource group : AdvancedSettingPlugin.getRankSettingMap().keySet()) {
                                for (AdvancedSetting setting : AdvancedSettingPlugin.getRankSettingMap().get(group)) {
                                    Settings.saveSystemSetting(setting.getSystemSettingInfo(), setting.getValue(), xmlWriter, transaction);
                                }
                            }

                            // The save no longer needs the cached SMTP password, manager identity
                            // secret or DDAn config, so their entries are removed.
                            Security.removeCachedObject(context, smtpCacheGUID);
                            Security.removeCachedObject(context, managerIdentityCacheGUID);
                            Security.removeCachedObject(context, ddanServiceConfigGUID);

                            if (isShowPurge()) {
                                // Save purge settings
                                for (AdvancedSetting setting : AdvancedSettingPlugin.getPurgeSettings()) {
                                    Settings.saveSystemSetting(setting.getSystemSettingInfo(), setting.getValue(), xmlWriter, transaction);
                                }
                            }

                            // Save new system events
                            CommaSeparatedStringBuilder eventRecordString = new CommaSeparatedStringBuilder();
                            CommaSeparatedStringBuilder eventNotifyString = new CommaSeparatedStringBuilder();
                            // Each event type is checked against the current post. An unchecked
                            // record box is stored as non-recording unless the type must be
                            // recorded, and an unchecked notify box as non-notifying. For example,
                            // if only type 4 is unchecked for recording and is not in the
                            // must-record set, the record list holds just 4. Must-not-notify types
                            // always land in the notify list, because isSystemEventNotifyChecked
                            // returns false for them.
                            for (SystemEventType t : allSystemEventTypes) {
                                if (!isSystemEventRecordChecked(t) && !mustRecordSystemEventSet.contains(t.getNumber())) {
                                    eventRecordString.append(t.getNumber());
                                }

                                if (!isSystemEventNotifyChecked(t)) {
                                    eventNotifyString.append(t.getNumber());
                                }
                            }
                            Settings.saveSystemSetting(SystemSettingEditable.nonRecordingSystemEvents, eventRecordString.toString(), xmlWriter, transaction);
                            Settings.saveSystemSetting(SystemSettingEditable.nonNotifyingSystemEvents, eventNotifyString.toString(), xmlWriter, transaction);

                            // Changing the manager update proxy in T0 shows a warning when a
                            // plugin with the matching context ID is loaded. The loop stops at the
                            // first match.
                            if (context.isT0() && managerUpdateProxyID.isChanged()) {
                                List<IPlugin> pluginList = PluginManager.getPlugins();
                                for (IPlugin plugin : pluginList) {
                                    if (plugin.getPluginContext().getID().equals("com.pelsavio.ds.integrity")) {
                                        setMessageIfNotSet(SEVERITY_WARNING, rm.getString("settings.managerUpdateProxy.info"), false);
                                        break;
                                    }
                                }
                            }

                            if (enableAwsExternalId.isChanged()) {
                                DSTelemetry.getInstance().publishTelemetryEvent(new AwsExternalIdVisibilityTelemetryEvent.Builder()
                                    .withIsVisible(enableAwsExternalId.getBoolean())
                                    .withTenantGuid(context.getTenantInfo().getTenantGUID()));
                            }

                            //save the start time of primary tenant access.
                            if (isShowPrimaryTenantAccess() && (primaryTenantAccessAllowFlag.isChanged() || primaryTenantAccessHoursDuration.isChanged())) {
                                // The start date is stored only when access is allowed; revoking
                                // writes no date.
                                if (primaryTenantAccessAllowFlag.getBoolean()) {
                                    Settings.saveSystemSetting(SystemSettingEditable.primaryTenantAccessStartDate, new Date(), xmlWriter, transaction);
                                }
                            }

                            // The XML is closed and saved as a single SYSTEM_SETTINGS_SAVED event,
                            // before any primary tenant access events.
                            xmlWriter.writeEndElement();
                            SystemEventPeer.saveEvent(SystemEvent.Type.SYSTEM_SETTINGS_SAVED, xmlWriter.toString(), transaction);

                            //create system events to record the history of enabling/disabling primary tenant access
                            if (context.isT0() && primaryTenantAccessAllowEnabled.isChanged()) {
                                if (primaryTenantAccessAllowEnabled.getBoolean()) {
                                    SystemEventPeer.saveEvent(SystemEvent.Type.PRIMARY_TENANT_ACCESS_ENABLED,  Administrator.class, context.getUserInfo().getID(), context.getUserInfo().getUsername(),
                                        new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.primaryTenantAccessEnabled"), transaction);
                                } else {
                                    SystemEventPeer.saveEvent(SystemEvent.Type.PRIMARY_TENANT_ACCESS_DISABLED,  Administrator.class, context.getUserInfo().getID(), context.getUserInfo().getUsername(),
                                        new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.primaryTenantAccessDisabled"), transaction);                                }
                            }

                            //create system events to record the latest  primary tenant access setting.
                            if (isShowPrimaryTenantAccess() && (primaryTenantAccessAllowFlag.isChanged() || primaryTenantAccessRevokeFlag.isChanged() || primaryTenantAccessHoursDuration.isChanged())) {
                                // Allowed with revoke set gives the temporary description, which
                                // carries the hours duration. Allowed without revoke gives the
                                // permanent one, and not allowed gives revoked.
                                if (primaryTenantAccessAllowFlag.getBoolean()) {
                                    if (primaryTenantAccessRevokeFlag.getBoolean()) {
                                        SystemEventPeer.saveEvent(SystemEvent.Type.PRIMARY_TENANT_ACCESS_ALLOWED,  Administrator.class, context.getUserInfo().getID(), context.getUserInfo().getUsername(),
                                        new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.primaryTenantAccessAllowed.temporary", new Object[]{primaryTenantAccessHoursDuration.getValue()}), transaction);
                                    } else {
                                        SystemEventPeer.saveEvent(SystemEvent.Type.PRIMARY_TENANT_ACCESS_ALLOWED,  Administrator.class, context.getUserInfo().getID(), context.getUserInfo().getUsername(),
                                        new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.primaryTenantAccessAllowed.permanent"), transaction);
                                    }
                                } else {
                                    SystemEventPeer.saveEvent(SystemEvent.Type.PRIMARY_TENANT_ACCESS_REVOKED,  Administrator.class, context.getUserInfo().getID(), context.getUserInfo().getUsername(),
                                    new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.primaryTenantAccessRevoked"), transaction);
                                }
                            }
                            // when the TMCM source has changed, clear the suspicious object list
                            if (isSourceTMCMChanged()) {
                                // Clearing happens inside the transaction before commit. A failure
                                // rethrown by clearSOList skips the commit.
                                clearSOList(transaction);
                            }

                            // Everything below runs after commit. Register and unregister calls
                            // only log their failures, so they cannot undo a committed save.
                            context.commit(transaction);

                            // only send the register request when TMCM settings changed.
                            if (isSourceTMCMChanged()) {
                                // unregister from the previous TMCM
                                String previousTMCMURL = getTestedTMCMAddress(true).getValue();
                                // The previous endpoint is chosen from the source value loaded
                                // before this post, and its proxy ID from the previous proxy
                                // value. The previous proxy flag counts as on only when its string
                                // equals true.
                                String previousTMCMApikey = getTestedTMCMApiKey(true).getValue();
                                String previousTMCMProxyIDStr = TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(proxyIDForTMCM.getPreviousValue());
                                Integer previousTMCMProxyIDInt = useProxyForTMCM.getPreviousValue().equals("true") && !previousTMCMProxyIDStr.isEmpty() ? Integer.valueOf(previousTMCMProxyIDStr) : null;
                                excuteDDAnAPIUnregister(previousTMCMURL, previousTMCMApikey, useProxyForTMCM.getPreviousValue().equals("true"), previousTMCMProxyIDInt);
                                //when TMCM changed, re-register.
                                String tmcmURL = getTestedTMCMAddress(false).getValue();
                                String tmcmApikey = getTestedTMCMApiKey(false).getValue();
                                String tmcmProxyIDStr = TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(proxyIDForTMCM.getEffectiveString());
                                Integer tmcmProxyIDInt = useProxyForTMCM.getBoolean() && !tmcmProxyIDStr.isEmpty() ? Integer.valueOf(tmcmProxyIDStr) : null;
                                excuteDDAnAPIRegister(tmcmURL, tmcmApikey, useProxyForTMCM.getBoolean(), tmcmProxyIDInt);
                            }

                            // The same unregister-then-register sequence runs for DDAn, gated by
                            // isSourceDDAnChanged.
                            if (isSourceDDAnChanged()) {
                                // unregister from the previous DDAn
                                String previousDDAnURL = getTestedDDAnAddress(true).getValue();
                                String previousDDAnApikey = getTestedDDAnApiKey(true).getValue();
                                String previousDDAnProxyIDStr = TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(proxyIDForDDAn.getPreviousValue());
                                Integer previousDDAnProxyIDInt = useProxyForDDAn.getPreviousValue().equals("true") && !previousDDAnProxyIDStr.isEmpty() ? Integer.valueOf(previousDDAnProxyIDStr) : null;
                                excuteDDAnAPIUnregister(previousDDAnURL, previousDDAnApikey, useProxyForDDAn.getPreviousValue().equals("true"), previousDDAnProxyIDInt);
                                //when DDAn changed, re-register.
                                String ddanURL = getTestedDDAnAddress(false).getValue();
                                String ddanApikey = getTestedDDAnApiKey(false).getValue();
                                String ddanProxyIDStr = TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(proxyIDForDDAn.getEffectiveString());
                                Integer ddanProxyIDInt = useProxyForDDAn.getBoolean() && !ddanProxyIDStr.isEmpty() ? Integer.valueOf(ddanProxyIDStr) : null;
                                excuteDDAnAPIRegister(ddanURL, ddanApikey, useProxyForDDAn.getBoolean(), ddanProxyIDInt);
                            }

                            // After commit, hosts in every tenant are marked when a T0-scope
                            // setting that affects hosts changed.
                            if (updateHostsForAllTenants) {
                                    HostPeer.requireUpdateOnAllHostsForAllTenants();
                                    if(DSRVersionCheckBanner.isEnableDSRVersionCheckBanner() && exportT0RelayList.isChanged()) {
                                        DSRVersionCheckBanner.setRunDSRVersionCheckBannerRefreshForOtherTenants();
                                    }

                            }

                            Core.reloadManagerGlobals(context);

                            // Force an update of the SystemEventPeer record black list on save
                            SystemEventPeer.clearRecordBlackList(context);

                            ManagerMessages.createManagerMessage(ManagerMessages.Type.NOTIFY_SETTINGS_CHANGED, null, null, context);

                            // Changes to T0/TN settings... poke the shared scheduler.
                            if (poke) {
                                // The host scheduler is poked only when hosts or relays were
                                // marked. The email scheduler and alerts below are poked after
                                // every successful save.
                                pokeScheduler(JobScheduler.Type.HOST);
                            }

                            if (updateTaggingSystem) {
                                TaggingSystem.update(context);
                            }

                            // The NSX node update uses a separate T0 connection after commit. An
                            // NSXUpdateException from it reaches the outer catch and shows the
                            // NSX-specific save message after the settings have been committed.
                            if (newNSXNode != null) {
                                try (T0Connection t0Connection = context.beginT0Connection()) {
                                    ManagerNode newManagerNode = ManagerNodePeer.retrieveByPK(newNSXNode, t0Connection);
                                    NSXUtilities.updateManagerNode(newManagerNode, t0Connection);
                                }
                            }

                            pokeScheduler(JobScheduler.Type.EMAIL);
                            Alerts.poke(context);

                            if(DSRVersionCheckBanner.isEnableDSRVersionCheckBanner() && !context.isT0() && importT0RelayList.isChanged()) {
                                try (TNConnection conn = context.beginConnection()) {
                                    DSRVersionCheckBanner.setRunDSRVersionCheckBannerRefresh(conn, true);
                                }
                            }

                            // The changed state is cleared only on a successful save.
                            setChanged(false);
                        } else if (getMessageText().length() == 0) {
                            log.warn("Validation error but no error message...");
                        }
                    } catch (Exception ex) {
                        log.error("Error unable to save: ", ex);
                        if (ex instanceof NSXUpdateException) {
                            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE_NSX.getString(locale));
                        } else {
                            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    }
                } else {
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            }
        }

        // Runs on every request, after any save, so the SNS event checkboxes reflect the current
        // configuration value.
        initializeSnsData();

        for (AdvancedSettingPlugin.TabSetting tabSetting : AdvancedSettingPlugin.getGlobalTabSettingList()) {
            // Each plugin tab stores its cached objects at the end of every request that reaches
            // this point.
            tabSetting.saveCachedObjects();
        }

        // Every path that does not throw returns true.
        return true;
    }

    // used to delete scheduled tasks when the visibility of jobs is disabled.
    private void deleteExistingScheduledTasks(final Integer taskType) {
        // Runs the callback for every tenant. T0 contexts are skipped; every other tenant deletes,
        // on its own connection, the scheduled tasks whose Type equals taskType. A failure inside
        // one tenant is logged there and does not stop the others.
        try {
            Tenants.callbackForAllTenants(new Tenants.TenantCallback() {
                @Override
                public void go(SystemContext c) throws Exception {
                    if (!c.isT0()) {
                        TNConnection connection = null;
                        try {
                            connection = c.beginConnection();
                            ScheduledTaskPeer.doDelete(new Where("Type", Where.Operator.EQUAL, Types.Type.INTEGER, taskType), connection);
                        } catch (Exception ex) {
                            CommonBean.log.error("Unable to delete scheduled tasks", ex);
                        } finally {
                            c.close(connection);
                        }
                    }
                }

                // Failures reported through this hook are ignored.
                @Override
                public void handleOperationFailure(SystemContext c) {}
            }, false, true);
        } catch (Exception ex) {
            log.error("Unable to delete scheduled tasks", ex);
        }
    }

    /**
     * Uses the same all-tenant pattern as deleteExistingScheduledTasks, but stores
     * systemEventNotificationsSnmpEnabled as false in each non-T0 tenant. Errors are logged and
     * never reach the caller.
     */
    private void disableExistingSNMP() {
        try {
            Tenants.callbackForAllTenants(new Tenants.TenantCallback() {
                @Override
                public void go(SystemContext c) throws Exception {
                    if (!c.isT0()) {
                        TNConnection connection = null;
                        try {
                            connection = c.beginConnection();
                            Settings.saveSystemSetting(SystemSettingEditable.systemEventNotificationsSnmpEnabled, false, null, connection);
                        } catch (Exception ex) {
                            CommonBean.log.error("Unable to disable SNMP", ex);
                        } finally {
                            c.close(connection);
                        }
                    }
                }

                @Override
                public void handleOperationFailure(SystemContext c) {}
            }, false, true);
        } catch (Exception ex) {
            log.error("Unable to disable SNMP", ex);
        }
    }

    /**
     * Works in two phases. A T0 connection builds the NSX node and appliance version choices. A TN
     * connection then loads the user, the remaining choice lists, the profile tree and every
     * stored setting. Any exception in either phase becomes a ModelException, which processRequest
     * lets propagate.
     */
    private void loadData() throws ModelException {

        try (T0Connection t0Connection = context.beginT0Connection()) {
            // Load the possible valid manager nodes for communication with NSX
            List<ManagerNode> validManagerNodeList = NSXUtilities.getValidManagerNodesForNSXCommunication(t0Connection);
            // Each list gets a supplier that captures the open connection. loadData is called
            // right after, inside the same try block, while that connection is still open.
            managerNodeForNSX.setLoadDataFunction(() -> {
                List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                // "0" is the "none" entry, the setting's default (its none value)
                returnList.add(new SettingInfo.VRPair("0", PlatformResources.NONE.getString(locale)));
                returnList.addAll(validManagerNodeList.stream()
                    .map(n -> new SettingInfo.VRPair(n.getManagerNodeID().toString(), n.getManagerHostname()))
                    .collect(Collectors.toList()));
                return returnList;
            });
            managerNodeForNSX.loadData();

            defaultApplianceAgentVersion.setLoadDataFunction(() -> {
                List<AgentVersion> applianceAgentInstallerVersions = new ArrayList<AgentVersion>();
                // With no appliance package found, only the latest-available entry is offered.
                AgentInstallerPeer.PackageInfo latest = AgentInstallerPeer.getLatestApplianceWithinESXVersion5(t0Connection);
                if (latest != null) {
                    String applianceVersion = latest.getVersion();
                    String platform = StringUtilities.getPlatformFromApplianceInstallerVersion(applianceVersion);
                    Criteria criteria = new Criteria();
                    criteria.where("Platform", platform);
                    // Installers are restricted to the appliance's platform and to AgentType 6,
                    // and only the Version property is populated.
                    criteria.where(Where.AND, new Where("AgentType", Integer.valueOf(6)));
                    criteria.addPropertyToPopulate("Version");
                    List<AgentInstaller> installerList = AgentInstallerPeer.doSelectWithAgentFile(criteria, t0Connection);
                    for (AgentInstaller installer : installerList) {
                        int compareResult = StringUtilities.compareSoftwareVersionStrings(installer.getVersion(), applianceVersion);
                        // Only comparison results of 0 or 1 against the latest appliance version
                        // are kept; any other result drops the installer. The sort then puts the
                        // kept versions in reverse of AgentVersion's natural order by using
                        // v2.compareTo(v1).
                        if (compareResult == 0 || compareResult == 1) {
                            applianceAgentInstallerVersions.add(new AgentVersion(installer.getVersion()));
                        }
                    }
                    Collections.sort(applianceAgentInstallerVersions, (v1, v2) -> v2.compareTo(v1));
                }
                List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                // The empty value, labelled latest available, always comes first.
                returnList.add(new SettingInfo.VRPair("", rm.getString("all.latestAvailable")));
                returnList.addAll(applianceAgentInstallerVersions.stream().map(n -> new SettingInfo.VRPair(n.toString(), n.toString()))
                    .collect(Collectors.toList()));
                return returnList;
            });
            defaultApplianceAgentVersion.loadData();

        } catch (Exception ex) {
            throw new ModelException("Unable to load", ex);
        }

        try (TNConnection connection = context.beginConnection()) {
            // Looked up by the current user's ID for isShowPrimaryTenantAccess.
            administrator = AdministratorPeer.retrieveByPK(context.getUserInfo().getID(), connection);

            agentInitiatedActivationIPList.setLoadDataFunction(() -> {
                Criteria ipCrit = new Criteria();
                ipCrit.orderBy("iplists", IPList.getSchemaTableStatic().get("Name"), true);
                List<IPList> ipLists = IPListPeer.doSelect(ipCrit, connection);
                List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                returnList.add(new SettingInfo.VRPair("", PlatformResources.NONE.getString(locale)));
                returnList.addAll(ipLists.stream().map(n -> new SettingInfo.VRPair("IPLISTID:" + n.getIPListID().toString(), n.getName()))
                    .collect(Collectors.toList()));
                return returnList;
            });
            agentInitiatedActivationIPList.loadData();

            Criteria proxyCriteria = new Criteria();
            proxyCriteria.orderBy(Proxy.NAME, true);
            // Proxies are fetched once, sorted by name, and shared by all six proxy lists below.
            List<Proxy> proxyList = ProxyPeer.doSelect(proxyCriteria, connection);

            agentUpdateProxyID.setLoadDataFunction(() -> {
                List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                returnList.add(new SettingInfo.VRPair("PROXYID:", rm.getString("settings.configuration.updateProxy.none")));
                returnList.addAll(proxyList.stream().map(n -> new SettingInfo.VRPair("PROXYID:" + n.getProxyID().toString(), n.getName()))
                    .collect(Collectors.toList()));
                return returnList;
            });
            agentUpdateProxyID.loadData();

            managerUpdateProxyID.setLoadDataFunction(() -> {
                List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                returnList.add(new SettingInfo.VRPair("PROXYID:", rm.getString("settings.configuration.updateProxy.none")));
                returnList.addAll(proxyList.stream().map(n -> new SettingInfo.VRPair("PROXYID:" + n.getProxyID().toString(), n.getName()))
                    .collect(Collectors.toList()));
                return returnList;
            });
            managerUpdateProxyID.loadData();

            managerCloudProxyID.setLoadDataFunction(() -> {
                List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                returnList.add(new SettingInfo.VRPair("PROXYID:", rm.getString("settings.configuration.updateProxy.none")));
                // The cloud proxy list keeps only proxies whose protocol value is 0.
                returnList.addAll(proxyList.stream()
                    .filter(o -> o.getProtocol().intValue() == 0)
                    .map(n -> new SettingInfo.VRPair("PROXYID:" + n.getProxyID().toString(), n.getName()))
                    .collect(Collectors.toList()));
                return returnList;
            });
            managerCloudProxyID.loadData();

            proxyIDForDDAn.setLoadDataFunction(() -> {
                List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                returnList.add(new SettingInfo.VRPair("PROXYID:", rm.getString("settings.configuration.updateProxy.none")));
                // The -1 entry lets the user create a new proxy. The created ID later arrives with
                // the PROXY_CREATED command.
                returnList.add(new SettingInfo.VRPair("-1", rm.getString("settings.configuration.DDAn.useProxy.new")));
                returnList.addAll(proxyList.stream()
                    .map(n -> new SettingInfo.VRPair("PROXYID:" + n.getProxyID().toString(), n.getName()))
                    .collect(Collectors.toList()));
                return returnList;
            });
            proxyIDForDDAn.loadData();

            proxyIDForTMCM.setLoadDataFunction(() -> {
                List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                returnList.add(new SettingInfo.VRPair("PROXYID:", rm.getString("settings.configuration.updateProxy.none")));
                returnList.add(new SettingInfo.VRPair("-1", rm.getString("settings.configuration.DDAn.useProxy.new")));
                returnList.addAll(proxyList.stream()
                    .map(n -> new SettingInfo.VRPair("PROXYID:" + n.getProxyID().toString(), n.getName()))
                    .collect(Collectors.toList()));
                return returnList;
            });
            proxyIDForTMCM.loadData();

            mdrProxyID.setLoadDataFunction(() -> {
                List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                returnList.add(new SettingInfo.VRPair("PROXYID:", rm.getString("settings.configuration.updateProxy.none")));
                returnList.add(new SettingInfo.VRPair("-1", rm.getString("settings.configuration.MDR.useProxy.new")));
                returnList.addAll(proxyList.stream().map(n -> new SettingInfo.VRPair("PROXYID:" + n.getProxyID().toString(), n.getName()))
                    .collect(Collectors.toList()));
                return returnList;
            });
            mdrProxyID.loadData();

            Criteria syslogConfigurationCriteria = new Criteria().orderBy(SyslogConfiguration.NAME, true);
            List<SyslogConfiguration> syslogConfigurationList = SyslogConfigurationPeer.doSelect(syslogConfigurationCriteria, connection);
            syslogConfigurationID.setLoadDataFunction(() -> {
                List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                returnList.add(new SettingInfo.VRPair("0", PlatformResources.NONE.getString(locale)));
                returnList.addAll(syslogConfigurationList.stream().map(n -> new SettingInfo.VRPair(TNSettingInfo.TNSettingInfoSyslogConfiguration.getPrefixedSystemSettingString(n.getSyslogConfigurationID()), n.getName()))
                    .collect(Collectors.toList()));
                // The -1 new entry is offered only to users with the syslog create right.
                if (can(Rights.Right.SYSLOG_CONFIGURATION_CREATE)) {
                    returnList.add(new SettingInfo.VRPair("-1", PlatformResources.BUTTON_NEW_DOTS.getString(locale)));
                }
                return returnList;
            });
            syslogConfigurationID.loadData();

            // Load the security profiles for agent initiated activation.
            String profile = agentInitiatedActivationSecurityProfile.getValue();
            Criteria profileCrit = new Criteria();
            profileCrit.orderBy("securityprofiles", SecurityProfile.getSchemaTableStatic().get("Name"), true);
            // When the stored activation profile is an ID the user cannot view, the query takes
            // the user's own profiles OR that ID, so the current selection still appears in the
            // tree. Otherwise the usual view restrictions are appended.
            if (TNSettingInfo.TNSettingInfoSecurityProfile.isSecurityProfileID(profile) && !canViewSecurityProfile(TNSettingInfo.TNSettingInfoSecurityProfile.getSecurityProfileID(profile))) {
                profileCrit.setWhere(Security.getWhereForMySecurityProfiles("securityprofiles", "SecurityProfileID", context));
                profileCrit.where(Where.OR, new Where("securityprofiles", "SecurityProfileID", Where.Operator.EQUAL, Types.Type.INTEGER, TNSettingInfo.TNSettingInfoSecurityProfile.getSecurityProfileID(profile)));
            } else {
                Security.appendToCriteriaSecurityProfileViewRestrictions(context, profileCrit, "securityprofiles", "SecurityProfileID");
            }
            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(profileCrit, connection);
            securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview(new HashMap<>(), securityProfiles, true, locale);

            // load all system settings
            invalidSettingList.clear();
            // Each setting gets its stored value, its default and a previous-value snapshot, which
            // is the baseline isChanged later compares with.
            for (AdvancedSetting setting : settingsList) {
                String value = Settings.loadSystemSetting(setting.getSystemSettingInfo(), connection).getValueAsString();
                setting.setValue(value);
                setting.setDefault(setting.getSystemSettingInfo().getDefaultString(), locale);
                setting.setPreviousValue();
                try {
                    // remove invalid vr pairs before validation
                    setting.removeTempVRPairs();
                    // Temporary pairs from an earlier pass are removed before validation, which
                    // treats the value as not required. Any temporary pairs present afterwards
                    // mark the setting as invalid.
                    setting.validate(false, connection);
                    if (setting.hasTempVRPairs()) {
                        // Only settings of the current scope are reported: T0-scope settings only
                        // in a T0 context, and TN-scope settings always.
                        if ((setting.isT0() && context.isT0()) || !setting.isT0()) {
                            invalidSettingList.add(setting.getSystemSettingInfo().getFullLabel(context.getLocale()));
                        }
                    }
                } catch (ValidationException ex) {
                    if ((setting.isT0() && context.isT0()) || !setting.isT0()) {
                        log.warn("Invalid System Setting Value: " + value, ex);
                        boolean invalidSettingAlert = false;
                        // A failing value in a custom set that has options, or in a dynamic list,
                        // is kept and added as a flagged choice so it still shows, and the invalid
                        // flag is raised. Any other failing setting is reset to its default
                        // instead.
                        if (setting.getSystemSettingInfo() instanceof SettingInfo.SettingInfoCustomSet
                                && setting.getSystemSettingInfo().getOptionCount() > 0) {
                            // add invalid vr pair
                            ((SettingInfo.SettingInfoCustomSet) setting.getSystemSettingInfo()).addVRPair(new SettingInfo.VRPair(setting.getValue(), true));
                            invalidSettingAlert = true;
                        } else if (setting instanceof DynamicListAdvancedSetting){
                            ((DynamicListAdvancedSetting)setting).addVRPair(new SettingInfo.VRPair(setting.getValue(), true));
                            invalidSettingAlert = true;
                        } else {
                            // set defaults
                            setting.setValue(setting.getDefault());
                        }
                        if (invalidSettingAlert) {
                            if (!invalidSettingList.contains(setting.getSystemSettingInfo().getFullLabel(context.getLocale()))) {
                                invalidSettingList.add(setting.getSystemSettingInfo().getFullLabel(context.getLocale()));
                            }
                            // The hidden invalid-settings flag is written only when not already
                            // set, through the load connection, so loading the page can change
                            // stored state.
                            if (!Settings.loadSystemSettingAsBoolean(SystemSettingHidden.invalidSystemSettings, connection)) {
                                Settings.saveSystemSetting(SystemSettingHidden.invalidSystemSettings, true, null, connection);
                            }
                        }
                    }
                }
            }

            // With no invalid settings left, a raised flag and the stored list are cleared.
            // Otherwise the labels are stored joined with semicolons, so A and B become A;B;.
            if (invalidSettingList.isEmpty() && Settings.loadSystemSettingAsBoolean(SystemSettingHidden.invalidSystemSettings, connection)) {
                // remove the invalid setting flag
                Settings.saveSystemSetting(SystemSettingHidden.invalidSystemSettings, false, null, connection);
                Settings.saveSystemSetting(SystemSettingHidden.invalidSystemSettingList, "", null, connection);
            }

            // save the invalid list
            if (!invalidSettingList.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (String settingString : invalidSettingList) {
                    builder.append(settingString);
                    builder.append(";");
                }
                Settings.saveSystemSetting(SystemSettingHidden.invalidSystemSettingList, builder.toString(), null, connection);
            }

            // Alerts are poked on every load, after the invalid-settings flag and list have been
            // written.
            Alerts.poke(context);

            // Plugin tabs and fieldsets load after the core settings. The syslog, rank, web
            // service, status monitoring and purge values are then applied on top.
            for (AdvancedSettingPlugin.TabSetting tabSetting : AdvancedSettingPlugin.getGlobalTabSettingList()) {
                tabSetting.onLoad();
            }

            for (SettingsFieldset settingsFieldset : AdvancedSettingPlugin.getSettingsFieldsets()) {
                settingsFieldset.onLoad();
            }

            if (isSyslogDisabled()) {
                syslogConfigurationID.setValue("0");
            }

            // Load the saved values of the rank settings
            for (Resource group : AdvancedSettingPlugin.getRankSettingMap().keySet()) {
                for (AdvancedSetting setting : AdvancedSettingPlugin.getRankSettingMap().get(group)) {
                    setting.setValue(Settings.loadSystemSetting(setting.getSystemSettingInfo(), connection).getValueAsString());
                    setting.setPreviousValue();
                }
            }

            // Forcing the value and then snapshotting it as previous keeps the forced false from
            // counting as a change.
            if (isWebservicesDisabled()) {
                webserviceAPIEnabled.setValue(false);
                webserviceAPIEnabled.setPreviousValue();
            }

            if (isStatusMonitoringDisabled()) {
                statusMonitoringAPIEnabled.setValue(false);
                statusMonitoringAPIEnabled.setPreviousValue();
            }

            if (isShowPurge()) {
                for (AdvancedSetting setting : AdvancedSettingPlugin.getPurgeSettings()) {
                    setting.setValue(Settings.loadSystemSetting(setting.getSystemSettingInfo(), connection).getValueAsString());
                    setting.setPreviousValue();
                }
            }

            // Load cached system events to record and notify.
            String recordEventString = Settings.loadSystemSetting(SystemSettingEditable.nonRecordingSystemEvents, connection).getValueAsString();
            // Stored as comma-separated numbers, so 3,17 adds 3 and 17. A non-numeric or empty
            // piece throws NumberFormatException, which becomes a ModelException.
            if (recordEventString != null && recordEventString.length() > 0) {
                String[] recordArray = recordEventString.split(",");
                for (String eventNumber : recordArray) {
                    doNotRecordSystemEventSet.add(Integer.valueOf(eventNumber));
                }
            }

            String notifyEventString = Settings.loadSystemSetting(SystemSettingEditable.nonNotifyingSystemEvents, connection).getValueAsString();
            if (notifyEventString != null && notifyEventString.length() > 0) {
                String[] notifyArray = notifyEventString.split(",");
                for (String eventNumber : notifyArray) {
                    doNotNotifySystemEventSet.add(Integer.valueOf(eventNumber));
                }
            }

            // Replaces the default true with the stored hidden value.
            canEditSupportPreLegoAgentsOption = Settings.loadSystemSettingAsBoolean(SystemSettingHidden.canEditSupportPreLegoAgentsOption, connection);

            // Only on first view are the stored SMTP password and manager identity secret cached
            // under this page's GUID. Later postbacks that send the placeholder can then restore
            // them.
            if (!isPostback()) {
                String smtpCacheGUID = cacheGUID + "SMTP";
                String smtpPasswordString = smtpPassword.getValue();
                Security.setCachedObject(context, smtpCacheGUID, smtpPasswordString);

                String managerIdentityCacheGUID = cacheGUID + "ManagerIdentity";
                String managerIdentitySecretKeyString = managerIdentitySecretKey.getValue();
                Security.setCachedObject(context, managerIdentityCacheGUID, managerIdentitySecretKeyString);
            }
        }
        catch (Exception ex) {
            throw new ModelException("Unable to load", ex);
        }
    }

    /**
     * Decides which SNS event types start checked. An empty configuration checks every type. A
     * simple-mode configuration checks each value listed under an EventType key in any statement's
     * StringEquals conditions. An advanced-mode configuration checks none. Values accumulate in
     * snsEventTypesChecked and are never removed here.
     */
    private void initializeSnsData() {
        String snsConfigString = awsSnsConfig.getEffectiveString();
        if (snsConfigString.isEmpty()) {
            // set all sns types to be checked
            for (AdvancedSettingPlugin.SnsEventType snsEventType : getSnsEventTypes()) {
                snsEventTypesChecked.add(snsEventType.getEventID());
            }
        } else if (!awsSnsAdvancedConfig.getBoolean()) {
            SnsConfiguration snsConfig = SnsConfiguration.fromJson(snsConfigString);
            for (Statement statement : snsConfig.getStatements()) {
                Map<String, ICondition> conditions = statement.getConditions();
                for (ICondition condition: conditions.values()) {
                    if (condition instanceof StringEquals) {
                        Map<String, List<String>> keysAndValues = ((StringEquals) condition).getKeysAndValues();
                        for (String key : keysAndValues.keySet()) {
                            if ("EventType".equals(key)) {
                                List<String> values = keysAndValues.get(key);
                                for (String value : values) {
                                    snsEventTypesChecked.add(value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * These four choose which address or key setting to use: the hidden registered one when the
     * source is 0, the typed one otherwise. previousSelected makes the source come from the value
     * loaded before the post rather than the current value.
     */
    private AdvancedSetting getTestedTMCMAddress(boolean previousSelected){
        boolean option = (previousSelected ? isUseRegisteredTMCMPreviously() : isUseRegisteredTMCM());
        return option ? registeredTmcmAddress: tmcmAddress;
    }

    private AdvancedSetting getTestedTMCMApiKey(boolean previousSelected){
        boolean option = (previousSelected ? isUseRegisteredTMCMPreviously() : isUseRegisteredTMCM());
        return option ? registeredTmcmAPIKey: tmcmAPIKey;
    }

    private AdvancedSetting getTestedDDAnAddress(boolean previousSelected){
        boolean option = (previousSelected ? isUseRegisteredDDAnPreviously() : isUseRegisteredDDAn() );
        return option ? registeredDdanAddress: ddanAddress;
    }

    private AdvancedSetting getTestedDDAnApiKey(boolean previousSelected){
        boolean option = (previousSelected ? isUseRegisteredDDAnPreviously() : isUseRegisteredDDAn());
        return option ? registeredDdanAPIKey: ddanAPIKey;
    }
    /**
     * Source 0 means registered: 0 gives true, 1 gives false, and a non-integer value throws
     * NumberFormatException. The Previously variants apply the same test to the value loaded
     * before the post.
     */
    public boolean isUseRegisteredTMCM() {
        return (Integer.valueOf(soListSourceTMCM.getValue()) == 0);
    }
    public boolean isUseRegisteredTMCMPreviously() {
        return (Integer.valueOf(soListSourceTMCM.getPreviousValue()) == 0);
    }
    public boolean isUseRegisteredDDAn() {
        return (Integer.valueOf(ddanSource.getValue()) == 0);
    }
    public boolean isUseRegisteredDDAnPreviously() {
        return (Integer.valueOf(ddanSource.getPreviousValue()) == 0);
    }
    /**
     * Returns false when vCenter is not visible, or in a TN context whose allowSyncWithVCenter
     * value in this bean is off. Otherwise it returns true, so a T0 context only needs vCenter to
     * be visible.
     */
    public boolean isShowApplianceVersionControl() {
        if (!ManagerGlobals.isVCenterVisible(context)) {
            return false;
        } else if (!getBoolean(SystemSettingEditable.allowSyncWithVCenter) && !context.isT0()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A proxy is used only when the flag is on and a proxy ID was parsed; otherwise the API is
     * built without one. Failures propagate to the TESTDDAN and TESTTMCM handlers.
     */
    private void executeDDAnAPITestConnection(String address, String apiKey, boolean useProxy, Integer proxyID) throws DDAnClientException, DDAnResponseException, SQLException {
        DDAnAPIService service = DDAnAPIService.getInstance();
        DDAnAPI ddanAPI = useProxy && proxyID != null ? service.getDDAnAPIWithProxy(address, apiKey, proxyID, context) : service.getDDAnAPIWithoutProxy(address, apiKey, context);
        ddanAPI.testConnection();
    }

    /**
     * Validates with the URL required, then opens and closes an SMTP connection using the
     * configured TLS choice. Credentials are set only when authentication is required.
     */
    private void testSMTPMailerSettings(TNSession session) throws ValidationException, SMTPMailerException {
        validateSMTPSettings(true, session);

        SMTPMailer smtpMailer = new SMTPMailer(smtpUrl.getValue());
        if (smtpRequiresAuthentication.getBoolean()) {
            smtpMailer.setAuthentication(smtpUsername.getValue(), smtpPassword.getValue());
        }
        smtpMailer.setStartTLS(smtpStartTLS.getBoolean());
        smtpMailer.connect();
        smtpMailer.close();
    }

    public boolean isSyslogDisabled() {
        return ManagerGlobals.isSyslogDisabled();
    }

    /**
     * These accessors pass the stored or effective proxy value through getProxyID. processRequest
     * parses a non-empty result of the same call as an integer proxy ID.
     */
    public String getAgentUpdateProxyID() {
        return TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(agentUpdateProxyID.getValue());
    }

    public String getManagerUpdateProxyID() {
          return T0SettingInfo.T0SettingInfoGlobalProxyAssignment.getProxyID(managerUpdateProxyID.getValue());
    }

    public String getManagerCloudProxyID() {
        return T0SettingInfo.T0SettingInfoGlobalProxyAssignment.getProxyID(managerCloudProxyID.getValue());
    }

    public String getProxyIDForDDAn() {
        return TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(proxyIDForDDAn.getEffectiveString());
    }
    public String getProxyIDForTMCM() {
        return TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(proxyIDForTMCM.getEffectiveString());
    }

    public String getProxyIDForMDR() {
        return TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(mdrProxyID.getEffectiveString());
    }
    /**
     * Formats the relay update default label with the default update URL resource, in the
     * context's default locale.
     */
    public String getRelayUpdateSourceDefaultString() {
        return rm.format("settings.configuration.relayUpdateSource.TMAU.withurl",new Object[]{IAuUtilities.getDefaultIAuURLResource().getString(context.getDefaultLocale())});
    }

    /**
    * Return the tree root for the security profile tree.
    */
	public TreeviewItem getSecurityProfileTreeRoot() {
		return securityProfileTreeRoot;
	}

    /**
     * Checks run in order, and the first ValidationException ends the method with its message
     * shown and false returned. Some SNS failures set a message and return false directly instead.
     * Along the way it also changes state before the save writes anything: it clears SMTP
     * credentials when authentication is off, clears manager identity keys when switching to a
     * role, and resets the SNS failure time.
     */
    private boolean validateSettings(TNSession session) {
        try {
            for (AdvancedSetting setting : settingsList) {
                try {
                    setting.validate(false, session);
                } catch (ValidationException ex) {
                    // A T0-scope setting that fails validation in a TN context is ignored and only
                    // logged at debug level.
                    if ((setting.isT0() && context.isT0()) || !setting.isT0()) {
                        throw ex;
                    }
                    // Ignore if its a T0 setting and we're in TN
                    if (log.isDebugEnabled()) {
                        log.debug("Validation Exception ignored on system setting save because we are in TN", ex);
                    }
                }
            }

            if (context.isT0()) {
                for (AdvancedSetting setting : tenantSettingsList) {
                    // In T0, changing any tenant setting without EDIT_TENANT_SETTINGS fails the
                    // whole save.
                    if (setting.isChanged() && !can(Rights.Right.EDIT_TENANT_SETTINGS)) {
                        throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS);
                    }
                }
            }

            for (AdvancedSettingPlugin.TabSetting tabSetting : AdvancedSettingPlugin.getGlobalTabSettingList()) {
                tabSetting.doValidate(rm, session);
            }

            for (SettingsFieldset settingsFieldset : AdvancedSettingPlugin.getSettingsFieldsets()) {
                settingsFieldset.doValidate(rm, session);
            }

            // An effective value of 3 makes the IP list required.
            if (agentInitiatedActivation.getEffectiveValue() == 3) {
                agentInitiatedActivationIPList.validate(true, session);
            }

            if (systemEventNotificationsSnmpEnabled.getBoolean()) {
                systemEventNotificationsSnmpAddress.validate(true, session);
                systemEventNotificationsSnmpPort.validate(true, session);
            }

            if (enforceTermsAndConditions.getBoolean() && termsAndConditionsMessageText.getValue().isEmpty()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[] { termsAndConditionsMessageText.getSystemSettingInfo().getFullLabel(locale) }));
            }

            for (Resource group : AdvancedSettingPlugin.getRankSettingMap().keySet()) {
                for (AdvancedSetting setting : AdvancedSettingPlugin.getRankSettingMap().get(group)) {
                    setting.validate(true, session);
                }
            }

            if (relayUpdateSource.getEffectiveValue() == 2) { // user selected a custom URL
                relayUpdateSourceURL.validate(true, session);
                if(!relayUpdateSourceURL.getValue().startsWith("http://") && !relayUpdateSourceURL.getValue().startsWith("https://")) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.updateSource"));
                }
                if (relayUpdateSourceURL.getValue().equals("http://") || relayUpdateSourceURL.getValue().equals("https://")) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[] {relayUpdateSourceURL.getSystemSettingInfo().getFullLabel(locale)}));
                }

                if (!ValidationUtilities.isValidURL(relayUpdateSourceURL.getValue())) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.updateSourceInvalidURL"));
                }
            }

            if(updateWebServerList.getValue() != null && !updateWebServerList.getValue().trim().equals("")) {
                // String.split treats the loaded delimiter as a regular expression. Each resulting
                // piece is checked on its own.
                String[] updateWebServerURLs = updateWebServerList.getValue().split(Settings.loadSystemSettingAsString(SystemSettingHidden.updateWebServerDelimiter, context));
                for (String updateWebServerURL : updateWebServerURLs) {
                    if(!updateWebServerURL.startsWith("http://") && !updateWebServerURL.startsWith("https://")) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.updateWebServerInvalidURLHttpHttps"));
                    }
                    if (!ValidationUtilities.isValidURL(updateWebServerURL)) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.updateWebServerInvalidURL"));
                    }
                }
            }

            // Proxy lists are checked as not required. The manager ones are checked only in T0,
            // where processRequest keeps their posted values.
            agentUpdateProxyID.validate(false, session);
            if (context.isT0()) {
                managerUpdateProxyID.validate(false, session);
                managerCloudProxyID.validate(false, session);
            }

            if (isShowSMTP()) {
                validateSMTPSettings(false, session);
            }

            // Purge settings are checked as required, through their setting info.
            if (isShowPurge()) {
                for (AdvancedSetting setting : AdvancedSettingPlugin.getPurgeSettings()) {
                    setting.getSystemSettingInfo().validate(setting.getValue(), true, session);
                }
            }

            if(!whoisIP.getValue().isEmpty()) {
                if (whoisIP.getValue().indexOf("[IP]") == -1) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidWhoisURLNoIP"));
                }

                if (!(whoisIP.getValue().toLowerCase().startsWith("http://"))
                    && !(whoisIP.getValue().toLowerCase().startsWith("https://"))) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidWhoisURLNoHttpPrefix"));
                }
            }

            // The port is checked only when its paired hostname is non-empty.
            if (!loadBalancerManagerHostname.getValue().isEmpty()) {
                if (!ValidationUtilities.isValidHostnameOrIP(loadBalancerManagerHostname.getValue(), true)) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidHostnameOrIP"));
                }
                if (!ValidationUtilities.isValidPort(loadBalancerManagerPort.getIntegerOrNull().intValue())) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidPortNumber"));
                }
            }

            if (!loadBalancerHeartbeatHostname.getValue().isEmpty()) {
                if (!ValidationUtilities.isValidHostnameOrIP(loadBalancerHeartbeatHostname.getValue(), true)) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidHostnameOrIP"));
                }
                if (!ValidationUtilities.isValidPort(loadBalancerHeartbeatPort.getIntegerOrNull().intValue())) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidPortNumber"));
                }
            }

            if (!loadBalancerRelayHostname.getValue().isEmpty()) {
                if (!ValidationUtilities.isValidHostnameOrIP(loadBalancerRelayHostname.getValue(), true)) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidHostnameOrIP"));
                }
                if (!ValidationUtilities.isValidPort(loadBalancerRelayPort.getIntegerOrNull().intValue())) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidPortNumber"));
                }
            }

            if (isShowConnectedThreatDefense()) {
                // With shared settings the posted use-primary flag decides; otherwise the stored
                // flag does. A true flag skips both the DDAn and the TMCM checks.
                boolean usePrimarySetting = ManagerGlobals.isShareConnectedThreatDefenseSettings() ?
                    usePrimaryTenantCTDSetting.getBoolean() :
                    Settings.loadSystemSettingAsBoolean(SystemSettingEditable.usePrimaryTenantCTDSetting, session);

                if (enableDDAnSubmission.getBoolean() && !usePrimarySetting) {
                    AdvancedSetting testedDdanAddress = getTestedDDAnAddress(false);
                    AdvancedSetting testedDdanAPIKey = getTestedDDAnApiKey(false);
                    validateDDAnSettings(testedDdanAddress, testedDdanAPIKey, useProxyForDDAn, proxyIDForDDAn, session);
                }

                if (enableSuspiciousObjectListDetection.getBoolean() && !usePrimarySetting) {
                    AdvancedSetting testedTmcmAddress = getTestedTMCMAddress(false);
                    AdvancedSetting testedTmcmAPIKey = getTestedTMCMApiKey(false);
                    validateTMCMSettings(testedTmcmAddress, testedTmcmAPIKey, useProxyForTMCM, proxyIDForTMCM, session);
                }
            }

            if (isShowManagedDetectionResponse() && enableMDR.getEffectiveBoolean()) {
                validateMDRSettings(session);
            }

            // Enabled SNS in simple mode needs the required fields, a valid ARN shape and a
            // passing connection check. An SQLException and any other failure each set their own
            // message and return false. Advanced mode only needs valid JSON.
            boolean isEnabled = awsSnsEnabled.getEffectiveBoolean();
            if (isEnabled) {
                boolean advancedMode = awsSnsAdvancedConfig.getEffectiveBoolean();
                if (!advancedMode) {
                    String topicArn = awsSnsTopicArn.getEffectiveString();
                    String accessKey = awsSnsAccessKey.getEffectiveString();
                    String secretKey = awsSnsSecretKey.getEffectiveString();

                    validateSNSSettings(accessKey, secretKey, topicArn);
                    try {
                        SystemEventSnsSender checkConnection = new SystemEventSnsSender(context, DSTelemetry.getInstance());
                        checkConnection.checkSNSConnection(session.getTenantInfo(), true, accessKey, secretKey, topicArn, false);
                    } catch (SQLException ex) {
                        setMessage(Severity.ERROR, rm.format("settings.snsTestResultFailureAndMessage", new Object[] { ex.getMessage() }));
                        return false;
                    } catch (Exception ex) {
                        setMessage(Severity.ERROR, rm.format("settings.snsAWSTestResultFailureAndMessage", new Object[] { ex.getMessage() }));
                        return false;
                    }
                } else {
                    String snsConfig = awsSnsConfig.getEffectiveString();
                    if (!SnsConfiguration.isJSONValid(snsConfig)) {
                        setMessage(Severity.ERROR, rm.getString("settings.snsTestResultAdvancedModeJSONInvalid"));
                        return false;
                    }
                }
            }

            // Any change to the SNS connection settings resets lastSNSFailedEventTime to Date(0)
            // inside the save transaction. A failure here is only logged.
            if (awsSnsTopicArn.isChanged() || awsSnsAccessKey.isChanged() || awsSnsSecretKey.isChanged()
                || awsSnsAdvancedConfig.isChanged() || awsSnsConfig.isChanged()) {
                try {
                    Settings.saveSystemSetting(SystemSettingHidden.lastSNSFailedEventTime, new Date(0), null, session);
                } catch (SQLException e) {
                    log.error("Unable to reset SNS failed to send timer", e);
                }
            }

            // Any exception from SMTP validation, including a missing URL, is reported as the
            // single password-expiry SMTP error.
            if (passwordExpirySendEmail.getEffectiveBoolean()) {
                try {
                    if (!Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.forceT0SMTPSettings)) {
                        validateSMTPSettings(true, session);
                    }
                } catch (Exception e) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.error.passwordExpiryEmailSMTPNotSet"));
                }
            }

            // Runs last, so its key clearing happens only when every other check has passed.
            validateAwsManagerIdentity(session);

            return true;
        } catch (ValidationException ex){
            setMessage(Severity.ERROR, ex.getMessage(locale));
            return false;
        }
    }

    /**
     * The access key, secret key and topic ARN are each required, and the ARN must split on colons
     * into at least six parts. For example, a:b:c:d:e:f passes and a:b:c:d:e fails. Because split
     * drops trailing empty strings, a:b:c:d:e: also fails.
     */
    private void validateSNSSettings(String accessKey, String secretKey, String topicArn)
        throws ValidationException
    {
        if(StringUtils.isEmpty(accessKey)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.error.awsAccessKeyRequired"));
        }
        if(StringUtils.isEmpty(secretKey)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.error.awsSecretKeyRequired"));
        }
        if(StringUtils.isEmpty(topicArn)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.error.awsTopicRequired"));
        }

        // validate Amazon Resource Name (ARN)
        String[] parts = topicArn.split(":");
        if (parts.length < 6) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.error.awsTopicArnInvalid"));
        }
    }

    /**
     * Static, so it acts only on the settings passed in. The address and key are required, and the
     * address must be a valid URL. It must then pass the alphanumeric check, with : / . - _ as the
     * only extra characters allowed, so an address containing ? is rejected. The proxy is required
     * when its flag is on.
     */
    private static void validateTMCMSettings(AdvancedSetting testedTmcmAddress, AdvancedSetting testedTmcmAPIKey, AdvancedSetting useProxyForTMCM, AdvancedSetting proxyIDForTMCM, TNSession session) throws ValidationException {
        testedTmcmAddress.validate(true, session);
        testedTmcmAPIKey.validate(true, session);

        if (!ValidationUtilities.isValidURL(testedTmcmAddress.getValue())) {
            throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(new Object[] { testedTmcmAddress.getSystemSettingInfo().getFullLabel(session.getLocale()) }));
        }
        if (!ValidationUtilities.stringContainsOnlyAlphaNumericCharacters(testedTmcmAddress.getValue(), new char[] { ':', '/', '.', '-', '_' })) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.error.invalidTMCMServerURL"));
        }
        if (useProxyForTMCM.getBoolean()) {
            proxyIDForTMCM.validate(true, session);
        }
    }

    /**
     * Runs the same checks as validateTMCMSettings, with the DDAn error message for a bad address.
     */
    private static void validateDDAnSettings(AdvancedSetting testedDdanAddress, AdvancedSetting testedDdanAPIKey, AdvancedSetting useProxyForDDAn, AdvancedSetting proxyIDForDDAn, TNSession session) throws ValidationException {
        testedDdanAddress.validate(true, session);
        testedDdanAPIKey.validate(true, session);

        if (!ValidationUtilities.isValidURL(testedDdanAddress.getValue())) {
            throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(new Object[] { testedDdanAddress.getSystemSettingInfo().getFullLabel(session.getLocale()) }));
        }
        if (!ValidationUtilities.stringContainsOnlyAlphaNumericCharacters(testedDdanAddress.getValue(), new char[] { ':', '/', '.', '-', '_' })) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.error.invalidDDAnServerURL"));
        }
        if (useProxyForDDAn.getBoolean()) {
            proxyIDForDDAn.validate(true, session);
        }
    }

    /**
     * The URL, company GUID and token are required first. Then the URL must be valid and the GUID
     * and token must be UUIDs, and the proxy is required when its flag is on.
     */
    private void validateMDRSettings(TNSession session) throws ValidationException {
        mdrServerURL.validate(true, session);
        mdrCompanyGUID.validate(true, session);
        mdrServiceToken.validate(true, session);
        if (!ValidationUtilities.isValidURL(mdrServerURL.getValue())) {
            throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(new Object[] { mdrServerURL.getSystemSettingInfo().getFullLabel(session.getLocale()) }));
        }
        if (!ValidationUtilities.isValidUUID(mdrCompanyGUID.getValue())) {
            throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(new Object[] { mdrCompanyGUID.getSystemSettingInfo().getFullLabel(session.getLocale()) }));
        }
        if (!ValidationUtilities.isValidUUID(mdrServiceToken.getValue())) {
            throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(new Object[] { mdrServiceToken.getSystemSettingInfo().getFullLabel(session.getLocale()) }));
        }
        if (mdrUseProxy.getBoolean()) {
            mdrProxyID.validate(true, session);
        }
    }

    /**
     * The proxy record is looked up only when the proxy flag is on and an ID is present; otherwise
     * the config carries a null proxy. The URL, GUID and token use effective values.
     */
    private TICAPIConfig getTICAPIConfig(TNSession session) throws Exception {
        Integer proxyidint = null;
        Proxy proxy = null;
        if (mdrUseProxy.getBoolean()) {
            String proxyidstring = TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(mdrProxyID.getEffectiveString());
            if (!StringUtils.isEmpty(proxyidstring)) {
                proxyidint = Integer.valueOf(proxyidstring);
                proxy = ProxyPeer.retrieveByPK(proxyidint, session);
            }
        }
        return new TICAPIConfig(mdrServerURL.getEffectiveString(), mdrCompanyGUID.getEffectiveString(), mdrServiceToken.getEffectiveString(), proxy);
    }
    /**
     * Validate the SMTP Settings
     *
     * @param urlRequired true if the SMTP URL must be set, otherwise false.
     * @param session
     * @throws ValidationException
     */
    private void validateSMTPSettings(boolean urlRequired, TNSession session) throws ValidationException {
        // getAddressAndPort yields the host at index 0 and, when the URL has a port, the port at
        // index 1. For host:25 both parts are checked; for a bare host only the whole value is
        // checked as a host. An empty URL skips these checks.
        smtpUrl.validate(urlRequired, session);
        if (smtpUrl.getValue().length() > 0) {
            String[] smtpParts = StringUtilities.getAddressAndPort(smtpUrl.getValue());
            if (smtpParts[1] != null) {
                String host = smtpParts[0];
                String port = smtpParts[1];
                if (!ValidationUtilities.isValidHostnameOrIP(host, true)) {
                    throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(new Object[] {SystemSettingEditable.smtpUrl.getFullLabel(locale)}));
                }
                if (!ValidationUtilities.isValidPort(port)) {
                    throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(new Object[] {SystemSettingEditable.smtpUrl.getFullLabel(locale)}));
                }
            } else {
                if (!ValidationUtilities.isValidHostnameOrIP(smtpUrl.getValue(), true)) {
                    throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(new Object[] {SystemSettingEditable.smtpUrl.getFullLabel(locale)}));
                }
            }
        }
        // The sender address is required only once a URL is set.
        smtpFromEmail.validate(smtpUrl.getValue().length() > 0, session);
        if (smtpRequiresAuthentication.getBoolean()) {
            smtpUsername.validate(true, session);
            smtpPassword.validate(true, session);
        } else {
            // Without authentication the credentials are cleared, so a save stores them as empty.
            smtpUsername.setValue("");
            smtpPassword.setValue("");
        }
    }

    /**
     * Acts only when the manager has a role and the use-role flag changed in this post. Switching
     * to keys while the access or secret key is empty fails; switching to the role clears both
     * keys.
     */
    private void validateAwsManagerIdentity(TNSession session) throws ValidationException {
        if (!managerIdentityUseRole.getBoolean() && ManagerGlobals.doesManagerHaveRole() && managerIdentityUseRole.isChanged() &&
            (managerIdentityAccessKey.getValue().isEmpty() || managerIdentitySecretKey.getValue().isEmpty())) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.error.invalidManagerIdentity"));
        }

        if (managerIdentityUseRole.getBoolean() && ManagerGlobals.doesManagerHaveRole() && managerIdentityUseRole.isChanged()) {
            managerIdentityAccessKey.setValue("");
            managerIdentitySecretKey.setValue("");
        }
    }

    /**
     * Worked order for type n: membership in the must-record set gives true, and a checked notify
     * box gives true. Otherwise the event_record_n parameter decides on postback. On first view
     * the result is true unless n is in doNotRecordSystemEventSet.
     */
    public boolean isSystemEventRecordChecked(SystemEventType type) {

        // Not opt'able, checked by default. If it's set to be notified, it will also be recorded
        if (mustRecordSystemEventSet.contains(type.getNumber())) {
            return true;
        }

        // If we're set to notify the admin of this event, then the admin also will have a system
        // event record entered into the database as well.
        if (isSystemEventNotifyChecked(type)) {
            return true;
        }

        // Check to see if it's in the exclusion list for system event record entries
        if (isPostback()) {
            // On Postback, only worry about the checkbox and assume everything else that was unchecked was deactivated
            // without a post being received/sent
            if (getParameterAsBoolean("event_record_" + String.valueOf(type.getNumber()))) {
                return true;
            } else {
                return false;
            }
        } else {
            if (doNotRecordSystemEventSet.contains(type.getNumber())) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Must-not-notify types always give false. Otherwise the event_notify_n parameter decides on
     * postback, and on first view the result is true unless n is in doNotNotifySystemEventSet.
     */
    public boolean isSystemEventNotifyChecked(SystemEventType type) {

        // Don't even show users an option to set a no notify on immutable permanent notify list
        if (mustNotNotifySystemEventSet.contains(type.getNumber())) {
            return false;
        }

        // Check to see if it's in the exclusion list for system event notifications to admin
        if (isPostback()) {
            // On Postback, only worry about the checkbox and assume everything else that was unchecked was deactivated
            // without a post being received/sent
            if (getParameterAsBoolean("event_notify_" + String.valueOf(type.getNumber()))) {
                return true;
            } else {
                return false;
            }
        } else {
            if (doNotNotifySystemEventSet.contains(type.getNumber())) {
                return false;
            } else {
                // Default to notifying the administrator about this event
                return true;
            }
        }
    }

    public SystemEventType[] getAllSystemEventTypes() {
        return allSystemEventTypes;
    }

    public HashSet<Integer> getMustRecordSystemEventSet() {
        return mustRecordSystemEventSet;
    }

    public HashSet<Integer> getMustNotNotifySystemEventSet() {
        return mustNotNotifySystemEventSet;
    }

    /**
     * Create a line of Javascript code that will set up a javascript array with
     * all our possible system events in it. Keep in mind that some system event
     * numbers may not be used and is a gap!
     *
     * Note that when we set up the line, we don't set a var so it is assumed
     * that the variable will be set when this line of javascript is sent to
     * the browser client.
     */
    public String getAllSystemEventNumbersJavascriptArray() {
        // A HashSet keeps each number once, so the array has no duplicates and no guaranteed
        // order.
        HashSet<Integer> eventNumbers = new HashSet<Integer>();
        for (SystemEventType t : allSystemEventTypes) {
            eventNumbers.add(t.getNumber());
        }
        return ScriptingUtilities.convertCollectionToJavascriptArray("__allSystemEvents", eventNumbers);
    }

    /**
     * Only enum types whose number is in the must-record set are mapped to true. Numbers in the
     * set with no matching type are left out. The must-not-notify array below is built the same
     * way.
     */
    public String getMustRecordSystemEventJavascriptArray() {
        HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        for (SystemEventType t : allSystemEventTypes) {
            Integer n = t.getNumber();
            if (mustRecordSystemEventSet.contains(n)) {
                map.put(n, Boolean.TRUE);
            }
        }
        return ScriptingUtilities.convertMapToJavascriptArray("__mustRecordSystemEvents", map);
    }

    public String getMustNotNotifySystemJavascriptArray() {
        HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        for (SystemEventType t : allSystemEventTypes) {
            Integer n = t.getNumber();
            if (mustNotNotifySystemEventSet.contains(n)) {
                map.put(n, Boolean.TRUE);
            }
        }
        return ScriptingUtilities.convertMapToJavascriptArray("__mustNotNotifySystemEvents", map);
    }

    /**
     * Determine if the remote web services have been disabled in the manager configuration.
     */
    public boolean isWebservicesDisabled() {
        return ManagerGlobals.isWebservicesDisabled();
    }

    public boolean isStatusMonitoringDisabled() {
        return ManagerGlobals.isStatusMonitoringDisabled();
    }

    /**
     * Check to see if VCenter is visible.
     */
    public boolean isVCenterVisible() {
        return ManagerGlobals.isVCenterVisible(context);
    }

    /**
     * Any exception while building the prefix falls back to the relative path. The status
     * monitoring URL below does the same.
     */
    public String getWsdlUrl() {
        try {
            return ManagerGlobals.getUrlPrefix(request) + "/webservice/Manager?WSDL";
        } catch (Exception ex) {
            return "/webservice/Manager?WSDL";
        }
    }

    public String getStatusMonitoringUrl() {
        try {
            return ManagerGlobals.getUrlPrefix(request) + "/rest/status/manager/ping";
        } catch (Exception ex) {
            return "/rest/status/manager/ping";
        }
    }

    public Set<Resource> getRankingGroups() {
        return AdvancedSettingPlugin.getRankSettingMap().keySet();
    }

    /**
     * Visibility also honours the user's choice to hide unlicensed modules. Purge settings and
     * fieldsets below follow the same rule.
     */
    public boolean isRankingGroupVisible(Resource group) {
        return AdvancedSettingPlugin.isRankSettingGroupVisible(group, isUserChooseToHideUnlicensedModules(), context);
    }

    public List<AdvancedSetting> getRankingSettings(Resource group) {
        return AdvancedSettingPlugin.getRankSettingMap().get(group);
    }

    public boolean canUpdateDsru() {
        return ManagerGlobals.canUpdateDsruFeature(context) && can(Rights.Right.MANAGE_UPDATE_COMPONENTS);
    }

    public List<AdvancedSetting> getPurgeSettings() {
        return AdvancedSettingPlugin.getPurgeSettings();
    }

    public List<AdvancedSettingPlugin.SnsEventType> getSnsEventTypes() {
        return AdvancedSettingPlugin.getSnsEventTypes();
    }

    public boolean isSnsEventTypeChecked(String eventTypeID) {
        return snsEventTypesChecked.contains(eventTypeID);
    }

    public boolean isPurgeSettingVisible(AdvancedSetting setting) {
        return AdvancedSettingPlugin.isPurgeSettingVisible(setting, isUserChooseToHideUnlicensedModules(), context);
    }

    /**
     * T0 tabs are returned only in a T0 context. Init, postback, save and load still go through
     * the full plugin list.
     */
    public List<AdvancedSettingPlugin.TabSetting> getTabSettings() {
        List<AdvancedSettingPlugin.TabSetting> visibleTabs = new ArrayList<AdvancedSettingPlugin.TabSetting>();
        for (AdvancedSettingPlugin.TabSetting tabSetting : AdvancedSettingPlugin.getGlobalTabSettingList()) {
            if (!tabSetting.isT0() || context.isT0()) {
                // Only show T0 Tabs on T0 page, tenants shouldn't see.
                visibleTabs.add(tabSetting);
            }
        }
        return visibleTabs;
    }

    /**
     * Fieldsets are filtered by their own visibility test together with the hide-unlicensed
     * choice. Postback, validation and save still go through all of them.
     */
    public List<SettingsFieldset> getSettingsFieldsets() {
        return AdvancedSettingPlugin.getSettingsFieldsets()
            .stream()
            .filter(f -> f.isFieldsetVisible(isUserChooseToHideUnlicensedModules(), context))
            .collect(Collectors.toList());
    }

    public List<AdvancedSetting> getSettings() {
        return settingsList;
    }

    public List<AdvancedSetting> getTenantSettings() {
        return tenantSettingsList;
    }

    public boolean isShowDefaultForNewAdministratorsHideUnlicensedModules() {
        if (context.isT0()) {
            return true; // T0 Admins always get the default
        } else if (ManagerGlobals.isPerTenantLicensing(context)) {
            return true; // Tenants that have per tenant licensing can have this default
        } else {
            return false;
        }
    }
    /**
     * Returns eight asterisks when a password exists and an empty string otherwise. processRequest
     * treats that exact placeholder as no change. The secret key accessor below works the same
     * way.
     */
    public String getSMTPPassword() {
        return smtpPassword.getValue().isEmpty() ? "" : "********";
    }

    public String getManagerIdentitySecretKey() {
        return managerIdentitySecretKey.getValue().isEmpty() ? "" : "********";
    }

    /**
     * These four look a setting up by key. An unknown key is logged at info level and yields an
     * empty string, false or 0 rather than an error. getInteger returns the effective value.
     */
    public String getElementID(ISettingInfo info) {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null) {
            log.info("could not find " + info.getKey());
            return "";
        }
        return setting.getElementID();
    }

    public String getString(ISettingInfo info) {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null) {
            log.info("could not find " + info.getKey());
            return "";
        }
        return setting.getValue();
    }

    public boolean getBoolean(ISettingInfo info) {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null) {
            log.info("could not find " + info.getKey());
            return false;
        }
        return setting.getBoolean();
    }

    public int getInteger(ISettingInfo info) {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null) {
            log.info("could not find " + info.getKey());
            return 0;
        }
        return setting.getEffectiveValue();
    }

    /**
     * Reads the T0 value from T0, whatever the current context.
     */
    public boolean isRelayListExportedFromT0() {
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
    }

    /**
     * A TN context sees SMTP unless T0 forces its SMTP settings. The purge, syslog and data
     * privacy checks below follow the same pattern with their own force settings.
     */
    public boolean isShowSMTP() {
        if (context.isT0()) {
            return true; // T0 Can see!
        }
        return !Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.forceT0SMTPSettings);
    }

    /**
     * Decide if we are going to show purge settings or not. The primary always sees them; a tenant sees them
     * unless they are locked down by the primary.
     */
    public boolean isShowPurge() {
        if (context.isT0()) {
            return true; // T0 Can see!
        }
        return !Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.forceT0PurgeSettings);
    }

    public boolean isShowSyslog() {
        if (context.isT0()) {
            return true; // T0 Can see!
        }
        return !Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.forceT0SyslogSettings);
    }

    /**
     * SNS, SNMP and terms enforcement follow the opposite pattern: a TN context gets true only
     * when T0 turns the matching setting on.
     */
    public boolean isShowSNS() {
        if (context.isT0()) {
            return true; // T0 Can see!
        }
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.showSNSSettings);
    }

    /**
     * True when any of syslog, SNS or SNMP is shown.
     */
    public boolean isShowEventForwarding() {
        return isShowSyslog() || isShowSNS() || isShowSNMP();
    }

    /**
     * Shown only when enabledForScreen accepts this key and isAllowSyncWithCloudConnectors is
     * true.
     */
    public boolean isShowManagerAWSIdentity() {
        return enabledForScreen("managerAWSIdentityVisibility") && isAllowSyncWithCloudConnectors();
    }

    /**
     * Requires the manage cloud right. The primary always has it; tenants only when allowed by the primary.
     */
    private boolean isAllowSyncWithCloudConnectors() {
        if (!can(Rights.Right.MANAGE_CLOUD)) {
            return false; // Lacking right overrides all.
        }
        if (context.isT0()) {
            return true; // T0 Can see!
        }
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithCloudConnectors);
    }

    public boolean isShowSNMP() {
        if (context.isT0()) {
            return true; // T0 Can see!
        }
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.showSNMPSettings);
    }

    public boolean isTermsAndConditionsEnforced() {
        if (context.isT0()) {
            return true; // T0 Can see!
        }
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.enforceTermsAndConditions);
    }

    public boolean isShowDataPrivacy() {
        if (context.isT0() || isDSaaS()) {
            return true; // T0 Can see! DSaaS Can see!
        }
        return !Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.forceT0DataPrivacySettings);
    }

    public boolean isDSaaS() {
        return StagedRolloutUtilities.isDSaaS();
    }

    /**
     * Agentless vCloud protection is only shown to the primary when vCenter is visible.
     */
    public boolean isShowAgentlessVCloud() {
        return context.isT0() && isVCenterVisible();
    }

    public boolean isShowAgentInstallersPurge() {
        return context.isT0() && !ManagerGlobals.isMultiTenant(context); // Primary and single tenant systems only
    }

    public boolean isSupportedMultiTenantDatabase() {
        return Tenants.isSupportedDB();
    }

    public boolean isShowConnectedThreatDefense() {
        return ManagerGlobals.isEnableConnectedThreatDefense();
    }

    public boolean isShowT0ConnectedThreatDefenseShareSettings() {
        return ManagerGlobals.isShareConnectedThreatDefenseSettings() && !context.isT0();
    }

    public boolean isShowManagedDetectionResponse() {
        return ManagerGlobals.isEnableManagedDetectionResponse();
    }

    public boolean isShowT0ManagedDetectionResponseShareSettings() {
        return ManagerGlobals.isShareManagedDetectionResponseSettings() && !context.isT0();
    }

    public boolean isShowIdentityProviders() {
        return new SAMLVisibilityTester().isVisible(context);
    }

    /**
     * True only when the hidden environment setting equals 2.
     */
    public boolean isShowQuickSetupDisableNote() {
        return 2 == Settings.loadSystemSettingAsInt(SystemSettingHidden.environment, context);
    }

    public boolean allowEditingAgentActivationPassword() {
        return context.isT0();
    }

    /**
     * Without a stored template the message names the installer as the source. Otherwise it names
     * the template's tenant and its last generation time, with seconds, in the context's format.
     */
    public String getNewTenantTemplateFrom() {
        String message;
        TenantTemplate tenantCustomFile = TenantTemplateService.getInstance().getTenantTemplateWithoutFile();
        if (tenantCustomFile == null) {
            message = rm.format("settings.fieldset.tenants.template.from", new Object[] {
                rm.getString("settings.fieldset.tenants.template.fromInstaller")
            });
        } else {
            String fromTenant = rm.format("settings.fieldset.tenants.template.fromTenant", new Object[] {
                tenantCustomFile.getTenantName(),
                DateUtilities.getDatetimeWithSeconds(context, tenantCustomFile.getLastGeneration())
            });
            message = rm.format("settings.fieldset.tenants.template.from", new Object[] {
                fromTenant
            });
        }
        return message;
    }

    public boolean canResetLogo() {
        return LogoUtilities.canReset();
    }

    public boolean isRelayVisible() {
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility);
    }

    /**
     * A missing level falls back to 3. SystemSetting.getCPUWorkLoadLimitByUsageLevel maps the
     * level to a limit, which becomes the workload setting's value.
     */
    private void updateRecommendationCPUUsageWorkLoad() {
       Integer cpuUsageLevel = recommendationCPUUsageLevel.getIntegerOrNull();
       int level = cpuUsageLevel != null ? cpuUsageLevel : 3;
       recommendationCPUUsageWorkLoad.setValue(SystemSetting.getCPUWorkLoadLimitByUsageLevel(level));
    }

    /**
     * Decide if we are going to show primary tenant access settings or not. Only tenants with full admin rights and an
     * editable administrator see them, and only when the primary has enabled primary tenant access.
     */
    public boolean isShowPrimaryTenantAccess() {
        // Reads administrator, so loadData must have run first.
        if (context.isT0()) {
            return false;
        }

        if (!Security.isFullAdminRights(context)) {
            return false;
        }

        if (!administrator.getUserEditable()) {
            return false;
        }

        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.primaryTenantAccessAllowEnabled);
    }

    public boolean canEditSupportPreLegoAgentsOption() {
        return canEditSupportPreLegoAgentsOption;
    }

    /**
     * Loads the TN-scope values stored in T0: a source of 0 selects the registered address or key,
     * and any other value selects the typed one. canShareCTDSettings requires all four results to
     * differ from an empty string.
     */
    public String getSharedTmcmUrl() {
        boolean useRegistered = Settings.loadTNSystemSettingFromT0AsInt(SystemSettingEditable.soListSourceTMCM) == 0;
        ITNSystemSettingInfo info = useRegistered ? SystemSettingHidden.registeredTmcmAddress : SystemSettingEditable.tmcmAddress;
        return Settings.loadTNSystemSettingFromT0AsString(info);
    }

    private String getSharedTmcmApiKey() {
        boolean useRegistered = Settings.loadTNSystemSettingFromT0AsInt(SystemSettingEditable.soListSourceTMCM) == 0;
        ITNSystemSettingInfo info = useRegistered ? SystemSettingHidden.registeredTmcmAPIKey : SystemSettingEditable.tmcmAPIKey;
        return Settings.loadTNSystemSettingFromT0AsString(info);
    }

    public String getSharedDdanUrl() {
        boolean useRegistered = Settings.loadTNSystemSettingFromT0AsInt(SystemSettingEditable.ddanSource) == 0;
        ITNSystemSettingInfo info = useRegistered ? SystemSettingHidden.registeredDdanAddress : SystemSettingEditable.ddanAddress;
        return Settings.loadTNSystemSettingFromT0AsString(info);
    }

    private String getSharedDdanApiKey() {
        boolean useRegistered = Settings.loadTNSystemSettingFromT0AsInt(SystemSettingEditable.ddanSource) == 0;
        ITNSystemSettingInfo info = useRegistered ? SystemSettingHidden.registeredDdanAPIKey : SystemSettingEditable.ddanAPIKey;
        return Settings.loadTNSystemSettingFromT0AsString(info);
    }

    /**
     * These three MDR values are read from T0. canShareMDRSettings needs all three to be
     * non-empty.
     */
    public String getShareMDRServerURL() {
        return Settings.loadTNSystemSettingFromT0AsString(SystemSettingEditable.mdrServerURL);
    }

    public String getShareMDRCompanyGUID() {
        return Settings.loadTNSystemSettingFromT0AsString(SystemSettingEditable.mdrCompanyGUID);
    }

    public String getShareMDRServiceToken() {
        return Settings.loadTNSystemSettingFromT0AsString(SystemSettingEditable.mdrServiceToken);
    }

    public boolean doesManagerHaveRole() {
        return ManagerGlobals.doesManagerHaveRole();
    }

    /**
     * With a role, returns true when use-role is on, or when it is off but no access key is
     * stored. Without a role, it always returns false.
     */
    public boolean awsIdentityUseRole() {
        if (ManagerGlobals.doesManagerHaveRole() && getBoolean(SystemSettingEditable.awsManagerIdentityUseRole)) {
            return true;
        }

        if (ManagerGlobals.doesManagerHaveRole() && !getBoolean(SystemSettingEditable.awsManagerIdentityUseRole) && getString(SystemSettingEditable.awsManagerIdentityAccessKey).isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Clears the suspicious object list under the process lock, within the save transaction. On
     * failure it logs, sets an error message and rethrows, so processRequest never reaches commit.
     */
    private void clearSOList(TNTransaction transaction) throws Exception {
        try {
            Locks.withLock(Locks.LockInstance.PROCESS_SUSPICIOUS_OJBECTS, null, context, "update tmcm settings",
                () -> SuspiciousObjectUtilities.getInstance().clearSOList(transaction));
        } catch (Exception e) {
            log.error("Unable to clear SO list:", e);
            setMessage(Severity.ERROR, rm.getString("settings.tmcmSOListclearFailed"));
            throw e;
        }
    }

    /**
     * If the source changed, returns true only when the typed pair differs from the registered
     * pair. If the source is unchanged, returns true when the typed address or key changed. For
     * example, switching source between pairs that hold the same address and key gives false.
     */
    private boolean isSourceTMCMChanged(){
        boolean isTMCMURLChanged = !tmcmAddress.getValue().equals(registeredTmcmAddress.getValue());
        boolean isTMCMAPIKeyChanged = !tmcmAPIKey.getValue().equals(registeredTmcmAPIKey.getValue());
        if(soListSourceTMCM.isChanged()){
            if(isTMCMURLChanged || isTMCMAPIKeyChanged){
                return true;
            }
        } else if(tmcmAddress.isChanged() || tmcmAPIKey.isChanged()){
            return true;
        }
        return false;
    }

    /**
     * Applies the same rule as isSourceTMCMChanged to the DDAn settings.
     */
    private boolean isSourceDDAnChanged(){
        boolean isDDAnURLChanged = !ddanAddress.getValue().equals(registeredDdanAddress.getValue());
        boolean isDDAnAPIKeyChanged = !ddanAPIKey.getValue().equals(registeredDdanAPIKey.getValue());
        if(ddanSource.isChanged()){
            if(isDDAnURLChanged || isDDAnAPIKeyChanged){
                return true;
            }
        } else if(ddanAddress.isChanged() || ddanAPIKey.isChanged()){
            return true;
        }
        return false;
    }

    /**
     * Register and unregister build the API with a proxy only when the flag is on and an ID is
     * set. They log every failure instead of throwing, so a failed call after commit leaves the
     * saved settings in place. Unregister logs non-response failures at warning level rather than
     * error.
     */
    private void excuteDDAnAPIRegister(String address, String apiKey, boolean useProxy, Integer proxyID) {
        DDAnAPIService service = DDAnAPIService.getInstance();
        try{
            DDAnAPI ddanAPI = useProxy && proxyID != null ? service.getDDAnAPIWithProxy(address, apiKey, proxyID, context) : service.getDDAnAPIWithoutProxy(address, apiKey, context);
            ddanAPI.register();
            if (log.isDebugEnabled()) {
                log.debug("register webservice successfully: " + address);
            }
        } catch (DDAnResponseException ex) {
                log.error("Failed to register. DDAn returns " + ex.getStatus() + " " + ex.getMessage());
         }
         catch(Exception ex) {
                 log.error("register failed:" + address, ex);
         }
    }

    private void excuteDDAnAPIUnregister(String address, String apiKey, boolean useProxy, Integer proxyID) {
        DDAnAPIService service = DDAnAPIService.getInstance();
        try {
            DDAnAPI ddanAPI = useProxy && proxyID != null ? service.getDDAnAPIWithProxy(address, apiKey, proxyID, context) : service.getDDAnAPIWithoutProxy(address, apiKey, context);
            ddanAPI.unregister();
            if (log.isDebugEnabled()) {
                log.debug("unregister webservice successfully: " + address);
            }
        } catch (DDAnResponseException ex) {
            log.error("Failed to unregister. DDAn returns " + ex.getStatus() + " " + ex.getMessage());
        } catch (Exception ex) {
            log.warn("unregister failed: " + address, ex);
        }
    }

    public boolean canShareCTDSettings() {
        return !"".equals(getSharedTmcmUrl()) && !"".equals(getSharedTmcmApiKey()) && !"".equals(getSharedDdanUrl()) && !"".equals(getSharedDdanApiKey());
    }

    public boolean canShareMDRSettings() {
        return !StringUtils.isEmpty(getShareMDRServerURL()) && !StringUtils.isEmpty(getShareMDRCompanyGUID()) && !StringUtils.isEmpty(getShareMDRServiceToken());
    }

    /**
     * Needs both the update right and the edit-tenant right. processRequest uses it to decide
     * whether to invert lockdownSyslog.
     */
    public boolean canEditTenantSettings() {
        return can(Rights.Right.SETTINGS_UPDATE) && can(Rights.Right.EDIT_TENANT_SETTINGS);
    }

    /**
     * Matches by full label in the context locale, the same form loadData stores in
     * invalidSettingList.
     */
    public boolean hightlightInvalidSystemSetting(ISystemSettingInfo systemSettingInfo) {
        if(invalidSettingList.contains(systemSettingInfo.getFullLabel(context.getLocale()))) {
            return true;
        } else {
            return false;
        }
    }

    public String getInvalidSystemSettingToolTip() {
        return rm.getString("error.invalidSystemSetting.toolTip");
    }

    public boolean isSAMLVisible() {
        return new SAMLVisibilityTester().isVisible(context);
    }

    /**
     * True when a latest appliance package exists. Any exception is logged and treated as none,
     * and the connection is closed in every case.
     */
    public boolean hasAppliancePackage() {
        T0Connection connection = null;
        try {
            connection = context.beginT0Connection();
            if (AgentInstallerPeer.getLatestApplianceWithinESXVersion5(connection) == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("Fail to query latest appliance.");
            return false;
        } finally {
            context.close(connection);
        }
    }

    /**
     * The page must post this value back in the cacheGUID parameter for postbacks to find the
     * cached secrets.
     */
    public String getCacheGUID() {
        return cacheGUID;
    }

    /**
     * Returns only the WHOIS feature flag for this tenant ID, defaulting to false. whoisIP itself
     * is not read here.
     */
    public boolean isEnableWhoIsFeatureAndWhoisIPNotEmpty() {
        return FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.ENABLE_WHOIS_FEATURE.getKey(), context.getTenantInfo().getID(), false);
    }

}
