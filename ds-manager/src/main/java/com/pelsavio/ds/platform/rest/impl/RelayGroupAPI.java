/*
 * Serves the REST operations on relay groups: list, describe, create, modify and delete them, list
 * their member agents, and list the update sources a group may use. Each public method
 * authenticates the session, then opens a connection or transaction from the user context. It
 * reads or writes RelayList, Host, RelayInfo and Proxy rows through their peer classes and
 * converts the rows into RelayGroup transports. The unassigned group has no row. ID 0 becomes a
 * null RelayList, which the converters turn into a synthesized default group. Update sources form
 * parent chains between groups, and excludeDescendants keeps a chosen parent from closing a loop.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.command.HostConvertToRelayCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.RelayInfo;
import com.dranotix.manager.core.db.RelayInfoPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.OrderBy;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.SortBys;
import com.pelsavio.ds.platform.rest.api.IRelayGroupAPI;
import com.pelsavio.ds.platform.rest.object.host.HostTransport;
import com.pelsavio.ds.platform.rest.object.relaygroups.CreateRelayGroupRequest;
import com.pelsavio.ds.platform.rest.object.relaygroups.CreateRelayGroupResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.DescribeRelayGroupResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.ListAvailableUpdateSourcesResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.ListRelayGroupHostsResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.ListRelayGroupsResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.ModifyRelayGroupRequest;
import com.pelsavio.ds.platform.rest.object.relaygroups.ModifyRelayGroupResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.RelayGroup;
import com.pelsavio.ds.platform.rest.object.relaygroups.UpdateSource;
import com.pelsavio.ds.platform.rest.object.relays.Relay;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every endpoint calls authenticate first and takes its error texts from the CNS resource bundle.
 * Bad input, missing rights and missing rows raise the JAX-RS BadRequest, Forbidden and NotFound
 * exceptions. The write paths rethrow database failures as a new SQLException that carries a
 * localized fallback message and keeps the original as its cause.
 */
public class RelayGroupAPI extends AuthorizedAPI implements IRelayGroupAPI {
    private static final Log log = LogFactory.getLog(RelayGroupAPI.class);

    /**
     * Relay group ID for the unassigned group. That group has no RelayList row, so methods turn
     * this ID into a null RelayList or an IS NULL test on RelayListID instead of a primary-key
     * lookup.
     */
    private static final int DEFAULT_RELAY_GROUP_ID = 0;
    /**
     * Update source ID meaning no parent relay list. It is stored as a null ParentListID and
     * reported back as 0, so a group fed from the primary source travels through requests and
     * responses as 0.
     */
    private static final int PRIMARY_SECURITY_UPDATE_SOURCE_ID = 0;

    /**
     * Maps API sortBy values to RelayList columns. The null key makes Name the sort column when
     * the caller gives no sortBy.
     */
    private static SortBys relayGroupSortBys = new SortBys();
    static {
        relayGroupSortBys.put(null, "Name");
        relayGroupSortBys.put("name", "Name");
    }

    /**
     * The same mapping for the host listing: both a missing sortBy and "name" sort on Hostname.
     */
    private static SortBys relayGroupHostSortBys = new SortBys();
    static {
        relayGroupHostSortBys.put(null, "Hostname");
        relayGroupHostSortBys.put("name", "Hostname");
    }

    @Override
    public ListRelayGroupsResponse listRelayGroups(String sessionID, Boolean expanded, Integer maxItems, String sortBy, Boolean ascending, Integer offset, Boolean background) throws Exception {
        // Only this endpoint passes the background flag to authenticate; the others use the
        // single-argument form.
        UserContext context = authenticate(sessionID, background);
        java.util.List<RelayList> relayGroups = new java.util.ArrayList<RelayList>();
        Boolean hasMore = Boolean.FALSE;

        String sortByForDatabase = relayGroupSortBys.convertToDatabaseColumn(context, sortBy);

        try (TNConnection connection = context.beginConnection()) {
            // The unassigned group is shown as a virtual first row at position 0 that the database
            // never returns, so database paging is shifted by one against the requested offset.
            final Criteria criteria = cappedPagingCriteria(RelayList.getSchemaTableStatic().get(sortByForDatabase), offset, maxItems, ascending, context);
            final int limit = criteria.getLimit();

            // For a later page, one row beyond the limit is fetched to detect more results. The
            // database offset is one less than the criteria's offset, because position 0 belongs
            // to the virtual group. Example: a limit of 10 and offset 10 read database offset 9
            // with up to 11 rows, which fill list positions 10 to 20.
            if (offset != null && offset.intValue() != 0) {
                criteria.setLimitAndOffset(limit + 1, criteria.getOffset() - 1);
                relayGroups = RelayListPeer.doSelect(criteria, connection);
            } else {
                // On the first page the limit is left unchanged and a null is put in front for the
                // unassigned group. A full database page plus that entry makes limit + 1 items,
                // which the trim below turns into hasMore.
                relayGroups = RelayListPeer.doSelect(criteria, connection);
                relayGroups.add(0, null); // add the default relay list
            }

            // Drops the extra look-ahead item, and its presence alone sets hasMore. Example: a
            // limit of 10 with 11 items keeps 10 and reports more.
            if (relayGroups.size() > limit) {
                relayGroups.remove(relayGroups.size() - 1);
                hasMore = Boolean.TRUE;
            }
            
            // A null expanded counts as false, so by default the plain form is returned, without
            // relay members.
            if (expanded == null || !expanded) {
                return new ListRelayGroupsResponse().withHasMore(hasMore)
                        .withRelayGroups(relayGroups.stream()
                                .map(relayGroup -> convertRelayGroup(relayGroup, connection))
                                .collect(Collectors.toList()));
            } else {
                java.util.List<RelayGroup> convertedRelayGroups = new java.util.ArrayList<RelayGroup>();
                // exportT0RelayList is read from the T0 settings and importT0RelayList from the
                // caller's tenant. Both are loaded once here and passed to every expansion instead
                // of being read per group.
                boolean exportList = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
                boolean importList = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList, context);
                
                // The null entry for the unassigned group is expanded as well;
                // getExpandedRelayGroup builds its relays from IS NULL filters.
                for (RelayList relayGroup : relayGroups) {
                    convertedRelayGroups.add(getExpandedRelayGroup(relayGroup, exportList, importList, connection));
                }
                
                return new ListRelayGroupsResponse().withRelayGroups(convertedRelayGroups).withHasMore(hasMore);
                
            }
        }
    }

    @Override
    public DescribeRelayGroupResponse describeRelayGroup(String sessionID, final int relayGroupID, final Boolean expanded) throws Exception {
        UserContext context = authenticate(sessionID);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);

        try (TNConnection connection = context.beginConnection()) {
            RelayList relayGroup;
            try {
                // ID 0 skips the lookup and becomes null, which the converters turn into the
                // unassigned group. Any other ID without a row raises ObjectNotFoundSQLException,
                // which is answered as 404.
                relayGroup = (relayGroupID == DEFAULT_RELAY_GROUP_ID) ? null : RelayListPeer.retrieveByPK(Integer.valueOf(relayGroupID), connection);
            } catch (ObjectNotFoundSQLException objNotFoundEx) {
                throw new NotFoundException(rm.getString("error.rest.relayList.notFound"));
            }

            if (expanded == null || !expanded) {
                return new DescribeRelayGroupResponse()
                        .withRelayGroup(convertRelayGroup(relayGroup, connection));            
            } else {
                // The same pair of settings as in listRelayGroups; they decide whether the
                // unassigned group of an importing tenant is shown in its imported form.
                boolean exportList = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
                boolean importList = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList, context);
                return new DescribeRelayGroupResponse()
                        .withRelayGroup(getExpandedRelayGroup(relayGroup, exportList, importList, connection));            
                }
        }
    }

    @Override
    public ListAvailableUpdateSourcesResponse listAvailableUpdateSources(String sessionID, final int relayGroupID, final Integer maxItems) throws Exception {
        UserContext context = authenticate(sessionID);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);

        try (TNConnection connection = context.beginConnection()) {
            RelayList relayGroup;
            java.util.List<RelayList> availableUpdateSources;
            // The unassigned group can only draw from the primary source. It gets no relay-list
            // candidates, so the response holds just the primary entry added below.
            if (relayGroupID == DEFAULT_RELAY_GROUP_ID) {
                availableUpdateSources = new java.util.ArrayList<RelayList>();
            } else {
                try {
                    relayGroup = RelayListPeer.retrieveByPK(relayGroupID, connection);
                } catch (ObjectNotFoundSQLException objNotFoundEx) {
                    throw new NotFoundException(rm.getString("error.rest.relayList.notFound"));
                }
                // This query gives the page that is returned: the other groups ordered by name and
                // capped at the allowed row count. The descendant filter below can leave fewer
                // than the cap.
                final Criteria criteria = new Criteria();
                criteria.setOrderBy(new OrderBy().add("Name", Types.VARCHAR, true));
                criteria.setMaxRows(getMaxDatabaseRows(context, maxItems));
                // Leaving out the group itself keeps a group from naming itself as its own update
                // source.
                criteria.setWhere(new Where("RelayListID", Where.NOT_EQUAL, Types.INTEGER, relayGroup.getRelayListID()));

                availableUpdateSources = RelayListPeer.doSelect(criteria, connection);
                // Descendants are found among all other groups, so a chain through a group beyond
                // the row cap is still followed.
                final Criteria allGroupsCriteria = new Criteria();
                allGroupsCriteria.setWhere(new Where("RelayListID", Where.NOT_EQUAL, Types.INTEGER, relayGroup.getRelayListID()));
                java.util.List<RelayList> allGroups = RelayListPeer.doSelect(allGroupsCriteria, connection);
                // Removes every group whose parent chain leads back to this one, because choosing
                // any of them as the source would form a loop.
                excludeDescendants(allGroups, relayGroup.getRelayListID());
                final java.util.List<Integer> allowedIDs = allGroups.stream()
                        .map(group -> group.getRelayListID())
                        .collect(Collectors.toList());
                // Keeps only the capped candidates that survived the descendant filter, so the
                // name order and row cap of the first query still hold. Example: for group 1 with
                // child 2 and grandchild 3, group 3 is dropped even when 2 falls beyond the cap
                // and 3 does not.
                availableUpdateSources.removeIf(source -> !allowedIDs.contains(source.getRelayListID()));
            }
            
            // create list of available update sources, starting with the default.
            final java.util.List<UpdateSource> convertedAvailableUpdateSource = new java.util.ArrayList<UpdateSource>();
            // The primary source always comes first, with ID 0 and a localized label, for every
            // group including the unassigned one.
            convertedAvailableUpdateSource.add(new UpdateSource().withID(Integer.valueOf(PRIMARY_SECURITY_UPDATE_SOURCE_ID)).withName(rm.getString("relayListProperties.updateSrc")));
            convertedAvailableUpdateSource.addAll(availableUpdateSources.stream()
                    .map(availableUpdateSource -> new UpdateSource().withID(availableUpdateSource.getRelayListID()).withName(availableUpdateSource.getRelayListName()))
                    .collect(Collectors.toList()));
            
            return new ListAvailableUpdateSourcesResponse().withAvailableUpdateSources(convertedAvailableUpdateSource);
        }
    }

    @Override
    public ListRelayGroupHostsResponse listRelayGroupHosts(String sessionID, int relayGroupID, Integer maxItems, String sortBy, Boolean ascending, Integer offset) throws Exception {
        UserContext context = authenticate(sessionID);
        java.util.List<Host> hosts = null;
        java.util.List<HostTransport> hostTransports = new java.util.ArrayList<HostTransport>();
        Boolean hasMore = Boolean.FALSE;

        String sortByForDatabase = relayGroupHostSortBys.convertToDatabaseColumn(context, sortBy);
        // A missing offset becomes 0 so the paging criteria always get a number. Unlike
        // listRelayGroups, no virtual row is counted here.
        offset = offset == null ? Integer.valueOf(0) : offset;

        try (TNConnection connection = context.beginConnection()) {
            Integer[] allowedVirtualTypes = new Integer[] { Host.VIRTUAL_TYPE_NONE, Host.VIRTUAL_TYPE_VM, Host.VIRTUAL_TYPE_DSVA };

            // Only checks that the group exists. ID 0 has no row to check, and the query below
            // uses IS NULL for it instead.
            if (relayGroupID != DEFAULT_RELAY_GROUP_ID) {
                try {
                    RelayListPeer.retrieveByPK(relayGroupID, connection);
                } catch (ObjectNotFoundSQLException objNotFoundEx) {
                    ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
                    throw new NotFoundException(rm.getString("error.rest.relayList.notFound"));
                }
            }

            final Criteria criteria = cappedPagingCriteria(Host.getSchemaTableStatic().get(sortByForDatabase), offset, maxItems, ascending, context);
            final int limit = criteria.getLimit();
            // Asks for one row beyond the page so the trim below can tell whether more hosts
            // exist. The offset is kept as computed.
            criteria.setLimitAndOffset(limit + 1, criteria.getOffset());

            // Members are matched on the host's own RelayListID, so this lists the agents assigned
            // to the group, not the relays that serve it.
            if (relayGroupID == DEFAULT_RELAY_GROUP_ID) {
                criteria.and(new Where("RelayListID", Where.Operator.IS_NULL));
            } else {
                criteria.and(new Where("RelayListID", Integer.valueOf(relayGroupID)));
            }
            // Only plain agents of the three listed virtual types count as members.
            // getRelayGroupHostCount applies the same filters, so its count covers the same hosts
            // this listing pages through.
            criteria.and(new Where("AgentType", Integer.valueOf(Host.AGENTTYPE_AGENT)));
            criteria.and(new Where("VirtualType", Where.Operator.IN, Types.INTEGER, allowedVirtualTypes));

            // Now where clause has been set up. Make sure logged in user has access to this host and, if so,
            // return a list of hosts using the criteria we've just created
            criteria.and(Security.getWhereForViewableHosts(context));
            // The security filter was ANDed on last. The WithHidden select pairs with the
            // doCountWithHidden call in getRelayGroupHostCount.
            hosts = HostPeer.doSelectWithHidden(criteria, connection);

            // Drops the look-ahead row. Example: with a limit of 25, up to 26 hosts are fetched;
            // if 26 come back, 25 are returned with hasMore true.
            if (hosts.size() > limit) {
                hosts.remove(hosts.size() - 1);
                hasMore = Boolean.TRUE;
            }

            // Summary fields must be loaded before conversion. convertRelayGroupHost reads the
            // display platform from the host summary and leaves the platform unset when the
            // summary is null.
            HostPeer.populateSummaryFields(hosts, null, null, null, null, null, null, null, null, connection, 1);
            hostTransports.addAll(hosts.stream()
                    .map(host -> RelayGroupAPI.convertRelayGroupHost(host))
                    .collect(Collectors.toList()));

            return new ListRelayGroupHostsResponse()
                    .withRelayGroupHosts(hostTransports)
                    .withHasMore(hasMore);
        }
    }

    @Override
    public ModifyRelayGroupResponse modifyRelayGroup(String sessionID, int relayGroupID, ModifyRelayGroupRequest modifyRelayGroupRequest) throws Exception {
        UserContext context = authenticate(sessionID);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);

        // A body without a relayGroup is rejected before any rights check or database work.
        if (modifyRelayGroupRequest == null || modifyRelayGroupRequest.getRelayGroup() == null) {
            throw new BadRequestException(rm.getString("error.restAPI.invalidArguments"));
        }

        boolean requireUpdateHost = false;
        boolean requireUpdateHostPatternFilterChange = false;
        RelayList sourceRelayList = null;
        RelayGroup targetRelayGroup = modifyRelayGroupRequest.getRelayGroup();

        // The unassigned group has no stored attributes, so changes to name, update source, proxy
        // or pattern flag are refused. A request that carries only relays or a description passes
        // and can still enable relays into it. This check comes before the rights check, so it
        // answers with its own 403 message even to users who lack RELAY_LIST_UPDATE.
        if (relayGroupID == DEFAULT_RELAY_GROUP_ID && isRelayGroupAttributeModified(targetRelayGroup)) {
            throw new ForbiddenException(rm.getString("error.iau.modifyUnassignRelayGroup"));
        }
        
        if (!canModifyRelayGroup(context)) {
            throw new ForbiddenException(rm.getString("error.restAPI.forbidden"));
        }

        // Each listed relay goes through enableRelay on its own connection, outside the
        // transaction opened below. The first relay that fails stops the loop with its error.
        if (targetRelayGroup.getRelays() != null) {
            for (Relay relay : targetRelayGroup.getRelays()) {
                enableRelay(context, relayGroupID, relay.getID());
            }
        }
 
        try (TNTransaction transaction = context.beginTransaction()) {
            // Nothing is stored for the unassigned group, so the response is the synthesized
            // default group, and commit is never called on this transaction.
            if (relayGroupID == DEFAULT_RELAY_GROUP_ID) {
                return new ModifyRelayGroupResponse().withRelayGroup(getDefaultRelayGroup(transaction));
            }
            
            sourceRelayList = RelayListPeer.retrieveByPK(relayGroupID, transaction);
            
            // A rename that changes only letter case skips the clash check. The count query
            // compares names case-insensitively and would find the group itself. Example: renaming
            // "Lab" to "LAB" goes straight to the setter. A name equal to the localized unassigned
            // label is refused inside isRelayListNameExisted.
            if (targetRelayGroup.getName() != null && !targetRelayGroup.getName().equals(sourceRelayList.getName())) {
                if (sourceRelayList.getName().compareToIgnoreCase(targetRelayGroup.getName()) != 0 && isRelayListNameExisted(targetRelayGroup.getName(), transaction)) {
                    throw new BadRequestException(rm.getString("error.relayListNameInUse"));
                }
                sourceRelayList.setRelayListName(targetRelayGroup.getName());
            }
            
            // The current source is compared as an ID, with a null parent counted as 0. Sending
            // the unchanged source, including 0 for a group without a parent, changes nothing and
            // triggers no host updates.
            if (targetRelayGroup.getUpdateSourceID() != null && !targetRelayGroup.getUpdateSourceID().equals((sourceRelayList.getParentListID() == null) ? Integer.valueOf(PRIMARY_SECURITY_UPDATE_SOURCE_ID) : sourceRelayList.getParentListID())) {
                // Negative IDs are refused, and 0 clears the parent. Any positive ID must name
                // another group that is not a descendant of this one.
                if (targetRelayGroup.getUpdateSourceID().intValue() < 0) {
                    throw new BadRequestException(rm.getString("error.rest.relay.invalidUpdateSource"));
                } else if (targetRelayGroup.getUpdateSourceID().intValue() == PRIMARY_SECURITY_UPDATE_SOURCE_ID) {
                    sourceRelayList.setParentListID(null);
                } else {
                    final Criteria criteria = new Criteria();
                    // The candidates are all other groups, with no row cap, so a valid group is
                    // accepted even if the capped listAvailableUpdateSources page would not show
                    // it.
                    criteria.setWhere(new Where("RelayListID", Where.NOT_EQUAL, Types.INTEGER, sourceRelayList.getRelayListID()));
                    java.util.List<RelayList> availableUpdateSources = RelayListPeer.doSelect(criteria, transaction);
                    
                    // Exclude availableUpdateSources that are descendants of sourceRelayList.
                    // Include sourceRelayList's parent.
                    excludeDescendants(availableUpdateSources, sourceRelayList.getRelayListID());
                    
                    java.util.List<Integer> availableUpdateSourceIDs = availableUpdateSources.stream()
                            .map(updateSouece -> updateSouece.getRelayListID())
                            .collect(Collectors.toList());
                    
                    // A group that does not exist, the group itself and its descendants all fail
                    // this test with the same invalid-update-source error.
                    if (!availableUpdateSourceIDs.contains(targetRelayGroup.getUpdateSourceID())) {
                        throw new BadRequestException(rm.getString("error.rest.relay.invalidUpdateSource"));
                    } else {
                        sourceRelayList.setParentListID(targetRelayGroup.getUpdateSourceID());
                    }
                }
                // Every accepted source change marks the group's activated agents for an update
                // after saving.
                requireUpdateHost = true;
            }
            
            // isValidProxyId accepts 0 and -1 without a lookup, and any other value must match a
            // Proxy row. A proxy change also makes the member agents update.
            if (targetRelayGroup.getUpdateSourceProxyID() != null && !targetRelayGroup.getUpdateSourceProxyID().equals(sourceRelayList.getIAUProxyID())) {
                if (!isValidProxyId(targetRelayGroup.getUpdateSourceProxyID(), transaction)) {
                    throw new BadRequestException(rm.getString("error.invalidProxyNotFound"));
                }
                sourceRelayList.setIAUProxyID(targetRelayGroup.getUpdateSourceProxyID());
                requireUpdateHost = true;
            }

            // A change to the pattern flag needs two passes. The flag is pushed as a host setting
            // to the relays serving this group, and the group's agents are marked for update as
            // for the other changes.
            if (targetRelayGroup.getOnlyUpdatePatterns() != null && targetRelayGroup.getOnlyUpdatePatterns().booleanValue() != sourceRelayList.getPatternsOnlyUpdates()) {
                sourceRelayList.setPatternsOnlyUpdates(targetRelayGroup.getOnlyUpdatePatterns());
                requireUpdateHostPatternFilterChange = true;
                requireUpdateHost = true;
            }

            // A description change alone never triggers host updates.
            if (targetRelayGroup.getDescription() != null && !targetRelayGroup.getDescription().equals(sourceRelayList.getDescription())) {
                sourceRelayList.setDescription(targetRelayGroup.getDescription());
            }

            // The row is validated, saved and audited in the same transaction as the host changes
            // that follow, so they all commit together.
            sourceRelayList.validate();
            sourceRelayList.save(transaction);
            sourceRelayList.auditUpdated(transaction);
            
            if (requireUpdateHostPatternFilterChange) {
                Criteria memberCrit = new Criteria();
                // Selects the hosts whose relayinfos row says they currently serve this group. The
                // loop then writes the pattern flag as a setting on each host and marks that host
                // for update.
                Select hostIDs = (sourceRelayList.getRelayListID() == null) ? Select.SelectHelper.create("relayinfos", "HostID", new Where("CurrentRelayListID", Where.Operator.IS_NULL))
                        : Select.SelectHelper.create("relayinfos", "HostID", new Where("CurrentRelayListID", sourceRelayList.getRelayListID()));
                memberCrit.setWhere(new Where("hosts", "HostID", Where.IN, hostIDs));
                java.util.List<LightHost> memberRelays = LightHostPeer.doSelectNoHidden(memberCrit, transaction);

                for (Iterator<LightHost> it = memberRelays.iterator(); it.hasNext();) {
                    LightHost member = it.next();
                    Settings.saveHostSetting(SystemSettingEditable.onlyUpdatePatterns, member.getHostID(), sourceRelayList.getPatternsOnlyUpdates(), null, transaction);
                    HostPeer.requireUpdateOnHost(member.getHostID(), transaction);
                }
            }

            // Marks the activated agents assigned to the group for an update and pokes the HOST
            // job scheduler for this tenant so the work gets picked up.
            if (requireUpdateHost) {
                Where whereAssignedRelayActivatedAgent = (sourceRelayList.getRelayListID() == null) ? new Where("RelayListID", Where.Operator.IS_NULL) : new Where("RelayListID", sourceRelayList.getRelayListID());
                whereAssignedRelayActivatedAgent = whereAssignedRelayActivatedAgent.and(Host.generateAgentActivatedWhere());
                HostPeer.requireUpdateCustomWhere(whereAssignedRelayActivatedAgent, transaction);
                Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
            }

            // The response is built inside the open transaction so it shows the saved values, and
            // only then is the work committed. If anything above throws, commit is never reached.
            RelayGroup convertedRelayGroup = convertRelayGroup(sourceRelayList, transaction);
            context.commit(transaction);

            return new ModifyRelayGroupResponse().withRelayGroup(convertedRelayGroup);
        } catch (ObjectNotFoundSQLException objNotFoundEx) {
            throw new NotFoundException(rm.getString("error.rest.relayList.notFound"));
        } catch (SQLException sqlEx) {
            // Any other database failure is rethrown with the localized generic update message,
            // keeping the original as the cause.
            String defaultError = PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(context.getLocale());
            SQLException retExp = new SQLException(defaultError, sqlEx);
            throw retExp;
        }
    }
    
    /**
     * Checks one host and starts turning it into a relay for the given group, then records the
     * pending move in the host's RelayInfo row. The checks run in this order: the group exists, no
     * relay is being added to the imported unassigned group, the host exists, no relay operation
     * is under way, the host is not already a relay, and the host can be converted.
     */
    private void enableRelay(Context context, int relayGroupID, Integer hostID) throws Exception {
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        try (TNConnection connection = context.beginConnection()) {
            if (relayGroupID != DEFAULT_RELAY_GROUP_ID) {
                try {
                    RelayListPeer.retrieveByPK(relayGroupID, connection);
                } catch (ObjectNotFoundSQLException objNotFoundEx) {
                    throw new NotFoundException(rm.getString("error.rest.relayList.notFound"));
                }
            }

            boolean exportList = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
            boolean importList = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList, context);
            // A non-T0 tenant that imports T0's exported list shows T0's relays as its unassigned
            // group, so it cannot put its own relays there. T0 itself and tenants that do not
            // import can.
            if (relayGroupID == DEFAULT_RELAY_GROUP_ID && !context.isT0() && exportList && importList) {
                throw new BadRequestException(rm.getString("relay.error.addRelayIntoPrimaryTenantRelayGroup"));
            }
            
            Host host;
            try {
                // Any SQLException from the lookup, not only a missing row, is answered as 404
                // host not found.
                host = HostPeer.retrieveByPK(hostID, connection);
            } catch (SQLException sqlEx) {
                throw new NotFoundException(rm.getString("error.restAPI.hostObjectNotFound"));
            }

            // Refuses a second conversion while one is already under way for this host.
            boolean isRelayOperationInProgress = RelayInfo.isRelayOperationInProgress(host.getHostID(), connection);
            if (isRelayOperationInProgress) {
                throw new BadRequestException(rm.getString("relay.error.relayOperationIsAlreayInProgress"));
            }
            
            if (host.isRelayServer()) {
                throw new BadRequestException(rm.getString("relay.error.isAlreadyRelay"));
            } else if (!host.canConvertToRelay(context)) {
                throw new BadRequestException(rm.getString("error.unableToEnableRelay"));
            }
            HostConvertToRelayCommand command = new HostConvertToRelayCommand(host, context);
            // The conversion command runs before the RelayInfo row is written; if the command
            // throws, no RelayInfo row is changed.
            command.execute();

            Criteria criteria = new Criteria(new Where("HostID", host.getHostID()));            
            // Reuses the first existing RelayInfo row for the host, or creates one, so a repeated
            // conversion updates that row instead of adding another.
            java.util.List<RelayInfo> relayInfos = RelayInfoPeer.doSelectAll(criteria, connection);
            RelayInfo relayInfo = (relayInfos != null && !relayInfos.isEmpty()) ? relayInfos.get(0) : new RelayInfo();            
            relayInfo.setHostID(host.getHostID());
            // Current is the group the host object held when it was loaded. Target is the
            // requested group, with null for the unassigned group, which matches the IS NULL test
            // in getInProgressWithInGroupWhere.
            relayInfo.setCurrentRelayListID(host.getRelayListID());
            relayInfo.setTargetRelayListID((relayGroupID == DEFAULT_RELAY_GROUP_ID) ? null : Integer.valueOf(relayGroupID));
            relayInfo.setProgressStatus((short) 1);
            relayInfo.save(connection);
        }
    }
    
    /**
     * Only agent state code 501 counts as offline. Every other code, including codes not named
     * here, counts as online.
     */
    private static boolean isRelayOnline(Host host) {
        boolean isRelayOnline = true;
        if (host.getAgentStateCode() == 501) {
            isRelayOnline = false;
        }
        return isRelayOnline;
    }
    
    /**
     * A group without a parent reports the localized primary-source label. Otherwise it reports
     * the parent's name, or null if the lookup returns null.
     */
    private static String getRelayGroupUpdateSourceName(RelayList relayGroup, TNSession session) throws SQLException {
        if (relayGroup.getParentListID() == null) {
            return ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS).getString("relayListProperties.updateSrc");
        }

        RelayList relayList = RelayListPeer.retrieveByPK(relayGroup.getParentListID(), session);
        if (relayList == null) {
             return null;
        }
        return relayList.getRelayListName();
    }

    private static String getRelayGroupUpdateSourceProxyName(RelayList relayGroup, TNSession session) throws SQLException {
        
        // Maps the stored proxy ID to a name. Null and negative IDs other than -1 give null, 0
        // gives the default-proxy label, -1 gives the localized none label, and a positive ID
        // gives that proxy's own name.
        if (relayGroup.getIAUProxyID() == null) {
            return null;
        }
        
        if (relayGroup.getIAUProxyID().intValue() == 0) {
            return getUpdateSourceProxyDefaultName(session, relayGroup.getRelayListID());
        } else if (relayGroup.getIAUProxyID().intValue() == -1) {
            return PlatformResources.NONE.getString(session);
        }
        
        if (relayGroup.getIAUProxyID().intValue() > 0) {
            Proxy proxy = ProxyPeer.retrieveByPK(relayGroup.getIAUProxyID(), session);
            if (proxy != null) {
                return proxy.getName();
            }
        }
        
        return null;
    }
    
    /**
     * Builds the label shown for proxy ID 0. For the unassigned group of a non-T0 tenant, with
     * both the export and import settings on, it is the imported label. In every other case it is
     * the agent update proxy's name, or none, formatted into the default-proxy text.
     */
    private static String getUpdateSourceProxyDefaultName(TNSession session, final Integer relayGroupId) throws SQLException {
        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS);
        boolean exportList = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
        boolean importList = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList, session.getContext());
        
        // A null or 0 ID counts as the unassigned group.
        final boolean isDefaultRelayGroup = relayGroupId == null || relayGroupId.intValue() == 0;
        final boolean isTn = !session.getContext().isT0();
        String proxyDefaultName = "";
        
        if (isDefaultRelayGroup && isTn && exportList && importList) {
            proxyDefaultName = rm.getString("relayListProperties.proxy.imported");
        } else {
            final Integer agentUpdateProxyID = ProxyPeer.getAgentUpdateProxyID(session);
            if (agentUpdateProxyID == null) {
                proxyDefaultName = PlatformResources.NONE.getString(session);
            } else {
                final Proxy agentUpdateProxy = ProxyPeer.retrieveByPK(agentUpdateProxyID, session);
                proxyDefaultName = agentUpdateProxy.getName();
            }
            proxyDefaultName = rm.format("relayListProperties.proxy.default", new Object[]{proxyDefaultName});
        }
        return proxyDefaultName;
    }
    
    /**
     * Returns the activated relay hosts assigned to the group by RelayListID. A null group selects
     * relays with no RelayListID.
     */
    private static java.util.List<Host> getRelayGroupRelays(RelayList relayGroup, TNSession session) throws SQLException {
        Criteria criteria = new Criteria(Host.generateAgentActivatedWhere());
        criteria.and(new Where("AgentType", Integer.valueOf(Host.AGENTTYPE_RELAY)));
        
        if (relayGroup == null) {
            criteria.and(new Where("RelayListID", Where.IS_NULL));
        } else {
            criteria.and(new Where("RelayListID", relayGroup.getRelayListID()));
        }
        
        return HostPeer.doSelectNoHiddenNoExtensions(criteria, session);
    }
    
    /**
     * Derives a traffic-light status from the group's activated relays: GREY when there are none,
     * GREEN when all are online, ORANGE when some are, RED when none are. Example: three relays
     * with two online give ORANGE.
     */
    private static RelayGroup.RelayGroupStatus getRelayGroupStatus(RelayList relayGroup, TNSession session) throws SQLException {
        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS);
        java.util.List<Host> hosts = getRelayGroupRelays(relayGroup, session);
        int onlineRelayCount = 0;
        
        for (Host host : hosts) {
            if (isRelayOnline(host)) {
                ++onlineRelayCount;
            }
        }
        
        RelayGroup.RelayGroupStatus relayGroupStatus = new RelayGroup.RelayGroupStatus();
        if (hosts.isEmpty()) {
            relayGroupStatus.withStatus(RelayGroup.Status.GREY)
                    .withValue(rm.getString("relayList.rest.status.grey"));
        } else if (onlineRelayCount == hosts.size()) {
            relayGroupStatus.withStatus(RelayGroup.Status.GREEN)
                    .withValue(rm.getString("relayList.rest.status.green"));
        } else if (onlineRelayCount > 0) {
            relayGroupStatus.withStatus(RelayGroup.Status.ORANGE)
                    .withValue(rm.getString("relayList.rest.status.orange"));
        } else {
            relayGroupStatus.withStatus(RelayGroup.Status.RED)
                    .withValue(rm.getString("relayList.rest.status.red"));
        }       
        
        return relayGroupStatus;
    }
    
    /**
     * Counts the viewable agent hosts assigned to the group, not its relays, using the same
     * filters as listRelayGroupHosts. A null group means the unassigned group.
     */
    private static Integer getRelayGroupHostCount(RelayList relayGroup, TNSession session) throws SQLException {
        Integer[] allowedVirtualTypes = new Integer[] { Host.VIRTUAL_TYPE_NONE, Host.VIRTUAL_TYPE_VM, Host.VIRTUAL_TYPE_DSVA };
        final Criteria criteria = new Criteria();
        
        if (relayGroup == null) {
            criteria.setWhere(new Where("RelayListID", Where.Operator.IS_NULL));
        } else {
            criteria.setWhere(new Where("RelayListID", relayGroup.getRelayListID()));
        }
        criteria.and(new Where("AgentType", Integer.valueOf(Host.AGENTTYPE_AGENT)));
        criteria.and(new Where("VirtualType", Where.Operator.IN, Types.INTEGER, allowedVirtualTypes));
        
        // Now where clause has been set up. Make sure logged in user has access to this host and, if so,
        // return a list of hosts using the criteria we've just created            
        criteria.and(Security.getWhereForViewableHosts(session.getContext()));
        return HostPeer.doCountWithHidden(criteria, session);
    }    

    @Override
    public CreateRelayGroupResponse createRelayGroup(String sessionID, CreateRelayGroupRequest createRelayGroupRequest) throws Exception {
        UserContext context = authenticate(sessionID);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        
        RelayGroup relayGroup = null;
        RelayList relayList = new RelayList();
        
        // The null check comes before the rights check, so a missing body answers 400 even to a
        // user without RELAY_LIST_CREATE.
        if (createRelayGroupRequest == null) {
            throw new BadRequestException(rm.getString("error.restAPI.invalidArguments"));
        } else if (!canCreateRelayGroup(context)) {
            throw new ForbiddenException(rm.getString("error.restAPI.forbidden"));
        }
        
        // The name and proxy checks run on their own connection, which is closed before the save
        // transaction opens.
        if (createRelayGroupRequest.getRelayGroup() != null) {
            try (TNConnection conneciton = context.beginConnection()) {
                // isRelayListNameExisted itself throws 400 when the name equals the localized
                // unassigned label. A null name passes this check.
                if (isRelayListNameExisted(createRelayGroupRequest.getRelayGroup().getName(), conneciton)) {
                    throw new BadRequestException(rm.getString("error.relayListNameInUse"));
                } else if (createRelayGroupRequest.getRelayGroup().getUpdateSourceProxyID() != null &&
                           !isValidProxyId(createRelayGroupRequest.getRelayGroup().getUpdateSourceProxyID(), conneciton)) {
                    throw new BadRequestException(rm.getString("error.invalidProxyNotFound"));
                }
            } catch (SQLException sqlEx) {
                String defaultError = PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(context.getLocale());
                SQLException retExp = new SQLException(defaultError, sqlEx);
                throw retExp;
            }
        }

        // Without a group in the body, the new group gets a unique form of the localized default
        // name and default values: empty description, proxy 0, pattern filter off and the primary
        // source.
        if (createRelayGroupRequest.getRelayGroup() == null) {
            String defaultName = rm.getString("relayListProperties.new.name");
            try (TNConnection connection = context.beginConnection()) {
                defaultName = RelayListPeer.getUniqueName(defaultName, connection);

            } catch (SQLException sqlEx) {
                throw new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(context.getLocale()), sqlEx);
            }

            relayList.setRelayListName(defaultName);
            relayList.setDescription("");
            relayList.setIAUProxyID(0);
            relayList.setPatternsOnlyUpdates(false);
            relayList.setParentListID(null);
        } else {
            relayGroup = createRelayGroupRequest.getRelayGroup();

            relayList.setRelayListName(relayGroup.getName());
            // A missing description falls back to an empty string and a missing proxy to 0. An
            // update source of 0 or null is stored as a null parent, so the group draws from the
            // primary source.
            relayList.setDescription(relayGroup.getDescription() == null ? "" : relayGroup.getDescription());
            relayList.setIAUProxyID((relayGroup.getUpdateSourceProxyID() == null) ? Integer.valueOf(0) : relayGroup.getUpdateSourceProxyID());
            relayList.setPatternsOnlyUpdates(relayGroup.getOnlyUpdatePatterns());
            relayList.setParentListID(Integer.valueOf(PRIMARY_SECURITY_UPDATE_SOURCE_ID).equals(relayGroup.getUpdateSourceID()) ? null : relayGroup.getUpdateSourceID());
        }
        // Validation runs before the transaction opens, so an invalid group starts no database
        // write.
        relayList.validate();
        // The save and the creation audit commit together or not at all.
        try (TNTransaction transaction = context.beginTransaction()) {
            relayList.save(transaction);
            relayList.auditCreated(transaction);
            context.commit(transaction);
        } catch (SQLException sqlEx) {
            throw new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(context.getLocale()), sqlEx);
        }
        
        // The response is built on a new connection after commit, so status and host count are
        // read from the stored data.
        try (TNConnection connection = context.beginConnection()) {
            relayGroup = convertRelayGroup(relayList, connection);
        }

        return new CreateRelayGroupResponse().withRelayGroup(relayGroup);
    }

    @Override
    public void deleteRelayGroup(String sessionID, int relayGroupID) throws Exception {
        UserContext context = authenticate(sessionID);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        
        // The unassigned relay group cannot be deleted.
        if (relayGroupID == DEFAULT_RELAY_GROUP_ID) {
            throw new BadRequestException(rm.getString("error.iau.deleteUnassignRelayGroup"));
        }

        if (!canDeleteRelayGroup(context)) {
            throw new ForbiddenException(rm.getString("error.restAPI.forbidden"));
        }

        RelayList targetRelayList = null;
        try (TNTransaction transaction = context.beginTransaction()) {
            // The audit record is written before the row is deleted, in the same transaction.
            // Commit happens only when a row was found.
            targetRelayList = RelayListPeer.retrieveByPK(new Integer(relayGroupID), transaction);
            if (targetRelayList != null) {
                targetRelayList.auditDeleted(transaction);
                targetRelayList.delete(transaction);
                context.commit(transaction);
            }
        } catch (ObjectNotFoundSQLException sqlEx) {
            throw new NotFoundException(rm.getString("error.rest.relayList.notFound"));
        } catch (SQLException sqlEx) {
            // A constraint violation means other rows still refer to the group, and it is reported
            // with the in-use message. Other failures get the generic delete message.
            if (ExceptionUtilities.isIntegrityConstraintViolation(sqlEx)) {
                throw new SQLException(rm.getString("error.RelayListInUse"), sqlEx);
            } else {
                throw new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(context.getLocale()), sqlEx);
            }
        }
    }
    
    /**
     * Accepts 0 and -1 without a lookup; getRelayGroupUpdateSourceProxyName maps these to the
     * default proxy and to none. Any other ID is valid only if a Proxy row with that ID exists.
     */
    private boolean isValidProxyId(Integer proxyId, TNSession session) throws SQLException {
        if (proxyId != null && (proxyId.intValue() == 0 || proxyId.intValue() == -1)) {
            return true;
        }
        final Criteria criteria = (new Criteria()).where(Proxy.PROXYID.toString(), Where.EQUAL, Types.INTEGER, proxyId);
        if (ProxyPeer.doCount(criteria, session) == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Case-insensitive check for an existing relay group name. The localized unassigned-group name
     * is reserved: instead of returning true, this method throws 400 itself.
     */
    private boolean isRelayListNameExisted(String name, TNSession session) throws SQLException {
        if (name == null) {
            return false;
        }
        
        final String unnassignedRelayListName = ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS).getString("updates.relay.unassignedList");
        if (name.equalsIgnoreCase(unnassignedRelayListName)) {
            throw new BadRequestException(ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS).getString("error.relayListNameInUse"));
        }
        
        final Criteria criteria = new Criteria();
        criteria.where("Name", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, name);
        
        if (RelayListPeer.doCount(criteria, session) > 0) {
            return true;
        }
        
        return false;
    }

    /**
     * Builds the transport for a stored group, and a null group becomes the synthesized default.
     * The four lookups share one try, so an SQL failure in any of them leaves that field and all
     * later ones null, logs a warning and does not fail the request.
     */
    private RelayGroup convertRelayGroup(RelayList relayGroup, TNSession session) {
        if (relayGroup == null) {
            return getDefaultRelayGroup(session);
        }

        String updateSource = null;
        String updateSourceProxy = null;
        RelayGroup.RelayGroupStatus relayGroupStatus = null;
        Integer hostCount = null;

        try {
            updateSource = getRelayGroupUpdateSourceName(relayGroup, session);
            updateSourceProxy = getRelayGroupUpdateSourceProxyName(relayGroup, session);
            relayGroupStatus = getRelayGroupStatus(relayGroup, session);
            hostCount = getRelayGroupHostCount(relayGroup, session);
        } catch (SQLException e) {
            log.warn("Could not retrieve data for relay group with id: " + relayGroup.getRelayListID(), e);
        }

        // A null parent is reported as update source 0 and a null proxy as proxy 0, the same
        // values a request sends for those choices.
        return new RelayGroup()
                .withID(relayGroup.getRelayListID())
                .withName(relayGroup.getRelayListName())
                .withDescription(relayGroup.getDescription())
                .withUpdateSourceID((relayGroup.getParentListID() == null) ? Integer.valueOf(PRIMARY_SECURITY_UPDATE_SOURCE_ID) : relayGroup.getParentListID())
                .withUpdateSourceName(updateSource)
                .withUpdateSourceProxyID((relayGroup.getIAUProxyID() == null) ? Integer.valueOf(0) : relayGroup.getIAUProxyID())
                .withUpdateSourceProxyName(updateSourceProxy)
                .withStatus(relayGroupStatus)
                .withOnlyUpdatePatterns(relayGroup.getPatternsOnlyUpdates())
                .withHostCount(hostCount);
    }

    /**
     * The same conversion with the relay members attached; only getExpandedRelayGroup calls it.
     */
    private RelayGroup convertRelayGroupWithRelays(RelayList relayGroup, java.util.List<Relay> relays, TNSession session) {
        return convertRelayGroup(relayGroup, session).withRelays(relays);
    }
    
    /**
     * Reads the status of T0's unassigned relays through a T0 system connection. An importing
     * tenant's unassigned group shows this status.
     */
    private RelayGroup.RelayGroupStatus getT0RelayGroupStatus() throws SQLException {
        try (TNConnection t0Connection = Tenants.getT0SystemContext().beginConnection()) {
            return getRelayGroupStatus(null, t0Connection);
        }
    }

    /**
     * Synthesizes the unassigned group, which has no row. For a non-T0 tenant that imports T0's
     * list, it carries the imported name and description, T0's relay status and the tenant's own
     * agent count, with no ID, source or proxy fields. Otherwise it has ID 0, the unassigned name,
     * no description, the primary source, proxy 0 and the pattern filter off.
     */
    private RelayGroup getDefaultRelayGroup(TNSession session) {
        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS);
        String name = null;
        String description = null;
        String proxyName = null;
        RelayGroup.RelayGroupStatus relayGroupStatus = null;
        Integer hostCount = null;
        boolean exportList = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
        boolean importList = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList, session.getContext());

        if (!session.getContext().isT0() && exportList && importList) {       
            name = rm.getString("updates.relay.importedList");
            description = rm.getString("updates.relay.importedList.desc");
            // The status comes from T0's relays, while the host count comes from this tenant's
            // unassigned agents.
            try {
                relayGroupStatus = getT0RelayGroupStatus();
                hostCount = getRelayGroupHostCount(null, session);
            } catch (SQLException e) {
                log.warn("Could not retrieve data from the default relay group ", e);
            }
            return new RelayGroup()
                    .withName(name)
                    .withDescription(description)
                    .withStatus(relayGroupStatus)
                    .withHostCount(hostCount);
            
        } else {
            name = rm.getString("updates.relay.unassignedList");
            
            // As in convertRelayGroup, an SQL failure leaves the remaining fields null and is only
            // logged.
            try {
                proxyName = getUpdateSourceProxyDefaultName(session, 0);
                relayGroupStatus = getRelayGroupStatus(null, session);
                hostCount = getRelayGroupHostCount(null, session);
            } catch (SQLException e) {
                log.warn("Could not retrieve data from the default relay group ", e);
            }
            
            return new RelayGroup()
                    .withID(0)
                    .withName(name)
                    .withDescription(description)
                    .withUpdateSourceID(0)
                    .withUpdateSourceName(rm.getString("relayListProperties.updateSrc"))
                    .withUpdateSourceProxyID(0)
                    .withUpdateSourceProxyName(proxyName)
                    .withStatus(relayGroupStatus)
                    .withOnlyUpdatePatterns(Boolean.FALSE)
                    .withHostCount(hostCount);
        }
    }

    /**
     * Converts a host for the group-host listing. If the status lookup throws, the failure is
     * logged and the transport is returned with the fields set so far.
     */
    private static HostTransport convertRelayGroupHost(Host host) {
        HostTransport transport = null;

        try {
            transport = new HostTransport();
            transport.setId(host.getHostID());
            transport.setHostname(host.getHostname());
            if (host.getHostSummary() != null) {
                transport.setPlatform(host.getHostSummary().getDisplayPlatform());
            }
            transport.setHostStatus(HostAPI.getHostStatus(host));
        } catch (SQLException e) {
            log.warn("Could not retrieve data from a host (HostID =  " + host.getHostID() + ")", e);
        }

        return transport;
    }

    private static boolean canCreateRelayGroup(ILimitedContext context) {
        return Security.can(context, Rights.Right.RELAY_LIST_CREATE);
    }
    
    private static boolean canModifyRelayGroup(ILimitedContext context) {
        return Security.can(context, Rights.Right.RELAY_LIST_UPDATE);
    }
    
    private static boolean canDeleteRelayGroup(ILimitedContext context) {
        return Security.can(context, Rights.Right.RELAY_LIST_DELETE);
    }
    
    /**
     * Tells whether the request touches any stored attribute. Description and relays are not
     * checked, so they alone may be sent for the unassigned group.
     */
    private static boolean isRelayGroupAttributeModified(RelayGroup newRelayGroup) {
        return newRelayGroup.getName() != null ||
                newRelayGroup.getUpdateSourceID() != null ||
                newRelayGroup.getUpdateSourceProxyID() != null ||
                newRelayGroup.getOnlyUpdatePatterns() != null;        
    }
    
    /**
     * Removes from relayLists, in place, the direct children of srcRelayListID and then, by
     * recursion, their children, leaving only groups outside that subtree. Each group is removed
     * at most once, so the recursion ends even on looping parent links. Example: with 2 a child of
     * 1, 3 a child of 2 and 4 unrelated, a call for 1 on [2, 3, 4] removes 2, the call for 2
     * removes 3, and [4] remains.
     */
    private void excludeDescendants(java.util.List<RelayList> relayLists, Integer srcRelayListID) {
        java.util.List<Integer> childRelayListIDs = new ArrayList<Integer>();
        
        // Create a list of the child relay list IDs.
        // Remove the child relay lists from the relayLists object
        for (Iterator<RelayList> it = relayLists.iterator(); it.hasNext();) {
            RelayList rl = it.next();
            if (rl.getParentListID() != null && rl.getParentListID().equals(srcRelayListID)) {
                childRelayListIDs.add(rl.getRelayListID());
                it.remove();
            }
        }
        
        // For each child relay list, remove descendants.
        for (Integer srcID : childRelayListIDs) {
            excludeDescendants(relayLists, srcID);
        }
    }
    
    /**
     * Filters on CurrentRelayListID. A null group or null ID selects relays currently in the
     * unassigned group.
     */
    private Where getRelayListRelaysWhere(RelayList relayList) {
        return (relayList == null || relayList.getRelayListID() == null) ?
                new Where("CurrentRelayListID", Where.IS_NULL) :
                    new Where("CurrentRelayListID", relayList.getRelayListID());
    }
    
    /**
     * Matches relays whose pending move targets this group, with null meaning the unassigned
     * group, and that RelayInfo reports as still in progress.
     */
    private Where getInProgressWithInGroupWhere(RelayList relayGroup) {
        Where where = (relayGroup == null || relayGroup.getRelayListID() == null) ?
                new Where("relayinfos", "TargetRelayListID", Where.Operator.IS_NULL) :
                    new Where("relayinfos", "TargetRelayListID", Where.Operator.EQUAL, Types.Type.INTEGER, relayGroup.getRelayListID());
        
        return where.and(RelayInfo.getInProgressRelaysWhere());
    }

    /**
     * Builds the group together with its relay members: hosts still moving into it, plus relays
     * already in it, merged and sorted by name. The imported unassigned group of a non-T0 tenant
     * gets no member list, since its status comes from T0.
     */
    private RelayGroup getExpandedRelayGroup(RelayList relayGroup, boolean exportList, boolean importList, TNSession session) throws SQLException {
        RelayGroup convertedRelayGroup = new RelayGroup();
        if (relayGroup == null && !session.getContext().isT0() && exportList && importList) {
            convertedRelayGroup = convertRelayGroup(relayGroup, session);
        } else {
            Map<Integer, RelayInfo> hostRelayInfoMap = new HashMap<Integer, RelayInfo>();

            Criteria criteria = new Criteria();
            // The inner join limits the hosts to those that have a RelayInfo row, which the
            // filters below read.
            criteria.join(Joins.INNER, RelayInfo.class, "HostID", "hosts", "HostID");
            criteria.setWhere(getInProgressWithInGroupWhere(relayGroup));
            criteria.and(Security.getWhereForViewableHosts(session.getContext()));
            criteria.setOrderBy(new OrderBy("hosts", "Hostname", Types.INTEGER, true));

            java.util.List<Host> hosts = HostPeer.doSelectNoHiddenNoExtensions(criteria, session);
            java.util.List<Integer> hostIDs = hosts.stream().map(host -> host.getHostID()).collect(Collectors.toList());

            Criteria relayInfoCriteria = new Criteria();
            // Loads the RelayInfo rows of the in-progress hosts in one query and indexes them by
            // HostID, so each host is paired with its progress data. A later row for the same host
            // replaces an earlier one.
            relayInfoCriteria.setWhere(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()));

            java.util.List<RelayInfo> relayInfos = RelayInfoPeer.doSelectAll(relayInfoCriteria, session);
            for (RelayInfo relayInfo : relayInfos) {
                hostRelayInfoMap.put(relayInfo.getHostID(), relayInfo);
            }

            java.util.List<Relay> convertedRelays = hosts.stream()
                    .map(host -> RelayAPI.convertInProgressRelay(host, hostRelayInfoMap.get(host.getHostID())))
                    .collect(Collectors.toList());

            // Reuses the same criteria object and swaps in a new filter: valid relays currently in
            // this group.
            criteria.setWhere(RelayInfo.getValidRelaysWhere());
            criteria.and(getRelayListRelaysWhere(relayGroup));
            criteria.and(Security.getWhereForViewableHosts(session.getContext()));

            hosts = HostPeer.doSelectNoHiddenNoExtensions(criteria, session);
            // Summary fields are loaded before convertRelay uses these hosts. The in-progress
            // hosts above are converted from their RelayInfo data instead.
            HostPeer.populateSummaryFields(hosts, null, null, null, null, null, null, null, null, session, 1);

            convertedRelays.addAll(hosts.stream()
                    .map(host -> RelayAPI.convertRelay(host, session))
                    .collect(Collectors.toList()));

            // The two result sets were ordered separately, so the merged list is sorted again by
            // name. Null names come first, and the rest compare case-sensitively through
            // String.compareTo.
            Collections.sort(convertedRelays, (r1, r2) -> {
                if (r1.getName() == null && r2.getName() == null) {
                    return 0;
                } else if (r1.getName() == null) {
                    return -1;
                } else if (r2.getName() == null) {
                    return 1;
                } else {
                    return r1.getName().compareTo(r2.getName());
                }
            });

            convertedRelayGroup = convertRelayGroupWithRelays(relayGroup, convertedRelays, session);
        }
        return convertedRelayGroup;
    }
}
