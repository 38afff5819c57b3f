/*
 * Base for per-module policy extensions: subclasses implement save, which writes their module's
 * part of an incoming Policy into the stored security profile inside a transaction, and convert,
 * which builds the module's view of a stored profile, optionally resolving inherited values from
 * the profile chain. The shared helpers walk a profile up to its root ancestor, find an assigned
 * rule that depends on a given rule, build a module status from a status provider, and turn a set
 * of rule IDs into a sorted ModuleRuleIDs list.
 */
package com.pelsavio.ds.api.base.policy.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.util.DependencyUtilities;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.api.base.policy.objects.PolicyExtension;
import com.pelsavio.ds.api.base.policy.objects.PolicyModuleStatus;
import com.pelsavio.ds.api.exceptions.SettingsValidationException;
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

public abstract class PolicyExtensionImpl {

    protected static final Log log = LogFactory.getLog(PolicyExtensionImpl.class);
    
    public abstract void save(SecurityProfileStatus oldPolicy,
            Policy newPolicy, TNTransaction tn) throws ValidationException, SQLException, SettingsValidationException;

    public abstract PolicyExtension convert(SecurityProfileStatus spstatus,
            List<SecurityProfile> spchain, boolean overridesOnly,
            UserContext uc) throws SQLException;

    /**
     * Builds the list starting with the profile itself and then each parent in turn, stopping at a
     * profile with no parent ID or at a lookup that returns null. For example, profile 5 with
     * parent 2, whose parent 1 has none, gives [5, 2, 1]; a start ID that finds nothing gives an
     * empty list.
     */
    protected List<SecurityProfile> getSecurityProfileChain(
            Integer securityProfileID, Context context) throws SQLException {
        List<SecurityProfile> securityProfileChain = new ArrayList<>();
        // One connection serves every lookup in the walk and is closed when the block exits,
        // including when an SQLException is thrown.
        try ( TNConnection connection = context.beginConnection()) {
            SecurityProfile securityProfile = SecurityProfilePeer.retrieveByPK(securityProfileID, connection);
            while (securityProfile != null) {
                securityProfileChain.add(securityProfile);
                if (securityProfile.getParentSecurityProfileID() != null) {
                    securityProfile = SecurityProfilePeer.retrieveByPK(securityProfile.getParentSecurityProfileID(), connection);
                } else {
                    securityProfile = null;
                }
            }
        }
        return securityProfileChain;
    } 

    /**
     * Check if there is a ruleID depends on this cannotRemoveruleID
     *
     * @param cannotRemoveruleID
     * @param assignedRuleIDs
     * @param dependencySet
     * @return the ruleID which depends on cannotRemoveruleID
     */
    protected Integer getDependency(Integer cannotRemoveruleID, Set<Integer> assignedRuleIDs, DependencyUtilities.DependencySet dependencySet) {
        // Returns the first match in the set's iteration order, so with several dependent rules
        // which one is reported depends on that order; rules with no dependency entry are skipped.
        for (Integer ruleID : assignedRuleIDs) {
            List<Integer> dependencies = dependencySet.getDependency(ruleID);
            if (dependencies != null && dependencies.contains(cannotRemoveruleID)) {
                return ruleID;
            }
        }
        return null;
    }
    
    /**
     * Status comes from the merged summary icon and the message from the merged text in the
     * context's locale; if neither yields anything the method returns null, so callers get no
     * module status rather than an empty object.
     */
    public PolicyModuleStatus getModuleStatus(ModuleStatusProvider<SecurityProfile> statusProvider, SecurityProfile policy, Context context) {
        PolicyModuleStatus moduleStatus = new PolicyModuleStatus();
        boolean validStatus = false;

        // Status
        final String statusIcon = statusProvider.getSummaryMergedIcon(policy);
        final Computer.Status status = Computer.Status.forValue(statusIcon);
        // A null from forValue leaves the status unset, and only the message can then make the
        // result non-null.
        if (status != null) {
            moduleStatus.setStatus(status);
            validStatus = true;
        }

        // StatusMessage
        final String statusMessage = statusProvider.getSummaryMergedText(policy, context.getLocale());
        if (statusMessage != null && !statusMessage.isEmpty()) {
            moduleStatus.setStatusMessage(statusMessage);
            validStatus = true;
        }

        return validStatus ? moduleStatus : null;
    }
    
    /**
     * A null set gives null; an empty set gives null only when overridesOnly is true, otherwise an
     * empty list, so a full view still reports that no rules are assigned. For example, {7, 3}
     * gives [3, 7].
     */
    protected ModuleRuleIDs convertToModuleRuleIDs(Set<Integer> ids, boolean overridesOnly){
        if (ids == null) return null;
        if (ids.isEmpty() && overridesOnly) return null;
        ModuleRuleIDs moduleRuleIDs = new ModuleRuleIDs();
        moduleRuleIDs.addAll(ids);
        Collections.sort(moduleRuleIDs);
        return moduleRuleIDs;
    }
}
