/*
 * Checks that a policy ID from an API request may be used by the caller and loads it as a
 * SecurityProfileStatus. The ID is checked for presence, then the caller's rights, then the
 * profile is loaded and populated on a new connection, and finally, when a module name is given,
 * that module's host status provider must exist and be visible.
 */
package com.pelsavio.ds.api.base.policy.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.PopulatedSingleSecurityProfile;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

public class PolicyUtil {

    /**
     * Failures come in a fixed order: a null ID gives BadRequestException, a failed permission
     * check ForbiddenException, an unknown or hidden module BadRequestException. A null right
     * means view permission is enough; otherwise the named right is checked.
     */
    public static SecurityProfileStatus validatePolicyID(final Integer policyID, final Rights right, final String moduleName, final UserContext uc) throws Exception {
        if (policyID == null){
            throw new BadRequestException();
        }
        if (right == null) {
            if(!Security.canViewSecurityProfile(uc, policyID)) throw new ForbiddenException();
        } else {
            if(!Security.canWithSecurityProfile(uc, right, policyID)) throw new ForbiddenException();
        }
        // The connection is closed when the method returns, after the status object has been built
        // from the populated profile.
        try (TNConnection connection = uc.beginConnection()) {
            SecurityProfile securityProfile =  SecurityProfilePeer.retrieveByPK(policyID, connection);
            PopulatedSingleSecurityProfile populatedSingleSecurityProfile = new PopulatedSingleSecurityProfile(securityProfile, connection);
            ResourceManager rm = ResourceManager.getInstance(uc.getLocale(), CoreNamespace.CNS);
            SecurityProfileStatus spstatus = new SecurityProfileStatus(populatedSingleSecurityProfile, false, null, rm, null, uc);
            if (moduleName != null) {
                ModuleStatusProvider<Host> provider = HostStatus.getProvider(moduleName);
                // The visibility check uses the loaded profile's hide-unlicensed-modules setting,
                // so the same module can pass for one policy and fail for another.
                if (provider == null || !provider.isVisible(spstatus.hideUnlicensedModules(), uc)) throw new BadRequestException();
            }
            return spstatus;
        }
    }
}
