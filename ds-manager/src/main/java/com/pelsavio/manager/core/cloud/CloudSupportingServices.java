/*
 * Stores and refreshes cloud accounts for the manager. createCloud saves a new account's cloud and
 * top-level group. synchronize then matches the provider's virtual machines to stored instances by
 * instance ID: new machines get agentless computers, and known ones get refreshed details and
 * metadata rows. copyToCloud and copyFromCloud move settings between CloudProviderData and the
 * stored Cloud, encrypting and decrypting credentials with the manager's private key taken from
 * the session. The import writes go through the caller's transaction, and helpers check for
 * duplicate accounts, map AWS region codes to names and labels, fire computer-created triggers and
 * build proxied HTTP clients with fixed timeouts.
 */
package com.pelsavio.manager.core.cloud;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.CloudInstanceMetadata;
import com.dranotix.manager.core.db.CloudInstanceMetadataPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudInstance;
import com.dranotix.manager.core.db.cloud.CloudInstancePeer;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.manager.core.util.DSMHttpClientWithProxy;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;
import com.pelsavio.manager.core.cloud.api.CloudData;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.manager.core.cloud.exceptions.CloudClientException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * What cloud accounts share: the lock of cloud synchronization, keeping an account's stored cloud
 * and its computers in step with what was read from the provider, and the connections to
 * providers (through the manager's proxy for cloud connections).
 */
public class CloudSupportingServices {
    private static final Log log = LogFactory.getLog(CloudSupportingServices.class);

    /**
     * 30,000 ms, the limit for opening a connection to a provider.
     */
    static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    /**
     * 120,000 ms (two minutes) without data on an open socket before a read gives up.
     */
    static final int SOCKET_TIMEOUT_MS = 120 * 1000;

    /**
     * Created when the class loads, and getInstance always returns this one object.
     */
    private static final CloudSupportingServices instance = new CloudSupportingServices();

    /**
     * What a synchronization changed.
     */
    public static class SyncResult {
        /**
         * The counts of one run. created counts new machines given a computer, updated counts
         * machines matched to a stored instance, and missing counts stored instances the read no
         * longer lists.
         */
        public int created;
        public int updated;
        public int missing;

        public boolean hasChanges() {
            // True when any count is positive; for example, 0 created, 0 updated and 1 missing
            // gives true.
            return created + updated + missing > 0;
        }

        @Override
        public String toString() {
            // Gives text such as "2 created, 5 updated, 0 missing", which createCloud writes to
            // the log.
            return created + " created, " + updated + " updated, " + missing + " missing";
        }
    }

    protected CloudSupportingServices() {
    }

    public static CloudSupportingServices getInstance() {
        return instance;
    }

    /**
     * The lock for Locks.withLock; the object is a cloud's group, or null for all clouds.
     */
    public static Locks.LockContract acquireLockContract(Locks.LockInstance lockInstance, Integer objectID, ILimitedContext context) {
        // Builds a new contract on each call from the lock instance and object ID.
        return new Locks.LockContract(lockInstance, objectID);
    }

    /**
     * Whether the tenant already has the account: the same vCloud address and user, or the same
     * Azure subscription.
     *
     * @throws CloudClientException when the stored accounts cannot be read
     */
    public boolean cloudAlreadyAdded(ILimitedContext context, CloudProviderData cloudProviderData) throws CloudClientException {
        // Try-with-resources closes the connection whether a match returns early or the loop ends.
        try (TNConnection connection = context.beginConnection()) {
            // Only stored accounts with the same provider code are compared, so the data's
            // provider type must be set.
            for (Cloud cloud : CloudPeer.doSelect(new Criteria(new Where("CloudType", cloudProviderData.getCloudProviderType().getProviderCode())),
                    connection)) {
                if (cloudProviderData.getCloudProviderType() == CloudProvider.VCLOUD_PRIVATE_CLOUD) {
                    // Both checks ignore case and treat two nulls as equal. The stored user ID is
                    // encrypted, so copyFromCloud decrypts the whole stored account just to
                    // compare it.
                    if (StringUtils.equalsIgnoreCase(cloud.getCloudEndpoint(), cloudProviderData.getCloudProviderEndpoint())
                            && StringUtils.equalsIgnoreCase(copyFromCloud(cloud, connection).getUserId(), cloudProviderData.getUserId())) {
                        return true;
                    }
                } else if (StringUtils.equalsIgnoreCase(cloud.getSubscriptionid(), cloudProviderData.getSubscriptionID())) {
                    return true;
                }
            }
        } catch (SQLException e) {
            // Only SQL failures are wrapped here; a CloudClientException from copyFromCloud passes
            // through unchanged.
            throw new CloudClientException("Unable to read the cloud accounts", e);
        }
        return false;
    }

    /**
     * Runs the event-based tasks for computers that a cloud import created; failures are logged
     * by the tasks.
     */
    public void triggerComputerCreatedEvents(List<Host> hosts, ILimitedContext context) {
        for (Host host : hosts) {
            // Fires once per host, in list order; an empty list fires nothing.
            Triggers.fire(CoreEventBasedTaskType.Type.COMPUTER_CREATED_BYSYSTEM, host.getHostID(), context);
        }
    }

    /**
     * The AWS region of an account's legacy partition code: the region name itself, or the SDK's
     * name of the region (US_EAST_1); blank means the region the manager runs in.
     */
    public String getAmazonAvailabilityZoneFromPartitionCode(String partitionCode) {
        if (StringUtils.isBlank(partitionCode)) {
            return AmazonUtilities.getRegionNameFromMetadata();
        }
        try {
            // Brings the code to the SDK enum's spelling. For example, " us-east-1 " trims to
            // "us-east-1", upper-cases to "US-EAST-1" and becomes "US_EAST_1", and
            // Regions.US_EAST_1.getName() returns "us-east-1".
            return com.amazonaws.regions.Regions.valueOf(partitionCode.trim().toUpperCase().replace('-', '_')).getName();
        } catch (IllegalArgumentException e) {
            // valueOf throws for a name the enum lacks, so a code such as "Custom-Zone" comes back
            // trimmed and lower-cased as "custom-zone".
            return partitionCode.trim().toLowerCase();
        }
    }

    /**
     * The label of an AWS region, or the region's name when it has none.
     */
    public String getAmazonPartitionLabel(ResourceManager rm, String region) {
        String regionName = getAmazonAvailabilityZoneFromPartitionCode(region);
        // Looks up a resource key built from the normalized name, for example
        // "cloudProvider.amazon.region.us-east-1".
        String label = rm.getString("cloudProvider.amazon.region." + regionName, false);
        // A null or empty lookup result falls back to the region name.
        return StringUtils.isEmpty(label) ? regionName : label;
    }

    /**
     * A client for a provider, through the manager's proxy for cloud connections, taking
     * certificates as the socket factory does (the JVM's trust when null).
     */
    public DSMHttpClientWithProxy createHttpClient(ILimitedContext context, LayeredConnectionSocketFactory sslSocketFactory) throws SQLException {
        Proxy proxy = null;
        // With no cloud proxy configured, there is no database read and the client has no proxy.
        Integer proxyID = ProxyPeer.getManagerCloudProxyID();
        if (proxyID != null) {
            try (TNConnection connection = context.beginConnection()) {
                // The connection is opened only for this lookup and is closed before the client is
                // built.
                proxy = ProxyPeer.retrieveByPK(proxyID, connection);
            }
        }
        DSMHttpClientWithProxy client = proxy == null ? new DSMHttpClientWithProxy("https", context) : new DSMHttpClientWithProxy(proxy, "https", context);
        // Applies the 30 s connect limit and the 120 s socket limit to every request the client
        // sends by default.
        client.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS).setSocketTimeout(SOCKET_TIMEOUT_MS).build());
        // A single-connection manager whose registry sends http through a plain socket factory and
        // https through the chosen TLS factory.
        client.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslSocketFactory != null ? sslSocketFactory : SSLConnectionSocketFactory.getSocketFactory())
                .build()));
        return client;
    }

    // ------------------------------------------------------------------ inventory

    /**
     * Stores a new account: its cloud, a group for it at the top, and a computer for each of its
     * virtual machines.
     *
     * @return the cloud's ID
     */
    Integer createCloud(CloudProviderData data, CloudData cloudData, List<Host> hostsCreated, TNTransaction transaction)
            throws SQLException, ValidationException, CloudClientException {
        Cloud cloud = new Cloud();
        cloud.setCloudType(data.getCloudProviderType().getProviderCode());
        // A blank name takes the name read from the provider. The data object itself is changed,
        // so the group below gets the same name.
        data.setName(StringUtils.defaultIfBlank(data.getName(), cloudData.getName()));
        // Runs before the first save, so the encrypted credentials go in with the new row.
        copyToCloud(data, cloud, transaction);
        // A new account starts in the NORMAL state, code 0.
        cloud.setStatus(CloudStatus.NORMAL.getStatusCode());
        // The first save gives the cloud the ID that the group below needs for its CloudID.
        cloud.save(transaction);

        HostGroup group = new HostGroup();
        group.setName(data.getName());
        group.setDescription(StringUtils.defaultString(data.getDescription()));
        group.setCloudType(data.getCloudProviderType().getProviderCode());
        group.setCloudID(cloud.getCloudID());
        // Validation comes before the group's save, so an invalid group throws ValidationException
        // unsaved, while the cloud saved above stays in the transaction for the caller to roll
        // back.
        group.validate(transaction);
        group.save(transaction);
        group.auditCreated(transaction);

        // The second save links the cloud back to its group, which had no ID until it was saved.
        // The sync time is taken now, before the machines are synchronized.
        cloud.setHostGroupID(group.getHostGroupID());
        cloud.setLastSyncTime(new Date());
        cloud.save(transaction);

        // Every machine goes into the new group, and hostsCreated is filled with the computers
        // made here.
        SyncResult result = synchronize(cloud, group.getHostGroupID(), cloudData, hostsCreated, transaction);
        log.info("Cloud account " + group.getName() + " added: " + result);
        return cloud.getCloudID();
    }

    /**
     * Copies an account's settings into its stored cloud, encrypting the secrets that are given
     * (an empty secret keeps the stored one).
     */
    public void copyToCloud(CloudProviderData data, Cloud cloud, TNSession session) throws CloudClientException {
        try {
            cloud.setName(data.getName());
            cloud.setDescription(StringUtils.defaultString(data.getDescription()));
            cloud.setCloudEndpoint(StringUtils.defaultString(data.getCloudProviderEndpoint()));
            cloud.setRegion(StringUtils.defaultString(data.getRegion()));
            cloud.setSubscriptionid(StringUtils.defaultString(data.getSubscriptionID()));
            cloud.setAzureAdTenantID(StringUtils.defaultString(data.getAzureAdTenantID()));
            cloud.setAzureAdApplicationID(StringUtils.defaultString(data.getAzureAdApplicationID()));
            cloud.setAzureAdApplicationName(StringUtils.defaultString(data.getAzureAdApplicationName()));
            cloud.setAzureEntryPoint(StringUtils.defaultString(data.getAzureEntryPoint()));
            cloud.setAzureAdLoginEndPoint(StringUtils.defaultString(data.getAzureAdLoginEndPoint()));
            // A null flag is stored as false.
            cloud.setCreateSynchronizedThread(Boolean.TRUE.equals(data.getRealTimeSyncThreadFlag()));
            // the user and the access key are kept encrypted too, as the account's properties page reads them
            cloud.setUserID(StringUtils.isEmpty(data.getUserId()) ? "" : Crypt.encrypt(data.getUserId(), ManagerGlobals.getPrivateKey(session)));
            cloud.setAccessKey(StringUtils.isEmpty(data.getAccessKey()) ? "" : Crypt.encrypt(data.getAccessKey(), ManagerGlobals.getPrivateKey(session)));
            // A null certificate keeps the one already stored.
            if (data.getAzureCertificate() != null) {
                cloud.setAzurecertificate(data.getAzureCertificate());
            }
            // Each credential fetches the private key from the session again before encrypting.
            if (StringUtils.isNotEmpty(data.getUserPassword())) {
                cloud.setUserPassword(Crypt.encrypt(data.getUserPassword(), ManagerGlobals.getPrivateKey(session)));
            }
            if (StringUtils.isNotEmpty(data.getSecretKey())) {
                cloud.setSecretKey(Crypt.encrypt(data.getSecretKey(), ManagerGlobals.getPrivateKey(session)));
            }
            if (StringUtils.isNotEmpty(data.getAzureAdApplicationPassword())) {
                cloud.setAzureAdApplicationPassword(Crypt.encrypt(data.getAzureAdApplicationPassword(), ManagerGlobals.getPrivateKey(session)));
            }
        } catch (Exception e) {
            throw new CloudClientException("Unable to encrypt the account's credentials", e);
        }
    }

    /**
     * An account's settings as stored, the secrets decrypted.
     */
    public CloudProviderData copyFromCloud(Cloud cloud, TNSession session) throws CloudClientException {
        CloudProviderData data = new CloudProviderData();
        data.setCloudAccountId(cloud.getCloudID());
        // Maps the stored numeric type back to the provider enum; createCloud writes it with
        // getProviderCode.
        data.setCloudProviderType(CloudProvider.forProviderCode(cloud.getCloudType()));
        data.setName(cloud.getName());
        data.setDescription(cloud.getDescription());
        data.setCloudProviderEndpoint(cloud.getCloudEndpoint());
        data.setRegion(cloud.getRegion());
        data.setSubscriptionID(cloud.getSubscriptionid());
        data.setAzureAdTenantID(cloud.getAzureAdTenantID());
        data.setAzureAdApplicationID(cloud.getAzureAdApplicationID());
        data.setAzureAdApplicationName(cloud.getAzureAdApplicationName());
        data.setAzureEntryPoint(cloud.getAzureEntryPoint());
        data.setAzureAdLoginEndPoint(cloud.getAzureAdLoginEndPoint());
        data.setRealTimeSyncThreadFlag(cloud.getCreateSynchronizeThread());
        data.setLastTimeSync(cloud.getLastSyncTime());
        // Plain settings are copied first, so only the credential decryption can fail. Any failure
        // discards the whole data object.
        try {
            data.setUserId(decrypt(cloud.getUserID(), session));
            data.setAccessKey(decrypt(cloud.getAccessKey(), session));
            data.setUserPassword(decrypt(cloud.getUserPassword(), session));
            data.setSecretKey(decrypt(cloud.getSecretKey(), session));
            data.setAzureAdApplicationPassword(decrypt(cloud.getAzureAdApplicationPassword(), session));
        } catch (Exception e) {
            throw new CloudClientException("Unable to decrypt the account's credentials", e);
        }
        return data;
    }

    private static String decrypt(String value, TNSession session) throws Exception {
        // Null and empty values are returned unchanged, so unset credentials stay unset without
        // calling the cipher.
        return StringUtils.isEmpty(value) ? value : Crypt.decrypt(value, ManagerGlobals.getPrivateKey(session));
    }

    /**
     * Brings the cloud's computers in line with the virtual machines read: a computer (in the
     * cloud's group, without an agent) for each new machine, updated details for known ones;
     * computers of machines no longer there are counted and kept.
     */
    SyncResult synchronize(Cloud cloud, Integer hostGroupID, CloudData cloudData, List<Host> hostsCreated, TNTransaction transaction)
            throws SQLException {
        // Selects the known instances by this cloud's ID and puts every machine in the one given
        // group.
        return synchronize(new Criteria(new Where("CloudID", cloud.getCloudID())), cloud.getCloudID(), cloud.getCloudType(),
                machine -> hostGroupID, cloudData, hostsCreated, transaction);
    }

    /**
     * Brings the computers of the known instances (those the criteria select) in line with the
     * virtual machines read; each new machine's computer goes in the group the function names.
     * Known attributes of a machine are copied to its instance; "tag:" attributes are kept as its
     * tags, and "meta:" attributes (one value a line) as its other metadata.
     */
    public SyncResult synchronize(Criteria knownInstances, Integer cloudID, Integer cloudType, Function<CloudData, Integer> groupOfMachine,
            CloudData cloudData, List<Host> hostsCreated, TNTransaction transaction) throws SQLException {
        SyncResult result = new SyncResult();
        // Keyed by the provider's instance ID. Each match is removed, so whatever remains at the
        // end is a stored instance the read did not list.
        Map<String, CloudInstance> known = new HashMap<String, CloudInstance>();
        for (CloudInstance instance : CloudInstancePeer.doSelect(knownInstances, transaction)) {
            known.put(instance.getInstanceID(), instance);
        }
        for (CloudData machine : cloudData.getVirtualMachines()) {
            // Because entries are removed rather than read, a machine ID listed twice in the read
            // is matched once and created as a new computer the second time.
            CloudInstance instance = known.remove(machine.getId());
            // The group is asked for every machine, new or known, and is written to the instance
            // below either way; only a new machine's computer also takes it as its host group.
            Integer hostGroupID = groupOfMachine.apply(machine);
            Host host;
            if (instance == null) {
                host = new Host();
                // A computer's name is the machine's DnsName attribute, or the machine's name when
                // that attribute is null, empty or whitespace.
                host.setHostname(StringUtils.defaultIfBlank(machine.getAttribute("DnsName"), machine.getName()));
                host.setHostGroupID(hostGroupID);
                // New computers start with no agent. The host is saved first so that its ID can be
                // stored on the instance.
                host.setAgentStateCode(AgentStates.NO_AGENT_STATE.getCode());
                host.setCloudObjectType(machine.getType().getTypeCode());
                host.save(transaction);
                host.auditCreated(transaction);
                instance = new CloudInstance();
                instance.setCloudID(cloudID);
                instance.setCloudType(cloudType);
                instance.setInstanceID(machine.getId());
                instance.setHostID(host.getHostID());
                // Only computers created here are added; known ones are not.
                hostsCreated.add(host);
                result.created++;
            } else {
                // A known machine reuses the computer linked to its instance, and that computer's
                // host group is left unchanged.
                host = HostPeer.retrieveByPK(instance.getHostID(), transaction);
                result.updated++;
            }
            // attribute() stores missing attributes as empty strings, so each pass overwrites
            // values the provider no longer reports.
            instance.setHostGroupID(hostGroupID);
            instance.setName(machine.getName());
            instance.setOperatingSystem(attribute(machine, "OperatingSystem"));
            instance.setLocation(attribute(machine, "Location"));
            instance.setAzureResourceGroup(attribute(machine, "AzureResourceGroup"));
            instance.setVmId(attribute(machine, "vmId"));
            instance.setTypeStr(attribute(machine, "TypeStr"));
            instance.setOwnerID(attribute(machine, "OwnerID"));
            instance.setImageID(attribute(machine, "ImageID"));
            instance.setAvailabilityZone(attribute(machine, "AvailabilityZone"));
            instance.setVpcID(attribute(machine, "VpcID"));
            instance.setSubnetID(attribute(machine, "SubnetID"));
            instance.setPrivateIpAddress(attribute(machine, "PrivateIpAddress"));
            instance.setPublicIpAddress(attribute(machine, "PublicIpAddress"));
            instance.setDnsName(attribute(machine, "DnsName"));
            // The instance is saved before the link check below, which reads the instance's ID
            // after the save.
            instance.save(transaction);
            // The host is saved again only when its link is unset or points at another instance,
            // as for a new computer whose link was never set.
            if (host.getCloudObjectRecordID() == null || !host.getCloudObjectRecordID().equals(instance.getCloudInstanceID())) {
                host.setCloudObjectRecordID(instance.getCloudInstanceID());
                host.save(transaction);
            }
            // Runs for known and new instances alike, rewriting their metadata rows on each pass.
            saveTags(instance, machine, transaction);
        }
        // Missing instances are only counted; their computers and rows stay as they were.
        result.missing = known.size();
        return result;
    }

    private static String attribute(CloudData machine, String name) {
        // Turns an absent attribute into an empty string, so no column receives null from here.
        return StringUtils.defaultString(machine.getAttribute(name));
    }

    private static void saveTags(CloudInstance instance, CloudData machine, TNTransaction transaction) throws SQLException {
        // Deletes every existing metadata row of the instance first, so tags removed at the
        // provider disappear here too.
        CloudInstanceMetadataPeer.doDelete(new Where(CloudInstanceMetadata.CLOUDINSTANCEID, instance.getCloudInstanceID()), transaction);
        for (Map.Entry<String, String> attribute : machine.getAttributes().entrySet()) {
            String key = attribute.getKey();
            // Attributes without a tag: or meta: prefix are skipped.
            if (key.startsWith("tag:") || key.startsWith("meta:")) {
                // A meta: value of two lines becomes two rows, one per line. A tag: value stays
                // one row even if it holds line breaks.
                String[] values = key.startsWith("meta:") ? attribute.getValue().split("\n") : new String[] { attribute.getValue() };
                for (String value : values) {
                    CloudInstanceMetadata metadata = new CloudInstanceMetadata();
                    metadata.setCloudInstanceID(instance.getCloudInstanceID());
                    // Strips everything up to the first colon, so "tag:env" is stored as key "env"
                    // and "meta:disk:0" as "disk:0".
                    metadata.setKey(key.substring(key.indexOf(':') + 1));
                    metadata.setValue(value);
                    metadata.save(transaction);
                }
            }
        }
    }
}
