/*
 * Reads and edits the firewall settings of a policy (a security profile): its assigned firewall
 * rule IDs, its firewall state, its global stateful configuration and its per-interface-type
 * stateful configurations. The REST-style methods take the user context from the request, validate
 * the policy for update rights on the "FW" module, write changes in one transaction and then
 * answer by re-running the list method, so callers always get the stored state back. Rule
 * assignments are bridge rows linking a profile to a packet filter, and saveRules is the single
 * place that turns a wanted rule set into inserts and deletes. The save and convert methods carry
 * the whole firewall extension into and out of a full policy object.
 */
package com.pelsavio.ds.api.base.policyfirewall.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallAssignments;
import com.pelsavio.ds.api.base.policy.impl.PolicyExtensionImpl;
import com.pelsavio.ds.api.base.policy.impl.PolicyUtil;
import com.pelsavio.ds.api.base.policy.objects.FirewallPolicyExtension;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.api.base.policyfirewall.contract.IPolicyFirewallAPI;
import com.pelsavio.ds.api.base.statefulconfiguration.objects.StatefulConfigurationAssignment;
import com.pelsavio.ds.api.base.statefulconfiguration.objects.StatefulConfigurationAssignments;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilter;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilterPeer;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Firewall extension of the policy API; the log field and convertToModuleRuleIDs and
 * getModuleStatus are used from the base class.
 */
public class PolicyFirewallAPI extends PolicyExtensionImpl implements IPolicyFirewallAPI {

    @Override
    public FirewallAssignments listFirewallRuleIDsOnPolicy(HttpServletRequest request, Integer policyID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null overrides flag counts as false, so the default answer includes inherited rules.
        boolean overridesOnly = overrides != null && overrides;

        // Check If Policy ID Is Valid
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(
                policyID,
                Rights.QualifiedRight.SECURITY_PROFILE_UPDATE,
                "FW",
                context);
        // The validation call is used both as an access check and to load the profile that the
        // parent chain is read from.
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        // Get Assigned Rule IDs For Policy ID
        Set<Integer> assigned = new HashSet<>();
        try (TNConnection connection = context.beginConnection()) {
            // Stays empty when overridesOnly is set, and getAssignedRules skips the chain query
            // for an empty list, so only directly assigned rules are returned.
            LinkedList<Integer> profileChain = new LinkedList<>();
            if (!overridesOnly) {
                // The chain starts at the parent's ID, so the policy's own rules come only from
                // the direct query in getAssignedRules.
                profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfile.getParentSecurityProfileID(), connection);
            }
            // The set removes duplicates: a rule assigned both to the policy and to an ancestor is
            // listed once.
            Set<Integer> assignedSet = getAssignedRules(policyID, profileChain, connection);
            assigned.addAll(assignedSet);
        }

        FirewallAssignments response = new FirewallAssignments()
                .withAssignedRuleIDs(convertToModuleRuleIDs(assigned, overridesOnly));
        // Publishes the number of returned rule IDs for the response layer; 0 when the converted
        // list is null.
        request.setAttribute(
                "com.pelsavio.ds.api.ResponseItemCount",
                response.getAssignedRuleIDs() != null ? response.getAssignedRuleIDs().size() : 0);

        return response;
    }

    @Override
    public FirewallAssignments setFirewallRuleIDsOnPolicy(HttpServletRequest request, Integer policyID, RuleIDs requestRuleIDs, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Check If Policy ID Is Valid
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(
                policyID,
                Rights.QualifiedRight.SECURITY_PROFILE_UPDATE,
                "FW",
                context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        // Populate Rule IDs
        Set<Integer> ruleIDs = new HashSet<>();
        // A null request body leaves the set empty, and an empty non-null set makes saveRules
        // delete every direct bridge, so this call then clears all direct assignments.
        if (requestRuleIDs != null) {
            ruleIDs.addAll(requestRuleIDs.list());
        }

        // Save
        try (TNTransaction transaction = context.beginTransaction()) {
            // Auditing, host updates, commit and scheduling happen only when saveRules reports an
            // inserted or deleted bridge; an unchanged set commits nothing.
            if (saveRules(
                    policyID,
                    ruleIDs,
                    transaction)) {
                securityProfile.auditUpdated(transaction);
                // Flags every host using this policy so its configuration is rebuilt; done inside
                // the transaction so it is committed with the rule change.
                HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                transaction.commit();
                // On a successful commit, queue up a server run
                com.dranotix.manager.core.scheduler.Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
            }
        }

        // Return
        return listFirewallRuleIDsOnPolicy(request, policyID, overrides);
    }

    @Override
    public FirewallAssignments addFirewallRuleIDsToPolicy(HttpServletRequest request, Integer policyID, RuleIDs requestRuleIDs, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Check If Policy ID Is Valid
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(
                policyID,
                Rights.QualifiedRight.SECURITY_PROFILE_UPDATE,
                "FW",
                context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        // Add Rule IDs
        if (requestRuleIDs != null) {
            // Populate Rule IDs
            Set<Integer> ruleIDs = convertRules(
                    policyID,
                    null,
                    context);

            // Populate Missing Rule IDs
            boolean changed = false;
            // Rule IDs already present, or repeated in the request, leave changed false; for
            // example existing {4,7} and request {7,7} make no write at all.
            for (Integer ruleID: requestRuleIDs.list()) {
                if (!ruleIDs.contains(ruleID)) {
                    ruleIDs.add(ruleID);
                    changed = true;
                }
            }
            // With nothing new, no transaction is opened and the method only lists.
            if (changed) {
                // Save
                try (TNTransaction transaction = context.beginTransaction()) {
                    if (saveRules(
                            policyID,
                            ruleIDs,
                            transaction)) {
                        securityProfile.auditUpdated(transaction);
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                        transaction.commit();
                        // On a successful commit, queue up a server run
                        com.dranotix.manager.core.scheduler.Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                    }
                }
            }
        }

        // Return
        return listFirewallRuleIDsOnPolicy(request, policyID, overrides);
    }

    @Override
    public FirewallAssignments removeFirewallRuleIDFromPolicy(HttpServletRequest request, Integer policyID, Integer requestRuleID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Check If Policy ID Is Valid
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(
                policyID,
                Rights.QualifiedRight.SECURITY_PROFILE_UPDATE,
                "FW",
                context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        // Remove Rule IDs
        if (requestRuleID != null) {
            // Populate Rule IDs
            Set<Integer> ruleIDs = convertRules(
                    policyID,
                    null,
                    context);

            // Remove Rule ID If Present
            if (ruleIDs.contains(requestRuleID)) {
                // The whole remaining direct set is then passed to saveRules, which deletes the
                // one bridge no longer in it.
                ruleIDs.remove(requestRuleID);
                // Save
                try (TNTransaction transaction = context.beginTransaction()) {
                    if (saveRules(
                            policyID,
                            ruleIDs,
                            transaction)) {
                        securityProfile.auditUpdated(transaction);
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                        transaction.commit();
                        // On a successful commit, queue up a server run
                        com.dranotix.manager.core.scheduler.Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                    }
                }
            }
        }

        // Return
        return listFirewallRuleIDsOnPolicy(request, policyID, overrides);
    }

    @Override
    public void save(SecurityProfileStatus securityProfileStatus, Policy policy, TNTransaction transaction) throws ValidationException, SQLException {
        FirewallPolicyExtension policyExtension = policy.getFirewallPolicyExtension();
        if (policyExtension != null) {
            // Nothing is written when the firewall module has no provider or is not visible for
            // this context and licensing mode.
            ModuleStatusProvider<SecurityProfile> provider = SecurityProfileStatus.getProvider("FW");
            if (provider != null && provider.isVisible(securityProfileStatus.hideUnlicensedModules(), transaction.getContext())) {
                Integer securityProfileID = securityProfileStatus.getSecurityProfile().getSecurityProfileID();

                // Global Settings
                if (policyExtension.getState() != null
                        || policyExtension.getGlobalStatefulConfigurationID() != null) {
                    // State and global stateful configuration live on the network extension of the
                    // profile, which is validated and saved once after both fields are applied.
                    NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfileStatus.getSecurityProfile().getExtension(NetworkPluginConstants.NAMESPACE);
                    if (policyExtension.getState() != null) {
                        networkSecurityProfile.setNetworkControlState(policyExtension.getState().getValue());
                    }
                    if (policyExtension.getGlobalStatefulConfigurationID() != null) {
                        // A global stateful configuration ID of 0 clears the stored value to null
                        // instead of pointing at a configuration with ID 0.
                        if (policyExtension.getGlobalStatefulConfigurationID() == 0) {
                            networkSecurityProfile.setStatefulFilterID(null);
                        } else {
                            networkSecurityProfile.setStatefulFilterID(policyExtension.getGlobalStatefulConfigurationID());
                        }
                    }
                    networkSecurityProfile.validate(transaction);
                    networkSecurityProfile.save(transaction);
                }

                // Stateful Configuration Assignments
                if (policyExtension.getStatefulConfigurationAssignments() != null) {
                    Criteria criteria = new Criteria().where(new Where("SecurityProfileID", securityProfileID));
                    // Existing interface-type bridges are loaded once before the loop; the loop
                    // updates these objects in place, which the stale-bridge pass below relies on.
                    List<SecurityProfileStatefulFilter> bridgeList = SecurityProfileStatefulFilterPeer.doSelect(criteria, transaction);

                    for (StatefulConfigurationAssignment statefulConfigurationAssignment : policyExtension.getStatefulConfigurationAssignments().list()) {
                        // Validate Interface Type ID
                        try {
                            // Any exception from the lookup, including a missing row, is reported
                            // as an invalid assignment and aborts the save.
                            InterfaceTypePeer.retrieveByPK(statefulConfigurationAssignment.getInterfaceTypeID(), transaction);
                        } catch (Exception ex) {
                            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidStatefulConfigurationAssignment"));
                        }

                        // Validate Stateful Configuration ID
                        try {
                            StatefulFilterPeer.retrieveByPK(statefulConfigurationAssignment.getStatefulConfigurationID(), transaction);
                        } catch (Exception ex) {
                            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidStatefulConfigurationAssignment"));
                        }

                        // Update Bridge
                        boolean updated = false;
                        // An existing bridge for the same interface type is repointed to the
                        // requested configuration rather than duplicated.
                        for (SecurityProfileStatefulFilter bridge : bridgeList) {
                            if (bridge.getInterfaceTypeID().equals(statefulConfigurationAssignment.getInterfaceTypeID())) {
                                bridge.setStatefulFilterID(statefulConfigurationAssignment.getStatefulConfigurationID());
                                bridge.save(transaction);
                                updated = true;
                            }
                        }

                        // Write Bridge
                        if (!updated) {
                            SecurityProfileStatefulFilter bridge = new SecurityProfileStatefulFilter();
                            bridge.setSecurityProfileID(securityProfileID);
                            bridge.setInterfaceTypeID(statefulConfigurationAssignment.getInterfaceTypeID());
                            bridge.setStatefulFilterID(statefulConfigurationAssignment.getStatefulConfigurationID());
                            bridge.save(transaction);
                        }
                    }

                    // Remove Any Stale Bridges
                    for (SecurityProfileStatefulFilter bridge : bridgeList) {
                        boolean found = false;
                        for (StatefulConfigurationAssignment statefulConfigurationAssignment : policyExtension.getStatefulConfigurationAssignments().list()) {
                            if (statefulConfigurationAssignment.getInterfaceTypeID().equals(bridge.getInterfaceTypeID())
                                    && statefulConfigurationAssignment.getStatefulConfigurationID().equals(bridge.getStatefulFilterID())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            try {
                                // A failed delete is only logged and does not stop the save.
                                bridge.delete(transaction);
                            } catch (Exception ex) {
                                log.warn("Could not delete bridge", ex);
                            }
                        }
                    }
                }

                // Rule IDs
                Set<Integer> ruleIDs = null;
                // saveRules always runs. A null rule list stays null and leaves the rules assigned
                // directly to this policy unchanged.
                if (policyExtension.getFirewallRuleIDs() != null) {
                    ruleIDs = new HashSet<>(policyExtension.getFirewallRuleIDs());
                }
                saveRules(
                        securityProfileID,
                        ruleIDs,
                        transaction);

                // Require Update
                HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(securityProfileID, transaction);
            }
        }
    }

    @Override
    public FirewallPolicyExtension convert(SecurityProfileStatus securityProfileStatus, List<SecurityProfile> securityProfileChain, boolean overridesOnly, UserContext context) throws SQLException {
        ModuleStatusProvider<SecurityProfile> provider = SecurityProfileStatus.getProvider("FW");
        if (provider != null) {
            // The "FW" provider is cast to the firewall status provider type, which must hold for
            // the getValue and getInheritedValue calls below.
            NetworkUIExtensions.FirewallSecurityProfileStatusProvider statusProvider = (NetworkUIExtensions.FirewallSecurityProfileStatusProvider) provider;
            if (statusProvider.isVisible(securityProfileStatus.hideUnlicensedModules(), context)) {
                // Common Results
                SecurityProfile policy = securityProfileStatus.getSecurityProfile();
                Integer policyID = policy.getSecurityProfileID();
                FirewallPolicyExtension policyExtension = new FirewallPolicyExtension();

                // Module Status
                String state = statusProvider.getValue(policy, context);
                // An empty own state means the policy does not set one; the inherited value is
                // looked up only when inherited values are wanted.
                if (state.isEmpty() && !overridesOnly) {
                    state = statusProvider.getInheritedValue(new ArrayList<>(securityProfileChain), context);
                }
                if (!state.isEmpty()) {
                    // The state string is parsed as an integer code; an empty string, own and
                    // inherited, leaves the state unset.
                    policyExtension.setState(FirewallPolicyExtension.State.forValue(Integer.parseInt(state)));
                }
                policyExtension.setModuleStatus(getModuleStatus(statusProvider, policy, context));

                try (TNConnection connection = context.beginConnection()) {
                    // Global Stateful Configuration ID
                    Integer globalID = null;
                    // The first profile in the given chain order with a non-null stateful filter
                    // ID wins; for example a chain whose first profile has null and second has 12
                    // yields 12.
                    for (SecurityProfile securityProfile: securityProfileChain) {
                        if (globalID == null) {
                            NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
                            if (networkSecurityProfile.getStatefulFilterID() != null) {
                                globalID = networkSecurityProfile.getStatefulFilterID();
                            }
                        }
                    }
                    if (globalID != null) {
                        policyExtension.setGlobalStatefulConfigurationID(globalID);
                    }

                    // Stateful Configuration Assignments
                    Criteria criteria1 = new Criteria().where("SecurityProfileID", policyID);
                    List<InterfaceType> interfaceTypeList = InterfaceTypePeer.doSelect(criteria1, connection);
                    if (!interfaceTypeList.isEmpty()) {
                        StatefulConfigurationAssignments statefulConfigurationAssignments = new StatefulConfigurationAssignments();

                        Set<Integer> bridgeSet = new HashSet<>();
                        Criteria criteria2 = new Criteria().where("SecurityProfileID", policyID);
                        List<SecurityProfileStatefulFilter> bridgeList = SecurityProfileStatefulFilterPeer.doSelect(criteria2, connection);

                        // Populate Interfaces With Stateful Configurations
                        for (InterfaceType interfaceType : interfaceTypeList) {
                            // Each interface type with its own bridge is reported with that
                            // bridge's configuration, and its ID is recorded in bridgeSet.
                            for (SecurityProfileStatefulFilter bridge : bridgeList) {
                                if (bridge.getInterfaceTypeID().equals(interfaceType.getInterfaceTypeID())) {
                                    statefulConfigurationAssignments.add(new StatefulConfigurationAssignment()
                                            .withInterfaceTypeID(bridge.getInterfaceTypeID())
                                            .withStatefulConfigurationID(bridge.getStatefulFilterID())
                                    );
                                    bridgeSet.add(bridge.getInterfaceTypeID());
                                }
                            }
                        }

                        // Populate Interfaces Without Stateful Configurations
                        if (globalID != null) {
                            for (InterfaceType interfaceType : interfaceTypeList) {
                                if (!bridgeSet.contains(interfaceType.getInterfaceTypeID())) {
                                    statefulConfigurationAssignments.add(new StatefulConfigurationAssignment()
                                            .withInterfaceTypeID(interfaceType.getInterfaceTypeID())
                                            .withStatefulConfigurationID(globalID)
                                    );
                                }
                            }
                        }

                        // Sort Stateful Configuration Assignments
                        if (!statefulConfigurationAssignments.isEmpty()) {
                            // Sorting by interface type ID gives a stable order regardless of
                            // query order.
                            Collections.sort(statefulConfigurationAssignments.list(), (o1, o2) -> o1.getInterfaceTypeID().compareTo(o2.getInterfaceTypeID()));
                            policyExtension.setStatefulConfigurationAssignments(statefulConfigurationAssignments);
                        }
                    }

                    // Rule IDs
                    Set<Integer> ruleIDs = new HashSet<>();
                    // Rule IDs are merged over every profile in the passed chain, so which
                    // profiles count is decided by the chain the caller passes in.
                    for (SecurityProfile securityProfile : securityProfileChain) {
                        Where where = new Where("SecurityProfileID", securityProfile.getSecurityProfileID());
                        ruleIDs.addAll(SecurityProfilePacketFilterPeer.getPacketFilterIds(where, connection));
                    }
                    ModuleRuleIDs ruleList = null;
                    // Rule IDs are sorted ascending, and the field stays unset rather than holding
                    // an empty list when no rule is found.
                    if (!ruleIDs.isEmpty()) {
                        ruleList = new ModuleRuleIDs();
                        ruleList.addAll(ruleIDs);
                        Collections.sort(ruleList);
                    }
                    if (ruleList != null && !ruleList.isEmpty()) {
                        policyExtension.setFirewallRuleIDs(ruleList);
                    }
                }
                return policyExtension;
            }
        }
        return null;
    }

    /**
     * Unions the packet filter IDs bridged to the policy and to every profile in the chain; for
     * example policy rules {10,11} and chain rules {11,12} give {10,11,12}.
     */
    private Set<Integer> getAssignedRules(Integer policyID, List<Integer> profileChain, TNSession session) throws SQLException {
        Set<Integer> assigned = new HashSet<>();
        // A null policy ID skips the direct query and returns only chain rules.
        if (policyID != null) {
            Criteria criteria = new Criteria().where("SecurityProfileID", policyID);
            List<SecurityProfilePacketFilter> bridgeList = SecurityProfilePacketFilterPeer.doSelect(criteria, session);
            for (SecurityProfilePacketFilter bridge : bridgeList) {
                assigned.add(bridge.getPacketFilterID());
            }
        }
        if (!profileChain.isEmpty()) {
            // One IN query covers the whole chain instead of one query per profile.
            Criteria criteria = new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
            List<SecurityProfilePacketFilter> bridgeList = SecurityProfilePacketFilterPeer.doSelect(criteria, session);
            for (SecurityProfilePacketFilter bridge : bridgeList) {
                assigned.add(bridge.getPacketFilterID());
            }
        }
        return assigned;
    }

    /**
     * Makes the set of rules bridged directly to the profile equal ruleIDs and returns whether any
     * bridge was inserted or deleted; a null set does nothing and returns false.
     */
    private boolean saveRules(Integer policyID, Set<Integer> ruleIDs, TNTransaction transaction) throws SQLException, ValidationException {
        boolean changed = false;
        if (ruleIDs != null) {
            Criteria criteria = new Criteria().where(new Where("SecurityProfileID", policyID));
            List<SecurityProfilePacketFilter> bridgeList = SecurityProfilePacketFilterPeer.doSelect(criteria, transaction);

            // Each rule ID is validated before its bridge is written; the first invalid one
            // throws, leaving any earlier inserts only in the uncommitted transaction.
            for (Integer ruleID : ruleIDs) {
                // Validate Rule ID
                try {
                    // Any exception from the lookup, including a missing row, is reported as an
                    // invalid firewall rule ID.
                    PacketFilterPeer.retrieveByPK(ruleID, transaction);
                } catch (Exception ex) {
                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidFirewallRuleID"));
                }

                // Write Bridge
                boolean found = false;
                for (SecurityProfilePacketFilter bridge : bridgeList) {
                    if (bridge.getPacketFilterID().equals(ruleID)) {
                        found = true;
                    }
                }
                // Only rules without an existing bridge are inserted; for example existing {1,2}
                // and wanted {2,3} insert 3 here and delete 1 below, returning true.
                if (!found) {
                    SecurityProfilePacketFilter bridge = new SecurityProfilePacketFilter();
                    bridge.setSecurityProfileID(policyID);
                    bridge.setPacketFilterID(ruleID);
                    bridge.save(transaction);
                    changed = true;
                }
            }

            // Remove Any Stale Bridges
            for (SecurityProfilePacketFilter bridge : bridgeList) {
                boolean found = false;
                for (Integer ruleID : ruleIDs) {
                    if (ruleID.equals(bridge.getPacketFilterID())) {
                        found = true;
                    }
                }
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
     * Reads the rule IDs bridged directly to the policy, plus those of each profile in the chain
     * when one is given, on a fresh read connection.
     */
    private Set<Integer> convertRules(Integer policyID, List<SecurityProfile> securityProfileChain, UserContext context) throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            Set<Integer> ruleIDs = new HashSet<>();
            Where where1 = new Where("SecurityProfileID", policyID);
            ruleIDs.addAll(SecurityProfilePacketFilterPeer.getPacketFilterIds(where1, connection));
            if (securityProfileChain != null) {
                for (SecurityProfile securityProfile : securityProfileChain) {
                    Where where2 = new Where("SecurityProfileID", securityProfile.getSecurityProfileID());
                    ruleIDs.addAll(SecurityProfilePacketFilterPeer.getPacketFilterIds(where2, connection));
                }
            }
            return ruleIDs;
        }
    }
}
