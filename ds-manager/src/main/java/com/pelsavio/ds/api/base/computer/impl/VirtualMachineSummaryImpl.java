/*
 * Builds the per-platform virtual machine summaries shown for a host, with one static factory each
 * for Amazon WorkSpaces, EC2, agent-reported Amazon data, vCloud, VMware, classic Azure, Azure
 * Resource Manager and Google Cloud. Each factory copies fields from the host and from a cloud
 * instance, virtual VM or connector host record into a fluent summary object, passing each string
 * through StringUtilities.trimToNull. The WorkSpaces, EC2 and GCP factories also run database
 * queries through the given session for directory, metadata or GCP rows. Collections with no
 * entries are set as null rather than as empty lists.
 */
package com.pelsavio.ds.api.base.computer.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.AmazonDirectory;
import com.dranotix.manager.core.db.AmazonDirectoryPeer;
import com.dranotix.manager.core.db.AmazonSecurityGroup;
import com.dranotix.manager.core.db.CloudInstanceMetadata;
import com.dranotix.manager.core.db.CloudInstanceMetadataPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.cloud.CloudInstance;
import com.dranotix.manager.core.db.cloud.ConnectorHost;
import com.dranotix.manager.core.db.cloud.ConnectorHostGCPData;
import com.dranotix.manager.core.db.cloud.ConnectorHostGCPDataPeer;
import com.dranotix.manager.core.db.cloud.ConnectorHostMetadata;
import com.dranotix.manager.core.db.cloud.ConnectorHostMetadataPeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineGCPLabel;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineGCPLabels;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineMetadata;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineMetadatas;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSecurityGroup;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSecurityGroups;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryAzureARM;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryAzureVM;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryEC2;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryGCP;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryNoConnector;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryVCloudVM;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryVMwareVM;
import com.pelsavio.ds.api.base.computer.objects.VirtualMachineSummaryWorkspace;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static factories and a logger, and nothing is cached between calls, so each call
 * reflects the records and rows it is given or reads at that moment.
 */
public class VirtualMachineSummaryImpl {
    protected static final Log log = LogFactory.getLog(VirtualMachineSummaryImpl.class);

    /**
     * The directory name is looked up by the cloud instance's directory ID only when the host has
     * a cloud object record ID. Metadata rows are read for that record ID and become name/value
     * pairs.
     */
    public static VirtualMachineSummaryWorkspace getAmazonWorkspace(Host host, CloudInstance cloudInstance, TNSession session) throws Exception {
        String directoryName = null;

        if(host.getCloudObjectRecordID() !=null) {

            Criteria criteria = new Criteria()
                    .where(AmazonDirectory.DIRECTORYID, cloudInstance.getDirectoryID());

            List<AmazonDirectory> directory = AmazonDirectoryPeer.doSelect(criteria, session);

            // A name is kept only for exactly one match, so zero rows or several rows sharing the
            // ID leave the directory name null.
            if (directory != null && directory.size() == 1)
                directoryName = directory.get(0).getDirectoryName();
        }

        VirtualMachineMetadatas metadatas = new VirtualMachineMetadatas();
        {
            Criteria criteria = new Criteria();
            criteria.where("CloudInstanceID", host.getCloudObjectRecordID());
            // Ordering by KeyName gives the metadata list a stable order by key name, independent
            // of row storage order.
            criteria.orderBy(CloudInstanceMetadata.getSchemaTableStatic().get("KeyName"),true);
            List<CloudInstanceMetadata> cloudInstanceMetadataList = CloudInstanceMetadataPeer.doSelect(criteria,session);
            for(CloudInstanceMetadata cloudInstanceMetadata : cloudInstanceMetadataList) {
              metadatas.add(new VirtualMachineMetadata()
                       .withName(cloudInstanceMetadata.getKey())
                       .withValue(cloudInstanceMetadata.getValue()));
            }
        }

        // The provider label comes from the cloud type code rendered in the session locale, and an
        // empty metadata list is set as null.
        return new VirtualMachineSummaryWorkspace()
                .withCloudProvider(CloudProvider.forProviderCode(cloudInstance.getCloudType()).getUserLabel(session.getLocale()))
                .withAccountID(StringUtilities.trimToNull(cloudInstance.getOwnerID()))
                .withIPAddress(StringUtilities.trimToNull(cloudInstance.getIpAddress()))
                .withWorkspaceDirectory(StringUtilities.trimToNull(directoryName))
                .withUserName(StringUtilities.trimToNull(cloudInstance.getUserName()))
                .withWorkspaceID(StringUtilities.trimToNull(cloudInstance.getInstanceID()))
                .withBundleID(StringUtilities.trimToNull(cloudInstance.getBundleID()))
                .withWorkspaceHardware(StringUtilities.trimToNull(cloudInstance.getComputeType()))
                .withState(StringUtilities.trimToNull(cloudInstance.getSummaryPowerState()))
                .withMetadata(metadatas.isEmpty() ? null : metadatas);
    }

    /**
     * Security groups come from the instance's AWS security groups in their iteration order.
     * Metadata is read the same way as for WorkSpaces, keyed by the host's cloud object record ID
     * and ordered by KeyName.
     */
    public static VirtualMachineSummaryEC2 getAmazonEC2(Host host, CloudInstance cloudInstance, TNSession session) throws Exception {
        VirtualMachineSecurityGroups securityGroups = new VirtualMachineSecurityGroups();
        for (AmazonSecurityGroup awsSecurityGroup : cloudInstance.getAwsSecurityGroups())
            securityGroups.add(new VirtualMachineSecurityGroup()
                    .withName(awsSecurityGroup.getName())
                    .withID(awsSecurityGroup.getSecurityGroupID()));

        VirtualMachineMetadatas metadatas = new VirtualMachineMetadatas();
        {
            Criteria criteria = new Criteria();
            criteria.where("CloudInstanceID", host.getCloudObjectRecordID());
            criteria.orderBy(CloudInstanceMetadata.getSchemaTableStatic().get("KeyName"),true);
            List<CloudInstanceMetadata> cloudInstanceMetadataList = CloudInstanceMetadataPeer.doSelect(criteria,session);
            for(CloudInstanceMetadata cloudInstanceMetadata : cloudInstanceMetadataList) {
                metadatas.add(new VirtualMachineMetadata()
                        .withName(cloudInstanceMetadata.getKey())
                        .withValue(cloudInstanceMetadata.getValue()));
            }
        }

        // The instance type and virtualization type are taken from their string forms. Empty
        // security group and metadata lists are set as null so the summary omits them rather than
        // showing empty lists.
        return new VirtualMachineSummaryEC2()
                .withCloudProvider(CloudProvider.forProviderCode(cloudInstance.getCloudType()).getUserLabel(session.getLocale()))
                .withAccountID(StringUtilities.trimToNull(cloudInstance.getOwnerID()))
                .withOperatingSystem(StringUtilities.trimToNull(cloudInstance.getOperatingSystem()))
                .withPrivateIPAddress(StringUtilities.trimToNull(cloudInstance.getPrivateIpAddress()))
                .withPublicIPAddress(StringUtilities.trimToNull(cloudInstance.getPublicIpAddress()))
                .withAvailabilityZone(StringUtilities.trimToNull(cloudInstance.getAvailabilityZone()))
                .withDNSName(StringUtilities.trimToNull(cloudInstance.getDnsName()))
                .withInstanceID(StringUtilities.trimToNull(cloudInstance.getInstanceID()))
                .withAMIID(StringUtilities.trimToNull(cloudInstance.getImageID()))
                .withSecurityGroups(securityGroups.isEmpty() ? null : securityGroups)
                .withType(StringUtilities.trimToNull(cloudInstance.getTypeString()))
                .withVirtualizationType(StringUtilities.trimToNull(cloudInstance.getVirtualizationTypeString()))
                .withState(StringUtilities.trimToNull(cloudInstance.getSummaryPowerState()))
                .withMetadata(metadatas.isEmpty() ? null : metadatas);
    }

    /**
     * Reads only the Amazon values the agent reported on the host record, so it needs neither a
     * cloud instance nor a session and runs no query.
     */
    public static VirtualMachineSummaryNoConnector getAmazonNoConnector(Host host) {
        return new VirtualMachineSummaryNoConnector()
                .withAccountID(StringUtilities.trimToNull(host.getAgentReportedAmazonAccountId()))
                .withDirectoryID(StringUtilities.trimToNull(host.getAgentReportedAmazonDirectoryId()))
                .withUserName(StringUtilities.trimToNull(host.getAgentReportedAmazonUserId()))
                .withInstanceID(StringUtilities.trimToNull(host.getAgentReportedAmazonInstanceId()))
                .withRegion(StringUtilities.trimToNull(host.getAgentReportedAmazonRegion()));
    }

    /**
     * Uses the summary operating system of the cloud instance, while the EC2 and Azure factories
     * use getOperatingSystem.
     */
    public static VirtualMachineSummaryVCloudVM getVCloudVM(CloudInstance cloudInstance, TNSession session) {
        return new VirtualMachineSummaryVCloudVM()
                .withCloudProvider(CloudProvider.forProviderCode(cloudInstance.getCloudType()).getUserLabel(session.getLocale()))
                .withOperatingSystem(StringUtilities.trimToNull(cloudInstance.getSummaryOperatingSystem()))
                .withIPAddress(StringUtilities.trimToNull(cloudInstance.getIpAddress()))
                .withDNSName(StringUtilities.trimToNull(cloudInstance.getDnsName()))
                .withInstanceID(StringUtilities.trimToNull(cloudInstance.getInstanceID()))
                .withType(StringUtilities.trimToNull(cloudInstance.getTypeString()))
                .withState(StringUtilities.trimToNull(cloudInstance.getSummaryPowerState()));
    }

    /**
     * The VMware annotation is split into notes on the literal marker <NEWLINE>, absorbing
     * whitespace around it, so "first <NEWLINE> second" yields ["first", "second"]. NSX group
     * names are split on commas with surrounding whitespace, so "web , db" yields ["web", "db"].
     * Both arrays stay null when their source has no text.
     */
    public static VirtualMachineSummaryVMwareVM getVMwareVM(Host host, VirtualVM virtualVM, ILimitedContext context) {
        String[] notes = null;
        // The isEmpty test matters because splitting an empty string in Java returns a one-element
        // array holding "", which would show as a blank note.
        if (virtualVM.getSummaryAnnotation() != null && !virtualVM.getSummaryAnnotation().isEmpty())
            notes = virtualVM.getSummaryAnnotation().split("\\s*<NEWLINE>\\s*");

        String[] nsxSecurityGroups = null;
        // The group name is read only when host.isNSX(context) is true, and the isEmpty test
        // likewise keeps an empty name from becoming [""].
        if (host.isNSX(context) && !host.getSummaryNSXGroupName().isEmpty())
            nsxSecurityGroups = host.getSummaryNSXGroupName().split("\\s*,\\s*");

        // Operating system, BIOS UUID, vCenter UUID and power state come from the host, while CPU,
        // memory, tools status, IP address and DNS name come from the virtual VM record.
        return new VirtualMachineSummaryVMwareVM()
                .withOperatingSystem(StringUtilities.trimToNull(host.getVirtualHostType()))
                .withCPU(StringUtilities.trimToNull(virtualVM.getSummaryNumCPU()))
                .withMemory(StringUtilities.trimToNull(virtualVM.getSummaryMemorySizeMB()))
                .withVMWareTools(StringUtilities.trimToNull(virtualVM.getSummaryToolsStatus()))
                .withIPAddress(StringUtilities.trimToNull(virtualVM.getIPAddress()))
                .withDNSName(StringUtilities.trimToNull(virtualVM.getDNSName()))
                .withBiosUUID(StringUtilities.trimToNull(host.getVirtualUuid()))
                .withVCenterUUID(StringUtilities.trimToNull(host.getVCenterUuid()))
                .withState(StringUtilities.trimToNull(host.getSummaryVirtualPowerState()))
                .withNotes(notes)
                .withNSXSecurityGroups(nsxSecurityGroups);
    }

    /**
     * For classic Azure the owner ID is reported as the subscription ID, and getIpAddress fills
     * the public virtual IP, which is separate from the public IP taken from getPublicIpAddress.
     */
    public static VirtualMachineSummaryAzureVM getAzureVM(CloudInstance cloudInstance, TNSession session) {
        return new VirtualMachineSummaryAzureVM()
                .withCloudProvider(CloudProvider.forProviderCode(cloudInstance.getCloudType()).getUserLabel(session.getLocale()))
                .withSubscriptionID(StringUtilities.trimToNull(cloudInstance.getOwnerID()))
                .withOperatingSystem(StringUtilities.trimToNull(cloudInstance.getOperatingSystem()))
                .withPublicVirtualIPAddress(StringUtilities.trimToNull(cloudInstance.getIpAddress()))
                .withPrivateIPAddress(StringUtilities.trimToNull(cloudInstance.getPrivateIpAddress()))
                .withPublicIPAddress(StringUtilities.trimToNull(cloudInstance.getPublicIpAddress()))
                .withLocation(StringUtilities.trimToNull(cloudInstance.getLocation()))
                .withDNSName(StringUtilities.trimToNull(cloudInstance.getDnsName()))
                .withInstanceID(StringUtilities.trimToNull(cloudInstance.getInstanceID()))
                .withImageID(StringUtilities.trimToNull(cloudInstance.getImageID()))
                .withCloudService(StringUtilities.trimToNull(cloudInstance.getCloudServiceName()))
                .withDeploymentID(StringUtilities.trimToNull(cloudInstance.getDeploymentID()))
                .withType(StringUtilities.trimToNull(cloudInstance.getTypeString()))
                .withState(StringUtilities.trimToNull(cloudInstance.getSummaryPowerState()));
    }

    /**
     * The VM ID decides which optional fields are filled. When it is null or empty, the cloud
     * service, deployment ID and image ID are used. Otherwise only the network security group is
     * used. The two conditions are exact opposites, so exactly one branch runs. For example, an
     * empty VM ID fills the first three fields and leaves the security group null.
     */
    public static VirtualMachineSummaryAzureARM getAzureARM(Host host, CloudInstance cloudInstance, TNSession session) {
        String cloudService = null;
        String deploymentID = null;
        String imageID = null;
        String securityGroup = null;

        // Without a VM ID, fill in the cloud service, deployment and image fields.
        if (cloudInstance.getVmId() == null || cloudInstance.getVmId().isEmpty()) {
            cloudService = cloudInstance.getCloudServiceName();
            deploymentID = cloudInstance.getDeploymentID();
            imageID = cloudInstance.getImageID();
        }

        // With a VM ID, fill in the network security group instead.
        if (cloudInstance.getVmId() != null && !cloudInstance.getVmId().isEmpty()) {
            securityGroup = cloudInstance.getAzureNetworkSecurityGroup();
        }

        return new VirtualMachineSummaryAzureARM()
                .withCloudProvider(CloudProvider.forProviderCode(cloudInstance.getCloudType()).getUserLabel(session.getLocale()))
                .withSubscriptionID(StringUtilities.trimToNull(cloudInstance.getOwnerID()))
                .withDeploymentModel(StringUtilities.trimToNull(host.getSummaryDeploymentModel()))
                .withResourceGroup(StringUtilities.trimToNull(cloudInstance.getAzureResourceGroup()))
                .withState(StringUtilities.trimToNull(cloudInstance.getSummaryPowerState()))
                .withLocation(StringUtilities.trimToNull(cloudInstance.getLocation()))
                .withType(StringUtilities.trimToNull(cloudInstance.getTypeString()))
                .withOperatingSystem(StringUtilities.trimToNull(cloudInstance.getOperatingSystem()))
                .withDNSName(StringUtilities.trimToNull(cloudInstance.getDnsName()))
                .withPublicIPAddress(StringUtilities.trimToNull(cloudInstance.getPublicIpAddress()))
                .withPrivateIPAddress(StringUtilities.trimToNull(cloudInstance.getPrivateIpAddress()))
                .withCloudService(StringUtilities.trimToNull(cloudService))
                .withDeploymentID(StringUtilities.trimToNull(deploymentID))
                .withImageID(StringUtilities.trimToNull(imageID))
                .withSecurityGroup(StringUtilities.trimToNull(securityGroup));
    }

    /**
     * The provider label comes from the core resource bundle key "all.cloudProvider.type." plus
     * the Google type code, not from CloudProvider, and stays null if no resource manager is
     * returned for the locale. Only the first GCP data row for the connector host is used.
     * Metadata rows are split into labels and network tags.
     */
    public static VirtualMachineSummaryGCP getGcpVM(Host host, ConnectorHost connectorHost, UserContext context, TNSession session) throws Exception {
        String cloudProvider = null;
        String state = null;
        String operatingSystem = null;
        // The instance ID, vCPU count and memory default to zero, so with no GCP data row the
        // summary reports instance ID "0" and zero CPUs and memory, not null.
        Long instanceID = 0L;
        String privateIPAddress = null;
        String publicIPAddress = null;
        String zone = null;
        Integer vCPUs = 0;
        Integer memory = 0;

        ResourceManager rm = ManagerGlobals.getCoreRM(context.getLocale());

        if (rm != null)
            cloudProvider = rm.getString("all.cloudProvider.type." + ConnectorProviderType.GOOGLE.getTypeCode());

        operatingSystem = connectorHost.getSummaryOperatingSystem();
        state = connectorHost.getSummaryPowerState();

        Criteria criteria = new Criteria()
                .where(ConnectorHostGCPData.CONNECTORHOSTID_COLUMN, connectorHost.getConnectorHostID());
        List<ConnectorHostGCPData> gcpDatas = ConnectorHostGCPDataPeer.doSelect(criteria, session);

        // If several GCP data rows match the connector host ID, only the first returned is used,
        // since the query specifies no order.
        if (gcpDatas != null && !gcpDatas.isEmpty()) {
            ConnectorHostGCPData gcpData = gcpDatas.get(0);
            instanceID = gcpData.getInstanceId();
            privateIPAddress = gcpData.getPrivateIP();
            publicIPAddress = gcpData.getPublicIP();
            zone = gcpData.getZoneName();
            vCPUs = gcpData.getCPUCount();
            memory = gcpData.getMemoryMB();
        }

        criteria = new Criteria()
                .where(ConnectorHostMetadata.CONNECTORHOSTID_COLUMN, connectorHost.getConnectorHostID());
        List<ConnectorHostMetadata> metaDatas = ConnectorHostMetadataPeer.doSelect(criteria, session);

        // Rows that are not key-only become key/value labels, and key-only rows become network
        // tags holding just their key names. For rows env=prod, app=web and key-only http-server,
        // the labels are [app=web, env=prod] and the tags are ["http-server"].
        List<ConnectorHostMetadata> gcpLabels = metaDatas.stream()
                .filter(x -> !x.getIsKeyOnly())
                .collect(Collectors.toList());
        // Each filtered list is sorted by the natural ordering of key names, and sorting the
        // collected copy leaves the metaDatas list in its query order.
        gcpLabels.sort(Comparator.comparing(ConnectorHostMetadata::getKeyName));

        VirtualMachineGCPLabels labels = new VirtualMachineGCPLabels();
        for (ConnectorHostMetadata label : gcpLabels) {
            labels.add(new VirtualMachineGCPLabel()
                    .withKey(label.getKeyName())
                    .withValue(label.getValue()));
        }

        List<ConnectorHostMetadata> gcpTags = metaDatas.stream()
                .filter(x -> x.getIsKeyOnly())
                .collect(Collectors.toList());
        gcpTags.sort(Comparator.comparing(ConnectorHostMetadata::getKeyName));
        // The array stays null when there are no key-only rows, matching how an empty label list
        // is set as null.
        String[] networkTags = null;
        if (!gcpTags.isEmpty()) {
            networkTags = new String[gcpTags.size()];
            for (int i = 0; i < gcpTags.size(); i++) {
                networkTags[i] = gcpTags.get(i).getKeyName();
            }
        }

        // Long.toString always yields text, so the instance ID is never null here. vCPUs and
        // memory are passed through without any trimming or conversion.
        return new VirtualMachineSummaryGCP()
                .withCloudProvider(StringUtilities.trimToNull(cloudProvider))
                .withState(StringUtilities.trimToNull(state))
                .withOperatingSystem(StringUtilities.trimToNull(operatingSystem))
                .withInstanceID(Long.toString(instanceID))
                .withPrivateIPAddress(StringUtilities.trimToNull(privateIPAddress))
                .withPublicIPAddress(StringUtilities.trimToNull(publicIPAddress))
                .withZone(StringUtilities.trimToNull(zone))
                .withvCPUs(vCPUs)
                .withMemory(memory)
                .withLabels(labels.isEmpty() ? null : labels)
                .withNetworkTags(networkTags);
    }
}
