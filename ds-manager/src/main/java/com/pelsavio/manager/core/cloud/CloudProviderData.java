/*
 * Carries one cloud account's settings and credentials between the wizard, the provider clients
 * and storage, and drives the account's first import. getCloudServiceProvider picks a new client
 * from the provider type. Both testCloudProviderConnection and retrieveCloudObjects hand this
 * object to that client, so the type must be set before either is called.
 * processInitialCloudDiscovery passes the read data to CloudSupportingServices.createCloud, which
 * stores the cloud, its group and its computers within the caller's transaction, then records the
 * new ID back here. Credentials sit in this object as plain strings and are encrypted only when
 * copyToCloud writes them to the stored cloud.
 */
package com.pelsavio.manager.core.cloud;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.Host;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.cloud.api.CloudData;
import com.pelsavio.manager.core.cloud.api.ICloudServiceProvider;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.manager.core.cloud.api.impl.CloudServiceProviderAzureArmImpl;
import com.pelsavio.manager.core.cloud.api.impl.CloudServiceProviderVCloudImpl;
import com.pelsavio.manager.core.cloud.exceptions.CloudClientException;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A cloud account (other than a native AWS account) as it is entered or stored: the provider,
 * how to reach and sign in to it, and how it is kept in step. It reads the account through the
 * provider's client, and adds what it read as a cloud with its computers.
 */
public class CloudProviderData implements Serializable {
    /**
     * Fixed at 1, so the serialized form keeps this version ID when fields are added or removed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * What the first discovery of an account made.
     */
    public static class CloudDiscoveryResult {
        private final Integer cloudAccountId;
        /**
         * This is the same list createCloud appended to. It holds only the computers made for new
         * virtual machines and can be handed to triggerComputerCreatedEvents.
         */
        private final List<Host> hostsCreated;

        public CloudDiscoveryResult(Integer cloudAccountId, List<Host> hostsCreated) {
            this.cloudAccountId = cloudAccountId;
            this.hostsCreated = hostsCreated;
        }

        public Integer getCloudAccountId() {
            return cloudAccountId;
        }

        public List<Host> getHostsCreated() {
            return hostsCreated;
        }
    }

    /**
     * Null until the account is stored; processInitialCloudDiscovery and copyFromCloud set it.
     */
    private Integer cloudAccountId;
    /**
     * Decides which client getCloudServiceProvider builds; only AZURE_ARM and VCLOUD_PRIVATE_CLOUD
     * get one.
     */
    private CloudProvider cloudProviderType;
    private String name;
    private String description;
    private String cloudProviderEndpoint;
    private String region;
    private String userId;
    /**
     * Plain text here; copyToCloud encrypts it on the way to storage and copyFromCloud decrypts it
     * on the way back.
     */
    private String userPassword;
    private String accessKey;
    private String secretKey;
    private String subscriptionID;
    private String subscriptionName;
    /**
     * Written to the stored cloud only when non-null, so leaving it null keeps the certificate
     * already stored.
     */
    private byte[] azureCertificate;
    private String azureAdTenantID;
    private String azureAdTenantName;
    private String azureAdApplicationID;
    private String azureAdApplicationName;
    private String azureAdApplicationPassword;
    private String azureEntryPoint;
    private String azureAdLoginEndPoint;
    /**
     * A null flag is stored as false by copyToCloud.
     */
    private Boolean realTimeSyncThreadFlag;
    /**
     * Filled from the stored cloud's last sync time by copyFromCloud; copyToCloud never writes it
     * back.
     */
    private Date lastTimeSync;

    /**
     * The client of the account's provider.
     *
     * @throws CloudClientException for a provider the manager has no client for here
     */
    public ICloudServiceProvider getCloudServiceProvider() throws CloudClientException {
        // Checked before the switch, because switching on a null enum would throw
        // NullPointerException instead of this client exception.
        if (cloudProviderType == null) {
            throw new CloudClientException("No cloud provider type");
        }
        // A new client is built on every call and nothing is cached, so each of the methods below
        // works with its own instance.
        switch (cloudProviderType) {
        case AZURE_ARM:
            return new CloudServiceProviderAzureArmImpl();
        case VCLOUD_PRIVATE_CLOUD:
            return new CloudServiceProviderVCloudImpl();
        default:
            // Any other provider value lands here, with its enum name in the message.
            throw new CloudClientException(cloudProviderType.name() + " accounts are not added as cloud provider accounts");
        }
    }

    /**
     * Signs in to the account.
     *
     * @param throwOnFailure kept for the callers; a failure always throws
     * @throws CloudException when the account cannot be reached or refuses the credentials
     */
    public void testCloudProviderConnection(boolean throwOnFailure, ILimitedContext context) throws CloudException {
        // The read's result is discarded; the connection counts as good only if the call returns
        // without an exception.
        getCloudServiceProvider().retrieveCloudObjects(this, true, context);
    }

    /**
     * Reads the account's objects and virtual machines.
     *
     * @param connectionStep whether this is the wizard's connection step (only logged)
     */
    public CloudData retrieveCloudObjects(boolean connectionStep, ILimitedContext context) throws CloudException {
        // Passes false where the connection test passes true. Client errors propagate, so the
        // status below is set only after a read has returned.
        CloudData cloudData = getCloudServiceProvider().retrieveCloudObjects(this, false, context);
        // The success status is set on the returned data itself, so callers can inspect it.
        cloudData.setStatus(CloudData.STATUS_SUCCESS);
        return cloudData;
    }

    /**
     * Saves the account as a cloud with a group for it and a computer for each virtual machine
     * read, in the transaction.
     */
    public CloudDiscoveryResult processInitialCloudDiscovery(ResourceManager rm, TNTransaction transaction, CloudData cloudData)
            throws SQLException, ValidationException, CloudException {
        List<Host> hostsCreated = new ArrayList<Host>();
        // Runs inside the caller's transaction; if that transaction rolls back, the ID recorded
        // below refers to no stored row.
        Integer cloudID = CloudSupportingServices.getInstance().createCloud(this, cloudData, hostsCreated, transaction);
        // Recorded so that later calls on this object refer to the stored account.
        this.cloudAccountId = cloudID;
        // hostsCreated now holds the computers createCloud made, one for each virtual machine it
        // had not seen before.
        return new CloudDiscoveryResult(cloudID, hostsCreated);
    }

    public Integer getCloudAccountId() {
        return cloudAccountId;
    }

    public void setCloudAccountId(Integer cloudAccountId) {
        this.cloudAccountId = cloudAccountId;
    }

    public CloudProvider getCloudProviderType() {
        return cloudProviderType;
    }

    public void setCloudProviderType(CloudProvider cloudProviderType) {
        this.cloudProviderType = cloudProviderType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Together with userId, this identifies a vCloud account when cloudAlreadyAdded checks for
     * duplicates, ignoring case.
     */
    public String getCloudProviderEndpoint() {
        return cloudProviderEndpoint;
    }

    public void setCloudProviderEndpoint(String cloudProviderEndpoint) {
        this.cloudProviderEndpoint = cloudProviderEndpoint;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * The only field cloudAlreadyAdded compares for accounts that are not vCloud, ignoring case.
     */
    public String getSubscriptionID() {
        return subscriptionID;
    }

    public void setSubscriptionID(String subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    public byte[] getAzureCertificate() {
        return azureCertificate;
    }

    public void setAzureCertificate(byte[] azureCertificate) {
        this.azureCertificate = azureCertificate;
    }

    public String getAzureAdTenantID() {
        return azureAdTenantID;
    }

    public void setAzureAdTenantID(String azureAdTenantID) {
        this.azureAdTenantID = azureAdTenantID;
    }

    public String getAzureAdTenantName() {
        return azureAdTenantName;
    }

    public void setAzureAdTenantName(String azureAdTenantName) {
        this.azureAdTenantName = azureAdTenantName;
    }

    public String getAzureAdApplicationID() {
        return azureAdApplicationID;
    }

    public void setAzureAdApplicationID(String azureAdApplicationID) {
        this.azureAdApplicationID = azureAdApplicationID;
    }

    public String getAzureAdApplicationName() {
        return azureAdApplicationName;
    }

    public void setAzureAdApplicationName(String azureAdApplicationName) {
        this.azureAdApplicationName = azureAdApplicationName;
    }

    public String getAzureAdApplicationPassword() {
        return azureAdApplicationPassword;
    }

    public void setAzureAdApplicationPassword(String azureAdApplicationPassword) {
        this.azureAdApplicationPassword = azureAdApplicationPassword;
    }

    public String getAzureEntryPoint() {
        return azureEntryPoint;
    }

    public void setAzureEntryPoint(String azureEntryPoint) {
        this.azureEntryPoint = azureEntryPoint;
    }

    public String getAzureAdLoginEndPoint() {
        return azureAdLoginEndPoint;
    }

    public void setAzureAdLoginEndPoint(String azureAdLoginEndPoint) {
        this.azureAdLoginEndPoint = azureAdLoginEndPoint;
    }

    public Boolean getRealTimeSyncThreadFlag() {
        return realTimeSyncThreadFlag;
    }

    public void setRealTimeSyncThreadFlag(Boolean realTimeSyncThreadFlag) {
        this.realTimeSyncThreadFlag = realTimeSyncThreadFlag;
    }

    public Date getLastTimeSync() {
        return lastTimeSync;
    }

    public void setLastTimeSync(Date lastTimeSync) {
        this.lastTimeSync = lastTimeSync;
    }
}
