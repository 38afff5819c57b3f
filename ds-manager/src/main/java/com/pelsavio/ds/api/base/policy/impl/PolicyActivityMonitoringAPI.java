package com.pelsavio.ds.api.base.policy.impl;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.pelsavio.ds.antimalware.AntiMalwarePluginConstants;
import com.pelsavio.ds.antimalware.db.settings.ActivityMonitoringSettingEditable;
import com.pelsavio.ds.api.base.policy.objects.ActivityMonitoringPolicyExtension;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.api.base.policy.objects.PolicyModuleStatus;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the Policy API for Activity Monitoring: the policy's value of the activity
 * monitoring setting. A policy status provider for the module (SENSOR) gives the module status
 * when one is registered; the module's visibility decides whether the extension shows.
 */
public class PolicyActivityMonitoringAPI extends PolicyExtensionImpl {

    /**
     * A null state leaves the setting untouched. INHERITED resets it so the value comes from the
     * parent; ON and OFF are stored as an explicit true or false.
     */
    @Override
    public void save(SecurityProfileStatus oldPolicy, Policy newPolicy, TNTransaction tn) throws SQLException {
        ActivityMonitoringPolicyExtension ext = newPolicy.getActivityMonitoringPolicyExtension();
        if (ext == null || ext.getState() == null) {
            return;
        }
        if (!ManagerGlobals.isVisible(AntiMalwarePluginConstants.SENSOR, oldPolicy.hideUnlicensedModules(), tn.getContext())) {
            return;
        }
        Integer policyID = oldPolicy.getSecurityProfile().getSecurityProfileID();
        if (ext.getState() == ActivityMonitoringPolicyExtension.State.INHERITED) {
            Settings.defaultSecurityProfileSetting(ActivityMonitoringSettingEditable.activityMonitoringEnabled, policyID, null, tn);
        } else {
            Settings.saveSecurityProfileSetting(ActivityMonitoringSettingEditable.activityMonitoringEnabled, policyID,
                    ext.getState() == ActivityMonitoringPolicyExtension.State.ON, null, tn);
        }
    }

    @Override
    public ActivityMonitoringPolicyExtension convert(SecurityProfileStatus spstatus, List<SecurityProfile> spchain, boolean overridesOnly, UserContext uc) throws SQLException {
        if (!ManagerGlobals.isVisible(AntiMalwarePluginConstants.SENSOR, spstatus.hideUnlicensedModules(), uc)) {
            return null;
        }
        SecurityProfile policy = spstatus.getSecurityProfile();
        ActivityMonitoringPolicyExtension ext = new ActivityMonitoringPolicyExtension();

        // the policy's own value, else (unless only overrides are asked for) the one it inherits
        String val = "";
        Setting own = Settings.loadSecurityProfileSetting(ActivityMonitoringSettingEditable.activityMonitoringEnabled, policy.getSecurityProfileID(), uc);
        if (own.getScope() == Setting.Scope.SECURITYPROFILE) {
            val = own.getValueAsString();
        } else if (!overridesOnly) {
            List<Integer> chain = new ArrayList<>();
            for (SecurityProfile securityProfile : spchain) {
                chain.add(securityProfile.getSecurityProfileID());
            }
            val = Settings.loadSecurityProfileSetting(ActivityMonitoringSettingEditable.activityMonitoringEnabled, chain, uc).getValueAsString();
        }
        if (!val.isEmpty()) {
            ext.setState(ActivityMonitoringPolicyExtension.State.forValue(val));
        }

        ModuleStatusProvider<SecurityProfile> provider = SecurityProfileStatus.getProvider("SENSOR");
        if (provider != null) {
            PolicyModuleStatus moduleStatus = getModuleStatus(provider, policy, uc);
            ext.setModuleStatus(moduleStatus);
        }
        return ext;
    }
}
