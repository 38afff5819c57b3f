/*
 * Serves the host REST endpoints. Each public call authenticates its session into a UserContext,
 * opens a database connection from it, selects Host rows through the peer classes with security
 * conditions added, and turns each row into a HostTransport or component element for the response.
 * Transports are built at three levels: summary fields are loaded first, then the status is read
 * from them, and the plain fields are copied in the last step. getHosts pages its results by
 * fetching one row more than the page to set hasMore. With relayCandidateOnly it instead scans
 * batches from the start, checks each host against the relay installers and the in-progress relays
 * in Java, and then selects the chosen IDs again in the requested order.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.au.ComponentInfo;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.AgentInstallerPlugin;
import com.dranotix.manager.core.db.Component;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.RelayInfo;
import com.dranotix.manager.core.db.RelayInfoPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.webclient.screens.ComponentVerBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.NotFoundException;
import com.pelsavio.ds.platform.rest.SortBys;
import com.pelsavio.ds.platform.rest.api.IHostAPI;
import com.pelsavio.ds.platform.rest.object.host.ComponentElement;
import com.pelsavio.ds.platform.rest.object.host.ComponentListing;
import com.pelsavio.ds.platform.rest.object.host.HostTransport;
import com.pelsavio.ds.platform.rest.object.host.HostTransportListing;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class HostAPI extends AuthorizedAPI implements IHostAPI {

    /**
     * Columns loaded by getHostTransportCriteria, so the hostname and instance-ID lookups read
     * only these fields instead of whole host rows.
     */
    private static final String[] propertiesToPopulate = {
            "HostID",
            "Hostname",
            "DisplayName",
            "Description",
            "Created",
            "LastModified",
            "LastUpdateAttempt",
            "AgentReportedVersion",
            "ExternalID",
            "CloudExternalId",
            "SecurityProfileID",
            "StateCode",
            "HostGroupID"
    };

    /**
     * Maps a client sortBy value to a host column. It is filled once in the static block and
     * shared by all instances.
     */
    private static SortBys hostSortBys = new SortBys();

    static {
        // The null key is registered next to "name", so a request with no sortBy can map to the
        // Hostname column too.
        hostSortBys.put(null, "Hostname");
        hostSortBys.put("name", "Hostname");
    }

    /**
     * Matches Hostname exactly and returns every matching host the caller may see. Hosts are built
     * without loading summary fields, so no status is set on these transports.
     */
    @Override
    public HostTransportListing getHostsByHostname(final String sID, final String hostname) throws Exception {
        final UserContext context = authenticate(sID);
        TNConnection conn = null;
        try {
            conn = context.beginConnection();

            // The Security where limits the SQL result to the caller's hosts. Each row is then
            // checked again below before it is added.
            final List<Host> hosts = HostPeer.doSelectNoHiddenNoExtensions(
                    getHostTransportCriteria(new Where("Hostname", hostname))
                            .where(Security.getWhereForMyHosts("hosts", "HostID", context)), conn);
            final HostTransportListing list = new HostTransportListing(new ArrayList<HostTransport>());
            for (final Host host : hosts) {
                // Rows that fail canViewHost are skipped quietly, so an unauthorized match looks
                // the same as no match.
                if (Security.canViewHost(context, host.getHostID()))
                    list.addHost(createTransportObjectNoPopulation(host, conn));
            }
            return list;
        } finally {
            context.close(conn);
        }
    }

    /**
     * Same flow as getHostsByHostname, but it matches the CloudExternalId column against the given
     * instance ID.
     */
    @Override
    public HostTransportListing getHostsByInstanceID(final String sessionID, final String instanceid) throws Exception {
        final UserContext context = authenticate(sessionID);
        TNConnection conn = null;
        try {
            conn = context.beginConnection();
            final List<Host> hosts = HostPeer.doSelectNoHiddenNoExtensions(
                    getHostTransportCriteria(new Where("CloudExternalId", instanceid))
                            .where(Security.getWhereForMyHosts("hosts", "HostID", context)), conn);
            final HostTransportListing list = new HostTransportListing(new ArrayList<HostTransport>());
            for (final Host host : hosts) {
                if (Security.canViewHost(context, host.getHostID()))
                    list.addHost(createTransportObjectNoPopulation(host, conn));
            }
            return list;
        } finally {
            context.close(conn);
        }
    }

    /**
     * Starts from cappedPagingCriteria for the sort column, offset, page size and direction, then
     * ANDs in each optional filter that is present. A null filter adds nothing, and hostGroupID 0
     * is also treated as no group filter.
     */
    private Criteria getCriteriaForQueryingHosts(final Long smartFolderID, final Integer hostGroupID, final String keyWord,
                                                 final String sortByForDatabase, final Boolean ascending, final Integer offset, final Integer maxItems,
                                                 final UserContext context, final TNConnection connection) throws SQLException {
        final SchemaColumn<?> defaultSortByOnHostSchemaTable = Host.getSchemaTableStatic().get(sortByForDatabase);
        final Criteria criteria = cappedPagingCriteria(defaultSortByOnHostSchemaTable, offset, maxItems, ascending, context);

        //Add smartFolder criteria
        if (smartFolderID != null) {
            // Throws ObjectNotFoundSQLException for an unknown ID. getHosts checks the ID before
            // calling here and turns that into a NotFoundException.
            final SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(smartFolderID, connection);
            final Criteria criteriaForSmartFolder = SmartFolderUtilities.getCriteriaForSmartFolder(smartFolder, connection);
            criteria.and(criteriaForSmartFolder.getWhere());
        }

        //Add hostGroupID criteria
        if (hostGroupID != null && hostGroupID != 0) {
            // Takes in the group's subgroups too, so filtering on a parent group also returns
            // hosts filed under its children.
            final Integer[] ids = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, connection);
            criteria.and(new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, ids));
        }

        //Add the key word criteria
        if (!StringUtils.isEmpty(keyWord)) {
            // Wrapping the keyword in % matches it anywhere in the hostname. For example, "web"
            // becomes the pattern "%web%".
            criteria.and(new Where("Hostname", Where.LIKE, Types.LONGVARCHAR, "%" + keyWord + "%"));
        }

        return criteria;
    }

    /**
     * Returns false for any host that is not a Lego agent. For a Lego agent, it builds the key
     * from the reported agent version and the platform converted to installer format. The key must
     * be in the set that getHosts builds from the relay installers' version plus platform, so both
     * sides concatenate in the same order. Even on a match, the host's plugins can veto the
     * conversion.
     */
    private static boolean canHostConvertToRelay(final Context context, final Host host, final Set<String> agentInstallerSet) {
        boolean canCovertToRelay = false;
        if (host.isLegoAgent()) {
            final String agentVersion = StringUtilities.getAgentVersion(host.getAgentReportedVersion());
            final String hostPlatformInInstallerFormat = StringUtilities.getInstallerPlatformFromHostPlatform(host.getAgentReportedHostType());
            if (agentInstallerSet.contains(agentVersion + hostPlatformInInstallerFormat)) {
                canCovertToRelay = true;
            }

            if (!host.getAbilityOfPluginsToConvertToRelay(context)) {
                canCovertToRelay = false;
            }
        }
        return canCovertToRelay;
    }

    /**
     * Also excludes hosts whose relay conversion is already in progress.
     */
    private static boolean validRelayCandidate(final Context context, final Host host, final Set<String> agentInstallerSet, final Set<Integer> relaysInProgressSet) {
        return canHostConvertToRelay(context, host, agentInstallerSet) && !relaysInProgressSet.contains(host.getHostID());
    }

    /**
     * Checks that the smart folder and host group exist, with localized NotFound messages, and
     * defaults offset to 0 and the sort to ascending. It then takes either the relay-candidate
     * scan or a single paged query. Both paths end by loading summary fields in one batch and
     * building a transport for each host with its status.
     */
    @Override
    public HostTransportListing getHosts(final String sessionID, final Long smartFolderID, final Integer hostGroupID, final String keyWord,
                                         final Boolean relayCandidateOnly, final String sortBy, Boolean ascending, Integer offset,
                                         final Integer maxItems) throws Exception {
        final UserContext context = authenticate(sessionID);
        final ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);

        //"hasMore" flag to indicate the next page for clients.
        Boolean hasMore = false;

        //Validate legal smartFolderID
        if (smartFolderID != null) {
            // This connection exists only for the existence check and is closed right after it. A
            // missing row is reported as NotFoundException instead of a SQL error.
            try (TNConnection connection = context.beginConnection()) {
                SmartFolderPeer.retrieveByPK(smartFolderID, connection);
            } catch (final ObjectNotFoundSQLException objNotFoundEx) {
                throw new NotFoundException(rm.getString("error.smartFolders.notFound"));
            }
        }

        //Validate legal hostGroupID
        if (hostGroupID != null && hostGroupID != 0) {
            try (TNConnection connection = context.beginConnection()) {
                HostGroupPeer.retrieveByPK(hostGroupID, connection);
            } catch (final ObjectNotFoundSQLException objNotFoundEx) {
                throw new NotFoundException(rm.getString("error.hostGroup.notFound"));
            }
        }

        List<Host> hosts = null;
        // System row limit with no client value. The relay scan uses it as its batch size,
        // independent of the requested page size.
        int systemLimitedMaxDatabaseRows = getMaxDatabaseRows(context, null);

        if (offset == null) {
            offset = 0;
        }

        //Default sort method.
        final String sortByForDatabase = hostSortBys.convertToDatabaseColumn(context, sortBy);

        //Default sort order: ascending.
        if (ascending == null) {
            ascending = true;
        }

        List<Integer> hostIDs = new ArrayList<>();
        final HostTransportListing outputHostTransportListing = new HostTransportListing(new ArrayList<HostTransport>());

        try (TNConnection connection = context.beginConnection()) {
            // Boolean.TRUE.equals treats a null flag as false, so an absent parameter takes the
            // ordinary paged path.
            if (Boolean.TRUE.equals(relayCandidateOnly)) {
                //Query for relay agent installer objects from the t0 database.
                List<AgentInstaller> agentInstallers;
                // Installers are read from the t0 database over a separate read-uncommitted
                // connection that is closed before the host scan begins.
                try (final T0Connection t0Connection = context.beginT0Connection(Context.suggestSecondaryConnectionName(), EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
                    final Criteria agentInstallerCriteria = new Criteria();
                    agentInstallerCriteria.join(Joins.INNER, AgentInstallerPlugin.class, "AgentInstallerID", "agentinstallers", "AgentInstallerID");

                    // Keeps installers of agent type 6 that have a plugin whose InternalName is
                    // RELAY. Only Version and Platform are populated, because those two fields
                    // form the lookup key.
                    agentInstallerCriteria.setWhere(new Where("AgentType", 6));
                    agentInstallerCriteria.where(Where.Connector.AND, new Where("agentinstallerplugins", "InternalName", Where.Operator.EQUAL, Types.VARCHAR, "RELAY"));
                    agentInstallerCriteria.addPropertyToPopulate("Version");
                    agentInstallerCriteria.addPropertyToPopulate("Platform");

                    agentInstallers = AgentInstallerPeer.doSelectNoAgentFile(agentInstallerCriteria, t0Connection);
                }
                final Set<String> agentInstallerSet = new HashSet<>();
                for (AgentInstaller agentInstaller : agentInstallers) {
                    // The key is version followed by platform. canHostConvertToRelay builds its
                    // key in the same order, from the host's reported version and converted host
                    // type.
                    agentInstallerSet.add(agentInstaller.getVersion() + agentInstaller.getPlatform());
                }

                // Get Relays in Progress
                final Set<Integer> relaysInProgressSet = new HashSet<>();

                // Collects the IDs of hosts with a relay conversion in progress, so
                // validRelayCandidate can exclude them.
                final Criteria relayInProgressCriteria = new Criteria().setWhere(RelayInfo.getInProgressRelaysWhere());
                final List<RelayInfo> relayInfos = RelayInfoPeer.doSelectAll(relayInProgressCriteria, connection);
                for (RelayInfo relayInfo : relayInfos) {
                    relaysInProgressSet.add(relayInfo.getHostID());
                }

                // Candidates are filtered in Java, so database offsets don't line up with
                // positions in the candidate list. The scan restarts at row 0 and collects up to
                // the requested offset plus one page. For example, offset 20 with a page of 10
                // gives a goal of 30, and the scan stops after 31 IDs.
                int originalOffset = offset;
                offset = 0;
                int goal = originalOffset + getMaxDatabaseRows(context, maxItems);
                Criteria criteria;
                // Each pass reads one batch at the current offset. The loop ends when goal + 1 IDs
                // have been collected, or when a batch returns fewer rows than the criteria limit,
                // meaning the table is used up.
                do {
                    // Get List of Hosts that match Criteria
                    criteria = getCriteriaForQueryingHosts(smartFolderID, hostGroupID, keyWord, sortByForDatabase, ascending, offset,
                            systemLimitedMaxDatabaseRows, context, connection);
                    // Excludes agent type 4 and virtual type 3, requires an activated agent, and
                    // keeps only hosts the caller may edit. The ordinary path only asks for
                    // viewable hosts.
                    criteria.and(new Where(Host.AGENTTYPE_COLUMN, Where.Operator.NOT_EQUAL, 4));
                    criteria.and(new Where(Host.VIRTUALTYPE_COLUMN, Where.Operator.NOT_EQUAL, 3));
                    criteria.and(Host.generateAnyAgentActivatedWhere());
                    criteria.and(Security.getWhereForEditableHosts(context));
                    // Loads only the columns read during the candidate check. The full rows are
                    // fetched later by the ID re-query.
                    criteria.addPropertiesToPopulate(new String[]{
                            "HostID",
                            "AgentReportedHostType",
                            "AgentReportedVersion",
                            "SecurityProfileID",
                            "VirtualType",
                            "AgentType"});

                    hosts = HostPeer.doSelect(criteria, false, true, false, false, false, false, connection);

                    // Loop over the returned set and get hostIDs
                    for (final Host host : hosts) {
                        // Invalid relays don't matter, we only want to return valid relays in the case of relayCandidateOnly, so filter for validity
                        if (!validRelayCandidate(context, host, agentInstallerSet, relaysInProgressSet)) {
                            continue;
                        }

                        // Add to hostIDs List
                        hostIDs.add(host.getHostID());

                        // Break out of loop if goal has been met, plus one extra to indicate "hasMore"
                        if (hostIDs.size() >= goal + 1) {
                            // This leaves only the for loop. The while condition then sees goal +
                            // 1 IDs and ends the scan.
                            break;
                        }
                    }

                    // Set offset for next loop
                    offset += systemLimitedMaxDatabaseRows;

                    // Exit do-while loop on two conditions
                    //   1. hostsIDs list has the goal number of relays
                    //   2. database query returned fewer records than the limit.
                } while (hostIDs.size() < goal + 1 && hosts.size() == criteria.getLimit());

                // Trim hostIDs that it starts from the original offset
                hostIDs = hostIDs.subList(Math.min(originalOffset, hostIDs.size()), hostIDs.size());

                //Check if list size exceeds maxDatabaseRows
                if (hostIDs.size() > getMaxDatabaseRows(context, maxItems)) {
                    //There might be more results not shown to clients
                    hostIDs.remove(hostIDs.size() - 1);
                    // After the IDs before the original offset are dropped, one more than a page
                    // means more exist. In the example, 31 − 20 = 11 IDs remain with a page of 10,
                    // so the 11th is removed and hasMore is set.
                    hasMore = true;
                }

                // Re-query the selected hosts in the requested sort order.
                // Create empty Criteria (remove all previous criteria that were needed in the first query)
                criteria.clear();
                // clear() drops the scan's filters, paging and column list. The chosen hosts are
                // then selected in full by ID and ordered by the requested column, because the
                // collected list gives no guaranteed order.
                criteria.setWhere(new Where("HostID", Where.Operator.IN, Types.Type.INTEGER, hostIDs))
                        .orderBy(Host.getSchemaTableStatic().get(sortByForDatabase), ascending);

                // Final query excluding hidden fields
                hosts = HostPeer.doSelectNoHidden(criteria, connection);
            } else {
                //Add filters
                final Criteria criteria = getCriteriaForQueryingHosts(smartFolderID, hostGroupID, keyWord, sortByForDatabase, ascending, offset, maxItems,
                        context, connection);
                // Fetches one row more than the page so that hasMore can be found without a count
                // query. For example, with a limit of 50, 51 rows are requested, and if 51 come
                // back the last is removed and hasMore is set.
                int limit = criteria.getLimit();
                criteria.setLimitAndOffset(limit + 1, criteria.getOffset());
                criteria.and(Security.getWhereForViewableHosts(context));
                criteria.orderBy(Host.getSchemaTableStatic().get(sortByForDatabase), ascending);

                hosts = HostPeer.doSelectNoHidden(criteria, connection);

                //Check if list size exceeds maxDatabaseRows
                if (hosts.size() > limit) {
                    //There might be more results not shown to clients
                    hosts.remove(hosts.size() - 1);
                    hasMore = true;
                }
            }

            // Loads summary fields for all hosts in one call. This must happen before the loop,
            // because createTransportObjectWithPrePopulation reads the merged status from those
            // fields.
            HostPeer.populateSummaryFields(hosts, null, null, null, null, null, null, null, null, connection, 1);

            for (final Host host : hosts) {
                outputHostTransportListing.addHost(createTransportObjectWithPrePopulation(host, connection));
            }

            //Set hasMore flag
            outputHostTransportListing.setHasMore(hasMore);

            // try-with-resources closes the connection after the listing is fully built.
            return outputHostTransportListing;
        }

    }

    /**
     * Checks view permission before touching the database. An unauthorized ID and a missing ID
     * both raise the same NotFoundException text.
     */
    @Override
    public HostTransport getHost(final String sessionID, final Integer hostId) throws Exception {
        final UserContext context = authenticate(sessionID);
        if (!Security.canViewHost(context, hostId))
            throw new NotFoundException("Host " + hostId + " not found.");
        TNConnection conn = null;
        try {
            conn = context.beginConnection();
            final Host host = HostPeer.retrieveByPK(hostId, conn);
            return createTransportObject(host, conn);
        } catch (final ObjectNotFoundSQLException e) {
            throw new NotFoundException("Host " + hostId + " not found.");
        } finally {
            context.close(conn);
        }
    }

    /**
     * Sets the where on a criteria that loads only propertiesToPopulate, replacing any where it
     * already had.
     */
    private Criteria getHostTransportCriteria(final Where where) {
        return getHostTransportCriteria().setWhere(where);
    }

    private Criteria getHostTransportCriteria() {
        final Criteria criteria = new Criteria();
        criteria.addPropertiesToPopulate(propertiesToPopulate);
        return criteria;
    }

    /**
     * Public entry for a single host. It loads that host's summary fields and then builds the
     * transport with its status.
     */
    public static HostTransport createTransportObject(final Host host, final TNSession session) throws SQLException {
        HostPeer.populateSummaryFields(Arrays.asList(host), null, null, null, null, null, null, null, null, session, 1);
        return createTransportObjectWithPrePopulation(host, session);
    }

    /**
     * Needs summary fields already loaded on the host, because getHostStatus reads the merged
     * light and status from them.
     */
    private static HostTransport createTransportObjectWithPrePopulation(final Host host, final TNSession session) throws SQLException {
        final HostTransport transport = createTransportObjectNoPopulation(host, session);
        transport.setHostStatus(getHostStatus(host));
        return transport;
    }

    /**
     * Copies host fields into a new transport and loads nothing extra for the host itself. Created
     * and LastModified are sent as getTime() values and left unset when null.
     */
    private static HostTransport createTransportObjectNoPopulation(final Host host, final TNSession session) throws SQLException {
        final HostTransport transport = new HostTransport();
        transport.setAgentReportedVersion(host.getSummaryMergedAgentVersion());
        transport.setInstanceId(host.getCloudExternalID());
        if (host.getCreated() != null)
            transport.setCreated(host.getCreated().getTime());
        transport.setDescription(host.getDescription());
        transport.setDisplayname(host.getDisplayname());
        transport.setExternalId(host.getExternalID());
        transport.setId(host.getHostID());
        if (host.getLastModified() != null)
            transport.setLastModified(host.getLastModified().getTime());
        transport.setLastUpdateAttempt(getObjString(host.getLastUpdateAttempt()));
        transport.setHostname(host.getHostname());
        transport.setLastIpUsed(host.getLastIPUsed());

        // Platform is set only when a host summary is present.
        if (host.getHostSummary() != null)
            transport.setPlatform(host.getHostSummary().getDisplayPlatform());

        final Integer hostGroupID = host.getHostGroupID();
        // A host with no group is reported with group ID 0, the same value getHosts treats as no
        // group filter.
        if (hostGroupID != null) {
            transport.setHostGroupId(hostGroupID);
        } else {
            transport.setHostGroupId(0);
        }

        final Integer policyID = host.getSecurityProfileID();
        // Runs one security-profile lookup for each host that has a policy ID and sends only the
        // policy ID and name.
        if (policyID != null) {
            final SecurityProfile securityProfile = SecurityProfilePeer.retrieveByPKNoExtensions(policyID, session);
            final HostTransport.PolicySummaryInfo policyInfo = new HostTransport.PolicySummaryInfo();
            policyInfo.setId(policyID);
            policyInfo.setName(securityProfile.getName());
            transport.setPolicy(policyInfo);
        }
        return transport;
    }

    /**
     * Maps summary light codes 0 to 5 to GREEN, ORANGE, RED, GREY, NOT_SUPPORTED and BLANK, each
     * carrying the merged status value. Any other code returns an empty HostStatus with neither
     * field set.
     */
    public static HostTransport.HostStatus getHostStatus(final Host host) throws SQLException {
        final int light = host.getSummaryMergedHostLight();
        switch (light) {
            case 0:
                return new HostTransport.HostStatus().withStatus(HostTransport.Status.GREEN).withValue(host.getSummaryMergedHostStatus());
            case 1:
                return new HostTransport.HostStatus().withStatus(HostTransport.Status.ORANGE).withValue(host.getSummaryMergedHostStatus());
            case 2:
                return new HostTransport.HostStatus().withStatus(HostTransport.Status.RED).withValue(host.getSummaryMergedHostStatus());
            case 3:
                return new HostTransport.HostStatus().withStatus(HostTransport.Status.GREY).withValue(host.getSummaryMergedHostStatus());
            case 4:
                return new HostTransport.HostStatus().withStatus(HostTransport.Status.NOT_SUPPORTED).withValue(host.getSummaryMergedHostStatus());
            case 5:
                return new HostTransport.HostStatus().withStatus(HostTransport.Status.BLANK).withValue(host.getSummaryMergedHostStatus());
            default:
                return new HostTransport.HostStatus();
        }
    }

    /**
     * Null-safe toString, so a missing last update attempt is sent as null instead of throwing.
     */
    private static String getObjString(final Object obj) {
        if (obj == null)
            return null;
        return obj.toString();
    }

    /**
     * Maps every component of the host into a response element, keeping the order returned by
     * getHostComponentInfo.
     */
    @Override
    public ComponentListing retrieveHostComponents(Integer hostId, String sessionID) throws Exception {
        final UserContext context = authenticate(sessionID);
        List<ComponentInfo> componentInfoList = getHostComponentInfo(context, hostId);
        List<ComponentElement> componentElementList = new ArrayList<ComponentElement>();

        for (int i = 0; i < componentInfoList.size(); i++) {
            ComponentElement componentElementItem = mapComponentInfo(componentInfoList.get(i));
            componentElementList.add(componentElementItem);
        }

        return new ComponentListing(componentElementList);
    }

    /**
     * Finds the host through a HostFilter on the given ID, limited to the caller's hosts. It fails
     * with NotFoundException when nothing matches, which covers hosts the caller may not see. The
     * first match is loaded in full through PopulatedSingleHost before its component info is read,
     * and the connection is closed in finally.
     */
    private List<ComponentInfo> getHostComponentInfo(UserContext context, Integer hostId) throws Exception {
        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            // construct criteria to find hosts
            HostFilter hf = new HostFilter(
                    6,
                    null,
                    null,
                    hostId,
                    context);
            Criteria crit = new Criteria();
            hf.appendToCriteria(crit, "hosts", "HostID", connection);

            final List<Host> hostList = HostPeer.doSelectNoHidden(crit.and(
                    Security.getWhereForMyHosts("hosts", "HostID", context)), connection);

            Host targetHost = null;

            if (hostList.size() > 0) {
                targetHost = hostList.get(0);
            } else {
                throw new NotFoundException("Unable to find the host which host id is " + hostId);
            }

            ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
            List<ComponentInfo> componentInfoList = new ArrayList<ComponentInfo>();
            if (targetHost != null) {
                final PopulatedSingleHost populatedSingleHost = new PopulatedSingleHost(targetHost, connection);
                targetHost = populatedSingleHost.getHost();
                componentInfoList = ComponentVerBean.loadComponentInfoList(targetHost, rm, connection);
            }
            return componentInfoList;
        } finally {
            context.close(connection);
        }
    }

    /**
     * Copies display fields from a component info. The element's version is the component's
     * current version, and latest tells whether that version is the newest.
     */
    private ComponentElement mapComponentInfo(ComponentInfo componentInfo) {
        ComponentElement componentElementItem = new ComponentElement();
        componentElementItem.setName(componentInfo.getName());
        componentElementItem.setProductName(componentInfo.getProductName());
        componentElementItem.setPlatformName(componentInfo.getPlatformName());
        componentElementItem.setVersion(componentInfo.getCurrentVer());
        componentElementItem.setLatest(componentInfo.isLatest());
        return componentElementItem;
    }

    /**
     * Uses the same lookup as retrieveHostComponents but keeps only entries whose class and type
     * both match the virus pattern component. It returns an empty listing when the host has none.
     */
    @Override
    public ComponentListing retrieveVirusPatterns(Integer hostId, String sessionID) throws Exception {
        final UserContext context = authenticate(sessionID);
        List<ComponentInfo> componentInfoList = getHostComponentInfo(context, hostId);
        List<ComponentElement> virusPatternComponentInfoList = new ArrayList<ComponentElement>();

        for (int i = 0; i < componentInfoList.size(); i++) {

            if (componentInfoList.get(i).getKlass() == Component.IAuComponent.VirusPtn.getKlass()
                    && componentInfoList.get(i).getType() == Component.IAuComponent.VirusPtn.getType()) {
                ComponentElement virusPatternComponentInfo = mapComponentInfo(componentInfoList.get(i));
                virusPatternComponentInfoList.add(virusPatternComponentInfo);
            }
        }
        return new ComponentListing(virusPatternComponentInfoList);
    }
}
