/*
 * REST endpoints that read and change the AppControl settings stored as an extension of a security
 * profile (policy). Both methods authenticate the session, check a per-policy right, load the
 * profile by ID and fetch its AppControl extension, answering with NotFoundException when that
 * extension is absent. The modify path writes only the request fields that are non-null, then
 * saves, audits, flags hosts using the profile and commits, with scheduler and alert pokes
 * deferred until the commit is visible. Both methods share one whitelist mode encoding: null means
 * INHERIT, 0 means LOCAL_INVENTORY and 1 means SHARED.
 */
package com.pelsavio.ds.appcontrol.rest.impl;

import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.rest.api.IApplicationControlPolicyAPI;
import com.pelsavio.ds.appcontrol.rest.object.AppControlPolicyParameters;
import com.pelsavio.ds.appcontrol.rest.object.DescribeApplicationControlPolicyResponse;
import com.pelsavio.ds.appcontrol.rest.object.ModifyApplicationControlPolicyRequest;
import com.pelsavio.ds.appcontrol.util.AppControlStateChangeNotification;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.impl.AuthorizedAPI;

import javax.ws.rs.CookieParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PathParam;

public class ApplicationControlPolicyAPI extends AuthorizedAPI implements IApplicationControlPolicyAPI
{
    @Override
    public void modifyApplicationControlPolicy(
            @CookieParam("sID") String sessionID, 
            @PathParam("policyID") Integer policyID, 
            ModifyApplicationControlPolicyRequest request) throws Exception
    {
        // The right is checked against policyID before any database read, so a caller without
        // update rights gets AuthorizationException even for a policy ID that does not exist.
        UserContext context = authenticate(sessionID);
        if (!Security.canWithSecurityProfile(context, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, policyID))
        {
            // The user does not have permission to modify this policy.
            throw new AuthorizationException();
        }
        
        // An ObjectNotFoundSQLException thrown anywhere in the transaction block is rethrown as
        // NotFoundException, so the caller sees a 404 rather than a server error.
        try 
        {
            // Changes become permanent only through context.commit at the end of this block, so an
            // exception thrown before that line leaves the commit step unrun.
            try (TNTransaction transaction = context.beginTransaction())
            {
                SecurityProfile policy = SecurityProfilePeer.retrieveByPK(policyID, transaction);
                // The cast relies on the extension registered under the AppControl namespace being
                // an AppControlSecurityProfile.
                AppControlSecurityProfile extension = (AppControlSecurityProfile) policy.getExtension(AppControlPluginConstants.NAMESPACE);
                // AppControl is not activated for this policy.
                if (extension == null)
                {
                    throw new NotFoundException();
                }
                AppControlPolicyParameters appControlPolicyParameters = request.getAppControlPolicyParameters();
                // When the request carries no parameters, nothing is changed, but the save, audit,
                // host flagging and commit below still run.
                if (appControlPolicyParameters != null)
                {
                    AppControlPolicyParameters.ActivationState appControlState = appControlPolicyParameters.getState();
                    if (appControlState != null)
                    {
                        // The notification runs before the setter, so it gets the extension while
                        // it still holds the previous state, together with the new integer value.
                        AppControlStateChangeNotification.appControlStateChangeOnPolicy(extension, appControlState.getIntValue(), transaction);
                        extension.setAppControlState(appControlState.getIntValue());
                    }

                    // The ruleset ID is written only through this mode switch, so a request that
                    // sends a ruleset ID without a whitelist mode leaves the stored ruleset
                    // unchanged.
                    if (appControlPolicyParameters.getWhitelistMode() != null)
                    {
                        // INHERIT clears both the mode and the ruleset. LOCAL_INVENTORY stores 0
                        // and clears the ruleset. SHARED stores 1 and copies the request's ruleset
                        // ID as given, including null.
                        switch (appControlPolicyParameters.getWhitelistMode())
                        {
                            case INHERIT:
                                extension.setWhitelistMode(null);
                                extension.setRulesetID(null);
                                break;
                            case LOCAL_INVENTORY:
                                extension.setWhitelistMode(0);
                                extension.setRulesetID(null);
                                break;
                            case SHARED:
                                extension.setWhitelistMode(1);
                                extension.setRulesetID(appControlPolicyParameters.getRulesetID());
                                break;
                        }
                    }
                    // Like state and mode, an absent lockdown leaves the stored lockdown as it is.
                    if (appControlPolicyParameters.getLockdown() != null)
                    {
                        extension.setLockdown(appControlPolicyParameters.getLockdown());
                    }
                }

                // The save and the audit entry happen even when the request changed no field.
                extension.save(transaction);
                policy.auditUpdated(transaction);

                // Every host that uses this profile is marked as needing an update, so the new
                // settings reach them.
                HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);

                // The pokes are deferred until the transaction's changes are visible, so the host
                // scheduler and alerts do not act on data that is not yet committed.
                transaction.performWhenChangesVisible(() ->
                {
                    Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                    Alerts.poke(context);
                });
                
                context.commit(transaction);
            }
        }
        catch (ObjectNotFoundSQLException ex) 
        {
            throw new NotFoundException(ex);
        }
    }
    
    @Override
    public DescribeApplicationControlPolicyResponse describeApplicationControlPolicy(String sID, Integer policyID) throws Exception
    {
        // Describing needs only the view right, not the update right used by modify.
        UserContext userContext = authenticate(sID);
        if (!Security.canViewSecurityProfile(userContext, policyID))
        {
            // The user does not have permission to view this policy.
            throw new AuthorizationException();
        }
        // A plain connection is enough here because nothing is written.
        try (TNConnection connection = userContext.beginConnection()) 
        {
            SecurityProfile profile = SecurityProfilePeer.retrieveByPK(policyID, connection);
            AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) profile.getExtension(AppControlPluginConstants.NAMESPACE);
            // AppControl is not activated for this policy.
            if (appControlSecurityProfile == null)
            {
                throw new NotFoundException();
            }
            AppControlPolicyParameters appControlPolicyParameters = new AppControlPolicyParameters();
            // The stored integer state is turned back into the ActivationState enum that modify
            // read its value from.
            appControlPolicyParameters.setState(AppControlPolicyParameters.ActivationState.fromValue(appControlSecurityProfile.getAppControlState()));
            // The ruleset ID is returned as stored. Since modify clears it for INHERIT and
            // LOCAL_INVENTORY, it is normally null unless the mode is SHARED.
            appControlPolicyParameters.setRulesetID(appControlSecurityProfile.getRulesetID());
            appControlPolicyParameters.setLockdown(appControlSecurityProfile.getLockdown());
            // This reverses the encoding used in modify: a stored 1 gives SHARED and 0 gives
            // LOCAL_INVENTORY. Null or any other value, such as 2, is reported as INHERIT.
            Integer whitelistMode = appControlSecurityProfile.getWhitelistMode();
            if (whitelistMode == null)
            {
                appControlPolicyParameters.setWhitelistMode(AppControlPolicyParameters.WhitelistMode.INHERIT);
            }
            else
            {
                switch (whitelistMode)
                {
                    case 0:
                        appControlPolicyParameters.setWhitelistMode(AppControlPolicyParameters.WhitelistMode.LOCAL_INVENTORY);
                        break;
                    case 1:
                        appControlPolicyParameters.setWhitelistMode(AppControlPolicyParameters.WhitelistMode.SHARED);
                        break;
                    default:
                        appControlPolicyParameters.setWhitelistMode(AppControlPolicyParameters.WhitelistMode.INHERIT);
                        break;
                
                }
            }
            
            return new DescribeApplicationControlPolicyResponse().withAppControlPolicyParameters(appControlPolicyParameters);
        }
    }
}
