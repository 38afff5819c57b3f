/*
 * Backs the edit dialog for the AWS account linked to one host group. Each request loads the host
 * group, its account and the stored credential data, and on a postback the submitted form values
 * are written over that credential data before the chosen command runs. SAVE calls testCredentials
 * first and builds an update command only if the test passes; TEST_CREDENTIALS only runs the test,
 * and MARK_EXTERNAL_ID_TO_UPDATE loads the tenant external ID. The getters read fields that
 * processRequest fills, so they rely on it having run earlier in the same request.
 */
package com.dranotix.manager.webclient.screens;

import com.amazonaws.AmazonServiceException;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AwsConnectorPropertiesUpdateCommand;
import com.dranotix.manager.core.db.AmazonAccount;
import com.dranotix.manager.core.db.AmazonAccountPeer;
import com.dranotix.manager.core.db.AwsGlobalCrossAccountRolePeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;
import com.pelsavio.manager.core.cloud.amazon.AmazonWorkspacesVisibilityTester;
import com.pelsavio.manager.core.cloud.amazon.AwsCredentialData;
import com.pelsavio.manager.core.cloud.amazon.exception.CredentialsException;
import com.pelsavio.manager.core.cloud.amazon.exception.InsufficientPermissionsException;

public class AmazonAccountPropertiesBean extends ScreenBean {
    public static final int DIALOG_DEFAULT_WIDTH = 600;
    public static final int DIALOG_DEFAULT_HEIGHT = 710;
    /**
     * Shown in place of the real secret; a submitted secret equal to this placeholder means the
     * field was left alone, so the stored secret is kept.
     */
    public static final String DUMMY_PASSWORD = "********";

    private Integer hostGroupID = null;
    private HostGroup hostGroup = null;
    private AmazonAccount amazonAccount = null;
    private AwsCredentialData credentialData = null;
    /**
     * Credential type as loaded from storage, kept apart from credentialData, whose type a
     * postback may overwrite. It stays null if loading the credential data fails.
     */
    private AwsCredentialData.AwsCredentialType credentialTypeDb = null;
    private String secretKey = DUMMY_PASSWORD;
    private boolean workspacesEnabled = false;
    private boolean externalIdShown = false;
    /**
     * Read from a hidden form field on each postback, set by MARK_EXTERNAL_ID_TO_UPDATE and
     * cleared after a successful save; it forces the tenant external ID onto the credentials.
     */
    private boolean externalIdPendingUpdate = false;

    @Override
    public boolean processRequest() throws ModelException {
        hostGroupID = getParameterAsInteger("hostGroupID");
        // This connection closes at the end of the block, so every later use of context refers to
        // the bean's own context field.
        try (TNConnection context = this.context.beginConnection()) {
            hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, context);
            amazonAccount = AmazonAccountPeer.retrieveByPK(hostGroup.getAmazonAccountID(), context);
            // A failure reading the credentials is logged and replaced by an empty
            // AwsCredentialData so the dialog can still open; credentialTypeDb then stays null.
            try {
                credentialData = amazonAccount.getCredentialData(context);
                credentialTypeDb = credentialData.getType();
            } catch(Exception e) {
                log.error("Unable to retrieve AWS account credential data: ", e);
                credentialData = new AwsCredentialData();
            }
        } catch (Exception e) {
            throw new ModelException("Error loading data", e);
        }

        if (isPostback()) {
            // Rights are checked before any parameter is read, so a user without MANAGE_CLOUD
            // changes nothing and only sees an error.
            if (!hasRightsToEdit()) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                return true;
            }

            final String name = getParameterAsString("name");
            final String accessKey = getParameterAsString("accessKey");
            secretKey = getParameterAsString("secretKey");
            final String credentialType = getParameterAsString("credentialType");
            String crossAccountRole = getParameterAsString("crossAccountRole");
            externalIdPendingUpdate = getParameterAsBoolean("isExternalIdPendingUpdate");
            workspacesEnabled = getParameterAsBoolean("workspacesEnabled");

            boolean switchingToCrossAcc = false;
            // An empty type field is treated as an access key. With an access key, the submitted
            // secret replaces the stored one only when it differs from the placeholder.
            if (credentialType.isEmpty() || Integer.parseInt(credentialType) == AwsCredentialData.AwsCredentialType.ACCESS_KEY.getIntValue()) {
                credentialData.setType(AwsCredentialData.AwsCredentialType.ACCESS_KEY);
                credentialData.setAccessKey(accessKey);

                if (!secretKey.equals(DUMMY_PASSWORD)) {
                    credentialData.setSecretKey(secretKey);
                }
            } else if (Integer.parseInt(credentialType) == AwsCredentialData.AwsCredentialType.INSTANCE_ROLE.getIntValue()) {
                credentialData.setType(AwsCredentialData.AwsCredentialType.INSTANCE_ROLE);
            } else if (Integer.parseInt(credentialType) == AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE.getIntValue()) {
                // The comparison runs before setType, so it tests the submitted type against the
                // type loaded at the start of the request; a switch to cross-account role later
                // makes SAVE ask for an external ID refresh.
                if (credentialData.getType().getIntValue() != Integer.parseInt(credentialType)) {
                    switchingToCrossAcc = true;
                }
                credentialData.setType(AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE);

                // A changed role ARN or a pending update takes the tenant's current external ID.
                // Example: stored ARN A and submitted ARN B gets the tenant ID, while submitted A
                // with no pending flag keeps the stored ID.
                if (!crossAccountRole.equals(credentialData.getCrossAccountRoleArn()) || externalIdPendingUpdate) {
                    credentialData.setExternalId(Settings.loadSystemSettingAsString(SystemSettingHidden.tenantAwsExternalId, context));
                }
                credentialData.setCrossAccountRoleArn(crossAccountRole);
            }
            if (isCommand("TOGGLEEXTERNALIDSHOWN")) {
                // The external ID is shown only when the argument is true and the selected type is
                // cross-account role; any other type hides it.
                externalIdShown = getArgumentsAsBoolean() && !credentialType.isEmpty() && Integer.parseInt(credentialType) == AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE.getIntValue();
            }

            if (isCommand("SAVE")) {
                try {
                    // A failed test has already set an error message, so the dialog is shown again
                    // without saving.
                    if (!testCredentials()) {
                        return true;
                    }

                    // Only the fields that belong to the selected type are passed, and the others
                    // are null; the external ID refresh is requested for a pending update or for a
                    // switch to cross-account role.
                    AwsConnectorPropertiesUpdateCommand awsConnectorUpdateCommand =
                            new AwsConnectorPropertiesUpdateCommand(amazonAccount,
                                                                    hostGroup,
                                                                    credentialData.getType() == AwsCredentialData.AwsCredentialType.ACCESS_KEY ? accessKey : null,
                                                                    credentialData.getType() == AwsCredentialData.AwsCredentialType.ACCESS_KEY ? secretKey : null,
                                                                    null,
                                                                    credentialData.getType() == AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE ? crossAccountRole : null,
                                                                    !credentialType.isEmpty() && Integer.parseInt(credentialType) == AwsCredentialData.AwsCredentialType.INSTANCE_ROLE.getIntValue(),
                                                                    workspacesEnabled,
                                                                    name,
                                                                    externalIdPendingUpdate || switchingToCrossAcc,
                                                                    context
                            );
                    awsConnectorUpdateCommand.execute();
                    // Cleared after a successful save so the dialog no longer reports a pending
                    // external ID change.
                    externalIdPendingUpdate = false;
                    onloadPostOpener();
                    // The CLOSE argument closes the dialog after saving; otherwise the dialog
                    // stays open and is marked unchanged.
                    if ("CLOSE".equals(getArgumentsAsString())) {
                        onloadClose();
                    } else {
                        setChanged(false);
                    }
                } catch (ValidationException e) {
                    // Reported as a duplicate cross-account role, and the method returns before
                    // the global role update below.
                    setMessage(Severity.ERROR, rm.getString("error.aws.crossAccountRole.duplicate"));
                    return true;
                } catch (Exception e) {
                    log.error("Unable to save: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                }

                // Reached after a successful save and after a general save failure, but not after
                // a failed test or a ValidationException, since both return earlier.
                AwsGlobalCrossAccountRolePeer.updateAwsGlobalCrossAccountRole(amazonAccount.getAmazonAccountId(), credentialData, context);
            } else if (isCommand("TEST_CREDENTIALS")) {
                testCredentials();
            } else if (isCommand("MARK_EXTERNAL_ID_TO_UPDATE")) {
                externalIdPendingUpdate = true;
                // Loads the tenant's current external ID into the credentials and marks the form
                // changed.
                credentialData.setExternalId(Settings.loadSystemSettingAsString(SystemSettingHidden.tenantAwsExternalId, context));
                setChanged(true);
            }
        } else {
            // On the first display the workspaces flag comes from the stored account; on a
            // postback it comes from the form.
            workspacesEnabled = amazonAccount.isWorkspacesEnabled();
        }

        return true;
    }

    /**
     * Checks the current credentialData against AWS and shows the result as the dialog message;
     * returns true only when the permission check succeeds.
     */
    public boolean testCredentials() {
        if (credentialData.getType() == AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE) {
            //check if the ARN given is the DSM's own role ARN
                if (credentialData.getCrossAccountRoleArn().contains(AmazonUtilities.getDSMRole().getRoleName()) &&
                        credentialData.getCrossAccountRoleArn().contains(AmazonUtilities.getDSMAccountId()) &&
                        !AmazonUtilities.getDSMRole().getRoleName().isEmpty() &&
                        !AmazonUtilities.getDSMAccountId().isEmpty()) {
                    setMessage(Severity.ERROR, rm.getString("error.amazon.invalidCredentials"));
                    if (log.isDebugEnabled())
                        log.debug("Error during properties testCredentials: Manager Instance role as ARN");
                    return false;
            }
        }
        try {
            // Passes the workspaces flag along, so the check depends on whether workspaces were
            // enabled in this request.
            AmazonUtilities.checkEc2PermissionsWithoutCommericalRegionFallback( credentialData,  workspacesEnabled,  this.context);
            setMessage(Severity.CHECK, rm.getString("amazonAccountProperties.testConnectionSucceeded"));
            return true;
        } catch (InsufficientPermissionsException e) {
            // The missing permission is named in the message. AWS service errors and credential
            // errors share the invalid-credentials message, and any other error is logged and
            // reported as a generic failure.
            setMessage(Severity.ERROR, rm.format("error.amazon.permissionError", new Object[]{e.getMissingPermission()}));
        } catch (AmazonServiceException e) {
            setMessage(Severity.ERROR, rm.getString("error.amazon.invalidCredentials"));
        } catch (CredentialsException e) {
            setMessage(Severity.ERROR, rm.getString("error.amazon.invalidCredentials"));
        } catch (Exception e) {
            log.warn("Error testing credentials: ", e);
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
        }

        return false;
    }

    public boolean hasRightsToEdit() {
        return can(Rights.Right.MANAGE_CLOUD);
    }

    public boolean isCrossAccountRoleDisabled() {
        // Disabled only when the manager has no role of its own and at least one of the manager
        // identity key settings is empty.
        return !ManagerGlobals.doesManagerHaveRole() && (Settings.loadSystemSettingAsString(SystemSettingEditable.awsManagerIdentityAccessKey, context).isEmpty() ||
                Settings.loadSystemSettingAsString(SystemSettingEditable.awsManagerIdentitySecretKey, context).isEmpty());
    }

    public Integer getHostGroupID() {
        return hostGroupID;
    }

    public String getName() {
        return hostGroup.getName();
    }

    public AwsCredentialData.AwsCredentialType getCredentialType() {
        return credentialData.getType();
    }

    public boolean isRole() {
        // True for every type except access key, so both instance role and cross-account role
        // count as roles.
        return credentialData.getType() != AwsCredentialData.AwsCredentialType.ACCESS_KEY;
    }

    public String getAccessKey() {
        return credentialData.getAccessKey();
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getCrossAccountRole() {
        return credentialData.getCrossAccountRoleArn();
    }

    public String getExternalId() {
        // When the loaded type is not cross-account role, including when it is null after a failed
        // load, the tenant's current external ID setting is returned instead of the credential's
        // value.
        if (credentialTypeDb != AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE) {
            return Settings
                    .loadSystemSettingAsString(SystemSettingHidden.tenantAwsExternalId, context);
        }

        return credentialData.getExternalId();
    }

    public boolean canUseRole() {
        // Offered only when context.isT0() is true and the manager has a role.
        return context.isT0() && ManagerGlobals.doesManagerHaveRole();
    }

    public String getAccountID() {
        return amazonAccount.getCustomerAccountId();
    }

    public String getAccountAlias() {
        return amazonAccount.getAwsAlias();
    }

    public boolean isWorkspacesEnabled() {
        return workspacesEnabled;
    }

    public boolean isWorkspaceVisible() {
        return AmazonWorkspacesVisibilityTester.getInstance().isVisible(context);
    }

    public boolean isExternalIdShown() {
        return externalIdShown;
    }

    public boolean isExternalIdEnabled() {
        return Settings
                .loadSystemSettingAsBoolean(
                        SystemSettingEditable.awsExternalIdRetrievalEnabled,
                        context);
    }

    public boolean isExternalIdUpToDate() {
        // For a loaded type other than cross-account role, getExternalId reads this same setting,
        // so the comparison checks the setting against itself.
        return getExternalId().equals(Settings.loadSystemSettingAsString(SystemSettingHidden.tenantAwsExternalId, context));
    }

    public boolean isExternalIdPendingUpdate() {
        return externalIdPendingUpdate;
    }
}
