/*
 * Serves AWS connector account operations over REST: add, delete, manual sync, read and update.
 * Every public method starts a Stats stopwatch, resolves the session through
 * getAndTestUserContext, does its work, logs and rethrows any exception, and stops the stopwatch
 * in finally. Add and update both build an AwsCredentialData from one of three credential kinds
 * (instance role, cross account role or access keys) plus a seed region; add verifies EC2
 * permissions before storing it, while update saves it in a transaction and then refreshes the
 * global cross account role. Read assembles per-region counts of synced instances by walking the
 * host group tree below each region.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.netflix.servo.monitor.Stopwatch;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AmazonAccountDeleteCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.AwsConnectorManualSyncCommand;
import com.dranotix.manager.core.db.AmazonAccount;
import com.dranotix.manager.core.db.AmazonAccountPeer;
import com.dranotix.manager.core.db.AwsGlobalCrossAccountRolePeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.cloud.CloudInstancePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.Stats;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.api.IAWSAccountAPI;
import com.pelsavio.ds.platform.rest.object.cloud.AddAwsAccountRequest;
import com.pelsavio.ds.platform.rest.object.cloud.AddAwsAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.AwsRegion;
import com.pelsavio.ds.platform.rest.object.cloud.GetAwsAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.UpdateAwsAccountRequest;
import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;
import com.pelsavio.manager.core.cloud.amazon.AwsCredentialData;
import com.pelsavio.manager.core.cloud.amazon.AwsExternalIdUpdatedTelemetryEvent;
import com.pelsavio.manager.core.cloud.amazon.exception.AccountDeletedException;
import com.pelsavio.manager.core.cloud.amazon.exception.CredentialsException;
import com.pelsavio.manager.core.cloud.amazon.exception.InsufficientPermissionsException;
import com.pelsavio.manager.core.cloud.amazon.exception.ThreadShuttingDownException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deprecated implementation of IAWSAccountAPI that holds no instance fields, only the static
 * logger, so each call depends solely on its arguments and the database.
 */
@Deprecated
public class AWSAccountAPI implements IAWSAccountAPI {

    /**
     * Shared by all methods; the error logs in the outer catch blocks record only e.toString(),
     * not the stack trace.
     */
    private static final Log log = LogFactory.getLog(AWSAccountAPI.class);

    /**
     * Every public method calls this first, so no database or AWS work happens for a session
     * lacking the MANAGE_CLOUD right. A session without that right gets AuthorizationException;
     * failures in resolving the session propagate from AuthenticateHelper unchanged.
     */
    private UserContext getAndTestUserContext(String sessionId)
            throws SecurityException, SQLException, Exception {
        final UserContext uc = AuthenticateHelper.getUserContext(sessionId, AllowType.ANY, true);
        if (!Security.can(uc, Rights.Right.MANAGE_CLOUD)) {
            throw new AuthorizationException();
        }

        return uc;
    }

    @Override
    public AddAwsAccountResponse addAccount(String sessionId, AddAwsAccountRequest reqBody) throws Exception {
        // The counter name is the runtime simple class name plus the method, e.g.
        // "AWSAccountAPI.addAccount"; it is stopped in finally, so failed calls are timed too.
        Stopwatch sw = Stats.start(Stats.CounterType.DEFAULT, this.getClass().getSimpleName() + ".addAccount");
        try {
            UserContext uc = getAndTestUserContext(sessionId);

            AwsCredentialData acd = new AwsCredentialData();
            // The three credential kinds are tried in order: the instance role flag wins over a
            // cross account role, which wins over access keys, so the last branch assumes
            // getAwsCredentials() is present.
            if (reqBody.getUseInstanceRole()) {
                // The instance role requires a manager role and the primary tenant
                AmazonUtilities.GetDSMRoleResult dsmRole = AmazonUtilities.getDSMRole();
                if (!ManagerGlobals.doesManagerHaveRole()) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.aws.roleError", new Object[]{dsmRole.getStatus()}));
                }

                // The instance role is accepted only when uc.isT0() holds; any other context is
                // rejected with its own message key.
                if (!uc.isT0()) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.aws.roleError.tenant"));
                }

                acd.setType(AwsCredentialData.AwsCredentialType.INSTANCE_ROLE);
            } else if (reqBody.getCrossAccountRole() != null) {
                // Reject the manager's own instance role given as a cross account role
                if (!StringUtils.isEmpty(reqBody.getCrossAccountRole().getRoleArn())
                        && reqBody.getCrossAccountRole().getRoleArn().contains(AmazonUtilities.getDSMRole().getRoleName()) // manager's role name contained within provided arn
                        && reqBody.getCrossAccountRole().getRoleArn().contains(AmazonUtilities.getDSMAccountId()) // manager's aws account id contained within provided arn
                        && !AmazonUtilities.getDSMRole().getRoleName().isEmpty() // manager's role name is not empty
                        && !AmazonUtilities.getDSMAccountId().isEmpty()) { // manager's aws account id is not empty
                    // All five conditions must hold to reject. The two isEmpty guards matter
                    // because String.contains("") is true for any ARN, so an unknown manager role
                    // name or account id would otherwise reject every cross account role.
                    if (log.isDebugEnabled()) {
                        log.debug("Invalid credentials: Found manager instance role as cross account role in rest api");
                    }

                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.invalidCredentials"));
                }

                // The external id is read from the tenant's hidden system setting rather than from
                // the request body, so the stored value is whatever the tenant setting holds now.
                acd.setCrossAccountRoleArn(reqBody.getCrossAccountRole().getRoleArn());
                acd.setExternalId(Settings.loadSystemSettingAsString(SystemSettingHidden.tenantAwsExternalId, uc));
                acd.setType(AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE);
            } else {
                // Access key path: the key pair is copied from the request as given; its validity
                // is only tested by the permission check below.
                acd.setAccessKey(reqBody.getAwsCredentials().getAccessKeyId());
                acd.setSecretKey(reqBody.getAwsCredentials().getSecretKey());
                acd.setType(AwsCredentialData.AwsCredentialType.ACCESS_KEY);
            }

            // A non-empty seed region from the request is used as is; null or "" falls back to the
            // region AmazonUtilities reads from instance metadata.
            if (reqBody.getSeedRegion() != null && !reqBody.getSeedRegion().isEmpty()) {
                acd.setRegion(reqBody.getSeedRegion());
            } else {
                acd.setRegion(AmazonUtilities.getRegionNameFromMetadata());
            }

            // The Boolean may be null; null and false both mean workspaces are disabled, and the
            // same value is passed to the permission check and to the add.
            final boolean isWorkspacesEnabled = reqBody.isWorkspacesEnabled() != null && reqBody.isWorkspacesEnabled();

            try {
                // The returned AwsCredentialData replaces acd, so whatever the check adjusts is
                // what addAwsAccount stores. The catch order matters: the two specific exceptions
                // must precede the general Exception, which is logged at warn with its stack and
                // mapped to a generic connection message.
                acd = AmazonUtilities.checkEc2PermissionsWithCommercialRegionFallback(acd, isWorkspacesEnabled, uc);
            } catch (InsufficientPermissionsException e) {
                // The missing permission is passed as the message argument so the caller sees
                // which permission is absent.
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.permissionError", new Object[]{e.getMissingPermission()}));
            } catch (CredentialsException e) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.invalidCredentials"), e);
            } catch (Exception eOther) {
                log.warn("checkEc2PermissionsWithCommercialRegionFallback was unsuccessful, cannot add AWS connector", eOther);
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.unableToConnectNoLink"), eOther);
            }


            // Runs only after the permission check succeeded; the response copies the internal id,
            // alias and AWS account id from the result.
            AmazonUtilities.AddAwsResult addAwsResult = AmazonUtilities.addAwsAccount(acd, null, isWorkspacesEnabled, uc);

            return new AddAwsAccountResponse()
                    .withInternalId(addAwsResult.getInternalId())
                    .withAwsAccountAlias(addAwsResult.getAwsAccountAlias())
                    .withAwsAccountId(addAwsResult.getAwsAccountId());

        } catch (Exception e) {
            // ValidationExceptions thrown above also pass through here, so rejected requests are
            // logged at error level as well before being rethrown unchanged.
            log.error(String.format("Unable to add AWS account with error %s", e.toString()));
            throw e;
        } finally {
            sw.stop();
        }
    }

    @Override
    public void deleteAccount(String sessionId, Integer internalAwsAccountId) throws Exception {
        // Deletion is keyed by the account's top host group, not the account row: the host group
        // is looked up first and its id handed to AmazonAccountDeleteCommand.
        Stopwatch sw = Stats.start(Stats.CounterType.DEFAULT, this.getClass().getSimpleName() + ".deleteAccount");
        try {
            UserContext uc = getAndTestUserContext(sessionId);

            HostGroup amazonAccountHostGroup;
            // The connection is closed by try-with-resources before the command runs, so the
            // lookup and the delete do not share a connection.
            try (TNConnection conn = uc.beginConnection()) {
                amazonAccountHostGroup = HostGroupPeer.retrieveByAmazonAccountID(internalAwsAccountId, conn);
            }

            // The command receives the caller's user context, and execute() does the deletion;
            // exceptions it throws reach the outer catch.
            AmazonAccountDeleteCommand amazonAccountDeleteCommand = new AmazonAccountDeleteCommand(amazonAccountHostGroup.getHostGroupID(), uc);
            amazonAccountDeleteCommand.execute();
        } catch (Exception e) {
            log.error(String.format("Unable to delete AWS account with error %s", e.toString()));
            throw e;
        } finally {
            sw.stop();
        }
    }

    @Override
    public void syncAccount(String sessionId, Integer internalAwsAccountId) throws Exception {
        // Sync is delegated wholly to AwsConnectorManualSyncCommand with the caller's context and
        // the internal account id.
        Stopwatch sw = Stats.start(Stats.CounterType.DEFAULT, this.getClass().getSimpleName() + ".syncAccount");
        try {
            UserContext uc = getAndTestUserContext(sessionId);

            AwsConnectorManualSyncCommand awsConnectorManualSyncCommand = new AwsConnectorManualSyncCommand(uc, internalAwsAccountId);
            awsConnectorManualSyncCommand.execute();
        } catch (Exception e) {
            // These are rethrown without logging
            if (e instanceof ThreadShuttingDownException || e instanceof AccountDeletedException) {
                throw e;
            }
            // Every other exception is logged here and then rethrown; the caller receives the same
            // exception on both paths, only the log entry differs.
            log.error(String.format("Unable to sync AWS account with error %s", e.toString()));
            throw e;
        } finally {
            sw.stop();
        }
    }

    @Override
    public GetAwsAccountResponse getAccount(String sessionId, Integer internalId) throws Exception {
        // Reads the account row, then for each synced region counts cloud instances in the host
        // groups below it, all on one connection.
        Stopwatch sw = Stats.start(Stats.CounterType.DEFAULT, this.getClass().getSimpleName() + ".getAccount");
        try {
            UserContext uc = getAndTestUserContext(sessionId);

            // This empty response is replaced inside the connection block; on an exception nothing
            // is returned anyway.
            GetAwsAccountResponse getAwsAccountResponse = new GetAwsAccountResponse();

            // Get database related info for aws account
            try (TNConnection conn = uc.beginConnection()) {
                // useInstanceRole is derived by comparing the stored integer credential type with
                // INSTANCE_ROLE's int value; the other credential kinds all report false, and the
                // customer account id is returned as text.
                AmazonAccount amazonAccount = AmazonAccountPeer.retrieveByPK(internalId, conn);
                getAwsAccountResponse = new GetAwsAccountResponse()
                        .withAccessKey(amazonAccount.getAccessKey())
                        .withAccountAlias(amazonAccount.getAwsAlias())
                        .withAccountId(amazonAccount.getCustomerAccountId().toString())
                        .withCrossAccountRoleArn(amazonAccount.getCrossAccountRoleArn())
                        .withInternalId(internalId)
                        .withUseInstanceRole(amazonAccount.getCredentialType().intValue() == AwsCredentialData.AwsCredentialType.INSTANCE_ROLE.getIntValue())
                        .withWorkspacesEnabled(amazonAccount.isWorkspacesEnabled());

                // Get all the regions that are being synced for the aws account
                Map<String, HostGroup> regionAwsIdToHostGroup = AmazonUtilities.retrieveRegionsFromDb(amazonAccount.getAmazonAccountId(), conn);
                // One AwsRegion entry per map key, so the list order follows the map's key
                // iteration order.
                List<AwsRegion> awsRegionList = new ArrayList<>();
                for (String regionId : regionAwsIdToHostGroup.keySet()) {
                    // Each region host group is the root of two subtrees counted separately: VPC
                    // then subnet groups for computers, and workspaces then directory groups.
                    HostGroup regionHostGroup = regionAwsIdToHostGroup.get(regionId);

                    // Get the vpc host groups under the region
                    Criteria criteria = new Criteria().where(
                            new Where("ParentHostGroupID", regionHostGroup.getHostGroupID())
                                .and(new Where("AmazonVpcID", Where.Operator.NOT_EQUAL, Types.Type.INTEGER, 0))
                    );
                    // VPC host groups are direct children of the region group whose AmazonVpcID is
                    // non-zero.
                    List<HostGroup> vpcHostGroups = HostGroupPeer.doSelect(criteria, conn);

                    // Convert host group list into host group id list that can be used to find subnet host group
                    List<Integer> vpcHostGroupIds = vpcHostGroups.stream()
                            .map(hostGroup -> hostGroup.getHostGroupID())
                            .collect(Collectors.toList());
                    // Find subnet host groups which have a vpc host group as their parent host group
                    criteria = new Criteria().where(
                            new Where("ParentHostGroupID", Where.Operator.IN, Types.Type.INTEGER, vpcHostGroupIds)
                    );
                    // Subnet groups are the children of those VPC groups, found with one IN query
                    // over the collected VPC ids.
                    List<HostGroup> subnetHostGroups = HostGroupPeer.doSelect(criteria, conn);

                    // Computers are counted through their host group ids
                    List<Integer> instanceHostGroupIds = subnetHostGroups.stream()
                            .map(hostGroup -> hostGroup.getHostGroupID())
                            .collect(Collectors.toList());

                    // Also count instances directly in the region host group
                    instanceHostGroupIds.add(regionHostGroup.getHostGroupID());
                    criteria = new Criteria().where(
                            new Where("HostGroupID", Where.Operator.IN, Types.Type.INTEGER, instanceHostGroupIds)
                    );
                    // Example: region group 10 with subnets 21, 22 and 23 gives ids [21, 22, 23,
                    // 10], and the count covers instances in those four groups. Instances placed
                    // directly in a VPC group are outside this id list.
                    int computersSynced = CloudInstancePeer.doCount(criteria, conn);

                    // Workspaces counts are gathered only when the account has workspaces enabled;
                    // otherwise the region entry carries no workspacesSynced value.
                    if (amazonAccount.isWorkspacesEnabled()) {
                        int workspacesSynced = 0;

                        // Same as computer, we wanna find directory host groups first and then get directory host group id list
                        criteria = new Criteria().where(
                                new Where("ParentHostGroupID", regionHostGroup.getHostGroupID())
                                        .and(new Where("AmazonWorkspacesID", Where.Operator.NOT_EQUAL, Types.Type.INTEGER, 0))
                        );
                        // Workspaces top groups are region children with a non-zero
                        // AmazonWorkspacesID.
                        List<HostGroup> topLevelWorkspacesHostGroup = HostGroupPeer.doSelect(criteria, conn);

                        // With no such group the count stays 0; with several, only the first one
                        // returned is used.
                        if (topLevelWorkspacesHostGroup.size() > 0) {
                            criteria = new Criteria().where(
                                    new Where("ParentHostGroupID", topLevelWorkspacesHostGroup.get(0).getHostGroupID())
                            );
                            // Directory groups are the children of that top workspaces group, and
                            // only instances inside them are counted, not those in the top group
                            // itself.
                            List<HostGroup> directoryHostGroups = HostGroupPeer.doSelect(criteria, conn);

                            List<Integer> directoryHostGroupIds = directoryHostGroups.stream()
                                    .map(hostGroup -> hostGroup.getHostGroupID())
                                    .collect(Collectors.toList());
                            criteria = new Criteria().where(
                                    new Where("HostGroupID", Where.Operator.IN, Types.Type.INTEGER, directoryHostGroupIds)
                            );
                            workspacesSynced = CloudInstancePeer.doCount(criteria, conn);

                        }

                        awsRegionList.add(new AwsRegion()
                            .withComputersSynced(computersSynced)
                            .withWorkspacesSynced(workspacesSynced)
                            .withRegion(regionId)
                        );

                    } else {
                        awsRegionList.add(new AwsRegion()
                                .withComputersSynced(computersSynced)
                                .withRegion(regionId)
                        );
                    }
                }

                // Set after the loop, so a region query failure leaves no partial list; the
                // exception propagates instead.
                getAwsAccountResponse.setSyncedRegions(awsRegionList);
            }

            return getAwsAccountResponse;
        } catch (Exception e) {
            log.error(String.format("Unable to get AWS account with error %s", e.toString()));
            throw e;
        } finally {
            sw.stop();
        }
    }

    /**
     * Replaces an account's stored credentials without the EC2 permission check that addAccount
     * performs.
     */
    @Override
    public void updateAccount(String sessionId, Integer internalId, UpdateAwsAccountRequest reqBody) throws Exception {
        Stopwatch sw = Stats.start(Stats.CounterType.DEFAULT, this.getClass().getSimpleName() + ".updateAccount");
        try {
            UserContext userContext = getAndTestUserContext(sessionId);

            AmazonAccount amazonAccount;
            HostGroup topHg;

            // The account row and its top host group are read together; the host group name is
            // needed later for the system event.
            try (TNConnection conn = userContext.beginConnection()) {
                amazonAccount = AmazonAccountPeer.retrieveByPK(internalId, conn);
                topHg = HostGroupPeer.retrieveByAmazonAccountID(internalId, conn);
            }

            AwsCredentialData acd = new AwsCredentialData();
            if (reqBody.getUseInstanceRole()) {
                AmazonUtilities.GetDSMRoleResult dsmRole = AmazonUtilities.getDSMRole();
                // Stricter than addAccount: any status other than SUCCESS rejects the instance
                // role, and the status is shown in the message.
                if (dsmRole.getStatus() != AmazonUtilities.CheckRoleStatus.SUCCESS) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.aws.roleError", new Object[]{dsmRole.getStatus()}));
                }

                if (!userContext.isT0()) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.aws.roleError.tenant"));
                }

                acd.setType(AwsCredentialData.AwsCredentialType.INSTANCE_ROLE);
            } else if (reqBody.getCrossAccountRole() != null) {
                // Reject the manager's own instance role given as a cross account role
                if (!StringUtils.isEmpty(reqBody.getCrossAccountRole().getRoleArn())
                        && reqBody.getCrossAccountRole().getRoleArn().contains(AmazonUtilities.getDSMRole().getRoleName()) // manager's role name contained within provided arn
                        && reqBody.getCrossAccountRole().getRoleArn().contains(AmazonUtilities.getDSMAccountId()) // manager's aws account id contained within provided arn
                        && !AmazonUtilities.getDSMRole().getRoleName().isEmpty() // manager's role name is not empty
                        && !AmazonUtilities.getDSMAccountId().isEmpty()) { // manager's aws account id is not empty
                    // Same self-role rejection as in addAccount, but thrown without the debug log
                    // entry.
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.invalidCredentials"));
                }

                // The current tenant setting is compared with the id stored on the account; when
                // they differ a telemetry event is published, and the new id is then written into
                // the credentials, so saving replaces the old one.
                final String externalId = Settings.loadSystemSettingAsString(SystemSettingHidden.tenantAwsExternalId, userContext);

                if (!amazonAccount.getExternalId().equals(externalId)) {
                    DSTelemetry.getInstance().publishTelemetryEvent(new AwsExternalIdUpdatedTelemetryEvent.Builder()
                            .withAwsAccountId(amazonAccount.getAmazonAccountId())
                            .withTenantGuid(userContext.getTenantInfo().getTenantGUID()));
                }

                acd.setCrossAccountRoleArn(reqBody.getCrossAccountRole().getRoleArn());
                acd.setExternalId(externalId);
                acd.setType(AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE);
            } else {
                // Access key path mirrors addAccount: the request's key pair is used as given.
                acd.setAccessKey(reqBody.getAwsCredentials().getAccessKeyId());
                acd.setSecretKey(reqBody.getAwsCredentials().getSecretKey());
                acd.setType(AwsCredentialData.AwsCredentialType.ACCESS_KEY);
            }

            // Seed region is chosen the same way as in addAccount: the request value if non-empty,
            // else the instance metadata region.
            if (reqBody.getSeedRegion() != null && !reqBody.getSeedRegion().isEmpty()) {
                acd.setRegion(reqBody.getSeedRegion());
            } else {
                acd.setRegion(AmazonUtilities.getRegionNameFromMetadata());
            }

            // A null workspaces flag leaves the stored setting unchanged; only an explicit true or
            // false overwrites it.
            if (reqBody.isWorkspacesEnabled() != null) {
                amazonAccount.setWorkspacesEnabled(reqBody.isWorkspacesEnabled());
            }

            // The credential change, the row save and the AMAZON_ACCOUNT_UPDATED system event
            // share one transaction and become durable only at the explicit commit.
            try (TNTransaction t = userContext.beginTransaction()) {
                amazonAccount.setCredentialData(acd, t);
                amazonAccount.save(t);

                SystemEventPeer.saveEvent(SystemEvent.Type.AMAZON_ACCOUNT_UPDATED, AmazonAccount.class, amazonAccount.getAmazonAccountId(), topHg.getName(), t);
                userContext.commit(t);
            }

            // Make sure we update the global aws cross account role
            AwsGlobalCrossAccountRolePeer.updateAwsGlobalCrossAccountRole(amazonAccount.getAmazonAccountId(), acd, userContext);
        } catch (Exception e) {
            // The global cross account role refresh runs after the commit, so if it fails the
            // account update is already stored and the error is logged here and rethrown.
            log.error(String.format("Unable to update AWS account with error %s", e.toString()));
            throw e;
        } finally {
            sw.stop();
        }
    }
}
