/*
 * Serves the REST operations on relay hosts: paging through relays, describing one, moving one
 * between relay groups, checking whether it can be disabled and starting that, and clearing a
 * failed-operation record. Each public method authenticates the session first, checks view or
 * modify rights through Security, then opens a connection or transaction from the user context.
 * Host and RelayInfo rows are loaded through the peer classes and turned into Relay objects by
 * convertRelay or convertInProgressRelay. The only shared state is the static logger and the
 * sort-key map. modifyRelay does all its writes in one transaction and pokes the host scheduler
 * only after the commit.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.command.HostRevertRelayCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.RelayInfo;
import com.dranotix.manager.core.db.RelayInfoPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.webservice.util.DSRVersionCheckBanner;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.SortBys;
import com.pelsavio.ds.platform.rest.api.IRelayAPI;
import com.pelsavio.ds.platform.rest.object.relays.DescribeRelayResponse;
import com.pelsavio.ds.platform.rest.object.relays.DisableRelayResponse;
import com.pelsavio.ds.platform.rest.object.relays.ListRelaysResponse;
import com.pelsavio.ds.platform.rest.object.relays.ModifyRelayRequest;
import com.pelsavio.ds.platform.rest.object.relays.ModifyRelayResponse;
import com.pelsavio.ds.platform.rest.object.relays.Relay;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RelayAPI  extends AuthorizedAPI implements IRelayAPI {
  private static final Log log = LogFactory.getLog(RelayAPI.class);
  
  /**
   * Group ID 0 in requests and responses stands for the unassigned group, which the host row
   * stores as a null RelayListID; convertRelay reports a null group back as 0.
   */
  private static final int DEFAULT_RELAY_GROUP_ID = 0;
  
  /**
   * Maps API sort keys to Host columns. A missing sortBy (the null key) and "name" both sort by
   * Hostname.
   */
  private static SortBys relaySortBys = new SortBys();
  static
  {
    relaySortBys.put(null, "Hostname");
    relaySortBys.put("name", "Hostname");
  }

  /**
   * Returns one page of relays. With failed=true it lists hosts matching the failed-relay
   * condition, shown with their operation status; otherwise it lists valid relays with group and
   * online status. The more flag comes from fetching one row beyond the page.
   */
  @Override
  public ListRelaysResponse listRelays(String sessionID, Integer maxItems, String sortBy, Boolean ascending, Integer offset, Boolean failed, Boolean background) throws Exception {
    UserContext context = authenticate(sessionID, background);
    
    List<Host> hosts = new ArrayList<>();
    List<Relay> convertedRelays = new ArrayList<Relay>();
    Map<Integer, RelayInfo> hostRelayInfoMap = new HashMap<Integer, RelayInfo>();
    Boolean hasMore = Boolean.FALSE;
    
    // A null offset starts at the first row; a null ascending sorts ascending.
    offset = offset == null ? 0 : offset;
    String sortByForDatabase = relaySortBys.convertToDatabaseColumn(context, sortBy);
    ascending = ascending == null ? Boolean.TRUE : ascending;
    
    try (TNConnection connection = context.beginConnection()) {
      Criteria criteria = new Criteria();
      
      // The capped paging criteria replace the empty one, and the limit it settles on is read back
      // from getLimit.
      criteria = cappedPagingCriteria(Host.getSchemaTableStatic().get(sortByForDatabase),offset, maxItems, ascending, context);
      int limit = criteria.getLimit();
      // One extra row is requested to detect a further page. For example, a limit of 25 fetches 26
      // rows; if 26 come back, the 26th is dropped and more is set.
      criteria.setLimitAndOffset(limit + 1, criteria.getOffset());
      // The inner join keeps only hosts that have a RelayInfo row, so hosts never enabled as
      // relays are left out.
      criteria.join(Joins.INNER, RelayInfo.class, "HostID", "hosts", "HostID");
      // Restricts the rows to hosts the caller may view.
      criteria.and(Security.getWhereForViewableHosts(context));
      
      if(failed != null && failed) {
        criteria.and(RelayInfo.getFailedRelaysWhere());
        hosts = HostPeer.doSelectNoHiddenNoExtensions(criteria, connection);
        if (hosts.size() > limit) {
          hosts.remove(hosts.size()-1);
          hasMore = Boolean.TRUE;
        }
        
        // A second query loads the RelayInfo rows for just this page's hosts so each host can be
        // paired with its row by HostID.
        List<Integer> hostIDs = hosts.stream().map(host -> host.getHostID()).collect(Collectors.toList());
        // The criteria object is reset and reused, so this lookup is by HostID only.
        criteria.clear();
        criteria.setWhere(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()));
        List<RelayInfo> relayInfos = RelayInfoPeer.doSelectAll(criteria, connection);
        for (RelayInfo relayInfo : relayInfos) {
          // One entry per HostID; if several rows share a HostID, the last one read wins.
          hostRelayInfoMap.put(relayInfo.getHostID(), relayInfo);
        }
        convertedRelays.addAll(hosts.stream().map(host -> convertInProgressRelay(host, hostRelayInfoMap.get(host.getHostID()))).collect(Collectors.toList()));
      } else {
        criteria.and(RelayInfo.getValidRelaysWhere());
        hosts = HostPeer.doSelectNoHiddenNoExtensions(criteria, connection);
        if (hosts.size() > limit) {
          hosts.remove(hosts.size()-1);
          hasMore = Boolean.TRUE;
        }
        // Each host is converted separately, and convertRelay looks up the group name for every
        // host that has a group.
        convertedRelays.addAll(hosts.stream().map(host -> convertRelay(host, connection)).collect(Collectors.toList()));
      }
    }
    return new ListRelaysResponse().withRelays(convertedRelays).withMore(hasMore);
  }
  
  /**
   * Returns a single relay after checking view rights. A host whose agent type is not the relay
   * type is rejected with a bad request.
   */
  @Override
  public DescribeRelayResponse describeRelay(String sessionID, int hostID) throws Exception {
    UserContext context = authenticate(sessionID);
    ResourceManager rm = ResourceManager.getInstance(context.getLocale(),CoreNamespace.CNS);
    if (! canViewHost(context, hostID)) {
      throw new ForbiddenException(rm.getString("error.restAPI.forbidden"));
    }
    
    try (TNConnection connection = context.beginConnection()) {
      Host host = HostPeer.retrieveByPK(hostID, connection);
      // agent type 4 is a relay
      if(host.getAgentType() != Host.AGENTTYPE_RELAY) {
        throw new BadRequestException(rm.getString("error.rest.relay.notRelay"));
      } 
      
      return new DescribeRelayResponse().withRelay(convertRelay(host, connection));
    }  
  }

  /**
   * Moves a relay into another group. The request's relay group ID is the only field acted on. A
   * null ID changes no assignment, but the host is still validated, saved and audited. A change
   * updates the host row, its onlyUpdatePatterns setting and RelayInfo.CurrentRelayListID. It also
   * marks agents in the old and new groups for update.
   */
  @Override
  public ModifyRelayResponse modifyRelay(String sessionID, int hostID, ModifyRelayRequest modifyRelayRequest) throws Exception {
    UserContext context = authenticate(sessionID);
    ResourceManager rm = ResourceManager.getInstance(context.getLocale(),CoreNamespace.CNS);
    
    // A missing body fails before the rights check; a missing relay inside it is checked only
    // after the host lookup, so an unknown host yields not found first.
    if (modifyRelayRequest == null) {
      throw new BadRequestException(rm.getString("error.restAPI.invalidArguments"));
    }

    if (! canModifyHost(context, hostID)) {
      throw new ForbiddenException(rm.getString("error.restAPI.forbidden"));
    }
    
    try (TNTransaction transaction = context.beginTransaction()) {
      Relay relayRequest = modifyRelayRequest.getRelay();
      Host host;
      try {
        host = HostPeer.retrieveByPK(hostID, transaction);
      } catch (ObjectNotFoundSQLException e) {
        throw new NotFoundException(rm.getString("error.rest.relay.notFound"));
      }
      
      if(!host.isRelayServer()) {
        throw new BadRequestException(rm.getString("relay.error.isNotRelay"));
      }
      
      if (relayRequest == null) {
        throw new BadRequestException(rm.getString("error.restAPI.invalidArguments"));
      }

      boolean requireUpdateHostsInRelayGroup = false;
      // The original group is kept so agents still pointing at it can be marked for update once
      // the host has moved.
      Integer relayOriginalRelayGroup = host.getRelayListID();

      if (relayRequest.getRelayGroupID() != null) {
        // Moving to the default group only does work when the host is currently assigned:
        // pattern-only updates are turned off, the relay's current group becomes null and the
        // banner refresh runs.
        if (relayRequest.getRelayGroupID() == DEFAULT_RELAY_GROUP_ID) {
          if (host.getRelayListID() != null) {
            host.setRelayListID(null);
            requireUpdateHostsInRelayGroup = true;
            Settings.saveHostSetting(SystemSettingEditable.onlyUpdatePatterns, host.getHostID(), false, null, transaction);
            Values values = new Values();
            values.add("CurrentRelayListID", Types.Type.INTEGER, null);
            Where where = new Where("HostID", host.getHostID());
            RelayInfoPeer.doUpdate(values, where, transaction);
            refreshTNRelayBanner(host, context);
          }
        } else {
          RelayList relayList;
          try {
            // A non-zero ID must name an existing relay list, otherwise not found is thrown before
            // anything is changed.
            relayList = RelayListPeer.retrieveByPK(relayRequest.getRelayGroupID(), transaction);
          } catch (ObjectNotFoundSQLException objNotFoundEx) {
            throw new NotFoundException(rm.getString("error.rest.relayList.notFound"));
          }

          // A host leaving the unassigned group triggers the banner refresh. That only happens
          // here because the target is non-zero, so the group always changes in this case.
          if (host.getRelayListID() == null) {
            refreshTNRelayBanner(host, context);
          }
          
          // Asking for the group the host is already in changes nothing and marks no agents.
          if (! relayRequest.getRelayGroupID().equals(host.getRelayListID())) {
            host.setRelayListID(relayRequest.getRelayGroupID());
            requireUpdateHostsInRelayGroup = true;
            // The host takes on the target group's pattern-only update setting.
            Settings.saveHostSetting(SystemSettingEditable.onlyUpdatePatterns, host.getHostID(), relayList.getPatternsOnlyUpdates(), null, transaction);
            Values values = new Values();
            values.add("CurrentRelayListID", Types.Type.INTEGER, relayRequest.getRelayGroupID());
            Where where = new Where("HostID", host.getHostID());
            RelayInfoPeer.doUpdate(values, where, transaction);
          }
        }
      }
      
      // Validation, save and audit run on every successful request, even when the group did not
      // change.
      host.validate(transaction);
      host.save(transaction);
      host.auditUpdated(transaction);
      
      if (requireUpdateHostsInRelayGroup) {
        // Agents in both the old and the new group are marked. For example, moving from group 7 to
        // 0 gives RelayListID = 7 OR RelayListID IS NULL, and then only activated agents are kept.
        Where whereMoveFrom = (relayOriginalRelayGroup == null) ? new Where("RelayListID", Where.IS_NULL) : new Where("RelayListID", relayOriginalRelayGroup);
        Where whereMoveTo = (relayRequest.getRelayGroupID() == DEFAULT_RELAY_GROUP_ID) ? new Where("RelayListID", Where.IS_NULL) : new Where("RelayListID", relayRequest.getRelayGroupID());
        Where whereAgentNeedUpdating = whereMoveFrom.or(whereMoveTo);
        whereAgentNeedUpdating = whereAgentNeedUpdating.and(Host.generateAgentActivatedWhere());
        HostPeer.requireUpdateCustomWhere(whereAgentNeedUpdating, transaction);
      }

      // The response is built inside the transaction, before commit, so the group-name lookup goes
      // through the same transaction.
      Relay convertedRelay = convertRelay(host, transaction);
      
      context.commit(transaction);
      // The host scheduler is poked only after the commit, so the scheduled work runs against
      // committed rows.
      Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());  
      return new ModifyRelayResponse().withRelay(convertedRelay);
    }
  }
  
  /**
   * Dry run of disableRelay. Only the view check throws. Every other blocking condition returns a
   * response with the flag false and a localized reason, checked in the same order as
   * disableRelay. When disabling is allowed, a warning is added if this is the last valid relay in
   * a group still in use.
   */
  private DisableRelayResponse getAbilityToDisableRelay(Context context, int hostID) throws Exception {
    ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
    
    if (! canViewHost(context, hostID)) {
      throw new ForbiddenException(rm.getString("error.restAPI.forbidden"));
    }

    if (! isRelayVisible()) {
      return new DisableRelayResponse()
          .withIsAbleToDisableRelay(Boolean.FALSE)
          .withMessage(rm.getString("relay.error.relayIsNotVisible"));
    }

    if (! canModifyHost(context, hostID)) {
      return new DisableRelayResponse()
          .withIsAbleToDisableRelay(Boolean.FALSE)
          .withMessage(rm.getString("relay.error.cannotEditHost"));
    }
    
    boolean isLastRelayInGroup = false;
    boolean isRelayUsedByOthers = false;
    boolean isRelayUsedByTenants = false;
    
    try (TNConnection connection = context.beginConnection()) {
      Host host = HostPeer.retrieveByPK(hostID, connection);
      
      boolean isRelayOperationInProgress = RelayInfo.isRelayOperationInProgress(host.getHostID(), connection);
      if(isRelayOperationInProgress) {
        return new DisableRelayResponse()
            .withIsAbleToDisableRelay(Boolean.FALSE)
            .withMessage(rm.getString("relay.error.relayOperationIsAlreayInProgress"));
      }
      
      if(!host.isRelayServer()) {
        return new DisableRelayResponse()
            .withIsAbleToDisableRelay(Boolean.FALSE)
            .withMessage(rm.getString("relay.error.isNotRelay"));
      }

      if(!host.canRevertRelay()) {
        return new DisableRelayResponse()
            .withIsAbleToDisableRelay(Boolean.FALSE)
            .withMessage(rm.getString("relay.error.cannotDisableRelayDueToAgentVersion"));
      }

      // Only agents with these virtual types count as users of the group.
      Integer[] allowedVirtualTypes = {Host.VIRTUAL_TYPE_NONE, Host.VIRTUAL_TYPE_VM, Host.VIRTUAL_TYPE_DSVA};
      Integer relayListID = host.getRelayListID();
      Criteria memberCrit = new Criteria();
      Criteria agentCrit = new Criteria();
      
      // A null RelayListID means the relay is in the default group, so default-group members are
      // found by a null CurrentRelayListID.
      if (relayListID == null) {  
        // count valid relays currently in the default (unassigned) group
        memberCrit.setWhere(new Where("CurrentRelayListID", Where.IS_NULL));
        // A count of exactly one valid relay in the group is read as this relay being the last
        // one.
        if (RelayInfoPeer.doCountValid(memberCrit, connection) == 1) {
          isLastRelayInGroup = true;
          
          agentCrit.setWhere(new Where("RelayListID", Where.IS_NULL));
          agentCrit.and(new Where("AgentType", Integer.valueOf(Host.AGENTTYPE_AGENT)));
          agentCrit.and(new Where("VirtualType", Where.IN, Types.INTEGER, allowedVirtualTypes));
          if (HostPeer.doCountWithHidden(agentCrit, connection) > 0)  {
            isRelayUsedByOthers = true;
          }
          
          // In the T0 context with the T0 relay list exported, more than one active tenant means
          // tenants also depend on the default group.
          if(context.isT0()) {
            boolean exportT0RelayList = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
            if(exportT0RelayList) {
              if (Tenants.countAllActiveTenants() > 1) {
                isRelayUsedByTenants = true;
              }
            }
          }
        }
      } else {
        memberCrit.setWhere(new Where("CurrentRelayListID",relayListID));
        if (RelayInfoPeer.doCountValid(memberCrit, connection) == 1){
          isLastRelayInGroup = true;
          agentCrit.setWhere(new Where("RelayListID", relayListID));
          agentCrit.and(new Where("AgentType", Integer.valueOf(Host.AGENTTYPE_AGENT)));
          agentCrit.and(new Where("VirtualType", Where.IN, Types.INTEGER, allowedVirtualTypes));
          int relayCount = 0;
          // Child groups whose ParentRelayListID is this group are checked too; any valid relay in
          // them marks this relay as used by others.
          Criteria relayListCrit = new Criteria(new Where("ParentRelayListID", relayListID));
          List<RelayList> relayListCandidates = RelayListPeer.doSelect(relayListCrit, connection);
          for (RelayList relayList : relayListCandidates) {
            Criteria relayInfoCrit = new Criteria(new Where("CurrentRelayListID", relayList.getRelayListID()));
            relayCount += RelayInfoPeer.doCountValid(relayInfoCrit, connection);
          }
          if (HostPeer.doCountWithHidden(agentCrit, connection) > 0 || relayCount > 0) {
            isRelayUsedByOthers = true;
          }
        }
      }
    }          
    // The checks go from most to least specific. isRelayUsedByTenants is only set in the
    // default-group branch, so the first and third warnings can only appear for that group. All
    // three still allow disabling.
    if(isLastRelayInGroup && isRelayUsedByOthers && isRelayUsedByTenants) {
      return new DisableRelayResponse()
          .withIsAbleToDisableRelay(Boolean.TRUE)
          .withMessage(rm.getString("relay.warning.isLastRelayInT0DefaultGroupAndUsedByOthersAndTenants"));
    }
    
    if(isLastRelayInGroup && isRelayUsedByOthers) {
      return new DisableRelayResponse()
          .withIsAbleToDisableRelay(Boolean.TRUE)
          .withMessage(rm.getString("relay.warning.isLastRelayInGroupAndUsedByOthers"));          
    }
    
    if(isLastRelayInGroup && isRelayUsedByTenants) {
      return new DisableRelayResponse()
          .withIsAbleToDisableRelay(Boolean.TRUE)
          .withMessage(rm.getString("relay.warning.isLastRelayInT0DefaultGroupAndUsedByTenants"));          
    }
    
    // No warning applies: disabling is allowed with no message.
    return new DisableRelayResponse()
        .withIsAbleToDisableRelay(Boolean.TRUE);
  }
  
  /**
   * With dryrun true it returns the dry-run result. Otherwise it applies the same checks as
   * exceptions, runs the revert command and records "disabling in progress" on the relay's
   * RelayInfo row. A real run returns null.
   */
  @Override
  public DisableRelayResponse disableRelay(String sessionID, int hostID, Boolean dryrun) throws Exception {
    UserContext context = authenticate(sessionID);
    ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);

    if (dryrun != null && dryrun) {
      return getAbilityToDisableRelay(context, hostID);
    }

    if (!canViewHost(context, hostID)) {
      throw new ForbiddenException(rm.getString("error.restAPI.forbidden"));
    }

    if (!isRelayVisible()) {
      throw new ForbiddenException(rm.getString("relay.error.relayIsNotVisible"));
    }

    if (!canModifyHost(context, hostID)) {
      throw new ForbiddenException(rm.getString("relay.error.cannotEditHost"));
    }

    try (TNConnection connection = context.beginConnection()) {
      Host host;
      try {
        host = HostPeer.retrieveByPK(hostID, connection);
      } catch (ObjectNotFoundSQLException e) {
        throw new NotFoundException(rm.getString("error.rest.relay.notFound"));
      }

      boolean isRelayOperationInProgress = RelayInfo.isRelayOperationInProgress(host.getHostID(), connection);
      if (isRelayOperationInProgress) {
        throw new BadRequestException(rm.getString("relay.error.relayOperationIsAlreayInProgress"));
      }

      if (!host.isRelayServer()) {
        throw new BadRequestException(rm.getString("relay.error.isNotRelay"));
      }

      if (!host.canRevertRelay()) {
        throw new BadRequestException(rm.getString("relay.error.cannotDisableRelayDueToAgentVersion"));
      }

      // The revert command runs before the RelayInfo row is written.
      HostRevertRelayCommand command = new HostRevertRelayCommand(host, context);
      command.execute();

      Criteria criteria = new Criteria(new Where("HostID", host.getHostID()));
      List<RelayInfo> relayInfos = RelayInfoPeer.doSelectAll(criteria, connection);
      // Reuses the host's first RelayInfo row if there is one, otherwise creates a new row.
      RelayInfo relayInfo = (relayInfos == null || relayInfos.isEmpty() ? new RelayInfo() : relayInfos.get(0));
      relayInfo.setHostID(host.getHostID());
      // Current and target group are both set to the host's present group.
      relayInfo.setCurrentRelayListID(host.getRelayListID());
      relayInfo.setTargetRelayListID(host.getRelayListID());
      // 2: disabling in progress
      relayInfo.setProgressStatus((short) 2);
      relayInfo.save(connection);
    }
    return null;
  }
  
  /**
   * Clears a failed enable or disable record. Nothing happens if the caller lacks the modify
   * right, if the host has no RelayInfo row, or if the status is not one of the two failure codes.
   */
  @Override
  public void dismissRelayFailureRecord(String sessionID, Integer hostID) throws Exception {
    UserContext context = authenticate(sessionID);
    if (canModifyHost(context, hostID)) {
      try (TNConnection connection = context.beginConnection()) {
        Criteria criteria = new Criteria(new Where("HostID", hostID));
        List<RelayInfo> relayInfos = RelayInfoPeer.doSelectAll(criteria, connection);
        if (relayInfos == null || relayInfos.isEmpty()) {
          return;
        }
        
        RelayInfo relayInfo = relayInfos.get(0);
        // -1: enabling failed, -2: disabling failed
        if (relayInfo.getProgressStatus().shortValue() == -1) {
          Host host = HostPeer.retrieveByPK(hostID, connection);
          if (host.isRelayServer()) {
            relayInfo.setProgressStatus((short) 0);
            relayInfo.save(connection);
          } else {
            relayInfo.delete(connection);
          }
        } else if (relayInfo.getProgressStatus().shortValue() == -2) {
          relayInfo.setProgressStatus((short) 0);
          relayInfo.save(connection);
        }
      }
    }
  }
  
  /**
   * Online unless the agent state code is one of the listed offline codes.
   */
  private static boolean isRelayOnline(Host host) {
    // 501, 401 and 402 are the offline agent states
    return host.getAgentStateCode() != 501 && host.getAgentStateCode() != 401 && host.getAgentStateCode() != 402;
  }

  /**
   * Online relays get GREEN with the localized neutral title; all others get RED with the offline
   * title.
   */
  private static Relay.RelayStatus getRelayStatus(Host host, ResourceManager rm) throws SQLException {
    if(isRelayOnline(host)) {
      return new Relay.RelayStatus().withStatus(Relay.Status.GREEN).withValue(rm.getString("all.agentStates.titles.neutral"));
    } 
    return new Relay.RelayStatus().withStatus(Relay.Status.RED).withValue(rm.getString("all.agentStates.titles.offline"));
  }
  
  /**
   * Maps the stored progress code to the API enum and carries the target group. An unmatched code
   * returns a status with only the target group set.
   */
  private static Relay.RelayOperationStatus getRelayOperationStatus(RelayInfo relayInfo) {
    Relay.RelayOperationStatus relayOperationStatus = new Relay.RelayOperationStatus().withRelayGroupID(relayInfo.getTargetRelayListID());
    switch(relayInfo.getProgressStatus().intValue()) {
      case -2:
        return relayOperationStatus.withProgressStatus(Relay.ProgressStatus.DISABLING_FAILED);
      case -1:
        return relayOperationStatus.withProgressStatus(Relay.ProgressStatus.ENABLING_FAILED);
      case 0:
        return relayOperationStatus.withProgressStatus(Relay.ProgressStatus.NEUTRAL);
      case 1:
        return relayOperationStatus.withProgressStatus(Relay.ProgressStatus.ENABLING_IN_PROGRESS);  
      case 2:
        return relayOperationStatus.withProgressStatus(Relay.ProgressStatus.DISABLING_IN_PROGRESS);
    }
    return relayOperationStatus;
  }
  
  /**
   * Builds the full relay view for a valid relay; the operation status is always null. A
   * SQLException from the group lookup is logged, and fields not yet set stay null. For example,
   * if the name lookup fails, the status and group ID are filled in while the group name and
   * online flag are null.
   */
  protected static Relay convertRelay(Host host, TNSession session) {
    ResourceManager rm = ResourceManager.getInstance(session.getLocale(),CoreNamespace.CNS);

    Relay.RelayStatus relayStatus = null;
    Integer relayGroupID = null;
    String relayGroupName = null;
    Boolean isOnline = null;
    
    try {
      relayStatus = getRelayStatus(host, rm);
      // An unassigned host is reported as group 0 with the localized unassigned-list name.
      if(host.getRelayListID() == null) {
        relayGroupID = 0;
        relayGroupName = rm.getString("updates.relay.unassignedList");
      } else {
        relayGroupID = host.getRelayListID();
        relayGroupName = RelayListPeer.retrieveByPK(host.getRelayListID(), session).getName();
      } 
      isOnline = Boolean.valueOf(RelayAPI.isRelayOnline(host));
    } catch (SQLException e) {
      log.warn("Could not retrieve data for relay with id: " + host.getHostID(), e);
    }
    
    return new Relay()
        .withID(host.getHostID())
        .withName(host.getHostname())
        .withPlatform(host.getHostSummary().getDisplayPlatform())
        .withStatus(relayStatus)
        .withRelayGroupID(relayGroupID)
        .withRelayGroupName(relayGroupName)
        .withOperationStatus(null)
        .withOnline(isOnline)
        .withVersion(host.getHostSummary().getAgentVersion());    
  }
  
  /**
   * Builds the view for a relay listed as failed. It carries only the ID, name, platform,
   * operation status and online flag; status, group and version are left unset.
   */
  protected static Relay convertInProgressRelay(Host host, RelayInfo relayInfo) {
    // online state is unknown while enabling (1) is in progress
    return new Relay()
        .withID(host.getHostID())
        .withName(host.getHostname())
        .withPlatform(host.getHostSummary().getDisplayPlatform())
        .withOperationStatus(getRelayOperationStatus(relayInfo))
        .withOnline(relayInfo.getProgressStatus().shortValue() == 1 ? null : Boolean.valueOf(isRelayOnline(host)));
  }
  
  
  /**
   * Delegates the view check to Security for the given host.
   */
  private static boolean canViewHost(Context context, Integer hostID) {
    return Security.canViewHost(context, hostID);
  }
  
  
  /**
   * Modifying requires the HOST_UPDATE right on the host.
   */
  private static boolean canModifyHost(ILimitedContext context, Integer hostID) {
    return Security.canWithHost(context, Rights.QualifiedRight.HOST_UPDATE, hostID);
  }
  
  /**
   * Relay operations are gated by a hidden setting read from T0.
   */
  private static boolean isRelayVisible() {
    return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility);
  } 
  
  /**
   * Asks for a banner refresh in other tenants only when the caller is in the T0 context, the T0
   * relay list is exported, the host's agent version is below relaySupportVersion and the banner
   * check is enabled. Any exception is logged rather than rethrown, so a failure here does not
   * abort the surrounding modifyRelay transaction.
   */
  protected static void refreshTNRelayBanner(Host host, UserContext context) {
    try {
      AgentVersion agentVersion = host.getAgentVersion();
      boolean exportT0RelayList = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
      if (context.isT0() && exportT0RelayList && agentVersion.compareTo(AgentVersionInfo.relaySupportVersion) < 0 && DSRVersionCheckBanner.isEnableDSRVersionCheckBanner()) {
        DSRVersionCheckBanner.setRunDSRVersionCheckBannerRefreshForOtherTenants();
      }
    } catch (Exception e) {
      log.error("notify relay banner refresh failed", e);
    }
  }
}
