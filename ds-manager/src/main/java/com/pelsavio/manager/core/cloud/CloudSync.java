/*
 * Runs one synchronization of a cloud account's group. doLockedSync loads the group and hands a
 * native AWS account to AmazonUtilities.synchronizeAmazonAccount. Any other account goes through
 * doSync, under the SYNCHRONIZING_CLOUD lock keyed by the group's ID. doSync reads the account and
 * its provider data over one connection, then fetches the provider's objects with no connection
 * open, then applies them together with the new status and sync time in one transaction. A
 * structural-change message is broadcast after the lock is released, and only when the result
 * reports changes.
 */
package com.pelsavio.manager.core.cloud;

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
import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;
import com.pelsavio.manager.core.cloud.api.CloudData;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Synchronizes a cloud account's computers with its provider, holding the account's cloud
 * synchronization lock (by the account's group), so that two synchronizations of one account
 * never overlap.
 */
public class CloudSync {
    private static final Log log = LogFactory.getLog(CloudSync.class);

    /**
     * The one shared instance; getInstance returns it.
     */
    private static final CloudSync instance = new CloudSync();

    protected CloudSync() {
    }

    public static CloudSync getInstance() {
        return instance;
    }

    /**
     * Synchronizes the account whose group this is: a native AWS account, or a cloud provider
     * account. The account's status records whether its provider could be read.
     */
    public void doLockedSync(ILimitedContext context, Integer hostGroupID) throws Exception {
        HostGroup hostGroup;
        try (TNConnection connection = context.beginConnection()) {
            hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);
        }
        // A null or 0 account ID both mean the group is not a native AWS account. The native path
        // takes the same lock kind itself inside synchronizeAmazonAccount, so it returns before
        // this method's own lock.
        if (hostGroup.getAmazonAccountID() != null && hostGroup.getAmazonAccountID().intValue() != 0) {
            AmazonUtilities.synchronizeAmazonAccount(hostGroup.getAmazonAccountID(), context);
            return;
        }
        // A one-element array lets the lambda hand its result out, because a lambda may only
        // capture effectively final locals.
        CloudSupportingServices.SyncResult[] result = new CloudSupportingServices.SyncResult[1];
        Locks.LockedRunnable<Exception> sync = () -> {
            result[0] = doSync(hostGroup, context);
        };
        // The SYNCHRONIZING_CLOUD lock is keyed by this group's ID, the same key AmazonUtilities
        // uses for a native account's group.
        Locks.withLock(Locks.LockInstance.SYNCHRONIZING_CLOUD, hostGroupID, context, "cloud sync", sync);
        // result[0] stays null when doSync found no account row, and then nothing is broadcast.
        // The broadcast happens outside the lock.
        if (result[0] != null && result[0].hasChanges()) {
            ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
        }
    }

    /**
     * Synchronizes the account of the group (the caller holds the lock).
     */
    CloudSupportingServices.SyncResult doSync(HostGroup hostGroup, ILimitedContext context) throws Exception {
        CloudSupportingServices services = CloudSupportingServices.getInstance();
        Cloud cloud;
        CloudProviderData data;
        try (TNConnection connection = context.beginConnection()) {
            // The account is found by the group's CloudID; when several rows match, only the first
            // is used.
            List<Cloud> clouds = CloudPeer.doSelect(new Criteria(new Where("CloudID", hostGroup.getCloudID())), connection);
            if (clouds.isEmpty()) {
                log.warn("No cloud account for group " + hostGroup.getHostGroupID());
                // A null result tells doLockedSync that there is nothing to broadcast.
                return null;
            }
            cloud = clouds.get(0);
            // The connection closes before the remote read below, so no database connection is
            // held while the provider is called.
            data = services.copyFromCloud(cloud, connection);
        }
        CloudData cloudData;
        try {
            cloudData = data.retrieveCloudObjects(false, context);
        } catch (CloudException e) {
            // A provider failure is saved as the account's status in its own committed transaction
            // before the exception is rethrown, so the status outlives the failure.
            try (TNTransaction transaction = context.beginTransaction()) {
                cloud.setStatus(e.getCloudStatus().getStatusCode());
                cloud.save(transaction);
                context.commit(transaction);
            }
            throw e;
        }
        CloudSupportingServices.SyncResult result;
        List<com.dranotix.manager.core.db.Host> hostsCreated = new ArrayList<com.dranotix.manager.core.db.Host>();
        // Applying the objects, resetting the status to NORMAL and stamping the sync time commit
        // together. If synchronize throws, commit is never reached and none of them is committed.
        try (TNTransaction transaction = context.beginTransaction()) {
            result = services.synchronize(cloud, hostGroup.getHostGroupID(), cloudData, hostsCreated, transaction);
            cloud.setStatus(CloudStatus.NORMAL.getStatusCode());
            cloud.setLastSyncTime(new Date());
            cloud.save(transaction);
            context.commit(transaction);
        }
        // This runs only after the commit, and not at all when the transaction above throws.
        services.triggerComputerCreatedEvents(hostsCreated, context);
        log.info("Cloud account " + hostGroup.getName() + " synchronized: " + result);
        return result;
    }
}
