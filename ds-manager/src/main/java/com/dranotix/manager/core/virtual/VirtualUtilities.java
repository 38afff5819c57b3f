/*
 * Collects the manager's static helpers for vCenter and NSX work; the only state is three static
 * maps: the per-namespace registries of combined mode affinities and TPM monitors, and the
 * recent-move times by tenant and computer. The inventory helpers build one vSphere property
 * filter that walks from the root folder, and getManagedNodes turns the property collector's
 * answer into wrappers keyed by vCenter ID. The connector methods check input, open and close
 * vCenter connections or NSX requests, and change connector, NSX manager and group rows inside one
 * transaction. Only after that transaction block ends do they send RESTART_VIRTUAL_THREAD, so each
 * node's watcher thread restarts against the committed rows.
 */
package com.dranotix.manager.core.virtual;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.GenericVersion;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.EventBasedTaskAction;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.NSXManager;
import com.dranotix.manager.core.db.NSXManagerPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualESX;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.VirtualVMPeer;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.core.virtualization.vmware.INSXRequest;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXException;
import com.dranotix.manager.core.virtualization.vmware.exceptions.VCenterConfigurationException;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.dranotix.manager.webclient.screens.VirtualConversionBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.messaging.ManagerMessages;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.FailedLoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The manager's work with vCenters and NSX managers (outside servers, reached with the vSphere
 * API and the NSX REST API): connections, the vCenter inventory, the vCenter connectors' setup,
 * the TPM check of ESX servers, and the combined mode affinities the modules register.
 */
public class VirtualUtilities
{
    private static final Log log = LogFactory.getLog(VirtualUtilities.class);

    /** How long after a move between ESX servers a machine counts as recently moved, ms. */
    public static final long RECENT_VMOTION_MS = 30L * 60 * 1000;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private VirtualUtilities()
    {
    }

    // ------------------------------------------------------------------ combined mode affinities

    /** The groups of modules whose combined mode affinity is set together. */
    public enum AFFINITY_GROUP
    {
        /** Each module has its own setting. */
        NONE,
        /** The network modules (firewall, intrusion prevention) share one master setting. */
        NETWORK
    }

    /**
     * Where a module runs when a computer has both an agent and an appliance: its setting
     * (agent, appliance, appliance or agent) and its group.
     */
    public static class CombinedModeAffinity
    {
        private final ModuleCode moduleCode;
        private final IHostSettingInfo settingInfo;
        private final AFFINITY_GROUP affinityGroup;

        /**
         * Stores the three values as given, without checks; nulls pass through. The fields are
         * final, so an affinity never points to other objects after construction.
         */
        public CombinedModeAffinity(ModuleCode moduleCode, IHostSettingInfo settingInfo, AFFINITY_GROUP affinityGroup)
        {
            this.moduleCode = moduleCode;
            this.settingInfo = settingInfo;
            this.affinityGroup = affinityGroup;
        }

        public ModuleCode getModuleCode()
        {
            return moduleCode;
        }

        public IHostSettingInfo getSettingInfo()
        {
            return settingInfo;
        }

        public AFFINITY_GROUP getAffinityGroup()
        {
            return affinityGroup;
        }
    }

    /**
     * Filled by modules under their own namespace, so deregisterAllCombinedModeAffinities with the
     * same namespace can remove one module's entries without touching the others.
     */
    private static final ThingsByNamespace<CombinedModeAffinity> affinities = new ThingsByNamespace<>();

    public static void registerCombinedModeAffinity(Namespace namespace, ModuleCode moduleCode, IHostSettingInfo settingInfo,
                    AFFINITY_GROUP affinityGroup)
    {
        // Each call adds a new affinity object; a module that registers several settings calls
        // this once per setting under the same namespace.
        affinities.addTo(namespace, new CombinedModeAffinity(moduleCode, settingInfo, affinityGroup));
    }

    public static void deregisterAllCombinedModeAffinities(Namespace namespace)
    {
        // Meant for a module that unloads, so the list getCombinedModeAffinityList returns no
        // longer holds its settings.
        affinities.removeAllFrom(namespace);
    }

    /** Every registered affinity, the core's last. */
    public static List<CombinedModeAffinity> getCombinedModeAffinityList()
    {
        // The order comes from ThingsByNamespace.getAllCoreLast, so the core namespace's
        // affinities follow those of the other namespaces.
        return affinities.getAllCoreLast();
    }

    // ------------------------------------------------------------------ TPM

    /** The outcome of a TPM check, for the screen. */
    public static class TPMResult
    {
        /** Whether the ESX record changed (and is to be saved). */
        public final boolean esxChanged;
        /** 0 check, 1 warning, 2 error. */
        public final int messageSeverity;
        /** What to tell the administrator, or null. */
        public final Resource messageResource;

        /**
         * Holds the three values as given; messageResource is null in the combined result when
         * every monitor returned null.
         */
        public TPMResult(boolean esxChanged, int messageSeverity, Resource messageResource)
        {
            this.esxChanged = esxChanged;
            this.messageSeverity = messageSeverity;
            this.messageResource = messageResource;
        }
    }

    /** A module that checks an ESX server's TPM (the integrity module). */
    public interface ITPMChangeMonitor
    {
        /**
         * An implementation may return null; updateTPMRegisters skips such a result, so it adds
         * neither a change nor a message.
         */
        TPMResult updateTPMRegisters(Host host, ManagedObjectReference hostManagedObjectReference, VirtualESX esx, boolean forceSystemEvent,
                        VirtualConnection connection, TNSession session);
    }

    /**
     * Registered like the affinities, per namespace, so a module can take back all its monitors at
     * once with deregisterAllTPMChangeMonitors.
     */
    private static final ThingsByNamespace<ITPMChangeMonitor> tpmMonitors = new ThingsByNamespace<>();

    public static void registerTPMChangeMonitor(Namespace namespace, ITPMChangeMonitor monitor)
    {
        tpmMonitors.addTo(namespace, monitor);
    }

    public static void deregisterAllTPMChangeMonitors(Namespace namespace)
    {
        tpmMonitors.removeAllFrom(namespace);
    }

    /**
     * Runs the registered TPM checks on the ESX server. The result is the most severe of theirs
     * (the ESX changed when any says so); with no check registered, a warning that the TPM check
     * is not available.
     */
    public static TPMResult updateTPMRegisters(Host host, ManagedObjectReference hostManagedObjectReference, VirtualESX esx,
                    boolean forceSystemEvent, VirtualConnection connection, TNSession session)
    {
        List<ITPMChangeMonitor> monitors = tpmMonitors.getAll();
        if (monitors.isEmpty())
        {
            // With no monitor there is nothing that could change the ESX record, so esxChanged is
            // false and the severity is 1 (warning).
            return new TPMResult(false, 1, new Resource(CoreNamespace.CNS, "error.tpmCheckNotAvailable"));
        }
        // Example: monitors returning (false, 0), (true, 2, R) and (false, 1, S) give changed true
        // and worst (true, 2, R); the result is (true, 2, R).
        TPMResult worst = null;
        boolean changed = false;
        for (ITPMChangeMonitor monitor : monitors)
        {
            TPMResult r = monitor.updateTPMRegisters(host, hostManagedObjectReference, esx, forceSystemEvent, connection, session);
            // A monitor with nothing to say returns null; it is passed over and cannot become the
            // worst result.
            if (r == null)
            {
                continue;
            }
            // The change flag is an OR over every non-null result, not the worst one's alone, so a
            // harmless monitor's change still gets saved.
            changed |= r.esxChanged;
            // The comparison is strict, so when two monitors report the same severity the first
            // one's message is kept.
            if (worst == null || r.messageSeverity > worst.messageSeverity)
            {
                worst = r;
            }
        }
        // Reached when every monitor returned null: no change reported and severity 0 with no
        // message.
        if (worst == null)
        {
            return new TPMResult(changed, 0, null);
        }
        // A new result is built because the change flag may come from a monitor other than the one
        // whose severity and message are reported.
        return new TPMResult(changed, worst.messageSeverity, worst.messageResource);
    }

    // ------------------------------------------------------------------ vCenter inventory

    /** One object of the vCenter inventory with the properties read of it. */
    public static class ManagedObjectWrapper
    {
        private final ManagedObjectReference mor;
        /**
         * Filled by getManagedNodes, keyed by the property path as written in PROPERTIES (for
         * example "runtime.powerState"), with the value vSphere returned.
         */
        private final Map<String, Object> properties = new HashMap<>();

        public ManagedObjectWrapper(ManagedObjectReference mor)
        {
            this.mor = mor;
        }

        public ManagedObjectReference getMor()
        {
            return mor;
        }

        /** Its type: Datacenter, Folder, HostSystem, VirtualMachine, ClusterComputeResource ... */
        public String getType()
        {
            return mor.getType();
        }

        /** Its vCenter ID, such as "vm-42". */
        public String getID()
        {
            return mor.getVal();
        }

        public Map<String, Object> getProperties()
        {
            // Returns the map itself, not a copy; getManagedNodes fills the wrapper through this
            // getter.
            return properties;
        }

        public Object getProperty(String name)
        {
            return properties.get(name);
        }

        public String getPropertyAsString(String name)
        {
            // A property that was not read and one read as null both give null here.
            Object v = properties.get(name);
            return v == null ? null : v.toString();
        }

        public String getName()
        {
            // Every row of PROPERTIES asks for "name", so this is null only when vCenter left the
            // property out of its answer.
            return getPropertyAsString("name");
        }
    }

    /** The properties read of each type. */
    static final String[][] PROPERTIES = {
        { "Folder", "name", "parent" },
        { "Datacenter", "name", "parent" },
        { "ClusterComputeResource", "name", "parent" },
        { "ComputeResource", "name", "parent" },
        { "ResourcePool", "name", "parent" },
        { "HostSystem", "name", "parent", "hardware.systemInfo.uuid", "hardware.systemInfo.vendor", "hardware.systemInfo.model",
            "summary.hardware.cpuModel", "summary.hardware.numCpuCores", "summary.hardware.numNics", "summary.config.product.fullName",
            "summary.config.product.version", "runtime.powerState" },
        { "VirtualMachine", "name", "parent", "config.uuid", "config.instanceUuid", "config.template", "config.guestFullName",
            "config.annotation", "config.hardware.numCPU", "config.hardware.memoryMB", "guest.hostName", "guest.ipAddress",
            "guest.toolsStatus", "runtime.powerState", "runtime.host", "runtime.bootTime" } };

    /**
     * A SelectionSpec only names a TraversalSpec defined elsewhere in the same filter; that
     * reference is what lets the walk go around, such as a folder back into folders.
     */
    private static SelectionSpec select(String name)
    {
        SelectionSpec s = new SelectionSpec();
        s.setName(name);
        return s;
    }

    /**
     * Skip false makes the collector report the objects a traversal reaches as well as walk
     * through them; without it folders, pools and the like would be passed over silently.
     */
    private static TraversalSpec traverse(String name, String type, String path, SelectionSpec... next)
    {
        TraversalSpec t = new TraversalSpec();
        t.setName(name);
        t.setType(type);
        t.setPath(path);
        t.setSkip(Boolean.FALSE);
        t.setSelectSet(next);
        return t;
    }

    /**
     * The filter that walks the whole inventory from the root folder (folders, data centers,
     * clusters, resource pools, ESX servers, machines) and reads PROPERTIES of each object.
     */
    public static PropertyFilterSpec[] getFullTreePropertyFilterSpec(VirtualConnection connection)
    {
        // Resource pools lead on to their child pools and their machines; rpToRp names itself, so
        // nested pools are followed to any depth.
        TraversalSpec rpToRp = traverse("rpToRp", "ResourcePool", "resourcePool", select("rpToRp"), select("rpToVm"));
        TraversalSpec rpToVm = traverse("rpToVm", "ResourcePool", "vm");
        TraversalSpec crToRp = traverse("crToRp", "ComputeResource", "resourcePool", select("rpToRp"), select("rpToVm"));
        // From a compute resource or cluster the walk reaches its ESX servers and, through crToRp,
        // its root resource pool.
        TraversalSpec crToH = traverse("crToH", "ComputeResource", "host");
        // A data center's host and machine folders are entered through visitFolders again, so
        // folders nested below them are walked too.
        TraversalSpec dcToHf = traverse("dcToHf", "Datacenter", "hostFolder", select("visitFolders"));
        TraversalSpec dcToVmf = traverse("dcToVmf", "Datacenter", "vmFolder", select("visitFolders"));
        // The name here is "HToVm" with a capital H, unlike the variable; select("HToVm") must
        // match this name exactly or the reference finds nothing.
        TraversalSpec hToVm = traverse("HToVm", "HostSystem", "vm", select("visitFolders"));
        // The folder traversal is the hub: from any child entity it can go on to folders, data
        // centers, compute resources, ESX servers and pools, whichever type the child has.
        TraversalSpec visitFolders = traverse("visitFolders", "Folder", "childEntity", select("visitFolders"), select("dcToHf"),
                        select("dcToVmf"), select("crToH"), select("crToRp"), select("HToVm"), select("rpToVm"));
        ObjectSpec root = new ObjectSpec();
        // The walk starts at the service instance's root folder, so the filter covers the whole
        // inventory of this vCenter.
        root.setObj(connection.getServiceInstance().getRootFolder().getMOR());
        root.setSkip(Boolean.FALSE);
        // All eight traversals are listed on the root so every name the selections use is defined
        // within this filter.
        root.setSelectSet(new SelectionSpec[] { visitFolders, dcToVmf, dcToHf, crToH, crToRp, rpToRp, hToVm, rpToVm });
        List<PropertySpec> propertySpecs = new ArrayList<>();
        // Each row makes one PropertySpec; for the Folder row this gives type "Folder" with paths
        // {"name", "parent"}.
        for (String[] type : PROPERTIES)
        {
            PropertySpec p = new PropertySpec();
            p.setType(type[0]);
            // All false limits the answer to the listed paths instead of every property of each
            // object.
            p.setAll(Boolean.FALSE);
            // The first element is the type, so the paths are the rest: a row of length 3 gives 2
            // paths.
            String[] paths = new String[type.length - 1];
            System.arraycopy(type, 1, paths, 0, paths.length);
            p.setPathSet(paths);
            propertySpecs.add(p);
        }
        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setObjectSet(new ObjectSpec[] { root });
        spec.setPropSet(propertySpecs.toArray(new PropertySpec[0]));
        // Returned as a one-element array; a caller that needs the single spec, as when creating a
        // filter, takes element 0.
        return new PropertyFilterSpec[] { spec };
    }

    /** The objects the filter finds, by their vCenter ID, in the order found. */
    public static Map<String, ManagedObjectWrapper> getManagedNodes(PropertyFilterSpec[] specs, VirtualConnection connection) throws Exception
    {
        // A LinkedHashMap keeps the order the collector answered in; if two objects shared an ID,
        // the later one would replace the earlier while keeping the earlier one's position.
        Map<String, ManagedObjectWrapper> nodes = new LinkedHashMap<>();
        ObjectContent[] contents = connection.getServiceInstance().getPropertyCollector().retrieveProperties(specs);
        // The collector answers null when nothing matched; the caller then gets an empty map,
        // never null.
        if (contents == null)
        {
            return nodes;
        }
        for (ObjectContent content : contents)
        {
            ManagedObjectWrapper wrapper = new ManagedObjectWrapper(content.getObj());
            // An object without properties in the answer still gets an entry, with an empty
            // property map.
            if (content.getPropSet() != null)
            {
                for (DynamicProperty property : content.getPropSet())
                {
                    wrapper.getProperties().put(property.getName(), property.getVal());
                }
            }
            nodes.put(content.getObj().getVal(), wrapper);
        }
        return nodes;
    }

    // ------------------------------------------------------------------ connections

    /**
     * Logs in to the vCenter; InvalidVirtualTypeException when the server is a stand-alone ESX
     * server rather than a vCenter.
     */
    public static VirtualConnection openConnection(String address, int port, String userName, String password, ILimitedContext context)
                    throws Exception
    {
        // Creating the connection logs in, so a wrong account or unreachable server fails here and
        // the exception reaches the caller unchanged.
        VirtualConnection connection = new VirtualConnection(address, port, userName, password, context);
        AboutInfo about = connection.getAboutInfo();
        // A missing about info or API type is let through as a vCenter; only a type that is known
        // and differs from "VirtualCenter" is refused.
        String apiType = about == null ? null : about.getApiType();
        if (apiType != null && !"VirtualCenter".equals(apiType))
        {
            // Logged out before throwing so the refused login leaves no open session behind.
            connection.disconnect();
            throw new InvalidVirtualTypeException(address + " is not a vCenter (" + apiType + ")", apiType);
        }
        return connection;
    }

    /** Logs in and out again; throws what the login threw. */
    public static void testConnection(String address, int port, String userName, String password, ILimitedContext context) throws Exception
    {
        // A stand-alone ESX server also fails here, with InvalidVirtualTypeException from
        // openConnection.
        disconnect(openConnection(address, port, userName, password, context));
    }

    /** Logs out; null is fine. */
    public static void disconnect(VirtualConnection connection)
    {
        if (connection != null)
        {
            connection.disconnect();
        }
    }

    public static String getVCenterVersion(VirtualConnection connection)
    {
        AboutInfo about = connection.getAboutInfo();
        // Null when the server gave no about info; the same holds for the build below.
        return about == null ? null : about.getVersion();
    }

    public static String getVCenterBuild(VirtualConnection connection)
    {
        AboutInfo about = connection.getAboutInfo();
        return about == null ? null : about.getBuild();
    }

    /** The instance UUID of the connector's vCenter (logs in to ask it). */
    public static String getVCenterInstanceUUID(Virtual virtual, ILimitedContext context) throws Exception
    {
        // The connection is closed by try-with-resources whether or not the question succeeds;
        // login failures propagate to the caller.
        try (VirtualConnection connection = new VirtualConnection(virtual, true, context))
        {
            AboutInfo about = connection.getAboutInfo();
            return about == null ? null : about.getInstanceUuid();
        }
    }

    // ------------------------------------------------------------------ NSX

    /** A request object for the NSX manager of the type (1 NSX-V, 2 NSX-T). */
    public static INSXRequest openNSXConnection(String address, int port, String account, String password, int nsxType)
    {
        return NSXUtilities.createRequest(address, port, account, password, nsxType);
    }

    /**
     * The version of the NSX manager, asked as the type. As NSX-V, NSXException
     * WRONG_NSX_TYPE (8) when the server is no NSX-V; FailedLoginException for a wrong
     * account; CertificateException for a certificate not trusted yet.
     */
    public static String getNSXVersion(String address, int port, String account, String password, int nsxType, ILimitedContext context)
                    throws Exception
    {
        // Builds a new request for each call; the question asked depends on nsxType, as detectNSX
        // relies on for its fallback.
        return openNSXConnection(address, port, account, password, nsxType).nsxGetVersion(context);
    }

    /**
     * Whether the vCenter's NSX-V license includes network introspection: a license of an NSX
     * edition other than the endpoint-only one. False when it cannot be told.
     */
    public static boolean isNSXVNetworkFeatureAvailable(String address, int port, String userName, String password, ILimitedContext context)
    {
        // Starts null so the finally block can call disconnect even when the login itself failed.
        VirtualConnection connection = null;
        try
        {
            connection = openConnection(address, port, userName, password, context);
            LicenseManagerLicenseInfo[] licenses = connection.getServiceInstance().getLicenseManager().getLicenses();
            if (licenses == null)
            {
                return false;
            }
            for (LicenseManagerLicenseInfo license : licenses)
            {
                // The first license that counts as an NSX network license ends the loop with true;
                // later licenses are not read.
                if (isNSXNetworkLicense(license.getEditionKey(), license.getName(), license.getProperties()))
                {
                    return true;
                }
            }
            return false;
        }
        catch (Exception ex)
        {
            log.warn("Could not read the NSX licensing of " + address + ": " + ex.getMessage());
            return false;
        }
        finally
        {
            disconnect(connection);
        }
    }

    /** An NSX edition license that is not the endpoint-only one. */
    static boolean isNSXNetworkLicense(String editionKey, String name, KeyAnyValue[] properties)
    {
        // Example: edition key null and name "NSX Advanced" give "" and "nsx advanced": the name
        // contains "nsx" and neither text contains "endpoint", so true; a name "NSX Endpoint"
        // gives false.
        String edition = editionKey == null ? "" : editionKey.toLowerCase();
        String licenseName = name == null ? "" : name.toLowerCase();
        // Either the edition key starting with "nsx" or the name containing it is enough to treat
        // the license as NSX.
        if (!edition.startsWith("nsx") && !licenseName.contains("nsx"))
        {
            return false;
        }
        return !edition.contains("endpoint") && !licenseName.contains("endpoint");
    }

    /**
     * The note the vCenter wizard and properties show about the NSX-V security features: with
     * network introspection, every module on the appliance; without, only anti-malware and
     * integrity monitoring.
     */
    public static String getNSXSecurityFeatureMessages(Boolean isNetworkFeatureAvailable, ResourceManager rm)
    {
        // Null counts as not available, so a caller that could not find out shows the note for the
        // limited set.
        if (Boolean.TRUE.equals(isNetworkFeatureAvailable))
        {
            return rm.getString("virtualWizard.nsx.networkFeatureAvailable");
        }
        return rm.getString("virtualWizard.nsx.networkFeatureNotAvailable");
    }

    // ------------------------------------------------------------------ vMotion and filter driver

    private static final Map<String, Long> recentVMotions = new ConcurrentHashMap<>();

    private static String key(Integer hostID, ILimitedContext context)
    {
        // Example: tenant ID "7" and computer 42 give "7:42", keeping tenants apart in the one
        // shared map; a null ID gives "7:null".
        return context.getTenantInfo().getID() + ":" + hostID;
    }

    /** Notes that the machine moved to another ESX server now (the virtual sync sees it). */
    public static void recordVMotion(Integer hostID, ILimitedContext context)
    {
        // A later move overwrites the earlier time, so the 30 minutes count from the latest move.
        recentVMotions.put(key(hostID, context), Long.valueOf(System.currentTimeMillis()));
    }

    /** Whether the machine moved to another ESX server in the last RECENT_VMOTION_MS. */
    public static boolean wasRecentVMotion(Host host, ILimitedContext context)
    {
        Long when = recentVMotions.get(key(host.getHostID(), context));
        if (when == null)
        {
            return false;
        }
        // Example: recorded at T; at T plus exactly 30 minutes the difference equals the limit and
        // still counts as recent; one millisecond later it does not and the entry is dropped.
        if (System.currentTimeMillis() - when.longValue() > RECENT_VMOTION_MS)
        {
            // Entries are only dropped here, when asked about after they expire; a computer never
            // asked about keeps its entry.
            recentVMotions.remove(key(host.getHostID(), context));
            return false;
        }
        return true;
    }

    /**
     * Whether an appliance of the list cannot be upgraded to the latest version because its ESX
     * server still has the old fast path (filter) driver, which the latest appliances no longer
     * use and which has to be removed first.
     */
    public static boolean doesFilterDriverPreventUpgradeToLatest(List<Host> dsvaList, TNSession session) throws Exception
    {
        // An empty list gives false; the first appliance that reports a fast path driver version
        // ends the loop with true.
        for (Host dsva : dsvaList)
        {
            if (VirtualVMPeer.getFastPathDriverVersion(dsva, session) != null)
            {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ vCenter connector setup

    /**
     * Checks a vCenter connector's fields: type (1 vCenter, 2 ESX), address, port, that no other
     * connector has the same endpoint (by resolved address; also by port where the hidden
     * environment setting is 2; skipped on update), name and description.
     */
    public static void validateVCenterSetting(int serverType, String serverAddress, int serverPort, String name, String description,
                    String userName, String password, boolean isUpdate, ILimitedContext context) throws ValidationException
    {
        // The checks run in a fixed order and the first failure throws, so the administrator sees
        // one message at a time.
        if (serverType != 1 && serverType != 2)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerType"));
        }
        // isValidHostnameOrIP decides what counts as an address; null is refused before it is
        // called.
        if (serverAddress == null || !ValidationUtilities.isValidHostnameOrIP(serverAddress, true))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerAddress"));
        }
        if (!ValidationUtilities.isValidPort(serverPort))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerPort"));
        }
        if (userName == null || userName.isEmpty())
        {
            throw new ValidationException(PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK);
        }
        if (password == null || password.isEmpty())
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
        }
        // On update the connector's own row would match itself, so the duplicate check runs only
        // for a new connector.
        if (!isUpdate)
        {
            try (TNConnection connection = context.beginConnection())
            {
                boolean portMatters;
                try
                {
                    // When the setting cannot be read, port stays out of the comparison, the
                    // stricter choice since more connectors then count as the same.
                    portMatters = Settings.loadSystemSettingAsInt(SystemSettingHidden.environment, context) == 2;
                }
                catch (Exception ex)
                {
                    log.warn("Could not read the environment setting; comparing by address only: " + ex.getMessage());
                    portMatters = false;
                }
                for (Virtual v : VirtualPeer.doSelect(new Criteria(), connection))
                {
                    boolean same = isSameServerAddress(serverAddress, v.getServerAddress());
                    if (portMatters)
                    {
                        same = same && serverPort == v.getServerPort();
                    }
                    if (same)
                    {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.virtualAddressInUse"));
                    }
                }
            }
            catch (ValidationException ex)
            {
                // Rethrown so the duplicate finding reaches the caller instead of falling into the
                // catch below.
                throw ex;
            }
            catch (Exception ex)
            {
                // A database or other failure skips only the duplicate check; the name and
                // description checks below still run.
                log.warn("The duplicate vCenter check was skipped: " + ex.getMessage());
            }
        }
        if (name == null || name.length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(name))
        {
            // The message is formatted with the number given here.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        // A null description is accepted; only a present one is checked for length.
        if (description != null && !ValidationUtilities.isValidDescription(description))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] {
                ValidationUtilities.MAX_DESCRIPTION_LENGTH }));
        }
    }

    /** Whether the two addresses name the same server: the same text, or the same resolved address. */
    private static boolean isSameServerAddress(String address, String other)
    {
        // Text comparison first: "VC1.LOCAL" and "vc1.local" match without any lookup.
        if (address.equalsIgnoreCase(other))
        {
            return true;
        }
        try
        {
            // Resolves both names for each existing connector, so the duplicate check does one or
            // two lookups per row and can wait on DNS.
            return InetAddress.getByName(address).equals(InetAddress.getByName(other));
        }
        catch (Exception ex)
        {
            // A name that does not resolve counts as a different server, so the connector is not
            // refused as a duplicate.
            return false;
        }
    }

    /** Logs in to the vCenter and out again; throws what the login threw. */
    public static void checkVCenterConnection(String serverAddress, int serverPort, String name, String description, String userName,
                    String password, boolean requireVCenter, ILimitedContext context) throws Exception
    {
        // With requireVCenter false the connection is opened directly, so a stand-alone ESX server
        // passes as well.
        VirtualConnection connection = requireVCenter ? openConnection(serverAddress, serverPort, userName, password, context)
                        : new VirtualConnection(serverAddress, serverPort, userName, password, context);
        disconnect(connection);
    }

    /** Checks an NSX manager's fields: address, port, account, password and the appliance web server URL. */
    public static void validateNSXSetting(String nsxAddress, int nsxPort, String nsxAccount, String nsxPassword, String webserverUrl)
                    throws ValidationException
    {
        if (nsxAddress == null || !ValidationUtilities.isValidHostnameOrIP(nsxAddress, true))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidNSXAddress"));
        }
        if (!ValidationUtilities.isValidPort(nsxPort))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidNSXPort"));
        }
        if (nsxAccount == null || nsxAccount.isEmpty())
        {
            throw new ValidationException(PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK);
        }
        if (nsxPassword == null || nsxPassword.isEmpty())
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
        }
        // A null or blank URL is allowed; registerNSX and updateVirtual store it as an empty
        // string.
        if (webserverUrl != null && !webserverUrl.trim().isEmpty())
        {
            String url = webserverUrl.trim().toLowerCase();
            if (!url.startsWith("http://") && !url.startsWith("https://"))
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidWebServerUrl"));
            }
        }
    }

    /** The type (1 or 2) and version of the NSX manager: NSX-V first, NSX-T when it is no NSX-V. */
    static Object[] detectNSX(String address, int port, String account, String password, ILimitedContext context) throws Exception
    {
        try
        {
            // The answer is a two-element array: the type as an Integer at index 0 and the version
            // text at index 1, the layout checkNSXConnection and registerNSX cast back.
            return new Object[] { Integer.valueOf(INSXRequest.NSX_TYPE_V),
                getNSXVersion(address, port, account, password, INSXRequest.NSX_TYPE_V, context) };
        }
        catch (NSXException ex)
        {
            // Only the wrong-type answer leads to the NSX-T attempt; any other NSXException
            // propagates, as do login and certificate errors, which are not NSXException.
            if (ex.getErrorCode() != NSXException.WRONG_NSX_TYPE)
            {
                throw ex;
            }
            return new Object[] { Integer.valueOf(INSXRequest.NSX_TYPE_T),
                getNSXVersion(address, port, account, password, INSXRequest.NSX_TYPE_T, context) };
        }
    }

    /** Asks the NSX manager its version (as NSX-V, then as NSX-T); throws what the request threw. */
    public static void checkNSXConnection(String address, int port, String account, String password, boolean checkVersion,
                    ILimitedContext context) throws Exception
    {
        Object[] detected = detectNSX(address, port, account, password, context);
        if (checkVersion)
        {
            // The minimum depends on the type detected, not on a type the caller supplies.
            GenericVersion minimum = ((Integer) detected[0]).intValue() == INSXRequest.NSX_TYPE_V ? NSXUtilities.MINIMUM_VERSION_FOR_NSX_V
                            : NSXUtilities.MINIMUM_VERSION_FOR_NSX_T;
            // GenericVersion does the comparison; a detected version below the minimum for its
            // type is refused with ValidationException.
            if (new GenericVersion((String) detected[1]).compareTo(minimum) < 0)
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidNSXVersion"));
            }
        }
    }

    /**
     * Registers the manager with the NSX manager (service manager, service, profile) and returns
     * the NSX manager record to store (not saved: the vCenter import saves it with the
     * connector).
     *
     * @throws VCenterConfigurationException NSX_VERSION_UNSUPPORTED, or
     *         NSX_REGISTRATION_FAILED with the message to show
     */
    public static NSXManager registerNSX(String address, int port, String account, String password, String localWebServer, boolean syncPolicy,
                    String token, ILimitedContext context) throws Exception
    {
        Object[] detected;
        try
        {
            detected = detectNSX(address, port, account, password, context);
        }
        catch (FailedLoginException ex)
        {
            throw new VCenterConfigurationException(VCenterConfigurationException.NSX_REGISTRATION_FAILED,
                            new Resource(CoreNamespace.CNS, "error.invalidNSXCredential"), ex);
        }
        catch (Exception ex)
        {
            throw new VCenterConfigurationException(VCenterConfigurationException.NSX_REGISTRATION_FAILED,
                            new Resource(CoreNamespace.CNS, "error.unableToEstablishNSXConnection", new Object[] { address + ":" + port }), ex);
        }
        int nsxType = ((Integer) detected[0]).intValue();
        String version = (String) detected[1];
        GenericVersion minimum = nsxType == INSXRequest.NSX_TYPE_V ? NSXUtilities.MINIMUM_VERSION_FOR_NSX_V : NSXUtilities.MINIMUM_VERSION_FOR_NSX_T;
        // Checked before anything is configured on the NSX manager, so an unsupported version
        // leaves it untouched.
        if (new GenericVersion(version).compareTo(minimum) < 0)
        {
            throw new VCenterConfigurationException(VCenterConfigurationException.NSX_VERSION_UNSUPPORTED,
                            new Resource(CoreNamespace.CNS, "error.invalidNSXVersion"));
        }
        // Decided from the detected type and version and passed to nsxConfigure; the same value is
        // stored on the record below.
        boolean networkFeature = NSXUtilities.isNSXTNetworkFeatureAvailable(nsxType, version);
        String serviceProfileID;
        try
        {
            // nsxConfigure does the registration and returns the service profile ID, which the
            // record keeps.
            serviceProfileID = openNSXConnection(address, port, account, password, nsxType)
                            .nsxConfigure(context.getTenantInfo().getTenantGUID(), token, networkFeature, context);
        }
        catch (Exception ex)
        {
            throw new VCenterConfigurationException(VCenterConfigurationException.NSX_REGISTRATION_FAILED,
                            new Resource(CoreNamespace.CNS, "error.unableToConfigureNSX", new Object[] { address + ":" + port }), ex);
        }
        NSXManager manager = new NSXManager();
        manager.setNSXAddress(address);
        manager.setNSXPort(port);
        manager.setNSXUserID(account);
        // Only the encrypted password goes into the record; the plain one is used just for the
        // calls above.
        manager.setNSXPassword(Crypt.encrypt(password, ManagerGlobals.getPrivateKey(context)));
        manager.setNSXType(nsxType);
        manager.setNSXVersion(version);
        manager.setCallbackToken(token);
        manager.setNSXServiceProfileID(serviceProfileID);
        manager.setNSXNetworkFeatureAvailable(networkFeature);
        // A null web server URL is stored as an empty string.
        manager.setWebServerUrlForAppliance(localWebServer == null ? "" : localWebServer);
        manager.setNSXPolicySync(syncPolicy);
        return manager;
    }

    /**
     * Unlinks the connector's NSX manager: when no other connector uses it (or it is NSX-V),
     * removes the manager's service from it and deletes its record.
     *
     * @throws VCenterConfigurationException NSX_DEREGISTRATION_FAILED (203) when the service
     *         could not be removed (the link stays)
     */
    public static void unregisterNSX(Integer virtualID, ILimitedContext context) throws Exception
    {
        try (TNTransaction transaction = context.beginTransaction())
        {
            // A missing connector is not caught here, so its exception leaves the method before
            // anything changes.
            Virtual virtual = VirtualPeer.retrieveByPK(virtualID, transaction);
            if (virtual.isNSX())
            {
                NSXManager manager = NSXManagerPeer.retrieveByPK(virtual.getNSXManagerID(), transaction);
                // An NSX-V manager is cleaned up even when other connectors still use it; an NSX-T
                // one only when NSXUtilities finds it removable.
                if (NSXUtilities.isNSXManagerRemovable(manager.getNSXManagerID(), transaction) || manager.isNSXV())
                {
                    try
                    {
                        NSXUtilities.removeNSXService(manager, false, null, transaction, context);
                    }
                    catch (Exception ex)
                    {
                        // Thrown before commit, so the manager record and the connector's link
                        // stay as they were.
                        throw new VCenterConfigurationException(VCenterConfigurationException.NSX_DEREGISTRATION_FAILED,
                                        new Resource(CoreNamespace.CNS, "error.nsxFailedToDeregister"), ex);
                    }
                    manager.delete(transaction);
                }
                // The link is cleared in every NSX case, also when the manager stays because other
                // connectors still use it.
                virtual.setNSXManagerID(NSXManager.NSX_ID_NONE);
                virtual.save(transaction);
                virtual.auditUpdated(transaction);
            }
            context.commit(transaction);
        }
        // Sent after the transaction block, so every node's watcher thread for this one connector
        // restarts reading the committed row; the connector ID travels as the message flags.
        ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_VIRTUAL_THREAD, null, String.valueOf(virtualID), context);
    }

    /**
     * Changes a vCenter connector: its vCenter endpoint and account, its group's name and
     * description, and its NSX manager (linked, changed or updated; an empty NSX address with
     * one linked is refused).
     *
     * @throws VCenterConfigurationException NOT_FOUND (100) for an unknown connector, or another
     *         code with the message to show
     */
    public static void updateVirtual(Integer virtualID, String name, String description, String serverAddress, int serverPort,
                    String userName, String password, String nsxAddress, int nsxPort, String nsxAccount, String nsxPassword,
                    String webserverUrl, boolean nsxPolicySync, ILimitedContext context) throws Exception
    {
        try (TNTransaction transaction = context.beginTransaction())
        {
            Virtual virtual;
            try
            {
                virtual = VirtualPeer.retrieveByPK(virtualID, transaction);
            }
            catch (com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException ex)
            {
                // Maps the missing row to NOT_FOUND so the caller gets a message to show instead
                // of a persistence exception.
                throw new VCenterConfigurationException(VCenterConfigurationException.NOT_FOUND,
                                new Resource(CoreNamespace.CNS, "error.virtualNotFound"), ex);
            }
            virtual.setServerAddress(serverAddress);
            virtual.setServerPort(serverPort);
            virtual.setUserID(userName);
            // The password is encrypted again on every update, even when it is unchanged.
            virtual.setPassword(Crypt.encrypt(password, ManagerGlobals.getPrivateKey(transaction)));

            NSXManager current = NSXUtilities.getNSXManagerFromVirtual(virtual, transaction);
            // A blank NSX address is accepted only when none is linked; unlinking goes through
            // unregisterNSX instead.
            if (nsxAddress == null || nsxAddress.trim().isEmpty())
            {
                if (current != null)
                {
                    throw new VCenterConfigurationException(VCenterConfigurationException.NSX_CANNOT_BE_BLANKED,
                                    PlatformResources.ERROR_FALLBACK_ENABLE_TO_BLANK_NSX);
                }
            }
            else if (current != null && current.getNSXAddress().equalsIgnoreCase(nsxAddress.trim()))
            {
                current.setNSXPort(nsxPort);
                current.setNSXUserID(nsxAccount);
                current.setNSXPassword(Crypt.encrypt(nsxPassword, ManagerGlobals.getPrivateKey(transaction)));
                current.setWebServerUrlForAppliance(webserverUrl == null ? "" : webserverUrl);
                current.setNSXPolicySync(nsxPolicySync);
                current.save(transaction);
            }
            else
            {
                // A manager already stored for that address, say linked to another connector, is
                // reused; only an unknown address is registered anew.
                NSXManager target = NSXUtilities.getNSXManagerFromAddress(nsxAddress.trim(), transaction);
                if (target == null)
                {
                    // A fresh GUID becomes the callback token registerNSX stores on the new
                    // record.
                    String token = new com.dranotix.commoncore.general.GUIDGenerator().toString();
                    target = registerNSX(nsxAddress.trim(), nsxPort, nsxAccount, nsxPassword, webserverUrl, nsxPolicySync, token, context);
                }
                else
                {
                    target.setWebServerUrlForAppliance(webserverUrl == null ? "" : webserverUrl);
                    target.setNSXPolicySync(nsxPolicySync);
                }
                // Saved here, before its ID is copied into the connector below, whether it is new
                // or reused.
                target.save(transaction);
                // The old manager is checked for removal only after the new one is in place; as in
                // unregisterNSX, NSX-V is cleaned up even when shared.
                if (current != null && (NSXUtilities.isNSXManagerRemovable(current.getNSXManagerID(), transaction) || current.isNSXV()))
                {
                    try
                    {
                        NSXUtilities.removeNSXService(current, false, null, transaction, context);
                    }
                    catch (Exception ex)
                    {
                        // Unlike unregisterNSX, a failed removal is only logged; the switch to the
                        // new manager goes ahead.
                        log.warn("Could not remove the manager's service from NSX manager " + current.getNSXAddress(), ex);
                    }
                    // The old record is deleted even when removing the service failed.
                    current.delete(transaction);
                }
                virtual.setNSXManagerID(target.getNSXManagerID());
            }
            virtual.save(transaction);
            virtual.auditUpdated(transaction);

            HostGroup hostGroup = HostGroupPeer.retrieveByPK(virtual.getHostGroupID(), transaction);
            // String.valueOf turns null into "null", so a null stored description and a null new
            // one count as equal; a stored "" and a new null differ and the description is set to
            // "".
            if (!hostGroup.getName().equals(name) || !String.valueOf(hostGroup.getDescription()).equals(String.valueOf(description)))
            {
                hostGroup.setName(name);
                hostGroup.setDescription(description == null ? "" : description);
                // Validated before saving; a failure throws before commit, so none of this
                // method's changes are committed.
                hostGroup.validate(transaction);
                hostGroup.save(transaction);
                hostGroup.auditUpdated(transaction);
            }
            context.commit(transaction);
        }
        // As in unregisterNSX, sent only after the transaction block so the watcher threads
        // restart against the committed endpoint and account.
        ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_VIRTUAL_THREAD, null, String.valueOf(virtualID), context);
    }

    /**
     * Deletes a vCenter connector with its groups and computers, after removing the manager's
     * service from its NSX manager (or only this vCenter's appliances when other connectors
     * still use it). ObjectNotFoundSQLException for an unknown connector.
     */
    public static void deleteVCenter(Integer virtualID, ILimitedContext context) throws Exception
    {
        Virtual virtual;
        try (TNConnection connection = context.beginConnection())
        {
            virtual = VirtualPeer.retrieveByPK(virtualID, connection);
        }
        // Checked so a null answer becomes ObjectNotFoundSQLException, the exception this method
        // promises for an unknown connector.
        if (virtual == null)
        {
            throw new com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException("No vCenter connector " + virtualID);
        }
        Integer hostGroupID = virtual.getHostGroupID();
        String vCenterInstanceUUID = null;
        // The instance UUID is asked before the lock is taken; a failure leaves it null and the
        // deletion still goes ahead.
        if (virtual.isNSX())
        {
            try
            {
                vCenterInstanceUUID = getVCenterInstanceUUID(virtual, context);
            }
            catch (Exception ex)
            {
                log.warn("Could not ask vCenter " + virtual.getServerAddress() + " its instance UUID: " + ex.getMessage());
            }
        }
        // A lambda can capture only an effectively final local, hence this copy of the possibly
        // reassigned variable.
        final String instanceUUID = vCenterInstanceUUID;
        // The deletion runs under VirtualSync.withVirtualSyncLock for the connector's group and
        // reads the connector again in its own transaction, since the first read came before the
        // lock.
        VirtualSync.withVirtualSyncLock(hostGroupID, context, "delete vCenter", () -> {
            try (TNTransaction transaction = context.beginTransaction())
            {
                Virtual v = VirtualPeer.retrieveByPK(virtualID, transaction);
                if (v.isNSX())
                {
                    NSXManager manager = NSXManagerPeer.retrieveByPK(v.getNSXManagerID(), transaction);
                    // Same rule as unregisterNSX: a removable or NSX-V manager loses the manager's
                    // service and its record.
                    if (NSXUtilities.isNSXManagerRemovable(manager.getNSXManagerID(), transaction) || manager.isNSXV())
                    {
                        NSXUtilities.removeNSXService(manager, true, null, transaction, context);
                        manager.delete(transaction);
                    }
                    else
                    {
                        // A manager other connectors still use keeps its record; only this
                        // vCenter's deployment, named by the instance UUID, is removed, and that
                        // UUID may be null.
                        NSXUtilities.removeNSXServiceDeploymentOnly(manager, true, null, transaction, instanceUUID, context);
                    }
                }
                // Audited before the delete, while the row still exists.
                v.auditDeleted(transaction);
                v.delete(transaction);
                // the groups last: deleting the connector's group deletes the connector's row with it
                VirtualConversionBean.deleteVirtual(transaction, hostGroupID);
                context.commit(transaction);
            }
        });
        // Sent after the lock is released; each node stops this connector's thread, and since the
        // row is gone restart starts none again.
        ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_VIRTUAL_THREAD, null, String.valueOf(virtualID), context);
        // Sent to every node after the deletion, so each learns the groups and computers changed.
        ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
    }

    /**
     * Makes the two NSX protection event-based tasks for the vCenter: one (enabled) that
     * activates machines with protection available, not activated and in an NSX security
     * group, one (disabled) that deactivates activated machines in none.
     */
    public static void createEBTsForNSX(String vCenterName, ILimitedContext context) throws Exception
    {
        // Both tasks with their actions and conditions are saved in one transaction, so either
        // both exist or neither.
        try (TNTransaction transaction = context.beginTransaction())
        {
            ScheduledTask activate = newProtectionTask("virtualWizard.ebtName.activate", vCenterName, true, transaction);
            // The action's first parameter is the number given here.
            addAction(activate, ComputerEventBasedTask.Action.ACTIVATION.getValue(), Integer.valueOf(300), transaction);
            addCondition(activate, ComputerEventBasedTask.Condition.VCENTER_NAME.getName(), vCenterName, transaction);
            addCondition(activate, ComputerEventBasedTask.Condition.APPLIANCE_PROTECTION_AVAILABLE.getName(), Boolean.toString(true), transaction);
            addCondition(activate, ComputerEventBasedTask.Condition.APPLIANCE_PROTECTION_ACTIVATED.getName(), Boolean.toString(false), transaction);
            // The pattern ".+" matches any non-empty security group, so only machines in some NSX
            // security group are activated.
            addCondition(activate, ComputerEventBasedTask.Condition.NSX_SECURITY_GROUP.getName(), ".+", transaction);
            activate.auditCreated(transaction);

            ScheduledTask deactivate = newProtectionTask("virtualWizard.ebtName.deactivate", vCenterName, false, transaction);
            addAction(deactivate, ComputerEventBasedTask.Action.DEACTIVATION.getValue(), null, transaction);
            addCondition(deactivate, ComputerEventBasedTask.Condition.VCENTER_NAME.getName(), vCenterName, transaction);
            addCondition(deactivate, ComputerEventBasedTask.Condition.APPLIANCE_PROTECTION_ACTIVATED.getName(), Boolean.toString(true), transaction);
            // The pattern "^$" matches only an empty security group, the opposite of the
            // activation task's condition.
            addCondition(deactivate, ComputerEventBasedTask.Condition.NSX_SECURITY_GROUP.getName(), "^$", transaction);
            deactivate.auditCreated(transaction);

            context.commit(transaction);
        }
        // Reloaded after commit so the new tasks take effect without a restart.
        Triggers.reloadTriggers(true, context);
    }

    private static ScheduledTask newProtectionTask(String nameKey, String vCenterName, boolean enabled, TNTransaction transaction) throws Exception
    {
        // The name is the resource text formatted with the vCenter name, then passed through
        // getUniqueName so it does not clash with an existing task's name.
        String baseName = new Resource(CoreNamespace.CNS, nameKey).format(transaction, new Object[] { vCenterName });
        ScheduledTask task = new ScheduledTask();
        task.setName(ScheduledTaskPeer.getUniqueName(baseName, transaction));
        task.setNameSpace(CoreNamespace.CNS.toString());
        task.setEventType(CoreEventBasedTaskType.Type.NSX_PROTECTION_CHANGED);
        task.setFrequency(0);
        task.setEnabled(enabled);
        task.validate(transaction);
        // Saved before returning so the task has the ID that addAction and addCondition copy into
        // their rows.
        task.save(transaction);
        return task;
    }

    private static void addAction(ScheduledTask task, int type, Integer paramInt1, TNTransaction transaction) throws Exception
    {
        EventBasedTaskAction action = new EventBasedTaskAction();
        action.setScheduledTaskID(task.getScheduledTaskID());
        action.setType(type);
        // A null parameter leaves paramInt1 unset, as for the deactivation action.
        if (paramInt1 != null)
        {
            action.setParamInt1(paramInt1.intValue());
        }
        // Validated before saving, so an invalid action throws inside the transaction and nothing
        // is committed.
        action.validate();
        action.save(transaction);
    }

    private static void addCondition(ScheduledTask task, String fieldName, String matches, TNTransaction transaction) throws Exception
    {
        EventBasedTaskCondition condition = new EventBasedTaskCondition();
        condition.setScheduledTaskID(task.getScheduledTaskID());
        condition.setFieldName(fieldName);
        condition.setMatches(matches);
        // Same order as for actions: validate, then save under the task's ID.
        condition.validate();
        condition.save(transaction);
    }
}
