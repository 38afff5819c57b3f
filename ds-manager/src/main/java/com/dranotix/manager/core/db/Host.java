/*
 * Maps one row of the hosts table and adds the rules the manager applies to a computer: what kind
 * it is (from the VirtualType and AgentType codes), which actions it allows, and how its list
 * summary is built. Static registries hold plug-ins, agent type providers and change listeners by
 * namespace. Capability building, summary filling, save, delete and audit text each loop over
 * every registered HostPlugin, so plug-in work runs inside those calls. Transient per-instance
 * caches (child, parent and appliance computers, capability map, agent version) are filled on
 * first use and kept for the object's life. loaded must run after a read so that save can tell
 * group or policy changes, and populateSummaryFields must run before the getSummary getters return
 * more than their empty defaults.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.GenericVersion;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.dranotix.manager.core.hostobjects.AgentState;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.manager.core.hostobjects.HostTask;
import com.dranotix.manager.core.hostobjects.HostTasks;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.Serializable;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * A computer the manager protects or knows of: a computer with an agent, a virtual machine protected
 * by an appliance (VirtualType 1) and the in-guest agent of such a machine (VirtualType 4, a hidden child
 * whose ParentHostID is the machine), an ESXi server (2), a deep security virtual appliance (3), a cloud
 * instance or a directory entry.
 * 
 * The row holds what the manager knows of the computer; its values that change with every contact with
 * the agent (LastAgentCommunication, LastIPUsed) are in HostVolatile, and its summary for reports in
 * HostSummary, both joined on HostID by HostPeer's queries and written by save. Each protection plug-in
 * keeps its part of the computer in a HostExtension of its own (getExtension), joined and saved through
 * the plug-in's registered HostPlugin.
 * 
 * Codes: AgentType 0 agent, 1 gateway, 2 hypervisor, 3 appliance, 4 relay, 6 and 7 agents of the
 * component-based (lego) packaging, -1 unknown. AgentStateCode is one of hostobjects.AgentStates (0
 * online ... 501 offline). VirtualPowerState 0 unknown, 1 off, 2 on, 3 suspended. StateCode 0 is a
 * computer in normal state. The summary fields (getSummary...) are empty until
 * HostPeer.populateSummaryFields fills them.
 */
public class Host extends FeatureReportingObject implements IHost, ITNAuditable
{
    public static final String TABLE_NAME = "hosts";
    public static final String HOSTID = "HostID";
    /**
     * Typed column object that initSchemaTable reuses as the first entry of the schema, so the key
     * column is defined once.
     */
    public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn<Integer>(HOSTID);
    public static final String HOSTNAME = "Hostname";
    public static final String DISPLAYNAME = "DisplayName";
    public static final String DESCRIPTION = "Description";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String HOSTASSETIMPORTANCEID = "HostAssetImportanceID";
    public static final String RELAYLISTID = "RelayListID";
    public static final String PLATFORM = "Platform";
    public static final String AGENTREPORTEDHOSTTYPE = "AgentReportedHostType";
    public static final String AGENTTYPE = "AgentType";
    /**
     * Not nullable, with default 0 (AGENTTYPE_AGENT), so a new row counts as a plain agent until a
     * type is set.
     */
    public static final SchemaColumn<Integer> AGENTTYPE_COLUMN = new SchemaColumn<Integer>(AGENTTYPE, Types.INTEGER, Integer.valueOf(0), false);
    public static final String AGENTREPORTEDVERSION = "AgentReportedVersion";
    public static final String AGENTGUID = "AgentGUID";
    public static final String HOSTGUID = "HostGUID";
    public static final String AGENTSTATECODE = "AgentStateCode";
    /**
     * New rows start with state code 100 from the schema. getAgentStateCode does not use this
     * default: a row loaded without the column reads as 0.
     */
    public static final SchemaColumn<Integer> AGENTSTATECODE_COLUMN = new SchemaColumn<Integer>(AGENTSTATECODE, Types.INTEGER, Integer.valueOf(100), false);
    public static final String STATECODE = "StateCode";
    /**
     * Default 0, the normal state named in the class comment.
     */
    public static final SchemaColumn<Integer> STATECODE_COLUMN = new SchemaColumn<Integer>(STATECODE, Types.INTEGER, Integer.valueOf(0), false);
    public static final String AGENTCAPABILITIES = "AgentCapabilities";
    public static final String CERTIFICATE = "Certificate";
    public static final String AGENTFINGERPRINT = "AgentFingerprint";
    public static final String LASTSUCCESSFULUPDATE = "LastSuccessfulUpdate";
    public static final String LASTUPDATEATTEMPT = "LastUpdateAttempt";
    public static final String LASTMODIFIED = "LastModified";
    public static final String CREATED = "Created";
    public static final String REQUIRESUPDATE = "RequiresUpdate";
    public static final String REQUIRESUPGRADE = "RequiresUpgrade";
    public static final String REQUIRESLOGFETCH = "RequiresLogFetch";
    public static final String AUTOREQUIRESUPDATE = "AutoRequiresUpdate";
    public static final String LOCKED = "Locked";
    public static final String ALLOWDSMTOAGENTCOMMS = "AllowDSMToAgentComms";
    public static final String HIDDEN = "Hidden";
    public static final String MARKEDFORTERMINATION = "MarkedForTermination";
    public static final String VIRTUALTYPE = "VirtualType";
    /**
     * The only code column here that may be null. getVirtualType reads null as VIRTUAL_TYPE_NONE,
     * and notVirtualType adds an IS_NULL branch so such rows are not lost in SQL.
     */
    public static final SchemaColumn<Integer> VIRTUALTYPE_COLUMN = new SchemaColumn<Integer>(VIRTUALTYPE, Types.INTEGER, Integer.valueOf(0), true);
    public static final String VIRTUALID = "VirtualID";
    public static final String VIRTUALNAME = "VirtualName";
    public static final String VIRTUALUUID = "VirtualUuid";
    public static final String VIRTUALPOWERSTATE = "VirtualPowerState";
    public static final String VIRTUALHOSTTYPE = "VirtualHostType";
    public static final String VCENTERUUID = "VCenterUuid";
    public static final String VIRTUALAPPLIANCEID = "VirtualApplianceID";
    /**
     * Points an in-guest agent record at its virtual machine, and an appliance at its ESXi server.
     * getCachedChildHost, getCachedDsva, getHostIDAndChildHostsIDsAsSet and
     * deleteWithoutConstraints all query by this column.
     */
    public static final String PARENTHOSTID = "ParentHostID";
    public static final String REGISTEREDWITHNSX = "RegisteredWithNSX";
    public static final String NSXSECURITYGROUPS = "NSXSecurityGroups";
    public static final String ESXVERSION = "EsxVersion";
    public static final String DIRECTORYDN = "DirectoryDN";
    public static final String DIRECTORYUNIQUEID = "DirectoryUniqueID";
    public static final String DIRECTORYSYNCSTATE = "DirectorySyncState";
    public static final String CLOUDOBJECTTYPE = "CloudObjectType";
    public static final String CLOUDINSTANCEID = "CloudInstanceID";
    public static final String CLOUDEXTERNALID = "CloudExternalID";
    public static final String EXTERNALID = "ExternalID";
    public static final String CANDIDATECLOUDPROVIDER = "CandidateCloudProvider";
    public static final String AGENTREPORTEDAMAZONACCOUNTID = "AgentReportedAmazonAccountId";
    public static final String AGENTREPORTEDAMAZONDIRECTORYID = "AgentReportedAmazonDirectoryId";
    public static final String AGENTREPORTEDAMAZONINSTANCEID = "AgentReportedAmazonInstanceId";
    public static final String AGENTREPORTEDAMAZONREGION = "AgentReportedAmazonRegion";
    public static final String AGENTREPORTEDAMAZONUSERID = "AgentReportedAmazonUserId";
    public static final String DEPLOYMENTMODEL = "DeploymentModel";
    public static final String COMPONENTVERSIONSTATUS = "ComponentVersionStatus";
    public static final String COMPONENTVERSIONSTATUSDATE = "ComponentVersionStatusDate";
    public static final String COMPONENTUPDATESTATE = "ComponentUpdateState";
    public static final String UPGRADESTATECODE = "UpgradeStateCode";
    public static final String UPGRADESCHEDULEID = "UpgradeScheduleID";
    public static final String SCHEDULEID = "ScheduleID";
    public static final String DETECTIONENGINESTATE = "DetectionEngineState";
    public static final String LASTDETECTIONENGINEEXECUTION = "LastDetectionEngineExecution";
    public static final String LASTAGENTEVENTID = "LastAgentEventID";
    public static final String JSONEVENTTOKEN = "JsonEventToken";
    /**
     * Stored as a comma-separated list of module codes. getCurrentlyInstallingExtensionsSet parses
     * it and setCurrentlyInstallingExtensionsSet writes it back.
     */
    public static final String CURRENTLYINSTALLINGEXTENSIONS = "CurrentlyInstallingExtensions";
    public static final String DOCKERRUNNING = "DockerRunning";
    public static final String PORTSCANSTATE = "PortScanState";
    /**
     * Stored flag that autoSetHostLevelConfiguration keeps current. populateSummaryFields copies
     * it into the bold-policy summary and does not recompute it.
     */
    public static final String HOSTLEVELCONFIGURATION = "HostLevelConfiguration";

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(Host.class);

    /** The computer's name column (the host name). */
    public static final String NAME = HOSTNAME;

    /** The table HostVolatile rows are joined as. */
    static final String VOLATILE_PROPERTY = HostVolatile.TABLE_NAME;

    /** The table HostSummary rows are joined as. */
    static final String SUMMARY_PROPERTY = HostSummary.TABLE_NAME;

    /**
     * Not a column of hosts any more: the first time the integrity plug-in saw the computer support
     * viewable baselines. Kept so that the plug-in's migration can ask for it.
     */
    public static final String BEGANSUPPORTINGVIEWABLEBASELINE = "BeganSupportingViewableBaseline";

    /**
     * AgentType codes. getAgentType returns 0 (AGENTTYPE_AGENT), not AGENTTYPE_UNKNOWN, when the
     * column was not loaded.
     */
    public static final int AGENTTYPE_UNKNOWN = -1;
    public static final int AGENTTYPE_AGENT = 0;
    public static final int AGENTTYPE_GATEWAY = 1;
    public static final int AGENTTYPE_HYPERVISOR = 2;
    public static final int AGENTTYPE_APPLIANCE = 3;
    public static final int AGENTTYPE_RELAY = 4;
    /**
     * isLegoAgent accepts both lego codes.
     */
    public static final int AGENTTYPE_LEGO_AGENT = 6;
    public static final int AGENTTYPE_LEGO_KERNEL = 7;

    /**
     * VirtualType codes. isDSVABasedType groups 1, 4, 5 and 6 as appliance-protected, while
     * mayHaveChildren accepts only 1 and 5 as machines that can have an in-guest child.
     */
    public static final int VIRTUAL_TYPE_NONE = 0;
    public static final int VIRTUAL_TYPE_VM = 1;
    public static final int VIRTUAL_TYPE_ESX = 2;
    /**
     * isDSVA also treats AGENTTYPE_APPLIANCE as an appliance, whatever the virtual type.
     */
    public static final int VIRTUAL_TYPE_DSVA = 3;
    /**
     * The in-guest agent record, hidden, whose ParentHostID points at its machine (type 1 or 5).
     */
    public static final int VIRTUAL_TYPE_VIRTUAL_AGENT = 4;
    public static final int VIRTUAL_TYPE_VIRTUAL_AGENT_VCLOUD = 5;
    public static final int VIRTUAL_TYPE_VIRTUAL_AGENT_REMOTELY = 6;

    /**
     * VirtualPowerState codes. isVirtualAgentEndpointCapable branches only on POWERSTATE_OFF.
     * getSummaryVirtualPowerState maps off, on and suspended to text and 0 to empty.
     */
    public static final int POWERSTATE_UNKNOWN = 0;
    public static final int POWERSTATE_OFF = 1;
    public static final int POWERSTATE_ON = 2;
    public static final int POWERSTATE_SUSPENDED = 3;

    /** DetectionEngineState: no recommendation scan pending or running. */
    public static final int DETECTION_ENGINE_IDLE = 0;
    /** DetectionEngineState: the last scan completed. */
    public static final int DETECTION_ENGINE_COMPLETE = 1;
    /** DetectionEngineState: a scan is requested. */
    public static final int DETECTION_ENGINE_REQUESTED = 2;
    /** DetectionEngineState: a scan is running. */
    public static final int DETECTION_ENGINE_RUNNING = 3;

    /** PortScanState: a port scan is requested or running. */
    public static final int PORT_SCAN_PENDING = 1;

    /** DirectorySyncState: the computer came from a directory synchronization. */
    public static final int DIRECTORY_SYNC_SYNCHRONIZED = 1;
    /** DirectorySyncState: the directory no longer has the computer. */
    public static final int DIRECTORY_SYNC_REMOVED = 2;

    /** The host light icons of the lists (the paths that Light gives). */
    public static final String ICON_GREEN = Light.GREEN.getIconPath();
    public static final String ICON_ORANGE = Light.ORANGE.getIconPath();
    public static final String ICON_RED = Light.RED.getIconPath();
    public static final String ICON_GREY = Light.GREY.getIconPath();

    /** The host light values of getSummaryMergedHostLight. */
    public static final int HOST_LIGHT_GREEN = 0;
    /**
     * HOST_LIGHT_ORANGE to HOST_LIGHT_NOT_SUPPORTED follow the switch in
     * getSummaryMergedHostLight. They are independent of Light's sort values.
     */
    public static final int HOST_LIGHT_ORANGE = 1;
    public static final int HOST_LIGHT_RED = 2;
    public static final int HOST_LIGHT_GREY = 3;
    public static final int HOST_LIGHT_NOT_SUPPORTED = 4;
    /**
     * Returned for Light.NONE and for any light that switch does not name.
     */
    public static final int HOST_LIGHT_BLANK = 5;

    public static final AssetPath ICON_HOST = PlatformAssetPaths.ICON_HOST;
    /**
     * getIconAssetPath chooses among these icons. A plug-in agent type's own icon path takes
     * precedence over all of them.
     */
    public static final AssetPath ICON_HOST_VM = new AssetPath(CoreNamespace.CNS, "images/icons/host_vm.svg");
    public static final AssetPath ICON_HOST_ESX = new AssetPath(CoreNamespace.CNS, "images/icons/host_esx.svg");
    public static final AssetPath ICON_HOST_APPLIANCE = new AssetPath(CoreNamespace.CNS, "images/icons/host_appliance.svg");
    public static final AssetPath ICON_HOST_RELAY = new AssetPath(CoreNamespace.CNS, "images/icons/host_relay.svg");
    public static final AssetPath ICON_HOST_CLOUD = new AssetPath(CoreNamespace.CNS, "images/icons/host_cloud.svg");

    /**
     * Where a computer's agent software upgrade stands (UpgradeStateCode). Codes above NEUTRAL
     * and below UPGRADE_STATE_COMPLETED_RANGE are upgrades in progress; from
     * UPGRADE_STATE_COMPLETED_RANGE on they have ended.
     */
    public enum UpgradeState
    {
        /**
         * Also the fallback of fromStateCode for any unknown code, so an unrecognised
         * UpgradeStateCode never counts as in progress.
         */
        NEUTRAL(0),
        UPGRADE_REQUESTED(1),
        UPGRADE_SCHEDULED(2),
        UPGRADE_DOWNLOADING(3),
        UPGRADE_INSTALLING(4),
        /**
         * A boundary marker rather than a state a computer reaches in this code: codes 1 to 99 are
         * in progress, and 100 and up are finished.
         */
        UPGRADE_STATE_COMPLETED_RANGE(100),
        UPGRADE_SUCCEEDED(101),
        UPGRADE_FAILED(102),
        UPGRADE_CANCELLED(103);

        private final int stateCode;

        private UpgradeState(int stateCode)
        {
            this.stateCode = stateCode;
        }

        public int getStateCode()
        {
            return stateCode;
        }

        public boolean isInProgress()
        {
            // Strict on both sides. For example, UPGRADE_INSTALLING gives 0 < 4 < 100, true, while
            // NEUTRAL (0), the marker (100) and UPGRADE_FAILED (102) all give false.
            return stateCode > NEUTRAL.stateCode && stateCode < UPGRADE_STATE_COMPLETED_RANGE.stateCode;
        }

        public static UpgradeState fromStateCode(int stateCode)
        {
            // Linear scan over the nine constants. isUpgradeInProgress calls it on every check and
            // does not cache the result.
            for (UpgradeState state : values())
            {
                if (state.stateCode == stateCode)
                {
                    return state;
                }
            }
            // Any code not listed, such as 50 or -1, becomes NEUTRAL.
            return NEUTRAL;
        }
    }

    /**
     * A date shown three ways: the date, its "smart" text (elapsed time, or the date), and its time
     * in milliseconds (0 for none) to sort by. The merging constructor keeps the later of two dates.
     */
    public static class MultiDate implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private Date date;

        /**
         * Both texts start empty and date starts null. A MultiDate that was never set shows
         * nothing and sorts as time 0.
         */
        private String smartString = "";

        private String text = "";

        public MultiDate()
        {
        }

        /**
         * The later of the two dates (either may be null or have no date).
         */
        public MultiDate(MultiDate a, MultiDate b, ITimeZoneAndLocaleProvider session)
        {
            // Starts from a and switches to b when a is missing or undated, or when both are dated
            // and b is later.
            MultiDate later = a;
            // For example, a at 10:00 and b at 11:00 picks b, and a at 11:00 and b at 10:00 keeps
            // a. If a is undated and b is null, later becomes null here and the next check repairs
            // it.
            if (a == null || a.date == null || (b != null && b.date != null && b.date.after(a.date)))
            {
                later = b;
            }
            // b was chosen but is null, so a is used again and its "none" text survives. The
            // object keeps its empty defaults only when both are null.
            if (later == null)
            {
                later = a;
            }
            if (later != null)
            {
                // Copies the three values of the chosen date. No new text is formatted, so the
                // session parameter plays no part.
                this.date = later.date;
                this.smartString = later.smartString;
                this.text = later.text;
            }
        }

        /**
         * Sets the date; a null date shows as the text for none.
         */
        public void set(ITimeZoneAndLocaleProvider session, Date date, String none)
        {
            this.date = date;
            if (date == null)
            {
                // The "none" text fills both forms, so a missing date reads the same in the smart
                // and the full column. A null none becomes empty.
                this.smartString = none == null ? "" : none;
                this.text = this.smartString;
            }
            else
            {
                // Elapsed-time form for getSmartString and full date-and-time for getText, both
                // formatted for the session's time zone and locale.
                this.smartString = DateUtilities.getElapsedDatetime(session, date);
                this.text = DateUtilities.getDatetime(session, date);
            }
        }

        public Date getDate()
        {
            return date;
        }

        public String getSmartString()
        {
            return smartString;
        }

        /**
         * The date as date and time.
         */
        public String getText()
        {
            return text;
        }

        public long getTime()
        {
            // An undated value sorts as 0, before every real date in ascending order.
            return date == null ? 0 : date.getTime();
        }

        public String toString()
        {
            return smartString;
        }
    }

    /**
     * What a computer's agent can do: per module whether it can run it (from the capability bits
     * the agent reports, through the plug-ins' HostPlugin.setCapabilities), and the single
     * capabilities the plug-ins name (IAgentCapability).
     */
    public static class CapabilityMap implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * A capability bit of the agent.
         */
        public interface IAgentCapability
        {
            int getCapabilityValue();
        }

        /**
         * Filled by the plug-ins' setCapabilities in buildCapabilityMap. A module no plug-in put
         * here counts as not runnable in can.
         */
        private final Map<ModuleCode, Boolean> modules;

        private final Map<IAgentCapability, Boolean> capabilities;

        /**
         * Modules found unlicensed when the map was built. The set is empty when the map was built
         * without a context.
         */
        private final Set<ModuleCode> unlicensed;

        public CapabilityMap(Map<ModuleCode, Boolean> modules, Map<IAgentCapability, Boolean> capabilities, Set<ModuleCode> unlicensed)
        {
            // The maps and the set are stored, not copied, so this object reflects exactly what
            // buildCapabilityMap put into them.
            this.modules = modules;
            this.capabilities = capabilities;
            this.unlicensed = unlicensed;
        }

        /**
         * True when the agent can run the module.
         */
        public boolean can(ModuleCode module)
        {
            Boolean can = modules.get(module);
            // Null-safe: a missing entry and FALSE both give false.
            return can != null && can.booleanValue();
        }

        /**
         * True when the module cannot run for the computer although its agent could: the module is
         * not licensed.
         */
        public boolean disabled(ModuleCode module)
        {
            // Answers only from the set built with the map. buildCapabilityMap checks licences
            // only for modules some plug-in reported.
            return unlicensed.contains(module);
        }

        /**
         * True when the module should run: the agent can and the module is licensed.
         */
        public boolean should(ModuleCode module)
        {
            // For example, a runnable but unlicensed module gives false, and a licensed module the
            // agent cannot run also gives false.
            return can(module) && !disabled(module);
        }

        public boolean hasCapability(IAgentCapability capability)
        {
            Boolean has = capabilities.get(capability);
            // A capability no plug-in set reads as false.
            return has != null && has.booleanValue();
        }

        public Map<ModuleCode, Boolean> getModules()
        {
            // Read-only view over the live map held by this object.
            return Collections.unmodifiableMap(modules);
        }
    }

    /**
     * How far a module is on a computer: whether it is really on (wanted, licensed, supported and
     * installed on the agent) and, when not, why.
     */
    public static class ExtensionInstallState implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public enum SecondaryState
        {
            /** Nothing to add: the module is on, or simply off. */
            NONE,
            /** The agent does not support the module. */
            NOT_SUPPORTED,
            /** No software package of the module is available for the agent's platform. */
            NO_AGENT_PACKAGE,
            /** The agent is installing the module. */
            INSTALLING,
            /** The module is not licensed. */
            NOT_ACTIVATED,
            /** The agent is not activated. */
            AGENT_NOT_ACTIVATED,
            /** The agent is offline, so the module's state is not known. */
            OFFLINE
        }

        /**
         * The configured switch. reallyOn adds that the module actually runs, which
         * calculateInstallState decides from licence, agent state and capabilities.
         */
        private final boolean on;

        private final boolean reallyOn;

        private final SecondaryState secondaryState;

        /**
         * Set by the plug-in when the configured state of the module is a value the manager
         * cannot place: the status then reads "unknown".
         */
        public boolean installStateUnknown = false;

        public ExtensionInstallState(boolean on, boolean reallyOn, SecondaryState secondaryState)
        {
            this.on = on;
            this.reallyOn = reallyOn;
            // A null secondary state is normalised to NONE, so makeSummaryInstallState can compare
            // with NONE directly.
            this.secondaryState = secondaryState == null ? SecondaryState.NONE : secondaryState;
        }

        /**
         * True when the configuration turns the module on.
         */
        public boolean isOn()
        {
            return on;
        }

        /**
         * True when the module is on and running on the agent.
         */
        public boolean isReallyOn()
        {
            return reallyOn;
        }

        public SecondaryState getSecondaryState()
        {
            return secondaryState;
        }
    }

    /**
     * A plug-in's part in computers (registered through HostManager.registerHostPlugin): its summary
     * columns and audit text, and its HostExtension (joined, created, saved and deleted with the
     * computer). The methods do nothing by default.
     */
    public static abstract class HostPlugin
    {
        /**
         * Fills the plug-in's summary of the computer (Host.setSummaryState, addSummaryProperty).
         *
         * @param host the computer shown
         * @param configurationHost the computer whose configuration applies (the same computer, or
         *        the virtual machine record of an in-guest agent)
         */
        public void populateSummaryFields(Host host, Host configurationHost, ConfigurationInformationProvider cip, SecurityProfile hostsSecurityProfile,
            List<ActiveHostError> filteredActiveHostError, boolean showInheritance, AgentState agentState,
            ISecurityProfileChainData securityProfileChainData, Map<String, Set<String>> agentVersionToFeatures, Map<String, Object> pluginDataMap,
            TNSession session)
            throws SQLException
        {
        }

        /**
         * Merges the child computer's summary into the computer's ("take the best summary field");
         * childHost is null when the computer has none.
         */
        public void mergeSummaryFields(Host host, Host childHost, TNSession session)
        {
        }

        /**
         * True when the computer has configuration of its own for the plug-in (setting or rule
         * overrides, rule assignments).
         */
        public boolean hasHostLevelConfiguration(Host host, TNSession session)
            throws SQLException
        {
            // Default for plug-ins that do not override this: nothing of their own, so
            // Host.hasHostLevelConfiguration moves on to the other plug-ins and the setting count.
            return false;
        }

        public void getFullDescriptionHeader(Host host, AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        {
        }

        public void getFullDescriptionBody(Host host, AuditBuilder audit, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc,
            TNSession session)
            throws Exception
        {
        }

        public void getFullDescriptionForOverrides(Host host, AuditBuilder audit, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc,
            TNSession session)
            throws Exception
        {
        }

        public void getChangedDescriptionHeader(Host host, Host last, AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        {
        }

        public void getChangedDescriptionBody(Host host, AuditBuilder audit, Date date, Document snapshot, Host lastObject, Date lastDate,
            Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
            throws Exception
        {
        }

        public void getChangedDescriptionOverrides(Host host, AuditBuilder audit, Date date, Document snapshot, Host lastObject, Date lastDate,
            Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
            throws Exception
        {
        }

        /**
         * Adds the objects whose state belongs in the computer's audit snapshot.
         */
        public void getRelatedForAudit(Host host, List<PersistentObject<ITNSession>> addTo, TNSession session)
            throws SQLException
        {
        }

        /**
         * Joins the plug-in's extension table to a query of hosts.
         */
        public void addJoinForExtension(Criteria criteria)
        {
        }

        /**
         * The plug-in's extension of the computer (the joined one, or a new default one).
         */
        public HostExtension getExtension(Host host)
        {
            // The null default makes Host.getExtension skip this plug-in and ask the next plug-in
            // of the namespace.
            return null;
        }

        /**
         * Stores the plug-in's extension of the computer.
         *
         * @param createExtension true when the computer is new, so the extension is created
         */
        public void saveExtension(Host host, boolean createExtension, ITNSession session)
            throws SQLException
        {
        }

        /**
         * Resets the extension for a computer copied from another.
         */
        public void setPropertiesToNew(Host host)
        {
        }

        /**
         * Sets what the agent can do for the plug-in's modules, from the capability bits the agent
         * reported.
         *
         * @param moduleMap receives for each of the plug-in's modules whether the agent can run it
         * @param capabilityMap receives the plug-in's single capabilities
         */
        public void setCapabilities(Integer bitmap, AgentVersion agentVersion, String platform, Map<ModuleCode, Boolean> moduleMap,
            Map<CapabilityMap.IAgentCapability, Boolean> capabilityMap, boolean isDSVABasedType, TNSession session)
        {
        }

        /**
         * Told when the agent reports a new version.
         */
        public void setAgentReportedVersion(Host host, String agentVersion)
        {
        }

        /**
         * Deletes the plug-in's rows of the computer, before the computer is deleted.
         */
        public void deleteWithoutConstraints(Host host, TNSession session)
            throws SQLException
        {
        }

        /**
         * Batch form by host IDs. The default does nothing.
         */
        public void deleteWithoutConstraints(List<Integer> hostIDs, TNSession session)
            throws SQLException
        {
        }

        /**
         * True when the plug-in deletes its rows of deleted computers later (deleteWithoutConstraintsAsync).
         */
        public boolean supportDeleteWithoutConstraintsAsync(TNSession session)
        {
            // Default false.
            return false;
        }

        public void deleteWithoutConstraintsAsync(List<Integer> hostIDs, TNSession session)
            throws SQLException
        {
            // The default async path runs the synchronous batch delete in the caller's thread.
            deleteWithoutConstraints(hostIDs, session);
        }

        /**
         * True when the plug-in lets the computer become a relay (its modules can run beside the
         * relay).
         */
        public boolean canConvertToRelay(Host host, ILimitedContext context)
        {
            // Permits conversion by default. A single false from any plug-in blocks it in
            // Host.getAbilityOfPluginsToConvertToRelay.
            return true;
        }

        /**
         * True when, in combined mode, the module runs on the other side of the computer (the
         * appliance or the in-guest agent) and this side shows it as such; the summary is then set
         * here.
         */
        protected boolean isDisabledInCombinedMode(Host configurationHost, Host host, ModuleCode module, AssetPath featureIcon, TNSession session)
            throws SQLException
        {
            // Neither an in-guest record (no parent) nor a machine that can have one, so combined
            // mode cannot apply.
            if (host.getParentHostID() == null && !host.mayHaveChildren())
            {
                return false;
            }
            // Reads the child from the database at most once per Host instance, then reuses the
            // cache.
            Host childHost = host.getCachedChildHost(session);
            // Only the machine side hands the module over. An in-guest record fails
            // mayHaveChildren and falls through to false. The child must be activated and its
            // cached capability map must say the module should run (can run and licensed).
            if (host.mayHaveChildren() && childHost != null && childHost.isAgentActivated() && childHost.getCapabilityMapCached(session).should(module))
            {
                // The in-guest agent runs the module; the appliance side shows nothing of its own.
                host.setSummaryState(module, PlatformResources.NOT_SUPPORTED.getString(session), Light.NONE, false, null, session);
                // The summary has already been set to "not supported" with no light, so the
                // caller's plug-in must not set it again.
                return true;
            }
            return false;
        }
    }

    /** The registered plug-ins, by namespace. */
    private static final ThingsByNamespace<HostPlugin> hostPlugins = new ThingsByNamespace<HostPlugin>();

    /** The namespace of each registered plug-in. */
    private static final Map<HostPlugin, Namespace> hostPluginNamespaces = new ConcurrentHashMap<HostPlugin, Namespace>();

    /**
     * populatePluginAgentType consults these in registration order. The first provider that claims
     * the computer wins.
     */
    private static final ThingsByNamespace<AbstractAgentTypeProvider> agentTypeProviders = new ThingsByNamespace<AbstractAgentTypeProvider>();

    /**
     * save notifies these when the group of an already stored computer really changed.
     */
    private static final ThingsByNamespace<HostGroupChangeListener> hostGroupChangeListeners = new ThingsByNamespace<HostGroupChangeListener>();

    /**
     * save notifies these when the policy of an already stored computer really changed.
     */
    private static final ThingsByNamespace<SecurityProfileChangeListener> securityProfileChangeListeners = new ThingsByNamespace<SecurityProfileChangeListener>();

    // Summary fields, filled by populateSummaryFields and its relatives.
    private transient String summaryDescription = "";
    private transient String summaryHostGroup = "";
    private transient String summarySecurityProfile = "";
    private transient String summarySecurityProfileTooltip = "";
    private transient boolean summarySecurityProfileBold = false;
    private transient String summaryRelayGroup = "";
    private transient String summaryUpdateSource = "";
    private transient String summaryHostAssetImportance = "";
    private transient String summaryHostStatus = "";
    /**
     * Lights start grey, so a computer whose summary was never populated looks "off" rather than
     * blank.
     */
    private transient Light summaryHostLight = Light.GREY;
    private transient String summaryMergedHostStatus = "";
    private transient Light summaryMergedHostLight = Light.GREY;
    private transient String summaryMergedTasks = "";
    private transient String summaryAgentVersion = "";
    private transient String summaryMergedAgentVersion = "";
    private transient String summaryAgentReportedHostType = "";
    private transient String summaryShortAgentReportedHostType = "";
    private transient String summarySoftwareStatus = "";
    private transient String summaryPatternStatus = "";
    private transient String summaryPatternStatusDate = "";
    private transient Light summaryPatternLight = Light.GREY;
    private transient String summaryMergedESXName = "";
    private transient String summaryDirectoryID = "";
    private transient String summaryCloudInstanceMetadata = "";
    private transient String summaryGCPNetworkTags = "";
    private transient String summaryUserName = "";
    private transient String summaryAgentUpgradeScheduleName = "";
    private transient String summaryAgentUpgradeToVersion = "";
    /**
     * Empty MultiDates, so the Long getters return 0 and the text getters return "" before
     * population.
     */
    private transient MultiDate summaryMergedLastAgentCommunication = new MultiDate();
    private transient MultiDate summaryMergedLastSuccessfulUpdate = new MultiDate();
    private transient MultiDate summaryLastModified = new MultiDate();
    private transient MultiDate summaryMergedLastDetectionEngineExecution = new MultiDate();
    /**
     * populateSummaryFields replaces these with fresh lists, and the getters return the lists
     * themselves.
     */
    private transient List<ActiveHostError> summaryActiveHostErrors = new ArrayList<ActiveHostError>();
    private transient List<HostTask> summaryActiveHostTasks = new ArrayList<HostTask>();

    // Caches of related objects for this instance.
    private transient Host cachedChildHost;
    /**
     * The separate loaded flags let a lookup that found nothing be cached too. The field alone
     * cannot tell "no child" from "not read yet".
     */
    private transient boolean childHostLoaded = false;
    private transient Host cachedParentHost;
    private transient boolean parentHostLoaded = false;
    private transient Host cachedDsva;
    private transient boolean dsvaLoaded = false;
    /**
     * setAgentCapabilities clears this, so the next getCapabilityMapCached rebuilds it from the
     * new bits.
     */
    private transient CapabilityMap cachedCapabilityMap;
    /**
     * setAgentReportedVersion clears this.
     */
    private transient AgentVersion cachedAgentVersion;
    /**
     * Only populatePluginAgentType sets this. getIconAssetPath prefers its icon.
     */
    private transient AbstractAgentTypeProvider pluginAgentType;
    /**
     * Set by loaded, or by save for a computer that was created rather than read. triggerHeartbeat
     * does nothing while it is null.
     */
    private transient TenantInfo tenantInfo;

    /** The group and policy the computer had when loaded, to tell the change listeners. */
    private transient Integer loadedHostGroupID;
    /**
     * The "known" flags record whether the column was part of the loaded properties. A partial
     * load that skipped it must not fire a listener on save.
     */
    private transient boolean loadedHostGroupKnown = false;
    private transient Integer loadedSecurityProfileID;
    private transient boolean loadedSecurityProfileKnown = false;


    /**
     * A single static table shared by all instances, built by the static block below.
     */
    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the shared static table, which affects every Host, not only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Column order follows the constants. CERTIFICATE is marked not exportable, and
        // RELAYLISTID carries a foreign key to the relay list table with NO_ACTION.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            HOSTID_COLUMN,
            new SchemaColumn(HOSTNAME, Types.VARCHAR, "", false, 254).naming(),
            new SchemaColumn(DISPLAYNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(HOSTGROUPID, Types.INTEGER, null, true),
            new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true),
            new SchemaColumn(HOSTASSETIMPORTANCEID, Types.INTEGER, null, true),
            new SchemaColumn(RELAYLISTID, Types.INTEGER, null, true).foreignKey(RelayList.TABLE_NAME, RELAYLISTID, SchemaColumn.NO_ACTION),
            new SchemaColumn(PLATFORM, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AGENTREPORTEDHOSTTYPE, Types.VARCHAR, "", false, 1000),
            AGENTTYPE_COLUMN,
            new SchemaColumn(AGENTREPORTEDVERSION, Types.VARCHAR, "", false, 64),
            new SchemaColumn(AGENTGUID, Types.VARCHAR, "", false, 64),
            new SchemaColumn(HOSTGUID, Types.VARCHAR, "", false, 64),
            AGENTSTATECODE_COLUMN,
            STATECODE_COLUMN,
            new SchemaColumn(AGENTCAPABILITIES, Types.INTEGER, null, true),
            new SchemaColumn(CERTIFICATE, Types.LONGVARCHAR, null, true, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(AGENTFINGERPRINT, Types.VARCHAR, "", false, 254),
            new SchemaColumn(LASTSUCCESSFULUPDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(LASTUPDATEATTEMPT, Types.TIMESTAMP, null, true),
            new SchemaColumn(LASTMODIFIED, Types.TIMESTAMP, null, true),
            new SchemaColumn(CREATED, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(REQUIRESUPDATE, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(REQUIRESUPGRADE, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(REQUIRESLOGFETCH, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(AUTOREQUIRESUPDATE, Types.INTEGER, Integer.valueOf(-1), false),
            new SchemaColumn(LOCKED, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(ALLOWDSMTOAGENTCOMMS, Types.BOOLEAN, Boolean.TRUE, false),
            new SchemaColumn(HIDDEN, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(MARKEDFORTERMINATION, Types.BOOLEAN, Boolean.FALSE, false),
            VIRTUALTYPE_COLUMN,
            new SchemaColumn(VIRTUALID, Types.INTEGER, PersistentObject.integer0, true),
            new SchemaColumn(VIRTUALNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VIRTUALUUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VIRTUALPOWERSTATE, Types.INTEGER, Integer.valueOf(0), true),
            new SchemaColumn(VIRTUALHOSTTYPE, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(VCENTERUUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VIRTUALAPPLIANCEID, Types.INTEGER, null, true),
            new SchemaColumn(PARENTHOSTID, Types.INTEGER, null, true),
            new SchemaColumn(REGISTEREDWITHNSX, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(NSXSECURITYGROUPS, Types.VARCHAR, "", false, 2000),
            new SchemaColumn(ESXVERSION, Types.VARCHAR, "", false, 64),
            new SchemaColumn(DIRECTORYDN, Types.VARCHAR, "", false, 2000),
            new SchemaColumn(DIRECTORYUNIQUEID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DIRECTORYSYNCSTATE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(CLOUDOBJECTTYPE, Types.INTEGER, PersistentObject.integer0, true),
            new SchemaColumn(CLOUDINSTANCEID, Types.INTEGER, null, true),
            new SchemaColumn(CLOUDEXTERNALID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(EXTERNALID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(CANDIDATECLOUDPROVIDER, Types.INTEGER, null, true),
            new SchemaColumn(AGENTREPORTEDAMAZONACCOUNTID, Types.VARCHAR, "", false, 64),
            new SchemaColumn(AGENTREPORTEDAMAZONDIRECTORYID, Types.VARCHAR, "", false, 64),
            new SchemaColumn(AGENTREPORTEDAMAZONINSTANCEID, Types.VARCHAR, "", false, 64),
            new SchemaColumn(AGENTREPORTEDAMAZONREGION, Types.VARCHAR, "", false, 64),
            new SchemaColumn(AGENTREPORTEDAMAZONUSERID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DEPLOYMENTMODEL, Types.VARCHAR, "", false, 64),
            new SchemaColumn(COMPONENTVERSIONSTATUS, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(COMPONENTVERSIONSTATUSDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(COMPONENTUPDATESTATE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(UPGRADESTATECODE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(UPGRADESCHEDULEID, Types.INTEGER, null, true),
            new SchemaColumn(SCHEDULEID, Types.INTEGER, null, true),
            new SchemaColumn(DETECTIONENGINESTATE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(LASTDETECTIONENGINEEXECUTION, Types.TIMESTAMP, null, true),
            new SchemaColumn(LASTAGENTEVENTID, Types.BIGINT, null, true),
            new SchemaColumn(JSONEVENTTOKEN, Types.VARCHAR, "", false, 2000),
            new SchemaColumn(CURRENTLYINSTALLINGEXTENSIONS, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(DOCKERRUNNING, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(PORTSCANSTATE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(HOSTLEVELCONFIGURATION, Types.BOOLEAN, Boolean.FALSE, false) });
    }

    public Host()
    {
        // Resource key for this object's friendly name in messages. The persistence base class
        // holds the field.
        this.friendlyNameResourceKey = "all.databaseObjectNames.host";
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public String getHostname()
    {
        return getPropertyAsString(HOSTNAME);
    }

    public void setHostname(String hostname)
    {
        setProperty(HOSTNAME, hostname);
    }

    public String getDisplayname()
    {
        return getPropertyAsString(DISPLAYNAME);
    }

    public void setDisplayname(String displayName)
    {
        setProperty(DISPLAYNAME, displayName);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    public Integer getHostAssetImportanceID()
    {
        return getPropertyAsInteger(HOSTASSETIMPORTANCEID);
    }

    public void setHostAssetImportanceID(Integer hostAssetImportanceID)
    {
        setProperty(HOSTASSETIMPORTANCEID, hostAssetImportanceID);
    }

    public Integer getRelayListID()
    {
        return getPropertyAsInteger(RELAYLISTID);
    }

    public void setRelayListID(Integer relayListID)
    {
        setProperty(RELAYLISTID, relayListID);
    }

    public String getPlatform()
    {
        return getPropertyAsString(PLATFORM);
    }

    public void setPlatform(String platform)
    {
        setProperty(PLATFORM, platform);
    }

    public String getAgentReportedHostType()
    {
        return getPropertyAsString(AGENTREPORTEDHOSTTYPE);
    }

    public void setAgentReportedHostType(String agentReportedHostType)
    {
        setProperty(AGENTREPORTEDHOSTTYPE, agentReportedHostType);
    }

    public int getAgentType()
    {
        Integer value = getPropertyAsInteger(AGENTTYPE);
        // Not loaded reads as 0 (AGENTTYPE_AGENT), not -1.
        return value == null ? 0 : value.intValue();
    }

    public void setAgentType(int agentType)
    {
        setProperty(AGENTTYPE, agentType);
    }

    public String getAgentGUID()
    {
        return getPropertyAsString(AGENTGUID);
    }

    public void setAgentGUID(String agentGUID)
    {
        setProperty(AGENTGUID, agentGUID);
    }

    public String getHostGUID()
    {
        return getPropertyAsString(HOSTGUID);
    }

    public void setHostGUID(String hostGUID)
    {
        setProperty(HOSTGUID, hostGUID);
    }

    public int getAgentStateCode()
    {
        Integer value = getPropertyAsInteger(AGENTSTATECODE);
        // Not loaded reads as 0, unlike the schema default of 100 for new rows.
        return value == null ? 0 : value.intValue();
    }

    public void setAgentStateCode(int agentStateCode)
    {
        setProperty(AGENTSTATECODE, agentStateCode);
    }

    public int getStateCode()
    {
        Integer value = getPropertyAsInteger(STATECODE);
        // Not loaded reads as 0, the normal state.
        return value == null ? 0 : value.intValue();
    }

    public void setStateCode(int stateCode)
    {
        setProperty(STATECODE, stateCode);
    }

    public String getCertificate()
    {
        return getPropertyAsString(CERTIFICATE);
    }

    public void setCertificate(String certificate)
    {
        setProperty(CERTIFICATE, certificate);
    }

    public String getAgentFingerprint()
    {
        return getPropertyAsString(AGENTFINGERPRINT);
    }

    public void setAgentFingerprint(String agentFingerprint)
    {
        setProperty(AGENTFINGERPRINT, agentFingerprint);
    }

    public Date getLastSuccessfulUpdate()
    {
        return getPropertyAsDate(LASTSUCCESSFULUPDATE);
    }

    public void setLastSuccessfulUpdate(Date lastSuccessfulUpdate)
    {
        setProperty(LASTSUCCESSFULUPDATE, lastSuccessfulUpdate);
    }

    public Date getLastUpdateAttempt()
    {
        return getPropertyAsDate(LASTUPDATEATTEMPT);
    }

    public void setLastUpdateAttempt(Date lastUpdateAttempt)
    {
        setProperty(LASTUPDATEATTEMPT, lastUpdateAttempt);
    }

    public Date getLastModified()
    {
        return getPropertyAsDate(LASTMODIFIED);
    }

    public void setLastModified(Date lastModified)
    {
        setProperty(LASTMODIFIED, lastModified);
    }

    public Date getCreated()
    {
        return getPropertyAsDate(CREATED);
    }

    public void setCreated(Date created)
    {
        setProperty(CREATED, created);
    }

    public boolean getRequiresUpdate()
    {
        Boolean value = getPropertyAsBoolean(REQUIRESUPDATE);
        // Not loaded or null reads as false. The other boolean getters follow the same rule.
        return value != null && value.booleanValue();
    }

    public void setRequiresUpdate(boolean requiresUpdate)
    {
        setProperty(REQUIRESUPDATE, requiresUpdate);
    }

    public boolean getRequiresUpgrade()
    {
        Boolean value = getPropertyAsBoolean(REQUIRESUPGRADE);
        return value != null && value.booleanValue();
    }

    public void setRequiresUpgrade(boolean requiresUpgrade)
    {
        setProperty(REQUIRESUPGRADE, requiresUpgrade);
    }

    public boolean getRequiresLogFetch()
    {
        Boolean value = getPropertyAsBoolean(REQUIRESLOGFETCH);
        return value != null && value.booleanValue();
    }

    public void setRequiresLogFetch(boolean requiresLogFetch)
    {
        setProperty(REQUIRESLOGFETCH, requiresLogFetch);
    }

    public int getAutoRequiresUpdate()
    {
        Integer value = getPropertyAsInteger(AUTOREQUIRESUPDATE);
        // Not loaded reads as 0, while new rows get -1 from the schema.
        return value == null ? 0 : value.intValue();
    }

    public void setAutoRequiresUpdate(int autoRequiresUpdate)
    {
        setProperty(AUTOREQUIRESUPDATE, autoRequiresUpdate);
    }

    public boolean getLocked()
    {
        Boolean value = getPropertyAsBoolean(LOCKED);
        return value != null && value.booleanValue();
    }

    public void setLocked(boolean locked)
    {
        setProperty(LOCKED, locked);
    }

    public boolean getAllowDSMToAgentComms()
    {
        Boolean value = getPropertyAsBoolean(ALLOWDSMTOAGENTCOMMS);
        // Not loaded reads as false, although new rows default to TRUE in the schema.
        // canCheckStatus, canGetEventsNow and canCommunicateWithAgent then deny contact.
        return value != null && value.booleanValue();
    }

    public void setAllowDSMToAgentComms(boolean allowDSMToAgentComms)
    {
        setProperty(ALLOWDSMTOAGENTCOMMS, allowDSMToAgentComms);
    }

    public boolean isHidden()
    {
        Boolean value = getPropertyAsBoolean(HIDDEN);
        return value != null && value.booleanValue();
    }

    public void setHidden(boolean hidden)
    {
        setProperty(HIDDEN, hidden);
    }

    public boolean isMarkedForTermination()
    {
        Boolean value = getPropertyAsBoolean(MARKEDFORTERMINATION);
        return value != null && value.booleanValue();
    }

    public void setMarkedForTermination(boolean markedForTermination)
    {
        setProperty(MARKEDFORTERMINATION, markedForTermination);
    }

    public Integer getVirtualID()
    {
        // May be null or 0. isVirtualHost and isVirtualMachineWithAMOnlyNSXLicense treat both as
        // "no vCenter record".
        return getPropertyAsInteger(VIRTUALID);
    }

    public void setVirtualID(Integer virtualID)
    {
        setProperty(VIRTUALID, virtualID);
    }

    public String getVirtualName()
    {
        return getPropertyAsString(VIRTUALNAME);
    }

    public void setVirtualName(String virtualName)
    {
        setProperty(VIRTUALNAME, virtualName);
    }

    public String getVirtualUuid()
    {
        return getPropertyAsString(VIRTUALUUID);
    }

    public void setVirtualUuid(String virtualUuid)
    {
        setProperty(VIRTUALUUID, virtualUuid);
    }

    public String getVirtualHostType()
    {
        return getPropertyAsString(VIRTUALHOSTTYPE);
    }

    public void setVirtualHostType(String virtualHostType)
    {
        setProperty(VIRTUALHOSTTYPE, virtualHostType);
    }

    public String getVCenterUuid()
    {
        return getPropertyAsString(VCENTERUUID);
    }

    public void setVCenterUuid(String vCenterUuid)
    {
        setProperty(VCENTERUUID, vCenterUuid);
    }

    public Integer getVirtualApplianceID()
    {
        return getPropertyAsInteger(VIRTUALAPPLIANCEID);
    }

    public void setVirtualApplianceID(Integer virtualApplianceID)
    {
        setProperty(VIRTUALAPPLIANCEID, virtualApplianceID);
    }

    public Integer getParentHostID()
    {
        // Null for top-level computers. isDisabledInCombinedMode and userCanEditHostGroup read it.
        return getPropertyAsInteger(PARENTHOSTID);
    }

    public void setParentHostID(Integer parentHostID)
    {
        setProperty(PARENTHOSTID, parentHostID);
    }

    public boolean getRegisteredWithNSX()
    {
        Boolean value = getPropertyAsBoolean(REGISTEREDWITHNSX);
        return value != null && value.booleanValue();
    }

    public void setRegisteredWithNSX(boolean registeredWithNSX)
    {
        setProperty(REGISTEREDWITHNSX, registeredWithNSX);
    }

    public String getNSXSecurityGroups()
    {
        return getPropertyAsString(NSXSECURITYGROUPS);
    }

    public void setNSXSecurityGroups(String nSXSecurityGroups)
    {
        setProperty(NSXSECURITYGROUPS, nSXSecurityGroups);
    }

    public String getDirectoryDN()
    {
        return getPropertyAsString(DIRECTORYDN);
    }

    public void setDirectoryDN(String directoryDN)
    {
        setProperty(DIRECTORYDN, directoryDN);
    }

    public String getDirectoryUniqueID()
    {
        return getPropertyAsString(DIRECTORYUNIQUEID);
    }

    public void setDirectoryUniqueID(String directoryUniqueID)
    {
        setProperty(DIRECTORYUNIQUEID, directoryUniqueID);
    }

    public int getDirectorySyncState()
    {
        Integer value = getPropertyAsInteger(DIRECTORYSYNCSTATE);
        // 0 when not loaded or not synchronized. 1 and 2 are the DIRECTORY_SYNC_* states.
        return value == null ? 0 : value.intValue();
    }

    public void setDirectorySyncState(int directorySyncState)
    {
        setProperty(DIRECTORYSYNCSTATE, directorySyncState);
    }

    public Integer getCloudObjectType()
    {
        return getPropertyAsInteger(CLOUDOBJECTTYPE);
    }

    public void setCloudObjectType(Integer cloudObjectType)
    {
        setProperty(CLOUDOBJECTTYPE, cloudObjectType);
    }

    public Integer getCloudObjectRecordID()
    {
        // Backed by the CloudInstanceID column. isCloudObject treats any non-null value as
        // cloud-managed.
        return getPropertyAsInteger(CLOUDINSTANCEID);
    }

    public void setCloudObjectRecordID(Integer cloudInstanceID)
    {
        setProperty(CLOUDINSTANCEID, cloudInstanceID);
    }

    public String getCloudExternalID()
    {
        return getPropertyAsString(CLOUDEXTERNALID);
    }

    public void setCloudExternalID(String cloudExternalID)
    {
        setProperty(CLOUDEXTERNALID, cloudExternalID);
    }

    public String getExternalID()
    {
        return getPropertyAsString(EXTERNALID);
    }

    public void setExternalID(String externalID)
    {
        setProperty(EXTERNALID, externalID);
    }

    public Integer getCandidateCloudProvider()
    {
        return getPropertyAsInteger(CANDIDATECLOUDPROVIDER);
    }

    public void setCandidateCloudProvider(Integer candidateCloudProvider)
    {
        setProperty(CANDIDATECLOUDPROVIDER, candidateCloudProvider);
    }

    public String getAgentReportedAmazonAccountId()
    {
        return getPropertyAsString(AGENTREPORTEDAMAZONACCOUNTID);
    }

    public void setAgentReportedAmazonAccountId(String agentReportedAmazonAccountId)
    {
        setProperty(AGENTREPORTEDAMAZONACCOUNTID, agentReportedAmazonAccountId);
    }

    public String getAgentReportedAmazonDirectoryId()
    {
        return getPropertyAsString(AGENTREPORTEDAMAZONDIRECTORYID);
    }

    public void setAgentReportedAmazonDirectoryId(String agentReportedAmazonDirectoryId)
    {
        setProperty(AGENTREPORTEDAMAZONDIRECTORYID, agentReportedAmazonDirectoryId);
    }

    public String getAgentReportedAmazonInstanceId()
    {
        return getPropertyAsString(AGENTREPORTEDAMAZONINSTANCEID);
    }

    public void setAgentReportedAmazonInstanceId(String agentReportedAmazonInstanceId)
    {
        setProperty(AGENTREPORTEDAMAZONINSTANCEID, agentReportedAmazonInstanceId);
    }

    public String getAgentReportedAmazonRegion()
    {
        return getPropertyAsString(AGENTREPORTEDAMAZONREGION);
    }

    public void setAgentReportedAmazonRegion(String agentReportedAmazonRegion)
    {
        setProperty(AGENTREPORTEDAMAZONREGION, agentReportedAmazonRegion);
    }

    public String getAgentReportedAmazonUserId()
    {
        return getPropertyAsString(AGENTREPORTEDAMAZONUSERID);
    }

    public void setAgentReportedAmazonUserId(String agentReportedAmazonUserId)
    {
        setProperty(AGENTREPORTEDAMAZONUSERID, agentReportedAmazonUserId);
    }

    public String getDeploymentModel()
    {
        return getPropertyAsString(DEPLOYMENTMODEL);
    }

    public void setDeploymentModel(String deploymentModel)
    {
        setProperty(DEPLOYMENTMODEL, deploymentModel);
    }

    public int getComponentVersionStatus()
    {
        Integer value = getPropertyAsInteger(COMPONENTVERSIONSTATUS);
        return value == null ? 0 : value.intValue();
    }

    public void setComponentVersionStatus(int componentVersionStatus)
    {
        setProperty(COMPONENTVERSIONSTATUS, componentVersionStatus);
    }

    public Date getComponentVersionStatusDate()
    {
        return getPropertyAsDate(COMPONENTVERSIONSTATUSDATE);
    }

    public void setComponentVersionStatusDate(Date componentVersionStatusDate)
    {
        setProperty(COMPONENTVERSIONSTATUSDATE, componentVersionStatusDate);
    }

    public int getComponentUpdateState()
    {
        Integer value = getPropertyAsInteger(COMPONENTUPDATESTATE);
        return value == null ? 0 : value.intValue();
    }

    public void setComponentUpdateState(int componentUpdateState)
    {
        setProperty(COMPONENTUPDATESTATE, componentUpdateState);
    }

    public int getUpgradeStateCode()
    {
        Integer value = getPropertyAsInteger(UPGRADESTATECODE);
        // 0 when not loaded, which fromStateCode maps to NEUTRAL.
        return value == null ? 0 : value.intValue();
    }

    public void setUpgradeStateCode(int upgradeStateCode)
    {
        setProperty(UPGRADESTATECODE, upgradeStateCode);
    }

    public Integer getUpgradeScheduleID()
    {
        return getPropertyAsInteger(UPGRADESCHEDULEID);
    }

    public void setUpgradeScheduleID(Integer upgradeScheduleID)
    {
        setProperty(UPGRADESCHEDULEID, upgradeScheduleID);
    }

    public int getDetectionEngineState()
    {
        Integer value = getPropertyAsInteger(DETECTIONENGINESTATE);
        // 0 (DETECTION_ENGINE_IDLE) when not loaded.
        return value == null ? 0 : value.intValue();
    }

    public void setDetectionEngineState(int detectionEngineState)
    {
        setProperty(DETECTIONENGINESTATE, detectionEngineState);
    }

    public Date getLastDetectionEngineExecution()
    {
        return getPropertyAsDate(LASTDETECTIONENGINEEXECUTION);
    }

    public void setLastDetectionEngineExecution(Date lastDetectionEngineExecution)
    {
        setProperty(LASTDETECTIONENGINEEXECUTION, lastDetectionEngineExecution);
    }

    public Long getLastAgentEventID()
    {
        // A Long, matching the BIGINT column. Null when no event ID was stored.
        return getPropertyAsLong(LASTAGENTEVENTID);
    }

    public void setLastAgentEventID(Long lastAgentEventID)
    {
        setProperty(LASTAGENTEVENTID, lastAgentEventID);
    }

    public String getJsonEventToken()
    {
        return getPropertyAsString(JSONEVENTTOKEN);
    }

    public void setJsonEventToken(String jsonEventToken)
    {
        setProperty(JSONEVENTTOKEN, jsonEventToken);
    }

    public String getCurrentlyInstallingExtensions()
    {
        return getPropertyAsString(CURRENTLYINSTALLINGEXTENSIONS);
    }

    public void setCurrentlyInstallingExtensions(String currentlyInstallingExtensions)
    {
        setProperty(CURRENTLYINSTALLINGEXTENSIONS, currentlyInstallingExtensions);
    }

    public boolean isDockerRunning()
    {
        Boolean value = getPropertyAsBoolean(DOCKERRUNNING);
        return value != null && value.booleanValue();
    }

    public void setDockerRunning(boolean dockerRunning)
    {
        setProperty(DOCKERRUNNING, dockerRunning);
    }

    public int getPortScanState()
    {
        Integer value = getPropertyAsInteger(PORTSCANSTATE);
        // Only PORT_SCAN_PENDING (1) changes behaviour here, in canPortScan and canCancelPortScan.
        return value == null ? 0 : value.intValue();
    }

    public void setPortScanState(int portScanState)
    {
        setProperty(PORTSCANSTATE, portScanState);
    }


    /**
     * True when the computer has configuration of its own (settings, rule assignments or
     * overrides), as autoSetHostLevelConfiguration last found; the lists show its policy in bold.
     */
    public boolean getHostLevelConfiguration()
    {
        Boolean value = getPropertyAsBoolean(HOSTLEVELCONFIGURATION);
        return value != null && value.booleanValue();
    }

    public void setHostLevelConfiguration(boolean hostLevelConfiguration)
    {
        setProperty(HOSTLEVELCONFIGURATION, hostLevelConfiguration);
    }

    // ------------------------------------------------------------------------------------------
    // Registries
    // ------------------------------------------------------------------------------------------

    public static void registerHostPlugin(Namespace namespace, HostPlugin plugin)
    {
        // Adds the plug-in, keeps its namespace for populateSummaryFields, and maps each module of
        // that namespace to it. The modules' summary properties are then stored under the
        // plug-in's namespace.
        hostPlugins.addTo(namespace, plugin);
        hostPluginNamespaces.put(plugin, namespace);
        registerModuleNamespaces(namespace);
    }

    public static void deregisterHostPlugin(Namespace namespace)
    {
        // Each plug-in's namespace entry is removed before the plug-ins themselves, because this
        // list comes from the registry cleared next.
        for (HostPlugin plugin : hostPlugins.getAllFrom(namespace))
        {
            hostPluginNamespaces.remove(plugin);
        }
        hostPlugins.removeAllFrom(namespace);
        // Module entries pointing at this namespace go too. Those modules then fall back to their
        // own string form as namespace in getModuleNamespaceString.
        deregisterModuleNamespaces(namespace);
    }

    /**
     * The registered plug-ins, core first.
     */
    public static List<HostPlugin> getHostPlugins()
    {
        return hostPlugins.getAll();
    }

    static Namespace getHostPluginNamespace(HostPlugin plugin)
    {
        return hostPluginNamespaces.get(plugin);
    }

    private static void registerModuleNamespaces(Namespace namespace)
    {
        // Each module ModuleCode lists for the namespace is mapped to it, overwriting any earlier
        // mapping of the same module.
        for (ModuleCode module : ModuleCode.getAllFrom(namespace))
        {
            registerModuleNamespace(module, namespace);
        }
    }

    public static void registerAgentTypeProvider(Namespace namespace, AbstractAgentTypeProvider provider)
    {
        agentTypeProviders.addTo(namespace, provider);
    }

    public static void deregisterAgentTypeProviders(Namespace namespace)
    {
        agentTypeProviders.removeAllFrom(namespace);
    }

    public static void registerHostGroupChangeListener(Namespace namespace, HostGroupChangeListener listener)
    {
        hostGroupChangeListeners.addTo(namespace, listener);
    }

    public static void deregisterHostGroupChangeListeners(Namespace namespace)
    {
        hostGroupChangeListeners.removeAllFrom(namespace);
    }

    public static void registerSecurityProfileChangeListener(Namespace namespace, SecurityProfileChangeListener listener)
    {
        securityProfileChangeListeners.addTo(namespace, listener);
    }

    public static void deregisterSecurityProfileChangeListeners(Namespace namespace)
    {
        securityProfileChangeListeners.removeAllFrom(namespace);
    }

    // ------------------------------------------------------------------------------------------
    // Wheres
    // ------------------------------------------------------------------------------------------

    private static Where agentStateIn(String table, int... codes)
    {
        // Boxes the codes into an Integer array for the IN clause.
        Integer[] values = new Integer[codes.length];
        for (int i = 0; i < codes.length; i++)
        {
            values[i] = Integer.valueOf(codes[i]);
        }
        // For example, agentStateIn("hosts", 1, 2) selects rows whose hosts.AgentStateCode is 1 or
        // 2.
        return new Where(table, AGENTSTATECODE, Where.IN, Types.INTEGER, values);
    }

    private static Where activated()
    {
        // The same four states the isAgentActivated comment names, so the SQL filters and the
        // in-memory check describe the same set.
        return agentStateIn(TABLE_NAME, AgentStates.MANAGED_ONLINE_STATE.getCode(), AgentStates.ACTIVATING_STATE.getCode(),
            AgentStates.UPDATING_STATE.getCode(), AgentStates.OFFLINE_STATE.getCode());
    }

    private static Where virtualTypeIs(int virtualType)
    {
        return new Where(TABLE_NAME, VIRTUALTYPE, Where.EQUAL, Types.INTEGER, Integer.valueOf(virtualType));
    }

    private static Where notVirtualType(int... virtualTypes)
    {
        Integer[] values = new Integer[virtualTypes.length];
        for (int i = 0; i < virtualTypes.length; i++)
        {
            values[i] = Integer.valueOf(virtualTypes[i]);
        }
        // The IS_NULL branch is needed because SQL's NOT IN never matches a null VirtualType.
        // Without it, rows with no type would silently drop out.
        return new Where(TABLE_NAME, VIRTUALTYPE, Where.IS_NULL).or(new Where(TABLE_NAME, VIRTUALTYPE, Where.NOT_IN, Types.INTEGER, values));
    }

    /**
     * Computers whose own agent is activated (not the appliance records: virtual machines protected
     * by an appliance, ESXi servers, appliances).
     */
    public static Where generateAgentActivatedWhere()
    {
        // Excludes types 1, 2 and 3. In-guest agents (4) and plain computers (0 or null) remain.
        return activated().and(notVirtualType(VIRTUAL_TYPE_VM, VIRTUAL_TYPE_ESX, VIRTUAL_TYPE_DSVA));
    }

    /**
     * Computers with an activated agent of any kind (agents and appliance protection).
     */
    public static Where generateAnyAgentActivatedWhere()
    {
        // Only ESXi servers are excluded, so appliance-protected machines (1) count as activated
        // too.
        return activated().and(notVirtualType(VIRTUAL_TYPE_ESX));
    }

    /**
     * Computers with an activated agent that are not the in-guest agents of protected virtual
     * machines.
     */
    public static Where generateNotVirtualAgentActivatedWhere()
    {
        // Also drops 4. What remains are computers with their own activated agent that are not
        // in-guest records.
        return generateAgentActivatedWhere().and(notVirtualType(VIRTUAL_TYPE_VIRTUAL_AGENT));
    }

    /**
     * Virtual machines whose appliance protection is activated.
     */
    public static Where generateApplianceActivatedWhere()
    {
        // Machines (type 1) whose appliance protection is in one of the activated states.
        return activated().and(virtualTypeIs(VIRTUAL_TYPE_VM));
    }

    /**
     * Activated appliances.
     */
    public static Where generateActivatedApplianceWhere()
    {
        // Either appliance marker matches, as in isDSVA. The OR is nested inside the AND, so the
        // activation test applies to both branches.
        return activated().and(virtualTypeIs(VIRTUAL_TYPE_DSVA).or(new Where(TABLE_NAME, AGENTTYPE, Where.EQUAL, Types.INTEGER,
            Integer.valueOf(AGENTTYPE_APPLIANCE))));
    }

    /**
     * True for the virtual types of computers protected by an appliance.
     */
    public static boolean isDSVABasedType(int virtualType)
    {
        // Machines (1) and the in-guest agent variants (4, 5, 6). ESXi (2) and appliances (3) are
        // not included.
        return virtualType == VIRTUAL_TYPE_VM || virtualType == VIRTUAL_TYPE_VIRTUAL_AGENT || virtualType == VIRTUAL_TYPE_VIRTUAL_AGENT_VCLOUD
            || virtualType == VIRTUAL_TYPE_VIRTUAL_AGENT_REMOTELY;
    }

    /**
     * The agent version of a version text ("10.0.0.1234"); null for an empty or unreadable text.
     */
    public static AgentVersion getAgentVersion(String version)
    {
        // Blank or whitespace-only text gives null rather than a parse attempt.
        if (version == null || version.trim().length() == 0)
        {
            return null;
        }
        try
        {
            // Trimmed before parsing. Any RuntimeException from the AgentVersion constructor
            // becomes null, so callers only have to check for null.
            return new AgentVersion(version.trim());
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Construction and loading
    // ------------------------------------------------------------------------------------------

    /**
     * Notes what the computer was loaded as (HostPeer calls it for each computer it reads), for
     * the change listeners and for scheduling.
     */
    void loaded(TenantInfo tenantInfo)
    {
        this.tenantInfo = tenantInfo;
        // containsProperty tells whether the column was selected. If a query skipped it, the group
        // stays unknown and save fires no group listener.
        this.loadedHostGroupKnown = containsProperty(HOSTGROUPID);
        this.loadedHostGroupID = loadedHostGroupKnown ? getHostGroupID() : null;
        this.loadedSecurityProfileKnown = containsProperty(SECURITYPROFILEID);
        this.loadedSecurityProfileID = loadedSecurityProfileKnown ? getSecurityProfileID() : null;
        // Marks the loaded values as unchanged, so only setter calls made after loading show up in
        // getPropertiesModified during save.
        resetModified();
    }

    public TenantInfo getTenantInfo()
    {
        return tenantInfo;
    }

    // ------------------------------------------------------------------------------------------
    // Accessors with rules of their own
    // ------------------------------------------------------------------------------------------

    public String getName()
    {
        // The naming value used in audit events and toString.
        return getHostname();
    }

    /**
     * The display name, or the host name when the computer has none.
     */
    public String getDisplayNameOrName()
    {
        String displayName = getDisplayname();
        // An empty display name falls back to the host name, like a null one.
        return displayName == null || displayName.length() == 0 ? getHostname() : displayName;
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID)
    {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    public String getAgentReportedVersion()
    {
        String version = getPropertyAsString(AGENTREPORTEDVERSION);
        // Never null. An absent version reads as empty, and getAgentVersion turns empty into null.
        return version == null ? "" : version;
    }

    /**
     * Sets the version the agent reported and tells the plug-ins.
     */
    public void setAgentReportedVersion(String agentReportedVersion)
    {
        // Null is stored as empty, so the comparison and later reads see the same value.
        String version = agentReportedVersion == null ? "" : agentReportedVersion;
        // Compared before storing. Plug-ins hear only real changes: setting the same version twice
        // notifies once.
        boolean changed = !version.equals(getAgentReportedVersion());
        setProperty(AGENTREPORTEDVERSION, version);
        // Dropped even when unchanged, so getAgentVersionCached reparses on its next call.
        cachedAgentVersion = null;
        if (changed)
        {
            for (HostPlugin plugin : hostPlugins.getAll())
            {
                plugin.setAgentReportedVersion(this, version);
            }
        }
    }

    public Integer getAgentCapabilities()
    {
        return getPropertyAsInteger(AGENTCAPABILITIES);
    }

    public void setAgentCapabilities(Integer agentCapabilities)
    {
        setProperty(AGENTCAPABILITIES, agentCapabilities);
        // The capability map is built from these bits, so the cached one is discarded.
        cachedCapabilityMap = null;
    }

    /**
     * The agent's version; null when the agent has not reported one.
     */
    public AgentVersion getAgentVersion()
    {
        // Parses on each call. getAgentVersionCached is the form that parses once.
        return getAgentVersion(getAgentReportedVersion());
    }

    /**
     * The agent's version, read once for this instance.
     */
    public AgentVersion getAgentVersionCached()
    {
        if (cachedAgentVersion == null)
        {
            cachedAgentVersion = getAgentVersion();
            if (cachedAgentVersion == null)
            {
                // A missing or unreadable version is cached as 0.0.0.0. agentVersionAtLeastCached
                // then answers false for any higher version instead of failing on null.
                cachedAgentVersion = new AgentVersion(0, 0, 0, 0);
            }
        }
        return cachedAgentVersion;
    }

    /**
     * True when the agent's version is at least the given one (false when it reported none).
     */
    public boolean agentVersionAtLeast(AgentVersion version)
    {
        AgentVersion agentVersion = getAgentVersion();
        return agentVersion != null && agentVersion.compareTo(version) >= 0;
    }

    public boolean agentVersionAtLeastCached(AgentVersion version)
    {
        // Uses the cached version, whose fallback is 0.0.0.0.
        return getAgentVersionCached().compareTo(version) >= 0;
    }

    /**
     * The ESXi version of an ESXi server (from the version it reported); null when unknown.
     */
    public GenericVersion getEsxVersion()
    {
        String version = getPropertyAsString(ESXVERSION);
        // Blank text means no version.
        if (version == null || version.trim().length() == 0)
        {
            return null;
        }
        try
        {
            return new GenericVersion(version.trim());
        }
        catch (RuntimeException e)
        {
            // Unreadable text is reported as unknown (null) rather than thrown.
            return null;
        }
    }

    public void setEsxVersion(String esxVersion)
    {
        // Null is stored as empty, matching the column's empty default.
        setProperty(ESXVERSION, esxVersion == null ? "" : esxVersion);
    }

    /**
     * The virtual type (VIRTUAL_TYPE_*); never null: 0 (not virtual) when the column is empty.
     */
    public Integer getVirtualType()
    {
        Integer virtualType = getPropertyAsInteger(VIRTUALTYPE);
        // Never null, so the == comparisons with int constants elsewhere unbox without a
        // NullPointerException.
        return virtualType == null ? Integer.valueOf(VIRTUAL_TYPE_NONE) : virtualType;
    }

    public void setVirtualType(int virtualType)
    {
        setProperty(VIRTUALTYPE, Integer.valueOf(virtualType));
    }

    /**
     * The virtual machine's power state (POWERSTATE_*); never null: 0 (unknown) when the column is
     * empty.
     */
    public Integer getVirtualPowerState()
    {
        Integer powerState = getPropertyAsInteger(VIRTUALPOWERSTATE);
        // Never null, for the same unboxing reason. An empty column reads as POWERSTATE_UNKNOWN.
        return powerState == null ? Integer.valueOf(POWERSTATE_UNKNOWN) : powerState;
    }

    public void setVirtualPowerState(int virtualPowerState)
    {
        setProperty(VIRTUALPOWERSTATE, Integer.valueOf(virtualPowerState));
    }

    public void setVirtualID(int virtualID)
    {
        setProperty(VIRTUALID, Integer.valueOf(virtualID));
    }

    /**
     * The ID of the asset importance of the computer (HostAssetImportanceID).
     */
    public Integer getAssetImportanceID()
    {
        return getHostAssetImportanceID();
    }

    // Volatile values (HostVolatile).

    private HostVolatile getVolatile(boolean create)
    {
        // The joined HostVolatile is kept in the property map under the volatile table's name.
        // HostPeer's join or the create branch below puts it there.
        Object joined = getProperties().get(VOLATILE_PROPERTY);
        if (joined instanceof HostVolatile)
        {
            return (HostVolatile)joined;
        }
        // Readers pass false. Merely reading a date must not add an empty volatile row that save
        // would then insert.
        if (!create)
        {
            return null;
        }
        HostVolatile hostVolatile = new HostVolatile();
        // Takes the current ID. For an unsaved computer this is null, and save sets it again after
        // the hosts row is written.
        hostVolatile.setHostID(getHostID());
        getProperties().put(VOLATILE_PROPERTY, hostVolatile);
        return hostVolatile;
    }

    public Date getLastAgentCommunication()
    {
        HostVolatile hostVolatile = getVolatile(false);
        return hostVolatile == null ? null : hostVolatile.getLastAgentCommunication();
    }

    public void setLastAgentCommunication(Date lastAgentCommunication)
    {
        getVolatile(true).setLastAgentCommunication(lastAgentCommunication);
    }

    public String getLastIPUsed()
    {
        HostVolatile hostVolatile = getVolatile(false);
        String lastIPUsed = hostVolatile == null ? null : hostVolatile.getLastIPUsed();
        if (lastIPUsed == null && containsProperty(HostVolatile.LASTIPUSED))
        {
            // A query that named LastIPUsed as a property of hosts gets it here.
            lastIPUsed = getPropertyAsString(HostVolatile.LASTIPUSED);
        }
        // Never null. Missing everywhere reads as "".
        return lastIPUsed == null ? "" : lastIPUsed;
    }

    public void setLastIPUsed(String lastIPUsed)
    {
        // Null becomes empty. Setting the value creates the volatile row if needed, so the next
        // save writes it.
        getVolatile(true).setLastIPUsed(lastIPUsed == null ? "" : lastIPUsed);
    }

    /**
     * The computer's summary row (joined by HostPeer), null when it has none.
     */
    public HostSummary getHostSummary()
    {
        Object joined = getProperties().get(SUMMARY_PROPERTY);
        // Anything other than a HostSummary under that key, including nothing, gives null.
        return joined instanceof HostSummary ? (HostSummary)joined : null;
    }

    // ------------------------------------------------------------------------------------------
    // What the computer is
    // ------------------------------------------------------------------------------------------

    /**
     * True when the computer can run an agent (it is not an ESXi server).
     */
    public boolean canRunAgent()
    {
        // Only ESXi servers cannot run an agent. Every other type, appliances included, can.
        return getVirtualType() != VIRTUAL_TYPE_ESX;
    }

    /**
     * True when the agent (or the appliance protection) is activated: online, activating, updating
     * or offline.
     */
    public boolean isAgentActivated()
    {
        // Depends only on AgentStateCode, not on the virtual type.
        return AgentStates.isManaged(getAgentStateCode());
    }

    /**
     * True for a virtual machine whose appliance protection is activated.
     */
    public boolean isApplianceAgentActivated()
    {
        // Activation of the machine record itself, meaning the appliance side, not its in-guest
        // child.
        return mayHaveChildren() && isAgentActivated();
    }

    /**
     * True for a virtual machine protected by an appliance: it may have a child computer for its
     * in-guest agent.
     */
    public boolean mayHaveChildren()
    {
        // Types 1 and 5 can have an in-guest child. Type 4 is that child itself and answers false.
        return getVirtualType() == VIRTUAL_TYPE_VM || getVirtualType() == VIRTUAL_TYPE_VIRTUAL_AGENT_VCLOUD;
    }

    /**
     * True for the in-guest agent of a virtual machine protected by an appliance.
     */
    public boolean isVirtualAgent()
    {
        return getVirtualType() == VIRTUAL_TYPE_VIRTUAL_AGENT;
    }

    public boolean isDSVA()
    {
        // Either marker is enough. An agent of type 3 counts as an appliance even with virtual
        // type 0.
        return getVirtualType() == VIRTUAL_TYPE_DSVA || getAgentType() == AGENTTYPE_APPLIANCE;
    }

    public boolean isESX()
    {
        return getVirtualType() == VIRTUAL_TYPE_ESX;
    }

    public boolean isVM()
    {
        // True for in-guest types 4, 5 and 6 as well as machines (1).
        return isDSVABasedType(getVirtualType());
    }

    public boolean isVcloudVM()
    {
        return getVirtualType() == VIRTUAL_TYPE_VIRTUAL_AGENT_VCLOUD;
    }

    /**
     * True for a computer that vCenter synchronization manages.
     */
    public boolean isVirtualHost()
    {
        // Needs both a virtual type and a non-zero VirtualID. Type 1 with VirtualID 0 or null is
        // not counted.
        return getVirtualType() != VIRTUAL_TYPE_NONE && getVirtualID() != null && getVirtualID().intValue() != 0;
    }

    /**
     * True for a computer that directory synchronization manages.
     */
    public boolean isDirectoryHost()
    {
        // Either a sync state or a directory ID is enough. An entry the directory dropped (state
        // 2) still counts.
        return getDirectorySyncState() != 0 || (getDirectoryUniqueID() != null && getDirectoryUniqueID().length() > 0);
    }

    /**
     * True for a computer that cloud account synchronization manages.
     */
    public boolean isCloudObject()
    {
        // Either a cloud record ID or a non-zero cloud object type is enough.
        return getCloudObjectRecordID() != null || (getCloudObjectType() != null && getCloudObjectType().intValue() != 0);
    }

    /**
     * True for a computer that an external system (API integration) manages.
     */
    public boolean isExternal()
    {
        return getExternalID() != null && getExternalID().length() > 0;
    }

    public boolean isRelayServer()
    {
        return getAgentType() == AGENTTYPE_RELAY;
    }

    /**
     * True for the agents of the component-based (lego) packaging.
     */
    public boolean isLegoAgent()
    {
        return getAgentType() == AGENTTYPE_LEGO_AGENT || getAgentType() == AGENTTYPE_LEGO_KERNEL;
    }

    /**
     * True when the computer's policy cannot be changed here (appliance records follow their
     * virtual machine's policy).
     */
    public boolean isSecurityProfileLocked()
    {
        // ESXi servers are locked too, although their comment speaks only of appliance records.
        return isVirtualAgent() || isDSVA() || isESX();
    }

    public boolean isUpgradeInProgress()
    {
        return UpgradeState.fromStateCode(getUpgradeStateCode()).isInProgress();
    }

    public boolean isAgentUpgradeInProgress()
    {
        return isUpgradeInProgress();
    }

    /**
     * The origin the computer's events are recorded as (EventObject.ORIGIN_*).
     */
    public int getEventOrigin()
    {
        // In-guest agents (4) and non-virtual computers record as agent. Machines (1) and types 5
        // and 6 record as appliance.
        return isDSVABasedType(getVirtualType()) && getVirtualType() != VIRTUAL_TYPE_VIRTUAL_AGENT ? EventObject.ORIGIN_APPLIANCE : EventObject.ORIGIN_AGENT;
    }

    public AssetPath getIconAssetPath()
    {
        // A plug-in agent type with an icon wins. Its path is placed in the core namespace.
        if (pluginAgentType != null && pluginAgentType.getIcon() != null)
        {
            return new AssetPath(CoreNamespace.CNS, pluginAgentType.getIcon());
        }
        // Checked in this order, so a relay that is also a cloud object shows the relay icon, and
        // an ESXi server never reaches the appliance test.
        if (isESX())
        {
            return ICON_HOST_ESX;
        }
        if (isDSVA())
        {
            return ICON_HOST_APPLIANCE;
        }
        if (isRelayServer())
        {
            return ICON_HOST_RELAY;
        }
        if (isVM())
        {
            return ICON_HOST_VM;
        }
        if (isCloudObject())
        {
            return ICON_HOST_CLOUD;
        }
        return ICON_HOST;
    }

    public String getIcon()
    {
        // The path relative to its namespace, not the effective path.
        return getIconAssetPath().getPath();
    }

    /**
     * Fills getPluginAgentType: the first registered agent type provider that claims the computer.
     */
    public void populatePluginAgentType(TNSession session)
        throws SQLException
    {
        // Reset first, so a computer no provider claims ends with null rather than a previous
        // answer.
        pluginAgentType = null;
        for (AbstractAgentTypeProvider provider : agentTypeProviders.getAll())
        {
            // Each provider may query the database, and the loop stops at the first claim, so
            // registration order decides between providers.
            if (provider.isAgentTypeOf(getHostID(), session))
            {
                pluginAgentType = provider;
                return;
            }
        }
    }

    /**
     * The plug-in agent type of the computer (after populatePluginAgentType); null for none.
     */
    public AbstractAgentTypeProvider getPluginAgentType()
    {
        return pluginAgentType;
    }

    // ------------------------------------------------------------------------------------------
    // Related computers
    // ------------------------------------------------------------------------------------------

    /**
     * The in-guest agent record of a virtual machine protected by an appliance (the hidden
     * computer whose parent this is), read once; null when there is none.
     */
    public Host getCachedChildHost(TNSession session)
    {
        if (!childHostLoaded)
        {
            cachedChildHost = null;
            // Only machines with an ID can have a child. Others cache null without a query.
            if (mayHaveChildren() && getHostID() != null)
            {
                try
                {
                    // Hidden rows are included because the in-guest record is hidden. Only the
                    // first match is kept.
                    List<Host> children = HostPeer.doSelectWithHidden(new Criteria(new Where(PARENTHOSTID, getHostID())), session);
                    cachedChildHost = children.isEmpty() ? null : children.get(0);
                }
                catch (SQLException e)
                {
                    // Not cached: the next call reads again.
                    log.error("Unable to read the child computer of host " + getHostID(), e);
                    return null;
                }
            }
            // Reached after a successful read or when no read was needed. A failure returned
            // before this line.
            childHostLoaded = true;
        }
        return cachedChildHost;
    }

    public Host getCachedChildHost(ILimitedContext context)
    {
        // A cache hit opens no connection.
        if (childHostLoaded)
        {
            return cachedChildHost;
        }
        // Opens a connection only when needed and closes it through try-with-resources. Errors are
        // logged and answered as null.
        try (TNConnection connection = context.beginConnection())
        {
            return getCachedChildHost(connection);
        }
        catch (SQLException e)
        {
            log.error("Unable to read the child computer of host " + getHostID(), e);
            return null;
        }
    }

    /**
     * Caches the child computer (HostPeer does so when it loads children with their parents).
     */
    public void cacheChildHost(Host childHost)
    {
        // Caching null is meaningful here: it records that there is no child, so no query follows.
        this.cachedChildHost = childHost;
        this.childHostLoaded = true;
    }

    /**
     * Reads the child computer now, so that the can... methods know it.
     */
    public void cacheChildHostForCans(TNSession session)
        throws SQLException
    {
        // The result is discarded. Only the cached child matters.
        getCachedChildHost(session);
    }

    /**
     * The virtual machine record of an in-guest agent, read once; null when there is none.
     */
    public Host getCachedParentHost(TNSession session)
        throws SQLException
    {
        if (!parentHostLoaded)
        {
            // A null parent ID caches null without a query. An SQLException escapes before
            // parentHostLoaded is set, so the next call reads again.
            cachedParentHost = getParentHostID() == null ? null : HostPeer.retrieveByPKNoExtensions(getParentHostID(), session);
            parentHostLoaded = true;
        }
        return cachedParentHost;
    }

    /**
     * The appliance of an ESXi server, or of the server a protected virtual machine runs on, read
     * once; null when there is none.
     */
    public Host getCachedDsva(TNSession session)
        throws SQLException
    {
        if (!dsvaLoaded)
        {
            cachedDsva = null;
            // Tried in order: the computer itself, its VirtualApplianceID, then, for an ESXi
            // server, an appliance whose ParentHostID is this server.
            if (isDSVA())
            {
                cachedDsva = this;
            }
            else if (getVirtualApplianceID() != null)
            {
                cachedDsva = HostPeer.retrieveByPKNoExtensions(getVirtualApplianceID(), session);
            }
            else if (isESX() && getHostID() != null)
            {
                // Hidden rows are included in this search.
                Criteria criteria = new Criteria(new Where(PARENTHOSTID, getHostID()).and(virtualTypeIs(VIRTUAL_TYPE_DSVA)));
                List<Host> dsvas = HostPeer.doSelectWithHiddenNoExtensions(criteria, session);
                cachedDsva = dsvas.isEmpty() ? null : dsvas.get(0);
            }
            // An SQLException in either read skips this line, so the next call retries.
            dsvaLoaded = true;
        }
        return cachedDsva;
    }

    /**
     * The appliance that protects the virtual machine; an empty computer (not registered with NSX)
     * when there is none, so that the caller may ask it at once.
     */
    public Host getCachedVirtualDsva(ILimitedContext context)
        throws SQLException
    {
        if (!dsvaLoaded)
        {
            try (TNConnection connection = context.beginConnection())
            {
                // Fills the cache through the session form. The connection is closed when the
                // block ends.
                getCachedDsva(connection);
            }
        }
        // Returns a new empty Host instead of null. Its getRegisteredWithNSX reads false because
        // the property is absent.
        return cachedDsva == null ? new Host() : cachedDsva;
    }

    /**
     * True for a virtual machine protected by an appliance registered with NSX.
     */
    public boolean isNSX(ILimitedContext context)
    {
        if (isDSVA())
        {
            // An appliance answers from its own registration flag.
            return getRegisteredWithNSX();
        }
        try
        {
            // Any other computer counts only when it is of an appliance-protected type and its
            // appliance is registered.
            return isDSVABasedType(getVirtualType()) && getCachedVirtualDsva(context).getRegisteredWithNSX();
        }
        catch (SQLException e)
        {
            log.error("Unable to read the appliance of host " + getHostID(), e);
            // A read failure is logged and answered as "not NSX".
            return false;
        }
    }

    public boolean isNSX(TNSession session)
        throws SQLException
    {
        if (isDSVA())
        {
            return getRegisteredWithNSX();
        }
        if (!isDSVABasedType(getVirtualType()))
        {
            return false;
        }
        Host dsva = getCachedDsva(session);
        // Same rule as the context form, but database errors propagate to the caller.
        return dsva != null && dsva.getRegisteredWithNSX();
    }

    /**
     * True when an appliance protects the computer (for the lists).
     */
    public boolean hasAppliance(TNSession session)
    {
        // Cheap checks first. An appliance ID on the row, or activated appliance protection,
        // answers without a query.
        if (getVirtualApplianceID() != null || isApplianceAgentActivated())
        {
            return true;
        }
        try
        {
            // Otherwise only appliance-protected types look up an appliance.
            return isDSVABasedType(getVirtualType()) && getCachedDsva(session) != null;
        }
        catch (SQLException e)
        {
            log.error("Unable to read the appliance of host " + getHostID(), e);
            return false;
        }
    }

    /**
     * The appliance that protects the computer (its host ID), null when there is none.
     */
    public Integer getApplianceHostID()
    {
        return getVirtualApplianceID();
    }

    /**
     * The computer's ID and those of its child computers.
     */
    public Set<Integer> getHostIDAndChildHostsIDsAsSet(TNSession session)
        throws SQLException
    {
        // Insertion-ordered, so the computer's own ID comes first, followed by its children.
        Set<Integer> hostIDs = new LinkedHashSet<Integer>();
        hostIDs.add(getHostID());
        Criteria criteria = new Criteria(new Where(TABLE_NAME, PARENTHOSTID, Where.EQUAL, Types.INTEGER, getHostID()));
        // Asks only for the HostID column of each child.
        criteria.addPropertiesToPopulate(new String[] { HOSTID });
        for (Host child : PersistentPeer.doSelect(Host.class, criteria, session))
        {
            hostIDs.add(child.getHostID());
        }
        return hostIDs;
    }

    /**
     * True when the in-guest agent may also protect the machine next to its appliance: always for
     * a computer that no appliance protects, else while the machine is not powered off (the
     * callers check the appliance's NSX registration themselves).
     */
    public boolean isVirtualAgentEndpointCapable(Host configurationHost, ILimitedContext context)
        throws SQLException
    {
        if (!isDSVABasedType(getVirtualType()))
        {
            return true;
        }
        // Reads the power state from the configuration host when one is given, such as the machine
        // record of an in-guest agent, and from this computer otherwise.
        Host machine = configurationHost == null ? this : configurationHost;
        // Unknown (0), on and suspended all answer true. Only off answers false.
        return machine.getVirtualPowerState() != POWERSTATE_OFF;
    }

    /**
     * True when the computer is protected through an NSX-registered appliance whose NSX manager
     * offers no network features (its NSX license covers anti-malware only), so the network
     * modules cannot run through the appliance.
     */
    public boolean isVirtualMachineWithAMOnlyNSXLicense(TNSession session)
    {
        try
        {
            // Leaves early unless the computer goes through an NSX-registered appliance and has a
            // non-zero VirtualID.
            if (!isNSX(session) || getVirtualID() == null || getVirtualID().intValue() == 0)
            {
                return false;
            }
            // The vCenter record must exist and be NSX-managed.
            Virtual virtual = VirtualPeer.retrieveByPK(getVirtualID(), session);
            if (virtual == null || !virtual.isNSX())
            {
                return false;
            }
            NSXManager manager = NSXManagerPeer.retrieveByPK(virtual.getNSXManagerID(), session);
            // True only when a manager row exists and reports no network features.
            return manager != null && !manager.isNSXNetworkFeatureAvailable();
        }
        catch (SQLException e)
        {
            log.error("Unable to read the NSX manager of host " + getHostID(), e);
            // Any read failure is logged and answered as false.
            return false;
        }
    }

    /**
     * The policy of the computer, from the list when it has it, else read.
     */
    public SecurityProfile getSecurityProfile(Integer securityProfileID, TNSession session)
        throws SQLException
    {
        // Always reads the policy by primary key. A non-null argument replaces the computer's own
        // ID, and no ID at all gives null.
        Integer id = securityProfileID == null ? getSecurityProfileID() : securityProfileID;
        return id == null ? null : SecurityProfilePeer.retrieveByPK(id, session);
    }

    // ------------------------------------------------------------------------------------------
    // Capabilities and modules
    // ------------------------------------------------------------------------------------------

    /**
     * The computer's capability map, built once for this instance.
     */
    public CapabilityMap getCapabilityMapCached(TNSession session)
    {
        if (cachedCapabilityMap == null)
        {
            // Built with the session's context, so unlicensed modules are recorded.
            cachedCapabilityMap = buildCapabilityMap(session, session.getContext());
        }
        return cachedCapabilityMap;
    }

    public CapabilityMap getCapabilityMapCached(ILimitedContext context)
    {
        if (cachedCapabilityMap == null)
        {
            // Built without a session, so each plug-in's setCapabilities receives null as session.
            // Licences are still checked through the context.
            cachedCapabilityMap = buildCapabilityMap(null, context);
        }
        return cachedCapabilityMap;
    }

    private CapabilityMap buildCapabilityMap(TNSession session, ILimitedContext context)
    {
        Map<ModuleCode, Boolean> modules = new HashMap<ModuleCode, Boolean>();
        Map<CapabilityMap.IAgentCapability, Boolean> capabilities = new HashMap<CapabilityMap.IAgentCapability, Boolean>();
        // The cached version, so an unreadable version reaches the plug-ins as 0.0.0.0.
        AgentVersion agentVersion = getAgentVersionCached();
        // Flags the appliance-side types (1, 5, 6) for the plug-ins. An in-guest agent (4) is
        // built like a normal agent.
        boolean dsvaBased = isDSVABasedType(getVirtualType()) && getVirtualType() != VIRTUAL_TYPE_VIRTUAL_AGENT;
        for (HostPlugin plugin : hostPlugins.getAll())
        {
            try
            {
                // Each plug-in writes its own modules and capabilities into the shared maps. A
                // later plug-in can overwrite an earlier one's entry for the same key.
                plugin.setCapabilities(getAgentCapabilities(), agentVersion, getPlatform(), modules, capabilities, dsvaBased, session);
            }
            catch (RuntimeException e)
            {
                // A failing plug-in is logged and skipped. Its modules stay absent, which can()
                // reads as "cannot run", and the other plug-ins still run.
                log.warn("Capabilities of host " + getHostID() + " not set by " + plugin.getClass().getName(), e);
            }
        }
        Set<ModuleCode> unlicensed = new HashSet<ModuleCode>();
        // Without a context no licence is checked, so every reported module counts as licensed.
        if (context != null)
        {
            // Only modules some plug-in reported are checked, whatever true or false value it gave
            // them.
            for (ModuleCode module : modules.keySet())
            {
                if (!ManagerGlobals.isLicensed(module, context))
                {
                    unlicensed.add(module);
                }
            }
        }
        return new CapabilityMap(modules, capabilities, unlicensed);
    }

    /**
     * Sets the capability bits (from the agent); the capability map is built again when next asked.
     */
    public void setCapabilities(Integer capabilities)
    {
        // Goes through setAgentCapabilities, which also drops the cached capability map.
        setAgentCapabilities(capabilities);
    }

    /**
     * The capability bits, 0 while the agent has reported none (the demo data providers add their
     * modules' bits to it).
     */
    public Integer getCapabilities()
    {
        Integer capabilities = getAgentCapabilities();
        // Null bits read as 0.
        return capabilities == null ? Integer.valueOf(0) : capabilities;
    }

    /**
     * True when the module is licensed and the agent can run it.
     */
    public boolean featureLicenseActiveAndCapable(ModuleCode module, ILimitedContext context)
    {
        // The licence is checked first. The capability map is built on the first call and cached.
        return ManagerGlobals.isLicensed(module, context) && getCapabilityMapCached(context).can(module);
    }

    /**
     * The modules being installed on the agent, as their codes.
     */
    public Set<String> getCurrentlyInstallingExtensionsSet()
    {
        Set<String> extensions = new LinkedHashSet<String>();
        String value = getCurrentlyInstallingExtensions();
        if (value != null)
        {
            // Splits on commas, trims each part, and drops empty parts and duplicates while
            // keeping first order. For example, "a, ,b,a" gives [a, b].
            for (String extension : value.split(","))
            {
                if (extension.trim().length() > 0)
                {
                    extensions.add(extension.trim());
                }
            }
        }
        return extensions;
    }

    private void setCurrentlyInstallingExtensionsSet(Set<String> extensions)
    {
        // Joined with commas and no spaces. An empty set stores the empty string.
        StringBuilder value = new StringBuilder();
        for (String extension : extensions)
        {
            if (value.length() > 0)
            {
                value.append(',');
            }
            value.append(extension);
        }
        setCurrentlyInstallingExtensions(value.toString());
    }

    public void addToCurrentlyInstallingExtensions(String extension)
    {
        Set<String> extensions = getCurrentlyInstallingExtensionsSet();
        // Written back only when the set changed, so adding a code already present leaves the
        // property unmodified.
        if (extensions.add(extension))
        {
            setCurrentlyInstallingExtensionsSet(extensions);
        }
    }

    public void removeFromCurrentlyInstallingExtensions(String extension)
    {
        Set<String> extensions = getCurrentlyInstallingExtensionsSet();
        // Written back only when the code was present.
        if (extensions.remove(extension))
        {
            setCurrentlyInstallingExtensionsSet(extensions);
        }
    }

    /**
     * Where the module stands on the computer.
     *
     * @param on true when the configuration turns the module on
     * @param agentVersionToFeatures the modules of each agent version that has a software package
     *        (null: not checked)
     * @param forConfigurationOnly true to judge the configuration alone (the agent's state is not
     *        considered)
     */
    public ExtensionInstallState calculateInstallState(boolean on, ModuleCode module, Map<String, Set<String>> agentVersionToFeatures,
        boolean forConfigurationOnly, TNSession session)
    {
        // Checks run in this order and the first that applies decides. An unlicensed module on an
        // offline agent therefore reports NOT_ACTIVATED, never OFFLINE.
        if (!on)
        {
            return new ExtensionInstallState(false, false, ExtensionInstallState.SecondaryState.NONE);
        }
        if (!ManagerGlobals.isLicensed(module, session.getContext()))
        {
            return new ExtensionInstallState(true, false, ExtensionInstallState.SecondaryState.NOT_ACTIVATED);
        }
        // Configuration-only callers stop here with reallyOn true once the module is on and
        // licensed.
        if (forConfigurationOnly)
        {
            return new ExtensionInstallState(true, true, ExtensionInstallState.SecondaryState.NONE);
        }
        if (!isAgentActivated())
        {
            return new ExtensionInstallState(true, false, ExtensionInstallState.SecondaryState.AGENT_NOT_ACTIVATED);
        }
        // Compares the module's string form with the parsed comma list.
        if (getCurrentlyInstallingExtensionsSet().contains(module.toString()))
        {
            return new ExtensionInstallState(true, false, ExtensionInstallState.SecondaryState.INSTALLING);
        }
        CapabilityMap capabilityMap = getCapabilityMapCached(session);
        // When the agent cannot run the module and a package map is given, a missing package is
        // reported in preference to "not supported".
        if (!capabilityMap.can(module))
        {
            if (agentVersionToFeatures != null)
            {
                // Looked up by the exact reported version text. A version absent from the map, or
                // one whose set lacks the module, gives NO_AGENT_PACKAGE.
                Set<String> features = agentVersionToFeatures.get(getAgentReportedVersion());
                if (features == null || !features.contains(module.toString()))
                {
                    return new ExtensionInstallState(true, false, ExtensionInstallState.SecondaryState.NO_AGENT_PACKAGE);
                }
            }
            // Reached when no map was given, or when the version has a package with the module but
            // the agent still cannot run it.
            return new ExtensionInstallState(true, false, ExtensionInstallState.SecondaryState.NOT_SUPPORTED);
        }
        if (getAgentStateCode() == AgentStates.OFFLINE_STATE.getCode())
        {
            // Offline still counts as really on: the module stays configured, and only its current
            // state is unknown.
            return new ExtensionInstallState(true, true, ExtensionInstallState.SecondaryState.OFFLINE);
        }
        return new ExtensionInstallState(true, true, ExtensionInstallState.SecondaryState.NONE);
    }

    /**
     * The module's status text: "On" or "Off" (or the given state text), what keeps it from
     * running, and the configuration information (rule counts).
     */
    public String makeSummaryInstallState(ExtensionInstallState installState, String stateText, String extraConfigInfo, TNSession session)
    {
        Locale locale = session.getLocale();
        if (installState.installStateUnknown)
        {
            // An unknown state replaces the whole text and skips every other part.
            return PlatformResources.UNKNOWN.getString(locale);
        }
        StringBuilder text = new StringBuilder();
        if (stateText != null && stateText.length() > 0)
        {
            // A given state text replaces the On/Off word.
            text.append(stateText);
        }
        else
        {
            text.append((installState.isOn() ? PlatformResources.ON : PlatformResources.OFF).getString(locale));
        }
        if (installState.getSecondaryState() != ExtensionInstallState.SecondaryState.NONE)
        {
            // The secondary state's enum name forms the resource key; for example, INSTALLING
            // reads all.extensionInstallState.INSTALLING.
            text.append(", ").append(new Resource(CoreNamespace.CNS, "all.extensionInstallState." + installState.getSecondaryState().name())
                .getString(locale));
        }
        // The configuration detail is added only when the module really runs. For example, on,
        // reallyOn, NONE and the extra text "5 rules" give the On text followed by ", 5 rules".
        if (installState.isReallyOn() && extraConfigInfo != null && extraConfigInfo.length() > 0)
        {
            text.append(", ").append(extraConfigInfo);
        }
        return text.toString();
    }

    /**
     * Checks that the module can show a state of its own on the computer: it is licensed and the
     * agent can run it. When not, sets the module's summary (not activated, or not supported) and
     * returns false.
     */
    public boolean passPreCheck(ModuleCode module, AssetPath featureIcon, TNSession session)
    {
        // The licence is checked before capability, so an unlicensed module shows the grey "not
        // activated" summary even on an agent that could not run it.
        if (!ManagerGlobals.isLicensed(module, session.getContext()))
        {
            setSummary(module, PlatformResources.NOT_ACTIVATED.getString(session), Light.GREY, false, session);
            return false;
        }
        // Capability is judged only when the agent is activated and has reported bits. Otherwise
        // the check passes and the plug-in sets the state itself.
        if (isAgentActivated() && getAgentCapabilities() != null && !getCapabilityMapCached(session).can(module))
        {
            setSummary(module, PlatformResources.NOT_SUPPORTED.getString(session), Light.NOT_SUPPORTED, false, session);
            return false;
        }
        return true;
    }

    /**
     * Sets the module's summary, turning the light orange or red when an active error of the module
     * is among the errors (whose descriptions join the status).
     */
    public void setSummaryState(ModuleCode module, String tooltip, Light light, boolean overrides, List<ActiveHostError> filteredActiveHostError,
        TNSession session)
    {
        Light effective = light;
        // Error titles are appended to the given tooltip.
        StringBuilder status = new StringBuilder(tooltip == null ? "" : tooltip);
        // NONE and NOT_SUPPORTED lights are never coloured by errors and stay as given.
        if (filteredActiveHostError != null && light != Light.NONE && light != Light.NOT_SUPPORTED)
        {
            for (ActiveHostError error : filteredActiveHostError)
            {
                ActiveHostErrorType type = error.getActiveHostErrorType();
                // Skips errors without a type, errors no longer active, and errors of other
                // modules.
                if (type == null || !error.isActive() || !type.getModuleCodes().contains(module))
                {
                    continue;
                }
                // Severity 3 (SEVERITY_ERROR) or more is red, anything lower orange.
                Light errorLight = type.getSeverity() >= SEVERITY_ERROR ? Light.RED : Light.ORANGE;
                // Red is never downgraded. GREEN with an orange then a red error ends RED, RED
                // stays RED after an orange one, and GREY with an orange error becomes ORANGE.
                if (effective != Light.RED)
                {
                    effective = errorLight;
                }
                if (status.length() > 0)
                {
                    status.append(", ");
                }
                status.append(error.getSummaryEventTitle());
            }
        }
        // setSummary stores the same text as status and short tooltip and updates the merged
        // summary too.
        setSummary(module, status.toString(), effective, overrides, session);
    }

    /** Active host error severities from this on make a light red. */
    static final int SEVERITY_ERROR = 3;

    /**
     * The plug-in extension of the namespace (joined when the computer was read, or a new one).
     */
    @SuppressWarnings("unchecked")
    public <T extends HostExtension> T getExtension(Namespace namespace)
    {
        // The plug-ins of the namespace are asked in turn, and the first non-null extension is
        // returned.
        for (HostPlugin plugin : hostPlugins.getAllFrom(namespace))
        {
            HostExtension extension = plugin.getExtension(this);
            if (extension != null)
            {
                // The back-link is set on every call, so the extension refers to this Host object.
                extension.setHost(this);
                // Unchecked cast. A caller expecting the wrong extension type gets a
                // ClassCastException where it assigns the result, not here.
                return (T)extension;
            }
        }
        return null;
    }

    /**
     * True when some plug-in has configuration of the computer's own.
     */
    public boolean hasHostLevelConfiguration(TNSession session)
        throws SQLException
    {
        // Plug-ins are asked first, and the setting count runs only when none of them answered
        // true.
        for (HostPlugin plugin : hostPlugins.getAll())
        {
            if (plugin.hasHostLevelConfiguration(this, session))
            {
                return true;
            }
        }
        return countHostLevelSettings(session) > 0;
    }

    /**
     * True when every plug-in lets the computer become a relay.
     */
    public boolean getAbilityOfPluginsToConvertToRelay(ILimitedContext context)
    {
        // Stops at the first plug-in that refuses.
        for (HostPlugin plugin : hostPlugins.getAll())
        {
            if (!plugin.canConvertToRelay(this, context))
            {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Host-level settings
    // ------------------------------------------------------------------------------------------

    /**
     * The number of the computer's own setting values that the filter takes in (all with a null
     * filter).
     */
    static int countHostLevelSettings(Integer hostID, SettingFilter filter, TNSession session)
        throws SQLException
    {
        // One query maps every setting ID to its unique key.
        Map<Integer, String> keys = getSettingKeys(session);
        int count = 0;
        // A second query reads the computer's own values.
        for (HostSystemSetting own : HostSystemSettingPeer.doSelect(new Criteria(new Where(HostSystemSetting.HOSTID, hostID)), session))
        {
            String key = keys.get(own.getSystemSettingID());
            // A value whose setting has no key is not counted. With a filter, only keys it matches
            // count.
            if (key != null && (filter == null || filter.match(key)))
            {
                count++;
            }
        }
        return count;
    }

    private static Map<Integer, String> getSettingKeys(TNSession session)
        throws SQLException
    {
        // Covers all settings, not only those the computer has values for.
        Map<Integer, String> keys = new HashMap<Integer, String>();
        for (SystemSetting row : SystemSettingPeer.doSelect(new Criteria(), session))
        {
            keys.put(row.getSystemSettingID(), row.getUniqueKey());
        }
        return keys;
    }

    public int countHostLevelSettings(TNSession session)
        throws SQLException
    {
        // No filter, so every own value with a known key counts.
        return countHostLevelSettings(getHostID(), null, session);
    }

    public int countHostLevelSettingsNotIncludingObjectOverride(SettingFilter filter, TNSession session)
        throws SQLException
    {
        return countHostLevelSettings(getHostID(), filter, session);
    }

    /**
     * Deletes the computer's own values of the settings the filter takes in, writing each as a
     * Setting element (name, the value it had) when an XML writer is given.
     */
    public void clearHostLevelSettingsNotIncludingObjectOverride(TNSession session, SettingFilter filter, XMLWriter xmlWriter)
        throws SQLException
    {
        Map<Integer, String> keys = getSettingKeys(session);
        for (HostSystemSetting own : HostSystemSettingPeer.doSelect(new Criteria(new Where(HostSystemSetting.HOSTID, getHostID())), session))
        {
            String key = keys.get(own.getSystemSettingID());
            if (key != null && (filter == null || filter.match(key)))
            {
                if (xmlWriter != null)
                {
                    // Each matched value is written as it is before its row is deleted.
                    xmlWriter.writeStartElement("Setting");
                    xmlWriter.writeAttributeString("name", key);
                    xmlWriter.writeAttributeString("value", own.getValue());
                    xmlWriter.writeEndElement();
                }
                // Rows are deleted one by one by their own primary key.
                PersistentPeer.doDelete(HostSystemSetting.TABLE_NAME, new Where(HostSystemSetting.HOSTSYSTEMSETTINGID, own.getHostSystemSettingID()),
                    session);
            }
        }
        // Runs even when nothing matched, so an activated computer is still marked for update.
        setRequiresUpdateIfPossible(session);
    }

    public void clearHostLevelSettings(Locale locale, TNSession session, SettingFilter filter, XMLWriter xmlWriter)
        throws SQLException
    {
        // The locale is not used. The call delegates with the same filter and writer.
        clearHostLevelSettingsNotIncludingObjectOverride(session, filter, xmlWriter);
    }

    // ------------------------------------------------------------------------------------------
    // Updates
    // ------------------------------------------------------------------------------------------

    /**
     * Marks the computer as needing its configuration sent, when its agent is activated, and stores
     * the mark at once.
     */
    public void setRequiresUpdateIfPossible(TNSession session)
        throws SQLException
    {
        // Unsaved or non-activated computers are left alone.
        if (getHostID() == null || !isAgentActivated())
        {
            return;
        }
        setRequiresUpdate(true);
        // Written through HostPeer as well as set on this object, so the flag reaches the database
        // even if this object is never saved.
        HostPeer.requireUpdateOnHost(getHostID(), session);
    }

    /**
     * Asks the manager to check the computer's status soon (the host job scheduler runs).
     */
    public void triggerHeartbeat()
    {
        // Without tenant info (never loaded or saved) nothing is scheduled.
        if (tenantInfo != null)
        {
            Scheduler.poke(JobScheduler.Type.HOST, null, tenantInfo);
        }
    }

    // ------------------------------------------------------------------------------------------
    // What may be done with the computer
    // ------------------------------------------------------------------------------------------

    private boolean isSynchronized()
    {
        // Computers fed by directory, vCenter or cloud synchronization.
        return isDirectoryHost() || isVirtualHost() || isCloudObject();
    }

    public boolean canActivate(ILimitedContext context)
    {
        // Appliances and ESXi servers cannot be activated through this path.
        return canRunAgent() && !isDSVA() && !isAgentActivated();
    }

    public boolean canDeactivate(ILimitedContext context)
    {
        return canRunAgent() && !isDSVA() && isAgentActivated();
    }

    public boolean canActivateAppliance()
    {
        // A machine that has an appliance assigned but whose protection is not yet activated.
        return mayHaveChildren() && !isAgentActivated() && getVirtualApplianceID() != null;
    }

    public boolean canDeactivateAppliance()
    {
        return isApplianceAgentActivated();
    }

    public boolean canDeactivateApplianceProtection(ILimitedContext context)
    {
        return canDeactivateAppliance();
    }

    public boolean canDeactivateInGuestProtection()
    {
        return isVirtualAgent() && isAgentActivated();
    }

    public boolean canCheckStatus(ILimitedContext context)
    {
        // Manager-to-agent communication must also be allowed. canGetEventsNow uses the same rule.
        return isAgentActivated() && getAllowDSMToAgentComms();
    }

    public boolean canGetEventsNow(ILimitedContext context)
    {
        return isAgentActivated() && getAllowDSMToAgentComms();
    }

    public boolean canUpdateNow(ILimitedContext context)
    {
        return isAgentActivated();
    }

    public boolean canCancelUpdate(ILimitedContext context)
    {
        // Possible while an update is pending or the agent is in the updating state.
        return isAgentActivated() && (getRequiresUpdate() || getAgentStateCode() == AgentStates.UPDATING_STATE.getCode());
    }

    public boolean canUpgrade()
    {
        // Appliances are upgraded through canUpgradeAppliance instead.
        return isAgentActivated() && !isDSVA() && !isUpgradeInProgress();
    }

    public boolean canCancelUpgrade()
    {
        return isUpgradeInProgress();
    }

    public boolean canUpgradeAppliance(TNSession session)
    {
        return isDSVA() && isAgentActivated() && !isUpgradeInProgress();
    }

    public boolean canUpgradeApplianceSVM(TNSession session)
    {
        // Only an ESXi server can upgrade its appliance this way. The appliance must be activated
        // and not already upgrading.
        if (!isESX())
        {
            return false;
        }
        try
        {
            Host dsva = getCachedDsva(session);
            return dsva != null && dsva.isAgentActivated() && !dsva.isUpgradeInProgress();
        }
        catch (SQLException e)
        {
            log.error("Unable to read the appliance of host " + getHostID(), e);
            // A read failure is logged and answered as false.
            return false;
        }
    }

    public boolean canDeploy()
    {
        // An ESXi server without an appliance can deploy one, and one with an appliance can
        // undeploy it.
        return isESX() && getVirtualApplianceID() == null;
    }

    public boolean canUndeploy()
    {
        return isESX() && getVirtualApplianceID() != null;
    }

    public boolean canMakeRecommendations(ILimitedContext context)
    {
        // Blocked while a scan is requested (2) or running (3).
        return isAgentActivated() && getDetectionEngineState() != DETECTION_ENGINE_REQUESTED && getDetectionEngineState() != DETECTION_ENGINE_RUNNING;
    }

    public boolean canCancelRecommendations(ILimitedContext context)
    {
        return getDetectionEngineState() == DETECTION_ENGINE_REQUESTED || getDetectionEngineState() == DETECTION_ENGINE_RUNNING;
    }

    public boolean canClearRecommendations(ILimitedContext context)
    {
        // Something to clear exists once any scan has run.
        return getLastDetectionEngineExecution() != null;
    }

    public boolean canDelete(ILimitedContext context)
    {
        // A synchronized computer can be deleted only once the directory has dropped it (state 2).
        // A vCenter machine without that state cannot be deleted here.
        return !isSynchronized() || getDirectorySyncState() == DIRECTORY_SYNC_REMOVED;
    }

    public boolean canExport()
    {
        return true;
    }

    public boolean canLock()
    {
        return !getLocked();
    }

    public boolean canUnlock()
    {
        return getLocked();
    }

    public boolean canMoveToGroup()
    {
        return userCanEditHostGroup();
    }

    public boolean canAssignSecurityProfile()
    {
        return !isSecurityProfileLocked();
    }

    public boolean canAssignRelayList()
    {
        return canRunAgent() && !isDSVA();
    }

    public boolean canAssignHostAssetValue()
    {
        return true;
    }

    public boolean canComponentUpdate(ILimitedContext context)
    {
        return isAgentActivated();
    }

    public boolean canComponentRollback(ILimitedContext context)
    {
        return isAgentActivated() && getComponentVersionStatusDate() != null;
    }

    public boolean canConvertToRelay(ILimitedContext context)
    {
        // Only an activated ordinary agent can become a relay: not a relay already, not an
        // appliance, not an in-guest or appliance-protected type. Every plug-in must also allow
        // it.
        return isAgentActivated() && !isRelayServer() && !isDSVA() && !isVirtualAgent() && !isDSVABasedType(getVirtualType())
            && getAbilityOfPluginsToConvertToRelay(context);
    }

    public boolean canRevertRelay()
    {
        return isRelayServer();
    }

    public boolean canViewEvents()
    {
        return true;
    }

    public boolean canPortScan()
    {
        // A scan cannot start while one is pending or on an ESXi server.
        return getPortScanState() != PORT_SCAN_PENDING && canRunAgent();
    }

    public boolean canCancelPortScan()
    {
        return getPortScanState() == PORT_SCAN_PENDING;
    }

    /**
     * True for an appliance (or an ESXi server with one) that can use the fast path driver.
     */
    public boolean canSupportFastPathDriver()
    {
        return isDSVA() && isAgentActivated();
    }

    /**
     * True when the manager may contact the agent (the agent is activated and manager-initiated
     * communication is allowed).
     */
    public boolean canCommunicateWithAgent(int tenantID)
    {
        // The tenant ID does not enter the decision.
        return isAgentActivated() && getAllowDSMToAgentComms();
    }

    /**
     * True when the manager can ask the agent to contact it (agents from 10.0 on).
     */
    public boolean canTriggerAgentInitiatedHeartbeat(int tenantID)
    {
        // Compares with the agent version constant held in AgentVersionInfo. No reported version
        // answers false.
        return isAgentActivated() && agentVersionAtLeast(AgentVersionInfo.agentVersionSupportingCapabilityMask);
    }

    public boolean userCanEditHostname()
    {
        // Synchronized computers and appliances keep the name their source gave.
        return !isSynchronized() && !isDSVA();
    }

    public boolean userCanEditDisplayname()
    {
        return true;
    }

    public boolean userCanEditHostGroup()
    {
        // Children of a machine follow their parent and cannot be moved on their own.
        return !isSynchronized() && getParentHostID() == null;
    }

    /**
     * The warning to show before upgrading the agent; "" when there is none.
     */
    public String getUpgradeWarning(TNSession session)
    {
        if (!isAgentActivated())
        {
            // A computer that is not activated gets this warning before the offline check.
            return new Resource(CoreNamespace.CNS, "all.upgradeWarning.notActivated").getString(session);
        }
        if (getAgentStateCode() == AgentStates.OFFLINE_STATE.getCode())
        {
            return new Resource(CoreNamespace.CNS, "all.upgradeWarning.offline").getString(session);
        }
        return "";
    }

    // ------------------------------------------------------------------------------------------
    // Validation and storing
    // ------------------------------------------------------------------------------------------

    /**
     * Checks the host name: not empty, no longer than 254, no spaces.
     */
    public void validateHostname()
        throws ValidationException
    {
        String hostname = getHostname();
        // Null, empty and all-blank names are rejected.
        if (hostname == null || hostname.trim().length() == 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.hostnameCannotBeBlank"));
        }
        // Length is checked before trimming, against the column's 254 size.
        if (hostname.length() > 254)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        // Only inner spaces count, because trim runs first. "a b" fails, while " ab " passes.
        if (hostname.trim().indexOf(' ') >= 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.hostnameInvalid", hostname));
        }
    }

    public void validate()
        throws ValidationException
    {
        validateHostname();
        // The display name may be empty but no longer than the column.
        if (getDisplayname() != null && getDisplayname().length() > 254)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        // Description length is limited by the same constant as the column.
        if (getDescription() != null && getDescription().length() > ValidationUtilities.MAX_DESCRIPTION_LENGTH)
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
    }

    /**
     * Validates, and checks that the group and policy exist.
     */
    public void validate(TNSession session)
        throws ValidationException, SQLException
    {
        validate();
        // the root of the computer tree (0) is no group row
        if (getHostGroupID() != null && getHostGroupID().intValue() != 0
            && HostGroupPeer.doCount(new Criteria(new Where(HostGroup.HOSTGROUPID, getHostGroupID())), session) == 0)
        {
            // Reached only for a non-zero group ID that has no group row.
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidHostGroupReference"));
        }
        // Policies have no root exception: any non-null ID must exist.
        if (getSecurityProfileID() != null
            && SecurityProfilePeer.doCount(new Criteria(new Where(SecurityProfile.SECURITYPROFILEID, getSecurityProfileID())), session) == 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidSecurityProfileReference"));
        }
    }

    /**
     * Stores the computer, its volatile values, its summary row and the plug-ins' extensions, and
     * tells the listeners when its group or policy changed.
     */
    public int save(TNSession session)
        throws SQLException
    {
        // Taken before super.save because the later steps need to know whether the row was new and
        // which columns changed.
        boolean wasNew = isNew();
        // Copied into a new set, so it holds the changes as they were before the row was written.
        // A new computer takes the empty set, and the wasNew checks below stand in for it.
        Set<String> modified = wasNew ? Collections.<String>emptySet() : new HashSet<String>(getPropertiesModified());
        // A new computer without a GUID gets one before the insert.
        if (wasNew && (getHostGUID() == null || getHostGUID().length() == 0))
        {
            setHostGUID(new GUIDGenerator().toString());
        }
        // LastModified moves only for new rows or for changes of policy, group or relay group.
        // Editing only the description leaves it as it was.
        if (wasNew || modified.contains(SECURITYPROFILEID) || modified.contains(HOSTGROUPID) || modified.contains(RELAYLISTID))
        {
            setLastModified(new Date());
        }
        // The hosts row is written first, so a new computer has its HostID for the related rows
        // below.
        int result = super.save(session);

        // Writes only a volatile row that exists on this object and is new or modified.
        HostVolatile hostVolatile = getVolatile(false);
        if (hostVolatile != null && (hostVolatile.isNew() || hostVolatile.isModified()))
        {
            // Sets the ID again, because a volatile row created before the computer's first save
            // got a null ID.
            hostVolatile.setHostID(getHostID());
            // A new volatile row is inserted only when the table has none for the host. Otherwise
            // it is marked not new and updated, so the host never gets a second row.
            if (hostVolatile.isNew() && HostVolatilePeer.retrieveByHostID(getHostID(), session) == null)
            {
                HostVolatilePeer.insert(hostVolatile, session);
            }
            else
            {
                hostVolatile.setNew(false);
                hostVolatile.save(session);
            }
        }
        // The summary row is refreshed only when its source columns changed.
        saveSummary(wasNew, modified, session);

        for (HostPlugin plugin : hostPlugins.getAll())
        {
            // Every plug-in stores its extension and is told whether the computer was just
            // created.
            plugin.saveExtension(this, wasNew, session);
        }

        // Listeners fire only for existing computers when the column was modified, was known at
        // load and really differs. Setting group 5 on a computer loaded with group 5 notifies no
        // one.
        if (!wasNew)
        {
            if (modified.contains(HOSTGROUPID) && loadedHostGroupKnown && !Objects.equals(loadedHostGroupID, getHostGroupID()))
            {
                for (HostGroupChangeListener listener : hostGroupChangeListeners.getAll())
                {
                    listener.hostGroupChanged(getHostID(), getHostGroupID(), session);
                }
            }
            if (modified.contains(SECURITYPROFILEID) && loadedSecurityProfileKnown && !Objects.equals(loadedSecurityProfileID, getSecurityProfileID()))
            {
                for (SecurityProfileChangeListener listener : securityProfileChangeListeners.getAll())
                {
                    listener.securityProfileChanged(this, session);
                }
            }
        }
        // The stored values become the new baseline, so a second save without changes notifies
        // nothing.
        loadedHostGroupID = getHostGroupID();
        loadedHostGroupKnown = true;
        loadedSecurityProfileID = getSecurityProfileID();
        loadedSecurityProfileKnown = true;
        if (tenantInfo == null)
        {
            // A computer created rather than loaded gets its tenant from the session here.
            tenantInfo = session.getTenantInfo();
        }
        return result;
    }

    @Override
    public int save(ITNSession session)
        throws SQLException
    {
        // A TNSession takes the full path above. Any other session writes only the hosts row
        // through the parent class.
        if (session instanceof TNSession)
        {
            return save((TNSession)session);
        }
        return super.save(session);
    }

    private void saveSummary(boolean wasNew, Set<String> modified, TNSession session)
        throws SQLException
    {
        // Rewritten only for new computers, or when the version, host type, agent state or
        // platform changed.
        if (!wasNew && !modified.contains(AGENTREPORTEDVERSION) && !modified.contains(AGENTREPORTEDHOSTTYPE) && !modified.contains(AGENTSTATECODE)
            && !modified.contains(PLATFORM))
        {
            return;
        }
        // A new computer has no summary row yet, so none is looked up.
        HostSummary summary = wasNew ? null : HostSummaryPeer.retrieveByHostID(getHostID(), session);
        if (summary == null)
        {
            summary = new HostSummary();
            summary.setHostID(getHostID());
        }
        String comparable = StringUtilities.toComparableVersion(getAgentReportedVersion());
        // Stores the comparable form of the version text, or empty when that form is null.
        summary.setAgentVersion(comparable == null ? "" : comparable);
        // Short form without the build part, beside the full text.
        summary.setDisplayPlatform(getShortHostType(getAgentReportedHostType()));
        summary.setDisplayPlatformFull(getAgentReportedHostType());
        // Managed follows the activation states at the time of the save.
        summary.setManaged(isAgentActivated());
        summary.setLastUpdated(new Date());
        if (summary.isNew())
        {
            HostSummaryPeer.insert(summary, session);
        }
        else
        {
            summary.save(session);
        }
    }

    /**
     * The first part of a host type text ("Microsoft Windows Server 2019 (64 bit) (Build 17763)"
     * gives "Microsoft Windows Server 2019 (64 bit)").
     */
    static String getShortHostType(String hostType)
    {
        if (hostType == null)
        {
            return "";
        }
        // Cut at the first " (Build". A text that starts with it (index 0) or does not contain it
        // is only trimmed.
        int build = hostType.indexOf(" (Build");
        return (build > 0 ? hostType.substring(0, build) : hostType).trim();
    }

    /**
     * Deletes the computer: the plug-ins' rows first, then its own rows.
     */
    @Override
    public void delete(ITNSession session)
        throws SQLException
    {
        // A TNSession removes the computer with all dependent rows. Other sessions use the
        // parent's plain delete.
        if (session instanceof TNSession)
        {
            deleteWithoutConstraints((TNSession)session);
        }
        else
        {
            try
            {
                super.delete(session);
            }
            catch (com.dranotix.persistence1.exceptions.ValidationException e)
            {
                // The persistence layer's ValidationException is rethrown as SQLException to fit
                // this method's signature.
                throw new SQLException(e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes the computer whatever refers to it: its child computer, the plug-ins' rows, its
     * volatile values and summary, its recommendations and its assignments to roles.
     */
    public void deleteWithoutConstraints(TNSession session)
        throws SQLException
    {
        Integer hostID = getHostID();
        if (hostID == null)
        {
            // An unsaved computer has nothing to delete.
            return;
        }
        // Children go first, each recursively, so their own children and plug-in rows are removed
        // before the parent's.
        for (Host child : HostPeer.doSelectWithHiddenNoExtensions(new Criteria(new Where(PARENTHOSTID, hostID)), session))
        {
            child.deleteWithoutConstraints(session);
        }
        for (HostPlugin plugin : hostPlugins.getAll())
        {
            // Plug-in rows are removed before the core rows they may refer to.
            plugin.deleteWithoutConstraints(this, session);
        }
        // The related rows go before the hosts row itself.
        HostPeer.deleteRelatedRows(Collections.singletonList(hostID), session);
        PersistentPeer.doDelete(TABLE_NAME, new Where(HOSTID, hostID), session);
    }

    /**
     * Prepares the computer to be stored as a new computer (a copy): new GUID, no ID, and the
     * plug-ins' extensions reset.
     */
    public void setPropertiesToNew()
    {
        // Marks the object new, so the next save inserts a row. The fresh GUID keeps the copy
        // distinct from its source.
        setNew(true);
        setProperty(HOSTGUID, new GUIDGenerator().toString());
        for (HostPlugin plugin : hostPlugins.getAll())
        {
            plugin.setPropertiesToNew(this);
        }
    }

    /**
     * Reads the IP address the manager would use for the computer from its host name, and keeps it
     * as the last IP address used (for computers the manager added itself).
     */
    public void updateLastIPUsed(ILimitedContext context)
    {
        try
        {
            // Resolves the host name, or parses it when it is a literal IP address, and keeps the
            // text form of the address InetAddress returns.
            setLastIPUsed(InetAddress.getByName(getHostname()).getHostAddress());
        }
        catch (Exception e)
        {
            // A name that does not resolve is logged only at debug level, and nothing is saved.
            log.debug("Host name " + getHostname() + " does not resolve: " + e.getMessage());
            return;
        }
        try (TNConnection connection = context.beginConnection())
        {
            // Saved on a connection of its own, closed by try-with-resources. The plug-ins'
            // extensions and summary are saved with it, and failures are logged rather than
            // thrown.
            save(connection);
        }
        catch (Exception e)
        {
            log.error("Unable to store the last IP address used of host " + getHostID(), e);
        }
    }

    /**
     * Records whether the computer now has configuration of its own (the screens call it after
     * saving settings, overrides or rule assignments of the computer), and marks the computer
     * for a configuration update.
     */
    public void autoSetHostLevelConfiguration(TNSession session)
        throws SQLException
    {
        // Unsaved computers are skipped.
        if (isNew() || getHostID() == null)
        {
            return;
        }
        boolean hostLevelConfiguration = hasHostLevelConfiguration(session);
        // Written only when the answer changed, as a single-column update. Other modified
        // properties of this object are not stored by it.
        if (hostLevelConfiguration != getHostLevelConfiguration())
        {
            setHostLevelConfiguration(hostLevelConfiguration);
            Values values = new Values();
            values.add(HOSTLEVELCONFIGURATION, Types.BOOLEAN, Boolean.valueOf(hostLevelConfiguration));
            HostPeer.doUpdate(values, new Where(TABLE_NAME, HOSTID, Where.EQUAL, Types.INTEGER, getHostID()), session);
        }
        // Runs whether or not the flag changed.
        setRequiresUpdateIfPossible(session);
    }

    /**
     * Gives each interface without a type the type of the policy whose name matches the interface
     * (InterfaceType.Pattern); an interface keeps a type it has.
     */
    public void autoDefineInterfaceTypes(TNSession session)
        throws SQLException
    {
        // Without a policy there are no interface types to take.
        if (getSecurityProfileID() == null)
        {
            return;
        }
        // The interface types of the computer's policy.
        List<InterfaceType> interfaceTypes = InterfaceTypePeer.doSelect(new Criteria(new Where("SecurityProfileID", getSecurityProfileID())), session);
        if (interfaceTypes.isEmpty())
        {
            return;
        }
        boolean changed = false;
        for (HostInterface hostInterface : HostInterfacePeer.retrieveByHostID(getHostID(), session))
        {
            // An interface that already has a type is left unchanged.
            if (hostInterface.getInterfaceTypeID() != null)
            {
                continue;
            }
            // The first matching type in query order wins, and the loop stops after assigning it.
            for (InterfaceType interfaceType : interfaceTypes)
            {
                if (interfaceTypeMatches(interfaceType.getMatches(), hostInterface.getName()))
                {
                    hostInterface.setInterfaceTypeID(interfaceType.getInterfaceTypeID());
                    // Each assigned interface is saved at once.
                    hostInterface.save(session);
                    changed = true;
                    break;
                }
            }
        }
        if (changed)
        {
            // The computer is marked for update only when some interface got a type.
            setRequiresUpdateIfPossible(session);
        }
    }

    /**
     * True when the interface name matches one of the interface type's patterns (one a line;
     * "*" any text, "?" one character; case is ignored).
     */
    static boolean interfaceTypeMatches(String patterns, String interfaceName)
    {
        // A null pattern text or name never matches.
        if (patterns == null || interfaceName == null)
        {
            return false;
        }
        // Splits on line breaks and removes whitespace around each break. Blank lines are skipped
        // below.
        for (String pattern : patterns.split("\\s*\n\\s*"))
        {
            if (pattern.trim().length() == 0)
            {
                continue;
            }
            // Builds a regular expression character by character. Each literal character is
            // quoted, so a dot in "eth0.1" must match a dot.
            StringBuilder regex = new StringBuilder();
            for (char c : pattern.trim().toCharArray())
            {
                if (c == '*')
                {
                    regex.append(".*");
                }
                else if (c == '?')
                {
                    regex.append('.');
                }
                else
                {
                    regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
                }
            }
            // matches() requires the whole name to fit, with case ignored. "eth*" matches "ETH0"
            // but not "veth0".
            if (java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE).matcher(interfaceName).matches())
            {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Summary fields
    // ------------------------------------------------------------------------------------------

    /**
     * Fills the computer's summary fields (what the lists and the API show): names of its group,
     * policy and relay group, its status and light, its tasks and errors, and, through the
     * plug-ins, each module's summary. The maps and lists may be null (the values are read then).
     */
    public void populateSummaryFields(Map<Integer, SecurityProfile> securityProfilesByID, Map<Integer, HostGroup> hostGroupsByID,
        Map<Integer, RelayList> relayListsByID, List<AgentInstaller> agentInstallers, ConfigurationInformationProvider cip,
        List<ActiveHostError> activeHostErrors, ISecurityProfileChainData securityProfileChainData,
        Map<String, Set<String>> agentVersionToFeatures, boolean showInheritance, TNSession session)
        throws SQLException
    {
        Locale locale = session.getLocale();
        String na = PlatformResources.NA.getString(locale);
        // Line breaks become spaces for the one-line list cell. Only \n is replaced.
        summaryDescription = getDescription() == null ? "" : getDescription().replaceAll("\n", " ");

        // Group, policy, relay group and asset importance names.
        summaryHostGroup = HostGroupPeer.getFullNameOfHostGroup(locale, hostGroupsByID == null ? Collections.<Integer, HostGroup>emptyMap()
            : hostGroupsByID, getHostGroupID());
        SecurityProfile securityProfile = null;
        if (getSecurityProfileID() != null)
        {
            // With a map, a policy missing from it gives null and shows as "none". There is no
            // fallback read.
            securityProfile = securityProfilesByID == null ? SecurityProfilePeer.retrieveByPK(getSecurityProfileID(), session)
                : securityProfilesByID.get(getSecurityProfileID());
        }
        summarySecurityProfile = securityProfile == null ? PlatformResources.NONE.getString(locale) : securityProfile.getName();
        summarySecurityProfileTooltip = summarySecurityProfile;
        // Mirrors the stored HostLevelConfiguration flag. It is not recomputed here.
        summarySecurityProfileBold = getHostLevelConfiguration();
        RelayList relayList = null;
        if (getRelayListID() != null)
        {
            // Same pattern as the policy: read by key only when no map is given.
            relayList = relayListsByID == null ? RelayListPeer.retrieveByPK(getRelayListID(), session) : relayListsByID.get(getRelayListID());
        }
        // No relay group shows the default relay group name.
        summaryRelayGroup = relayList == null ? new Resource(CoreNamespace.CNS, "all.defaultRelayGroup").getString(locale) : relayList.getRelayListName();
        summaryUpdateSource = summaryRelayGroup;
        summaryHostAssetImportance = na;
        // Asset importance is always read by key, one query per computer that has one.
        if (getHostAssetImportanceID() != null)
        {
            HostAssetImportance assetImportance = HostAssetImportancePeer.retrieveByPK(getHostAssetImportanceID(), session);
            if (assetImportance != null)
            {
                summaryHostAssetImportance = assetImportance.getName();
            }
        }

        populatePlatformSummaryFields(locale);
        // Shows n/a when no version was reported.
        summaryAgentVersion = getAgentReportedVersion().length() == 0 ? na : getAgentReportedVersion();
        summaryDirectoryID = getDirectoryUniqueID() == null ? "" : getDirectoryUniqueID();
        summaryUserName = "";
        summaryCloudInstanceMetadata = "";
        summaryGCPNetworkTags = "";
        summarySoftwareStatus = getSoftwareStatus(agentInstallers, locale);

        // Errors and tasks.
        summaryActiveHostErrors = new ArrayList<ActiveHostError>();
        // A null list means this computer's errors with no end time are read. An empty list, as
        // from history, means no errors.
        List<ActiveHostError> errors = activeHostErrors;
        if (errors == null && getHostID() != null)
        {
            errors = ActiveHostErrorPeer.doSelect(new Criteria(new Where(ActiveHostError.HOSTID, getHostID()))
                .and(new Where(ActiveHostError.ENDTIME, Where.IS_NULL)), session);
        }
        if (errors != null)
        {
            for (ActiveHostError error : errors)
            {
                // Errors are kept only if they belong to this computer and are active, so one list
                // for many computers can be passed.
                if (getHostID() != null && getHostID().equals(error.getHostID()) && error.isActive())
                {
                    error.populateSummaryFields(getDisplayNameOrName(), locale);
                    summaryActiveHostErrors.add(error);
                }
            }
        }
        // A computer without an ID gets no tasks.
        summaryActiveHostTasks = getHostID() == null ? new ArrayList<HostTask>() : HostTasks.getInstance().getActiveHostTasks(this, session);

        // Status and light.
        AgentState agentState = AgentStates.getInstance().getSpecificObject(getAgentStateCode());
        // Must follow the error and task collection, because populateHostStatus reads both lists.
        populateHostStatus(agentState, locale);

        // The child computer (in-guest agent) of a protected virtual machine.
        Host childHost = mayHaveChildren() ? getCachedChildHost(session) : null;
        if (childHost != null)
        {
            // The child gets the same maps but a null error list, so it reads its own errors.
            childHost.populateSummaryFields(securityProfilesByID, hostGroupsByID, relayListsByID, agentInstallers, cip, null,
                securityProfileChainData, agentVersionToFeatures, showInheritance, session);
        }

        // Modules.
        Map<String, Object> pluginDataMap = new HashMap<String, Object>();
        // One map per call, passed to every plug-in, so plug-ins can share data during this run.
        for (HostPlugin plugin : hostPlugins.getAll())
        {
            Namespace namespace = getHostPluginNamespace(plugin);
            if (namespace != null)
            {
                // Maps the namespace's modules again before the plug-in fills their summaries.
                registerModuleNamespaces(namespace);
            }
            try
            {
                // The computer is its own configuration host here.
                plugin.populateSummaryFields(this, this, cip, securityProfile, summaryActiveHostErrors, showInheritance, agentState,
                    securityProfileChainData, agentVersionToFeatures, pluginDataMap, session);
                // with no child the plug-ins copy their own values to the merged ones
                plugin.mergeSummaryFields(this, childHost, session);
            }
            catch (SQLException e)
            {
                // Database errors abort the whole population. A plug-in's runtime error is only
                // logged, so the others still run.
                throw e;
            }
            catch (RuntimeException e)
            {
                log.warn("Summary of host " + getHostID() + " not filled by " + plugin.getClass().getName(), e);
            }
        }
        if (childHost != null)
        {
            // After every plug-in, so the child's module summaries can be compared with the
            // machine's finished ones.
            mergeModuleSummaries(childHost);
        }

        // Merged values: the child's agent speaks for the machine where it is activated.
        mergeWithChild(childHost, session);
        populateRecommendationSummaryFields(session);
        summaryLastModified = new MultiDate();
        summaryLastModified.set(session, getLastModified(), na);
        // The pattern texts are reset to n/a here. populateSummaryFieldsForPatternStatus fills
        // them when called afterwards.
        summaryPatternStatus = na;
        summaryPatternStatusDate = na;
    }

    /**
     * Fills the platform fields (getSummaryAgentReportedHostType, getSummaryShortAgentReportedHostType).
     */
    public void populatePlatformSummaryFields(Locale locale)
    {
        String hostType = getAgentReportedHostType();
        // An appliance-protected computer without an agent-reported type uses the type the virtual
        // host reported.
        if ((hostType == null || hostType.length() == 0) && isDSVABasedType(getVirtualType()))
        {
            hostType = getVirtualHostType();
        }
        summaryAgentReportedHostType = hostType == null ? "" : hostType;
        summaryShortAgentReportedHostType = getShortHostType(summaryAgentReportedHostType);
    }

    private void populateHostStatus(AgentState agentState, Locale locale)
    {
        String status = agentState.getTitleResource().getString(locale);
        Light light;
        // Not activated: ESXi servers show no light and others grey. Activated and offline is red,
        // and any other activated state green.
        if (!isAgentActivated())
        {
            light = isESX() ? Light.NONE : Light.GREY;
        }
        else if (getAgentStateCode() == AgentStates.OFFLINE_STATE.getCode())
        {
            light = Light.RED;
        }
        else
        {
            light = Light.GREEN;
        }
        StringBuilder text = new StringBuilder(status);
        // Errors raise green to orange or red, and orange to red. Grey, none and red stay. Green
        // with a severity 2 then a severity 4 error ends red.
        for (ActiveHostError error : summaryActiveHostErrors)
        {
            ActiveHostErrorType type = error.getActiveHostErrorType();
            if (type == null)
            {
                continue;
            }
            Light errorLight = type.getSeverity() >= SEVERITY_ERROR ? Light.RED : Light.ORANGE;
            if (light == Light.GREEN || (light == Light.ORANGE && errorLight == Light.RED))
            {
                light = errorLight;
            }
            // Every typed error's title is appended after the state title, even when the light did
            // not change.
            text.append(", ").append(error.getSummaryEventTitle());
        }
        StringBuilder tasks = new StringBuilder();
        for (HostTask task : summaryActiveHostTasks)
        {
            if (tasks.length() > 0)
            {
                tasks.append(", ");
            }
            // Task titles are joined with ", " for the merged tasks column.
            tasks.append(task.getTitleResource().getString(locale));
        }
        summaryHostStatus = text.toString();
        summaryHostLight = light;
        // The merged values start as the computer's own, and mergeWithChild may replace them.
        summaryMergedHostStatus = summaryHostStatus;
        summaryMergedHostLight = summaryHostLight;
        summaryMergedTasks = tasks.toString();
    }

    private void mergeModuleSummaries(Host childHost)
    {
        for (Map.Entry<ModuleCode, ModuleSummary> entry : childHost.getModuleSummaries().entrySet())
        {
            ModuleSummary own = getModuleSummary(entry.getKey());
            ModuleSummary child = entry.getValue();
            // The child's summary replaces only when the machine's own light is none, grey or not
            // supported and the child has a light. Only the merged summary changes; the own
            // summary stays.
            if (own.getLight() == Light.NONE || own.getLight() == Light.GREY || own.getLight() == Light.NOT_SUPPORTED)
            {
                if (child.getLight() != Light.NONE)
                {
                    setMergedSummary(entry.getKey(), child);
                }
            }
        }
    }

    private void mergeWithChild(Host childHost, TNSession session)
    {
        String na = PlatformResources.NA.getString(session.getLocale());
        MultiDate communication = new MultiDate();
        communication.set(session, getLastAgentCommunication(), na);
        MultiDate update = new MultiDate();
        update.set(session, getLastSuccessfulUpdate(), na);
        summaryMergedAgentVersion = summaryAgentVersion;
        // A child that is not activated contributes nothing.
        if (childHost != null && childHost.isAgentActivated())
        {
            MultiDate childCommunication = new MultiDate();
            childCommunication.set(session, childHost.getLastAgentCommunication(), na);
            // Keeps the later of the two dates, the same for the successful update below.
            communication = new MultiDate(communication, childCommunication, session);
            MultiDate childUpdate = new MultiDate();
            childUpdate.set(session, childHost.getLastSuccessfulUpdate(), na);
            update = new MultiDate(update, childUpdate, session);
            // The child's agent version replaces the machine's in the merged column.
            summaryMergedAgentVersion = childHost.summaryAgentVersion;
            // The child's status wins when the machine is not activated or the child's sort value
            // is greater as a string. " " and "-" sort below the digits, so a red child ("3")
            // beats a green machine ("1").
            if (!isAgentActivated() || childHost.summaryHostLight.getSortValue().compareTo(summaryHostLight.getSortValue()) > 0)
            {
                summaryMergedHostLight = childHost.summaryHostLight;
                summaryMergedHostStatus = childHost.summaryHostStatus;
            }
            if (childHost.summaryMergedTasks.length() > 0)
            {
                // The child's tasks are appended after the machine's, separated by ", ".
                summaryMergedTasks = summaryMergedTasks.length() == 0 ? childHost.summaryMergedTasks : summaryMergedTasks + ", " + childHost.summaryMergedTasks;
            }
        }
        summaryMergedLastAgentCommunication = communication;
        summaryMergedLastSuccessfulUpdate = update;
        summaryMergedESXName = "";
    }

    private String getSoftwareStatus(List<AgentInstaller> agentInstallers, Locale locale)
    {
        // Shows nothing unless activated, installers are given and a version is reported.
        if (!isAgentActivated() || agentInstallers == null || getAgentReportedVersion().length() == 0)
        {
            return "";
        }
        AgentVersion current = getAgentVersion();
        if (current == null)
        {
            return "";
        }
        for (AgentInstaller installer : agentInstallers)
        {
            // Installers for other platforms are skipped. The platform text must match exactly.
            if (installer.getPlatform() != null && installer.getPlatform().equals(getPlatform()))
            {
                AgentVersion available = getAgentVersion(installer.getVersion());
                // Any newer installer for the platform means an upgrade is available: an agent at
                // 10.0 with a 10.1 installer for its platform gets the upgrade text.
                if (available != null && available.compareTo(current) > 0)
                {
                    return new Resource(CoreNamespace.CNS, "all.softwareStatus.upgradeAvailable").getString(locale);
                }
            }
        }
        // Up to date when no installer was newer, including when none matched the platform.
        return new Resource(CoreNamespace.CNS, "all.softwareStatus.upToDate").getString(locale);
    }

    /**
     * Fills the recommendation scan fields (when the last scan ran).
     */
    public void populateRecommendationSummaryFields(TNSession session)
        throws SQLException
    {
        String na = PlatformResources.NA.getString(session.getLocale());
        MultiDate last = new MultiDate();
        last.set(session, getLastDetectionEngineExecution(), na);
        // Only a machine that can have a child looks at the child's scan date.
        Host childHost = mayHaveChildren() ? getCachedChildHost(session) : null;
        if (childHost != null && childHost.getLastDetectionEngineExecution() != null)
        {
            MultiDate child = new MultiDate();
            child.set(session, childHost.getLastDetectionEngineExecution(), na);
            // Keeps the later of the two scan dates.
            last = new MultiDate(last, child, session);
        }
        summaryMergedLastDetectionEngineExecution = last;
    }

    /**
     * Fills the pattern (security update) status fields: up to date or not (ComponentVersionStatus
     * 1 up to date, 2 out of date) and since when.
     */
    public void populateSummaryFieldsForPatternStatus(TNSession session)
        throws SQLException
    {
        Locale locale = session.getLocale();
        String na = PlatformResources.NA.getString(locale);
        // Any status other than 1 or 2, including 0, reads n/a with a grey light.
        switch (getComponentVersionStatus())
        {
            case 1:
                summaryPatternStatus = new Resource(CoreNamespace.CNS, "all.patternStatus.upToDate").getString(locale);
                summaryPatternLight = Light.GREEN;
                break;
            case 2:
                summaryPatternStatus = new Resource(CoreNamespace.CNS, "all.patternStatus.outOfDate").getString(locale);
                summaryPatternLight = Light.ORANGE;
                break;
            default:
                summaryPatternStatus = na;
                summaryPatternLight = Light.GREY;
                break;
        }
        // The date is shown in full form, or n/a when unset.
        summaryPatternStatusDate = getComponentVersionStatusDate() == null ? na : DateUtilities.getDatetime(session, getComponentVersionStatusDate());
    }

    /**
     * Fills the summary fields for the computer as it was at a date (audit reports): the history
     * does not keep the other objects' states, so the current names are used.
     */
    public void populateSummaryFieldsFromHistory(Date date, TNSession session)
        throws SQLException
    {
        // Passes an empty error list, so no current errors are read. The date argument is not
        // used.
        populateSummaryFields(null, null, null, null, null, Collections.<ActiveHostError>emptyList(), null, null, false, session);
    }

    public String getSummaryDescription()
    {
        return summaryDescription;
    }

    public String getSummaryHostGroup()
    {
        return summaryHostGroup;
    }

    public String getSummarySecurityProfile()
    {
        return summarySecurityProfile;
    }

    public String getSummarySecurityProfileTooltip()
    {
        return summarySecurityProfileTooltip;
    }

    public boolean getSummarySecurityProfileBold()
    {
        return summarySecurityProfileBold;
    }

    public String getSummaryRelayGroup()
    {
        return summaryRelayGroup;
    }

    public String getSummaryUpdateSource()
    {
        return summaryUpdateSource;
    }

    public String getSummaryHostAssetImportance()
    {
        return summaryHostAssetImportance;
    }

    public String getSummaryHostStatus()
    {
        return summaryHostStatus;
    }

    public String getSummaryHostLightIcon()
    {
        // Path of the computer's own light, before merging.
        return summaryHostLight.getIconPath();
    }

    public String getSummaryMergedHostStatus()
    {
        return summaryMergedHostStatus;
    }

    public String getSummaryMergedHostLightIcon()
    {
        return summaryMergedHostLight.getIconPath();
    }

    /**
     * The tooltip of the host light: the merged status.
     */
    public String getSummaryMergedHostLightString()
    {
        return summaryMergedHostStatus;
    }

    /**
     * The merged host light as a number: 0 green, 1 orange, 2 red, 3 grey, 4 not supported, 5
     * none.
     */
    public int getSummaryMergedHostLight()
    {
        // Maps the merged light to the HOST_LIGHT_* numbers. NONE goes to HOST_LIGHT_BLANK through
        // the default.
        switch (summaryMergedHostLight)
        {
            case GREEN:
                return HOST_LIGHT_GREEN;
            case ORANGE:
                return HOST_LIGHT_ORANGE;
            case RED:
                return HOST_LIGHT_RED;
            case GREY:
                return HOST_LIGHT_GREY;
            case NOT_SUPPORTED:
                return HOST_LIGHT_NOT_SUPPORTED;
            default:
                return HOST_LIGHT_BLANK;
        }
    }

    public String getSummaryMergedTasks()
    {
        return summaryMergedTasks;
    }

    public String getSummaryAgentVersion()
    {
        return summaryAgentVersion;
    }

    public String getSummaryMergedAgentVersion()
    {
        return summaryMergedAgentVersion;
    }

    public String getSummaryAgentReportedHostType()
    {
        return summaryAgentReportedHostType;
    }

    public String getSummaryShortAgentReportedHostType()
    {
        return summaryShortAgentReportedHostType;
    }

    public String getSummarySoftwareStatus()
    {
        return summarySoftwareStatus;
    }

    public String getSummaryPatternStatus()
    {
        return summaryPatternStatus;
    }

    public String getSummaryPatternStatusDate()
    {
        return summaryPatternStatusDate;
    }

    public String getSummaryPatternStatusIcon()
    {
        return summaryPatternLight.getIconPath();
    }

    public String getSummaryMergedESXName()
    {
        return summaryMergedESXName;
    }

    public String getSummaryDirectoryID()
    {
        return summaryDirectoryID;
    }

    public String getSummaryCloudInstanceMetadata()
    {
        return summaryCloudInstanceMetadata;
    }

    public String getSummaryGCPNetworkTags()
    {
        return summaryGCPNetworkTags;
    }

    public String getSummaryUserName()
    {
        return summaryUserName;
    }

    public String getSummaryNSXGroupName()
    {
        return getNSXSecurityGroups() == null ? "" : getNSXSecurityGroups();
    }

    public String getSummaryDeploymentModel()
    {
        return getDeploymentModel() == null ? "" : getDeploymentModel();
    }

    public String getSummaryDockerIcon()
    {
        return (isDockerRunning() ? Light.GREEN : Light.NONE).getIconPath();
    }

    public String getSummaryVirtualPowerState()
    {
        // Returns a fixed token for each power state, empty for unknown.
        switch (getVirtualPowerState())
        {
            case POWERSTATE_OFF:
                return "poweredOff";
            case POWERSTATE_ON:
                return "poweredOn";
            case POWERSTATE_SUSPENDED:
                return "suspended";
            default:
                return "";
        }
    }

    public String getSummaryAgentFingerprint()
    {
        // Uses the child's fingerprint only when a child is already cached. No query is made here.
        if (mayHaveChildren() && cachedChildHost != null)
        {
            return cachedChildHost.getAgentFingerprint();
        }
        return getAgentFingerprint();
    }

    public String getSummaryApplianceAgentFingerprint()
    {
        // The machine's own fingerprint shows as the appliance's only for machines that can have a
        // child.
        return mayHaveChildren() ? getAgentFingerprint() : "";
    }

    public String getSummaryAgentUpgradeScheduleName()
    {
        return summaryAgentUpgradeScheduleName;
    }

    public String getSummaryAgentUpgradeToVersion()
    {
        return summaryAgentUpgradeToVersion;
    }

    public List<ActiveHostError> getSummaryActiveHostErrors()
    {
        return summaryActiveHostErrors;
    }

    public List<HostTask> getSummaryActiveHostTasks()
    {
        return summaryActiveHostTasks;
    }

    public String getSummaryMergedLastAgentCommunicationSmart()
    {
        return summaryMergedLastAgentCommunication.getSmartString();
    }

    public String getSummaryMergedLastAgentCommunication()
    {
        return summaryMergedLastAgentCommunication.getText();
    }

    public long getSummaryMergedLastAgentCommunicationLong()
    {
        return summaryMergedLastAgentCommunication.getTime();
    }

    public String getSummaryMergedLastSuccessfulUpdateSmart()
    {
        return summaryMergedLastSuccessfulUpdate.getSmartString();
    }

    public String getSummaryMergedLastSuccessfulUpdate()
    {
        return summaryMergedLastSuccessfulUpdate.getText();
    }

    public long getSummaryMergedLastSuccessfulUpdateLong()
    {
        return summaryMergedLastSuccessfulUpdate.getTime();
    }

    public String getSummaryLastModifiedSmart()
    {
        return summaryLastModified.getSmartString();
    }

    public String getSummaryLastModified()
    {
        return summaryLastModified.getText();
    }

    public long getSummaryLastModifiedLong()
    {
        return summaryLastModified.getTime();
    }

    public String getSummaryMergedLastDetectionEngineExecution()
    {
        return summaryMergedLastDetectionEngineExecution.getText();
    }

    public String getSummaryMergedLastDetectionEngineExecutionSmart()
    {
        return summaryMergedLastDetectionEngineExecution.getSmartString();
    }

    public long getSummaryMergedLastDetectionEngineExecutionLong()
    {
        return summaryMergedLastDetectionEngineExecution.getTime();
    }

    // ------------------------------------------------------------------------------------------
    // Auditing
    // ------------------------------------------------------------------------------------------

    public void auditCreated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_UPDATED, this, getName(), session);
    }

    /**
     * Records the change with a text of what changed (the module screens' settings).
     */
    public void auditUpdated(TNSession session, String changes)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_UPDATED, this, getName(), session);
        // The change text is only logged at debug level. The saved event is the same as in
        // auditUpdated.
        if (changes != null && changes.length() > 0 && log.isDebugEnabled())
        {
            log.debug("Host " + getHostID() + " updated: " + changes);
        }
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_DELETED, this, getName(), session);
    }

    public void auditMoved(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_MOVED, this, getName(), session);
    }

    public void auditAssignedHostAssetImportance(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_UPDATED, this, getName(), session);
    }

    public void auditSelfProtectionEnabled(TNSession session, String changes)
        throws SQLException
    {
        // Recorded as a plain host update. The changes text is not used.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_UPDATED, this, getName(), session);
    }

    public void auditSelfProtectionDisabled(TNSession session, String changes)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_UPDATED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        AuditBuilder audit = new AuditBuilder(session.getLocale());
        audit.append(AuditBuilder.HOSTNAME, getHostname());
        audit.append(new Resource(CoreNamespace.CNS, "all.displayName"), getDisplayname());
        audit.append(AuditBuilder.DESCRIPTION, getDescription());
        // Core fields first, then each plug-in's header, body and overrides in turn.
        for (HostPlugin plugin : hostPlugins.getAll())
        {
            try
            {
                plugin.getFullDescriptionHeader(this, audit, hideUnlicensedModulesAuditDesc, session);
                plugin.getFullDescriptionBody(this, audit, date, snapshot, hideUnlicensedModulesAuditDesc, session);
                plugin.getFullDescriptionForOverrides(this, audit, date, snapshot, hideUnlicensedModulesAuditDesc, session);
            }
            catch (SQLException e)
            {
                // SQL errors stop the audit text. Other exceptions are logged and the rest of that
                // plug-in's text is skipped, after anything it had already appended.
                throw e;
            }
            catch (Exception e)
            {
                log.warn("Audit text of host " + getHostID() + " not given by " + plugin.getClass().getName(), e);
            }
        }
        return audit.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        if (!(lastObject instanceof Host))
        {
            // Only another Host can be compared. Anything else gives "".
            return "";
        }
        Host last = (Host)lastObject;
        AuditBuilder audit = new AuditBuilder(session.getLocale());
        audit.appendIfChanged(AuditBuilder.HOSTNAME, last.getHostname(), getHostname());
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.displayName"), last.getDisplayname(), getDisplayname());
        audit.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        // Policy, group and relay group are compared by their IDs, not their names.
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.policy"), last.getSecurityProfileID(), getSecurityProfileID());
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.group"), last.getHostGroupID(), getHostGroupID());
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.relayGroup"), last.getRelayListID(), getRelayListID());
        for (HostPlugin plugin : hostPlugins.getAll())
        {
            try
            {
                plugin.getChangedDescriptionHeader(this, last, audit, hideUnlicensedModulesAuditDesc, session);
                plugin.getChangedDescriptionBody(this, audit, date, snapshot, last, lastDate, lastSnapshot, hideUnlicensedModulesAuditDesc, session);
                plugin.getChangedDescriptionOverrides(this, audit, date, snapshot, last, lastDate, lastSnapshot, hideUnlicensedModulesAuditDesc, session);
            }
            catch (SQLException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                log.warn("Audit changes of host " + getHostID() + " not given by " + plugin.getClass().getName(), e);
            }
        }
        return audit.toString();
    }

    /**
     * The objects whose state belongs in the computer's audit snapshot (the plug-ins' rows).
     */
    public List<PersistentObject<ITNSession>> getRelatedForAudit(TNSession session)
        throws SQLException
    {
        List<PersistentObject<ITNSession>> related = new ArrayList<PersistentObject<ITNSession>>();
        for (HostPlugin plugin : hostPlugins.getAll())
        {
            // Each plug-in appends its own objects to the shared list.
            plugin.getRelatedForAudit(this, related, session);
        }
        return related;
    }

    public String toString()
    {
        // For example, "web01 (42)", or "web01 (null)" before the first save.
        return getHostname() + " (" + getHostID() + ")";
    }
}
