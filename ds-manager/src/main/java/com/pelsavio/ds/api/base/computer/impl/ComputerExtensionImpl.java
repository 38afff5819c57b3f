/*
 * Defines the shared base for per-module parts of an API computer. Each subclass implements save,
 * which writes a module's setting from a Computer inside a transaction, and convert, which builds
 * the module's API view from a host status, a security profile chain and an overrides-only flag.
 * The helpers cover the rest. One walks a security profile and its parents into a list for
 * inheritance lookups. One finds an assigned rule that depends on a given rule. One builds agent
 * and appliance status from a status provider, and one turns a rule ID set into a sorted
 * ModuleRuleIDs.
 */
package com.pelsavio.ds.api.base.computer.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.util.DependencyUtilities;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.api.base.computer.objects.ComputerExtension;
import com.pelsavio.ds.api.base.computer.objects.ComputerModuleStatus;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ComputerExtensionImpl {
    protected final static Log log = LogFactory.getLog(ComputerExtensionImpl.class);

    abstract public void save(HostStatus hostStatus, Computer computer, TNTransaction transaction) throws ValidationException, SQLException;

    abstract public ComputerExtension convert(HostStatus hostStatus, List<SecurityProfile> securityProfileChain, boolean overridesOnly, UserContext userContext) throws SQLException;

    /**
     * Returns the profile with securityProfileID followed by each ancestor, nearest first, all
     * read over one connection that the try block closes. A null ID returns an empty list without
     * opening a connection. For example, profile 7 whose parent is 3, where 3 has no parent, gives
     * [7, 3].
     */
    protected List<SecurityProfile> getSecurityProfileChain(Integer securityProfileID, Context context) throws SQLException {
        List<SecurityProfile> securityProfileChain = new ArrayList<>();
        if (securityProfileID != null) {
            try (TNConnection connection = context.beginConnection()) {
                SecurityProfile securityProfile = SecurityProfilePeer.retrieveByPK(securityProfileID, connection);
                // The walk stops when a profile has no parent ID or when a lookup yields null, so
                // the list ends at the last profile found.
                while (securityProfile != null) {
                    securityProfileChain.add(securityProfile);
                    if (securityProfile.getParentSecurityProfileID() != null) {
                        securityProfile = SecurityProfilePeer.retrieveByPK(securityProfile.getParentSecurityProfileID(), connection);
                    } else {
                        securityProfile = null;
                    }
                }
            }
        }
        return securityProfileChain;
    }

    /**
     * Returns the ID of an assigned rule that depends on cannotRemoveruleID.
     *
     * @param cannotRemoveruleID The rule to check for.
     * @param assignedRuleIDs Current set of assigned rules.
     * @param dependencySet Rule dependency set.
     *
     * @return The ID of the cannotRemoveruleID's dependent rule, if it is found in assignedRuleIDs; otherwise,
     *         null. (Note: if cannotRemoveruleID itself is in assignedRuleIDs, but is not a dependent,
     *         null is returned.)
     */
    protected Integer getDependency(Integer cannotRemoveruleID, Set<Integer> assignedRuleIDs, DependencyUtilities.DependencySet dependencySet) {

        // Assigned rules are checked in the set's iteration order, and the first one whose
        // dependency list holds cannotRemoveruleID is returned. When several rules match, which
        // one comes back depends on that order. A rule with no dependency entry (null) is skipped.
        for (Integer ruleID: assignedRuleIDs) {
            List<Integer> dependencies = dependencySet.getDependency(ruleID);
            if (dependencies != null && dependencies.contains(cannotRemoveruleID)) {
                return ruleID;
            }
        }

        return null;
    }

    /**
     * Fills agent and appliance status from the hosts in the protection status and returns null
     * when no icon or message was usable.
     */
    public ComputerModuleStatus getModuleStatus(HostStatus hostStatus, ModuleStatusProvider<Host> statusProvider, Context context) {

        ComputerModuleStatus moduleStatus = new ComputerModuleStatus();
        boolean validStatus = false;

        Integer computerID = hostStatus.getHost().getHostID();

        // The host whose ID matches the computer fills the agent fields, and every other host
        // fills the appliance fields. With several other hosts, each one overwrites the appliance
        // fields, so the last usable one wins.
        for(Host host: hostStatus.getProtectionStatus()) {
            if (host.getHostID().equals(computerID)) {
                /**
                 * Agent status
                 */
                String agentStatusIcon = statusProvider.getIconPath(host);
                // When forValue gives null for the icon path, agent status stays unset and this
                // check does not count toward a valid result.
                Computer.Status agentStatus = Computer.Status.forValue(agentStatusIcon);
                if (agentStatus != null) {
                    moduleStatus.setAgentStatus(agentStatus);
                    validStatus = true;
                }

                String agentStatusMessage = statusProvider.getSummaryText(host, context.getLocale());
                // A null or empty summary leaves the message unset, so a host with an icon but no
                // text still counts through the icon alone.
                if (agentStatusMessage != null && !agentStatusMessage.isEmpty()) {
                    moduleStatus.setAgentStatusMessage(agentStatusMessage);
                    validStatus = true;
                }
            } else {
                /**
                 * Appliance status
                 */
                String applianceStatusIcon = statusProvider.getIconPath(host);
                Computer.Status applianceStatus = Computer.Status.forValue(applianceStatusIcon);
                if (applianceStatus != null) {
                    moduleStatus.setApplianceStatus(applianceStatus);
                    validStatus = true;
                }

                String applianceStatusMessage = statusProvider.getSummaryText(host, context.getLocale());
                if (applianceStatusMessage != null && !applianceStatusMessage.isEmpty()) {
                    moduleStatus.setApplianceStatusMessage(applianceStatusMessage);
                    validStatus = true;
                }
            }
        }

        // Returning null rather than an empty status lets callers set no module status when the
        // provider had nothing to report.
        return validStatus ? moduleStatus : null;
    }

    /**
     * A null set gives null. An empty set gives null when overridesOnly is set, and an empty list
     * when it is not. Otherwise the IDs come back in ascending order, for example {12, 5} becomes
     * [5, 12].
     */
    protected ModuleRuleIDs convertToModuleRuleIDs(Set<Integer> ids, boolean overridesOnly) {
        if (ids == null) {
            return null;
        }

        if (ids.isEmpty() && overridesOnly) {
            return null;
        }

        ModuleRuleIDs moduleRuleIDs = new ModuleRuleIDs();
        moduleRuleIDs.addAll(ids);
        Collections.sort(moduleRuleIDs);
        return moduleRuleIDs;
    }
}
