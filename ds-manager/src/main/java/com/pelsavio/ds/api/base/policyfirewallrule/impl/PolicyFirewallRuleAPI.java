package com.pelsavio.ds.api.base.policyfirewallrule.impl;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRule;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRuleWithOverrides;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRules;
import com.pelsavio.ds.api.base.policy.impl.PolicyUtil;
import com.pelsavio.ds.api.base.policyfirewall.impl.PolicyFirewallAPI;
import com.pelsavio.ds.api.base.policyfirewallrule.contract.IPolicyFirewallRuleAPI;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads, modifies and resets firewall rules as seen on one policy. Each one is the base rule
 * merged with overrides from the policy and, unless overrides only is requested, from the policies
 * it inherits from.
 */
public class PolicyFirewallRuleAPI implements IPolicyFirewallRuleAPI {
    final static Log log = LogFactory.getLog(PolicyFirewallRuleAPI.class);

    @Override
    public FirewallRules listFirewallRulesOnPolicy(HttpServletRequest request, Integer policyID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A missing overrides parameter means the full merged rule, not overrides only.
        final boolean overridesOnly = (overrides == null) ? false : overrides;

        // validate the policy there are two scenarios, a FW rule can exist in a shared policy thru inheritance, or in a user defined policy.
        PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "FW", context);

        // get the firewall rule IDs on this policy, including hosts that inherit this security profile, or
        // in any security profile that this security profile inherits from.
        PolicyFirewallAPI computerFirewallAPI = new PolicyFirewallAPI();
        ModuleRuleIDs firewallRuleIDs = computerFirewallAPI.listFirewallRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();

        FirewallRules firewallRules = new FirewallRules();

        if (firewallRuleIDs != null) {
            List<FirewallRuleWithOverrides> wrapperList = new ArrayList<>();
            // we have firewall rule IDs, need to find the override we want to apply, and apply it
            try (TNConnection connection = context.beginConnection()) {
                // In overrides mode the chain holds only this policy, so overrides inherited from
                // parent policies are not reported.
                List<Integer> chain = new ArrayList<>();
                if (overridesOnly) {
                    chain.add(policyID);
                } else {
                    // get the inheritance chain from this security profile to the most-root of the "shared policies"
                    chain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, connection);
                }

                // for all of the firewall rules on this security profile, apply modifications from this and all parents
                for (Integer ruleID : firewallRuleIDs) {
                    // Wrappers are built while the connection is open. Conversion runs after it
                    // closes and reads only the wrapper and the rule already loaded into it.
                    wrapperList.add(getWrapper(chain, ruleID, overridesOnly, connection));
                }
            }

            for (FirewallRuleWithOverrides wrapper : wrapperList) {
                // In overrides mode, assigned rules that this policy does not override are dropped
                // from the list, so the count can be smaller than the number of assigned rules.
                if (overridesOnly && !wrapper.hasOverrides())
                    continue;
                firewallRules.add(convert(wrapper, overridesOnly));
            }
        }

        // The item count always matches the returned list, including zero when the policy has no
        // assigned rule IDs.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", firewallRules.size());
        return firewallRules;
    }

    @Override
    public FirewallRule describeFirewallRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer firewallRuleID, Boolean overrides) throws Exception {
        return getFirewallRuleOnPolicy(request, policyID, firewallRuleID, overrides, true);
    }

    /**
     * Request fields are merged into this policy's override for the rule and never into the base
     * rule. The result is read back through the same path as describe.
     */
    @Override
    public FirewallRule modifyFirewallRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer firewallRuleID, FirewallRule requestFirewallRule, Boolean overrides) throws Exception {

        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A missing body is rejected before the policy is validated.
        if (requestFirewallRule == null) {
            throw new BadRequestException();
        }

        // do not need overrides only parameter here.

        // validate the policy there are two scenarios, a FW rule can exist in a shared policy thru inheritance, or in a user defined policy.
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "FW", context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        // first lets see if this rule is assigned to the policy. the list only lists applied firewall rules, however, it will include rules from shared policies IE Linux Base
        PolicyFirewallAPI computerFirewallAPI = new PolicyFirewallAPI();
        ModuleRuleIDs firewallRuleIDs = computerFirewallAPI.listFirewallRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();
        if (firewallRuleIDs != null) {
            // get the firewall rule on this policy.
            // this should be similiar to how we list firewall rules with overrides.
            Integer ruleID = null;
            // Without a break the last match wins, but every match equals firewallRuleID, so the
            // result is the same as stopping at the first.
            for (Integer id : firewallRuleIDs) {
                if (id.equals(firewallRuleID)) {
                    ruleID = id;
                }
            }
            if (ruleID != null) {
                PacketFilterOverride override = null;
                try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();
                    criteria.and(new Where("SecurityProfileID", policyID));
                    criteria.and(new Where("PacketFilterID", ruleID));
                    List<PacketFilterOverride> ruleOverrides = PacketFilterOverridePeer.doSelect(criteria, connection);
                    if (!ruleOverrides.isEmpty()) {
                        // Only the first override row for this policy and rule is used; any
                        // further rows are ignored.
                        override = ruleOverrides.get(0);
                    }
                }

                // The new override is built with its keys set but is not saved here. Whether it is
                // saved is decided later by hasEffect().
                if (override == null) {
                    override = new PacketFilterOverride();
                    override.setSecurityProfileID(policyID);
                    override.setPacketFilterID(ruleID);
                }

                // the firewall rule to modify probably wont validate, this is because for deep packet scan rules require deep packet scan type etc.
                // only fields that are passed should be modified
                // only certain fields can be modified on tnPacketFilter and its override

                boolean updated = FirewallRuleWithOverrides.update(override, requestFirewallRule);


                // now need to check that the values are allowed for the rule type.
                try (TNConnection connection = context.beginConnection()) {
                    // Validation runs after the request has been merged into the override in
                    // memory and before any transaction opens, so a rejected request throws
                    // without touching the database. It also runs when update() reported no
                    // change, so invalid or read-only fields are rejected even for a no-op
                    // request.
                    PacketFilter packetFilter = PacketFilterPeer.retrieveByPK(ruleID, connection);
                    FirewallRuleWithOverrides.validateOverride(packetFilter, override);
                    FirewallRuleWithOverrides.validateReadOnlyFields(packetFilter, requestFirewallRule);
                }

                // A request that changed no override field opens no transaction at all, and the
                // method only re-reads the rule.
                if (updated) {
                    boolean changed = false;
                    try (TNTransaction transaction = context.beginTransaction()) {
                        // validate and save.

                        if (override.hasEffect()) {
                            // An override with an effect is saved whether it was loaded or newly
                            // built. One that no longer has an effect is deleted only if it
                            // already exists, so a new override with no effect is never written.
                            override.validate();
                            override.save(transaction);
                            changed = true;
                        } else if (!override.isNew()) {
                            override.delete(transaction);
                            changed = true;
                        }

                        // When neither save nor delete happened, the transaction closes without
                        // commit, and no audit, host update or scheduler poke is issued.
                        if (changed) {
                            // audit update rule on any hosts that inherit from the security profile or any security profile that this one inherits from.
                            // its very possible inheritance wont have changed at all, in which case it may be beneficial to iterate over the chain here.
                            // in case that the inheritance is changed.
                            securityProfile.auditUpdated(transaction);

                            // update all of the hosts that inherit from this security profile, or any security profile that this one inherits from.
                            HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                            transaction.commit();
                            // The poke happens only after a successful commit.
                            Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                        }
                    }
                }
            }
        }

        // When the rule is not among the policy's assigned IDs, nothing is modified and this call
        // throws NotFoundException, either for an unknown rule or for one not assigned to the
        // policy.
        return getFirewallRuleOnPolicy(request, policyID, firewallRuleID, overrides, true);
    }

    /**
     * Removes this policy's override for the rule, if one exists, and never creates one.
     */
    @Override
    public FirewallRule resetFirewallRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer firewallRuleID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // do not need overrides only parameter here.

        // validate the policy there are two scenarios, a FW rule can exist in a shared policy thru inheritance, or in a user defined policy.
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "FW", context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        // first lets see if this rule is assigned to the policy. the list only lists applied firewall rules, however, it will include rules from shared policies IE Linux Base
        PolicyFirewallAPI computerFirewallAPI = new PolicyFirewallAPI();
        ModuleRuleIDs firewallRuleIDs = computerFirewallAPI.listFirewallRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();
        if (firewallRuleIDs != null) {
            // get the firewall rule on this policy.
            // this should be similiar to how we list firewall rules with overrides.
            Integer ruleID = null;
            for (Integer id : firewallRuleIDs) {
                if (id.equals(firewallRuleID)) {
                    ruleID = id;
                    break;
                }
            }
            if (ruleID != null) {
                PacketFilterOverride override = null;
                try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();
                    criteria.and(new Where("SecurityProfileID", policyID));
                    criteria.and(new Where("PacketFilterID", ruleID));
                    List<PacketFilterOverride> ruleOverrides = PacketFilterOverridePeer.doSelect(criteria, connection);
                    if (!ruleOverrides.isEmpty()) {
                        override = ruleOverrides.get(0);
                    }
                }

                // we do not want to create an override.

                if (override != null) {
                    try (TNTransaction transaction = context.beginTransaction()) {
                        // Only the override stored on this policy is removed. Overrides held by
                        // policies further up the inheritance chain stay in place, so the returned
                        // rule can still show inherited overrides.
                        override.delete(transaction);
                        // audit update rule on any hosts that inherit from the security profile or any security profile that this one inherits from.
                        // its very possible inheritance wont have changed at all, in which case it may be beneficial to iterate over the chain here.
                        // in case that the inheritance is changed.
                        securityProfile.auditUpdated(transaction);

                        // update all of the hosts that inherit from this security profile, or any security profile that this one inherits from.
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                        transaction.commit();
                    }
                    // The poke happens after the transaction has closed, and only when an override
                    // existed and was deleted.
                    Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                }
            }
        }

        // Passing false means an unassigned rule returns null here instead of throwing, unlike
        // modify and describe.
        return getFirewallRuleOnPolicy(request, policyID, firewallRuleID, overrides, false);
    }

    /**
     * Shared lookup behind describe, modify and reset. It re-validates the policy and re-lists the
     * assigned rule IDs on every call.
     */
    private FirewallRule getFirewallRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer firewallRuleID, Boolean overrides, boolean throwNotFoundException) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        final boolean overridesOnly = (overrides == null) ? false : overrides;

        // validate the policy there are two scenarios, a FW rule can exist in a shared policy thru inheritance, or in a user defined policy.
        PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "FW", context);

        // get the firewall rule IDs on this policy, including hosts that inherit this security profile, or
        // in any security profile that this security profile inherits from.
        PolicyFirewallAPI computerFirewallAPI = new PolicyFirewallAPI();
        ModuleRuleIDs firewallRuleIDs = computerFirewallAPI.listFirewallRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();

        if (firewallRuleIDs != null) {

            FirewallRuleWithOverrides wrapper = null;
            // for all of the firewall rules on this security profile, find the one we want to describe.
            for (Integer ruleID : firewallRuleIDs) {
                // The inheritance chain is loaded only for the requested rule, not for every
                // assigned rule.
                if (ruleID.equals(firewallRuleID)) {
                    try (TNConnection connection = context.beginConnection()) {
                        List<Integer> chain = new ArrayList<>();
                        if (overridesOnly) {
                            chain.add(policyID);
                        } else {
                            // get the inheritance chain this security profile to the most-root of the "shared policies"
                            chain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, connection);
                        }

                        wrapper = getWrapper(chain, ruleID, overridesOnly, connection);
                    }
                }
            }

            if (wrapper != null) {
                // In overrides mode a rule without overrides yields an empty FirewallRule rather
                // than null or a not-found error.
                if (overridesOnly && !wrapper.hasOverrides())
                    return new FirewallRule();
                return convert(wrapper, overridesOnly);
            }
        }

        // Reached only when the rule is not in the policy's assigned IDs. Any exception from the
        // primary-key lookup is reported as an unknown rule; otherwise the rule exists but is not
        // assigned to this policy.
        if (throwNotFoundException) {
            try (TNConnection connection = context.beginConnection()) {
                PacketFilterPeer.retrieveByPK(firewallRuleID, connection);
            } catch (Exception ex) {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.firewallRule.notFound", new Object[]{firewallRuleID}));
            }

            throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.firewallRule.notAssignedToPolicy", new Object[]{firewallRuleID}));
        }

        // Only reached with throwNotFoundException false and the rule not assigned, so callers of
        // that mode must accept null.
        return null;
    }

    /**
     * Builds the rule view for one policy. Each policy in the chain is checked for an override in
     * the order the chain lists them, and only the first matching row per policy is applied. The
     * base rule is applied after all overrides, and only when overridesOnly is false, so in that
     * mode the wrapper carries override values alone.
     */
    private FirewallRuleWithOverrides getWrapper(List<Integer> chain, Integer ruleID, boolean overridesOnly, TNSession session) throws Exception {
        PacketFilter rule = PacketFilterPeer.retrieveByPK(ruleID, session);
        FirewallRuleWithOverrides wrapper = new FirewallRuleWithOverrides();
        wrapper.setRule(rule);

        // for all of the policies that are in the inheritance chain, apply overrides.
        for (Integer policyID : chain) {
            // try each policy in the chain for an override.
            Criteria criteria = new Criteria();
            criteria.and(new Where("SecurityProfileID", policyID));
            criteria.and(new Where("PacketFilterID", ruleID));
            // The same lookup runs once per chain entry on the caller's session, so a chain of
            // three policies costs three selects for every rule.
            List<PacketFilterOverride> overrideList = PacketFilterOverridePeer.doSelect(criteria, session);
            if (!overrideList.isEmpty()) {
                wrapper.applyOverride(overrideList.get(0));
            }
        }

        if (!overridesOnly) {
            wrapper.applyRule(rule);
        }

        return wrapper;
    }

    /**
     * Maps the merged wrapper to the API object. In overrides mode every field that comes only
     * from the base rule stays null. IP, port, logging, alert, schedule and context values come
     * from the wrapper, so they reflect overrides in both modes.
     */
    private FirewallRule convert(FirewallRuleWithOverrides wrapper, boolean overridesOnly) {
        PacketFilter packetFilter = wrapper.getRule();

        // need to map this to a firewall rule.
        // if overrides only, only pass on the overrides, the other parameters will be null.

        String name = overridesOnly ? null : packetFilter.getName();
        String description = overridesOnly ? null : packetFilter.getDescription();
        FirewallRule.Action action = overridesOnly ? null : FirewallRule.Action.forValue(packetFilter.getFilterAction());
        FirewallRule.Priority priority = overridesOnly ? null : FirewallRule.Priority.forValue(packetFilter.getPriority());
        FirewallRule.Direction direction = overridesOnly ? null : FirewallRule.Direction.forValue(packetFilter.getPacketDirection());
        FirewallRule.FrameType frameType = overridesOnly ? null : FirewallRule.FrameType.forValue(packetFilter.getFrameType());
        Integer frameNumber = overridesOnly ? null : packetFilter.getFrame();
        Boolean frameNot = overridesOnly ? null : packetFilter.getFrameNot();
        FirewallRule.Protocol protocol = overridesOnly ? null : FirewallRule.Protocol.forValue(packetFilter.getProtocolType());
        Boolean protocolNot = overridesOnly ? null : packetFilter.getProtocolNot();

        // The IP type is read from the wrapper, so it is present in overrides mode too. The value
        // fields filled in depend on the type, and all others stay null; for example, RANGE sets
        // only the range from and to fields.
        FirewallRule.IPType sourceIPType = wrapper.getSourceIPType();
        String sourceIPValue = null;
        String sourceIPMask = null;
        String sourceIPRangeFrom = null;
        String sourceIPRangeTo = null;
        String[] sourceIPMultiple = null;
        Integer sourceIPListID = null;
        if (sourceIPType!=null) {
            switch (sourceIPType) {
                case IP_LIST:
                    sourceIPListID = wrapper.getSourceIPListID();
                    break;
                case MASKED_IP:
                    sourceIPValue = wrapper.getSourceIPValue();
                    sourceIPMask = wrapper.getSourceIPMask();
                    break;
                case MULTIPLE:
                    sourceIPMultiple = wrapper.getSourceIPMultiple();
                    break;
                case RANGE:
                    sourceIPRangeFrom = wrapper.getSourceIPRangeFrom();
                    sourceIPRangeTo = wrapper.getSourceIPRangeTo();
                    break;
                case SINGLE:
                    sourceIPValue = wrapper.getSourceIPValue();
                    break;
            }
        }

        FirewallRule.MACType sourceMACType = null;
        String sourceMACValue = null;
        String[] sourceMACMultiple = null;
        Integer sourceMACListID = null;
        Boolean sourceMACNot = null;
        if (!overridesOnly) {
            // MAC settings are read from the base rule only, and are skipped entirely in overrides
            // mode.
            sourceMACType = FirewallRule.MACType.forValue(packetFilter.getSourceMACType());
            if (sourceMACType!=null) {
                switch (sourceMACType) {
                    case MAC_LIST:
                        sourceMACListID = packetFilter.getSourceMACListID();
                        break;
                    case MULTIPLE:
                        // the MAC's multiple field is comma delimited, split, trim and add to mac.
                        sourceMACMultiple = packetFilter.getSourceMACs().split("\\s*,\\s*");
                        break;
                    case SINGLE:
                        sourceMACValue = packetFilter.getSourceMAC();
                        break;
                }
            }
            sourceMACNot = packetFilter.getSourceMACNot();
        }

        FirewallRule.PortType sourcePortType = wrapper.getSourcePortType();
        String[] sourcePortMultiple = null;
        Integer sourcePortListID = null;
        if (sourcePortType != null) {
            switch (sourcePortType) {
                case MULTIPLE:
                    sourcePortMultiple = wrapper.getSourcePortMultiple();
                    break;
                case PORT_LIST:
                    sourcePortListID = wrapper.getSourcePortListID();
                    break;
            }
        }

        FirewallRule.IPType destinationIPType = wrapper.getDestinationIPType();
        String destinationIPValue = null;
        String destinationIPMask = null;
        String destinationIPRangeFrom = null;
        String destinationIPRangeTo = null;
        String[] destinationIPMultiple = null;
        Integer destinationIPListID = null;
        if (destinationIPType!=null) {
            switch (destinationIPType) {
                case IP_LIST:
                    destinationIPListID = wrapper.getDestinationIPListID();
                    break;
                case MASKED_IP:
                    destinationIPValue = wrapper.getDestinationIPValue();
                    destinationIPMask = wrapper.getDestinationIPMask();
                    break;
                case MULTIPLE:
                    destinationIPMultiple = wrapper.getDestinationIPMultiple();
                    break;
                case RANGE:
                    destinationIPRangeFrom = wrapper.getDestinationIPRangeFrom();
                    destinationIPRangeTo = wrapper.getDestinationIPRangeTo();
                    break;
                case SINGLE:
                    destinationIPValue = wrapper.getDestinationIPValue();
                    break;
            }
        }

        FirewallRule.MACType destinationMACType = null;
        String destinationMACValue = null;
        String[] destinationMACMultiple = null;
        Integer destinationMACListID = null;
        Boolean destinationMACNot = null;
        if (!overridesOnly) {
            destinationMACType = FirewallRule.MACType.forValue(packetFilter.getDestinationMACType());
            if (destinationMACType!=null) {
                switch (destinationMACType) {
                    case MAC_LIST:
                        destinationMACListID = packetFilter.getDestinationMACListID();
                        break;
                    case MULTIPLE:
                        // The regex strips whitespace around each comma; for example "A , B,C"
                        // gives ["A", "B", "C"]. Whitespace before the first or after the last
                        // entry is kept. As with String.split, trailing empty entries are dropped,
                        // so "A,B," gives two entries.
                        destinationMACMultiple = packetFilter.getDestinationMACs().split("\\s*,\\s*");
                        break;
                    case SINGLE:
                        destinationMACValue = packetFilter.getDestinationMAC();
                        break;
                }
            }
            destinationMACNot = packetFilter.getDestinationMACNot();
        }

        FirewallRule.PortType destinationPortType = wrapper.getDestinationPortType();
        String[] destinationPortMultiple = null;
        Integer destinationPortListID = null;
        if (destinationPortType != null) {
            switch (destinationPortType) {
                case MULTIPLE:
                    destinationPortMultiple = wrapper.getDestinationPortMultiple();
                    break;
                case PORT_LIST:
                    destinationPortListID = wrapper.getDestinationPortListID();
                    break;
            }
        }

        Boolean anyFlags = null;
        FirewallRule.TCPFlag[] tcpFlags = null;
        Boolean tcpNot = null;
        Integer icmpType = null;
        Integer icmpCode = null;
        Boolean icmpNot = null;
        Integer protocolNumber = null;
        if (!overridesOnly) {
            anyFlags = packetFilter.getAnyFlags();
            // A null anyFlags leaves the TCP, ICMP and protocol number fields all null.
            if (anyFlags != null) {
                // When anyFlags is true, TCP flag and ICMP details are not reported, but a
                // protocol number can still be.
                if (!anyFlags) {
                    // only tcp and "tcp packet" have flags.
                    if (packetFilter.getProtocolType() == PacketFilter.PROTOCOL_TYPE_TCP
                    || packetFilter.getProtocolType() == PacketFilter.PROTOCOL_TYPE_TCP_UDP) {
                        // tcp flags. convert int bitmap to java classes.
                        if (packetFilter.getTcpFlags() != 0) {
                            // Every flag whose bit is set in the bitmap is added, in the enum's
                            // declaration order. For example, a bitmap equal to the OR of two
                            // flags' values yields exactly those two flags. A zero bitmap leaves
                            // tcpFlags null rather than an empty array.
                            List<FirewallRule.TCPFlag> tcpFlagsList = new ArrayList<>();
                            for (FirewallRule.TCPFlag flag : FirewallRule.TCPFlag.values()) {
                                if ((packetFilter.getTcpFlags() & flag.getValue()) != 0) {
                                    tcpFlagsList.add(flag);
                                }
                            }
                            // The bitmap can be non-zero yet match no known flag. The array is
                            // then left null, never empty.
                            if (!tcpFlagsList.isEmpty()) {
                                tcpFlags = tcpFlagsList.toArray(new FirewallRule.TCPFlag[0]);
                            }
                        }
                        tcpNot = packetFilter.getTcpNot();
                    }
                    // only ICMP types "has icmp type and code properties"
                    if (packetFilter.getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMP) {
                        icmpType = packetFilter.getIcmpType();
                        icmpCode = packetFilter.getIcmpCode();
                        icmpNot = packetFilter.getIcmpNot();
                    }
                }
                // only some types of protocol have a protocol number.
                if (packetFilter.getProtocolType() == PacketFilter.PROTOCOL_TYPE_OTHER) {
                    // The protocol number is reported only for protocol type 255, and is
                    // independent of anyFlags being false.
                    protocolNumber = packetFilter.getProtocol();
                }
            }
        }

        // The ID always comes from the base rule, so even in overrides mode, where most fields are
        // null, each item identifies its rule.
        FirewallRule firewallRule = new FirewallRule()
                .withID(packetFilter.getPacketFilterID())
                .withName(name)
                .withDescription(description)
                .withAction(action)
                .withPriority(priority)
                .withDirection(direction)
                .withFrameType(frameType)
                .withFrameNumber(frameNumber)
                .withFrameNot(frameNot)
                .withProtocol(protocol)
                .withProtocolNumber(protocolNumber)
                .withProtocolNot(protocolNot)
                .withSourceIPType(sourceIPType)
                .withSourceIPValue(sourceIPValue)
                .withSourceIPMask(sourceIPMask)
                .withSourceIPRangeFrom(sourceIPRangeFrom)
                .withSourceIPRangeTo(sourceIPRangeTo)
                .withSourceIPMultiple(sourceIPMultiple)
                .withSourceIPListID(sourceIPListID)
                .withSourceIPNot(wrapper.getSourceIPNot())
                .withSourceMACType(sourceMACType)
                .withSourceMACValue(sourceMACValue)
                .withSourceMACMultiple(sourceMACMultiple)
                .withSourceMACListID(sourceMACListID)
                .withSourceMACNot(sourceMACNot)
                .withSourcePortType(sourcePortType)
                .withSourcePortListID(sourcePortListID)
                .withSourcePortMultiple(sourcePortMultiple)
                .withSourcePortNot(wrapper.getSourcePortNot())
                .withDestinationIPType(destinationIPType)
                .withDestinationIPValue(destinationIPValue)
                .withDestinationIPMask(destinationIPMask)
                .withDestinationIPRangeFrom(destinationIPRangeFrom)
                .withDestinationIPRangeTo(destinationIPRangeTo)
                .withDestinationIPMultiple(destinationIPMultiple)
                .withDestinationIPListID(destinationIPListID)
                .withDestinationIPNot(wrapper.getDestinationIPNot())
                .withDestinationMACType(destinationMACType)
                .withDestinationMACValue(destinationMACValue)
                .withDestinationMACMultiple(destinationMACMultiple)
                .withDestinationMACListID(destinationMACListID)
                .withDestinationMACNot(destinationMACNot)
                .withDestinationPortType(destinationPortType)
                .withDestinationPortListID(destinationPortListID)
                .withDestinationPortMultiple(destinationPortMultiple)
                .withDestinationPortNot(wrapper.getDestinationPortNot())
                .withAnyFlags(anyFlags)
                .withTCPFlags(tcpFlags)
                .withTCPNot(tcpNot)
                .withICMPType(icmpType)
                .withICMPCode(icmpCode)
                .withICMPNot(icmpNot)
                .withLogDisabled(wrapper.getLoggingDisabled())
                .withIncludePacketData(wrapper.getIncludePacketData())
                .withAlertEnabled(wrapper.getAlertEnabled())
                .withScheduleID(wrapper.getScheduleID())
                .withContextID(wrapper.getContextID());

        return firewallRule;
    }
}
