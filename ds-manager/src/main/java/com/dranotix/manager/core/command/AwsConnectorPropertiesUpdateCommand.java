/*
 * Applies changes to an Amazon account's connection inside one transaction, once the context holds
 * MANAGE_CLOUD. transactionBody reads the current credential data and applies at most one
 * credential type from the arguments. It may also refresh the external ID and the seed region. Any
 * changed credentials are verified through AmazonUtilities before they are stored. It then sets
 * the WorkSpaces flag and saves the account. When a group and a non-blank display name are given,
 * it also renames, validates, saves and audits the group.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.AmazonAccount;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;
import com.pelsavio.manager.core.cloud.amazon.AwsCredentialData;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Changes an Amazon account's connection (MANAGE_CLOUD): its credentials (access keys, a
 * cross-account role with the tenant's external ID, or the manager's instance role), which are
 * checked against AWS first, whether WorkSpaces are synchronized, and the name of its group.
 * Values left null stay as they are.
 */
public class AwsConnectorPropertiesUpdateCommand extends TransactionalCommand {

    private final AmazonAccount amazonAccount;
    private final HostGroup hostGroup;
    private final String accessKey;
    private final String secretKey;
    private final String seedRegion;
    private final String crossAccountRoleArn;
    private final boolean useInstanceRole;
    private final Boolean workspacesEnabled;
    private final String displayName;
    private final boolean updateExternalId;

    public AwsConnectorPropertiesUpdateCommand(AmazonAccount amazonAccount, HostGroup hostGroup, String accessKey, String secretKey,
            String seedRegion, String crossAccountRoleArn, boolean useInstanceRole, Boolean workspacesEnabled, String displayName,
            boolean updateExternalId, ILimitedContext context) {
        super(context);
        this.amazonAccount = amazonAccount;
        this.hostGroup = hostGroup;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.seedRegion = seedRegion;
        this.crossAccountRoleArn = crossAccountRoleArn;
        this.useInstanceRole = useInstanceRole;
        this.workspacesEnabled = workspacesEnabled;
        this.displayName = displayName;
        this.updateExternalId = updateExternalId;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_CLOUD)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        AwsCredentialData data = amazonAccount.getCredentialData(transaction);
        boolean credentialsChanged = false;
        // Credential types are chosen in priority order: any access or secret key first, then a
        // role ARN, then useInstanceRole. The fields of the other types are blanked. A key pair
        // can be updated by half: passing only a secret key keeps the stored access key.
        if (accessKey != null || secretKey != null) {
            data.setType(AwsCredentialData.AwsCredentialType.ACCESS_KEY);
            if (accessKey != null) {
                data.setAccessKey(accessKey);
            }
            if (secretKey != null) {
                data.setSecretKey(secretKey);
            }
            data.setCrossAccountRoleArn("");
            credentialsChanged = true;
        } else if (crossAccountRoleArn != null) {
            data.setType(AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE);
            data.setCrossAccountRoleArn(crossAccountRoleArn);
            data.setAccessKey("");
            data.setSecretKey("");
            credentialsChanged = true;
        } else if (useInstanceRole) {
            data.setType(AwsCredentialData.AwsCredentialType.INSTANCE_ROLE);
            data.setAccessKey("");
            data.setSecretKey("");
            data.setCrossAccountRoleArn("");
            credentialsChanged = true;
        }
        // The external ID is taken from the tenant's hidden system setting, not from the caller.
        // It counts as a credential change, so the data is checked again before it is stored.
        if (updateExternalId) {
            data.setExternalId(Settings.loadSystemSettingAsString(SystemSettingHidden.tenantAwsExternalId, transaction));
            credentialsChanged = true;
        }
        if (seedRegion != null) {
            data.setRegion(seedRegion);
            credentialsChanged = true;
        }
        // The effective WorkSpaces flag is the new value when one is given, else the stored one.
        // This way the permission check covers the state the account will have after this save.
        boolean workspaces = workspacesEnabled != null ? workspacesEnabled.booleanValue() : amazonAccount.isWorkspacesEnabled();
        if (credentialsChanged) {
            // The data returned by the check, not the local copy, is what gets stored. When the
            // credentials are unchanged, the check is skipped entirely.
            data = AmazonUtilities.checkEc2PermissionsWithCommercialRegionFallback(data, workspaces, context);
            amazonAccount.setCredentialData(data, transaction);
        }
        if (workspacesEnabled != null) {
            amazonAccount.setWorkspacesEnabled(workspacesEnabled);
        }
        amazonAccount.save(transaction);
        // A missing group, or a null, blank or whitespace-only name, leaves the group untouched.
        // Otherwise the name is trimmed, so "  prod  " is stored as "prod".
        if (displayName != null && hostGroup != null && !displayName.trim().isEmpty()) {
            hostGroup.setName(displayName.trim());
            hostGroup.validate(transaction);
            hostGroup.save(transaction);
            hostGroup.auditUpdated(transaction);
        }
    }
}
