/*
 * Exposes a computer's firewall settings through the API: the rule IDs assigned directly to the
 * host, its firewall state, and its global and per-interface stateful configurations. The four
 * request handlers check the caller's HOST_UPDATE right for the "FW" module, change the host's
 * rule bridges through saveRules inside a transaction, and then answer by calling
 * listFirewallRuleIDsOnComputer again, so every response reflects what was stored. The save and
 * convert overrides carry the same data inside a full Computer object, writing it with a
 * caller-supplied transaction and reading it back with host values taking precedence over the
 * security profile inheritance chain.
 */
package com.pelsavio.ds.api.base.computerfirewall.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.HostSaveCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.computer.impl.ComputerExtensionImpl;
import com.pelsavio.ds.api.base.computer.impl.ComputerUtil;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.api.base.computer.objects.FirewallComputerExtension;
import com.pelsavio.ds.api.base.computerfirewall.contract.IComputerFirewallAPI;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallAssignments;
import com.pelsavio.ds.api.base.statefulconfiguration.objects.StatefulConfigurationAssignment;
import com.pelsavio.ds.api.base.statefulconfiguration.objects.StatefulConfigurationAssignments;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.HostInterfaceStatefulFilter;
import com.pelsavio.ds.network.db.HostInterfaceStatefulFilterPeer;
import com.pelsavio.ds.network.db.HostPacketFilter;
import com.pelsavio.ds.network.db.HostPacketFilterPeer;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.models.NetworkUIExtensions;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ComputerFirewallAPI extends ComputerExtensionImpl implements IComputerFirewallAPI {

    /**
     * Lists the firewall rule IDs assigned to a computer
     */
    @Override
    public FirewallAssignments listFirewallRuleIDsOnComputer(HttpServletRequest request,
                                                               Integer computerID, Boolean overrides) throws Exception {
        // The user context is placed on the request as an attribute before this handler runs, and
        // every handler here reads it the same way to open connections and transactions.
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A null overrides flag counts as false, so by default the answer includes rules inherited
        // from the profile chain as well as rules on the host itself.
        boolean localOverrideOnly = overrides != null && overrides.booleanValue();
        // Even this read-only listing demands the HOST_UPDATE right for the "FW" module;
        // validation fails for a computer the caller may not update.
        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "FW", userContext);

        Host host = hostStatus.getHost();

        Set<Integer> assignedRuleIDs = new HashSet<>();
        try (final TNConnection conn = userContext.beginConnection()) {
            // The chain stays empty in local-override mode, which makes getAssignedRules skip the
            // profile query and return only the host's own bridges.
            LinkedList<Integer> chain = new LinkedList<>();
            if(!localOverrideOnly) {
                // The chain starts from the host's assigned security profile and follows its
                // parents, giving the IDs whose profile-level rules also apply to this host.
                chain = SecurityProfileChainUtils.getProfileInheritanceChain(host
                        .getSecurityProfileID(), conn);
            }
            // Duplicates vanish here because both the host bridges and the profile bridges are
            // collected into sets, so a rule assigned at two levels is listed once.
            Set<Integer> ruleIDs = getAssignedRules(request, computerID, chain, conn);
            assignedRuleIDs.addAll(ruleIDs);
        }

        // The local-only flag is passed on so the conversion knows whether the set includes
        // inherited rules.
        FirewallAssignments result = new FirewallAssignments()
                .withAssignedRuleIDs(convertToModuleRuleIDs(assignedRuleIDs, localOverrideOnly));

        // The count of returned rule IDs is stored on the request for the response handling, with
        // zero when the converted list is null.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", result.getAssignedRuleIDs() != null ? result.getAssignedRuleIDs().size() : 0);

        return result;
    }

    /**
     * Sets the firewall rule IDs assigned to a computer
     */
    @Override
    public FirewallAssignments setFirewallRuleIDsOnComputer(HttpServletRequest request,
                                                              Integer computerID,
                                                              RuleIDs requestRuleIDs,
                                                              Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "FW", userContext);
        Host host = hostStatus.getHost();

        // The request's list replaces the host's direct assignments entirely; a null RuleIDs
        // becomes an empty set, which makes saveRules delete every host-level bridge.
        Set<Integer> ruleIDs = new HashSet<>();
        if (requestRuleIDs != null) {
            ruleIDs.addAll(requestRuleIDs.list());
        }
        try (final TNTransaction tran = userContext.beginTransaction()) {
            // Everything after this runs only when saveRules actually inserted or deleted a
            // bridge, so an unchanged list writes no audit entry and schedules no update. Without
            // a change the transaction closes without a commit.
            if (saveRules(computerID, ruleIDs, tran)) {
                host.auditUpdated(tran);
                host.setRequiresUpdateIfPossible(tran);
                // The commit comes before HostSaveCommand and the scheduler poke, so the follow-up
                // work sees the new bridges rather than uncommitted rows.
                tran.commit();
                new HostSaveCommand(host, userContext).execute();
                // Wakes the host job scheduler for the caller's tenant so the pending update on
                // this host is picked up.
                Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
            }
        }
        // The response is built by a fresh listing in its own connection, using the caller's
        // overrides flag, so it shows the stored state after the commit.
        return listFirewallRuleIDsOnComputer(request, computerID, overrides);
    }

    /**
     * Adds rule IDs to the firewall rule IDs already assigned to a computer
     */
    @Override
    public FirewallAssignments addFirewallRuleIDsToComputer(HttpServletRequest request,
                                                              Integer computerID,
                                                              RuleIDs requestRuleIDs,
                                                              Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "FW", userContext);
        Host host = hostStatus.getHost();

        if (requestRuleIDs != null) {
            // With a null chain, convertRules returns only the host's own rule IDs, so inherited
            // rules are never copied into host-level bridges when the set is saved back.
            Set<Integer> ruleIDs = convertRules(computerID, null, userContext);
            boolean changed = false;
            // Only IDs not already present set the changed flag; for example, host rules {4, 9}
            // with request [9, 12] give {4, 9, 12} and one insert, while a request of [4, 9] opens
            // no transaction at all.
            for (Integer ruleID : requestRuleIDs.list()) {
                if (!ruleIDs.contains(ruleID)) {
                    ruleIDs.add(ruleID);
                    changed = true;
                }
            }
            if (changed) {
                try (final TNTransaction tran = userContext.beginTransaction()) {
                    if (saveRules(computerID, ruleIDs, tran)) {
                        host.auditUpdated(tran);
                        host.setRequiresUpdateIfPossible(tran);
                        tran.commit();
                        new HostSaveCommand(host, userContext).execute();
                        Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
                    }
                }
            }
        }
        return listFirewallRuleIDsOnComputer(request, computerID, overrides);
    }

    /**
     * Removes a rule ID from a computer's already assigned firewall rule IDs
     */
    @Override
    public FirewallAssignments removeFirewallRuleIDFromComputer(HttpServletRequest request,
                                                                  Integer computerID,
                                                                  Integer requestRuleID,
                                                                  Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "FW", userContext);
        Host host = hostStatus.getHost();

        if (requestRuleID != null) {
            // As in the add handler, only host-level rules are loaded, so a rule that reaches the
            // host through a profile cannot be removed here; it is not in the set and nothing
            // changes.
            Set<Integer> ruleIDs = convertRules(computerID, null, userContext);
            if (ruleIDs.contains(requestRuleID)) {
                // Removing from the set makes saveRules delete the matching bridge, because
                // saveRules deletes every stored bridge whose rule ID is missing from the set it
                // receives.
                ruleIDs.remove(requestRuleID);
                try (final TNTransaction tran = userContext.beginTransaction()) {
                    if (saveRules(computerID, ruleIDs, tran)) {
                        host.auditUpdated(tran);
                        host.setRequiresUpdateIfPossible(tran);
                        tran.commit();
                        new HostSaveCommand(host, userContext).execute();
                        Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
                    }
                }
            }
        }
        return listFirewallRuleIDsOnComputer(request, computerID, overrides);
    }

    /**
     * Writes the firewall part of a Computer within the caller's transaction and does not commit;
     * it returns without writing anything when the extension is absent or the "FW" module provider
     * is missing or hidden for this host's licensing view.
     */
    @Override
    public void save(final HostStatus hostStatus,
                     final Computer computer,
                     final TNTransaction tran) throws ValidationException, SQLException {
        FirewallComputerExtension computerExtension = computer.getFirewallComputerExtension();
        if (computerExtension == null) {
            return;
        }

        ModuleStatusProvider<Host> provider = HostStatus.getProvider("FW");
        if (provider == null || !provider.isVisible(hostStatus.hideUnlicensedModules(), tran.getContext())) {
            return;
        }

        Integer computerID = hostStatus.getHost().getHostID();

        // The network extension of the host carries its control state and its global stateful
        // filter; it is validated and saved only when at least one of those two fields was
        // supplied.
        NetworkHost networkHost = hostStatus.getHost().getExtension(NetworkPluginConstants.NAMESPACE);
        boolean networkHostUpdated = false;
        if (computerExtension.getState() != null) {
            networkHost.setNetworkControlState(computerExtension.getState().getValue());
            networkHostUpdated = true;
        }
        if (computerExtension.getGlobalStatefulConfigurationID() != null) {
            // A global stateful configuration ID of 0 clears the host's own setting by storing
            // null, which lets convert fall back to the inherited profile value; any other number
            // is stored as given.
            if (computerExtension.getGlobalStatefulConfigurationID().intValue() == 0) {
                networkHost.setStatefulFilterID(null);
            } else {
                networkHost.setStatefulFilterID(computerExtension.getGlobalStatefulConfigurationID());
            }
            networkHostUpdated = true;
        }
        if (networkHostUpdated) {
            networkHost.validate(tran);
            networkHost.save(tran);
        }

        if (computerExtension.getStatefulConfigurationAssignments() != null) {
            // retrieve all host interfaces and append to Map<hostInterfaceID, HostInterface>
            Map<Integer, HostInterface> hostInterfaceMap = new HashMap<>();

            // Interfaces are looked up by ID so each assignment can be checked against this host
            // only; an interface ID from another host is not in the map and is rejected.
            List<HostInterface> hostInterfaces = HostInterfacePeer.doSelect(new Criteria().where("HostID", computerID), tran);
            for (HostInterface hostInterface : hostInterfaces) {
                hostInterfaceMap.put(hostInterface.getHostInterfaceID(), hostInterface);
            }

            Map<Integer, HostInterfaceStatefulFilter> hostInterfaceStatefulFilterMap = new HashMap<>();
            // All existing per-interface stateful overrides for the host are loaded with a single
            // IN query and keyed by interface ID, instead of querying once per assignment.
            Criteria hostInterfaceStatefulFilterCriteria = new Criteria().where("HostInterfaceID", Where.IN, Types.INTEGER, hostInterfaceMap.keySet().toArray());
            List<HostInterfaceStatefulFilter> hostInterfaceStatefulFilterList = HostInterfaceStatefulFilterPeer.doSelect(hostInterfaceStatefulFilterCriteria, tran);
            for (HostInterfaceStatefulFilter hostInterfaceStatefulFilter : hostInterfaceStatefulFilterList) {
                hostInterfaceStatefulFilterMap.put(hostInterfaceStatefulFilter.getHostInterfaceID(), hostInterfaceStatefulFilter);
            }

            for (StatefulConfigurationAssignment statefulConfigurationAssignment : computerExtension.getStatefulConfigurationAssignments().list()) {
                Integer interfaceID = statefulConfigurationAssignment.getInterfaceID();
                // An assignment without an interface ID, or naming an interface this host does not
                // have, fails the whole request with a bad-request error; changes already made in
                // the transaction stay uncommitted by this method.
                if (interfaceID == null) {
                    throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.statefulConfigurationAssignment.missingInterfaceID"));
                }

                HostInterface hostInterface = hostInterfaceMap.get(interfaceID);
                if (hostInterface == null) {
                    throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.statefulConfigurationAssignment.invalidInterfaceID"));
                }

                HostInterfaceStatefulFilter hostInterfaceStatefulFilter = hostInterfaceStatefulFilterMap.get(hostInterface.getHostInterfaceID());

                // if hostInterfaceStatefulFilter does not exist && statefulFilterID is null, then do nothing
                // else configuration change needed

                int statefulConfigurationID = statefulConfigurationAssignment.getStatefulConfigurationID() == null ? 0 : statefulConfigurationAssignment.getStatefulConfigurationID();

                if (hostInterfaceStatefulFilter == null && statefulConfigurationID == 0) {
                    // Inherited
                    continue;
                }

                // A new override row links the interface to the requested stateful configuration
                // and is validated before it is saved.
                if (hostInterfaceStatefulFilter == null && statefulConfigurationID != 0) {
                    hostInterfaceStatefulFilter = new HostInterfaceStatefulFilter();
                    hostInterfaceStatefulFilter.setHostInterfaceID(hostInterface.getHostInterfaceID());
                    hostInterfaceStatefulFilter.setStatefulFilterID(statefulConfigurationID);

                    hostInterfaceStatefulFilter.validate(tran);
                    hostInterfaceStatefulFilter.save(tran);
                    continue;
                }

                if (hostInterfaceStatefulFilter != null && statefulConfigurationID == 0) {
                    // The persistence layer's own ValidationException is wrapped in the API's
                    // ValidationException so callers see a single exception type from this method.
                    try {
                        hostInterfaceStatefulFilter.delete(tran);
                    } catch (com.dranotix.persistence1.exceptions.ValidationException e) {
                        throw new ValidationException(e);
                    }

                    continue;
                }

                if (hostInterfaceStatefulFilter != null && statefulConfigurationID != 0) {
                    hostInterfaceStatefulFilter.setStatefulFilterID(statefulConfigurationID);
                    hostInterfaceStatefulFilter.validate(tran);
                    hostInterfaceStatefulFilter.save(tran);
                }
            }
        }

        // A null rule list becomes an empty set, so saving a Computer whose extension has no
        // firewall rule IDs removes all the host's directly assigned rules.
        Set<Integer> ruleIDs = new HashSet<>();
        if (computerExtension.getFirewallRuleIDs() != null) {
            ruleIDs.addAll(computerExtension.getFirewallRuleIDs());
        }
        saveRules(computerID, ruleIDs, tran);

        // update "Requires Update" field for this host
        hostStatus.getHost().setRequiresUpdateIfPossible(tran);
        // The host row is saved after setRequiresUpdateIfPossible so the requires-update flag is
        // persisted in the same transaction as the rule and interface changes.
        hostStatus.getHost().save(tran);
    }

    /**
     * Builds the firewall extension for a Computer response, or returns null when the "FW"
     * provider is missing or not visible. With overridesOnly set, only values stored on the host
     * itself are reported; otherwise empty host values fall back to the security profile chain.
     */
    @Override
    public FirewallComputerExtension convert(final HostStatus hostStatus,
                                             final List<SecurityProfile> securityProfileChain,
                                             final boolean overridesOnly,
                                             final UserContext context) throws SQLException {

        ModuleStatusProvider<Host> provider = HostStatus.getProvider("FW");
        if (provider == null) {
            return null;
        }

        // The cast goes through Object because the generic provider type cannot be cast straight
        // to the firewall provider class; this provider supplies both the host's own value and the
        // inherited value.
        NetworkUIExtensions.FirewallHostStatusProvider statusProvider = (NetworkUIExtensions.FirewallHostStatusProvider) (Object) provider;
        if (!statusProvider.isVisible(hostStatus.hideUnlicensedModules(), context)) {
            return null;
        }

        Host computer = hostStatus.getHost();
        Integer computerID = computer.getHostID();

        FirewallComputerExtension computerExtension = new FirewallComputerExtension();
        String state = statusProvider.getValue(computer, context);
        // An empty host value means no state is set on the host itself; the chain is consulted
        // only when inherited values are wanted, and a copy of the chain list is passed to the
        // provider.
        if (state.isEmpty() && !overridesOnly) {
            state = statusProvider.getInheritedValue(new ArrayList<>(securityProfileChain), context);
        }
        if (!state.isEmpty()) {
            // The state is held as a numeric string and is mapped to the enum through its integer
            // value; it stays unset when neither the host nor the chain yields a value.
            computerExtension.setState(FirewallComputerExtension.State.forValue(Integer.parseInt(state)));
        }
        computerExtension.setModuleStatus(
                getModuleStatus(
                        hostStatus,
                        (ModuleStatusProvider) statusProvider,
                        context
                )
        );

        NetworkHost networkHost = hostStatus.getHost().getExtension(NetworkPluginConstants.NAMESPACE);
        try (final TNConnection conn = context.beginConnection()) {

            Integer globalStatefulConfigurationID = networkHost.getStatefulFilterID();
            Integer inheritedStatefulConfigurationID = null;
            if (!overridesOnly) {
                // The null check keeps the first non-null stateful filter ID in chain order; for a
                // chain of profiles A and B where A has none and B has 7, the inherited ID is 7.
                for (SecurityProfile securityProfile : securityProfileChain) {
                    if (inheritedStatefulConfigurationID == null) {
                        NetworkSecurityProfile networkSecurityProfile = securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
                        inheritedStatefulConfigurationID = networkSecurityProfile.getStatefulFilterID();
                    }
                }
            }

            // The host's own global stateful configuration wins over the inherited one, and it is
            // reported even in overrides-only mode because it is stored on the host.
            if (globalStatefulConfigurationID != null) {
                computerExtension.setGlobalStatefulConfigurationID(globalStatefulConfigurationID);
            } else if (inheritedStatefulConfigurationID != null) {
                computerExtension.setGlobalStatefulConfigurationID(inheritedStatefulConfigurationID);
            }

            StatefulConfigurationAssignments statefulConfigurationAssignments = new StatefulConfigurationAssignments();

            List<HostInterface> hostInterfaces = HostInterfacePeer.doSelect(new Criteria().where("HostID", computerID), conn);
            // Each interface is resolved in order: its own override row, then the host's global
            // ID, then the inherited ID. For example, interface 5 with no override, no host
            // global, and a chain yielding 7 is reported with 7; in overrides-only mode only
            // interfaces with their own rows appear.
            for (HostInterface hostInterface : hostInterfaces) {
                Criteria criteria = new Criteria().where("HostInterfaceID", hostInterface.getHostInterfaceID());
                List<HostInterfaceStatefulFilter> hostInterfaceStatefulFilterList = HostInterfaceStatefulFilterPeer.doSelect(criteria, conn);
                if (!hostInterfaceStatefulFilterList.isEmpty()) {
                    // Only the first override row per interface is used; this method issues one
                    // query per interface.
                    HostInterfaceStatefulFilter hostInterfaceStatefulFilter = hostInterfaceStatefulFilterList.get(0);
                    statefulConfigurationAssignments.add(
                            new StatefulConfigurationAssignment().withInterfaceID(hostInterface.getHostInterfaceID()).withStatefulConfigurationID(hostInterfaceStatefulFilter.getStatefulFilterID())
                    );
                    continue;
                }

                if (globalStatefulConfigurationID != null && !overridesOnly) {
                    statefulConfigurationAssignments.add(
                            new StatefulConfigurationAssignment().withInterfaceID(hostInterface.getHostInterfaceID()).withStatefulConfigurationID(globalStatefulConfigurationID)
                    );
                    continue;
                }

                if (inheritedStatefulConfigurationID != null && !overridesOnly) {
                    statefulConfigurationAssignments.add(
                            new StatefulConfigurationAssignment().withInterfaceID(hostInterface.getHostInterfaceID()).withStatefulConfigurationID(inheritedStatefulConfigurationID)
                    );
                }
            }

            if (!statefulConfigurationAssignments.isEmpty()) {
                // Assignments are sorted by interface ID so the response order does not depend on
                // the database's row order, and the field is left unset when no interface has a
                // value.
                Collections.sort(statefulConfigurationAssignments.list(), (o1, o2) -> o1.getInterfaceID().compareTo(o2.getInterfaceID()));
                computerExtension.setStatefulConfigurationAssignments(statefulConfigurationAssignments);
            }
        }

        // Passing null for the chain in overrides-only mode limits the rule IDs to those bridged
        // directly to the host; otherwise every profile in the chain adds its rules.
        Set<Integer> ruleIDs = convertRules(computerID, overridesOnly ? null : securityProfileChain, context);
        if (!ruleIDs.isEmpty()) {
            ModuleRuleIDs ruleList = null;
            ruleList = new ModuleRuleIDs();
            ruleList.addAll(ruleIDs);
            // The merged set has no defined order, so the IDs are sorted ascending before being
            // returned; an empty set leaves the field unset rather than an empty list.
            Collections.sort(ruleList);
            computerExtension.setFirewallRuleIDs(ruleList);
        }

        return computerExtension;
    }

    /**
     * Unions the packet filter IDs bridged to the host with those bridged to any profile in the
     * given chain. A null hostID skips the host query, and an empty chain skips the profile query.
     */
    private Set<Integer> getAssignedRules(HttpServletRequest request,
                                          Integer hostID,
                                          List<Integer> profileChain,
                                          TNSession session) throws SQLException {
        Set<Integer> assigned = new HashSet<>();

        if (hostID != null) {
            Criteria crit = new Criteria().where("HostID", hostID);
            List<HostPacketFilter> bridgeList = HostPacketFilterPeer.doSelect(crit, session);
            for (HostPacketFilter bridge : bridgeList) {
                assigned.add(bridge.getPacketFilterID());
            }
        }

        if (!profileChain.isEmpty()) {
            Criteria crit = new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
            List<SecurityProfilePacketFilter> bridgeList = SecurityProfilePacketFilterPeer.doSelect(crit, session);
            // The number of profile bridge rows read is recorded on the request only when the
            // profile query runs; rows are counted before duplicates are merged.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", bridgeList.size());

            for (SecurityProfilePacketFilter bridge : bridgeList) {
                assigned.add(bridge.getPacketFilterID());
            }
        }
        return assigned;
    }

    /**
     * Makes the host's direct rule bridges match the given set inside the caller's transaction and
     * reports whether any bridge was inserted or deleted. A null set changes nothing and returns
     * false.
     */
    private boolean saveRules(Integer computerID, Set<Integer> ruleIDs, TNTransaction transaction) throws SQLException, ValidationException {
        boolean changed = false;
        if (ruleIDs != null) {
            Criteria criteria = new Criteria().where(new Where("HostID", computerID));
            // The existing bridges are read once, before any inserts, so the deletion pass below
            // compares only the rows that were stored at the start.
            List<HostPacketFilter> bridgeList = HostPacketFilterPeer.doSelect(criteria, transaction);
            for (Integer ruleID : ruleIDs) {

                // Verify that the rule ID exists
                try {
                    // Any failure to load the rule, including a missing ID, aborts the whole save
                    // with an invalid-rule error; inserts made earlier in this loop remain
                    // uncommitted in the caller's transaction.
                    PacketFilterPeer.retrieveByPK(ruleID, transaction);
                } catch (Exception ex) {
                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidFirewallRuleID"));
                }

                boolean found = false;
                for (HostPacketFilter bridge : bridgeList) {
                    if (bridge.getPacketFilterID().equals(ruleID)) {
                        found = true;
                    }
                }
                // For example, stored bridges {1, 2} and a requested set {2, 3}: 3 is inserted
                // here, 1 is deleted in the pass below, 2 is left alone, and the method returns
                // true.
                if (!found) {  // not present in DB, so add
                    HostPacketFilter bridge = new HostPacketFilter();
                    bridge.setHostID(computerID);
                    bridge.setPacketFilterID(ruleID);
                    bridge.save(transaction);
                    changed = true;
                }
            }
            // Delete any older policy bridges that aren't part of the list
            for (HostPacketFilter bridge : bridgeList) {
                boolean found = false;
                for (Integer ruleID : ruleIDs) {
                    if (ruleID.equals(bridge.getPacketFilterID())) {
                        found = true;
                    }
                }
                // A bridge whose delete fails is logged and skipped, and it does not set the
                // changed flag, so the row stays and the save goes on.
                if (!found) {
                    try {
                        bridge.delete(transaction);
                        changed = true;
                    } catch (Exception ex) {
                        log.warn("Could not delete bridge", ex);
                    }
                }
            }
        }
        return changed;
    }


    /**
     * Opens its own read connection and returns a mutable set of the host's direct rule IDs, plus
     * the rules of each profile in the chain when one is given; each profile costs one query.
     */
    private Set<Integer> convertRules(Integer computerID, List<SecurityProfile> securityProfileChain, UserContext userContext) throws SQLException {
        try (final TNConnection conn = userContext.beginConnection()) {
            Set<Integer> ruleIDs = new HashSet<>();

            // Collect this host's rules, plus those of the security profile chain if given
            Where where = new Where("HostID", computerID);
            // The host-level query always runs, so with a null chain the result is exactly the
            // rules that saveRules manages for this host.
            ruleIDs.addAll(HostPacketFilterPeer.getPacketFilterIds(where, conn));

            if (securityProfileChain != null) {
                for (SecurityProfile securityProfile : securityProfileChain) {
                    where = new Where("SecurityProfileID", securityProfile.getSecurityProfileID());
                    ruleIDs.addAll(SecurityProfilePacketFilterPeer.getPacketFilterIds(where, conn));
                }
            }
            return ruleIDs;
        }
    }
}
