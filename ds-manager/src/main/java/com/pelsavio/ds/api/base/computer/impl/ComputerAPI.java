/*
 * Serves the computer resource: listing and searching hosts, describing one, and creating,
 * modifying and deleting them, while the three per-computer setting calls pass straight to
 * SettingUtility. Reads load Host rows under the caller's view restrictions and turn each one into
 * a Computer. When no expansion is asked for, that Computer is built from the Host row alone.
 * Otherwise it is built from a PopulatedSingleHost and a HostStatus, so that status, tasks,
 * updates, interfaces, ESX data, module extensions and cloud summaries can be added. Writes copy
 * request fields onto a Host and run a HostSaveCommand, which calls back into this object's save
 * hooks. The fields context, computer and computerExpand carry per-call state from each public
 * entry point to the private helpers and hooks, so an entry point must set them before it converts
 * or saves.
 */
package com.pelsavio.ds.api.base.computer.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.au.ComponentInfo;
import com.dranotix.manager.core.command.HostDeleteCommand;
import com.dranotix.manager.core.command.HostSaveCommand;
import com.dranotix.manager.core.db.AbstractSearchConverter;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.HostInterfaceIPPeer;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostSummary;
import com.dranotix.manager.core.db.HostSummaryPeer;
import com.dranotix.manager.core.db.HostVolatile;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.VirtualESX;
import com.dranotix.manager.core.db.VirtualESXCustomAttribute;
import com.dranotix.manager.core.db.VirtualESXCustomAttributePeer;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.cloud.CloudInstance;
import com.dranotix.manager.core.db.cloud.ConnectorHost;
import com.dranotix.manager.core.db.cloud.ConnectorHostGCPData;
import com.dranotix.manager.core.db.cloud.ConnectorHostGCPDataPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.hostobjects.HostTask;
import com.dranotix.manager.core.upgradetasks.HostSummaryAgentVersionUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostQueryConverter;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchCriteria;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.computer.contract.IComputerAPI;
import com.pelsavio.ds.api.base.computer.objects.Component;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.api.base.computer.objects.ComputerExpand;
import com.pelsavio.ds.api.base.computer.objects.ComputerStatus;
import com.pelsavio.ds.api.base.computer.objects.ComputerTasks;
import com.pelsavio.ds.api.base.computer.objects.Computers;
import com.pelsavio.ds.api.base.computer.objects.CustomAttribute;
import com.pelsavio.ds.api.base.computer.objects.CustomAttributes;
import com.pelsavio.ds.api.base.computer.objects.ESXSummary;
import com.pelsavio.ds.api.base.computer.objects.Interface;
import com.pelsavio.ds.api.base.computer.objects.Interfaces;
import com.pelsavio.ds.api.base.computer.objects.SecurityUpdates;
import com.pelsavio.ds.api.base.computer.objects.UpdateStatus;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryAzureARM;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryAzureVM;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryEC2;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryGCP;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryNoConnector;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryVCloudVM;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryVMwareVM;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryWorkspace;
import com.pelsavio.ds.api.base.computerfirewall.impl.ComputerFirewallAPI;
import com.pelsavio.ds.api.base.computerintegritymonitoring.impl.ComputerIntegrityMonitoringAPI;
import com.pelsavio.ds.api.base.computerintrusionprevention.impl.ComputerIntrusionPreventionAPI;
import com.pelsavio.ds.api.base.computerloginspection.impl.ComputerLogInspectionAPI;
import com.pelsavio.ds.api.base.setting.impl.SettingsImpl;
import com.pelsavio.ds.api.base.setting.objects.SettingValue;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.utils.SettingUtility;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.profiling.ProfiledCode;
import com.pelsavio.ds.profiling.ProfilingService;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Typed by Integer host IDs, and registered by save as both the in-transaction and the post-save
 * hook of HostSaveCommand; the three instance fields below are how an entry point hands state to
 * those hooks and to the conversion helpers.
 */
public class ComputerAPI extends API<Integer> implements IComputerAPI, HostSaveCommand.HostSaveHook, HostSaveCommand.HostPostSaveHook {

    /**
     * Core resources are read in the US locale, so the four class-name strings below are fixed for
     * the class; getSecurityUpdates compares them exactly with ComponentInfo class names to sort
     * components into rules, anti-malware, web reputation and manifest buckets, and anything else
     * goes to other.
     */
    private static final ResourceManager CORE_RM = ResourceManager.getInstance(Locale.US, CoreNamespace.CNS);
    private static final String RULES_CLASSNAME = CORE_RM.getString("iau.comp.grp.DSRU");
    private static final String ANTI_MALWARE_CLASSNAME = CORE_RM.getString("iau.comp.grp.malware");
    private static final String WEB_REPUTATION_CLASSNAME = CORE_RM.getString("iau.comp.grp.web");
    private static final String MANIFEST_CLASSNAME = CORE_RM.getString("iau.comp.grp.product");

    /**
     * Join names key the search schema tables added in the constructor, and getSearchWhere and
     * enableSearchExpand branch on the same strings, so each constant must stay identical in all
     * three places or a filter on that join loses its restriction and its expansion.
     */
    private static final String HOST_VOLATILE_JOIN_NAME = "hostVolatile";
    private static final String HOST_SUMMARY_JOIN_NAME = "hostSummary";
    private static final String EC2_JOIN_NAME = "ec2VirtualMachineSummary";
    private static final String WORKSPACE_JOIN_NAME = "workspaceVirtualMachineSummary";
    private static final String AZURE_ARM_JOIN_NAME = "azureARMVirtualMachineSummary";
    private static final String AZURE_VM_JOIN_NAME = "azureVMVirtualMachineSummary";
    private static final String VMWARE_JOIN_NAME = "vmwareVMVirtualMachineSummary";
    private static final String VCLOUD_JOIN_NAME = "vcloudVMVirtualMachineSummary";
    private static final String NO_CONNECTOR_JOIN_NAME = "noConnectorVirtualMachineSummary";
    private static final String ESX_JOIN_NAME = "ESXSummary";
    private static final String INTERFACES_JOIN_NAME = "Interfaces";
    /**
     * TASKS_JOIN_NAME has no schema table of its own; getTaskWhere passes it to enableSearchExpand
     * so that filtering on a task field also switches on the tasks expansion.
     */
    private static final String TASKS_JOIN_NAME = "Tasks";
    /**
     * The two GCP joins split GCP data across ConnectorHost, which holds the operating system, and
     * ConnectorHostGCPData, which holds addresses, zone, CPU count and memory.
     */
    private static final String GCP_COMMON_DATA_JOIN_NAME = "gcpVMVirtualMachineSummaryCommonDataJoinName";
    private static final String GCP_SPECIFIC_DATA_JOIN_NAME = "gcpVMVirtualMachineSummarySpecificDataJoinName";

    /**
     * Caller context, read from the request attribute by every public entry point; the helpers
     * open all their database connections through it and use its locale for task titles.
     */
    private UserContext context;
    /**
     * Holds the Computer being built by convert, and during save it holds the request body
     * instead, so saveHostHook can reach interfaces, settings and module data through the hook
     * object.
     */
    private Computer computer;
    /**
     * Expansion set for the current read; getSearchWhere enables extra entries on it while filters
     * are built, so it has to exist before getFilteredCriteria runs.
     */
    private ComputerExpand computerExpand;

    /**
     * Registers each API field name against a Host column, a column of a joined table, or a
     * virtual column. A plain entry such as hostName filters the Hostname column; a joined entry
     * names its join so the condition runs on that table; a virtual entry supplies a lambda that
     * builds the whole Where from the search criteria.
     */
    public ComputerAPI() {
        super(Host.getSchemaTableStatic());
        addStringSearchColumn("hostName", "Hostname");
        addStringSearchColumn("displayName", "DisplayName");
        addStringSearchColumn("description", "Description");
        addForeignKeySearchColumn("groupID", "HostGroupID");
        addNumericSearchColumn("policyID", "SecurityProfileID");
        addNumericSearchColumn("assetImportanceID", "HostAssetImportanceID");
        addForeignKeySearchColumn("relayListID", "RelayListID");
        addStringSearchColumn("agentFingerPrint", "AgentFingerprint");
        addDateSearchColumn("lastSendPolicyRequest", "LastModified");
        addDateSearchColumn("lastSendPolicySuccess", "LastSuccessfulUpdate");
        addStringSearchColumn("hostGUID", "HostGUID");
        // Both task fields share one builder; getTaskWhere reads the field name from the criteria
        // to tell agent-side tasks from appliance-side tasks.
        addVirtualStringSearchColumn("tasks/agentTasks", (searchCriteria) -> {
            return getTaskWhere(searchCriteria);
        });
        addVirtualStringSearchColumn("tasks/applianceTasks", (searchCriteria) -> {
            return getTaskWhere(searchCriteria);
        });

        // The hostVolatile join exposes the last IP used and the time of last agent communication
        // for filtering.
        addSearchSchemaTable(HOST_VOLATILE_JOIN_NAME, HostVolatile.class, new HostVolatile().getSchemaTable());
        addStringSearchColumn(HOST_VOLATILE_JOIN_NAME, "lastIPUsed", "LastIPUsed");
        addDateSearchColumn(HOST_VOLATILE_JOIN_NAME, "lastAgentCommunication", "LastAgentCommunication");

        // agentVersion is virtual rather than a plain HostSummary column, so getAgentVersionWhere
        // can compare versions in their comparable form, or match wildcards against the readable
        // form, instead of comparing raw stored text.
        addSearchSchemaTable(HOST_SUMMARY_JOIN_NAME, HostSummary.class, new HostSummary().getSchemaTable());
        addVirtualStringSearchColumn("agentVersion", (searchCriteria) -> {
            return getAgentVersionWhere(searchCriteria);
        });
        addStringSearchColumn(HOST_SUMMARY_JOIN_NAME, "platform", "DisplayPlatformFull");

        // Interface filters; detected is registered as an inverse boolean on NotAvailable, so
        // detected=true matches interfaces whose NotAvailable is false, the same inversion
        // setInterfaces applies on output.
        addSearchSchemaTable(INTERFACES_JOIN_NAME, HostInterface.class, new HostInterface().getSchemaTable());
        addNumericSearchColumn(INTERFACES_JOIN_NAME, "interfaces/interfaceTypeID", "InterfaceTypeID");
        addStringSearchColumn(INTERFACES_JOIN_NAME, "interfaces/MAC", "MAC");
        addStringSearchColumn(INTERFACES_JOIN_NAME, "interfaces/name", "Name");
        addStringSearchColumn(INTERFACES_JOIN_NAME, "interfaces/displayName", "DisplayName");
        addBooleanSearchColumn(INTERFACES_JOIN_NAME, "interfaces/DHCP", "DHCP");
        addInverseBooleanSearchColumn(INTERFACES_JOIN_NAME, "interfaces/detected", "NotAvailable");

        // The EC2, workspace, both Azure, vCloud and no-connector joins all reuse the
        // CloudInstance table; getSearchWhere narrows each one by cloud type, instance-ID prefix
        // or missing cloud instance, so a filter on one summary does not match another kind's
        // rows.
        addSearchSchemaTable(EC2_JOIN_NAME, CloudInstance.class, new CloudInstance().getSchemaTable());
        addStringSearchColumn(EC2_JOIN_NAME, "ec2VirtualMachineSummary/accountID", "OwnerID");
        addStringSearchColumn(EC2_JOIN_NAME, "ec2VirtualMachineSummary/operatingSystem", "OperatingSystem");
        addStringSearchColumn(EC2_JOIN_NAME, "ec2VirtualMachineSummary/privateIPAddress", "PrivateIpAddress");
        addStringSearchColumn(EC2_JOIN_NAME, "ec2VirtualMachineSummary/publicIPAddress", "PublicIpAddress");
        addStringSearchColumn(EC2_JOIN_NAME, "ec2VirtualMachineSummary/availabilityZone", "AvailabilityZone");
        addStringSearchColumn(EC2_JOIN_NAME, "ec2VirtualMachineSummary/DNSName", "DnsName");
        addStringSearchColumn(EC2_JOIN_NAME, "ec2VirtualMachineSummary/instanceID", "InstanceID");
        addStringSearchColumn(EC2_JOIN_NAME, "ec2VirtualMachineSummary/amiID", "ImageID");
        addStringSearchColumn(EC2_JOIN_NAME, "ec2VirtualMachineSummary/type", "TypeStr");
        addStringSearchColumn(EC2_JOIN_NAME, "ec2VirtualMachineSummary/virtualizationType", "VirtualizationTypeStr");

        addSearchSchemaTable(WORKSPACE_JOIN_NAME, CloudInstance.class, new CloudInstance().getSchemaTable());
        addStringSearchColumn(WORKSPACE_JOIN_NAME, "workspaceVirtualMachineSummary/accountID", "OwnerID");
        addStringSearchColumn(WORKSPACE_JOIN_NAME, "workspaceVirtualMachineSummary/IPAddress", "IpAddress");
        addStringSearchColumn(WORKSPACE_JOIN_NAME, "workspaceVirtualMachineSummary/userName", "UserName");
        addStringSearchColumn(WORKSPACE_JOIN_NAME, "workspaceVirtualMachineSummary/workspaceID", "InstanceID");
        addStringSearchColumn(WORKSPACE_JOIN_NAME, "workspaceVirtualMachineSummary/bundleID", "BundleID");
        addStringSearchColumn(WORKSPACE_JOIN_NAME, "workspaceVirtualMachineSummary/workspaceHardware", "ComputeType");

        addSearchSchemaTable(AZURE_ARM_JOIN_NAME, CloudInstance.class, new CloudInstance().getSchemaTable());
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/subscriptionID", "OwnerID");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/resourceGroup", "AzureResourceGroup");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/location", "Location");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/type", "TypeStr");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/operatingSystem", "OperatingSystem");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/DNSName", "DnsName");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/publicIPAddress", "PublicIpAddress");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/privateIPAddress", "PrivateIpAddress");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/cloudService", "CloudServiceName");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/deploymentID", "DeploymentID");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/imageID", "ImageID");
        addStringSearchColumn(AZURE_ARM_JOIN_NAME, "azureARMVirtualMachineSummary/securityGroup", "AzureNetworkSecurityGroup");

        addSearchSchemaTable(AZURE_VM_JOIN_NAME, CloudInstance.class, new CloudInstance().getSchemaTable());
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/subscriptionID", "OwnerID");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/operatingSystem", "OperatingSystem");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/publicVirtualIPAddress", "IpAddress");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/publicIPAddress", "PublicIpAddress");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/privateIPAddress", "PrivateIpAddress");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/location", "Location");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/DNSName", "DnsName");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/instanceID", "InstanceID");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/imageID", "ImageID");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/cloudService", "CloudServiceName");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/deploymentID", "DeploymentID");
        addStringSearchColumn(AZURE_VM_JOIN_NAME, "azureVMVirtualMachineSummary/type", "TypeStr");

        // The VMware join uses VirtualVM instead of CloudInstance, and getSearchWhere keeps it to
        // hosts that have a VirtualVMID.
        addSearchSchemaTable(VMWARE_JOIN_NAME, VirtualVM.class, new VirtualVM().getSchemaTable());
        addStringSearchColumn(VMWARE_JOIN_NAME, "vmwareVMVirtualMachineSummary/operatingSystem", "VirtualHostType");
        addNumericSearchColumn(VMWARE_JOIN_NAME, "vmwareVMVirtualMachineSummary/CPU", "NumCPU");
        addStringSearchColumn(VMWARE_JOIN_NAME, "vmwareVMVirtualMachineSummary/IPAddress", "IPAddress");
        addStringSearchColumn(VMWARE_JOIN_NAME, "vmwareVMVirtualMachineSummary/DNSName", "DNSName");
        addStringSearchColumn(VMWARE_JOIN_NAME, "vmwareVMVirtualMachineSummary/biosUUID", "VirtualUuid");
        addStringSearchColumn(VMWARE_JOIN_NAME, "vmwareVMVirtualMachineSummary/vCenterUUID", "VCenterUuid");

        addSearchSchemaTable(VCLOUD_JOIN_NAME, CloudInstance.class, new CloudInstance().getSchemaTable());
        addStringSearchColumn(VCLOUD_JOIN_NAME, "vcloudVMVirtualMachineSummary/operatingSystem", "OperatingSystem");
        addStringSearchColumn(VCLOUD_JOIN_NAME, "vcloudVMVirtualMachineSummary/IPAddress", "IpAddress");
        addStringSearchColumn(VCLOUD_JOIN_NAME, "vcloudVMVirtualMachineSummary/DNSName", "DnsName");
        addStringSearchColumn(VCLOUD_JOIN_NAME, "vcloudVMVirtualMachineSummary/instanceID", "InstanceID");
        addStringSearchColumn(VCLOUD_JOIN_NAME, "vcloudVMVirtualMachineSummary/type", "TypeStr");

        addSearchSchemaTable(NO_CONNECTOR_JOIN_NAME, CloudInstance.class, new CloudInstance().getSchemaTable());
        // No-connector fields map to columns holding the Amazon identifiers that the agent itself
        // reported, because these hosts have no cloud instance row.
        addStringSearchColumn(NO_CONNECTOR_JOIN_NAME, "noConnectorVirtualMachineSummary/accountID", "AgentReportedAmazonAccountId");
        addStringSearchColumn(NO_CONNECTOR_JOIN_NAME, "noConnectorVirtualMachineSummary/directoryID", "AgentReportedAmazonDirectoryId");
        addStringSearchColumn(NO_CONNECTOR_JOIN_NAME, "noConnectorVirtualMachineSummary/userName", "AgentReportedAmazonUserId");
        addStringSearchColumn(NO_CONNECTOR_JOIN_NAME, "noConnectorVirtualMachineSummary/instanceID", "AgentReportedAmazonInstanceId");
        addStringSearchColumn(NO_CONNECTOR_JOIN_NAME, "noConnectorVirtualMachineSummary/region", "AgentReportedAmazonRegion");

        // ESX summary filters; getSearchWhere also requires a VirtualESXID, and for the two TPM
        // fields TpmEnabled, on rows of this join.
        addSearchSchemaTable(ESX_JOIN_NAME, VirtualESX.class, new VirtualESX().getSchemaTable());
        addStringSearchColumn(ESX_JOIN_NAME, "ESXSummary/manufacturer", "Vendor");
        addStringSearchColumn(ESX_JOIN_NAME, "ESXSummary/model", "Model");
        addNumericSearchColumn(ESX_JOIN_NAME, "ESXSummary/processors", "NumCPUPkgs");
        addStringSearchColumn(ESX_JOIN_NAME, "ESXSummary/processorType", "CPUModel");
        addNumericSearchColumn(ESX_JOIN_NAME, "ESXSummary/numberOfNICs", "NumberOfNICs");
        addBooleanSearchColumn(ESX_JOIN_NAME, "ESXSummary/vMotionEnabled", "VMotion");
        addBooleanSearchColumn(ESX_JOIN_NAME, "ESXSummary/TPMAlertsEnabled", "TpmAlertsEnabled");
        addDateSearchColumn(ESX_JOIN_NAME, "ESXSummary/TPMLastChecked", "TpmLastDate");

        addSearchSchemaTable(GCP_COMMON_DATA_JOIN_NAME, ConnectorHost.class, new ConnectorHost().getSchemaTable());
        addStringSearchColumn(GCP_COMMON_DATA_JOIN_NAME, "gcpVirtualMachineSummary/operatingSystem", "OperatingSystem");

        addSearchSchemaTable(GCP_SPECIFIC_DATA_JOIN_NAME, ConnectorHostGCPData.class, new ConnectorHostGCPData().getSchemaTable());
        addStringSearchColumn(GCP_SPECIFIC_DATA_JOIN_NAME, "gcpVirtualMachineSummary/publicIPAddress", "PublicIP");
        addStringSearchColumn(GCP_SPECIFIC_DATA_JOIN_NAME, "gcpVirtualMachineSummary/privateIPAddress", "PrivateIP");
        // instanceID is virtual because getInstanceIdWhere parses the text into a Long before
        // comparing; text that does not parse yields the HostID IS NULL condition instead of a
        // comparison.
        addVirtualStringSearchColumn("gcpVirtualMachineSummary/instanceID", (searchCriteria) -> {
            return getInstanceIdWhere(searchCriteria);
        });
        addStringSearchColumn(GCP_SPECIFIC_DATA_JOIN_NAME, "gcpVirtualMachineSummary/zone", "ZoneName");
        addNumericSearchColumn(GCP_SPECIFIC_DATA_JOIN_NAME, "gcpVirtualMachineSummary/vCPUs", "CPUCount");
        addNumericSearchColumn(GCP_SPECIFIC_DATA_JOIN_NAME, "gcpVirtualMachineSummary/memory", "MemoryMB");
    }

    @Override
    public Computers listComputers(HttpServletRequest request, Set<ComputerExpand.Expand> expand, Boolean overrides) throws Exception {
        // Listing is the same as searching with no filter, so it goes through the same path and
        // sets the same request attributes.
        return searchComputers(request, null, expand, overrides);
    }

    @Override
    public Computers searchComputers(HttpServletRequest request, SearchFilter searchFilter, Set<ComputerExpand.Expand> expand, Boolean overrides) throws Exception {
        // The expansion set is built before any criteria, because getSearchWhere enables
        // expansions on it while the filter is turned into criteria.
        this.computerExpand = new ComputerExpand(expand);
        this.context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        ProfiledCode.ProfiledCodeRequest profilingRequest = profilingStart(this.context, ProfilingService.ServiceName.COMPUTER_API);

        Computers responseList = null;
        // A null overrides flag counts as false.
        boolean overridesOnly = overrides != null && overrides ? true : false;
        try {
            // Search faster when not expanding host
            if(computerExpand.isEnabled(ComputerExpand.Expand.NONE)) {
                // Only the NONE expansion takes the fast path; any other value, including
                // joined-field filters that enabled expansions, loads the full host model for each
                // host.
                responseList = searchComputersFast(request, searchFilter, overridesOnly);
            }
            else {
                responseList = searchComputersSlow(request, searchFilter, overridesOnly);
            }
            // The expand string is stored only when the search succeeds; if it throws,
            // responseList stays null and the item count attribute below is never reached.
            request.setAttribute("com.pelsavio.ds.api.ExpandParameter", expand == null ? null : expand.toString());
        } finally {
            profilingEnd(profilingRequest);
        }

        // The count is of converted computers, which on the slow path can be lower than the
        // database row count when hosts fail to load or convert.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    /**
     * Loads the matching hosts and builds each Computer from the Host row alone, with no
     * HostStatus or PopulatedSingleHost, so only base fields are filled and no appliance
     * communication time is reported.
     */
    private Computers searchComputersFast(HttpServletRequest request, SearchFilter searchFilter, boolean overridesOnly) throws Exception {
        // Filter conditions come first; view restrictions computed from every host group and
        // security profile are then appended, so a caller sees only hosts they are allowed to
        // view.
        Criteria criteria = getFilteredCriteria( searchFilter, this.context );
        List<Host> hostList = null;
        try (TNConnection connection = this.context.beginConnection()) {
            List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria(), connection);
            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), connection);
            HostFilter.appendToCriteriaHostViewRestrictions(this.context, criteria, "hosts", "HostID", hostGroups, securityProfiles);
            // Hidden hosts are left out by the select itself.
            hostList = HostPeer.doSelectNoHidden(criteria, connection);
    
            // Recorded before filterPostProcess runs, so this is the number of rows read from the
            // database, not the number returned.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", hostList.size());
    
            filterPostProcess( searchFilter, hostList );
        }
        Computers responseList = new Computers();
        // Conversion runs after the connection is closed; convert overwrites this.computer on each
        // call, so the result must be added to the list right away.
        for (Host host : hostList) {
            this.convert(host, overridesOnly);
            responseList.add(this.computer);
        }
        return responseList;
    }

    /**
     * Works in two phases. Inside one connection it builds a PopulatedSingleHost and a HostStatus
     * for every host; after the connection closes it converts each with the requested expansions.
     * A host that disappears while loading or while converting is logged at debug level and left
     * out, and the rest continue.
     */
    private Computers searchComputersSlow(HttpServletRequest request, SearchFilter searchFilter, boolean overridesOnly) throws Exception {
        List<HostStatus> hostStatusList = new ArrayList<>();
        // Keyed by host ID so the second loop can find the model built for each HostStatus without
        // loading it again.
        Map<Integer, PopulatedSingleHost> populatedSingleHostMap = new HashMap<>();
        Criteria criteria = getFilteredCriteria( searchFilter, this.context );

        try (TNConnection connection = this.context.beginConnection()) {
            List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria(), connection);
            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), connection);
            HostFilter.appendToCriteriaHostViewRestrictions(this.context, criteria, "hosts", "HostID", hostGroups, securityProfiles);
            List<Host> hostList = HostPeer.doSelectNoHidden(criteria, connection);
    
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", hostList.size());
    
            filterPostProcess( searchFilter, hostList );
    
            for (Host host : hostList) {
                try {
                    // Load the heavy host object model once
                    PopulatedSingleHost populatedSingleHost = new PopulatedSingleHost(host, connection);
                    HostStatus hostStatus = new HostStatus(populatedSingleHost, false, null, CORE_RM, null, this.context);
                    hostStatusList.add(hostStatus);        
                    // Stored only after HostStatus was built, so every status in the list has a
                    // model in the map.
                    populatedSingleHostMap.put(host.getHostID(), populatedSingleHost);
                } catch (ObjectNotFoundSQLException ex) {
                    // Just log the exception and continue processing the non-hidden hosts
                    log.debug("Could not load host " + host.getHostID(), ex);
                }
            }
        }
        Computers responseList = new Computers();
        for (HostStatus hostStatus : hostStatusList) {
            try {
                PopulatedSingleHost populatedSingleHost = populatedSingleHostMap.get(hostStatus.getHost().getHostID());
                // Expansions may open further connections of their own through the context.
                this.convert(hostStatus, populatedSingleHost, overridesOnly);
                responseList.add(this.computer);
            } catch (ObjectNotFoundSQLException ex) {
                // Just log the exception and continue processing the non-hidden hosts
                log.debug("Could not convert host data " + hostStatus.getHost().getHostID(), ex);
            }
        }
        return responseList;
    }

    @Override
    public Computer createComputer(HttpServletRequest request, Computer requestComputer, Set<ComputerExpand.Expand> expand, Boolean overrides) throws Exception {
        this.context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null body is refused before anything is saved.
        if (requestComputer == null) throw new BadRequestException();
        // save returns the ID of the stored host, which for a fresh Host is the one assigned by
        // the save command; describeComputer then reads it back so the response shows stored
        // values and expansions.
        Integer computerID = this.save(new Host(), requestComputer);
        return this.describeComputer(request, computerID, expand, overrides);
    }

    @Override
    public Computer describeComputer(HttpServletRequest request, Integer computerID, Set<ComputerExpand.Expand> expand, Boolean overrides) throws Exception {
        this.context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        this.computerExpand = new ComputerExpand(expand);
        // No right is required here; the lookup still fails for an unknown ID before any
        // connection is opened.
        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, null, null, this.context);
        PopulatedSingleHost populatedSingleHost;
        try (TNConnection connection = this.context.beginConnection()) {
            // The heavy model is loaded on a short connection that closes before conversion;
            // conversion opens its own connections.
            populatedSingleHost = new PopulatedSingleHost(hostStatus.getHost(), connection);
        }
        // A null overrides flag counts as false.
        this.convert(hostStatus, populatedSingleHost, overrides != null && overrides ? true : false);
        request.setAttribute("com.pelsavio.ds.api.ExpandParameter", expand == null ? null : expand.toString());
        return this.computer;
    }

    @Override
    public Computer modifyComputer(HttpServletRequest request, Integer computerID, Computer requestComputer, Set<ComputerExpand.Expand> expand, Boolean overrides) throws Exception {
        this.context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // The ID and HOST_UPDATE right are checked before the body, so an invalid ID fails first
        // even when the body is also missing.
        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, null, this.context);
        Host host = hostStatus.getHost();
        if (requestComputer == null) throw new BadRequestException();
        // Only non-null request fields are applied, so fields left out of the body keep their
        // stored values.
        this.save(host, requestComputer);
        return this.describeComputer(request, computerID, expand, overrides);
    }

    @Override
    public void deleteComputer(HttpServletRequest request, Integer computerID) throws Exception {
        this.context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        try {
            ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_DELETE, null, this.context);
            new HostDeleteCommand(computerID, this.context).execute();
        } catch (ObjectNotFoundSQLException e) {
            // Host does not exist; nothing to delete
        } catch (ValidationException ex) {
            throw new BadRequestException(ex);
        }
    }

    @Override
    public SettingValue describeComputerSetting(HttpServletRequest request, Integer computerID, String name, Boolean overrides) throws Exception {
        // The three setting calls pass straight to SettingUtility and leave this object's fields
        // untouched.
        return SettingUtility.describeComputerSetting(request, computerID, name, overrides);
    }

    @Override
    public SettingValue modifyComputerSetting(HttpServletRequest request, Integer computerID, String name, SettingValue settingValue, Boolean overrides) throws Exception {
        return SettingUtility.modifyComputerSetting(request, computerID, name, settingValue, overrides);
    }

    @Override
    public SettingValue resetComputerSetting(HttpServletRequest request, Integer computerID, String name, Boolean overrides) throws Exception {
        return SettingUtility.resetComputerSetting(request, computerID, name, overrides);
    }

    //
    // PRIVATE METHODS
    //

    private Integer save(Host host, Computer requestComputer) throws Exception {
        // The body is kept in the field so saveHostHook, which receives this object as the hook,
        // can read interfaces, computer settings and module data.
        this.computer = requestComputer;

        // Common fields
        if (this.computer.getHostName() != null && host.userCanEditHostname())
            host.setHostname(this.computer.getHostName());
        if (this.computer.getDisplayName() != null && host.userCanEditDisplayname())
            host.setDisplayname(this.computer.getDisplayName());
        if (this.computer.getDescription() != null)
            host.setDescription(this.computer.getDescription());
        if (this.computer.getGroupID() != null && host.canMoveToGroup()) {
            if (this.computer.getGroupID() == 0)
                host.setHostGroupID(null);
            else
                host.setHostGroupID(this.computer.getGroupID());
        }
        if (this.computer.getPolicyID() != null && host.canAssignSecurityProfile()) {
            if (this.computer.getPolicyID() == 0)
                host.setSecurityProfileID(null);
            else
                host.setSecurityProfileID(this.computer.getPolicyID());
        }
        if (this.computer.getAssetImportanceID() != null && host.canAssignHostAssetValue()) {
            if (this.computer.getAssetImportanceID() == 0)
                host.setHostAssetImportanceID(null);
            else
                host.setHostAssetImportanceID(this.computer.getAssetImportanceID());
        }
        if (this.computer.getRelayListID() != null && host.canAssignRelayList()) {
            if (this.computer.getRelayListID() == 0)
                host.setRelayListID(null);
            else
                host.setRelayListID(this.computer.getRelayListID());
        }
        // The command calls saveHostHook with its transaction and postSaveHostHook with a context,
        // both passing this object as the hook.
        HostSaveCommand saveCommand = new HostSaveCommand(host, this.context);
        saveCommand.setSaveHook(this);
        saveCommand.setPostSaveHook(this);
        saveCommand.execute();
        
        // The settings cache is refreshed once the save has finished, before the ID is returned to
        // the caller.
        Settings.refreshCache(true, this.context);
        // getSaved gives the stored host, so a newly created host's assigned ID is returned here.
        return saveCommand.getSaved().getHostID();
    }

    //implementation of HostSaveHook
    @Override
    public void saveHostHook(Host host, HostSaveCommand.HostSaveHook saveHookObject, TNTransaction transaction) throws Exception {
        // The hook object is the ComputerAPI that registered itself in save, so the cast reaches
        // that call's context and request body.
        ComputerAPI saveComputerAPI = (ComputerAPI) saveHookObject;
        UserContext saveContext = saveComputerAPI.context;
        Computer saveComputer = saveComputerAPI.computer;
        PopulatedSingleHost populatedSingleHost = new PopulatedSingleHost(host, transaction);
        HostStatus hostStatus = new HostStatus(populatedSingleHost, false, null, CORE_RM, null, saveContext);
        // Interfaces are optional in the body; each listed ID must belong to the host being saved.
        if (saveComputer.getInterfaces() != null) {
            for (Interface i : saveComputer.getInterfaces().list()) {
                try {
                    HostInterface hostInterface = HostInterfacePeer.retrieveByPK(i.getID(), transaction);
                    // An interface owned by another host is refused.
                    if (!host.getHostID().equals(hostInterface.getHostID())) {
                        throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.invalidInterfaceAssignment"));
                    }
                    if (i.getDisplayName() != null) {
                        hostInterface.setDisplayName(i.getDisplayName());
                    }
                    if (i.getInterfaceTypeID() != null) {
                        // 0 clears the interface type, any other value sets it, and null leaves it
                        // unchanged.
                        if (i.getInterfaceTypeID() == 0) {
                            hostInterface.setInterfaceTypeID(null);
                        } else {
                            hostInterface.setInterfaceTypeID(i.getInterfaceTypeID());
                        }
                    }
                    hostInterface.save(transaction);
                } catch (Exception ex) {
                    // Every failure in this block, including an unknown interface ID and the
                    // ownership check above, is reported as the same invalidInterfaceAssignment
                    // error.
                    throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.invalidInterfaceAssignment"));
                }
            }
        }
        // All settings are validated before any is saved, so one invalid setting stops this step
        // before any setting is written.
        SettingsImpl.validateAllSettings(saveComputer.getComputerSettings(), transaction);
        SettingsImpl.saveComputerSettings(host.getHostID(), saveComputer.getComputerSettings(), transaction);
        // Module saves run in this fixed order, each given the HostStatus built on the transaction
        // and the request body.
        new ComputerAntimalwareAPI().save(hostStatus, saveComputer, transaction);
        new ComputerWebReputationAPI().save(hostStatus, saveComputer, transaction);
        new ComputerActivityMonitoringAPI().save(hostStatus, saveComputer, transaction);
        new ComputerFirewallAPI().save(hostStatus, saveComputer, transaction);
        new ComputerIntrusionPreventionAPI().save(hostStatus, saveComputer, transaction);
        new ComputerIntegrityMonitoringAPI().save(hostStatus, saveComputer, transaction);
        new ComputerLogInspectionAPI().save(hostStatus, saveComputer, transaction);
        new ComputerApplicationControlAPI().save(hostStatus, saveComputer, transaction);
        new ComputerSAPAPI().save(hostStatus, saveComputer, transaction);
    }

    //implementation of HostPostSaveHook
    @Override
    public void postSaveHostHook(Host host, HostSaveCommand.HostPostSaveHook saveHookObject, Context lcontext) throws Exception {
        ComputerAPI saveComputerAPI = (ComputerAPI) saveHookObject;
        UserContext saveContext = saveComputerAPI.context;
        // Rebuild the host status on a new connection after the save
        try(TNConnection connection = lcontext.beginConnection()) {
            PopulatedSingleHost populatedSingleHost = new PopulatedSingleHost(host, connection);
            new HostStatus(populatedSingleHost, false, null, CORE_RM, null, saveContext);
        }
    }

    /**
     * Fast-path conversion: base fields only, with no HostStatus, so the appliance communication
     * time stays null.
     */
    private void convert(Host host, boolean overridesOnly) {
        this.computer = this.initializeComputer(host, null, overridesOnly);
    }

    /**
     * Full conversion: base fields first, then the expansions enabled in computerExpand.
     */
    private void convert(HostStatus hostStatus, PopulatedSingleHost populatedSingleHost, boolean overridesOnly) throws Exception {
        Host host = hostStatus.getHost();
        this.computer = this.initializeComputer(host, hostStatus, overridesOnly);

        // Now we expand the object with module-specific fields
        this.expandComputer(host, hostStatus, populatedSingleHost, overridesOnly);
    }

    /**
     * Builds the base Computer. Values a host cannot use stay null: policy and asset importance
     * only when the host allows assigning them, relay list only when the hidden relay visibility
     * setting is on. Timestamps and the appliance fingerprint are read only for hosts whose
     * virtual type is not ESX, so ESX hosts report them as null.
     */
    private Computer initializeComputer(Host host, HostStatus hostStatus, boolean overridesOnly) {
        // Base hosts may not have extended fields
        String applianceFingerprint = null;
        Long lastAgentCommunication = null;
        Long lastApplianceCommunication = null;
        Long lastSendPolicyRequest = null;
        Long lastSendPolicySuccess = null;

        // Include none if overrides only
        Integer hostGroupID = host.getHostGroupID();
        // A null group is reported as 0 in normal reads but stays null when only overrides are
        // requested; for example, group null with overridesOnly false gives 0, and with true gives
        // null.
        if (hostGroupID == null && ! overridesOnly) hostGroupID = 0;
        Integer securityProfileID = null;
        if (host.canAssignSecurityProfile())
            securityProfileID = host.getSecurityProfileID();
        Integer assetImportanceID = null;
        if (host.canAssignHostAssetValue())
            assetImportanceID = host.getHostAssetImportanceID();
        Integer relayListID = null;
        if (Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility)) {
            relayListID = host.getRelayListID();
            // With relay visibility on, a null relay list is reported as 0, whatever the overrides
            // flag.
            if (relayListID == null) relayListID = 0;
        }

        // Get the host summary fields for non-ESX hosts
        if (host.getVirtualType() != Host.VIRTUAL_TYPE_ESX) {
            Date lastAgentCommunicationDate = host.getLastAgentCommunication();
            long lastSendPolicyRequestLong = host.getSummaryLastModifiedLong();
            long lastSendPolicySuccessLong = host.getSummaryMergedLastSuccessfulUpdateLong();
            // The appliance fingerprint is read only when an appliance agent is activated; the
            // communication time also needs a HostStatus, which the fast path does not pass.
            if (host.isApplianceAgentActivated()) {
                // Don't set lastApplianceCommunication if no appliance
                applianceFingerprint = host.getSummaryApplianceAgentFingerprint();
                if (hostStatus != null) lastApplianceCommunication = getLastApplianceCommunication(hostStatus);
            }
            if (lastAgentCommunicationDate != null) lastAgentCommunication = lastAgentCommunicationDate.getTime();
            // A summary time of 0 means unset and becomes null; any other value is passed through
            // unchanged.
            if (lastSendPolicyRequestLong != 0) lastSendPolicyRequest = lastSendPolicyRequestLong;
            if (lastSendPolicySuccessLong != 0) lastSendPolicySuccess = lastSendPolicySuccessLong;
        }

        return new Computer().
                withID(host.getHostID()).
                withHostName(host.getHostname()).
                withDisplayName(host.getDisplayname()).
                withDescription(host.getDescription()).
                withLastIPUsed(host.getLastIPUsed()).
                withPlatform(host.getSummaryAgentReportedHostType()).
                withGroupID(hostGroupID).
                withPolicyID(securityProfileID).
                withAssetImportanceID(assetImportanceID).
                withRelayListID(relayListID).
                withAgentFingerPrint(host.getAgentFingerprint()).
                withApplianceFingerPrint(applianceFingerprint).
                withLastAgentCommunication(lastAgentCommunication).
                withLastApplianceCommunication(lastApplianceCommunication).
                withLastSendPolicyRequest(lastSendPolicyRequest).
                withLastSendPolicySuccess(lastSendPolicySuccess).
                withAgentVersion(host.getAgentVersionCached().toString()).
                withBiosUUID(StringUtilities.trimToNull(host.getVirtualUuid())).
                withHostGUID(host.getHostGUID());
    }

    private void expandComputer(Host host, HostStatus hostStatus, PopulatedSingleHost populatedSingleHost, boolean overridesOnly) throws Exception {
        // Policy chain used by the module converters (null when overrides only)
        List<SecurityProfile> securityProfileChain = this.getSecurityProfileChain(hostStatus, overridesOnly);

        // Add any requested general modules
        this.setGeneralModules(host, hostStatus, securityProfileChain, populatedSingleHost, overridesOnly);
        
        // Add any requested security modules
        this.setSecurityModules(hostStatus, securityProfileChain, overridesOnly);
            
        // Add any requested virtual machine summary modules
        this.setVirtualMachineSummary(host, populatedSingleHost);
    }

    private void setGeneralModules(Host host, HostStatus hostStatus, List<SecurityProfile> securityProfileChain, PopulatedSingleHost populatedSingleHost, boolean overridesOnly) throws Exception {
        // Each general section is filled only when its expansion is enabled; settings conversion
        // follows the overrides-only flag and the caller's context.
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.COMPUTER_STATUS)) {
            this.computer.setComputerStatus(this.getComputerStatus(hostStatus));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.TASKS)) {
            this.computer.setTasks(this.getComputerTasks(hostStatus));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.SECURITY_UPDATES)) {
            this.computer.setSecurityUpdateStatus(this.getSecurityUpdates(host));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.COMPUTER_SETTINGS)) {
            this.computer.setComputerSettings(SettingsImpl.convertComputerSettings(hostStatus, overridesOnly, this.context));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.INTERFACES)) {
            this.setInterfaces(hostStatus);
        }    
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.ESX_SUMMARY)) {
            this.setESXSummary(host, populatedSingleHost);
        }
    }

    /**
     * A module's extension is built when its own flag or ALL_SECURITY_MODULES is set; a new module
     * API object does each conversion, given the shared policy chain and the overrides flag.
     */
    private void setSecurityModules(HostStatus hostStatus, List<SecurityProfile> securityProfileChain, boolean overridesOnly) throws Exception {
        // Delegate to each specific module API
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.ANTI_MALWARE) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_SECURITY_MODULES)) {
            this.computer.setAntiMalwareComputerExtension(new ComputerAntimalwareAPI().convert(hostStatus, securityProfileChain, overridesOnly, this.context));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.WEB_REPUTATION) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_SECURITY_MODULES)) {
            this.computer.setWebReputationComputerExtension(new ComputerWebReputationAPI().convert(hostStatus, securityProfileChain, overridesOnly, this.context));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.ACTIVITY_MONITORING) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_SECURITY_MODULES)) {
            this.computer.setActivityMonitoringComputerExtension(new ComputerActivityMonitoringAPI().convert(hostStatus, securityProfileChain, overridesOnly, this.context));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.FIREWALL) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_SECURITY_MODULES)) {
            this.computer.setFirewallComputerExtension(new ComputerFirewallAPI().convert(hostStatus, securityProfileChain, overridesOnly, this.context));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.INTRUSION_PREVENTION) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_SECURITY_MODULES)) {
            this.computer.setIntrusionPreventionComputerExtension(new ComputerIntrusionPreventionAPI().convert(hostStatus, securityProfileChain, overridesOnly, this.context));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.INTEGRITY_MONITORING) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_SECURITY_MODULES)) {
            this.computer.setIntegrityMonitoringComputerExtension(new ComputerIntegrityMonitoringAPI().convert(hostStatus, securityProfileChain, overridesOnly, this.context));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.LOG_INSPECTION) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_SECURITY_MODULES)) {
            this.computer.setLogInspectionComputerExtension(new ComputerLogInspectionAPI().convert(hostStatus, securityProfileChain, overridesOnly, this.context));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.SAP) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_SECURITY_MODULES)) {
            this.computer.setSAPComputerExtension(new ComputerSAPAPI().convert(hostStatus, securityProfileChain, overridesOnly, this.context));
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.APPLICATION_CONTROL) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_SECURITY_MODULES)) {
            this.computer.setApplicationControlComputerExtension(new ComputerApplicationControlAPI().convert(hostStatus, securityProfileChain, overridesOnly, this.context));
        }
    }

    /**
     * Each summary setter checks the cloud instance or connector type itself and sets null
     * otherwise, so ALL_VIRTUAL_MACHINE_SUMMARIES fills only the kinds that match the host and
     * leaves the rest null.
     */
    private void setVirtualMachineSummary(Host host, PopulatedSingleHost populatedSingleHost) throws Exception {
        // Get the VM info
        CloudInstance cloudInstance = populatedSingleHost.getCloudInstance();

        if (this.computerExpand.isEnabled(ComputerExpand.Expand.AZURE_ARM_VIRTUAL_MACHINE_SUMMARY) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_VIRTUAL_MACHINE_SUMMARIES)) {
            this.setVirtualMachineSummaryAzureARM(cloudInstance, host);
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.AZURE_VM_VIRTUAL_MACHINE_SUMMARY) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_VIRTUAL_MACHINE_SUMMARIES)) {
            this.setVirtualMachineSummaryAzureVM(cloudInstance);
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.EC2_VIRTUAL_MACHINE_SUMMARY) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_VIRTUAL_MACHINE_SUMMARIES)) {
            this.setVirtualMachineSummaryEC2(cloudInstance, host);
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.NO_CONNECTOR_VIRTUAL_MACHINE_SUMMARY) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_VIRTUAL_MACHINE_SUMMARIES)) {
            this.setVirtualMachineSummaryNoConnector(cloudInstance, host);
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.VMWARE_VM_VIRTUAL_MACHINE_SUMMARY) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_VIRTUAL_MACHINE_SUMMARIES)) {
            this.setVirtualMachineSummaryVMwareVM(cloudInstance, host, populatedSingleHost);
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.VCLOUD_VM_VIRTUAL_MACHINE_SUMMARY) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_VIRTUAL_MACHINE_SUMMARIES)) {
            this.setVirtualMachineSummaryVCloud(cloudInstance);
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.WORKSPACE_VIRTUAL_MACHINE_SUMMARY) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_VIRTUAL_MACHINE_SUMMARIES)) {
            this.setVirtualMachineSummaryWorkspace(cloudInstance, host);
        }
        if (this.computerExpand.isEnabled(ComputerExpand.Expand.GCP_VIRTUAL_MACHINE_SUMMARY) ||
                this.computerExpand.isEnabled(ComputerExpand.Expand.ALL_VIRTUAL_MACHINE_SUMMARIES)) {
            // GCP is decided by the connector host, not the cloud instance used by the other
            // summaries.
            ConnectorHost connectorHost = populatedSingleHost.getConnectorHost();
            this.setVirtualMachineSummaryGcp(connectorHost, host);
        }
    }

    /**
     * Looks at the protection-status entries other than the computer itself and returns the last
     * non-null agent communication time among them, or null if none has one; for entries
     * [computer, appliance last seen at T] the result is T.
     */
    private Long getLastApplianceCommunication(HostStatus hostStatus) {
        Long lastApplianceCommunication = null;
        Integer computerID = hostStatus.getHost().getHostID();
        for (Host host : hostStatus.getProtectionStatus()) {
            if (!host.getHostID().equals(computerID)) {
                Date date = host.getLastAgentCommunication();
                if (date != null)
                    lastApplianceCommunication = date.getTime();
            }
        }
        return lastApplianceCommunication;
    }

    /**
     * Returns null when there is no component info for the host or its protecting appliance.
     * Otherwise it first makes the host's component version status agree with the components,
     * recomputing the pattern summary when it changes, then groups the components by class name
     * into five buckets.
     */
    private SecurityUpdates getSecurityUpdates(Host host) throws Exception {
        List<ComponentInfo> componentInfoList = null;

        // One connection covers loading, product names and the status fix-up
        try (TNConnection connection = this.context.beginConnection()) {
            componentInfoList = ComponentInfo.getComponentInfosForHostOrProtectingAppliance(host, connection);
            if (componentInfoList == null || componentInfoList.isEmpty()) return null;
    
            // Product names are filled in only for relay servers; empty names are turned into null
            // further down.
            if (host.isRelayServer())
                ComponentInfo.populateProductName(componentInfoList, CORE_RM, connection, connection);
    
            // allUpToDate turns false at the first update-enabled component that is not the
            // latest; components with updates turned off never count as outdated.
            boolean allUpToDate = true;
            for (ComponentInfo componentInfo : componentInfoList) {
                // Only consider update-enabled components that are not the latest
                if (!componentInfo.isLatest() && componentInfo.isEnableUpdate()) {
                    allUpToDate = false;
                    break;
                }
            }
    
            // Status 1 with every component current becomes 2, and status 2 with one outdated
            // component becomes 1; the pattern summary is then recomputed so the icon and message
            // read below match.
            if (allUpToDate && host.getComponentVersionStatus() == 1) {
                // Fix up if marked outdated
                host.setComponentVersionStatus(2);
                host.populateSummaryFieldsForPatternStatus(connection);
            }
            else if (!allUpToDate && host.getComponentVersionStatus() == 2) {
                // Fix up if marked up to date
                host.setComponentVersionStatus(1);
                host.populateSummaryFieldsForPatternStatus(connection);
            }
            // other statuses are left unchanged
        }

        // Break the ComponentInfos up into categories
        List<Component> rulesList = new ArrayList<>();
        List<Component> antiMalwareList = new ArrayList<>();
        List<Component> webReputationList = new ArrayList<>();
        List<Component> manifestsList = new ArrayList<>();
        List<Component> otherList = new ArrayList<>();
        // Class names are compared exactly with the US-locale resource strings; a component
        // matching none of the four goes to other.
        for (ComponentInfo componentInfo : componentInfoList) {
            List<Component> componentList;
            if (componentInfo.getClassName().equals(RULES_CLASSNAME)) {
                componentList = rulesList;
            }
            else if (componentInfo.getClassName().equals(ANTI_MALWARE_CLASSNAME)) {
                componentList = antiMalwareList;
            }
            else if (componentInfo.getClassName().equals(WEB_REPUTATION_CLASSNAME)) {
                componentList = webReputationList;
            }
            else if (componentInfo.getClassName().equals(MANIFEST_CLASSNAME)) {
                componentList = manifestsList;
            }
            else {
                componentList = otherList;
            }

            String forUseBy = componentInfo.getProductName();
            // An empty product name becomes null so forUseBy is left out instead of blank.
            if (forUseBy != null && forUseBy.equals("")) forUseBy = null;
            componentList.add(new Component().
                    withName(componentInfo.getName()).
                    withForUseBy(forUseBy).
                    withPlatform(componentInfo.getPlatformName()).
                    withVersion(componentInfo.getCurrentVer()).
                    withLatest(componentInfo.isLatest()));
        }

        // Status and message come from the pattern summary, which may have just been recomputed;
        // empty buckets are sent as null rather than as empty arrays.
        Date lastChange = host.getComponentVersionStatusDate();
        UpdateStatus updateStatus = new UpdateStatus();
        updateStatus.setStatus(Computer.Status.forValue(host.getSummaryPatternStatusIcon()));
        updateStatus.setStatusMessage(host.getSummaryPatternStatus());
        return new SecurityUpdates().
                withUpdateStatus(updateStatus).
                withLastChanged(lastChange == null ? null : lastChange.getTime()).
                withRules(rulesList.isEmpty() ? null : rulesList.toArray(new Component[0])).
                withAntiMalware(antiMalwareList.isEmpty() ? null : antiMalwareList.toArray(new Component[0])).
                withWebReputationService(webReputationList.isEmpty() ? null : webReputationList.toArray(new Component[0])).
                withManifests(manifestsList.isEmpty() ? null : manifestsList.toArray(new Component[0])).
                withOther(otherList.isEmpty() ? null : otherList.toArray(new Component[0]));
    }

    /**
     * Splits the protection-status entries: the one whose ID equals the computer's sets the agent
     * status, any other sets the appliance status. Messages are the detailed titles of active
     * errors, or the plain summary status when there are none. If several entries differ from the
     * computer, the last one processed sets the appliance values.
     */
    private ComputerStatus getComputerStatus(HostStatus hostStatus) {
        ComputerStatus computerStatus = new ComputerStatus();
        Integer computerID = hostStatus.getHost().getHostID();
        for (Host host : hostStatus.getProtectionStatus()) {
            if (host.getHostID().equals(computerID)) {
                computerStatus.setAgentStatus(Computer.Status.forValue(host.getSummaryHostLightIcon()));
                List<String> statusMessagesList = new ArrayList<>();
                for (ActiveHostError activeHostError : host.getSummaryActiveHostErrors()) {
                    statusMessagesList.add(activeHostError.getSummaryDetailedEventTitle());
                }
                if (statusMessagesList.isEmpty())
                    statusMessagesList.add(host.getSummaryHostStatus());
                computerStatus.setAgentStatusMessages(statusMessagesList.toArray(new String[0]));
            } else {
                computerStatus.setApplianceStatus(Computer.Status.forValue(host.getSummaryHostLightIcon()));
                List<String> statusMessagesList = new ArrayList<>();
                for (ActiveHostError activeHostError : host.getSummaryActiveHostErrors()) {
                    statusMessagesList.add(activeHostError.getSummaryDetailedEventTitle());
                }
                if (statusMessagesList.isEmpty())
                    statusMessagesList.add(host.getSummaryHostStatus());
                computerStatus.setApplianceStatusMessages(statusMessagesList.toArray(new String[0]));
            }
        }
        return computerStatus;
    }

    /**
     * Same split as getComputerStatus, applied to active tasks with titles in the caller's locale.
     * A side with no tasks is left unset, and the method returns null unless at least one side has
     * a task.
     */
    private ComputerTasks getComputerTasks(HostStatus hostStatus) {
        ComputerTasks computerTasks = new ComputerTasks();
        boolean hasTasks = false;
        Integer computerID = hostStatus.getHost().getHostID();
        for (Host host : hostStatus.getProtectionStatus()) {
            if (host.getHostID().equals(computerID)) {
                List<String> taskList = new ArrayList<>();
                for (HostTask task : host.getSummaryActiveHostTasks()) {
                    taskList.add(task.getTitleResource().getString(this.context.getLocale()));
                }
                if (!taskList.isEmpty()) {
                    computerTasks.setAgentTasks(taskList.toArray(new String[0]));
                    hasTasks = true;
                }
            } else {
                List<String> taskList = new ArrayList<>();
                for (HostTask task : host.getSummaryActiveHostTasks()) {
                    taskList.add(task.getTitleResource().getString(this.context.getLocale()));
                }
                if (!taskList.isEmpty()) {
                    computerTasks.setApplianceTasks(taskList.toArray(new String[0]));
                    hasTasks = true;
                }
            }
        }
        return hasTasks ? computerTasks : null;
    }

    /**
     * In overrides-only mode the chain is null and no connection is opened; otherwise the chain
     * for the host's policy ID is loaded in chain order.
     */
    private List<SecurityProfile> getSecurityProfileChain(HostStatus hostStatus, boolean overridesOnly) throws Exception {
        List<SecurityProfile> securityProfileChain = null;
        Integer policyID = hostStatus.getHost().getSecurityProfileID();
        if (! overridesOnly) {
            try (TNConnection connection = this.context.beginConnection()) {
                SecurityProfileChainData securityProfileChainData = new SecurityProfileChainData(policyID, connection);
                securityProfileChain =  securityProfileChainData.getProfilesInChainOrder(policyID);
            }
        }
        return securityProfileChain;
    }

    /**
     * Loads the host's interfaces ordered by HostInterfaceID, then one IP query per interface on
     * the same connection; a host with no interfaces gets null, and an interface with no IPs gets
     * a null IP array.
     */
    private void setInterfaces(HostStatus hostStatus) throws Exception {
        Integer computerID = hostStatus.getHost().getHostID();
        Interfaces interfaces = null;
        Criteria criteria1 = new Criteria().where("HostID", computerID);
        criteria1.orderBy("hostinterfaces", "HostInterfaceID", Types.INTEGER, true);
        try (TNConnection connection = this.context.beginConnection()) {
            List<HostInterface> interfaceList = HostInterfacePeer.doSelect(criteria1, connection);
            if (!interfaceList.isEmpty()) {
                interfaces = new Interfaces();
                for (HostInterface hostInterface : interfaceList) {
                    String[] ips = null;
                    Criteria criteria2 = new Criteria().where("HostInterfaceID", hostInterface.getHostInterfaceID());
                    List<HostInterfaceIP> ipList = HostInterfaceIPPeer.doSelect(criteria2, connection);
                    if (!ipList.isEmpty()) {
                        ips = new String[ipList.size()];
                        for (int i=0; i<ipList.size(); i++) {
                            ips[i] = ipList.get(i).getIP();
                        }
                    }
                    // detected is the inverse of NotAvailable, the same mapping the
                    // interfaces/detected search column uses.
                    interfaces.add(new Interface().withID( hostInterface.getHostInterfaceID() ).
                                                   withInterfaceTypeID( hostInterface.getInterfaceTypeID()).
                                                   withMAC( hostInterface.getMAC() ).
                                                   withName( hostInterface.getName() ).
                                                   withDisplayName( hostInterface.getDisplayName() ).
                                                   withDetected( !hostInterface.getNotAvailable() ).
                                                   withDHCP( hostInterface.getDHCP() ).
                                                   withIPs( ips ));
                }
            }
        }
        this.computer.setInterfaces( interfaces );
    }

    /**
     * Loads the custom attributes of the host's VirtualESX, sorted by name, whenever one exists,
     * but builds a summary only for hosts whose virtual type is ESX; any other host gets null.
     */
    private void setESXSummary(Host host, PopulatedSingleHost populatedSingleHost) throws Exception {
        ESXSummary esxSummary = null;
        List<VirtualESXCustomAttribute> virtualESXCustomAttributes = new ArrayList<>();
        if(populatedSingleHost.getVirtualESX() != null) {
            try (TNConnection connection = this.context.beginConnection()) {
                Criteria criteria = new Criteria();
                criteria.where("VirtualESXId", populatedSingleHost.getVirtualESX().getVirtualESXID());
                criteria.orderBy(VirtualESXCustomAttribute.getSchemaTableStatic().get("Name"), true);
                virtualESXCustomAttributes.addAll(VirtualESXCustomAttributePeer.doSelect(criteria, connection));
            }
        }
        
        // Only ESX hosts get a summary
        if (host.getVirtualType() == Host.VIRTUAL_TYPE_ESX) {
            VirtualESX virtualESX = populatedSingleHost.getVirtualESX();
            if (virtualESX != null) {
                CustomAttributes customAttributes = null;
                if (! virtualESXCustomAttributes.isEmpty()) {
                    customAttributes = new CustomAttributes();
                    for (VirtualESXCustomAttribute esxCustomAttribute : virtualESXCustomAttributes) {
                        customAttributes.add(new CustomAttribute().
                                withName(esxCustomAttribute.getName()).
                                withValue(esxCustomAttribute.getValue()));
                    }
                }
                Boolean tpmEnabled = null;
                Boolean tpmAlertsEnabled = null;
                Boolean tpmHasData = null;
                Long tpmLastChecked = null;
                // TPM fields are read only when the integrity monitoring plugin is visible to the
                // caller; past tpmEnabled they are filled only when TPM is on, so a host with TPM
                // off reports enabled=false and the other TPM fields null.
                if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, this.context)) {
                    tpmEnabled = virtualESX.isTpmEnabled();
                    if (tpmEnabled) {
                        tpmAlertsEnabled = virtualESX.isTpmAlertsEnabled();
                        tpmHasData = virtualESX.isTpmHasData();
                        tpmLastChecked = virtualESX.getTpmLastDate() == null ? null : virtualESX.getTpmLastDate().getTime();
                    }
                }
                esxSummary = new ESXSummary().
                        withManufacturer(virtualESX.getVendor()).
                        withModel(virtualESX.getModel()).
                        withProcessors(virtualESX.getSummaryCPUCount()).
                        withProcessorType(virtualESX.getCPUModel()).
                        withNumberOfNICs(virtualESX.getSummaryNumberOfNICs()).
                        withState(host.getSummaryVirtualPowerState()).
                        withVirtualMachines(virtualESX.getSummaryVMCount()).
                        withVMotionEnabled(virtualESX.getSummaryVMotion()).
                        withCustomAttributes(customAttributes).
                        withTPMEnabled(tpmEnabled).
                        withTPMAlertsEnabled(tpmAlertsEnabled).
                        withTPMHasData(tpmHasData).
                        withTPMLastChecked(tpmLastChecked);
            }
        }
        this.computer.setESXSummary( esxSummary );
    }

    /**
     * A summary is built only for a cloud instance of the Azure ARM provider; any other host gets
     * null, which clears a previous value.
     */
    private void setVirtualMachineSummaryAzureARM(CloudInstance cloudInstance, Host host) throws Exception {
        VirtualMachineSummaryAzureARM azureARMVirtualMachineSummary = null;
        if (cloudInstance != null && cloudInstance.getCloudType().equals(CloudProvider.AZURE_ARM.getProviderCode())) {
            try (TNConnection connection = this.context.beginConnection()) {
                azureARMVirtualMachineSummary = VirtualMachineSummaryImpl.getAzureARM(host, cloudInstance, connection);
            }
        }
        this.computer.setAzureARMVirtualMachineSummary( azureARMVirtualMachineSummary );
    }

    private void setVirtualMachineSummaryAzureVM(CloudInstance cloudInstance) throws Exception {
        VirtualMachineSummaryAzureVM azureVMVirtualMachineSummary = null;
        if (cloudInstance != null && cloudInstance.getCloudType().equals(CloudProvider.AZURE.getProviderCode())) {
            try (TNConnection connection = this.context.beginConnection()) {
                azureVMVirtualMachineSummary = VirtualMachineSummaryImpl.getAzureVM(cloudInstance, connection);
            }
        }
        this.computer.setAzureVMVirtualMachineSummary( azureVMVirtualMachineSummary );
    }

    /**
     * Amazon instances whose ID starts with ws- go to the workspace summary instead; every other
     * Amazon instance gets an EC2 summary here.
     */
    private void setVirtualMachineSummaryEC2(CloudInstance cloudInstance, Host host) throws Exception {
        VirtualMachineSummaryEC2 ec2VirtualMachineSummary = null;
        if (cloudInstance != null &&
                cloudInstance.getCloudType().equals(CloudProvider.AMAZON.getProviderCode()) &&
                ! cloudInstance.getInstanceID().startsWith("ws-")) {
            try (TNConnection connection = this.context.beginConnection()) {
                ec2VirtualMachineSummary = VirtualMachineSummaryImpl.getAmazonEC2(host, cloudInstance, connection);
            }
        }
        this.computer.setEC2VirtualMachineSummary( ec2VirtualMachineSummary );
    }

    /**
     * Hosts with no cloud instance whose candidate provider is Amazon get a summary built from the
     * host alone, so no connection is opened.
     */
    private void setVirtualMachineSummaryNoConnector(CloudInstance cloudInstance, Host host) {
        VirtualMachineSummaryNoConnector noConnectorVirtualMachineSummary = null;
        if (cloudInstance == null &&
                host.getCandidateCloudProvider() != null &&
                host.getCandidateCloudProvider().equals(CloudProvider.AMAZON.getProviderCode())) {
            noConnectorVirtualMachineSummary = VirtualMachineSummaryImpl.getAmazonNoConnector(host);
        }
        this.computer.setNoConnectorVirtualMachineSummary( noConnectorVirtualMachineSummary );
    }

    /**
     * Needs a VirtualVM and no cloud instance, so a host linked to a cloud instance never gets a
     * VMware summary.
     */
    private void setVirtualMachineSummaryVMwareVM(CloudInstance cloudInstance, Host host, PopulatedSingleHost populatedSingleHost) {
        VirtualMachineSummaryVMwareVM vmwareVMVirtualMachineSummary = null;
        if (cloudInstance == null && populatedSingleHost.getVirtualVM() != null) {
            VirtualMachineSummaryVMwareVM vmwareVMSummary = VirtualMachineSummaryImpl.getVMwareVM(host, populatedSingleHost.getVirtualVM(), this.context);
            vmwareVMVirtualMachineSummary = vmwareVMSummary;
        }
        this.computer.setVMwareVMVirtualMachineSummary( vmwareVMVirtualMachineSummary );
    }

    /**
     * A summary is built only for cloud instances of the vCloud private cloud provider.
     */
    private void setVirtualMachineSummaryVCloud(CloudInstance cloudInstance) throws Exception {
        VirtualMachineSummaryVCloudVM vCloudVMVirtualMachineSummary = null;
        if (cloudInstance != null && cloudInstance.getCloudType().equals(CloudProvider.VCLOUD_PRIVATE_CLOUD.getProviderCode())) {
            try (TNConnection connection = this.context.beginConnection()) {
                vCloudVMVirtualMachineSummary = VirtualMachineSummaryImpl.getVCloudVM(cloudInstance, connection);
            }
        }
        this.computer.setVCloudVMVirtualMachineSummary( vCloudVMVirtualMachineSummary );
    }

    /**
     * Workspace is the Amazon case with a ws- instance ID, the complement of the EC2 check.
     */
    private void setVirtualMachineSummaryWorkspace(CloudInstance cloudInstance, Host host) throws Exception {
        VirtualMachineSummaryWorkspace workspaceVirtualMachineSummary = null;
        if (cloudInstance != null && cloudInstance.getCloudType().equals(CloudProvider.AMAZON.getProviderCode()) &&
                cloudInstance.getInstanceID().startsWith("ws-")) {
            try (TNConnection connection = this.context.beginConnection()) {
                workspaceVirtualMachineSummary = VirtualMachineSummaryImpl.getAmazonWorkspace(host, cloudInstance, connection);
            }
        }
        this.computer.setWorkspaceVirtualMachineSummary( workspaceVirtualMachineSummary );
    }

    /**
     * A summary is built only when the connector type is the GOOGLE type code; both the context
     * and a fresh connection are handed to the builder.
     */
    private void setVirtualMachineSummaryGcp(ConnectorHost connectorHost, Host host) throws Exception {
        VirtualMachineSummaryGCP gcpVirtualMachineSummary= null;
        if (connectorHost != null && connectorHost.getConnectorType().equals(ConnectorProviderType.GOOGLE.getTypeCode())) {
            try (TNConnection connection = this.context.beginConnection()) {
                gcpVirtualMachineSummary = VirtualMachineSummaryImpl.getGcpVM(host, connectorHost, this.context, connection);
            }
        }
        this.computer.setGcpVirtualMachineSummary( gcpVirtualMachineSummary );
    }


    //
    // VIRTUALIZED SEARCH METHODS
    //

    @Override
    public Where getSearchWhere(String fieldName, String joinName) {
        Where where;
        Criteria criteria = new Criteria();
        if (joinName != null) {
            this.enableSearchExpand(joinName);
            // Restrict the join to the matching machine type
            if (joinName.equals( EC2_JOIN_NAME )) {
                criteria.and(new Where("CloudType", CloudProvider.AMAZON.getProviderCode()));
                // EC2 rows are Amazon instances with IDs LIKE i-%, while workspace rows below use
                // ws-%.
                criteria.and(new Where("InstanceID", Where.LIKE, Types.VARCHAR, "i-%"));
            }
            else if (joinName.equals( WORKSPACE_JOIN_NAME )) {
                criteria.and(new Where("CloudType", CloudProvider.AMAZON.getProviderCode()));
                criteria.and(new Where("InstanceID", Where.LIKE, Types.VARCHAR, "ws-%"));
            }
            else if (joinName.equals( AZURE_ARM_JOIN_NAME )) {
                criteria.and(new Where("CloudType", CloudProvider.AZURE_ARM.getProviderCode()));
                // cloudService, deploymentID and imageID match only ARM rows whose vmId is null or
                // empty, securityGroup needs a non-empty vmId, and the other ARM fields add only
                // the cloud type.
                if (fieldName.equals("azureARMVirtualMachineSummary/cloudService") ||
                        fieldName.equals("azureARMVirtualMachineSummary/deploymentID") ||
                        fieldName.equals("azureARMVirtualMachineSummary/imageID")) {
                    where = new Where("vmId", Where.IS_NULL);
                    Where where2 = new Where("vmId", "");
                    criteria.and(where.or(where2));
                }
                if (fieldName.equals("azureARMVirtualMachineSummary/securityGroup")) {
                    criteria.and(new Where("vmId", Where.IS_NOT_NULL));
                    criteria.and(new Where("vmId", Where.NOT_EQUAL, Types.VARCHAR, ""));
                }
            }
            else if (joinName.equals( AZURE_VM_JOIN_NAME )) {
                criteria.and(new Where("CloudType", CloudProvider.AZURE.getProviderCode()));
            }
            else if (joinName.equals( VMWARE_JOIN_NAME )) {
                // The VMware join keeps only rows with a VirtualVMID.
                criteria.and(new Where("VirtualVMID", Where.IS_NOT_NULL));
            }
            else if (joinName.equals( VCLOUD_JOIN_NAME )) {
                criteria.and(new Where("CloudType", CloudProvider.VCLOUD_PRIVATE_CLOUD.getProviderCode()));
            }
            else if (joinName.equals( NO_CONNECTOR_JOIN_NAME )) {
                // Matches the no-connector summary: no cloud instance and Amazon as candidate
                // provider.
                criteria.and(new Where( "CloudInstanceID", Where.IS_NULL));
                criteria.and(new Where( "CandidateCloudProvider", CloudProvider.AMAZON.getProviderCode()));
            }
            else if (joinName.equals( ESX_JOIN_NAME )) {
                // The ESX join needs VirtualType 2 and a VirtualESXID; the TPM alert and
                // last-checked fields also need TpmEnabled, the same condition under which
                // setESXSummary fills them.
                criteria.and(new Where( "VirtualType", Integer.valueOf(2)));
                criteria.and(new Where( "VirtualESXID", Where.IS_NOT_NULL));
                if (fieldName.equals("ESXSummary/TPMAlertsEnabled") || fieldName.equals("ESXSummary/TPMLastChecked")) {
                    criteria.and(new Where( "TpmEnabled", true));
                }
            }
        }
        return criteria.getWhere();
    }

    /**
     * Maps a join name to its expansion; the host volatile, host summary and GCP joins have no
     * branch, so filtering on them enables nothing.
     */
    private void enableSearchExpand(String joinName) {
        if (joinName.equals( EC2_JOIN_NAME )) {
            this.computerExpand.enable(ComputerExpand.Expand.EC2_VIRTUAL_MACHINE_SUMMARY);
        }
        else if (joinName.equals( WORKSPACE_JOIN_NAME )) {
            this.computerExpand.enable(ComputerExpand.Expand.WORKSPACE_VIRTUAL_MACHINE_SUMMARY);
        }
        else if (joinName.equals( AZURE_ARM_JOIN_NAME )) {
            this.computerExpand.enable(ComputerExpand.Expand.AZURE_ARM_VIRTUAL_MACHINE_SUMMARY);
        }
        else if (joinName.equals( AZURE_VM_JOIN_NAME )) {
            this.computerExpand.enable(ComputerExpand.Expand.AZURE_VM_VIRTUAL_MACHINE_SUMMARY);
        }
        else if (joinName.equals( VMWARE_JOIN_NAME )) {
            this.computerExpand.enable(ComputerExpand.Expand.VMWARE_VM_VIRTUAL_MACHINE_SUMMARY);
        }
        else if (joinName.equals( VCLOUD_JOIN_NAME )) {
            this.computerExpand.enable(ComputerExpand.Expand.VCLOUD_VM_VIRTUAL_MACHINE_SUMMARY);
        }
        else if (joinName.equals( NO_CONNECTOR_JOIN_NAME )) {
            this.computerExpand.enable(ComputerExpand.Expand.NO_CONNECTOR_VIRTUAL_MACHINE_SUMMARY);
        }
        else if (joinName.equals( ESX_JOIN_NAME )) {
            this.computerExpand.enable(ComputerExpand.Expand.ESX_SUMMARY);
        }
        else if (joinName.equals( INTERFACES_JOIN_NAME )) {
            this.computerExpand.enable(ComputerExpand.Expand.INTERFACES);
        }
        else if (joinName.equals( TASKS_JOIN_NAME )) {
            this.computerExpand.enable(ComputerExpand.Expand.TASKS);
        }
    }

    /**
     * Determine if the task objects are present (and if the search condition is
     * met) on the agent.
     *
     * @return true on true condition, else false
     */
    private boolean isTaskOnAgent(HostStatus hostStatus, Search2<Host> search) {
        Integer computerID = hostStatus.getHost().getHostID();
        List<Host> protectionHosts = hostStatus.getProtectionStatus();
        for (Host protectionHost : protectionHosts) {
            if (!protectionHost.getHostID().equals(computerID)) {
                continue;
            }
            return protectionHost.getSummaryActiveHostTasks().stream().
                    anyMatch(task -> AbstractSearchConverter.isValueIncluded(
                            search.getType(),
                            search.getQuery().toLowerCase(),
                            task.getTitleResource().getString(
                                    this.context.getLocale()).toLowerCase(),
                            search.isEscapeWildcards())
                    );
        }
        return false;
    }

    /**
     * Determine if the task objects are present (and if the search condition is
     * met) on the appliance.
     *
     * @return true on true condition, else false
     */
    private boolean isTaskOnAppliance(HostStatus hostStatus,
            Search2<Host> search) {
        Integer computerID = hostStatus.getHost().getHostID();
        List<Host> protectionHosts = hostStatus.getProtectionStatus();
        for (Host protectionHost : protectionHosts) {
            if (protectionHost.getHostID().equals(computerID)) {
                continue;
            }
            return protectionHost.getSummaryActiveHostTasks().stream().
                    anyMatch(task -> AbstractSearchConverter.isValueIncluded(
                            search.getType(),
                            search.getQuery().toLowerCase(),
                            task.getTitleResource().getString(
                                    this.context.getLocale()).toLowerCase(),
                            search.isEscapeWildcards())
                    );
        }
        return false;
    }

    /**
     * Get the tasks where conditions with tasks that are active.
     */
    private Where getTaskWhere(SearchCriteria searchCriteria) throws SQLException {
        boolean isStringWildcards = searchCriteria.isStringWildcards();

        Search2<Host> search = new Search2<>();
        search.setColumn("summaryMergedTasks");
        // Wildcards in the query are escaped unless the criteria allow them.
        search.setIsEscapeWildcards(! isStringWildcards);

        // Only EQUAL and NOT_EQUAL are supported and any other test is a bad request; EQUAL with
        // wildcards becomes LIKE, and NOT_EQUAL with wildcards becomes NOT LIKE.
        switch (searchCriteria.getStringTest()) {
            case EQUAL:
                search.setType(isStringWildcards ? "LIKE" : "EQUAL");
                break;
            case NOT_EQUAL:
                search.setType(isStringWildcards ? "NOT LIKE" : "NOT EQUAL");
                break;
            default:
                throw new BadRequestException();
        }
        search.setQuery(searchCriteria.getStringValue());

        // The converter uses core resources in the caller's locale and fills in the search's
        // Where, which the select below reads.
        HostQueryConverter hqc = new HostQueryConverter(search, null,ResourceManager.getInstance(this.context.getLocale(), CoreNamespace.CNS), this.context);
        hqc.convertSearchToDatabaseSearch(this.context);

        // Check each host's tasks against the search condition
        List<Integer> hostIDs = new ArrayList<>();

        List<Host> hosts;
        try (TNConnection tnConnection = context.beginConnection()){
            // When the converter produced no Where, every non-hidden host is a candidate.
            hosts = HostPeer
                    .doSelectNoHidden(search.getWhere() != null ? search
                            .getWhere().criteria() : new Criteria(), tnConnection);
        }

        for (Host host : hosts) {
            try {
                HostStatus hostStatus
                        = ComputerUtil.validateComputerID(host.getHostID(),
                                null, null, this.context);
                // Hosts with no protection entries are skipped.
                if (hostStatus.getProtectionStatus().isEmpty()) {
                    log.debug("Get a inactivate host");
                    continue;
                }
                // Two entries means combined mode; one entry with the host's own ID is a pure
                // agent, and one entry with another ID is a pure appliance. For host 5: [5] is
                // pure agent, [9] pure appliance, [5, 9] combined.
                boolean isCombinedMode
                        = hostStatus.getProtectionStatus().size() == 2;
                boolean isPureAgent
                        = !isCombinedMode && hostStatus.getProtectionStatus()
                                .get(0).getHostID().equals(hostStatus
                                        .getHost().getHostID());
                boolean isPureAppliance = !isCombinedMode && !isPureAgent;

                // agentTasks keeps pure-agent hosts outright and otherwise needs a matching agent
                // task; applianceTasks keeps pure-appliance hosts outright and otherwise needs a
                // matching appliance task.
                if ((searchCriteria.getFieldName().equals("tasks/agentTasks")
                                && (isPureAgent || isTaskOnAgent(hostStatus,
                                        search)))
                            || (searchCriteria.getFieldName()
                                    .equals("tasks/applianceTasks")
                            && (isPureAppliance
                                    || isTaskOnAppliance(hostStatus, search)))) {
                    hostIDs.add(host.getHostID());
                }
            } catch (Exception e) {
                // A host that fails validation is logged and left out of the list.
                log.warn("Can't validateComputerID: ", e);
            }
        }

        // Filtering on tasks also switches on the tasks expansion.
        enableSearchExpand(TASKS_JOIN_NAME);

        return new Where("hosts", "HostID", Where.IN, Types.Type.INTEGER,
                hostIDs.toArray(new Integer[0]));
    }

    /**
     * Wildcard filters are checked in memory against every host summary and returned as an IN list
     * of host IDs; exact filters are compared in SQL against the stored comparable version form.
     */
    private Where getAgentVersionWhere(SearchCriteria searchCriteria) throws SQLException {
        String targetVersion = searchCriteria.getStringValue();
        if (searchCriteria.isStringWildcards()) {
            List<Integer> hostIDs = new ArrayList<>();
            // Only the summary ID, host ID and agent version are populated, since nothing else is
            // read.
            Criteria cirteria = new Criteria().addPropertiesToPopulate(new String[]{"HostSummaryID", "HostID", "AgentVersion"});

            List<HostSummary> hostSummaries;
            try (TNConnection tnConnection = this.context.beginConnection();) {
                hostSummaries = HostSummaryPeer.doSelect(cirteria, tnConnection);
            }

            // Turn the wildcard pattern into a regex matched against readable versions
            String regex = targetVersion.replaceAll("([^%_]+)", "\\\\Q" + "$1" + "\\\\E")
                                        .replaceAll("%", ".*").replaceAll("_", ".");
            // The regex built just above quotes literal runs and maps % to .* and _ to a single
            // character, so 10.% becomes \Q10.\E.* and matches readable versions starting with
            // 10.; EQUAL keeps the hosts that match and NOT_EQUAL keeps those that do not.
            for (HostSummary hostSummary : hostSummaries) {
                if ((searchCriteria.getStringTest().equals(SearchCriteria.StringTest.EQUAL)  && StringUtilities.toReadableVersion(hostSummary.getAgentVersion()).matches(regex))
                        || (searchCriteria.getStringTest().equals(SearchCriteria.StringTest.NOT_EQUAL) && !StringUtilities.toReadableVersion(hostSummary.getAgentVersion()).matches(regex))) {
                    hostIDs.add(hostSummary.getHostID());
                }
            }

            return new Where("hosts", "HostID", Where.IN, Types.Type.INTEGER,
                    hostIDs.toArray(new Integer[0]));
        }

        // A valid version is converted to the comparable form used by the registered agent-version
        // upgrade task, then compared with EQUAL or NOT_EQUAL; rows with an empty AgentVersion are
        // excluded either way.
        if (StringUtilities.isValidVersionString(targetVersion)) {
            // Compare against the stored comparable form of the version
            Where where = new Where("hostsummaries2",
                    "AgentVersion",
                    searchCriteria.getStringTest().equals(SearchCriteria.StringTest.EQUAL) ? Where.Operator.EQUAL : Where.Operator.NOT_EQUAL,
                    Types.VARCHAR,
                    StringUtilities.toComparableVersionForInServiceUpgrade(UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(), HostSummaryAgentVersionUpgradeTask.class, targetVersion));

            where = where.and(new Where("hostsummaries2",
                    "AgentVersion",
                    Where.Operator.NOT_EQUAL,
                    Types.VARCHAR,
                    ""));

            return where;

        } else {
            // A version string that is not valid falls back to a HostID IS NULL condition instead
            // of a version comparison.
            return new Where("hosts", "HostID", Where.IS_NULL);
        }
    }

    /**
     * Accepts text that Long.parseLong can parse; for example 12345 is true, while null, an empty
     * string and abc are false.
     */
    private boolean isNumericInstanceId(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Long.parseLong(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Parses a numeric value, selects the GCP data rows whose instance ID is EQUAL or NOT_EQUAL to
     * it, and returns an IN over their host IDs; for value 42 with EQUAL, the hosts whose GCP data
     * has instance ID 42. Null criteria or a non-numeric value return HostID IS NULL with no
     * query.
     */
    private Where getInstanceIdWhere(SearchCriteria searchCriteria) throws SQLException {
        Where where = new Where("hosts", "HostID", Where.IS_NULL);
        if (searchCriteria != null && isNumericInstanceId(searchCriteria.getStringValue())) {
            Long targetInstanceId = Long.parseLong(searchCriteria.getStringValue());
            switch (searchCriteria.getStringTest()) {
                case EQUAL:
                    where = new Where(ConnectorHostGCPData.INSTANCEID_COLUMN, Where.Operator.EQUAL, targetInstanceId);
                    break;
                case NOT_EQUAL:
                    where = new Where(ConnectorHostGCPData.INSTANCEID_COLUMN, Where.Operator.NOT_EQUAL, targetInstanceId);
                    break;
                // Any other test keeps the HostID IS NULL condition, and that condition is then
                // used for the GCP data query below.
                default:
                    break;
            }
            List<Integer> hostIDs = new ArrayList<>();
            List<ConnectorHostGCPData> gcpDatas;
            try (TNConnection tnConnection = context.beginConnection()){
                gcpDatas = ConnectorHostGCPDataPeer.doSelect(new Criteria().where(where), tnConnection);
                hostIDs = gcpDatas.stream().map(ConnectorHostGCPData::getHostID).collect(Collectors.toList());
            }
            where = new Where("hosts", "HostID", Where.IN, Types.Type.INTEGER,
                    hostIDs.toArray(new Integer[0]));
        }
        return where;
    }
}
