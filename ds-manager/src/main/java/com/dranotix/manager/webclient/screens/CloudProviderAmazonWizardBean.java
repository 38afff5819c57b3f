/*
 * Adds an AWS account as a cloud provider through a page flow: choose the connection method, show
 * import progress, then show the results. loadData copies the posted form fields on each postback.
 * On leaving the first page, next validates the proxy and the credentials. On entering the
 * progress page it tests the credentials and starts a daemon import thread. On reaching Results it
 * notifies other parts of the manager and refreshes the opener. The thread hands its error text
 * back through cache under "ErrorMessage", which getResultErrorMessage reads with load. The
 * checkbox getters derive default selections when no credential type has been posted yet.
 */
package com.dranotix.manager.webclient.screens;

import com.amazonaws.AmazonServiceException;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.cloud.CloudSupportingServices;
import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;
import com.pelsavio.manager.core.cloud.amazon.AmazonWorkspacesVisibilityTester;
import com.pelsavio.manager.core.cloud.amazon.AwsAccountAddedTelemetryEvent;
import com.pelsavio.manager.core.cloud.amazon.AwsCredentialData;
import com.pelsavio.manager.core.cloud.amazon.exception.CredentialsException;
import com.pelsavio.manager.core.cloud.amazon.exception.InsufficientPermissionsException;
import com.pelsavio.manager.core.cloud.amazon.exception.RoleException;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import org.apache.axis.utils.StringUtils;

public class CloudProviderAmazonWizardBean extends FlowWizardModelBean {
    /**
     * Cache key under which the import thread stores its error message, null on success.
     */
    private static final String ERRORMESSAGE = "ErrorMessage";
    public static final String IMPORTOBJECT = "ImportObject";
    public static final String MANAGER_IDENT_CREATION_NEEDED = "ManagerIdentityCreationNeeded";
    /**
     * The width is looked up per locale, with 750 as the default.
     */
    private static final WidthKey WIZARD_WIDTH_ADD_CLOUD = new WidthKey(CoreNamespace.CNS, "dimensions.wizard.addCloud.width", 750);
    public static final int WIZARD_HEIGHT_ADD_CLOUD = 510;
    /**
     * Both credential types stay null until a postback sets them; while null, the checkbox getters
     * fall back to role- and settings-based defaults.
     */
    private AwsCredentialData.AwsCredentialType awsCredentialType = null;
    private AwsCredentialData.AwsCredentialType awsCredentialTypeManagerIdentity = null;
    private String cloudProviderAccessKey = "";
    private String cloudProviderSecretKey = "";
    private String awsCrossAccountRoleArn = "";
    private String awsExternalId = "";
    private boolean workspacesEnabled = false;
    /**
     * Changed only by the TOGGLEEXTERNALIDSHOWN command.
     */
    private boolean externalIdShown = false;
    private String accessKeyManagerIdentity = "";
    private String secretKeyManagerIdentity = "";
    public static final String PAGE_SELECT_CONNECT_METHOD = "ChooseConnectionMethod";
    public static final String PAGE_SETUP_MANAGER_IDENTITY_KEYS = "SetupManagerIdentityKeys";
    public static final String PAGE_IMPORT_PROGRESS = "ProgressBarImporting";
    public static final String PAGE_RESULTS = "Results";
    public static FlowWizardModelBean.Flow FLOW_AWS_ACCOUNT_DEFAULT = new FlowWizardModelBean.Flow(new String[]{"ChooseConnectionMethod", "ProgressBarImporting", "Results", "Close"}, new int[0], new int[]{1}, new int[]{2});
    /**
     * Region returned by the successful credential test; it becomes the import's starting region.
     */
    private String seedRegion = "";

    @Override
    public String getStartingPage() {
        return PAGE_SELECT_CONNECT_METHOD;
    }

    @Override
    public boolean canBegin() throws ModelException {
        // Only users holding the MANAGE_CLOUD right can open the wizard.
        return can(Rights.Right.MANAGE_CLOUD);
    }

    @Override
    public void loadData() throws ModelException {
        try {
            // Reloaded on every request, first load included. A failure is only logged, so the
            // previous value (initially "") remains.
            this.awsExternalId = Settings.loadSystemSettingAsString(SystemSettingHidden.tenantAwsExternalId, this.context);
        } catch (Exception e) {
            log.warn("Error getting AWS external ID", e);
        }
        if (isPostback()) {
            if (isCommand("TOGGLEEXTERNALIDSHOWN")) {
                this.externalIdShown = getArgumentsAsBoolean();
            }
            this.cloudProviderAccessKey = getParameterAsString("cloudProviderAccessKey");
            this.cloudProviderSecretKey = getParameterAsString("cloudProviderSecretKey");
            this.awsCrossAccountRoleArn = getParameterAsString("awsCrossAccountRole");
            // A non-numeric credentialType makes Integer.parseInt throw NumberFormatException.
            this.awsCredentialType = AwsCredentialData.AwsCredentialType.forValue(Integer.parseInt(getParameterAsString("credentialType")));
            this.accessKeyManagerIdentity = getParameterAsString("cloudProviderAccessKeyManagerIdentity");
            this.secretKeyManagerIdentity = getParameterAsString("cloudProviderSecretKeyManagerIdentity");
            this.workspacesEnabled = getParameterAsBoolean("workspacesEnabled");
            // The manager-identity type is optional; when the parameter is empty the previous
            // value, possibly null, is kept.
            if (!StringUtils.isEmpty(getParameterAsString("credentialTypeManagerIdentity"))) {
                this.awsCredentialTypeManagerIdentity = AwsCredentialData.AwsCredentialType.forValue(Integer.parseInt(getParameterAsString("credentialTypeManagerIdentity")));
            }
        }
    }

    @Override
    public FlowWizardModelBean.Flow getFlow() {
        return FLOW_AWS_ACCOUNT_DEFAULT;
    }

    @Override
    public void next(String fromPage, String toPage) throws ValidationException {
        if (fromPage.equals(PAGE_SELECT_CONNECT_METHOD)) {
            Proxy managerCloudProxy = ProxyPeer.getManagerCloudProxy();
            // Any manager cloud proxy whose protocol is not 0 is rejected before the credentials
            // are checked.
            if (managerCloudProxy != null && managerCloudProxy.getProtocol().intValue() != 0) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cloudProvider.invalidProxyProtocol"));
            }
            // Access keys need both key fields, a cross-account role needs its ARN, and any other
            // type needs no fields here.
            if (this.awsCredentialType == AwsCredentialData.AwsCredentialType.ACCESS_KEY) {
                if (StringUtils.isEmpty(this.cloudProviderAccessKey)) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cloudProvider.accessKeyNotBlank"));
                }
                if (StringUtils.isEmpty(this.cloudProviderSecretKey)) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cloudProvider.secretKeyNotBlank"));
                }
            } else if (this.awsCredentialType == AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE && StringUtils.isEmpty(this.awsCrossAccountRoleArn)) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cloudProvider.crossAccountRoleNotBlank"));
            }
        }
        // The credential test runs first. If it throws ValidationException, no seed region is set
        // and the import thread is never started.
        if (toPage.equals(PAGE_IMPORT_PROGRESS)) {
            this.seedRegion = testAWSAccountCredentials().getRegion();
            startAWSImportThread();
        }
        if (toPage.equals("Results")) {
            // Reaching the results page broadcasts a structural change and refreshes the opener
            // frame and menu, whether or not the import succeeded.
            ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, this.context);
            onloadPostOpenerScreenFrame();
            onloadRefreshOpenerMenu();
            onloadPostOpener();
        }
    }

    public static int getWidth(ResourceManager rm) {
        return WIZARD_WIDTH_ADD_CLOUD.getWidth(rm.getLocale());
    }

    public static int getHeight() {
        return WIZARD_HEIGHT_ADD_CLOUD;
    }

    public String getCloudProviderAccessKey() {
        return this.cloudProviderAccessKey;
    }

    public String getCloudProviderSecretKey() {
        return this.cloudProviderSecretKey;
    }

    public boolean isWorkspacesEnabled() {
        return this.workspacesEnabled;
    }

    public boolean isWorkspacesVisible() {
        return AmazonWorkspacesVisibilityTester.getInstance().isVisible(this.context);
    }

    public boolean showDSMRoleCheckBox() {
        // The instance-role option is offered only when the manager itself has a role and the
        // context reports isT0.
        return ManagerGlobals.doesManagerHaveRole() && this.context.isT0();
    }

    public boolean isCrossAccountRoleDisabled() {
        // Cross-account roles are disabled when the manager has no role and either stored
        // manager-identity key setting is empty.
        return !ManagerGlobals.doesManagerHaveRole() && (Settings.loadSystemSettingAsString(SystemSettingEditable.awsManagerIdentityAccessKey, this.context).isEmpty() || Settings.loadSystemSettingAsString(SystemSettingEditable.awsManagerIdentitySecretKey, this.context).isEmpty());
    }

    public String getAwsExternalId() {
        return this.awsExternalId;
    }

    public String getAwsCrossAccountRoleArn() {
        return this.awsCrossAccountRoleArn;
    }

    /**
     * With no posted type, defaults follow this trace. If the role checkbox is shown, the role
     * option is checked. Otherwise the cross-account option is checked unless it is disabled. If
     * it is disabled, cross-account is false, so isUseAccessKeysChecked returns true.
     */
    public boolean isUseRoleChecked() {
        if (this.awsCredentialType != null) {
            return this.awsCredentialType == AwsCredentialData.AwsCredentialType.INSTANCE_ROLE;
        }
        return showDSMRoleCheckBox();
    }

    public boolean isUseAccessKeysChecked() {
        if (this.awsCredentialType != null) {
            return this.awsCredentialType == AwsCredentialData.AwsCredentialType.ACCESS_KEY;
        }
        return !isUseRoleChecked() && !isUseCrossAccountRoleChecked();
    }

    public boolean isUseCrossAccountRoleChecked() {
        if (this.awsCredentialType != null) {
            return this.awsCredentialType == AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE;
        } else if (isCrossAccountRoleDisabled()) {
            return false;
        } else {
            return !showDSMRoleCheckBox();
        }
    }

    /**
     * With no posted manager-identity type, the role option follows showDSMRoleCheckBox, and
     * access keys are always its opposite.
     */
    public boolean isManagerInstanceUseRoleChecked() {
        if (this.awsCredentialTypeManagerIdentity != null) {
            return this.awsCredentialTypeManagerIdentity == AwsCredentialData.AwsCredentialType.INSTANCE_ROLE;
        }
        return showDSMRoleCheckBox();
    }

    public boolean isManagerInstanceUseAccessKeysChecked() {
        return !isManagerInstanceUseRoleChecked();
    }

    public String getAccessKeyManagerIdentity() {
        return this.accessKeyManagerIdentity;
    }

    public String getSecretKeyManagerIdentity() {
        return this.secretKeyManagerIdentity;
    }

    public boolean isExternalIdShown() {
        return this.externalIdShown;
    }

    public boolean isExternalIdEnabled() {
        return Settings.loadSystemSettingAsBoolean(SystemSettingEditable.awsExternalIdRetrievalEnabled, this.context);
    }

    public String getResultErrorMessage() {
        // Reads what AWSImportThread cached under this key; null means the import reported no
        // error.
        return (String) load("ErrorMessage");
    }

    /**
     * Rejects a cross-account ARN that contains the manager's own role name and account id when
     * both are non-empty. It then checks EC2 permissions, starting from the region in instance
     * metadata with a commercial-region fallback, and returns credential data whose region seeds
     * the import.
     */
    private AwsCredentialData testAWSAccountCredentials() throws ValidationException {
        long requestTime = System.nanoTime();
        try {
            if (this.awsCredentialType == AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE && this.awsCrossAccountRoleArn.contains(AmazonUtilities.getDSMRole().getRoleName()) && this.awsCrossAccountRoleArn.contains(AmazonUtilities.getDSMAccountId()) && !AmazonUtilities.getDSMRole().getRoleName().isEmpty()) {
                if (!AmazonUtilities.getDSMAccountId().isEmpty()) {
                    throw new RoleException();
                }
            }
            AwsCredentialData credentialData = new AwsCredentialData();
            credentialData.setType(this.awsCredentialType);
            credentialData.setAccessKey(this.cloudProviderAccessKey);
            credentialData.setSecretKey(this.cloudProviderSecretKey);
            credentialData.setCrossAccountRoleArn(this.awsCrossAccountRoleArn);
            credentialData.setExternalId(this.awsExternalId);
            credentialData.setRegion(AmazonUtilities.getRegionNameFromMetadata());
            return AmazonUtilities.checkEc2PermissionsWithCommercialRegionFallback(credentialData, this.workspacesEnabled, this.context);
        } catch (Exception e) {
            // Every failure publishes a FAILURE telemetry event with the error text and a
            // whole-second duration; integer division turns 2.9 s into 2.
            DSTelemetry.getInstance().publishTelemetryEvent(new AwsAccountAddedTelemetryEvent.Builder().withTenantGuid(this.context.getTenantInfo().getTenantGUID()).withCredentialType(this.awsCredentialType).withStatus(AwsAccountAddedTelemetryEvent.Status.FAILURE).withErrorMessage(e.toString()).withDurationSecond((System.nanoTime() - requestTime) / 1000000000L));
            // A missing permission is reported by name. Service, credential and role errors become
            // "invalid credentials" with the cause attached. Anything else is logged as an error
            // and reported as "unable to connect".
            if (e instanceof InsufficientPermissionsException) {
                if (log.isDebugEnabled()) {
                    log.debug("Permission Error during testAWSAccountCredentials", e);
                }
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.permissionError").setFormatObjects(new Object[]{((InsufficientPermissionsException) e).getMissingPermission()}));
            } else if ((e instanceof AmazonServiceException) || (e instanceof CredentialsException) || (e instanceof RoleException)) {
                if (log.isDebugEnabled()) {
                    log.debug("Error during testAWSAccountCredentials", e);
                }
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.invalidCredentials"), e);
            } else {
                log.error("Error adding AWS account: ", e);
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.unableToConnect"));
            }
        }
    }

    private void startAWSImportThread() {
        // Builds a separate credential object for the thread, using the tested seed region instead
        // of the metadata region.
        AwsCredentialData credentialData = new AwsCredentialData();
        credentialData.setType(this.awsCredentialType);
        credentialData.setSecretKey(this.cloudProviderSecretKey);
        credentialData.setAccessKey(this.cloudProviderAccessKey);
        credentialData.setCrossAccountRoleArn(getAwsCrossAccountRoleArn());
        credentialData.setExternalId(getAwsExternalId());
        credentialData.setRegion(this.seedRegion);
        AWSImportThread thread = new AWSImportThread(getGuid(), this.rm, this.context, credentialData, this.workspacesEnabled);
        // A daemon thread does not keep the JVM running at shutdown.
        thread.setDaemon(true);
        thread.start();
        // Asks the page to call startImportProgressMonitor on load so it polls the import's
        // progress.
        onloadCustom("startImportProgressMonitor();");
    }

    /**
     * Runs the account import off the request thread. The guid inherited from WizardThread ties it
     * to a ProgressPool entry and to the cached error message.
     */
    private static class AWSImportThread extends WizardModelBean.WizardThread {
        private AwsCredentialData credentialData;
        private boolean workspacesEnabled;

        public AWSImportThread(String guid, ResourceManager rm, UserContext context, AwsCredentialData credentialData, boolean workspacesEnabled) {
            super(guid, rm, context);
            this.credentialData = credentialData;
            this.workspacesEnabled = workspacesEnabled;
        }

        @Override
        public void run() {
            Progress progress = null;
            String _errorMessage = null;
            try {
                progress = ProgressPool.getInstance(guid);
                // addAwsAccount runs only while holding the SYNCHRONIZING_CLOUD lock obtained
                // through the acquired lock contract.
                Locks.withLock(CloudSupportingServices.acquireLockContract(Locks.LockInstance.SYNCHRONIZING_CLOUD, null, this.context), this.context, "import aws account",
                        () -> AmazonUtilities.addAwsAccount(this.credentialData, null, this.workspacesEnabled, this.context));
            } catch (ValidationException ex) {
                // Validation messages are localized for the user; other exceptions are logged and
                // replaced with a generic "unable to create" text.
                _errorMessage = ex.getMessage(locale);
            } catch (Exception ex2) {
                CommonBean.log.error("Error unable to add aws account : ", ex2);
                _errorMessage = PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale);
            } finally {
                // Runs on every path, so the error key is always written and the progress is
                // marked complete even after a failure. progress is null only if
                // ProgressPool.getInstance threw.
                cache("ErrorMessage", _errorMessage);
                if (progress != null) {
                    progress.setComplete();
                }
            }
        }
    }
}
