/*
 * Signs in to native AWS accounts and mirrors them into the manager's groups and computers.
 * getCredentialsProvider turns AwsCredentialData into credentials, and every AWS client is built
 * with getClientConfiguration, so it uses the cloud proxy when one is set. Adding an account reads
 * its ID over STS and its alias over IAM, records the account and its group in one transaction,
 * and then synchronizes it. Synchronizing runs under the SYNCHRONIZING_CLOUD lock of the account's
 * group: it lists regions from a seed region, reads each region's instances into a CloudData tree,
 * creates any missing region groups, and hands the tree to CloudSupportingServices in one
 * transaction. The manager's own role, account and region are read from instance metadata on first
 * use and cached in volatile fields.
 */
package com.pelsavio.manager.core.cloud.amazon;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSubnetsRequest;
import com.amazonaws.services.ec2.model.DescribeVpcsRequest;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.ListAccountAliasesResult;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.amazonaws.util.EC2MetadataUtils;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AmazonAccount;
import com.dranotix.manager.core.db.AmazonAccountPeer;
import com.dranotix.manager.core.db.AwsGlobalCrossAccountRolePeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudInstancePeer;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.cloud.CloudSupportingServices;
import com.pelsavio.manager.core.cloud.amazon.db.AmazonRegion;
import com.pelsavio.manager.core.cloud.amazon.db.AmazonRegionPeer;
import com.pelsavio.manager.core.cloud.amazon.exception.AccountDeletedException;
import com.pelsavio.manager.core.cloud.amazon.exception.CredentialsException;
import com.pelsavio.manager.core.cloud.amazon.exception.InsufficientPermissionsException;
import com.pelsavio.manager.core.cloud.api.CloudData;
import com.pelsavio.manager.core.cloud.api.CloudResourceType;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Native AWS accounts: the manager's own identity on AWS, signing in to an account (with an
 * access key, a cross-account role or the manager's instance role), checking the permissions the
 * manager needs, adding an account, and synchronizing its regions and EC2 instances as groups and
 * computers.
 */
public final class AmazonUtilities {
    private static final Log log = LogFactory.getLog(AmazonUtilities.class);

    /** The region of the commercial partition that credentials of that partition are tried in. */
    public static final String COMMERCIAL_REGION = "us-east-1";
    /**
     * The session name sent to STS each time a cross-account role is assumed.
     */
    static final String ROLE_SESSION_NAME = "manager-connector";

    /** The calls the manager makes, in the order they are checked, as IAM names them. */
    static final String[] REQUIRED_PERMISSIONS = { "ec2:DescribeRegions", "ec2:DescribeInstances", "ec2:DescribeSecurityGroups",
            "ec2:DescribeVpcs", "ec2:DescribeSubnets" };
    /** AWS error codes that mean the credentials themselves are not accepted. */
    static final List<String> CREDENTIAL_ERRORS = Arrays.asList("AuthFailure", "InvalidClientTokenId", "SignatureDoesNotMatch",
            "UnrecognizedClientException", "AccessDenied", "InvalidAccessKeyId");

    /**
     * These three fields are null until first read. The checks that fill them are not
     * synchronized, so two first callers may both query the metadata, and the last write is kept.
     * After that the values are never refreshed for the life of the process.
     */
    private static volatile String metadataRegion;
    private static volatile GetDSMRoleResult dsmRole;
    private static volatile String dsmAccountId;

    private AmazonUtilities() {
    }

    /**
     * SUCCESS when the metadata lists a role, NO_ROLE when it lists none or returns null, and
     * NOT_ON_AWS when reading the metadata throws.
     */
    public enum CheckRoleStatus {
        SUCCESS, NO_ROLE, NOT_ON_AWS
    }

    /**
     * The IAM role of the instance the manager runs on.
     */
    public static class GetDSMRoleResult {
        private final CheckRoleStatus status;
        private final String roleName;

        GetDSMRoleResult(CheckRoleStatus status, String roleName) {
            this.status = status;
            this.roleName = roleName;
        }

        public CheckRoleStatus getStatus() {
            return status;
        }

        /**
         * The role's name; "" when there is none.
         */
        public String getRoleName() {
            return roleName;
        }
    }

    /**
     * An account that was added.
     */
    public static class AddAwsResult {
        /**
         * internalId is the key of the manager's AmazonAccount row, awsAccountId is the account
         * STS reported, and awsAccountAlias is the first IAM alias, or "" when there is none.
         */
        private final Integer internalId;
        private final String awsAccountId;
        private final String awsAccountAlias;

        AddAwsResult(Integer internalId, String awsAccountId, String awsAccountAlias) {
            this.internalId = internalId;
            this.awsAccountId = awsAccountId;
            this.awsAccountAlias = awsAccountAlias;
        }

        public Integer getInternalId() {
            return internalId;
        }

        public String getAwsAccountId() {
            return awsAccountId;
        }

        public String getAwsAccountAlias() {
            return awsAccountAlias;
        }
    }

    // ------------------------------------------------------------------ the manager on AWS

    /**
     * The role of the instance the manager runs on, read once from the instance metadata.
     */
    public static GetDSMRoleResult getDSMRole() {
        if (dsmRole == null) {
            try {
                Map<String, EC2MetadataUtils.IAMSecurityCredential> credentials = EC2MetadataUtils.getIAMSecurityCredentials();
                // Only the first role name in the metadata map is used. Both outcomes are cached,
                // including NO_ROLE, so a role attached later is not seen by this process.
                dsmRole = credentials == null || credentials.isEmpty() ? new GetDSMRoleResult(CheckRoleStatus.NO_ROLE, "")
                        : new GetDSMRoleResult(CheckRoleStatus.SUCCESS, credentials.keySet().iterator().next());
            } catch (RuntimeException e) {
                log.debug("No instance metadata: " + e.getMessage());
                // Any RuntimeException from the metadata call is taken to mean the manager is not
                // on AWS, and that answer is cached too.
                dsmRole = new GetDSMRoleResult(CheckRoleStatus.NOT_ON_AWS, "");
            }
        }
        return dsmRole;
    }

    /**
     * The AWS account of the instance the manager runs on; "" when it runs elsewhere.
     */
    public static String getDSMAccountId() {
        if (dsmAccountId == null) {
            try {
                EC2MetadataUtils.InstanceInfo info = EC2MetadataUtils.getInstanceInfo();
                // A missing info object or account ID is cached as "", just like a failed lookup
                // below, so neither is retried.
                dsmAccountId = info == null || info.getAccountId() == null ? "" : info.getAccountId();
            } catch (RuntimeException e) {
                dsmAccountId = "";
            }
        }
        return dsmAccountId;
    }

    /**
     * The region the manager runs in, or the commercial region when it does not run on AWS.
     */
    public static String getRegionNameFromMetadata() {
        if (metadataRegion == null) {
            String region = null;
            try {
                region = EC2MetadataUtils.getEC2InstanceRegion();
            } catch (RuntimeException e) {
                log.debug("No instance metadata: " + e.getMessage());
            }
            // A blank or unreadable region falls back to us-east-1 and is cached. A manager off
            // AWS therefore reports us-east-1 on every later call.
            metadataRegion = StringUtils.isBlank(region) ? COMMERCIAL_REGION : region;
        }
        return metadataRegion;
    }

    /**
     * How AWS clients connect: through the manager's proxy for cloud connections when there is
     * one.
     */
    public static ClientConfiguration getClientConfiguration() {
        // A new configuration is built on each call, so a proxy change applies to the next client
        // that is built.
        ClientConfiguration configuration = new ClientConfiguration();
        try {
            Integer proxyID = ProxyPeer.getManagerCloudProxyID();
            if (proxyID != null) {
                // The proxy row and the private key are read through the T0 system context,
                // whatever the caller's tenant.
                try (TNConnection connection = Tenants.getT0SystemContext().beginConnection()) {
                    Proxy proxy = ProxyPeer.retrieveByPK(proxyID, connection);
                    configuration.setProxyHost(proxy.getAddress());
                    // The port is turned into text and trimmed before parsing. A port that is not
                    // a number throws here and ends up in the catch below.
                    configuration.setProxyPort(Integer.parseInt(String.valueOf(proxy.getPort()).trim()));
                    if (StringUtils.isNotEmpty(proxy.getUserName())) {
                        configuration.setProxyUsername(proxy.getUserName());
                        String password = proxy.getPassword();
                        // A stored password may be encrypted; it is decrypted with the manager's
                        // private key read over the same connection, and a plain one is used as it
                        // is.
                        if (password != null && Crypt.isEncrypted(password)) {
                            password = Crypt.decrypt(password, ManagerGlobals.getPrivateKey(connection));
                        }
                        configuration.setProxyPassword(password);
                    }
                }
            }
        } catch (Exception e) {
            // A failure only logs. The configuration is returned as far as it had been filled, for
            // example with the proxy host set but no port.
            log.error("Unable to use the proxy for cloud connections", e);
        }
        return configuration;
    }

    // ------------------------------------------------------------------ signing in

    /**
     * The credentials of an account: its access key, the cross-account role assumed with the
     * manager's identity (the manager's own key, else its instance role), or the instance role.
     */
    static AWSCredentialsProvider getCredentialsProvider(AwsCredentialData data) {
        // ACCESS_KEY and any other type fall to the default case. Null keys become "" there
        // instead of failing, so bad keys surface only when AWS rejects a call.
        switch (data.getType()) {
        case INSTANCE_ROLE:
            return InstanceProfileCredentialsProvider.getInstance();
        case CROSS_ACCOUNT_ROLE: {
            // The STS client signs as the manager's own identity, not the account's, and uses
            // us-east-1 when the data has no region.
            AWSSecurityTokenService sts = AWSSecurityTokenServiceClientBuilder.standard().withClientConfiguration(getClientConfiguration())
                    .withRegion(StringUtils.defaultIfBlank(data.getRegion(), COMMERCIAL_REGION)).withCredentials(getManagerIdentity()).build();
            STSAssumeRoleSessionCredentialsProvider.Builder builder = new STSAssumeRoleSessionCredentialsProvider.Builder(data.getCrossAccountRoleArn(),
                    ROLE_SESSION_NAME).withStsClient(sts);
            // An external ID is added to the assume-role request only when one is set.
            if (StringUtils.isNotEmpty(data.getExternalId())) {
                builder.withExternalId(data.getExternalId());
            }
            return builder.build();
        }
        default:
            return new AWSStaticCredentialsProvider(new BasicAWSCredentials(StringUtils.defaultString(data.getAccessKey()),
                    StringUtils.defaultString(data.getSecretKey())));
        }
    }

    private static AWSCredentialsProvider getManagerIdentity() {
        String accessKey = Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.awsManagerIdentityAccessKey);
        // The instance role is used when the setting asks for it or no access key is stored;
        // otherwise the stored key pair is used, with its secret read separately.
        if (Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.awsManagerIdentityUseRole) || StringUtils.isEmpty(accessKey)) {
            return InstanceProfileCredentialsProvider.getInstance();
        }
        return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey,
                Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.awsManagerIdentitySecretKey)));
    }

    /**
     * Each call builds a new client with fresh credentials and proxy settings; the callers in this
     * class shut it down when they are done.
     */
    static AmazonEC2 ec2(AwsCredentialData data, String region) {
        return AmazonEC2ClientBuilder.standard().withClientConfiguration(getClientConfiguration()).withCredentials(getCredentialsProvider(data))
                .withRegion(region).build();
    }

    // ------------------------------------------------------------------ permissions

    /**
     * Checks the credentials and permissions in the account's region; when the credentials are
     * not accepted there (a manager in another partition adding a commercial account), tries the
     * commercial partition.
     *
     * @return the credentials in the region where they work
     */
    public static AwsCredentialData checkEc2PermissionsWithCommercialRegionFallback(AwsCredentialData data, boolean workspacesEnabled,
            ILimitedContext context) throws InsufficientPermissionsException, CredentialsException {
        // The region defaults to the manager's own region. For example, a manager in eu-west-1
        // adding an account with no region checks there first. Only a CredentialsException leads
        // to the retry; an InsufficientPermissionsException from the first region propagates at
        // once.
        String region = StringUtils.defaultIfBlank(data.getRegion(), getRegionNameFromMetadata());
        try {
            checkPermissions(data, region);
            return data.withRegion(region);
        } catch (CredentialsException e) {
            // When the region already is us-east-1, a retry would repeat the same check, so the
            // error is rethrown.
            if (COMMERCIAL_REGION.equals(region)) {
                throw e;
            }
            log.debug("Credentials not accepted in " + region + "; trying " + COMMERCIAL_REGION);
            // A failure here propagates in place of the first region's error. On success the
            // returned data carries us-east-1, so later clients use that region.
            checkPermissions(data, COMMERCIAL_REGION);
            return data.withRegion(COMMERCIAL_REGION);
        }
    }

    /**
     * Checks the credentials and permissions in the account's region only.
     */
    public static AwsCredentialData checkEc2PermissionsWithoutCommericalRegionFallback(AwsCredentialData data, boolean workspacesEnabled,
            ILimitedContext context) throws InsufficientPermissionsException, CredentialsException {
        String region = StringUtils.defaultIfBlank(data.getRegion(), getRegionNameFromMetadata());
        // With no fallback, a credential error in this region propagates unchanged.
        checkPermissions(data, region);
        return data.withRegion(region);
    }

    /**
     * Makes each call the manager needs once.
     *
     * @throws InsufficientPermissionsException naming the first call refused
     * @throws CredentialsException when the credentials are not accepted
     */
    static void checkPermissions(AwsCredentialData data, String region) throws InsufficientPermissionsException, CredentialsException {
        // Any runtime failure while building the client is reported as a sign-in failure, before
        // any call is made.
        AmazonEC2 ec2;
        try {
            ec2 = ec2(data, region);
        } catch (RuntimeException e) {
            throw new CredentialsException("Unable to sign in to AWS", e);
        }
        try {
            // Calls run in REQUIRED_PERMISSIONS order and stop at the first refusal, so one
            // missing permission hides any later ones. MaxResults of 5 keeps each probe small. The
            // default case handles ec2:DescribeSubnets, the last name.
            for (String permission : REQUIRED_PERMISSIONS) {
                try {
                    switch (permission) {
                    case "ec2:DescribeRegions":
                        ec2.describeRegions();
                        break;
                    case "ec2:DescribeInstances":
                        ec2.describeInstances(new DescribeInstancesRequest().withMaxResults(5));
                        break;
                    case "ec2:DescribeSecurityGroups":
                        ec2.describeSecurityGroups(new DescribeSecurityGroupsRequest().withMaxResults(5));
                        break;
                    case "ec2:DescribeVpcs":
                        ec2.describeVpcs(new DescribeVpcsRequest().withMaxResults(5));
                        break;
                    default:
                        ec2.describeSubnets(new DescribeSubnetsRequest().withMaxResults(5));
                    }
                } catch (AmazonServiceException e) {
                    // UnauthorizedOperation means the credentials work but the call is refused,
                    // and the permission's name is reported. Codes in CREDENTIAL_ERRORS become a
                    // CredentialsException, which lets the caller try the commercial region. Any
                    // other service error propagates unchanged.
                    if ("UnauthorizedOperation".equals(e.getErrorCode())) {
                        throw new InsufficientPermissionsException(permission, e);
                    }
                    if (CREDENTIAL_ERRORS.contains(e.getErrorCode())) {
                        throw new CredentialsException("AWS did not accept the credentials: " + e.getErrorCode(), e);
                    }
                    throw e;
                }
            }
        } finally {
            // The client is shut down whether the checks pass or throw.
            ec2.shutdown();
        }
    }

    // ------------------------------------------------------------------ accounts

    /**
     * Adds an account: records it with its credentials and a group for it (under the parent
     * group, or at the top), then synchronizes its regions and instances.
     *
     * @throws ValidationException when the tenant already has the account
     */
    public static AddAwsResult addAwsAccount(AwsCredentialData data, Integer parentHostGroupID, boolean workspacesEnabled, ILimitedContext context)
            throws Exception {
        // The account and its group are committed before the sync, so a failing sync leaves the
        // account added and propagates its exception.
        AddAwsResult added = createAwsAccount(data, parentHostGroupID, workspacesEnabled, context);
        synchronizeAmazonAccount(added.getInternalId(), context);
        return added;
    }

    private static AddAwsResult createAwsAccount(AwsCredentialData data, Integer parentHostGroupID, boolean workspacesEnabled, ILimitedContext context)
            throws Exception {
        // start times the add for telemetry, in both the failure and the success report.
        long start = System.nanoTime();
        String awsAccountId;
        String alias;
        try {
            AWSSecurityTokenService sts = AWSSecurityTokenServiceClientBuilder.standard().withClientConfiguration(getClientConfiguration())
                    .withCredentials(getCredentialsProvider(data)).withRegion(data.getRegion()).build();
            try {
                // STS reports which AWS account the credentials belong to; this ID is what the
                // duplicate check below uses.
                awsAccountId = sts.getCallerIdentity(new GetCallerIdentityRequest()).getAccount();
            } finally {
                sts.shutdown();
            }
            // Alias failures return "" inside readAlias, so only the STS call can fail this step
            // with a service error.
            alias = readAlias(data);
        } catch (AmazonServiceException e) {
            // A service error is reported to telemetry as a failure. Credential error codes are
            // then turned into a ValidationException with a message resource, and any other code
            // is rethrown as it is.
            publishAdded(data, context, start, e);
            if (CREDENTIAL_ERRORS.contains(e.getErrorCode())) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.invalidCredentials"), e);
            }
            throw e;
        }
        Integer amazonAccountID;
        try (TNTransaction transaction = context.beginTransaction()) {
            // The count runs in the same transaction as the insert below, so a tenant that already
            // has this AWS account gets a ValidationException and nothing is saved.
            if (AmazonAccountPeer.doCount(new Criteria(new Where(AmazonAccount.CUSTOMERACCOUNTID, awsAccountId)), transaction) > 0) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.accountAlreadyAdded", awsAccountId));
            }
            AmazonAccount account = new AmazonAccount();
            account.setCustomerAccountId(awsAccountId);
            account.setAwsAlias(alias);
            // The credentials are stored through the account inside the same transaction.
            account.setCredentialData(data, transaction);
            account.setWorkspacesEnabled(workspacesEnabled);
            account.save(transaction);
            amazonAccountID = account.getAmazonAccountId();

            HostGroup group = new HostGroup();
            // The group is named after the alias, or after the account ID when the alias is empty,
            // and the name is then made unique.
            group.setName(HostGroupPeer.getUniqueName(StringUtils.defaultIfEmpty(alias, awsAccountId), transaction));
            group.setParentHostGroupID(parentHostGroupID);
            group.setCloudType(CloudProvider.AMAZON.getProviderCode());
            group.setAmazonAccountID(amazonAccountID);
            // The group is created as synchronizable; region groups made later in
            // ensureRegionGroups do not set this flag.
            group.setAmazonAccountSynchronizable(true);
            group.save(transaction);
            group.auditCreated(transaction);
            context.commit(transaction);
        }
        // The global cross-account role is updated after the commit, outside the transaction.
        AwsGlobalCrossAccountRolePeer.updateAwsGlobalCrossAccountRole(amazonAccountID, data, context);
        publishAdded(data, context, start, null);
        return new AddAwsResult(amazonAccountID, awsAccountId, alias);
    }

    private static String readAlias(AwsCredentialData data) {
        try {
            AmazonIdentityManagement iam = AmazonIdentityManagementClientBuilder.standard().withClientConfiguration(getClientConfiguration())
                    .withCredentials(getCredentialsProvider(data)).withRegion(data.getRegion()).build();
            try {
                ListAccountAliasesResult aliases = iam.listAccountAliases();
                // Only the first alias is kept; an empty list gives "".
                return aliases.getAccountAliases().isEmpty() ? "" : aliases.getAccountAliases().get(0);
            } finally {
                iam.shutdown();
            }
        } catch (AmazonServiceException e) {
            // A service error while listing aliases is not fatal; the account is then added
            // without an alias.
            log.debug("No account alias: " + e.getErrorCode());
            return "";
        }
    }

    private static void publishAdded(AwsCredentialData data, ILimitedContext context, long start, Exception failure) {
        AwsAccountAddedTelemetryEvent.Builder builder = new AwsAccountAddedTelemetryEvent.Builder()
                .withTenantGuid(context.getTenantInfo().getTenantGUID());
        builder.withCredentialType(data.getType())
                .withStatus(failure == null ? AwsAccountAddedTelemetryEvent.Status.SUCCESS : AwsAccountAddedTelemetryEvent.Status.FAILURE)
                .withDurationSecond((System.nanoTime() - start) / 1000000000L);
        if (failure != null) {
            builder.withErrorMessage(failure.toString());
        }
        DSTelemetry.getInstance().publishTelemetryEvent(builder);
    }

    /**
     * The groups of the account's regions, by region name.
     */
    public static Map<String, HostGroup> retrieveRegionsFromDb(Integer amazonAccountID, TNSession session) throws SQLException {
        // LinkedHashMap keeps the order in which AmazonRegionPeer returns the regions. A region
        // row with no group is left out, and when several groups match, only the first counts.
        Map<String, HostGroup> regions = new LinkedHashMap<String, HostGroup>();
        for (AmazonRegion region : AmazonRegionPeer.doSelectForAccount(amazonAccountID, session)) {
            List<HostGroup> groups = HostGroupPeer.doSelect(new Criteria(new Where(HostGroup.AMAZONACCOUNTID, amazonAccountID))
                    .and(new Where(HostGroup.AMAZONREGIONID, region.getAmazonRegionID())), session);
            if (!groups.isEmpty()) {
                regions.put(region.getRegionName(), groups.get(0));
            }
        }
        return regions;
    }

    /**
     * Synchronizes the account's enabled regions and their EC2 instances, holding the account's
     * cloud synchronization lock.
     *
     * @throws AccountDeletedException when the account is gone
     */
    public static void synchronizeAmazonAccount(Integer amazonAccountID, ILimitedContext context) throws Exception {
        HostGroup accountGroup;
        try (TNConnection connection = context.beginConnection()) {
            accountGroup = HostGroupPeer.retrieveByAmazonAccountID(amazonAccountID, connection);
        }
        // The group is checked before taking the lock, because the lock is keyed by the group's
        // ID.
        if (accountGroup == null) {
            throw new AccountDeletedException("AWS account " + amazonAccountID + " has been deleted");
        }
        CloudSupportingServices.SyncResult[] result = new CloudSupportingServices.SyncResult[1];
        Locks.LockedRunnable<Exception> sync = () -> {
            result[0] = doSynchronize(amazonAccountID, accountGroup, context);
        };
        // This is the same lock kind as CloudSync's, keyed by the account group's ID.
        Locks.withLock(Locks.LockInstance.SYNCHRONIZING_CLOUD, accountGroup.getHostGroupID(), context, "aws account sync", sync);
        if (result[0] != null && result[0].hasChanges()) {
            // The broadcast is sent after the lock is released, and only when the sync reported
            // changes.
            ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
        }
    }

    static CloudSupportingServices.SyncResult doSynchronize(Integer amazonAccountID, HostGroup accountGroup, ILimitedContext context)
            throws Exception {
        AmazonAccount account;
        AwsCredentialData data;
        try (TNConnection connection = context.beginConnection()) {
            // The account is read again under the lock; a missing row throws instead of returning
            // null.
            List<AmazonAccount> accounts = AmazonAccountPeer.doSelect(new Criteria(new Where(AmazonAccount.AMAZONACCOUNTID, amazonAccountID)), connection);
            if (accounts.isEmpty()) {
                throw new AccountDeletedException("AWS account " + amazonAccountID + " has been deleted");
            }
            account = accounts.get(0);
            data = account.getCredentialData(connection);
        }
        // The seed region is used only to list the regions. It is the stored region, or else the
        // manager's own region.
        String seedRegion = StringUtils.defaultIfBlank(data.getRegion(), getRegionNameFromMetadata());
        // top is the tree's root, identified by the AWS account ID and named by its alias. Each
        // region becomes a PARTITION child, and each instance becomes a child of its region.
        CloudData top = new CloudData(null);
        top.setId(account.getCustomerAccountId());
        top.setName(account.getAwsAlias());
        AmazonEC2 seed = ec2(data, seedRegion);
        List<Region> regions;
        try {
            // Without filters, DescribeRegions lists only the regions enabled for the account.
            regions = seed.describeRegions().getRegions();
        } finally {
            seed.shutdown();
        }
        for (Region region : regions) {
            CloudData regionData = new CloudData(top);
            regionData.setId(region.getRegionName());
            regionData.setName(region.getRegionName());
            regionData.setType(CloudResourceType.PARTITION);
            // Each region gets its own client. A region that refuses the account is left with no
            // children instead of failing the sync.
            readInstances(data, region.getRegionName(), account.getCustomerAccountId(), regionData);
        }

        CloudSupportingServices.SyncResult result;
        List<Host> hostsCreated = new ArrayList<Host>();
        try (TNTransaction transaction = context.beginTransaction()) {
            // Region groups are created before synchronize so that every listed region already has
            // a group ID for the mapping below.
            Map<String, Integer> regionGroups = ensureRegionGroups(amazonAccountID, accountGroup, regions, transaction);
            List<Integer> groupIDs = new ArrayList<Integer>(regionGroups.values());
            groupIDs.add(accountGroup.getHostGroupID());
            // Existing computers are looked up among AWS hosts in the account group and in all of
            // its region groups.
            Criteria known = new Criteria(new Where("CloudType", CloudProvider.AMAZON.getProviderCode()))
                    .and(new Where("HostGroupID", Where.IN, Types.Type.INTEGER, groupIDs.toArray(new Integer[0])));
            result = CloudSupportingServices.getInstance().synchronize(known, null, CloudProvider.AMAZON.getProviderCode(),
                    machine -> regionGroups.get(machine.getParent().getId()), top, hostsCreated, transaction);
            // The sync time is stamped only after synchronize returns, and in the same commit.
            account.setLastSyncTime(new Date());
            account.save(transaction);
            context.commit(transaction);
        }
        // Created-computer events fire only after the commit.
        CloudSupportingServices.getInstance().triggerComputerCreatedEvents(hostsCreated, context);
        log.info("AWS account " + account.getCustomerAccountId() + " synchronized: " + result);
        return result;
    }

    private static void readInstances(AwsCredentialData data, String region, String ownerID, CloudData regionData) {
        // All pages for one region go through this one client, which is shut down in the finally
        // block.
        AmazonEC2 ec2 = ec2(data, region);
        try {
            DescribeInstancesRequest request = new DescribeInstancesRequest();
            do {
                DescribeInstancesResult page = ec2.describeInstances(request);
                for (Reservation reservation : page.getReservations()) {
                    for (Instance instance : reservation.getInstances()) {
                        // Terminated instances are left out of the tree.
                        if ("terminated".equals(instance.getState().getName())) {
                            continue;
                        }
                        CloudData machine = new CloudData(regionData);
                        machine.setId(instance.getInstanceId());
                        machine.setType(CloudResourceType.AWS_EC2_INSTANCE);
                        String name = instance.getInstanceId();
                        // Every tag is kept as an attribute prefixed with "tag:". A non-blank Name
                        // tag becomes the display name; otherwise the instance ID is used. For
                        // example, Name=web1 gives the name web1 and the attribute tag:Name=web1.
                        for (Tag tag : instance.getTags()) {
                            machine.setAttribute("tag:" + tag.getKey(), tag.getValue());
                            if ("Name".equals(tag.getKey()) && StringUtils.isNotBlank(tag.getValue())) {
                                name = tag.getValue();
                            }
                        }
                        machine.setName(name);
                        machine.setAttribute("OwnerID", ownerID);
                        machine.setAttribute("ImageID", instance.getImageId());
                        machine.setAttribute("AvailabilityZone", instance.getPlacement() == null ? null : instance.getPlacement().getAvailabilityZone());
                        machine.setAttribute("VpcID", instance.getVpcId());
                        machine.setAttribute("SubnetID", instance.getSubnetId());
                        machine.setAttribute("PrivateIpAddress", instance.getPrivateIpAddress());
                        machine.setAttribute("PublicIpAddress", instance.getPublicIpAddress());
                        // The public DNS name is preferred; when it is blank, the private name is
                        // used.
                        machine.setAttribute("DnsName", StringUtils.defaultIfBlank(instance.getPublicDnsName(), instance.getPrivateDnsName()));
                        machine.setAttribute("TypeStr", instance.getInstanceType());
                        // PlatformDetails is preferred; when it is blank, Platform is used.
                        machine.setAttribute("OperatingSystem", StringUtils.defaultIfBlank(instance.getPlatformDetails(), instance.getPlatform()));
                        List<String> groupNames = new ArrayList<String>();
                        List<String> groupIDs = new ArrayList<String>();
                        for (GroupIdentifier group : instance.getSecurityGroups()) {
                            groupNames.add(group.getGroupName());
                            groupIDs.add(group.getGroupId());
                        }
                        // Names and IDs are joined with newlines in the same order, so line n of
                        // each belongs to the same security group. Neither attribute is set when
                        // the instance has no groups.
                        if (!groupIDs.isEmpty()) {
                            machine.setAttribute("meta:SecurityGroupName", String.join("\n", groupNames));
                            machine.setAttribute("meta:SecurityGroupID", String.join("\n", groupIDs));
                        }
                    }
                }
                // The loop continues while AWS returns a next token; the last page has none, and
                // that ends it.
                request.setNextToken(page.getNextToken());
            } while (request.getNextToken() != null);
        } catch (AmazonServiceException e) {
            // AuthFailure and OptInRequired skip only this region, and instances already read from
            // earlier pages stay in the tree. Any other service error fails the whole sync.
            if (!"AuthFailure".equals(e.getErrorCode()) && !"OptInRequired".equals(e.getErrorCode())) {
                throw e;
            }
            log.debug("Region " + region + " not available to the account: " + e.getErrorCode());
        } finally {
            ec2.shutdown();
        }
    }

    /**
     * A group (under the account's) for each region, recorded as a region of the account.
     *
     * @return the groups' IDs by region name
     */
    private static Map<String, Integer> ensureRegionGroups(Integer amazonAccountID, HostGroup accountGroup, List<Region> regions,
            TNTransaction transaction) throws SQLException {
        // Region groups are reused by region name. A new region first gets an AmazonRegion row,
        // because the group stores that row's ID.
        Map<String, HostGroup> existing = retrieveRegionsFromDb(amazonAccountID, transaction);
        Map<String, Integer> groups = new HashMap<String, Integer>();
        for (Region region : regions) {
            HostGroup group = existing.get(region.getRegionName());
            if (group == null) {
                AmazonRegion amazonRegion = new AmazonRegion();
                amazonRegion.setAmazonAccountID(amazonAccountID);
                amazonRegion.setRegionName(region.getRegionName());
                amazonRegion.save(transaction);
                group = new HostGroup();
                group.setName(region.getRegionName());
                group.setParentHostGroupID(accountGroup.getHostGroupID());
                group.setCloudType(CloudProvider.AMAZON.getProviderCode());
                group.setAmazonAccountID(amazonAccountID);
                group.setAmazonRegionID(amazonRegion.getAmazonRegionID());
                group.save(transaction);
                group.auditCreated(transaction);
            }
            // The map holds only the regions passed in, whether their groups were reused or
            // created.
            groups.put(region.getRegionName(), group.getHostGroupID());
        }
        return groups;
    }

    /**
     * Turns a legacy AWS cloud account (one region, signed in with an access key) into a native
     * AWS account: its group becomes the account's region group, and the account is then
     * synchronized.
     */
    public static void migrateRegionToAccount(Integer cloudID, ILimitedContext context) throws Exception {
        Cloud cloud;
        AwsCredentialData data = new AwsCredentialData();
        try (TNConnection connection = context.beginConnection()) {
            cloud = CloudPeer.retrieveByPK(cloudID, connection);
            data.setType(AwsCredentialData.AwsCredentialType.ACCESS_KEY);
            String accessKey = cloud.getAccessKey();
            // Legacy keys may be stored encrypted; each one is decrypted with the private key read
            // over the same connection, and a plain key is used as it is.
            data.setAccessKey(accessKey != null && Crypt.isEncrypted(accessKey) ? Crypt.decrypt(accessKey, ManagerGlobals.getPrivateKey(connection)) : accessKey);
            String secret = cloud.getSecretKey();
            data.setSecretKey(secret != null && Crypt.isEncrypted(secret) ? Crypt.decrypt(secret, ManagerGlobals.getPrivateKey(connection)) : secret);
            // The legacy account's region code is turned into the region name that the checks and
            // clients use.
            data.setRegion(CloudSupportingServices.getInstance().getAmazonAvailabilityZoneFromPartitionCode(cloud.getRegion()));
        }
        // The credentials are checked only in the stored region, so bad keys fail before anything
        // is created.
        data = checkEc2PermissionsWithoutCommericalRegionFallback(data, false, context);
        HostGroup cloudGroup;
        try (TNConnection connection = context.beginConnection()) {
            cloudGroup = HostGroupPeer.retrieveByPK(cloud.getHostGroupID(), connection);
        }
        // createAwsAccount commits the new account and its group on its own. The move below is a
        // separate transaction, so a failure there leaves both the new account and the legacy
        // cloud in place.
        AddAwsResult added = createAwsAccount(data, cloudGroup.getParentHostGroupID(), false, context);
        HostGroup accountGroup;
        try (TNTransaction transaction = context.beginTransaction()) {
            accountGroup = HostGroupPeer.retrieveByAmazonAccountID(added.getInternalId(), transaction);
            Region region = new Region().withRegionName(data.getRegion());
            // This gives the one region group the legacy computers move into, creating it when it
            // does not yet exist.
            Integer regionGroupID = ensureRegionGroups(added.getInternalId(), accountGroup, Arrays.asList(region), transaction).get(data.getRegion());
            // the cloud's computers and instances move to the region, where synchronization finds them by instance ID
            HostPeer.doUpdate(new Values().add("HostGroupID", Types.Type.INTEGER, regionGroupID),
                    new Where("HostGroupID", cloudGroup.getHostGroupID()), transaction);
            // The cloud's instance rows move to the region group as AWS rows, and their CloudID is
            // cleared.
            CloudInstancePeer.doUpdate(new Values().add("HostGroupID", Types.Type.INTEGER, regionGroupID)
                    .add("CloudType", Types.Type.INTEGER, CloudProvider.AMAZON.getProviderCode()).add("CloudID", Types.Type.INTEGER, null),
                    new Where("CloudID", cloudID), transaction);
            // The deletion is audited before the group is deleted. Hosts, instances, group and
            // cloud all change in one commit.
            cloudGroup.auditDeleted(transaction);
            cloudGroup.delete(transaction);
            cloud.delete(transaction);
            context.commit(transaction);
        }
        // The first full sync runs after the commit, under the account group's lock.
        synchronizeAmazonAccount(added.getInternalId(), context);
    }
}
