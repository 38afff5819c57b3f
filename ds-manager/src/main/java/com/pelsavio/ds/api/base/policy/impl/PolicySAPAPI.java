/*
 * Maps the SAP module between the API Policy and stored security profiles. save writes a supplied
 * SAP state into the profile's SAP extension; convert reads the profile's own state, falls back to
 * the value inherited along the chain unless only overrides are wanted, and attaches module
 * status. Both first require the SAP host status provider to exist and be visible, otherwise save
 * does nothing and convert returns null.
 */
package com.pelsavio.ds.api.base.policy.impl;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.api.base.policy.objects.SAPPolicyExtension;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.sap.SAPPluginConstants;
import com.pelsavio.ds.sap.db.SAPSecurityProfile;
import com.pelsavio.ds.sap.models.SAPUIExtensions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Policy implementation for SAP
 */
public class PolicySAPAPI extends PolicyExtensionImpl {

    @Override
    public void save(SecurityProfileStatus oldPolicy, Policy newPolicy, TNTransaction tn) throws SQLException {
        SAPPolicyExtension ext = newPolicy.getSAPPolicyExtension();
        if (ext == null) {
            return;
        }

        // A missing provider, or one not visible under the profile's hide-unlicensed-modules
        // setting, makes save skip the SAP part silently instead of rejecting the request.
        ModuleStatusProvider<Host> hspvdr = HostStatus.getRightColumnProvider("SAP");
        if (hspvdr == null) {
            return;
        }
        // The cast requires the host provider registered as "SAP" to be the SAP-specific type; any
        // other type throws ClassCastException.
        SAPUIExtensions.SAPHostStatusProvider statusProvider = (SAPUIExtensions.SAPHostStatusProvider) hspvdr;
        if (!statusProvider.isVisible(oldPolicy.hideUnlicensedModules(), tn.getContext())) {
            return;
        }

        // A null state leaves the stored value untouched; otherwise the enum's numeric value is
        // written through the profile's SAP extension and saved in the caller's transaction.
        if (ext.getState() != null) {
            SAPSecurityProfile secprof = (SAPSecurityProfile) oldPolicy.getSecurityProfile().getExtension(SAPPluginConstants.NAMESPACE);
            secprof.setSAPState(ext.getState().getValue());
            secprof.save(tn);
        }

    }

    @Override
    public SAPPolicyExtension convert(SecurityProfileStatus spstatus, List<SecurityProfile> spchain, boolean overridesOnly, UserContext uc) throws SQLException {
        ModuleStatusProvider<Host> hspvdr = HostStatus.getRightColumnProvider("SAP");
        if (hspvdr == null) {
            return null;
        }
        SAPUIExtensions.SAPHostStatusProvider statusProvider = (SAPUIExtensions.SAPHostStatusProvider) hspvdr;
        if (!statusProvider.isVisible(spstatus.hideUnlicensedModules(), uc)) {
            return null;
        }
        // The profile's own value is read through this profile-level provider, while inheritance
        // is resolved through the host-level one above.
        ModuleStatusProvider<SecurityProfile> spvdr = SecurityProfileStatus.getProvider("SAP");
        if (spvdr == null) {
            return null;
        }

        final SecurityProfile policy = spstatus.getSecurityProfile();

        SAPPolicyExtension ext = new SAPPolicyExtension();

        // State
        String val = spvdr.getValue(policy, uc);
        // An empty own value means the profile sets nothing; in a full view the chain is searched
        // for an inherited value, passing a copy so the caller's list is not handed out.
        if (val.isEmpty() && !overridesOnly) {
            val = statusProvider.getInheritedValue(new ArrayList<>(spchain), uc);
        }
        if (!val.isEmpty()) {
            // The stored value is parsed as an integer, so "1" becomes State.forValue(1).
            ext.setState(SAPPolicyExtension.State.forValue(Integer.parseInt(val)));
        }

        // Module Status
        ext.setModuleStatus(getModuleStatus(spvdr, policy, uc));
        return ext;
    }
}
