/*
 * Mirrors a connector's sync result into the manager's computer groups and computers, in one
 * transaction per call. update loads what is already stored under the connector's top group into
 * two maps: one of groups keyed by resource type and ID, and one of connector computers keyed by
 * instance ID. It removes from them each entry the result still holds while creating or saving it,
 * so whatever remains afterwards is stale and is deleted on a full sync. saveHost and createGroup
 * write the platform record first and then the connector record that points at its ID, and
 * deleteGroupTree removes computers before their groups. Callers must pass an ILimitedContext or a
 * TNSession, since the code casts to them.
 */
package com.pelsavio.manager.core.connector;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.cloud.ConnectorHost;
import com.dranotix.manager.core.db.cloud.ConnectorHostGCPData;
import com.dranotix.manager.core.db.cloud.ConnectorHostGroup;
import com.dranotix.manager.core.db.cloud.ConnectorHostGroupPeer;
import com.dranotix.manager.core.db.cloud.ConnectorHostMetadata;
import com.dranotix.manager.core.db.cloud.ConnectorHostMetadataPeer;
import com.dranotix.manager.core.db.cloud.ConnectorHostGCPDataPeer;
import com.dranotix.manager.core.db.cloud.ConnectorHostPeer;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;
import com.pelsavio.ds.connector.common.integration.ConnectorHostGroupInfo;
import com.pelsavio.ds.connector.common.integration.ConnectorHostInfo;
import com.pelsavio.ds.connector.common.integration.ConnectorHostMetadataInfo;
import com.pelsavio.ds.connector.common.integration.ConnectorInfo;
import com.pelsavio.ds.connector.common.integration.ConnectorSyncResult;
import com.pelsavio.ds.connector.common.integration.IConnectorHostUpdaterProvider;
import com.pelsavio.ds.connector.provider.google.integration.ConnectorHostGCPDataInfo;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.cloud.api.CloudResourceType;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the manager's computers in line with what a cloud connector synchronized. A connector has
 * a computer group at the top (its ConnectorHostGroup names the connector: its type, resource type
 * and ID), a group below it for each group of the provider (a project), and in those a computer
 * without an agent for each instance (its ConnectorHost, metadata and provider data), found again
 * by the instance's matching ID.
 */
public class ConnectorHostUpdater implements IConnectorHostUpdaterProvider {
    /**
     * Used only for the summary that update writes after a successful commit.
     */
    private static final Log log = LogFactory.getLog(ConnectorHostUpdater.class);

    /**
     * Cap for every name, operating system, instance type and metadata key written. name() and the
     * StringUtils.left calls keep the first 254 characters, so a 300-character name is stored as
     * its first 254, while metadata values are stored uncut.
     */
    private static final int MAX_NAME_LENGTH = 254;

    /**
     * A full sync: groups and computers are created or updated, and those of the connector that
     * the result no longer holds are deleted.
     */
    @Override
    public void updateConnectorHostWithSyncResult(IContext context, ConnectorSyncResult connectorSyncResult)
            throws ConnectorException {
        update(context, connectorSyncResult, true);
    }

    /**
     * The sync of single instances: their groups and computers are created or updated, nothing is
     * deleted.
     */
    @Override
    public void updateConnectorHostWithInlineSyncResult(IContext context, ConnectorSyncResult connectorSyncResult)
            throws ConnectorException {
        update(context, connectorSyncResult, false);
    }

    /**
     * Deletes the connector's groups and the computers in them.
     */
    @Override
    public void deleteAllConnectorHosts(IContext context, ConnectorInfo connectorInfo) throws ConnectorException {
        // The context must be an ILimitedContext or the cast throws ClassCastException. The commit
        // runs even when the connector has no top group, and is reached only if no SQLException
        // came first.
        try (TNTransaction transaction = ((ILimitedContext) context).beginTransaction()) {
            HostGroup root = findRootGroup(connectorInfo, transaction);
            if (root != null) {
                deleteGroupTree(root.getHostGroupID(), transaction);
            }
            transaction.commit();
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * Renames the connector's group after the connector.
     */
    @Override
    public void updateConnectorInfo(ITNSession session, ConnectorInfo connector) throws ConnectorException {
        try {
            // The session belongs to the caller and nothing here commits, so the rename lasts only
            // if the caller commits; the cast requires a TNSession.
            TNSession tnSession = (TNSession) session;
            HostGroup root = findRootGroup(connector, tnSession);
            // Both sides are compared after name(), so a null connector name matches an empty
            // group name, and two names that differ only after character 254 count as equal and
            // cause no write.
            if (root != null && !StringUtils.equals(root.getName(), name(connector.getName()))) {
                root.setName(name(connector.getName()));
                root.save(tnSession);
                root.auditUpdated(tnSession);
                // The ConnectorHostGroup holds a second copy of the name, so it is written too to
                // keep the two equal.
                ConnectorHostGroup connectorHostGroup = ConnectorHostGroupPeer.retrieveByHostGroupID(root.getHostGroupID(), tnSession);
                connectorHostGroup.setDisplayName(name(connector.getName()));
                connectorHostGroup.save(tnSession);
            }
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * Shared by both sync entry points; full decides whether leftovers are deleted. The counters
     * are only logged after the commit, and a SQLException skips the log and comes out as a
     * ConnectorException.
     */
    private void update(IContext context, ConnectorSyncResult result, boolean full) throws ConnectorException {
        ConnectorInfo connector = result.getConnectorInfo();
        int created = 0;
        int updated = 0;
        int deleted = 0;
        try (TNTransaction transaction = ((ILimitedContext) context).beginTransaction()) {
            // On a connector's first sync its top group is made here without a parent, stored with
            // the connector's type, resource type and ID so that findRootGroup finds it next time.
            HostGroup root = findRootGroup(connector, transaction);
            if (root == null) {
                root = createGroup(null, connector.getConnectorType(), connector.getConnectorResourceType(),
                        Long.valueOf(connector.getConnectorID()), connector.getName(), transaction);
            }
            // IDs of the top group and of every group below it. Both maps are filled only from
            // these, so only computers and groups in this tree can be matched or deleted.
            Integer[] groupIDs = HostGroupPeer.getIDsForGroupAndSubGroupsOf(root.getHostGroupID(), transaction);
            Map<String, ConnectorHostGroup> groups = new HashMap<>();
            for (ConnectorHostGroup group : ConnectorHostGroupPeer.doSelect(new Criteria(
                    new Where(ConnectorHostGroup.HOSTGROUPID, Where.IN, Types.INTEGER, groupIDs)), transaction)) {
                // The top group is kept out of the map, so a result group can never match it and a
                // full sync never deletes it as a leftover.
                if (!group.getHostGroupID().equals(root.getHostGroupID())) {
                    // Keyed the same way as the lookup of the result's groups below, so a stored
                    // group and a result group meet when their type and ID agree.
                    groups.put(key(group.getConnectorResourceType(), group.getConnectorResourceID()), group);
                }
            }
            Map<String, ConnectorHost> hosts = new HashMap<>();
            for (ConnectorHost host : connectorHostsIn(groupIDs, transaction)) {
                // Keyed by instance ID; if two stored computers carry the same instance ID, the
                // one read later replaces the earlier one in the map.
                hosts.put(host.getInstanceID(), host);
            }

            for (ConnectorHostGroupInfo groupInfo : result.getConnectorHostGroups()) {
                // remove rather than get: each group the result holds leaves the map, so after the
                // loop the map holds only the groups the result no longer has.
                ConnectorHostGroup group = groups.remove(key(groupInfo.getConnectorResourceType(), groupInfo.getConnectorResourceID()));
                if (group == null) {
                    // A new group is placed directly under the top group and is then read back as
                    // its ConnectorHostGroup, so that its host group ID can be given to the
                    // computers below.
                    HostGroup hostGroup = createGroup(root.getHostGroupID(), connector.getConnectorType(),
                            groupInfo.getConnectorResourceType(), groupInfo.getConnectorResourceID(), groupInfo.getDisplayName(), transaction);
                    group = ConnectorHostGroupPeer.retrieveByHostGroupID(hostGroup.getHostGroupID(), transaction);
                } else if (!StringUtils.equals(group.getDisplayName(), name(groupInfo.getDisplayName()))) {
                    HostGroup hostGroup = HostGroupPeer.retrieveByPK(group.getHostGroupID(), transaction);
                    hostGroup.setName(name(groupInfo.getDisplayName()));
                    hostGroup.save(transaction);
                    hostGroup.auditUpdated(transaction);
                    group.setDisplayName(name(groupInfo.getDisplayName()));
                    group.save(transaction);
                }
                for (ConnectorHostInfo hostInfo : groupInfo.getConnectorHosts()) {
                    // The result's matching ID is looked up against the stored instance ID. A
                    // matching ID seen a second time in the result is already gone from the map,
                    // so it counts as created and gets another computer. A computer found in a
                    // different group of the tree is moved there by saveHost.
                    ConnectorHost connectorHost = hosts.remove(hostInfo.getMatchingID());
                    if (connectorHost == null) {
                        created++;
                    } else {
                        updated++;
                    }
                    saveHost(connectorHost, hostInfo, connector, group.getHostGroupID(), transaction);
                }
            }

            // Only a full sync removes what is left in both maps. An inline result holds only some
            // instances, so its leftovers stay untouched.
            if (full) {
                List<Integer> hostIDs = new ArrayList<>();
                for (ConnectorHost host : hosts.values()) {
                    hostIDs.add(host.getHostID());
                }
                deleted = hostIDs.size();
                if (!hostIDs.isEmpty()) {
                    // All stale computers go in one call, made only when there are any, so no
                    // empty ID list is passed; deleted counts them even when zero.
                    HostPeer.doDeleteWithoutConstraints(hostIDs, transaction);
                }
                for (ConnectorHostGroup group : groups.values()) {
                    // Each stale group goes with its whole subtree and the computers still in it.
                    // Computers the result placed elsewhere were already moved to their new group
                    // by saveHost above.
                    deleteGroupTree(group.getHostGroupID(), transaction);
                }
            }
            // The single commit covers creation, updates and deletions, so the sync is applied
            // only when every step ran without a SQLException.
            transaction.commit();
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
        // The type and ID go into %d fields, so they are printed as numbers.
        log.info(String.format("Computers of connector %s (type %d, ID %d) synchronized: %d created, %d updated, %d deleted",
                connector.getName(), connector.getConnectorType(), connector.getConnectorID(), created, updated, deleted));
    }

    /**
     * The computer of an instance (a new one when connectorHost is null), in the given group, with
     * its connector data, metadata and provider data as the sync found them.
     */
    private void saveHost(ConnectorHost connectorHost, ConnectorHostInfo hostInfo, ConnectorInfo connector, Integer hostGroupID,
            TNTransaction transaction) throws SQLException {
        Host host;
        if (connectorHost == null) {
            // A new computer is saved first because the ConnectorHost needs its generated host ID.
            // It starts in the no-agent state and typed as a connector instance.
            host = new Host();
            host.setHostname(name(hostInfo.getDisplayName()));
            host.setHostGroupID(hostGroupID);
            host.setAgentStateCode(AgentStates.NO_AGENT_STATE.getCode());
            host.setCloudObjectType(CloudResourceType.DS_CONNECTOR_INSTANCE.getTypeCode());
            host.save(transaction);
            host.auditCreated(transaction);
            connectorHost = new ConnectorHost();
            connectorHost.setHostID(host.getHostID());
            // The connector type is set only when the record is created; later syncs leave it as
            // it is.
            connectorHost.setConnectorType(connector.getConnectorType());
        } else {
            host = HostPeer.retrieveByPK(connectorHost.getHostID(), transaction);
            // A computer whose instance now sits in another provider group is moved to that group.
            if (!hostGroupID.equals(host.getHostGroupID())) {
                host.setHostGroupID(hostGroupID);
                host.save(transaction);
            }
            // The check compares against the name stored in ConnectorHost, not the hostname, so a
            // hostname changed elsewhere stays until the synchronized name changes.
            if (!StringUtils.equals(connectorHost.getDisplayName(), name(hostInfo.getDisplayName()))) {
                host.setHostname(name(hostInfo.getDisplayName()));
                host.save(transaction);
            }
        }
        // The fields below are written on every sync, new or known, so the stored record matches
        // the latest result for this instance.
        connectorHost.setConnectorResourceType(hostInfo.getConnectorResourceType());
        connectorHost.setConnectorResourceID(hostInfo.getConnectorResourceID());
        connectorHost.setDisplayName(name(hostInfo.getDisplayName()));
        // A null matching ID is stored as an empty string, which then becomes the key the next
        // sync uses to find this computer.
        connectorHost.setInstanceID(StringUtils.defaultString(hostInfo.getMatchingID()));
        connectorHost.setOperatingSystem(StringUtils.left(StringUtils.defaultString(hostInfo.getOperatingSystem()), MAX_NAME_LENGTH));
        connectorHost.setPowerState(hostInfo.getPowerState());
        connectorHost.setInstanceType(StringUtils.left(StringUtils.defaultString(hostInfo.getInstanceType()), MAX_NAME_LENGTH));
        // Saved before the metadata and provider data because both refer to its ConnectorHostID,
        // which a new record has only after this save.
        connectorHost.save(transaction);

        // Metadata is replaced as a whole: the old rows are deleted and the result's rows
        // inserted, so a key the provider dropped disappears. Keys are cut to 254 characters,
        // values are kept whole, and a null key-only flag counts as false.
        ConnectorHostMetadataPeer.doDelete(new Where(ConnectorHostMetadata.CONNECTORHOSTID_COLUMN.getName(),
                connectorHost.getConnectorHostID()), transaction);
        for (ConnectorHostMetadataInfo metadataInfo : hostInfo.getHostMetadataInfos()) {
            ConnectorHostMetadata metadata = new ConnectorHostMetadata();
            metadata.setConnectorHostID(connectorHost.getConnectorHostID());
            metadata.setHostID(host.getHostID());
            metadata.setKeyName(StringUtils.left(StringUtils.defaultString(metadataInfo.getMetadataKeyName()), MAX_NAME_LENGTH));
            metadata.setValue(StringUtils.defaultString(metadataInfo.getMetadataValue()));
            metadata.setIsKeyOnly(Boolean.TRUE.equals(metadataInfo.getIsKeyOnly()));
            metadata.save(transaction);
        }

        // Provider data is replaced the same way; when the result has none, the old row is removed
        // and nothing is written. Null strings become empty, while the instance ID, CPU count and
        // memory are copied as given.
        ConnectorHostGCPDataPeer.doDelete(new Where(ConnectorHostGCPData.CONNECTORHOSTID_COLUMN.getName(),
                connectorHost.getConnectorHostID()), transaction);
        ConnectorHostGCPDataInfo gcpInfo = hostInfo.getGCPSpecificData();
        if (gcpInfo != null) {
            ConnectorHostGCPData gcpData = new ConnectorHostGCPData();
            gcpData.setConnectorHostID(connectorHost.getConnectorHostID());
            gcpData.setHostID(host.getHostID());
            gcpData.setInstanceId(gcpInfo.getInstanceId());
            gcpData.setGoogleProjectId(StringUtils.defaultString(gcpInfo.getGoogleProjectId()));
            gcpData.setZoneName(StringUtils.defaultString(gcpInfo.getZoneName()));
            gcpData.setPrivateIP(StringUtils.defaultString(gcpInfo.getPrivateIP()));
            gcpData.setPublicIP(StringUtils.defaultString(gcpInfo.getPublicIP()));
            gcpData.setCPUCount(gcpInfo.getCPUCount());
            gcpData.setMemoryMB(gcpInfo.getMemoryMB());
            gcpData.save(transaction);
        }
    }

    /**
     * A connector's group (at the top when parentID is null) and the ConnectorHostGroup that ties
     * it to the provider's resource.
     */
    private HostGroup createGroup(Integer parentID, Integer connectorType, Integer resourceType, Long resourceID, String displayName,
            TNSession session) throws SQLException {
        // The HostGroup is saved first so that its generated ID can be stored in the
        // ConnectorHostGroup.
        HostGroup group = new HostGroup();
        group.setName(name(displayName));
        group.setParentHostGroupID(parentID);
        group.setCloudType(CloudProvider.DS_CONNECTOR.getProviderCode());
        group.save(session);
        group.auditCreated(session);
        ConnectorHostGroup connectorHostGroup = new ConnectorHostGroup();
        connectorHostGroup.setHostGroupID(group.getHostGroupID());
        connectorHostGroup.setConnectorType(connectorType);
        // For the top group these are the connector's resource type and connector ID; for the
        // groups below, they are the provider group's type and ID.
        connectorHostGroup.setConnectorResourceType(resourceType);
        connectorHostGroup.setConnectorResourceID(resourceID);
        connectorHostGroup.setDisplayName(name(displayName));
        connectorHostGroup.save(session);
        return group;
    }

    /**
     * The connector's top group, or null when it has none yet.
     */
    private HostGroup findRootGroup(ConnectorInfo connector, TNSession session) throws SQLException {
        // Finds the top group by connector type, resource type and connector ID, the three values
        // createGroup stored for it. When several rows match, the first one returned is used.
        List<ConnectorHostGroup> found = ConnectorHostGroupPeer.doSelect(new Criteria(
                new Where(ConnectorHostGroup.CONNECTORTYPE, connector.getConnectorType())
                        .and(new Where(ConnectorHostGroup.CONNECTORRESOURCETYPE, connector.getConnectorResourceType()))
                        .and(new Where(ConnectorHostGroup.CONNECTORRESOURCEID, Long.valueOf(connector.getConnectorID())))), session);
        return found.isEmpty() ? null : HostGroupPeer.retrieveByPK(found.get(0).getHostGroupID(), session);
    }

    /**
     * The connector data of the computers in the groups.
     */
    private List<ConnectorHost> connectorHostsIn(Integer[] groupIDs, TNSession session) throws SQLException {
        List<Integer> hostIDs = hostIDsIn(groupIDs, session);
        // When the groups hold no computers, no query is built, so an IN clause with an empty list
        // never reaches the database.
        if (hostIDs.isEmpty()) {
            return new ArrayList<>();
        }
        return ConnectorHostPeer.doSelect(new Criteria(
                new Where(ConnectorHost.HOSTID, Where.IN, Types.INTEGER, hostIDs.toArray(new Integer[hostIDs.size()]))), session);
    }

    private static List<Integer> hostIDsIn(Integer[] groupIDs, TNSession session) throws SQLException {
        Criteria hostsCriteria = new Criteria(new Where(Host.TABLE_NAME, Host.HOSTGROUPID, Where.IN, Types.INTEGER, groupIDs));
        // Only the host ID is populated, as callers need nothing else.
        hostsCriteria.addPropertyToPopulate(Host.HOSTID);
        List<Integer> hostIDs = new ArrayList<>();
        for (Host host : HostPeer.doSelectWithHiddenNoExtensions(hostsCriteria, session)) {
            hostIDs.add(host.getHostID());
        }
        return hostIDs;
    }

    /**
     * Deletes the group, the groups below it and the computers in all of them, the lowest groups
     * first.
     */
    private void deleteGroupTree(Integer hostGroupID, TNSession session) throws SQLException {
        // Computers across the whole subtree are collected and deleted before any group is, so
        // none still points at a group being removed.
        Integer[] groupIDs = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, session);
        List<Integer> hostIDs = hostIDsIn(groupIDs, session);
        if (!hostIDs.isEmpty()) {
            HostPeer.doDeleteWithoutConstraints(hostIDs, session);
        }
        // Walks the ID list from its last entry to its first, auditing each group's deletion while
        // the group still exists and then deleting it.
        for (int i = groupIDs.length - 1; i >= 0; i--) {
            HostGroup group = HostGroupPeer.retrieveByPK(groupIDs[i], session);
            group.auditDeleted(session);
            HostGroupPeer.doDelete(new Where(HostGroup.HOSTGROUPID, groupIDs[i]), session);
        }
    }

    private static String key(Integer resourceType, Long resourceID) {
        // For example, resource type 3 and ID 42 give "3:42". A null part becomes the text "null",
        // so it still forms a key.
        return resourceType + ":" + resourceID;
    }

    private static String name(String displayName) {
        // Null becomes an empty string and longer text is cut to 254 characters. Every name
        // written, and the incoming side of every name comparison, goes through here.
        return StringUtils.left(StringUtils.defaultString(displayName), MAX_NAME_LENGTH);
    }
}
