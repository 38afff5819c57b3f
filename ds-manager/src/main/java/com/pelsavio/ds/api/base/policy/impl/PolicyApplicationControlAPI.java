/*
 * Moves a policy's Application Control settings between the API object and the stored
 * AppControlSecurityProfile. save copies each non-null request field onto the stored profile and
 * writes it once in the caller's transaction. convert builds the response: the state comes from
 * the "AC" provider's value, falling back to the inherited value along spchain. Lockdown and the
 * ruleset choice come from the stored profile. Both methods stop when the "AC" provider is missing
 * or the module is hidden: save then changes nothing, and convert returns null.
 */
package com.pelsavio.ds.api.base.policy.impl;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.pelsavio.ds.api.base.policy.objects.ApplicationControlPolicyExtension;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.util.AppControlStateChangeNotification;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the Policy API for Application Control: the policy's state (through the AC
 * module status provider), lockdown and ruleset, kept in its Application Control extension.
 */
public class PolicyApplicationControlAPI extends PolicyExtensionImpl {

    /**
     * Null fields leave the policy's values as they are. A ruleset ID of 0 selects the local
     * inventory, any other ID that shared ruleset.
     */
    @Override
    public void save(SecurityProfileStatus oldPolicy, Policy newPolicy, TNTransaction tn) throws SQLException {
        // A request without this extension leaves every Application Control setting of the policy
        // unchanged.
        ApplicationControlPolicyExtension ext = newPolicy.getApplicationControlPolicyExtension();
        if (ext == null) {
            return;
        }
        // A missing provider or a hidden module drops the request's values silently instead of
        // rejecting them.
        ModuleStatusProvider<SecurityProfile> provider = SecurityProfileStatus.getProvider("AC");
        if (provider == null || !provider.isVisible(oldPolicy.hideUnlicensedModules(), tn.getContext())) {
            return;
        }
        // A policy with no stored extension under this namespace is left untouched, and nothing is
        // saved.
        AppControlSecurityProfile extension = (AppControlSecurityProfile) oldPolicy.getSecurityProfile().getExtension(AppControlPluginConstants.NAMESPACE);
        if (extension == null) {
            return;
        }
        if (ext.getState() != null) {
            // notified before the change, while the extension still holds the old state
            AppControlStateChangeNotification.appControlStateChangeOnPolicy(extension, ext.getState().getValue(), tn);
            extension.setAppControlState(ext.getState().getValue());
        }
        if (ext.getBlockUnrecognized() != null) {
            extension.setLockdown(ext.getBlockUnrecognized());
        }
        if (ext.getRulesetID() != null) {
            // One API field drives two stored fields. For example, a rulesetID of 0 stores
            // whitelistMode 0 and a null ruleset, while 42 stores whitelistMode 1 and ruleset 42.
            // convert reverses this mapping.
            if (ext.getRulesetID() == 0) {
                extension.setWhitelistMode(0);
                extension.setRulesetID(null);
            } else {
                extension.setWhitelistMode(1);
                extension.setRulesetID(ext.getRulesetID());
            }
        }
        // Called once after all fields are applied, so state, lockdown and ruleset changes are
        // written together within tn.
        extension.save(tn);
    }

    @Override
    public ApplicationControlPolicyExtension convert(SecurityProfileStatus spstatus, List<SecurityProfile> spchain, boolean overridesOnly, UserContext uc) throws SQLException {
        ModuleStatusProvider<SecurityProfile> provider = SecurityProfileStatus.getProvider("AC");
        if (provider == null || !provider.isVisible(spstatus.hideUnlicensedModules(), uc)) {
            return null;
        }
        SecurityProfile policy = spstatus.getSecurityProfile();
        ApplicationControlPolicyExtension ext = new ApplicationControlPolicyExtension();
        // An empty value means the policy has no value of its own. Unless only overrides are asked
        // for, the value inherited through a copy of spchain is used instead.
        String val = provider.getValue(policy, uc);
        if (val.isEmpty() && !overridesOnly) {
            val = provider.getInheritedValue(new ArrayList<>(spchain), uc);
        }
        if (!val.isEmpty()) {
            // The string is parsed as an int code, so "0" gives ON, "2" gives OFF and "-1" gives
            // INHERITED. A non-numeric string throws NumberFormatException, and an unknown code
            // throws IllegalArgumentException.
            ext.setState(ApplicationControlPolicyExtension.State.forValue(Integer.parseInt(val)));
        }
        AppControlSecurityProfile extension = (AppControlSecurityProfile) policy.getExtension(AppControlPluginConstants.NAMESPACE);
        if (extension != null) {
            ext.setBlockUnrecognized(extension.getLockdown());
            Integer whitelistMode = extension.getWhitelistMode();
            if (whitelistMode != null) {
                // whitelistMode 0 is reported as rulesetID 0. Any other mode reports the stored
                // ruleset ID as it is, and a null mode leaves rulesetID unset.
                ext.setRulesetID(whitelistMode == 0 ? Long.valueOf(0) : extension.getRulesetID());
            }
        }
        // The provider is known to be non-null here, so every extension that convert returns
        // carries a module status.
        ext.setModuleStatus(getModuleStatus(provider, policy, uc));
        return ext;
    }
}
