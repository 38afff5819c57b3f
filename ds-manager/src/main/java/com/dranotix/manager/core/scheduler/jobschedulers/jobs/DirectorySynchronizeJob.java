package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.commoncore.util.NamingUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.util.DirectoryUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.ldap.InitialLdapContext;

/**
 * Brings the computers of a host group that mirrors a directory up to date with the directory: every
 * computer the directory's search finds is added to the group (or to the sub-group of its organizational
 * unit), as when the directory was first imported. A computer that cannot be added is logged and the others
 * are still added. The group's synchronized computers that the search no longer finds are marked as removed
 * from the directory, for Directory Cleanup (not one the search found but could not add); one found again is
 * synchronized again.
 */
public class DirectorySynchronizeJob extends Job {

    private final Integer hostGroupID;
    private int hostsAdded;
    private final List<String> failures = new ArrayList<String>();

    public DirectorySynchronizeJob(Integer hostGroupID, ILimitedContext context) {
        super(context);
        this.hostGroupID = hostGroupID;
    }

    public int getHostsAdded() {
        return hostsAdded;
    }

    /**
     * The host names that could not be added, with why.
     */
    public List<String> getFailures() {
        return failures;
    }

    /**
     * Synchronizes within the caller's transaction; the caller commits.
     */
    public void syncDirectory(TNTransaction transaction) throws Exception {
        HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, transaction);
        Directory directory = DirectoryPeer.retrieveByPK(hostGroup.getDirectoryID(), transaction);
        String password = Crypt.decrypt(directory.getPassword(), ManagerGlobals.getPrivateKey(transaction));

        List<String> attributesToReturn = new ArrayList<String>();
        attributesToReturn.addAll(Arrays.asList(directory.getHostNameAttribute().split(";")));
        attributesToReturn.addAll(Arrays.asList(directory.getHostUniqueAttribute().split(";")));
        attributesToReturn.addAll(Arrays.asList(directory.getHostDescriptionAttribute().split(";")));

        InitialLdapContext ldapContext = NamingUtilities.getLDAPContext(directory.getServerAddress(), directory.getServerPort(),
                directory.getNamingContext(), directory.getAccessMethod(), directory.getUserID(), password, directory.isCertificateMode(),
                context instanceof UserContext ? (UserContext) context : null);
        Set<NamingUtilities.ResultNode> hostNodes;
        try {
            hostNodes = NamingUtilities.getNodes(ldapContext, directory.getSearchFilter(), attributesToReturn.toArray(new String[0]));
        } finally {
            ldapContext.close();
        }

        DirectoryUtilities.GroupNode root = DirectoryUtilities.createGroupNode(hostGroup, null);
        Set<Integer> found = new HashSet<Integer>();
        Set<String> notAdded = new HashSet<String>();
        for (NamingUtilities.ResultNode hostNode : hostNodes) {
            String hostname = hostNode.getRDN();
            try {
                hostname = hostNode.getAttributeAsString(directory.getHostNameAttribute(), hostNode.getRDN());
                found.add(DirectoryUtilities.addHost(transaction, root, hostNode, hostname, directory).getHostID());
                hostsAdded++;
            } catch (Exception ex) {
                notAdded.add(hostNode.getName());
                notAdded.add(hostname);
                log.warn("Unable to add " + hostname + " from the directory of host group " + hostGroupID, ex);
                failures.add(hostname + ": " + ex.getMessage());
            }
        }
        Integer[] groupIDs = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, transaction);
        for (Host host : HostPeer.doSelectNoHidden(new Criteria(new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, groupIDs))
                .and(new Where(Host.DIRECTORYSYNCSTATE, Host.DIRECTORY_SYNC_SYNCHRONIZED)), transaction)) {
            if (!found.contains(host.getHostID()) && !notAdded.contains(host.getDirectoryDN()) && !notAdded.contains(host.getHostname())) {
                host.setDirectorySyncState(Host.DIRECTORY_SYNC_REMOVED);
                host.save(transaction);
                host.auditUpdated(transaction);
            }
        }
    }

    @Override
    protected void onRun() {
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            syncDirectory(transaction);
            context.commit(transaction);
        } catch (Exception ex) {
            log.error("Unable to synchronize the directory of host group " + hostGroupID, ex);
            setFailed(true);
        } finally {
            context.rollback(transaction);
        }
    }
}
