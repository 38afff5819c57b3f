/*
 * Backs a screen that edits advanced agent settings for either one host or one security profile,
 * covering built-in settings, settings contributed by AdvancedSettingPlugin tabs, syslog routing,
 * scan settings and combined-mode affinity groups. init registers every AdvancedSetting into
 * settingsList and indexes it by key in settingsMap. On each request, processMultiLevelRequest
 * checks rights, calls loadData to read stored, default and global values, and on a postback
 * overlays the posted values. A SAVE then validates, writes changed settings and audit XML in one
 * transaction, and marks affected hosts for update. The JSP reads state back through the getters
 * and key-based lookups at the end of the class.
 */
package com.dranotix.manager.webclient.screens;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.AgentHardeningPasswordUtilities;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.AdvancedSettingPlugin.SyslogSetting;
import com.dranotix.manager.core.db.AdvancedSettingPlugin.TabSetting;
import com.dranotix.manager.core.db.DynamicListAdvancedSetting;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo.SettingInfoIntegerSet;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.HeartbeatPeriodSettingManager;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtual.VirtualUtilities.AFFINITY_GROUP;
import com.dranotix.manager.core.virtual.VirtualUtilities.CombinedModeAffinity;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.manager.webclient.ScreenBean.Severity;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.security.Rights.Right;
import com.pelsavio.ds.utils.io.XMLWriter;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Screen model whose state lives only for one request cycle: fields are filled by init and
 * processMultiLevelRequest, then read by the view.
 */
public class AdvancedSettingsBean extends MultiLevelModelBean
{
    public static final int DIALOG_DEFAULT_WIDTH = 1020;
    public static final int DIALOG_DEFAULT_HEIGHT = 710;
    
    /**
     * Declared before the setting fields so it already exists when their initializers run, since
     * Java runs field initializers in declaration order; moving it below them would hand null to
     * those constructors.
     */
    public List<AdvancedSetting> settingsList = new ArrayList<AdvancedSetting>();
    /**
     * Key-to-setting index built at the end of init from settingsList. If two settings share a
     * key, the one added later replaces the earlier one.
     */
    private HashMap<String,AdvancedSetting> settingsMap = new HashMap<String,AdvancedSetting>();
    
    /**
     * Each built-in setting is constructed with settingsList, which is the list that init indexes
     * and that the load, validate, save and reset loops walk.
     */
    protected AdvancedSetting agentCommunications = new AdvancedSetting(SystemSettingEditable.agentCommunications, settingsList);
    protected AdvancedSetting defaultHeartbeatPeriod = new AdvancedSetting(SystemSettingEditable.defaultHeartbeatPeriod, settingsList);
    protected AdvancedSetting maxMissedHeartbeats = new AdvancedSetting(SystemSettingEditable.maxMissedHeartbeats, settingsList);
    protected AdvancedSetting maxHostClockShift = new AdvancedSetting(SystemSettingEditable.maxHostClockShift, settingsList);
    protected AdvancedSetting raiseAgentOfflineErrorsForInactiveVMs = new AdvancedSetting(SystemSettingEditable.raiseAgentOfflineErrorsForInactiveVMs, settingsList);
    
    /**
     * Tri-state for the host's or profile's own value; -1 means it follows the inherited default.
     */
    private int autoRequiresUpdate = -1;                 // -1 not set, 0 false, 1 true
    /**
     * Inherited value for autoRequiresUpdate, resolved in loadData from the system setting and
     * then the nearest parent profile that sets one.
     */
    private int autoRequiresUpdateDefault = -1;          // -1 not set, 0 false, 1 true
    protected AdvancedSetting loggingOverride = new AdvancedSetting(SystemSettingEditable.loggingOverride, settingsList);
    
    protected AdvancedSetting agentHardening = new AdvancedSetting(SystemSettingEditable.agentHardening, settingsList);
    protected AdvancedSetting agentHardeningPasswordFlag = new AdvancedSetting(SystemSettingEditable.agentHardeningPasswordFlag, settingsList);
    /**
     * Plain-text password as typed or as loaded; it is turned into a hash in validateSettings, and
     * the view only ever sees the mask from the getters.
     */
    private String agentHardeningPasswordValue = "";
    private String agentHardeningPasswordConfirm = "";
    /**
     * Stored form of the agent hardening password that is actually persisted; validateSettings
     * writes a JSON hash into it or clears it.
     */
    protected AdvancedSetting agentHardeningPasswordInternal = new AdvancedSetting(SystemSettingEditable.agentHardeningPasswordValue, settingsList);
    
    protected AdvancedSetting suppressNotifications = new AdvancedSetting(SystemSettingEditable.suppressNotifications, settingsList);
    /**
     * Built from a settings key in the antimalware namespace and never bound to a form field of
     * its own; SAVE derives its value from suppressNotifications.
     */
    private AdvancedSetting allowHostNotificationsAM = new AdvancedSetting(SystemSetting.getHostInfoForSettingKey(SettingKey.getSettingKey(Namespace.getNamespace("com.pelsavio.ds.antimalware"), "settings.configuration.notificationMsgForAM")), settingsList);
    private AdvancedSetting allowHostNotificationsWP = new AdvancedSetting(SystemSetting.getHostInfoForSettingKey(SettingKey.getSettingKey(Namespace.getNamespace("com.pelsavio.ds.antimalware"), "settings.configuration.notificationMsgForWP")), settingsList);
    
    /**
     * Computed in loadData: true only when vCenter is visible and a virtual record or a
     * private-cloud connector exists.
     */
    private boolean showCombinedModeFieldset = false;
    /**
     * Standalone affinity settings plus one master setting per visible group, in registration
     * order, for the combined-mode fieldset.
     */
    protected List<AdvancedSetting> combinedModeAffinityList = new ArrayList<AdvancedSetting>();
    /**
     * Keyed by AFFINITY_GROUP.toString(); getCombinedModeLabel relies on that key matching the
     * suffix of the master setting's key.
     */
    protected Map<String, CombinedModeGroup> combinedModeGroupMap = new HashMap<String, CombinedModeGroup>();
    
    protected AdvancedSetting portsToScan = new AdvancedSetting(SystemSettingEditable.portsToScan, settingsList);
    
    /**
     * Tri-state like autoRequiresUpdate; validateSettings compares the heartbeat period with the
     * recommendation monitor interval only when this is exactly 1.
     */
    private int detectionEngineState = -1;               // -1 not set, 0 false, 1 true
    private int detectionEngineStateDefault = -1;        // -1 not set, 0 false, 1 true
    protected AdvancedSetting recommendationMonitorInterval = new AdvancedSetting(SystemSettingEditable.recommendationMonitorInterval, settingsList);
    protected AdvancedSetting agentLogFlushInterval = new AdvancedSetting(SystemSettingEditable.agentLogFlushInterval, settingsList);
    
    protected AdvancedSetting maxConcurrentScan = new AdvancedSetting(SystemSettingEditable.maxConcurentScans, settingsList);
    
    protected AdvancedSetting removeInactiveAgentsOverride = new AdvancedSetting(SystemSettingEditable.inactiveAgentCleanupOverride, settingsList);

    private AdvancedSetting performEngineUpdate = new AdvancedSetting(SystemSettingEditable.performEngineUpdate, settingsList);
    
    /**
     * True when no setting in settingsList has a local value; recomputed at the end of every
     * processMultiLevelRequest.
     */
    private boolean allInherited = false;
    private boolean hideUnlicensedModules = false;  // should be set in processMultiLevelRequest
    private boolean canUpdateSettings = false;      // should be set in processMultiLevelRequest
    private boolean restrictedLogging = false;      // should be set in processMultiLevelRequest
    
    /**
     * Syslog settings for this request, filtered by hideUnlicensedModules; init instead registers
     * the unfiltered set so that every syslog setting has a settingsMap entry.
     */
    private Map<String, SyslogSetting> syslogSettingMap = null;
    
    // lists to populate data for dropdowns...
    private List<PortList> portLists = null;
    private List<IPList> ipLists = null;
    /**
     * Keyed by the prefixed configuration-ID string, which is the same form a syslog setting
     * stores as its value, so a setting value can be looked up here directly.
     */
    private Map<String, SyslogConfiguration> syslogConfigurationMap = null;
    
    /**
     * Whether the census and GFR global-server settings follow their inherited values; read from
     * the post and also recomputed by isinheritGlobalServerForCensus.
     */
    private boolean inheritGlobalServerForCensus = true;
    private AdvancedSetting censusUseGlobalServer = new AdvancedSetting(SystemSettingEditable.censusUseGlobalServer, settingsList);
    private AdvancedSetting censusUseProxyForGlobalServer = new AdvancedSetting(SystemSettingEditable.censusUseProxyForGlobalServer, settingsList);
    private AdvancedSetting censusProxyIDForGlobalServer = new AdvancedSetting(SystemSettingEditable.censusProxyIDForGlobalServer, settingsList);
    /**
     * The three gfr settings have no form fields; on a postback they are set to the same values as
     * the matching census settings.
     */
    private AdvancedSetting gfrUseGlobalServer = new AdvancedSetting(SystemSettingEditable.gfrUseGlobalServer, settingsList);
    private AdvancedSetting gfrUseProxyForGlobalServer = new AdvancedSetting(SystemSettingEditable.gfrUseProxyForGlobalServer, settingsList);
    private AdvancedSetting gfrProxyIDForGlobalServer = new AdvancedSetting(SystemSettingEditable.gfrProxyIDForGlobalServer, settingsList);

    // lists to populate data for dropdowns...
    private List<Proxy> proxyList = null;

    /**
     * Created once per first page load and then carried through postbacks, so that tab settings
     * see the same cache key across requests.
     */
    private String cacheGUID = null;    // Key value for module extensions to use for session caching.
    
    @Override
    public void init( Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext,
        ResourceManager _rm, ResourceManager _coreRM, UserContext _context )
    {
        // The base class must be set up first, because isLicensed and
        // isUserChooseToHideUnlicensedModules below depend on its context.
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);
        
        // Splits affinities into standalone ones (group NONE), each of which becomes its own
        // setting, and grouped ones, which share a single master setting per group.
        for (VirtualUtilities.CombinedModeAffinity affinity : VirtualUtilities.getCombinedModeAffinityList())
        {
            if (affinity.getAffinityGroup() == AFFINITY_GROUP.NONE)
            {
                // Calls the preference method directly because the hideUnlicensedModules field is
                // only filled later, in processMultiLevelRequest. Unlicensed affinities are left
                // out only when the user chose to hide them.
                if (isLicensed(affinity.getModuleCode()) || !isUserChooseToHideUnlicensedModules())
                {
                    AdvancedSetting setting = new AdvancedSetting(affinity.getSettingInfo());
                    combinedModeAffinityList.add(setting);
                    settingsList.add(setting);
                }
            }
            else
            {
                // Creates each group lazily the first time one of its affinities appears, so there
                // is one CombinedModeGroup per distinct group.
                CombinedModeGroup combinedModeGroup = combinedModeGroupMap.get(affinity.getAffinityGroup().toString());
                if (combinedModeGroup == null)
                {
                    combinedModeGroup = new CombinedModeGroup(affinity.getAffinityGroup(), this);
                    combinedModeGroupMap.put(affinity.getAffinityGroup().toString(), combinedModeGroup);
                }
                
                // Returns the group's master setting only for the first visible affinity, so the
                // master is listed once; every other call returns null.
                AdvancedSetting setting = combinedModeGroup.addAffinity(affinity);
                if (setting != null)
                {
                    combinedModeAffinityList.add(setting);
                    settingsList.add(setting);
                }
            }
        }

        // Initialize AdvancedSettingPlugin settings...
        for (TabSetting tabSetting : AdvancedSettingPlugin.getAdvancedTabSettingList())
        {
            for (AdvancedSetting setting : tabSetting.getSettingsList())
            {
               settingsList.add(setting);
            }
        }
        
        // Passes false for hiding so that every syslog setting gets a map entry even if the page
        // filters it out later; getElementID depends on those entries.
        for (SyslogSetting setting : AdvancedSettingPlugin.getSyslogSettingMap(false, _context).values())
        {
            settingsList.add(setting.getSyslogConfiguration());
        }
        
        for (AdvancedSetting setting : AdvancedSettingPlugin.getScanSettings())
        {
            settingsList.add(setting);
        }
        
        // Runs after all settings are registered, so the map covers built-in, affinity, plugin,
        // syslog and scan settings alike.
        for (AdvancedSetting setting : settingsList)
        {
            settingsMap.put(setting.getHostSettingInfo().getKey(), setting);
        }
        
        // Runs on every init, before any heartbeat value is loaded or validated in loadData.
        HeartbeatPeriodSettingManager.adjustHeartbeatSettingAllowedValues();
    }
    
    @Override
    public boolean processMultiLevelRequest() throws ModelException
    {
       // Set only when the agent hardening setting changed on a host; it triggers the extra
       // self-protection audit after the host audit.
       boolean bSelfProtectionEvent = false;
       String agentCurrentValue = "";
       String agentPreviousValue = "";
       String agentEffectiveValue = "";
       
        // The update right is checked against whichever object the screen edits; without it, a
        // postback only shows an error.
        if (isForHost())
        {
            canUpdateSettings = canWithHost(Rights.QualifiedRight.HOST_UPDATE, getHostID());
        }
        else
        {
            canUpdateSettings = canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, getSecurityProfileID());
        }
        
        hideUnlicensedModules = isUserChooseToHideUnlicensedModules();
        // Reloaded each request so that license visibility and the user's hide preference are
        // current.
        syslogSettingMap = AdvancedSettingPlugin.getSyslogSettingMap(hideUnlicensedModules, context);
        
        // A postback reuses the GUID that the page posted back; a first load creates a fresh one.
        if (isPostback())
        {
            cacheGUID = getParameterAsString("cacheGUID");
        }
        else
        {
            cacheGUID = new GUIDGenerator().toString();
        }
        
        // Tab settings need the cache key before loadData calls their onLoad and doLoadExtension.
        for (TabSetting tabSetting : AdvancedSettingPlugin.getAdvancedTabSettingList())
        {
            tabSetting.init(cacheGUID, context);
        }

        
        // Loads stored values and takes the previous-value snapshot before any posted value is
        // applied, so that isChanged and the revert-to-previous logic compare against what is
        // stored.
        loadData();
        
        if (isPostback())
        {
            // Returning here means no posted value is applied, so the page shows the stored values
            // with the error.
            if (!canUpdateSettings())
            {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                return true;
            }
            
            // Only fields present in the post overwrite a value; settings whose field was not
            // rendered keep what loadData loaded.
            for (AdvancedSetting setting : settingsList)
            {
                if (!isParameterNull(setting.getElementID()))
                {
                    setting.setValue(getParameterAsString(setting.getElementID()));
                }
            }

            // An absent field means inherit, so the tri-state drops to -1 instead of keeping the
            // loaded value.
            if (!isParameterNull("autoRequiresUpdate"))
            {
                autoRequiresUpdate = getParameterAsInt("autoRequiresUpdate");
            }
            else
            {
                autoRequiresUpdate = -1;
            }
            
            if (!isParameterNull("detectionEngineState"))
            {
                detectionEngineState = getParameterAsInt("detectionEngineState");
            }
            else
            {
                detectionEngineState = -1;
            }

            // Set Extension settings...
            for (TabSetting tabSetting : AdvancedSettingPlugin.getAdvancedTabSettingList())
            {
                tabSetting.onPostback(request, false);
            }
            
            // The password fields are read only when hardening is effectively on and the password
            // flag is set; otherwise validateSettings clears them.
            if (agentHardening.getEffectiveBoolean() && agentHardeningPasswordFlag.getBoolean())
            {
                agentHardeningPasswordValue = getParameterAsString("agentHardeningPasswordValue");
                agentHardeningPasswordConfirm = getParameterAsString("agentHardeningPasswordConfirm");
            }
            
            String syslogSource = null;
            // After a new syslog configuration is created from a dropdown, SRC names that dropdown
            // and the arguments carry the new configuration's ID.
            if (this.isCommand("SYSLOG_CONFIGURATION_CREATED"))
            {
                syslogSource = getParameterAsString("SRC");
            }

            for (SyslogSetting setting : syslogSettingMap.values())
            {
                // Every syslog setting takes its posted value first; the next check swaps in the
                // new configuration only for the dropdown whose element ID matches SRC.
                setting.getSyslogConfiguration().setValue(getParameterAsString(setting.getSyslogConfiguration().getElementID()));
                if (syslogSource != null)
                {
                    if (getElementID(setting.getSyslogConfiguration().getHostSettingInfo()).equals(syslogSource))
                    {
                        setting.getSyslogConfiguration().setValue(TNSettingInfo.TNSettingInfoSyslogConfiguration.getPrefixedSystemSettingString(getArgumentsAsInteger()));
                    }
                }
                
                // Values such as "" (inherited), "0" (none) or "-1" (new) match no entry here, so
                // the format check below applies only to real configurations.
                SyslogConfiguration syslogConfiguration = syslogConfigurationMap.get(setting.getSyslogConfiguration().getValue());
                if (syslogConfiguration != null)
                {
                    // A configuration whose event format this syslog setting cannot send is
                    // refused: the value goes back to the snapshot from loadData and a warning
                    // names the format.
                    if (!setting.canSupportEventFormat(syslogConfiguration.getEventFormat()))
                    {
                        setting.getSyslogConfiguration().setValue(setting.getSyslogConfiguration().getPreviousValue());
                        setMessage(SEVERITY_WARNING, rm.format("error.syslogConfigurationNotAssigned", new Object[]{syslogConfiguration.getEventFormatString(context.getLocale())}));
                    }
                }
            }
            
            inheritGlobalServerForCensus = getParameterAsBoolean("inheritGlobalServerForCensus");
            if (!inheritGlobalServerForCensus)
            {
                // A server mode of 0 means use the global server, so 0 stores "true" and any other
                // mode stores "false".
                censusUseGlobalServer.setValue((getParameterAsInt("serverModeForCensus") == 0)?"true":"false");
                censusUseProxyForGlobalServer.setValue(getParameterAsBoolean("censusUseProxyForGlobalServer")?"true":"false");
                // GFR has no form fields of its own and copies the census values.
                gfrUseGlobalServer.setValue(censusUseGlobalServer.getValue());
                gfrUseProxyForGlobalServer.setValue(censusUseProxyForGlobalServer.getValue());
                
                String censusProxyIDForGlobalServerStr = getParameterAsString("censusProxyIDForGlobalServer");
                // When a proxy was just created from the census proxy dropdown, the new proxy ID
                // from the arguments replaces the posted selection.
                if (this.isCommand("PROXY_CREATED"))
                {
                    if ("proxyIDForCensusGlobalServer".equals(getParameterAsString("SRC")))
                    {
                        censusProxyIDForGlobalServerStr = getArgumentsAsString();
                    }
                }
                
                // Stored as a prefixed string; getCensusProxyIDForGlobalServer turns it back into
                // the ID for the view.
                censusProxyIDForGlobalServerStr = TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getPrefixedSystemSettingString(censusProxyIDForGlobalServerStr);
                
                censusProxyIDForGlobalServer.setValue(censusProxyIDForGlobalServerStr);
                gfrProxyIDForGlobalServer.setValue(censusProxyIDForGlobalServerStr);
            }
            else
            {
                // Inheriting clears the local value of all six census and GFR settings so each
                // falls back to its inherited value.
                censusUseGlobalServer.reset();
                censusUseProxyForGlobalServer.reset();
                censusProxyIDForGlobalServer.reset();
                gfrUseGlobalServer.reset();
                gfrUseProxyForGlobalServer.reset();
                gfrProxyIDForGlobalServer.reset();
            }
            
            if( isCommand( "SAVE" ) )
            {
                // Every write below, including the audit records, goes through this transaction;
                // if validation fails or an exception is thrown, it is closed by
                // try-with-resources without reaching commit.
                try (var transaction = this.context.beginTransaction())
                {
                    log.trace("Saving Settings...");

                    // Validate settings
                    if (validateSettings(transaction))
                    {
                        XMLWriter xmlWriter = new XMLWriter();
                        // The root element is the simple class name plus "s", so it reads
                        // "SystemSettings"; each saved change adds a child element and the root is
                        // closed just before auditing.
                        xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");
                        
                        boolean extensionChanged = false;
                        
                        // Save Extension settings
                        for (TabSetting tabSetting : AdvancedSettingPlugin.getAdvancedTabSettingList())
                        {
                            tabSetting.onSave(request, false);
                            // The call is placed on the left of || so that doChangeExtension still
                            // runs for every tab after an earlier tab already reported a change.
                            if (tabSetting.needChangeExtension()) extensionChanged = tabSetting.doChangeExtension(getCurrentHost(), getCurrentSecurityProfile(), false) || extensionChanged;
                        }
                        
                        // A set, so a setting counts once; any entry forces a host update even
                        // when no host or profile field changed.
                        HashSet<ISettingInfo> changedSettingsThatRequireUpdate = new HashSet<ISettingInfo>();
                        // The notification flags are derived from suppressNotifications before the
                        // save loop, which persists every changed setting. Suppressing
                        // notifications (true) sets both allow flags to false, and inheriting
                        // resets them.
                        if (suppressNotifications.isChanged())
                        {
                            if (suppressNotifications.isInherited())
                            {
                                allowHostNotificationsAM.reset();
                                allowHostNotificationsWP.reset();
                            }
                            else
                            {
                                allowHostNotificationsAM.setValue(!suppressNotifications.getBoolean());
                                allowHostNotificationsWP.setValue(!suppressNotifications.getBoolean());
                            }
                        }
                        
                        for (AdvancedSetting setting : settingsList)
                        {
                            if (setting.isChanged())
                            {
                                // Writes the change and its audit entry; combined-mode master keys
                                // are written without an audit entry, since the group callbacks
                                // record their cloned values.
                                saveSettingValue(setting, xmlWriter, transaction);
                                IHostSettingInfo info = setting.getHostSettingInfo();
                                if (info.isRequiresHostUpdate()) changedSettingsThatRequireUpdate.add(info);
                                // Failures while reading values for the hardening log are ignored
                                // so that logging can never abort the save.
                                try
                                {
                                    Host agentHost = getCurrentHost();
                                    String settingName = setting.getHostSettingInfo().getKey();
                                    // Compared by key, case-insensitively; the current, previous
                                    // and effective values are kept for the self-protection audit
                                    // further down.
                                    if (settingName.equalsIgnoreCase("settings.configuration.agenthardening"))
                                    {
                                        agentCurrentValue = setting.getValue();
                                        agentPreviousValue = setting.getPreviousValue();
                                        agentEffectiveValue = setting.getEffectiveString();
                                       
                                        Integer hostId = 0;
                                        // The self-protection audit is flagged only for hosts; at
                                        // profile level the change is just logged.
                                        if (agentHost != null)
                                        {
                                            bSelfProtectionEvent = true;
                                            hostId = agentHost.getHostID();
                                            log.info(String.format("Host Id [%s] - protection has been changed to [%s] from [%s]. Inhereted setting is [%s]", hostId, agentCurrentValue, agentPreviousValue, agentEffectiveValue));
                                        }
                                        else
                                        {
                                            log.info(String.format("Base policy - protection has been changed to [%s] from [%s]. Inhereted setting is [%s]", agentCurrentValue, agentPreviousValue, agentEffectiveValue));
                                        }
                                    }
                                }
                                catch (Exception ignored) {}
                            }
                        }

                        if (isForHost())
                        {
                            boolean hostChanged = false;

                            // Compares the posted tri-state with the host's stored one; on a
                            // difference the change is audited with old and new text and copied
                            // onto the host object.
                            if (autoRequiresUpdate != getCurrentHost().getAutoRequiresUpdate())
                            {
                                log.trace("Setting Requires Update...");
                                Settings.addCustomAdvancedSetting(xmlWriter,
                                                                  new Resource(CoreNamespace.CNS, "configuration.advancedAutoUpdate"),
                                                                  Settings.getAuditAutoRequiresUpdate(locale, getCurrentHost().getAutoRequiresUpdate()),
                                                                  Settings.getAuditAutoRequiresUpdate(locale, autoRequiresUpdate));
                                getCurrentHost().setAutoRequiresUpdate(autoRequiresUpdate);
                                hostChanged = true;
                            }
                            
                            if (detectionEngineState != getCurrentHost().getDetectionEngineState())
                            {
                                log.trace("Setting Detection Engine State...");
                                Settings.addCustomAdvancedSetting(xmlWriter,
                                                                  new Resource(CoreNamespace.CNS, "configuration.advancedOngoingRecommentation"),
                                                                  Settings.getAuditDetectionEngineState(locale, getCurrentHost().getDetectionEngineState()),
                                                                  Settings.getAuditDetectionEngineState(locale, detectionEngineState));
                                getCurrentHost().setDetectionEngineState(detectionEngineState);
                                hostChanged = true;
                            }
                            
                            if (extensionChanged)
                            {
                                log.trace("Host extension properties has changed...");
                                hostChanged = true;
                            }
                            
                            // Each group copies its master setting's stored value onto every
                            // member affinity, including affinities hidden from the page.
                            for (CombinedModeGroup group : combinedModeGroupMap.values())
                            {
                                group.hostSettingsSavedCallback(getCurrentHost(), xmlWriter, transaction);
                            }
                            
                            // The host row is saved only when one of its own fields or an
                            // extension changed; a plain setting change is stored by
                            // saveSettingValue.
                            if (hostChanged)
                            {
                                log.trace("Saving Host...");
                                getCurrentHost().save(transaction);                                
                            }
                            if (hostChanged || !changedSettingsThatRequireUpdate.isEmpty())
                            {
                                log.trace("Setting Requires Update On Host...");
                                HostPeer.requireUpdateOnHost(getHostID(), transaction);
                            }
                            
                            log.trace("Auditing...");
                            // The root element is closed before toString so that the audit record
                            // holds a complete XML document.
                            xmlWriter.writeEndElement();
                            getCurrentHost().auditUpdated(transaction, xmlWriter.toString());
                            
                            if(bSelfProtectionEvent)
                            {
                                // Enabled versus disabled follows the effective value, which
                                // already accounts for inheritance, not the local value.
                                if(agentEffectiveValue.equalsIgnoreCase("true"))
                                {
                                    getCurrentHost().auditSelfProtectionEnabled(transaction, xmlWriter.toString());
                                }
                                else
                                {
                                    getCurrentHost().auditSelfProtectionDisabled(transaction, xmlWriter.toString());
                                }
                            }
                        }
                        else 
                        {
                            boolean profileChanged = false;

                            // Same flow as the host branch, applied to the security profile.
                            if (autoRequiresUpdate != getCurrentSecurityProfile().getAutoRequiresUpdate())
                            {
                                log.trace("Setting Requires Update...");
                                Settings.addCustomAdvancedSetting(xmlWriter,
                                                                  new Resource(CoreNamespace.CNS, "configuration.advancedAutoUpdate"),
                                                                  Settings.getAuditAutoRequiresUpdate(locale, getCurrentSecurityProfile().getAutoRequiresUpdate()),
                                                                  Settings.getAuditAutoRequiresUpdate(locale, autoRequiresUpdate));
                                getCurrentSecurityProfile().setAutoRequiresUpdate(autoRequiresUpdate);
                                profileChanged = true;
                            }
                            
                            if (detectionEngineState != getCurrentSecurityProfile().getDetectionEngineState())
                            {
                                log.trace("Setting Detection Engine State...");
                                Settings.addCustomAdvancedSetting(xmlWriter,
                                                                  new Resource(CoreNamespace.CNS, "configuration.advancedOngoingRecommentation"),
                                                                  Settings.getAuditDetectionEngineState(locale, getCurrentSecurityProfile().getDetectionEngineState()),
                                                                  Settings.getAuditDetectionEngineState(locale, detectionEngineState));
                                getCurrentSecurityProfile().setDetectionEngineState(detectionEngineState);
                                profileChanged = true;
                            }
                            
                            if (extensionChanged)
                            {
                                log.trace("Security Profile extension properties has changed...");
                                profileChanged = true;
                            }
                            
                            for (CombinedModeGroup group : combinedModeGroupMap.values())
                            {
                                group.securityProfileSettingsSavedCallback(getCurrentSecurityProfile(), xmlWriter, transaction);
                            }
                            
                            if (profileChanged)
                            {
                                log.trace("Saving Security Profile...");
                                getCurrentSecurityProfile().save(transaction);
                            }
                            // A profile change, or a changed setting that requires it, marks every
                            // host using this profile for update, not only one host.
                            if (profileChanged || !changedSettingsThatRequireUpdate.isEmpty())
                            {
                                log.trace("Setting Requires Update On Host...");
                                HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(getSecurityProfileID(), transaction);
                            }
                            
                            log.trace("Auditing...");
                            xmlWriter.writeEndElement();
                            getCurrentSecurityProfile().auditUpdated(transaction, xmlWriter.toString());
                        }
                        
                        log.trace("Committing Transaction");
                        // Scheduler, alerts and host-level configuration are handled only after
                        // the commit, so they see the saved data.
                        this.context.commit(transaction);
                        
                        log.trace("Poking Scheduler...");
                        pokeScheduler(JobScheduler.Type.HOST);
                        
                        log.trace("Updating Alerts...");
                        Alerts.poke(context);
                        
                        if (isForHost())
                        {
                            log.trace("Setting Host Level Configuration...");
                            // Runs on a new connection after the transaction has been committed.
                            try (var connection = this.context.beginConnection())
                            {
                                getCurrentHost().autoSetHostLevelConfiguration(connection);
                            }
                        }
                        
                        onloadPostTopOpener();
                        
                        // Cleared after a successful save; CLOSE_PARENT in the arguments also
                        // closes the parent window.
                        setChanged(false);
                        
                        if("CLOSE_PARENT".equals(getArgumentsAsString()))
                        {
                            onloadCloseParent();
                        }
                        log.trace("Save Complete.");
                    }
                }
                catch (Exception ex)
                {
                    // Any failure inside the transaction block ends here with a generic message,
                    // and the transaction is not committed.
                    log.error("Unable to save: ", ex);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                }
            }
            else if( isCommand( "RESET" ) )
            {
                boolean changed = false;
                
                // Only settings with a local value are reset, and the page is marked changed only
                // if at least one was. Nothing is written until a later SAVE.
                for (AdvancedSetting setting : settingsList)
                {
                    if (setting.getValue().length() > 0)
                    {
                        setting.reset();
                        changed = true;
                    }
                }
                
                // Reset sets the tri-state fields to -1 so they inherit.
                autoRequiresUpdate = -1;
                detectionEngineState = -1;
                
                if (changed)
                {
                    setChanged(true);
                }
            }            
        }
        
        // Recomputed after the postback handling so the flag reflects posted or reset values; an
        // empty settingsList leaves it true.
        allInherited = true;
        for (AdvancedSetting setting : settingsList)
        {
            if (!setting.isInherited())
            {
                allInherited = false;
                break;
            }
        }
        
        // Save Cached objects saved between pages to ensure persistence...
        for (TabSetting tabSetting : AdvancedSettingPlugin.getAdvancedTabSettingList())
        {
            // Runs on every request, including rejected or failed posts, so the cache entries for
            // cacheGUID survive to the next page.
            tabSetting.saveCachedObjects();
        }
        
        return true;
    }
    
    /**
     * Reads every list and setting value through one connection and wraps any failure in a
     * ModelException. processMultiLevelRequest relies on the order here: values and previous-value
     * snapshots are set before posted values are applied.
     */
    private void loadData() throws ModelException
    {
        try (var connection = context.beginConnection())
        {
            // A single Criteria is cleared and reused for each list query.
            var crit = new Criteria();
            
            // Load up port Lists for drop down menu...
            crit.clear();
            crit.orderBy("portlists", PortList.getSchemaTableStatic().get("Name"), true);
            portLists = PortListPeer.doSelect(crit, connection);
            
            // Load up IP Lists for drop down menu...
            crit.clear();
            crit.orderBy("iplists", IPList.getSchemaTableStatic().get("Name"), true);
            ipLists = IPListPeer.doSelect(crit, connection);
            
            // Load up Syslog settings data...
            crit.clear();
            crit.orderBy(SyslogConfiguration.NAME, true);
            final List<SyslogConfiguration> syslogConfigurationList = SyslogConfigurationPeer.doSelect(crit, connection);
            
            // Rebuilt on every load; the keys use the same prefixed form that syslog setting
            // values hold.
            syslogConfigurationMap = new HashMap<String, SyslogConfiguration>();
            for (SyslogConfiguration configuration : syslogConfigurationList)
            {
                syslogConfigurationMap.put(TNSettingInfo.TNSettingInfoSyslogConfiguration.getPrefixedSystemSettingString(configuration.getSyslogConfigurationID()), configuration);
            }
            
            for (SyslogSetting setting : syslogSettingMap.values())
            {
                // The option list is built lazily from the configurations loaded here. "0" is
                // None, "" is the inherited choice, and "-1" (New…) appears only with the create
                // right; the processing above treats these as special values.
                setting.getSyslogConfiguration().setLoadDataFunction(() -> {
                    final List<SettingInfo.VRPair> returnList = new ArrayList<SettingInfo.VRPair>();
                    returnList.add(new SettingInfo.VRPair("0", PlatformResources.NONE.getString(locale)));
                    returnList.add(new SettingInfo.VRPair("", getInheritedString(setting.getSyslogConfiguration().getHostSettingInfo())));
                    for (SyslogConfiguration configuration : syslogConfigurationList)
                    {
                        returnList.add(new SettingInfo.VRPair(TNSettingInfo.TNSettingInfoSyslogConfiguration.getPrefixedSystemSettingString(configuration.getSyslogConfigurationID()), configuration.getName()));
                    }
                    if (can(Right.SYSLOG_CONFIGURATION_CREATE))
                    {
                        returnList.add(new SettingInfo.VRPair("-1", PlatformResources.BUTTON_NEW_DOTS.getString(locale)));
                    }
                    return returnList;
                });      
            }

            
            // Load up settings strings (local settings, default is global version)
            for (AdvancedSetting setting : settingsList)
            {
                // A blank local value means inherited; the default string and global value are
                // loaded separately so the view can show what applies.
                loadSettingString(setting, connection);
                loadDefaultString(setting, connection);
                setting.getHostSettingInfo().loadNameMap(connection);
                // The snapshot is taken before the repair below, so the previous value keeps what
                // was stored even when the value is snapped or replaced.
                setting.setPreviousValue();
                
                if (setting instanceof DynamicListAdvancedSetting)
                {
                    // Load it's specialized data...
                    ((DynamicListAdvancedSetting) setting).loadData();
                }
                
                try
                {
                    // A stored value that no longer passes validation, for example after the
                    // allowed values changed, is repaired instead of failing the whole page.
                    setting.validate(false, connection);
                }
                catch (ValidationException ex)
                {
                    // Integer-set settings are snapped to the nearest allowed value; all others
                    // fall back to the default.
                    if (setting.getHostSettingInfo() instanceof SettingInfoIntegerSet)
                    {
                        snapToClosestValidValue(setting);   // attempt to snap to closest value, if impossible, then revert to default...
                    }
                    else
                    {
                        setting.setValue(setting.getDefault());
                    }
                }
            }

            for (TabSetting tabSetting : AdvancedSettingPlugin.getAdvancedTabSettingList())
            {
                tabSetting.onLoad();
            }
            
            // A value in the new format has its strong hash extracted; an older value is used as
            // stored. Either way, the getters only show a mask.
            boolean isNewFormat = AgentHardeningPasswordUtilities.isNewAgentHardeningPasswordFormat(agentHardeningPasswordInternal.getValue());
            if (isNewFormat)
            {
                String strongHash = AgentHardeningPasswordUtilities.getStrongHash(agentHardeningPasswordInternal.getValue());
                agentHardeningPasswordValue = strongHash;
                agentHardeningPasswordConfirm = strongHash;
            }
            else
            {
                agentHardeningPasswordValue = agentHardeningPasswordInternal.getValue();
                agentHardeningPasswordConfirm = agentHardeningPasswordInternal.getValue();
            }
            
            // For a security profile the first chain entry is skipped before searching for
            // inherited defaults; for a host the whole chain is searched.
            List<SecurityProfile> chain = getSecurityProfileChain();
            if (isForSecurityProfile())
            {
                if (!chain.isEmpty()) chain.remove(0);
            }
            
            // Update the auto-update setting...
            if (Settings.loadSystemSetting(SystemSettingEditable.autoRequiresUpdate, connection).getValueAsBoolean())
            {
                autoRequiresUpdateDefault = 1;
            }
            else
            {
                autoRequiresUpdateDefault = 0;
            }
            
            if (chain != null)
            {
                for (SecurityProfile parent : chain)
                {
                    if (parent.getAutoRequiresUpdate() != -1)
                    {
                        autoRequiresUpdateDefault = parent.getAutoRequiresUpdate();
                        break;
                    }
                }
            }

            if (isForHost())
            {
                // The own value is loaded as stored, so -1 means this level inherits.
                autoRequiresUpdate = getCurrentHost().getAutoRequiresUpdate();
            }
            else
            {
                autoRequiresUpdate = getCurrentSecurityProfile().getAutoRequiresUpdate();
            }
            
            // Update the detection engine state setting...
            detectionEngineStateDefault = Settings.loadSystemSetting(SystemSettingEditable.detectionEngineState, connection).getValueAsInt();
            
            if (chain != null)
            {
                for (SecurityProfile parent : chain)
                {
                    if (parent.getDetectionEngineState() != -1)
                    {
                        detectionEngineStateDefault = parent.getDetectionEngineState();
                        break;
                    }
                }
            }

            if (isForHost())
            {
                detectionEngineState = getCurrentHost().getDetectionEngineState();
            }
            else
            {
                detectionEngineState = getCurrentSecurityProfile().getDetectionEngineState();
            }
            
            // Only counts are needed: any virtual record, or any vCloud private-cloud connector,
            // is enough to show the fieldset.
            boolean hasVirtual = (VirtualPeer.doCount(new Criteria(), connection) > 0);
            boolean hasCloudConnector = CloudPeer.doCount(new Criteria().where("CloudType", CloudProvider.VCLOUD_PRIVATE_CLOUD.getProviderCode()), connection) > 0;
            showCombinedModeFieldset = this.isVCenterVisible() && (hasVirtual || hasCloudConnector);

            // Load extension settings...
            for (TabSetting tabSetting : AdvancedSettingPlugin.getAdvancedTabSettingList())
            {
                // Extensions get a freshly fetched chain, not the trimmed one used for the
                // defaults above.
                if (tabSetting.needLoadExtension()) tabSetting.doLoadExtension(getCurrentHost(), getSecurityProfileChain(), rm, showCombinedModeFieldset, connection);
            }
            
            // Fetch all the proxies
            proxyList = ProxyPeer.doSelect(new Criteria().orderBy(Proxy.NAME, true), connection);
            
            // Restricted logging applies only outside T0, and only when the hidden system setting
            // is on.
            restrictedLogging  = !context.isT0()
                    && Settings.loadSystemSettingAsBoolean(SystemSettingHidden.restrictTenantLogging, connection);
        }
        catch (Exception ex)
        {
            throw new ModelException("Error loading data", ex);
        }
    }
    
    /**
     * Falls back to the default when the setting is not an integer set, when its value is not an
     * integer, or when no closest value exists.
     */
    private void snapToClosestValidValue(AdvancedSetting setting)
    {
        if (setting.getHostSettingInfo() instanceof SettingInfoIntegerSet)
        {
            Integer curval = setting.getIntegerOrNull();
            if (curval != null)
            {
                SettingInfoIntegerSet intSet = (SettingInfoIntegerSet)setting.getHostSettingInfo();
                Integer closest = intSet.getClosestValue(curval);
                if (closest != null)
                {
                    setting.setValue(closest);
                    return;
                }
            }
        }
        
        // no luck snapping, just set to default.
        setting.setValue(setting.getDefault());
    }
    
    /**
     * Checks every rule in order and stops at the first failure, whose text becomes the error
     * message; returns true only when all pass. It also writes the hashed password into
     * agentHardeningPasswordInternal, so SAVE must call it before the save loop.
     */
    private boolean validateSettings(TNSession session)
    {
        try
        {
            for (AdvancedSetting setting : settingsList)
            {
                setting.validate(false, session);
            }
            for (TabSetting tabSetting : AdvancedSettingPlugin.getAdvancedTabSettingList())
            {
            	tabSetting.doValidate(rm, session);
            }
            
            if (agentHardening.getEffectiveBoolean() && agentHardeningPasswordFlag.getBoolean())
            {
                // The getters show "********" for a stored password, so when both fields still
                // hold the mask the stored hash is left alone. Any edit to either field sends it
                // through the checks.
                if (!agentHardeningPasswordValue.equals("********") ||
                    !agentHardeningPasswordConfirm.equals("********") )
                {
                    if (!agentHardeningPasswordValue.equals(agentHardeningPasswordConfirm))
                    {
                        throw new ValidationException(PlatformResources.PASSWORD_ERROR_MUST_MATCH.setFormatObjects(new Object[]{rm.getString("advancedSettings.fieldset.agentHardening")}));
                    }
                    
                    try
                    {                   
                        // An empty pair that matches clears the stored password; a non-empty one
                        // must pass the administrator password policy before it is hashed.
                        if (agentHardeningPasswordValue.isEmpty())
                        {
                            agentHardeningPasswordInternal.setValue("");
                        }
                        else
                        {
                            validateAgentPassword(agentHardeningPasswordValue, session);
                            String hashJsonString = HashService.hashAgentHardeningPassword(agentHardeningPasswordValue);
                            agentHardeningPasswordInternal.setValue(hashJsonString);                            
                        }
                    } catch (SQLException ex) {
                        // The checked exceptions from the policy lookup and the hashing are turned
                        // into ValidationException so they are reported through the screen
                        // message.
                        throw new ValidationException(new Resource(CoreNamespace.CNS, ex.getMessage()));
                    } catch (NoSuchAlgorithmException ex) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, ex.getMessage()));
                    } catch (JsonProcessingException ex) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, ex.getMessage()));
                    }
                    
                    agentHardeningPasswordInternal.validate(true, session);
                }
            }
            else
            {
                // With hardening or the password flag off, any stored password is reset and the
                // working fields are cleared.
                agentHardeningPasswordInternal.reset();
                agentHardeningPasswordValue = "";
                agentHardeningPasswordConfirm = "";
            }
            
            // Only a visible, non-empty value other than "1-1024" must name a loaded port list;
            // for example "PORTLISTID:3" passes only if a port list with ID 3 exists.
            if (isShowPortsToScan() && (portsToScan.getValue().length() > 0) && (!portsToScan.getValue().equals("1-1024")))
            {
                boolean valid = false;
                
                for (PortList portList : portLists)
                {
                    if (("PORTLISTID:" + portList.getPortListID()).equals(portsToScan.getValue()))
                    {
                        valid = true;
                    }
                }
                
                if (!valid)
                {
                    throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(new Object[]{SystemSettingEditable.portsToScan.getFullLabel(locale)}));
                }
            }
            
            for (SyslogSetting setting : syslogSettingMap.values())
            {
                setting.getSyslogConfiguration().validate(false, session);
            }
            
            // Effective values are compared, so an inherited heartbeat period counts too. Example:
            // with the engine state at 1, a period of 10 against an interval of 5 fails.
            int hbPeriod = this.defaultHeartbeatPeriod.getEffectiveValue();
            int rmInterval = this.recommendationMonitorInterval.getEffectiveValue();

            if (detectionEngineState == 1 && hbPeriod > rmInterval)
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.recommendationMonitorInterval"));
            }
            
            // Make sure the configured proxy in the host is a valid, existing one.
            if (!inheritGlobalServerForCensus && isCensusUseProxyForGlobalServer())
            {
                // Validation with true applies only when this level sets its own census values and
                // the effective proxy flag is on.
                censusProxyIDForGlobalServer.validate(true, session);
            }
            
            return true;
        }
        catch (ValidationException ex)
        {
            // Returning false makes SAVE skip all writes; the posted values stay on the page
            // together with the message.
            setMessage(Severity.ERROR, ex.getMessage(locale));
        }
        return false;
    }
    
    /**
     * Applies the administrator password policy from system settings to the agent hardening
     * password and throws on the first rule broken. Checks run in this order: blank, surrounding
     * whitespace, minimum length, maximum 128, letter and digit mix, mixed case, special
     * character. Example: with a minimum of 8, " abc" fails the whitespace check before length,
     * while "abc12" fails on length.
     */
    public void validateAgentPassword(String password, TNSession session) throws SQLException, ValidationException
    {
        int administratorPasswordMinimumLength = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordMinimumLength, session).getValueAsInt();
        boolean administratorPasswordRequireMix = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireMix, session).getValueAsBoolean();
        boolean administratorPasswordRequireCase = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireCase, session).getValueAsBoolean();
        boolean administratorPasswordRequireSpecial = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireSpecial, session).getValueAsBoolean();
        // The trim makes an all-whitespace password count as blank.
        if ((password == null) || (password.trim().length() == 0))
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
        }
        if (!password.trim().equals(password))
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_TRIM);
        }
        if (password.length() < administratorPasswordMinimumLength)
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_NOT_LONG_ENOUGH.setFormatObjects(new Object[]{administratorPasswordMinimumLength}));
        }
        if (password.length() > 128)
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_TOO_LONG.setFormatObjects(new Object[]{128}));
        }
        
        if (administratorPasswordRequireMix)
        {
            if (!ValidationUtilities.stringContainsAlphaCharacters(password))
            {
                throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_MIX);
            }
            if (!ValidationUtilities.stringContainsNumericCharacters(password))
            {
                throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_MIX);
            }
        }
        
        if (administratorPasswordRequireCase)
        {
            if (!ValidationUtilities.stringContainsUpperCharacters(password))
            {
                throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_CASE);
            }
            if (!ValidationUtilities.stringContainsLowerCharacters(password))
            {
                throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_CASE);
            }
        }
        
        if (administratorPasswordRequireSpecial)
        {
            if (!ValidationUtilities.stringContainsSpecialCharacters(password))
            {
                throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_SPECIAL);
            }
        }
    }
    
    public boolean isSyslogDisabled()
    {
        return ManagerGlobals.isSyslogDisabled();
    }
    
    public String getAgentHardeningPasswordValue()
    {
        // Returns a fixed mask or "", so the stored hash never reaches the page; validateSettings
        // treats the mask as "unchanged".
        return (agentHardeningPasswordInternal.getValue().isEmpty() ? "" : "********");
    }
    
    public String getAgentHardeningPasswordConfirm()
    {
        return (agentHardeningPasswordInternal.getValue().isEmpty() ? "" : "********");
    }
    
    /**
     * Sets the setting to its own value at this level, or "" when the value found comes from
     * elsewhere. For a host only HOST scope counts; for a profile the scope must be
     * SECURITYPROFILE and the object ID must be this profile.
     */
    private void loadSettingString(AdvancedSetting setting, TNConnection connection) throws SQLException
    {
        if (isForHost())
        {
            Setting s = Settings.loadHostSettingWithSecurityProfile(setting.getHostSettingInfo(), getHostID(), getSecurityProfileID(), connection);
            if (Setting.Scope.HOST.equals(s.getScope()))
            {
                setting.setValue(s.getValueAsString());
            }
            else
            {
                setting.setValue("");
            }
        }
        else
        {
            Setting s = Settings.loadSecurityProfileSetting(setting.getHostSettingInfo(), getSecurityProfileID(), connection);
            if (s.getScope().equals(Setting.Scope.SECURITYPROFILE) && s.getObjectID().equals(getSecurityProfileID()))
            {
                setting.setValue(s.getValueAsString());
            }
            else
            {
                setting.setValue("");
            }
        }
    }

    /**
     * The global value is stored separately; the default shown is what this level would inherit.
     * For a host that is its profile's setting, for a profile it is the inherited profile setting.
     */
    private void loadDefaultString(AdvancedSetting setting, TNConnection connection) throws SQLException
    {
        Setting gs = Settings.loadGlobalSetting(setting.getHostSettingInfo(), connection);
        setting.setGlobalValue(gs.getValueAsString());
        
        if (isForHost())
        {
            Setting s = Settings.loadSecurityProfileSetting(setting.getHostSettingInfo(), getSecurityProfileID(), connection);
            setting.setDefault(s.getValueAsString(), locale);
        }
        else
        {
            Setting s = Settings.loadInheritedSecurityProfileSetting(setting.getHostSettingInfo(), getSecurityProfileID(), connection);
            setting.setDefault(s.getValueAsString(), locale);
        }
    }
    
    private void saveSettingValue(AdvancedSetting setting, XMLWriter xmlWriter, TNSession connection) throws SQLException
    {
        // Nulling the writer leaves out the audit entry for combined-mode master settings; the
        // group callbacks write the cloned member values instead.
        if (setting.getHostSettingInfo().getKey().startsWith("settings.configuration.combinedModeAffinity.group."))
        {
            // Log handled in CombinedModeAffinity settings are master and combined...
            xmlWriter = null;
        }
        
        if (isForHost())
        {
            // An empty value means inherit, so the local override is defaulted rather than saving
            // an empty string.
            if (setting.getValue().length() == 0)
            {
                Settings.defaultHostSetting(setting.getHostSettingInfo(), getHostID(), xmlWriter, connection);
            }
            else
            {
                Settings.saveHostSetting(setting.getHostSettingInfo(), getHostID(), setting.getValue(), xmlWriter, connection);
            }
        }
        else
        {
            if (setting.getValue().length() == 0)
            {
                Settings.defaultSecurityProfileSetting(setting.getHostSettingInfo(), getSecurityProfileID(), xmlWriter, connection);
            }
            else
            {
                Settings.saveSecurityProfileSetting(setting.getHostSettingInfo(), getSecurityProfileID(), setting.getValue(), xmlWriter, connection);
            }
        }
    }

    public List<IPList> getIPLists()
    {
        return ipLists;
    }
    
    public Map<String, SyslogConfiguration> getSyslogConfigurationMap()
    {
        return syslogConfigurationMap;
    }
    
    public boolean getAllInherited()
    {
        return allInherited;
    }
    
    public List<PortList> getPortLists()
    {
        return portLists;
    }
    
    public int getAutoRequiresUpdate()
    {
        return autoRequiresUpdate;
    }
    
    public int getAutoRequiresUpdateDefault()
    {
        return autoRequiresUpdateDefault;
    }

    /**
     * Chooses the Default wording when nothing lies above this level (a host with no profile, or a
     * profile with no parent) and the Inherited wording otherwise. Any default other than 1,
     * including -1, is shown as No.
     */
    public String getAutoRequiresUpdateDefaultString()
    {
        if (autoRequiresUpdateDefault == 1)
        {
            if (isForHost() && (getCurrentHost().getSecurityProfileID() == null))
            {
                return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{PlatformResources.YES.getString(locale)});
            }
            else if (isForSecurityProfile() && (getCurrentSecurityProfile().getParentSecurityProfileID() == null))
            {
                return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{PlatformResources.YES.getString(locale)});
            }
            else
            {
                return PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{PlatformResources.YES.getString(locale)});
            }
        }
        else
        {
            if (isForHost() && (getCurrentHost().getSecurityProfileID() == null))
            {
                return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{PlatformResources.NO.getString(locale)});
            }
            else if (isForSecurityProfile() && (getCurrentSecurityProfile().getParentSecurityProfileID() == null))
            {
                return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{PlatformResources.NO.getString(locale)});
            }
            else
            {
                return PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{PlatformResources.NO.getString(locale)});
            }
        }
    }

    public int getDetectionEngineState()
    {
        return detectionEngineState;
    }
    
    public int getDetectionEngineStateDefault()
    {
        return detectionEngineStateDefault;
    }

    /**
     * Same wording rules as getAutoRequiresUpdateDefaultString, applied to the detection engine
     * default.
     */
    public String getDetectionEngineStateDefaultString()
    {
        if (detectionEngineStateDefault == 1)
        {
            if (isForHost() && (getCurrentHost().getSecurityProfileID() == null))
            {
                return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{PlatformResources.YES.getString(locale)});
            }
            else if (isForSecurityProfile() && (getCurrentSecurityProfile().getParentSecurityProfileID() == null))
            {
                return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{PlatformResources.YES.getString(locale)});
            }
            else
            {
                return PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{PlatformResources.YES.getString(locale)});
            }
        }
        else
        {
            if (isForHost() && (getCurrentHost().getSecurityProfileID() == null))
            {
                return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{PlatformResources.NO.getString(locale)});
            }
            else if (isForSecurityProfile() && (getCurrentSecurityProfile().getParentSecurityProfileID() == null))
            {
                return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{PlatformResources.NO.getString(locale)});
            }
            else
            {
                return PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{PlatformResources.NO.getString(locale)});
            }
        }
    }
    
    public boolean isLicensed(ModuleCode mc)
    {
        return ManagerGlobals.isLicensed(mc, context);
    }
   
    public boolean isVisible(ModuleCode mc)
    {
        return ManagerGlobals.isVisible(mc, hideUnlicensedModules, context);
    }

    public boolean isVCenterVisible()
    {
        return ManagerGlobals.isVCenterVisible(context);
    }
    
    // Additional functions for JSP
    
    public Set<String> getSyslogCodes()
    {
        // The keys come from the filtered map loaded in processMultiLevelRequest, so this is null
        // before that call.
        return syslogSettingMap.keySet();
    }
    
    public SyslogSetting getSyslogSetting(String syslogCode)
    {
        return syslogSettingMap.get(syslogCode);
    }
        
    public List<TabSetting> getTabSettings()
    {
        return AdvancedSettingPlugin.getAdvancedTabSettingList();
    }
    
    public List<AdvancedSetting> getSettings()
    {
        return settingsList;
    }
    
    /**
     * Linear search over the plugin tabs; returns null when no tab has this module code.
     */
    public TabSetting getTabSetting(ModuleCode mc)
    {
        for (TabSetting tabSetting : AdvancedSettingPlugin.getAdvancedTabSettingList())
        {
            if (tabSetting.getModuleCode().equals(mc))
            {
                return tabSetting;
            }
        }
        return null;
    }

    /**
     * Looks the setting up by key in settingsMap; an unknown key is logged and yields "" instead
     * of failing. The syslog postback uses this to match SRC.
     */
    public String getElementID(ISettingInfo info)
    {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null)
        {
            log.info("could not find " + info.getKey());
            return "";
        }
        else
        {
            return setting.getElementID();
        }
    }
    
    public String getString(ISettingInfo info)
    {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null)
        {
            log.info("could not find " + info.getKey());
            return "";
        }
        else
        {
            return setting.getValue();
        }
    }

    public boolean getBoolean(ISettingInfo info)
    {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null)
        {
            log.info("could not find " + info.getKey());
            return false;
        }
        else
        {
            return setting.getBoolean();
        }
    }
    
    /**
     * A missing setting or a non-integer value both give 0.
     */
    public int getInteger(ISettingInfo info)
    {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null)
        {
            log.info("could not find " + info.getKey());
            return 0;
        }
        else
        {
            Integer value = setting.getIntegerOrNull();
            return (value == null)?0:value;
        }
    }

    public int getEffective(ISettingInfo info)
    {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null)
        {
            log.info("could not find " + info.getKey());
            return 0;
        }
        else
        {
            return setting.getEffectiveValue();
        }
    }
    
    public String getDefault(ISettingInfo info)
    {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null)
        {
            log.info("could not find " + info.getKey());
            return "";
        }
        else
        {
            return setting.getDefault();
        }
    }
    
    /**
     * Wraps the formatted default in the Default or Inherited wording, using the same top-of-chain
     * test as the tri-state strings.
     */
    public String getInheritedString(ISettingInfo info)
    {
        AdvancedSetting setting = settingsMap.get(info.getKey());
        if (setting == null)
        {
            log.info("could not find " + info.getKey());
            return "";
        }
        
        if (isForHost() && (getCurrentHost().getSecurityProfileID() == null))
        {
            return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{info.formatString(locale, setting.getDefault())});
        }
        else if (isForSecurityProfile() && (getCurrentSecurityProfile().getParentSecurityProfileID() == null))
        {
            return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{info.formatString(locale, setting.getDefault())});
        }
        else
        {
            return PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{info.formatString(locale, setting.getDefault())});
        }
    }

    public boolean canUpdateSettings()
    {
        return canUpdateSettings;
    }
    
    /**
     * Always shown in T0; elsewhere it follows the T0 system setting that allows port scans.
     */
    public boolean isShowPortsToScan()
    {
        if (context.isT0()) return true;
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowRunPortScan);
    }
    
    public boolean isShowSyslog()
    {
        if (context.isT0()) return true;
        // Tenants see syslog settings unless T0 forces its own syslog settings.
        return !Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.forceT0SyslogSettings);
    }
    
    public boolean isShowBehaviorMonitoringProtection()
    {
        return enabledForScreen("behaviorMonitoringProtectionVisibility");
    }
    
    public AdvancedSetting getMaxConcurrentScan()
    {
        return maxConcurrentScan;
    }
    
    public List<AdvancedSetting> getScanSettings()
    {
        return AdvancedSettingPlugin.getScanSettings();
    }
    
    /**
     * Needs vCenter sync allowed (always true in T0), vCenter visible, and either a profile or a
     * host that is a DSVA.
     */
    public boolean showScanCacheSettings()
    {
        boolean allowSyncWithVCenter = true;
        if (!context.isT0()) allowSyncWithVCenter = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithVCenter);
        
        return allowSyncWithVCenter && ManagerGlobals.isVCenterVisible(context) &&
               (!isForHost() || getCurrentHost().isDSVA());
    }
    
    public boolean isScanSettingVisible(AdvancedSetting setting)
    {
        return AdvancedSettingPlugin.isScanSettingVisible(setting, isUserChooseToHideUnlicensedModules(), context);
    }
    
    /**
     * Groups several affinities behind one master setting that the page shows and edits. After a
     * save, the master's value is cloned into every member. Static, so it reaches the bean only
     * through the reference it is given.
     */
    private static class CombinedModeGroup
    {
        private AdvancedSettingsBean bean = null;
        private List<CombinedModeAffinity> affinityList = new ArrayList<CombinedModeAffinity>();
        private List<CombinedModeAffinity> visibleList = new ArrayList<CombinedModeAffinity>();
        
        private AdvancedSetting masterSetting = null;
        private String masterLabel = "";
        
        protected CombinedModeGroup(AFFINITY_GROUP affinityGroup, AdvancedSettingsBean bean)
        {
            this.bean = bean;
            
            // Only NETWORK gets a master setting; any other group is logged and keeps a null
            // master, so addAffinity never returns a setting and the callbacks do nothing.
            switch (affinityGroup)
            {
                case NETWORK:   masterSetting = new AdvancedSetting(SystemSettingEditable.combinedModeAffinityGroupNetwork);
                                break;
                default:
                    log.error("Unknown Combined Mode Affinity Group: " + affinityGroup);    
            }
        }
        
        protected AdvancedSetting addAffinity(CombinedModeAffinity affinity)
        {
            AdvancedSetting newSetting = null;
            
            // Every affinity is recorded as a clone target, visible or not; only visible ones get
            // a label part or cause the master to be returned.
            affinityList.add(affinity);
            
            if (bean.isLicensed(affinity.getModuleCode()) || !bean.isUserChooseToHideUnlicensedModules())
            {
                visibleList.add(affinity);
                if (visibleList.size() == 1)
                {
                    newSetting = masterSetting;
                }
                // Builds a joined label from the visible members, for example "A" and then "A /
                // B".
                if (!masterLabel.isEmpty()) masterLabel += " / ";
                masterLabel += affinity.getSettingInfo().getLabel(bean.locale);
            }
            
            return newSetting;
        }
        
        public void hostSettingsSavedCallback(Host host, XMLWriter xmlWriter, TNTransaction transaction)
        {
            // Without a master setting there is nothing to clone.
            if (masterSetting == null) return;
            
            try
            {
                for (CombinedModeAffinity affinity : affinityList)
                {
                    // Copies the master's stored value into each member for this host; errors are
                    // logged and not rethrown, so the rest of the save goes on and still commits.
                    Settings.cloneSettingValueForHost(host.getHostID(), host.getSecurityProfileID(),
                                                      masterSetting.getHostSettingInfo(), affinity.getSettingInfo(),
                                                      xmlWriter, transaction);
                }
            }
            catch (Exception ex)
            {
                log.error("Could not adjust combined mode affinity settings", ex);
            }
        }
        
        public void securityProfileSettingsSavedCallback(SecurityProfile securityProfile, XMLWriter xmlWriter, TNTransaction transaction)
        {
            if (masterSetting == null) return;
            
            try
            {
                for (CombinedModeAffinity affinity : affinityList)
                {
                    // The profile counterpart of the host callback, with the same error handling.
                    Settings.cloneSettingValueForSecurityProfile(securityProfile.getSecurityProfileID(), 
                                                                 masterSetting.getHostSettingInfo(), affinity.getSettingInfo(),
                                                                 xmlWriter, transaction);
                }
            }
            catch (Exception ex)
            {
                log.error("Could not adjust combined mode affinity settings", ex);
            }
        }
        
        public String getMasterLabel()
        {
            return masterLabel;
        }
    }
    
    public List<AdvancedSetting> getCombinedModeAffinityList()
    {
        return combinedModeAffinityList;
    }

    public String getCombinedModeLabel(ISettingInfo info)
    {
        // For a group master key, the text after the prefix is used as the combinedModeGroupMap
        // key, and the group's joined label is returned; other keys use their own label.
        if (info.getKey().startsWith("settings.configuration.combinedModeAffinity.group."))
        {
            String affinityGroup = info.getKey().substring("settings.configuration.combinedModeAffinity.group.".length());
            return combinedModeGroupMap.get(affinityGroup).getMasterLabel();
        }
        else
        {
            return info.getLabel(locale);
        }
    }
    
    public boolean isShowCombinedModeFieldset()
    {
        return showCombinedModeFieldset;
    }
    
    public boolean canViewSecurityProfile()
    {
        return canViewSecurityProfile(getSecurityProfileID());
    }
    
    public boolean isinheritGlobalServerForCensus()
    {
        // Recomputes the field from the three census settings only, which overwrites the value
        // read from the post; GFR settings are not checked.
        this.inheritGlobalServerForCensus = (censusUseGlobalServer.isInherited() &&
                                             censusUseProxyForGlobalServer.isInherited() &&
                                             censusProxyIDForGlobalServer.isInherited());
        return this.inheritGlobalServerForCensus;
    }
    
    public boolean isCensusUseGlobalServer()
    {
        return censusUseGlobalServer.getEffectiveBoolean();
    }
    
    public boolean isCensusUseProxyForGlobalServer()
    {
        return censusUseProxyForGlobalServer.getEffectiveBoolean();
    }
    
    public String getCensusProxyIDForGlobalServer()
    {
        // The setting stores a prefixed string; getProxyID turns the effective value back into the
        // proxy ID the dropdown uses.
        return TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(censusProxyIDForGlobalServer.getEffectiveString());
    }
    
    public List<Proxy> getProxyList()
    {
        return proxyList;
    }
    
    public boolean isRestrictedLogging()
    {
        return this.restrictedLogging;
    }
    
    public boolean isShowFailOpenNetworking()
    {
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableFailOpenNetworking);
    }
    
    public boolean isShowEngineUpdate()
    {
        // Hidden for relay-server hosts and whenever the T0 show-engine-update setting is off.
        if ( (isForHost() && getCurrentHost().isRelayServer())
                || !Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.showEngineUpdateSetting))
        {
            return false;
        }
        
        return true;
    }
    
    public String getCacheGUID()
    {
        return cacheGUID;
    }

    public boolean hasSyslogNote(String syslogCode)
    {
        if (AdvancedSettingPlugin.getNoteMessageKeyForSyslogSetting(syslogCode) != null)
        {
            return true;
        }
        return false;
    }
    
    public String getSyslogNote(String syslogCode)
    {
        // Call hasSyslogNote first: this dereferences the note key without a null check.
        return AdvancedSettingPlugin.getNoteMessageKeyForSyslogSetting(syslogCode).getString(locale);
    }
}
