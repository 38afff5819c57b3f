/*
 * Authenticates a session id for REST calls limited to T0 user contexts, then checks multi-tenant
 * readiness and rights. authenticateUser is the step the other authenticate methods build on: it
 * resolves the context, rejects one whose isT0 is false, and unless told to skip, rejects when the
 * multi-tenant configuration type setting is NONE. The rights variants then require Security.can
 * for one right, for each right in a list, or for SIGN_IN_AS_TENANT, and throw ForbiddenException
 * otherwise.
 */
package com.pelsavio.ds.platform.rest.utils;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.mt.MultiTenantConfigurationType;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.ForbiddenException;
import com.pelsavio.ds.platform.rest.T0OnlyException;

import java.util.List;

public class MultiTenantHelper {

    public static boolean isMultiTenantReady(UserContext t0UserContext) {
        T0Connection hubLevelConnection = null;
        try {
            // The finally block closes this connection even when reading fails, passing null if
            // beginT0Connection itself threw.
            hubLevelConnection = t0UserContext.beginT0Connection();
            int currentMultiTenantConfiguration = Settings.loadSystemSettingAsInt(
                    SystemSettingEditable.systemMultiTenantConfigurationType, hubLevelConnection);
            MultiTenantConfigurationType currentConfigurationType = MultiTenantConfigurationType
                    .getType(currentMultiTenantConfiguration);
            return currentConfigurationType != MultiTenantConfigurationType.NONE;
        } catch (Exception e) {
            // let it exit
        } finally {
            t0UserContext.close(hubLevelConnection);
        }
        // Reached only when opening or reading threw, since the catch swallows the error; an
        // unreadable setting therefore counts as not ready.
        return false;
    }

    public static UserContext authenticateUser(String sID, AllowType whichUser, boolean byPassMultiTenantEval)
            throws Exception {
        UserContext uc = AuthenticateHelper.getUserContext(sID, whichUser, true);
        if (!uc.isT0()) {
            throw new T0OnlyException(uc);
        }
        // The T0 check runs first, so a non-T0 user gets T0OnlyException even when readiness is
        // bypassed.
        if (!byPassMultiTenantEval && !isMultiTenantReady(uc)) {
            throw ForbiddenException.createMultiTenantIsNotReadyException(uc);
        }
        return uc;

    }

    public static UserContext authenticateUserWithMTRight(String sID, boolean byPassMTEvaluation,
            Rights rightToCheck) throws Exception {
        UserContext uc = authenticateUser(sID, AllowType.ANY, byPassMTEvaluation);
        if (!Security.can(uc, rightToCheck)) {
            throw ForbiddenException.createNotPermittedException(uc);
        }
        return uc;
    }

    public static UserContext authenticateUserWithMTRight(String sID, Rights rightToCheck) throws Exception {
        return authenticateUserWithMTRight(sID, false, rightToCheck);
    }

    public static UserContext authenticateUserWithMTRights(String sID, List<Rights> rightsToCheck) throws Exception {

        // Readiness is always evaluated here; this variant offers no bypass.
        UserContext uc = authenticateUser(sID, AllowType.ANY, false);
        // Rights are checked in list order and the first missing one throws; an empty list passes
        // after authentication alone.
        for (Rights rightToCheck : rightsToCheck) {
            if (!Security.can(uc, rightToCheck)) {
                throw ForbiddenException.createNotPermittedException(uc);
            }
        }
        return uc;
    }

    public static UserContext authenticateUserWithSignInAsTenant(String sID) throws Exception {
        UserContext uc = authenticateUser(sID, AllowType.ANY, false);
        if (!Security.can(uc, Rights.Right.SIGN_IN_AS_TENANT)) {
            throw ForbiddenException.createNotPermittedException(uc);
        }
        return uc;
    }
}
