/*
 * Keeps a tenant's cloud accounts in step between their stored rows and their providers, through
 * one shared instance. Rows are read through CloudPeer and turned into CloudProviderData by
 * CloudSupportingServices. Adding reads the provider and stores the discovered computers under the
 * cloud synchronization lock, then raises computer created events and queues a restart of the
 * account's cloud thread. Updating merges the given settings over the stored ones, signs in with
 * the result and saves it in one transaction, renaming the account's host group to match.
 * Synchronizing hands the account's host group to CloudSync, and testing stores the sign-in
 * outcome as the account's status.
 */
package com.pelsavio.manager.core.cloud.service;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.cloud.CloudProviderData;
import com.pelsavio.manager.core.cloud.CloudStatus;
import com.pelsavio.manager.core.cloud.CloudSupportingServices;
import com.pelsavio.manager.core.cloud.CloudSync;
import com.pelsavio.manager.core.cloud.api.CloudData;
import com.pelsavio.manager.core.cloud.exceptions.CloudClientException;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The cloud provider accounts of a tenant: listing, adding, changing, synchronizing and testing
 * them.
 */
public class CloudService {
    /**
     * Created when the class loads; getInstance always returns this one.
     */
    private static final CloudService instance = new CloudService();

    /**
     * Protected, so other instances can come only from this package or from subclasses.
     */
    protected CloudService() {
    }

    public static CloudService getInstance() {
        return instance;
    }

    /**
     * The accounts as stored (all of them when the ID is null).
     */
    public List<CloudProviderData> getCloudAccountFromDatabase(ILimitedContext context, Integer cloudAccountId) throws SQLException, CloudException {
        List<CloudProviderData> accounts = new ArrayList<CloudProviderData>();
        try (TNConnection connection = context.beginConnection()) {
            // No ID selects every row; an ID with no row gives an empty list.
            Criteria criteria = cloudAccountId == null ? new Criteria() : new Criteria(new Where("CloudID", cloudAccountId));
            for (Cloud cloud : CloudPeer.doSelect(criteria, connection)) {
                // Each row is converted with the same connection, which try-with-resources closes
                // before the list is returned.
                accounts.add(CloudSupportingServices.getInstance().copyFromCloud(cloud, connection));
            }
        }
        return accounts;
    }

    /**
     * Adds an account: reads it from its provider, then stores it with its computers, holding the
     * cloud synchronization lock. The new account's ID is set on the data; its cloud thread is
     * restarted (RESTART_CLOUD_THREAD).
     *
     * @param testConnection whether to sign in to the account before it is read
     */
    public void addCloudAccount(CloudProviderData cloudProviderData, boolean testConnection, ILimitedContext context) throws Exception {
        ResourceManager rm = ManagerGlobals.getCoreRM(context.getLocale());
        // The duplicate check runs before the provider is contacted, so a repeated add fails
        // without any network traffic.
        if (CloudSupportingServices.getInstance().cloudAlreadyAdded(context, cloudProviderData)) {
            throw new CloudClientException(rm.getString("error.cloudProvider.alreadyAdded"));
        }
        if (testConnection) {
            // The sign-in test runs before the lock is taken; when it fails, nothing is read or
            // stored.
            cloudProviderData.testCloudProviderConnection(true, context);
        }
        // Filled inside the lambda, which cannot assign a local variable, and read after withLock
        // returns.
        List<Host> hostsCreated = new ArrayList<Host>();
        Locks.LockedRunnable<Exception> add = () -> {
            // Reading the provider inside the locked task keeps the read and the store under the
            // same lock.
            CloudData cloudData = cloudProviderData.retrieveCloudObjects(false, context);
            try (TNTransaction transaction = context.beginTransaction()) {
                hostsCreated.addAll(cloudProviderData.processInitialCloudDiscovery(rm, transaction, cloudData).getHostsCreated());
                // Commit is the last step of the task; if processing throws, the commit is
                // skipped.
                context.commit(transaction);
            }
        };
        Locks.withLock(CloudSupportingServices.acquireLockContract(Locks.LockInstance.SYNCHRONIZING_CLOUD, null, context), context,
                "add cloud account", add);
        // Events are raised after withLock returns, for the hosts the discovery reported.
        CloudSupportingServices.getInstance().triggerComputerCreatedEvents(hostsCreated, context);
        // The ID sent is the one the data holds after the add.
        ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_CLOUD_THREAD, null, String.valueOf(cloudProviderData.getCloudAccountId()), context);
    }

    /**
     * Changes an account's name, description, endpoints and credentials (empty secrets keep the
     * stored ones); new credentials are tested first. Its cloud thread is then restarted.
     */
    public void updateCloudAccount(CloudProviderData cloudProviderData, ILimitedContext context) throws Exception {
        try (TNTransaction transaction = context.beginTransaction()) {
            // Read inside the same transaction that saves it, so the read, the test and the save
            // share one commit.
            Cloud cloud = CloudPeer.retrieveByPK(cloudProviderData.getCloudAccountId(), transaction);
            CloudProviderData stored = CloudSupportingServices.getInstance().copyFromCloud(cloud, transaction);
            // merge changes the stored object itself and returns it, so stored and merged are the
            // same object.
            CloudProviderData merged = merge(stored, cloudProviderData);
            // The merged settings are signed in with before anything is written; a failed sign-in
            // throws before the commit.
            merged.testCloudProviderConnection(true, context);
            CloudSupportingServices.getInstance().copyToCloud(merged, cloud, transaction);
            // A passed sign-in sets the status back to NORMAL, whatever it was before.
            cloud.setStatus(CloudStatus.NORMAL.getStatusCode());
            cloud.save(transaction);
            // The host group is renamed only when the account has one and the merged name is not
            // blank; a null description is saved as empty.
            if (cloud.getHostGroupID() != null && StringUtils.isNotBlank(merged.getName())) {
                HostGroup group = HostGroupPeer.retrieveByPK(cloud.getHostGroupID(), transaction);
                group.setName(merged.getName());
                group.setDescription(StringUtils.defaultString(merged.getDescription()));
                group.save(transaction);
                group.auditUpdated(transaction);
            }
            context.commit(transaction);
        }
        // Queued after the transaction has closed, so it comes only after a commit that did not
        // throw.
        ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_CLOUD_THREAD, null, String.valueOf(cloudProviderData.getCloudAccountId()), context);
    }

    /**
     * The stored settings with those given over them (blank given values keep the stored ones).
     */
    static CloudProviderData merge(CloudProviderData stored, CloudProviderData given) {
        // Plain values use defaultIfBlank, so a given "  " keeps the stored value.
        stored.setName(StringUtils.defaultIfBlank(given.getName(), stored.getName()));
        // A null description keeps the stored one, while "" clears it.
        if (given.getDescription() != null) {
            stored.setDescription(given.getDescription());
        }
        stored.setCloudProviderEndpoint(StringUtils.defaultIfBlank(given.getCloudProviderEndpoint(), stored.getCloudProviderEndpoint()));
        stored.setUserId(StringUtils.defaultIfBlank(given.getUserId(), stored.getUserId()));
        // Secrets use defaultIfEmpty, so only null or "" keep the stored secret; a whitespace-only
        // password replaces it.
        stored.setUserPassword(StringUtils.defaultIfEmpty(given.getUserPassword(), stored.getUserPassword()));
        stored.setAccessKey(StringUtils.defaultIfBlank(given.getAccessKey(), stored.getAccessKey()));
        stored.setSecretKey(StringUtils.defaultIfEmpty(given.getSecretKey(), stored.getSecretKey()));
        stored.setAzureAdApplicationID(StringUtils.defaultIfBlank(given.getAzureAdApplicationID(), stored.getAzureAdApplicationID()));
        stored.setAzureAdApplicationPassword(StringUtils.defaultIfEmpty(given.getAzureAdApplicationPassword(), stored.getAzureAdApplicationPassword()));
        stored.setAzureEntryPoint(StringUtils.defaultIfBlank(given.getAzureEntryPoint(), stored.getAzureEntryPoint()));
        stored.setAzureAdLoginEndPoint(StringUtils.defaultIfBlank(given.getAzureAdLoginEndPoint(), stored.getAzureAdLoginEndPoint()));
        // A null flag keeps the stored one, so a caller can leave the flag unchanged.
        if (given.getRealTimeSyncThreadFlag() != null) {
            stored.setRealTimeSyncThreadFlag(given.getRealTimeSyncThreadFlag());
        }
        return stored;
    }

    /**
     * @throws CloudException when the account cannot be read or synchronized (other failures are
     *             its cause)
     */
    public void synchronizeCloudAccount(Integer cloudAccountId, ILimitedContext context) throws CloudException {
        try {
            Integer hostGroupID;
            try (TNConnection connection = context.beginConnection()) {
                // The connection is closed before the sync starts, so it is not held while the
                // sync runs.
                hostGroupID = CloudPeer.retrieveByPK(cloudAccountId, connection).getHostGroupID();
            }
            // doLockedSync works on the account's host group, not on the account ID.
            CloudSync.getInstance().doLockedSync(context, hostGroupID);
        } catch (CloudException e) {
            // Cloud failures keep their type. Anything else is wrapped, using toString when it has
            // no message; for example, a NullPointerException without a message yields
            // "java.lang.NullPointerException".
            throw e;
        } catch (Exception e) {
            throw new CloudException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }

    /**
     * Signs in to the account with its stored settings and records the outcome as its status.
     *
     * @throws CloudException when the sign-in fails, or the account cannot be read or its status
     *             saved (the failure is its cause)
     */
    public void testCloudAccountConnection(Integer cloudAccountId, ILimitedContext context) throws CloudException {
        Cloud cloud;
        CloudProviderData data;
        try (TNConnection connection = context.beginConnection()) {
            cloud = CloudPeer.retrieveByPK(cloudAccountId, connection);
            data = CloudSupportingServices.getInstance().copyFromCloud(cloud, connection);
        } catch (SQLException e) {
            throw new CloudClientException("Unable to read the cloud account", e);
        }
        // Stays null only when the test throws something other than a CloudException, and then no
        // status is saved.
        CloudStatus status = null;
        try {
            data.testCloudProviderConnection(true, context);
            status = CloudStatus.NORMAL;
        } catch (CloudException e) {
            // The failure's own status is recorded; CloudException gives CONNECTION_FAILED unless
            // its constructor set another.
            status = e.getCloudStatus();
            throw e;
        } finally {
            // Saving in finally records both outcomes: a passed test stores NORMAL, and a failed
            // one stores the failure's status.
            if (status != null) {
                try (TNTransaction transaction = context.beginTransaction()) {
                    cloud.setStatus(status.getStatusCode());
                    cloud.save(transaction);
                    context.commit(transaction);
                } catch (SQLException e) {
                    // Thrown from finally, this replaces any sign-in failure already on its way
                    // out, so the caller then sees the save error instead.
                    throw new CloudClientException("Unable to save the cloud account's status", e);
                }
            }
        }
    }
}
