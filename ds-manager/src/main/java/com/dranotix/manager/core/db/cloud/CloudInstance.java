/*
 * Maps one row of the cloudinstances table to an object whose typed getters and setters read and
 * write named properties through the inherited property store. The column layout lives in one
 * static SchemaTable shared by every instance. The object also carries summary fields that are not
 * in the schema: a display power state and the AWS and Azure security groups. Only
 * populateSummaryFields fills those, and it needs a session and a non-null CloudInstanceID because
 * it queries the instance's metadata rows. Until it runs, the group list is empty and the power
 * state falls back to the State column.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.manager.core.db.AmazonSecurityGroup;
import com.dranotix.manager.core.db.CloudInstanceMetadata;
import com.dranotix.manager.core.db.CloudInstanceMetadataPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An instance (virtual machine, workspace) of a cloud account as the provider reports it, and the
 * computer (HostID) it is in the manager. Its tags and security groups are its
 * CloudInstanceMetadata (keys "SecurityGroupID"/"SecurityGroupName" for the security groups,
 * "NetworkSecurityGroup" for Azure's).
 */
public class CloudInstance extends TNPersistentObject
{
    /**
     * Column name constants, each used both in the schema below and as the property key of its
     * accessor pair, so changing one here changes the column name and the key together.
     */
    public static final String TABLE_NAME = "cloudinstances";
    public static final String CLOUDINSTANCEID = "CloudInstanceID";
    public static final String CLOUDID = "CloudID";
    public static final String CLOUDTYPE = "CloudType";
    public static final String HOSTID = "HostID";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String INSTANCEID = "InstanceID";
    public static final String NAME = "Name";
    public static final String OPERATINGSYSTEM = "OperatingSystem";
    public static final String STATE = "State";
    public static final String POWERSTATE = "PowerState";
    public static final String LOCATION = "Location";
    public static final String AVAILABILITYZONE = "AvailabilityZone";
    public static final String AZURERESOURCEGROUP = "AzureResourceGroup";
    public static final String VMID = "VmId";
    public static final String TYPESTR = "TypeStr";
    public static final String VIRTUALIZATIONTYPESTR = "VirtualizationTypeStr";
    public static final String OWNERID = "OwnerID";
    public static final String IMAGEID = "ImageID";
    public static final String VPCID = "VpcID";
    public static final String SUBNETID = "SubnetID";
    public static final String DIRECTORYID = "DirectoryID";
    public static final String USERNAME = "UserName";
    public static final String BUNDLEID = "BundleID";
    public static final String COMPUTETYPE = "ComputeType";
    public static final String CLOUDSERVICENAME = "CloudServiceName";
    public static final String DEPLOYMENTID = "DeploymentID";
    public static final String IPADDRESS = "IpAddress";
    public static final String PRIVATEIPADDRESS = "PrivateIpAddress";
    public static final String PUBLICIPADDRESS = "PublicIpAddress";
    public static final String DNSNAME = "DnsName";

    /**
     * Shared by all instances and replaced as a whole by initSchemaTable, so reinitialize on any
     * single instance swaps the table that every other instance sees.
     */
    private static SchemaTable schemaTable;

    /**
     * Builds the schema when the class loads, so getSchemaTableStatic normally finds it set and
     * its null check is only a second guard.
     */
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
     * Rebuilds the static table, not anything belonging to this instance.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Column order follows the constants above. The first column is given only a name. Each
        // other column gets a SQL type, a third value (null for every integer column, "" for every
        // text one) and a flag that is true for every integer column and false for every text one.
        // Text columns also get a length: 64 for State and the three address columns, 254 for the
        // rest. CloudID and HostID reference clouds.CloudID and hosts.HostID with the CASCADE
        // option.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(CLOUDINSTANCEID),
            new SchemaColumn(CLOUDID, Types.INTEGER, null, true).foreignKey("clouds", "CloudID", SchemaColumn.CASCADE),
            new SchemaColumn(CLOUDTYPE, Types.INTEGER, null, true),
            new SchemaColumn(HOSTID, Types.INTEGER, null, true).foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
            new SchemaColumn(HOSTGROUPID, Types.INTEGER, null, true),
            new SchemaColumn(INSTANCEID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(OPERATINGSYSTEM, Types.VARCHAR, "", false, 254),
            new SchemaColumn(STATE, Types.VARCHAR, "", false, 64),
            new SchemaColumn(POWERSTATE, Types.INTEGER, null, true),
            new SchemaColumn(LOCATION, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AVAILABILITYZONE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AZURERESOURCEGROUP, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VMID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(TYPESTR, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VIRTUALIZATIONTYPESTR, Types.VARCHAR, "", false, 254),
            new SchemaColumn(OWNERID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(IMAGEID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VPCID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SUBNETID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DIRECTORYID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(USERNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(BUNDLEID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(COMPUTETYPE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(CLOUDSERVICENAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DEPLOYMENTID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(IPADDRESS, Types.VARCHAR, "", false, 64),
            new SchemaColumn(PRIVATEIPADDRESS, Types.VARCHAR, "", false, 64),
            new SchemaColumn(PUBLICIPADDRESS, Types.VARCHAR, "", false, 64),
            new SchemaColumn(DNSNAME, Types.VARCHAR, "", false, 254) });
    }

    public CloudInstance()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.cloudInstance";
    }

    /**
     * populateSummaryFields treats a null ID as having no metadata and skips its query.
     */
    public Integer getCloudInstanceID()
    {
        return getPropertyAsInteger(CLOUDINSTANCEID);
    }

    public void setCloudInstanceID(Integer cloudInstanceID)
    {
        setProperty(CLOUDINSTANCEID, cloudInstanceID);
    }

    public Integer getCloudID()
    {
        return getPropertyAsInteger(CLOUDID);
    }

    public void setCloudID(Integer cloudID)
    {
        setProperty(CLOUDID, cloudID);
    }

    public Integer getCloudType()
    {
        return getPropertyAsInteger(CLOUDTYPE);
    }

    public void setCloudType(Integer cloudType)
    {
        setProperty(CLOUDTYPE, cloudType);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }

    public String getInstanceID()
    {
        return getPropertyAsString(INSTANCEID);
    }

    public void setInstanceID(String instanceID)
    {
        setProperty(INSTANCEID, instanceID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getOperatingSystem()
    {
        return getPropertyAsString(OPERATINGSYSTEM);
    }

    public void setOperatingSystem(String operatingSystem)
    {
        setProperty(OPERATINGSYSTEM, operatingSystem);
    }

    public String getState()
    {
        return getPropertyAsString(STATE);
    }

    public void setState(String state)
    {
        setProperty(STATE, state);
    }

    /**
     * Numeric code, separate from the free-text State column; populateSummaryFields turns it into
     * text through the resource key all.powerState.<code>.
     */
    public Integer getPowerState()
    {
        return getPropertyAsInteger(POWERSTATE);
    }

    public void setPowerState(Integer powerState)
    {
        setProperty(POWERSTATE, powerState);
    }

    public String getLocation()
    {
        return getPropertyAsString(LOCATION);
    }

    public void setLocation(String location)
    {
        setProperty(LOCATION, location);
    }

    public String getAvailabilityZone()
    {
        return getPropertyAsString(AVAILABILITYZONE);
    }

    public void setAvailabilityZone(String availabilityZone)
    {
        setProperty(AVAILABILITYZONE, availabilityZone);
    }

    public String getAzureResourceGroup()
    {
        return getPropertyAsString(AZURERESOURCEGROUP);
    }

    public void setAzureResourceGroup(String azureResourceGroup)
    {
        setProperty(AZURERESOURCEGROUP, azureResourceGroup);
    }

    public String getVmId()
    {
        return getPropertyAsString(VMID);
    }

    public void setVmId(String vmId)
    {
        setProperty(VMID, vmId);
    }

    public String getTypeStr()
    {
        return getPropertyAsString(TYPESTR);
    }

    public void setTypeStr(String typeStr)
    {
        setProperty(TYPESTR, typeStr);
    }

    public String getVirtualizationTypeStr()
    {
        return getPropertyAsString(VIRTUALIZATIONTYPESTR);
    }

    public void setVirtualizationTypeStr(String virtualizationTypeStr)
    {
        setProperty(VIRTUALIZATIONTYPESTR, virtualizationTypeStr);
    }

    public String getOwnerID()
    {
        return getPropertyAsString(OWNERID);
    }

    public void setOwnerID(String ownerID)
    {
        setProperty(OWNERID, ownerID);
    }

    public String getImageID()
    {
        return getPropertyAsString(IMAGEID);
    }

    public void setImageID(String imageID)
    {
        setProperty(IMAGEID, imageID);
    }

    public String getVpcID()
    {
        return getPropertyAsString(VPCID);
    }

    public void setVpcID(String vpcID)
    {
        setProperty(VPCID, vpcID);
    }

    public String getSubnetID()
    {
        return getPropertyAsString(SUBNETID);
    }

    public void setSubnetID(String subnetID)
    {
        setProperty(SUBNETID, subnetID);
    }

    public String getDirectoryID()
    {
        return getPropertyAsString(DIRECTORYID);
    }

    public void setDirectoryID(String directoryID)
    {
        setProperty(DIRECTORYID, directoryID);
    }

    public String getUserName()
    {
        return getPropertyAsString(USERNAME);
    }

    public void setUserName(String userName)
    {
        setProperty(USERNAME, userName);
    }

    public String getBundleID()
    {
        return getPropertyAsString(BUNDLEID);
    }

    public void setBundleID(String bundleID)
    {
        setProperty(BUNDLEID, bundleID);
    }

    public String getComputeType()
    {
        return getPropertyAsString(COMPUTETYPE);
    }

    public void setComputeType(String computeType)
    {
        setProperty(COMPUTETYPE, computeType);
    }

    public String getCloudServiceName()
    {
        return getPropertyAsString(CLOUDSERVICENAME);
    }

    public void setCloudServiceName(String cloudServiceName)
    {
        setProperty(CLOUDSERVICENAME, cloudServiceName);
    }

    public String getDeploymentID()
    {
        return getPropertyAsString(DEPLOYMENTID);
    }

    public void setDeploymentID(String deploymentID)
    {
        setProperty(DEPLOYMENTID, deploymentID);
    }

    public String getIpAddress()
    {
        return getPropertyAsString(IPADDRESS);
    }

    public void setIpAddress(String ipAddress)
    {
        setProperty(IPADDRESS, ipAddress);
    }

    public String getPrivateIpAddress()
    {
        return getPropertyAsString(PRIVATEIPADDRESS);
    }

    public void setPrivateIpAddress(String privateIpAddress)
    {
        setProperty(PRIVATEIPADDRESS, privateIpAddress);
    }

    public String getPublicIpAddress()
    {
        return getPropertyAsString(PUBLICIPADDRESS);
    }

    public void setPublicIpAddress(String publicIpAddress)
    {
        setProperty(PUBLICIPADDRESS, publicIpAddress);
    }

    public String getDnsName()
    {
        return getPropertyAsString(DNSNAME);
    }

    public void setDnsName(String dnsName)
    {
        setProperty(DNSNAME, dnsName);
    }

    /**
     * Metadata keys that populateSummaryFields compares with case-sensitive equals; a row whose
     * key differs in case or spelling is ignored.
     */
    public static final String METADATA_SECURITY_GROUP_ID = "SecurityGroupID";
    public static final String METADATA_SECURITY_GROUP_NAME = "SecurityGroupName";
    public static final String METADATA_NETWORK_SECURITY_GROUP = "NetworkSecurityGroup";

    /**
     * Not part of the schema table; populateSummaryFields computes these and resets them on each
     * call, and they start empty so their getters never return null before the first call.
     */
    private List<AmazonSecurityGroup> awsSecurityGroups = new ArrayList<AmazonSecurityGroup>();
    private String azureNetworkSecurityGroup = "";
    private String summaryPowerState = "";

    /**
     * Aliases that only forward to the column accessors, so either name reads the same property.
     */
    public String getTypeString()
    {
        return getTypeStr();
    }

    public void setTypeString(String type)
    {
        setTypeStr(type);
    }

    public String getVirtualizationTypeString()
    {
        return getVirtualizationTypeStr();
    }

    public String getStateString()
    {
        return getState();
    }

    public String getSummaryOperatingSystem()
    {
        return getOperatingSystem();
    }

    /**
     * Falls back to the State column whenever the computed text is empty, which is always the case
     * before populateSummaryFields runs. Example: with State "running" and no call yet, the result
     * is "running". After a call with PowerState 3, the result is the localized text of
     * all.powerState.3, unless that text is empty.
     */
    public String getSummaryPowerState()
    {
        return summaryPowerState.isEmpty() && getState() != null ? getState() : summaryPowerState;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes alter this object's list. A
     * later populateSummaryFields call replaces the list, and lists handed out earlier keep their
     * old contents.
     */
    public List<AmazonSecurityGroup> getAwsSecurityGroups()
    {
        return awsSecurityGroups;
    }

    public String getAzureNetworkSecurityGroup()
    {
        return azureNetworkSecurityGroup;
    }

    /**
     * Reads the instance's security groups from its metadata, and its power state as text.
     */
    public void populateSummaryFields(TNSession session)
        throws SQLException
    {
        // The session locale selects the language of the power state text.
        Locale locale = session.getLocale();
        // With no PowerState, the State column becomes the summary, or "" when State is null.
        // Otherwise the code is appended to all.powerState., so PowerState 2 looks up
        // all.powerState.2 in the core namespace.
        summaryPowerState = getPowerState() == null ? (getState() == null ? "" : getState())
            : new Resource(CoreNamespace.CNS, "all.powerState." + getPowerState()).getString(locale);
        // Clearing both results first keeps repeated calls from adding groups twice or keeping a
        // network security group whose metadata row is gone.
        awsSecurityGroups = new ArrayList<AmazonSecurityGroup>();
        azureNetworkSecurityGroup = "";
        // An instance without an ID ends with no groups, but the power state above has already
        // been set.
        if (getCloudInstanceID() == null)
        {
            return;
        }
        // IDs and names go into separate lists and are paired by position afterwards, so their
        // relative order decides which name belongs to which ID.
        List<String> ids = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        // Reads every metadata row of this instance, ordered by its metadata row ID, so the nth
        // SecurityGroupID row and the nth SecurityGroupName row line up. Rows with any other key,
        // such as tags, match none of the branches and are skipped.
        for (CloudInstanceMetadata metadata : CloudInstanceMetadataPeer.doSelect(new Criteria(new Where(CloudInstanceMetadata.CLOUDINSTANCEID,
            getCloudInstanceID())).orderBy(CloudInstanceMetadata.CLOUDINSTANCEMETADATAID, true), session))
        {
            if (METADATA_SECURITY_GROUP_ID.equals(metadata.getKey()))
            {
                ids.add(metadata.getValue());
            }
            else if (METADATA_SECURITY_GROUP_NAME.equals(metadata.getKey()))
            {
                names.add(metadata.getValue());
            }
            else if (METADATA_NETWORK_SECURITY_GROUP.equals(metadata.getKey()))
            {
                // If several NetworkSecurityGroup rows exist, the last one in row order wins.
                azureNetworkSecurityGroup = metadata.getValue();
            }
        }
        // Builds one group per ID, and a missing name becomes "". IDs [sg-a, sg-b] with names
        // [web] give (sg-a, web) and (sg-b, ""). Names beyond the number of IDs are dropped.
        for (int i = 0; i < ids.size(); i++)
        {
            awsSecurityGroups.add(new AmazonSecurityGroup(ids.get(i), i < names.size() ? names.get(i) : ""));
        }
    }
}
