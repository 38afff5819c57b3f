/*
 * Maps the web reputation enabled setting between the API Policy and stored security profiles.
 * save resets the setting to its default for INHERITED or stores true or false for ON or OFF;
 * convert reads the profile's own value, falls back to the inherited value in a full view, turns
 * it into ON or OFF, and attaches module status. Both are gated on the "WRS" profile status
 * provider existing and being visible.
 */
package com.pelsavio.ds.api.base.policy.impl;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.pelsavio.ds.antimalware.db.settings.WebReputationSettingEditable;
import com.pelsavio.ds.antimalware.models.AntiMalwareUIExtensions;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.api.base.policy.objects.WebReputationPolicyExtension;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the Policy API for Web Reputation
 *
 */
public class PolicyWebReputationAPI extends PolicyExtensionImpl {

    @Override
    public void save(SecurityProfileStatus oldPolicy, Policy newPolicy, TNTransaction tn) throws SQLException {
        WebReputationPolicyExtension ext = newPolicy.getWebReputationPolicyExtension();
        if (ext == null) {
            return;
        }

        // Here visibility is checked on the profile-level provider, whereas the SAP extension
        // checks a host-level one.
        ModuleStatusProvider<SecurityProfile> spvdr = SecurityProfileStatus.getProvider("WRS");
        if (spvdr == null) {
            return;
        }
        if (!spvdr.isVisible(oldPolicy.hideUnlicensedModules(), tn.getContext())) {
            return;
        }

        Integer secprof_id = oldPolicy.getSecurityProfile().getSecurityProfileID();

        // A null state changes nothing; INHERITED removes the profile's own value by resetting it
        // to the default, and ON or OFF stores true or false in the caller's transaction.
        if (ext.getState() != null) {
            if (ext.getState() == WebReputationPolicyExtension.State.INHERITED) {
                Settings.defaultSecurityProfileSetting(WebReputationSettingEditable.webReputationEnabled, secprof_id, null, tn);
            } else {
                Settings.saveSecurityProfileSetting(WebReputationSettingEditable.webReputationEnabled, secprof_id, (ext.getState() == WebReputationPolicyExtension.State.ON), null, tn);
            }
        }
    }

    @Override
    public WebReputationPolicyExtension convert(SecurityProfileStatus spstatus, List<SecurityProfile> spchain, boolean overridesOnly, UserContext uc) throws SQLException {
        ModuleStatusProvider<SecurityProfile> spvdr = SecurityProfileStatus.getProvider("WRS");
        if (spvdr == null) {
            return null;
        }
        // The cast requires the "WRS" provider to be the web reputation type; any other type
        // throws ClassCastException.
        AntiMalwareUIExtensions.WebReputationSecurityProfileStatusProvider statusProvider = (AntiMalwareUIExtensions.WebReputationSecurityProfileStatusProvider) spvdr;
        if (!statusProvider.isVisible(spstatus.hideUnlicensedModules(), uc)) {
            return null;
        }
        final SecurityProfile policy = spstatus.getSecurityProfile();

        WebReputationPolicyExtension ext = new WebReputationPolicyExtension();

        // State
        String val = statusProvider.getValue(policy, uc);
        // An empty own value means the profile sets nothing; in a full view the chain is searched,
        // passing a copy of the caller's list.
        if (val.isEmpty() && !overridesOnly) {
            val = statusProvider.getInheritedValue(new ArrayList<>(spchain), uc);
        }
        if (!val.isEmpty()) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so any other
            // non-empty value, such as "false" or "1", becomes OFF.
            ext.setState(Boolean.parseBoolean(val) ? WebReputationPolicyExtension.State.ON : WebReputationPolicyExtension.State.OFF);
        }

        // Module Status
        ext.setModuleStatus(getModuleStatus(statusProvider, policy, uc));
        return ext;
    }
}
