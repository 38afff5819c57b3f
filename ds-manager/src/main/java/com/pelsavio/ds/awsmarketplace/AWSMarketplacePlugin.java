/*
 * Adapts the manager platform to run as an AWS Marketplace appliance, judged by what the plugin
 * installs, registers and records. On install or upgrade it seeds settings, rights and alerts and
 * saves a platform string taken from uname. On start it first fills four static fields from EC2
 * instance metadata and instance tags, then registers UI, licensing, rights, alerts, jobs, events
 * and startup callbacks that read those fields, and persists instance, seat, schedule and
 * deployment facts before publishing a telemetry event. Order matters: licenseMode is dereferenced
 * without a null check by most start steps, and the stack-id query filters on instanceID, so the
 * queries must run first.
 */
package com.pelsavio.ds.awsmarketplace;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.TagDescription;
import com.amazonaws.util.EC2MetadataUtils;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExecUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.command.AgentInstallerStoreCommand;
import com.dranotix.manager.core.command.ProcessSoftwareUpdateInventoryCommand;
import com.dranotix.manager.core.db.AdministratorRoleRight;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.Right;
import com.dranotix.manager.core.db.RightPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.db.SoftwareUpdateEntryPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.general.exceptions.FileExistsValidationException;
import com.dranotix.manager.core.license.LicenseStatus;
import com.dranotix.manager.core.scheduler.jobschedulers.PluggableJobSchedulerData;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.NewsFeedUpdateJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.SoftwareUpdateDownloadJob;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.upgrade.UpgradeUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.awsmarketplace.alerts.AlertDataFactoryAWSMarketplace;
import com.pelsavio.ds.awsmarketplace.alerts.AlertTypeAWSMarketplace;
import com.pelsavio.ds.awsmarketplace.db.AWSMarketplaceSystemEvents;
import com.pelsavio.ds.awsmarketplace.db.ApplianceNode;
import com.pelsavio.ds.awsmarketplace.db.ApplianceNodePeer;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingData;
import com.pelsavio.ds.awsmarketplace.db.settings.AWSMarketplaceSettingHidden;
import com.pelsavio.ds.awsmarketplace.help.AWSMarketplaceHelpVisibilityProvider;
import com.pelsavio.ds.awsmarketplace.license.AWSMarketplaceLicenseStatusFactory;
import com.pelsavio.ds.awsmarketplace.license.LicenseMode;
import com.pelsavio.ds.awsmarketplace.license.LicenseUtilities;
import com.pelsavio.ds.awsmarketplace.models.AWSMarketplaceUIExtensions;
import com.pelsavio.ds.awsmarketplace.newsfeed.AWSMarketplaceNewsFeedEntryVisibilityChecker;
import com.pelsavio.ds.awsmarketplace.scheduledtasks.MeteredBillingTaskType;
import com.pelsavio.ds.awsmarketplace.scheduler.jobschedulers.AWSMarketplaceLicenseEvaluationJobScheduler;
import com.pelsavio.ds.awsmarketplace.scheduler.jobschedulers.jobs.AWSMBIFFeedback;
import com.pelsavio.ds.awsmarketplace.scheduler.jobschedulers.jobs.AWSMarketplaceLicenseEvaluationJobFactory;
import com.pelsavio.ds.awsmarketplace.telemetry.AWSMarketplaceDeploymentTelemetryEvent;
import com.pelsavio.ds.awsmarketplace.upgrade.AWSMarketplaceManagerUpgrader;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.api.AdministratorSettingManager;
import com.pelsavio.ds.platform.api.AlertManager;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.JobSchedulerManager;
import com.pelsavio.ds.platform.api.ManagerMessagesManager;
import com.pelsavio.ds.platform.api.RightsManager;
import com.pelsavio.ds.platform.api.ScheduledTaskManager;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.api.TenantManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.GenericCallback;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.security.RightsGroup;
import com.pelsavio.ds.platform.plugin.AbstractPlugin;
import com.pelsavio.ds.platform.plugin.Plugin;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.platform.plugin.PluginResourceManagerFactory;
import com.pelsavio.ds.platform.plugin.PluginVersion;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The platform loads this class through the annotation; requires lists the plugins this one
 * depends on and minimumVersion is the lowest accepted platform version.
 */
@Plugin(pluginID = "com.pelsavio.ds.awsmarketplace", pluginVersion = "20.0.8", requires = "com.pelsavio.ds.network,com.pelsavio.ds.antimalware", minimumVersion = "20.0.198")
public class AWSMarketplacePlugin extends AbstractPlugin {

    /**
     * Shared by the static helpers, the anonymous startup callbacks and the nested download
     * worker, which all log through it.
     */
    protected static final Log log = LogFactory.getLog(AWSMarketplacePlugin.class);

    /**
     * Set by queryCurrentInstanceType during start, falling back to m3.large, and compared with
     * the stored appliance row so a move to a different instance type updates it.
     */
    private static String instanceType = null;
    /**
     * After queryCurrentInstanceID runs it is never null: a metadata failure sets "unknown". It is
     * used both as the appliance row's ID and as the resource-id filter of the stack-id tag query.
     */
    private static String instanceID = null;
    /**
     * Null until start calls queryCurrentLicenseMode; startMinimal does not set it. Help
     * visibility, licensing, job, rights, system event and message registrations all read it, as
     * does stop through registerSystemEvents.
     */
    protected static LicenseMode licenseMode = null;
    /**
     * Reset to an empty string at the start of each query, so it is non-empty only when a stack-id
     * tag was found; isDeployedByCloudFormation reads nothing else.
     */
    private static String cloudFormationStackId = null;

    public AWSMarketplacePlugin() {

        // The namespace passed up here is the same one later used to scope settings, alerts,
        // scheduled tasks and resources dropped or looked up by this plugin.
        super(AWSMarketplacePluginConstants.NAMESPACE);
    }

    public static LicenseMode getLicenseMode() {

        // Returns whatever start last stored, so callers see null before start or after only a
        // minimal start.
        return licenseMode;
    }

    /*
     * This method should return an array containing Class objects representing
     * the tables defined in your application. These tables will be installed &
     * upgraded automatically on startup.
     */
    @Override
    public Class<? extends PersistentObject<?>>[] getTables() {
        // Both tables are also registered with the database manager by registerPersistentObjects,
        // which loops over this same array.
        return new Class[] {
                ApplianceNode.class,
                MeteredBillingData.class
        };
    }

    /**
     * Gets the current platform as it will be stored in the upgrade.
     *
     * @return the platform name, empty string on error.
     */
    public static String getCurrentPlatform() {
        // Default result; it is replaced only when the uname output contains the .amzn1. marker,
        // and both choices are returned only when uname exits with status 0.
        String currentPlatform = "AWS_Marketplace_Linux_2_Upgrade";
        try {
            // Runs uname -a through the shell helper; an exit status other than 0 or any exception
            // makes the method return an empty string rather than throw.
            ExecUtilities.ExecResult result = ExecUtilities.exec("uname -a", null);
            if (result.getExitValue() == 0) {
                // Lowercasing before the contains check makes the marker match regardless of case;
                // for example a kernel string with .AMZN1. still selects the other platform
                // string.
                String uname = result.getIn().toLowerCase();
                if (uname.contains(".amzn1.")) {
                    currentPlatform = "AWS_Marketplace_Upgrade";
                }
                return currentPlatform;
            } else {
                // The empty string returned on failure is what installedOrUpgraded then saves, so
                // a failed detection stores an empty platform setting rather than leaving the old
                // one.
                String errorMessage = "Cannot determine the platform. Error:" + result.getErr();
                AWSMarketplacePlugin.log.error(errorMessage);
                return "";
            }
        } catch (Exception ex) {
            AWSMarketplacePlugin.log.error("Could not detect the dsm upgrade platform. ", ex);
            return "";
        }
    }
    /*
     * This method is called when your plugin has been installed or upgraded.
     *
     * freshInstall is a boolean flag denoting whether a new clean installation
     * took place (true) or if it's an upgrade of a previous version (false)
     */
    @Override
    public void installedOrUpgraded(boolean freshInstall, Context context) throws Exception {

        // install default settings for the plugin
        registerEnvironmentSystemSetting(context);
        // Hidden plugin settings are initialised right after the environment flag; both helpers
        // log SQL errors and continue, whereas installRights below lets its SQLException abort the
        // install.
        initSystemSettings(context);
        installRights(context);
        installAlerts(context);
        // freshInstall is passed through so the agent activation setting is only forced on new
        // installs and an upgrade keeps the administrator's existing choice.
        overrideSystemSettings(freshInstall, context);
        if (!freshInstall) {
            // Runs only on upgrades, and even then returns at once unless the hidden
            // undoVCenterHiding flag is set.
            allowVCenterPermissions(context);
        }

        try (T0Connection connection = context.beginT0Connection()) {
            // The connection is closed by try-with-resources; uninstall later clears this same
            // setting to an empty string.
            Settings.saveSystemSetting(SystemSettingHidden.dsmUpgradePlatformString, getCurrentPlatform(), null,
                    connection);
        }
    }

    /*
     * This method is called after installedOrUpgraded() when your plugin is
     * first started.
     */
    @Override
    public void start() throws Exception {
        log.info("AWS Marketplace Plugin Starting (" + getPluginContext().getID() + " " + getPluginContext().getVersion() + ")");

        // The four metadata queries must stay first: queryCloudFormationStackId filters on
        // instanceID, and nearly every later step dereferences licenseMode.
        queryCurrentInstanceType();
        queryCurrentInstanceID();
        queryCurrentLicenseMode();
        queryCloudFormationStackId();

        // override and register stuff
        this.platform.getUIExtensionsManager().registerHelpMenuProvider(new AWSMarketplaceHelpMenuHandler(pluginContext));
        // The provider receives the licenseMode object as it stands now, so it must follow
        // queryCurrentLicenseMode.
        this.platform.getUIExtensionsManager()
                .registerHelpVisibilityProvider(new AWSMarketplaceHelpVisibilityProvider(licenseMode));
        AWSMarketplaceUIExtensions.addAlertBarExtension(this.platform.getUIExtensionsManager());
        AWSMarketplaceUIExtensions.registerSoftwareMenuProvider(this.platform.getMenuManager(), pluginContext);

        this.platform.getDemoDataManager().registerDemoDataProvider(new AWSMarketplaceDemoDataProvider());

        // Replaces the global ResourceManager factory so core strings resolve to this plugin's
        // bundle; stop sets the factory back to null.
        overrideBrandStrings();
        overrideScreens();
        // Persistent classes must be registered before createOrUpdateApplianceNode below reads and
        // writes ApplianceNode rows.
        registerPersistentObjects();
        registerLicensing();
        registerRights();
        registerAlerts();
        NewsFeedUpdateJob.registerVisibilityChecker(new AWSMarketplaceNewsFeedEntryVisibilityChecker());
        UpgradeUtilities.registerManagerUpgrader(new AWSMarketplaceManagerUpgrader());

        // Update the instance id and instance type in the appliance table
        Context t0SystemContext = Tenants.getT0SystemContext();
        // Runs in the T0 system context so the row is keyed by this manager node rather than by a
        // tenant; exceptions here propagate out of start.
        createOrUpdateApplianceNode(t0SystemContext);

        // Initialize a current seat count for the metered billing submit
        if (licenseMode.isMode(LicenseMode.Mode.PAY_PER_USE)) {
            // Only pay-per-use mode stores a computed total seat limit; other modes leave
            // totalSeatLimitForPayPerUse untouched.
            updateSeatLimit(t0SystemContext);
        }
        // Chooses a per-installation start minute once and creates the hourly scheduled task if it
        // does not exist yet.
        setStartMinute(t0SystemContext);
        updateLicenseMode(t0SystemContext);
        // Must run before the telemetry block near the end, which reads the flag this call may
        // have just set.
        updateIsDSMOnceDeployedByCloudformation(t0SystemContext);

        // Removes the MANAGE_EXTENSIONS right on every start, plus the whole multi-tenant rights
        // group when the license mode hides multi-tenancy.
        deregisterRights(t0SystemContext);
        deregisterSystemEvents();

        // The four metered billing and activation events are registered after
        // deregisterSystemEvents, so they are not affected by the multi-tenant removal.
        this.platform.getSystemEventManager().registerSystemEvent(AWSMarketplacePluginConstants.AWS_METERED_BILLING_SUCCESS);
        this.platform.getSystemEventManager().registerSystemEvent(AWSMarketplacePluginConstants.AWS_METERED_BILLING_FAILURE);
        this.platform.getSystemEventManager().registerSystemEvent(AWSMarketplacePluginConstants.AWS_METERED_BILLING_EXPORTED);
        this.platform.getSystemEventManager().registerSystemEvent(AWSMarketplacePluginConstants.AWS_ACTIVATION_PREVENTED);


        // Registers the license evaluation job only when the mode is not metered billing.
        registerScheduleJobs();
        registerManagerMessages();
        this.platform.getScheduledTaskManager().registerScheduledTaskType(new MeteredBillingTaskType());
        // These callbacks are instance fields, initialised before the constructor body runs, so
        // they are non-null here; the platform invokes them when a full start completes.
        this.platform.getStartupManager().registerFullStartCallback(this.addWebInstallerPortCallBack);
        this.platform.getStartupManager().registerFullStartCallback(this.softwareDownloadingCallBack);


        // register BIF Callback to post report for AWS
        TenantManager tm = this.platform.getTenantManager();
        // The callback object is handed to the tenant manager, which decides when it is invoked.
        tm.registerBIFCallback(new AWSMBIFFeedback());

        // Disable the demo system setting link on non-developer mode
        if (!Settings.loadSystemSettingAsBoolean(SystemSettingEditable.demoMode, t0SystemContext)
                && !Globals.get().isDeveloperMode()) {
            ManagerGlobals.disableFeature("screen.SystemInformation.demoToolbarModeItem", true);
        }

        // Save manager node deployment information to Manager Node table
        boolean isDeployedByCloudFormation = isDeployedByCloudFormation();
        // Writes the deployment type only when the node has none, so the first start's answer
        // sticks.
        updateManagerNodeDeploymentType(t0SystemContext, isDeployedByCloudFormation);

        // Build AWS Marketplace Telemetry Data and publish
        AWSMarketplaceDeploymentTelemetryEvent.Builder builder = (AWSMarketplaceDeploymentTelemetryEvent.Builder) new AWSMarketplaceDeploymentTelemetryEvent.Builder()
                .withTenantGuid(Tenants.getT0SystemContext().getTenantInfo().getTenantGUID());

        String uname = "";
        try {
            // uname -r gives the kernel release; on a non-zero exit or an exception the operating
            // system field is sent as an empty string.
            ExecUtilities.ExecResult result = ExecUtilities.exec("uname -r", null);
            if (result.getExitValue() == 0) {
                uname = result.getIn().toLowerCase().trim();
            }
        } catch (Exception e) {
            AWSMarketplacePlugin.log.warn("Could not detect the operating system. ", e);
        }
        builder.withOperatingSystem(uname);

        // The node is reported as AMI whenever no stack-id tag was found, including when the tag
        // query failed for lack of permission.
        if (isDeployedByCloudFormation) {
            builder.withNodeDeployedBy(AWSMarketplaceDeploymentTelemetryEvent.DEPLOYMENTTYPE.CLOUD_FORMATION);
        } else {
            builder.withNodeDeployedBy(AWSMarketplaceDeploymentTelemetryEvent.DEPLOYMENTTYPE.AMI);
        }

        // Read after updateIsDSMOnceDeployedByCloudformation, so it already reflects this start;
        // for example a first CloudFormation start reports true here.
        boolean isDSMOnceDeployedByCloudformation = Settings.loadSystemSettingAsBoolean(
                AWSMarketplaceSettingHidden.isDSMOnceDeployedByCloudformation, t0SystemContext);
        builder.withIsDSMOnceDeployedByCloudformation(isDSMOnceDeployedByCloudformation);

        DSTelemetry.getInstance().publishTelemetryEvent(builder);
    }

    /**
     * Loads the plugin's hidden settings map into the system settings store. A SQLException is
     * logged and swallowed, so installation goes on without these defaults.
     */
    private void initSystemSettings(Context context) {
        TNConnection connection = null;
        try {
            connection = context.beginConnection();
            SystemSettingManager.initSystemSettings(
                    connection,
                    new Map[] {
                            AWSMarketplaceSettingHidden.settingsMap
            });
        } catch (SQLException ex) {
            AWSMarketplacePlugin.log.error("Could not initialize System Settings", ex);
        } finally {
            context.close(connection);
        }
    }

    /*
     * This method should register enough functionality so that the driver and/or
     * host communication modules can reliably function.
     */
    @Override
    public void startMinimal(int level) throws SQLException, Exception {
        // A minimal start registers only the persistent classes; licenseMode and the other static
        // fields stay unset in this mode.
        log.debug("Performing minimal startup of AWS Marketplace plugin");
        registerPersistentObjects();
    }

    /*
     * This method will be called in reverse order of start()
     */
    @Override
    public void stop() {

        // Unregister everything from the Platform in one shot
        this.platform.deregisterAll();
        // Registers multi-tenant system events only when licenseMode does not hide multi-tenancy,
        // the opposite condition of deregisterSystemEvents; licenseMode must already have been set
        // by start.
        registerSystemEvents();

        // Undoes overrideBrandStrings, which installed the plugin's resource factory during start.
        ResourceManager.setFactory(null);

        // Both are static registrations that deregisterAll does not cover, so they are undone here
        // by hand.
        NewsFeedUpdateJob.deregisterVisibilityChecker();
        UpgradeUtilities.deregisterManagerUpgrader();

        System.out.println("AWS Marketplace Plugin Stopped");
    }

    /**
     * Uninstalls the plugin
     */
    @Override
    public void uninstall(Context context) {

        // if plugin is inactive, return
        if (this.getPluginContext().getJar() == null) {

            return;
        }

        // do any plugin-specific uninstall actions
        try {
            // Drops administrator settings, alert configurations and scheduled tasks scoped to
            // this plugin's namespace; the first exception skips the remaining drops.
            AdministratorSettingManager
                    .dropAdministratorSettings(AWSMarketplacePluginConstants.NAMESPACE, context);
            AlertManager.dropAlertConfigurations(AWSMarketplacePluginConstants.NAMESPACE, context);
            ScheduledTaskManager.dropScheduledTasks(AWSMarketplacePluginConstants.NAMESPACE, context);
            try (T0Connection connection = context.beginT0Connection()) {
                // Clears the platform string that installedOrUpgraded saved. An exception here or
                // in the drops above is logged and uninstall still logs success.
                Settings.saveSystemSetting(SystemSettingHidden.dsmUpgradePlatformString, "", null, connection);
            }
        } catch (Exception e) {
            log.error("Could not complete the plugin-specific uninstall actions", e);
        }
        // Logged even when the drops above failed, since their exception is caught and only
        // logged.
        log.info("AWS Marketplace Plugin Uninstalled");
    }

    public boolean canUninstall() {
        // Always false, regardless of plugin state.
        return false;
    }

    /**
     * Returns whether or not this plugin can be stopped.
     *
     * @return <code>true</code> if the plugin can be stopped; <code>false</code>
     *         otherwise.
     */
    @Override
    public boolean canStop() {

        // Always false, regardless of plugin state.
        return false;
    }

    private void installAlerts(Context context) {
        // Each alert type is installed in its own try block, so one failure is logged and the rest
        // are still installed.
        for (AlertTypeAWSMarketplace alertType : AlertTypeAWSMarketplace.allAWSMarketplaceAlerts) {
            try {
                this.platform.getAlertTypeManager().installAlertType(alertType, context);
            } catch (Exception ex) {
                log.error("Unable to install alert", ex);
            }
        }
    }

    private void registerAlerts() {
        // The data factory is registered before the alert types, and a failure for one type does
        // not stop the others.
        this.platform.getAlertTypeManager().registerAlertDataFactory(new AlertDataFactoryAWSMarketplace());
        for (AlertTypeAWSMarketplace alertType : AlertTypeAWSMarketplace.allAWSMarketplaceAlerts) {
            try {
                this.platform.getAlertTypeManager().registerAlertType(alertType);
            } catch (Exception ex) {
                log.error("Unable to register alert", ex);
            }
        }
    }

    private void queryCurrentInstanceType() {
        try {
            // A null result fails on trim with a NullPointerException, which the catch treats like
            // any other metadata failure.
            instanceType = EC2MetadataUtils.getInstanceType().trim();
            log.info("Instance type:" + instanceType);
        } catch (Exception ex) {
            // Couldn't find the instance type. This could happen if the plugin is a developer system or some unresponsive
            // metadata server. Default to the large instance type and continue on.
            log.error("Could not obtain Instance Type", ex);
            log.info("Instance Type defaulting to m3.large.");
            instanceType = "m3.large";
        }
    }

    private void queryCurrentInstanceID() {
        try {
            // Trimmed because the value is stored and compared verbatim against the appliance row;
            // a null or failed response falls through to "unknown".
            instanceID = EC2MetadataUtils.getInstanceId().trim();
            log.info("Instance ID:" + instanceID);
        } catch (Exception ex) {
            // Couldn't find the instance ID. This could happen if the plugin is a developer system
            // or if something happened where the metadata server is not responding. Default to unknown and move on.
            log.error("Could not obtain Instance ID", ex);
            log.info("Instance ID defaulting to unknown");
            instanceID = "unknown";
        }
    }

    private void queryCurrentLicenseMode() throws Exception {
        try {
            // Only the first product code is used; an empty list throws IndexOutOfBoundsException
            // and takes the fallback path below.
            String productCode = EC2MetadataUtils.getProductCodes().get(0).trim();
            licenseMode = new LicenseMode(productCode);
            log.info("License mode: " + licenseMode);
        } catch (Exception ex) {
            // Couldn't find the license mode. This could happen if the plugin is a developer system or
            // something smells fishy with the metadata server. For developer systems the Globals object
            // will have an override setting for use here.
            log.error("Could not obtain License Mode", ex);

            // Lets override the product code in this scenario so it pops up.
            String productCodeOverride = Globals.get().getProductCodeOverride();
            // A LicenseMode constructor failure inside this catch block is not caught, so it
            // propagates out of start.
            if (null != productCodeOverride) {
                log.info("Product Code Override found: " + productCodeOverride);
                licenseMode = new LicenseMode(productCodeOverride);
                log.info("License Mode Set to: " + licenseMode.getMode());
            } else {
                // At this point we really don't want the plugin to fail. We're going to default to the
                // Metered Billing Mode.
                log.info("License Mode defaulting to Metered Billing.");
                // Used only when metadata fails and no override is configured.
                licenseMode = new LicenseMode("cqcvf9f0ugw8rkbgmf1c9dtxu");
            }
        }
    }

    /*
     * Query CloudFormation stack-id to check if it's deployed by CloudFormation
     * template.
     */
    private static void queryCloudFormationStackId() {
        // Clearing first means any failure below leaves the field empty, which
        // isDeployedByCloudFormation reads as not deployed by CloudFormation.
        try {
            cloudFormationStackId = "";
            if (StringUtils.isNotEmpty(instanceID)) {
                // The SDK's default client takes credentials and region from its default provider
                // chains, so missing instance permissions surface as the exception logged below.
                final AmazonEC2 ec2 = AmazonEC2ClientBuilder.defaultClient();

                // EC2 combines the two filters with AND, so only the stack-id tag of this very
                // instance is returned.
                DescribeTagsRequest request = new DescribeTagsRequest()
                        .withFilters(
                                new Filter()
                                .withName("resource-id")
                                .withValues(instanceID),
                                new Filter()
                                .withName("key")
                                .withValues("aws:cloudformation:stack-id"));

                DescribeTagsResult response = ec2.describeTags(request);
                if (response.getTags() != null && !response.getTags().isEmpty()) {
                    // The first matching tag's value is kept; e.g. a single stack-id tag makes the
                    // field non-empty and the node counts as CloudFormation-deployed.
                    cloudFormationStackId = response.getTags().get(0).getValue();
                    log.info("Found Cloudformation stack-id. It's deployed by Cloudformation.");
                } else {
                    log.info("Could not find cloudformation stack-id. It may be deployed by AMI. Ignoring.");
                }
            } else {
                log.info("Skip to query cloudformation stack-id in tag because instance-id is empty.");
            }
        } catch (Exception ex) {
            // Couldn't get the stack id. This could happen if the plugin is a developer
            // system or if something happened where the metadata server is not
            // responding. Default to empty and move on.
            log.warn("Could not get cloudformation stack-id. It may be deployed by AMI and not have enough permission of IAM to query. Ignoring. Message: " + ex.getMessage());
        }
    }

    /**
     * Writes settings in one transaction; on a SQLException it logs a warning and the finally
     * rollback discards any partial writes, so installation continues.
     */
    private void overrideSystemSettings(final boolean freshInstall, Context context) {

        TNTransaction transaction = null;

        try {
            transaction = context.beginTransaction();

            // disable support pre lego settings
            Settings.saveSystemSetting(SystemSettingEditable.supportPreLegoAgents, false, null, transaction);
            // Both pre-lego settings are forced off on every install and upgrade, and the edit
            // option is locked so the value stays off.
            Settings.saveSystemSetting(SystemSettingHidden.canEditSupportPreLegoAgentsOption,
                    false, null, transaction);

            // Set agent initiated activation true (on by default)
            if (freshInstall) {
                Settings.saveSystemSetting(SystemSettingEditable.agentInitiatedActivation,
                        String.valueOf(1), null, transaction);
            }
            // Commit comes last so that an exception anywhere before it leaves the finally
            // rollback to discard every write.
            context.commit(transaction);
        } catch (SQLException ex) {
            log.warn("Unable to alter setting", ex);
        } finally {
            context.rollback(transaction);
        }
    }

    private void overrideBrandStrings() {
        // Serve the core strings bundle from the plugin's own Strings resources
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(
                "com.dranotix.manager.core.Strings",
                "com.pelsavio.ds.awsmarketplace.resources.Strings");

        // Swaps the global factory for every caller of ResourceManager, not only this plugin's
        // code, until stop resets it.
        ResourceManager.setFactory(new PluginResourceManagerFactory(map));
    }

    private void overrideScreens() {
        // Both the JSP and the model for the Licenses screen are taken from this plugin.
        this.platform.getScreenManager().registerCustomJSP("Licenses");
        this.platform.getScreenManager().registerCustomModel("Licenses");
    }

    private void registerPersistentObjects() {

        DatabaseManager databaseManager = this.platform.getDatabaseManager();

        // Walks getTables, so adding a table there registers it here and in startMinimal without
        // further changes.
        for (Class<? extends PersistentObject<?>> table : getTables()) {
            databaseManager.registerPersistentObjectClass(table, false);
        }
    }

    private void registerLicensing() {
        // Must follow queryCurrentLicenseMode, since the factory keeps whatever licenseMode holds
        // at this moment.
        LicenseStatus.setLicenseFactory(new AWSMarketplaceLicenseStatusFactory(licenseMode));
    }

    private void registerScheduleJobs() {

        JobSchedulerManager jobSchedulerManager = this.platform.getJobSchedulerManager();

        // the license evaluation job is only needed outside of metered billing mode
        if (!licenseMode.isMode(LicenseMode.Mode.METERED_BILLING)) {
            // The scheduler factory and the job factory are registered together as one pluggable
            // pair; the job factory is built with the current licenseMode.
            AWSMarketplaceLicenseEvaluationJobScheduler.AWSMarketplaceLicenseEvaluationJobSchedulerFactory licenseEvaluationSchedulerFactory = new AWSMarketplaceLicenseEvaluationJobScheduler.AWSMarketplaceLicenseEvaluationJobSchedulerFactory();
            AWSMarketplaceLicenseEvaluationJobFactory licenseEvaluationJobFactory = new AWSMarketplaceLicenseEvaluationJobFactory(licenseMode);
            jobSchedulerManager.registerJobSchedulerFactory(new PluggableJobSchedulerData(licenseEvaluationSchedulerFactory,
                    licenseEvaluationJobFactory));
        }
    }

    /**
     * Writes the plugin's rights to the database during install or upgrade; unlike the settings
     * helpers, a SQLException here propagates and aborts installedOrUpgraded.
     */
    private void installRights(Context context) throws SQLException {

        RightsManager rightsManager = this.platform.getRightsManager();

        rightsManager.installRights(AWSMarketplacePluginConstants.ALL_AWS_RIGHTS, context);
    }

    private void registerRights() throws SQLException {

        RightsManager rightsManager = this.platform.getRightsManager();

        // Rights are registered in memory before the group that lists them, and the group takes
        // its label from the rightGroups.awsBillingInformation resource and its icon from the
        // plugin's asset path.
        rightsManager.registerRights(AWSMarketplacePluginConstants.ALL_BILLING_RIGHTS);

        PluginContext pc = getPluginContext();
        RightsGroup awsBillingInformationRights = new RightsGroup(
                pc.getResource("rightGroups.awsBillingInformation"),
                AWSMarketplacePluginConstants.ALL_BILLING_RIGHTS,
                pc.getAssetPath("images/icons/fcp.svg"));

        rightsManager.registerRightsGroup(awsBillingInformationRights);
    }

    /**
     * Collects rights to hide, removes them from the in-memory registry, deletes their database
     * rows and then reloads security; if the delete fails, the in-memory removal still stands.
     */
    private void deregisterRights(Context context) throws SQLException {
        List<Rights> rightsList = new ArrayList<Rights>();
        List<String> rightsIDList = new ArrayList<String>();

        Collection<RightsGroup> rightGroups = RightsGroup.getAllRightsGroups();

        Iterator<RightsGroup> it = rightGroups.iterator();
        while (it.hasNext()) {
            RightsGroup rightGroup = it.next();

            // A group is removed only when both hold: the license mode hides multi-tenancy and the
            // group's description key is rightGroups.multiTenant; its members are then collected
            // for removal.
            if (licenseMode.hideMultiTenant() && "rightGroups.multiTenant".equals(rightGroup.getDescription().getKey())) {
                rightsList.addAll(Arrays.asList(rightGroup.getMembers()));
                RightsGroup.deregisterRightGroups(CoreNamespace.CNS, rightGroup);
            }
        }

        // Added on every start regardless of license mode, so this right never survives a start.
        rightsList.add(Rights.Right.MANAGE_EXTENSIONS);

        for (Rights rights : rightsList) {
            rightsIDList.add(rights.getID());
            // Each right leaves the in-memory registry before the database delete, and its ID is
            // kept for the IN clause below.
            Rights.deregisterRight(CoreNamespace.CNS, rights);
        }

        // Clear rights from the system entirely.
        String[] values = rightsIDList.toArray(new String[rightsIDList.size()]);
        // One DELETE matches every collected ID against the UniqueKey column, so the rows go in a
        // single statement.
        Where where = new Where("UniqueKey", Where.IN, Types.Type.VARCHAR, values);
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();

            RightPeer.doDelete(where, transaction);

            context.commit(transaction);
        } catch (SQLException ex) {
            if (log.isDebugEnabled()) {
                // A failed delete is logged only at debug level and the method carries on to the
                // security reload.
                log.debug("Cannot unregister unused rights", ex);
            }
        } finally {
            context.rollback(transaction);
        }
        // Rights are reloaded through a context impersonating role 1, then a change notice is
        // broadcast to the manager nodes.
        Security.reloadRightsFor(context.impersonateRole(new RoleInfo(new Integer(1))));
        ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
    }

    /**
     * Acts only while the hidden undoVCenterHiding flag is true and clears it in the same
     * transaction, so a successful run happens once and a failed one is retried on the next
     * upgrade.
     */
    private void allowVCenterPermissions(Context context) throws SQLException {
        if (!Settings.loadT0SystemSettingFromT0AsBoolean(
                AWSMarketplaceSettingHidden.undoVCenterHiding)) {
            return;
        }

        log.info("Adding vCenter permisions.");

        List<Rights> rightsList = new ArrayList<Rights>();
        List<String> rightsIDList = new ArrayList<String>();
        boolean foundScanCacheGroup = false;

        Collection<RightsGroup> rightGroups = RightsGroup.getAllRightsGroups();

        Iterator<RightsGroup> it = rightGroups.iterator();
        while (it.hasNext()) {
            RightsGroup rightGroup = it.next();

            // Groups are matched by description key, so the scan cache group is registered only
            // when no group with that key exists yet.
            if (RightsGroup.SCAN_CACHES_RIGHTS_GROUP.getDescription().getKey().equals(rightGroup.getDescription().getKey())) {
                foundScanCacheGroup = true;
                break;
            }
        }
        if (!foundScanCacheGroup) {
            RightsGroup.registerRightGroup(CoreNamespace.CNS, RightsGroup.SCAN_CACHES_RIGHTS_GROUP);
        }

        // The scan cache rights plus MANAGE_VIRTUAL form the full set that must exist afterwards.
        rightsList.addAll(Arrays.asList(RightsGroup.SCAN_CACHES_RIGHTS_GROUP.getMembers()));
        rightsList.add(Rights.Right.MANAGE_VIRTUAL);

        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();

            // All existing right keys are loaded into a set first, so each missing right costs one
            // insert and rights already present are skipped.
            List<Right> existingRights = RightPeer.doSelect(new Criteria(), transaction);
            Set<String> keys = new HashSet<String>(existingRights.size());
            for (Right r : existingRights) {
                keys.add(r.getUniqueKey());
            }
            for (Rights right : rightsList) {
                if (!keys.contains(right.getUniqueKey().getKey())) {
                    rightsIDList.add(right.getID());
                    // The in-memory registration happens before the insert; if the transaction
                    // later rolls back, the right remains registered in memory without a row.
                    Rights.registerRight(CoreNamespace.CNS, right);
                    Right.insertRight(transaction, right.getUniqueKey().getKey(), keys);
                }
            }

            // grant the rights to the read only administrator role
            AdministratorRoleRight.configureReadOnlyAdministratorRole(transaction);
            // Both settings change in the same transaction as the inserts, so the flag is cleared
            // only if all of them commit.
            Settings.saveSystemSetting(SystemSettingEditable.allowSyncWithVCenter, true, null, transaction);
            Settings.saveSystemSetting(AWSMarketplaceSettingHidden.undoVCenterHiding, false, null, transaction);
            context.commit(transaction);
        } catch (SQLException ex) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot register rights", ex);
            }
        } finally {
            context.rollback(transaction);
        }

        // Reloads rights for role 1 and notifies other nodes, even when the transaction failed and
        // was rolled back.
        Security.reloadRightsFor(context.impersonateRole(new RoleInfo(new Integer(1))));
        ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
    }

    public String getNamespace() {
        return AWSMarketplacePluginConstants.NAMESPACE.getNamespace();
    }

    public void saveSchemaVersion(PluginVersion version, Context context) throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            // Saved without notifying other manager nodes; getLastSchemaVersion reads the same
            // setting back.
            Settings.saveSystemSettingWithoutManagerNotification(AWSMarketplaceSettingHidden.schemaVersion,
                    version.toString(), null, connection);
        }
    }

    public PluginVersion getLastSchemaVersion(Context context) {
        // Rebuilds the version from the stored string written by saveSchemaVersion.
        return new PluginVersion(
                Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.schemaVersion, context));
    }

    private void deregisterSystemEvents() {
        // Only the hide-multi-tenant case removes events here; registerSystemEvents handles the
        // opposite case in stop.
        if (licenseMode.hideMultiTenant()) {
            AWSMarketplaceSystemEvents.deregisterSystemEventsMultiTenant(this.platform.getSystemEventManager());
        }
    }

    private void updateSeatLimit(Context context) throws SQLException {
        // for PayPerUse compute total seat limit
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            // The total is computed and saved in one T0 transaction; any SQLException propagates
            // to start, and the finally rollback discards the uncommitted write.
            int totalSeatLimit = LicenseUtilities.getInstance().getTotalSeatLimit(transaction);
            Settings.saveSystemSetting(AWSMarketplaceSettingHidden.totalSeatLimitForPayPerUse, totalSeatLimit, null, transaction);
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }
    }

    private void setStartMinute(Context context) throws SQLException {
        // A negative stored value means no minute has been chosen yet; any value from zero up is
        // reused as is.
        int startMinute = Settings.loadSystemSettingAsInt(AWSMarketplaceSettingHidden.meteredBillingStartMinute, context);

        if (startMinute < 0) {
            // Get the current minute and set the metered billing schedule start
            // minute so that we don't all start at the top of every hour.
            // Do this at t0 since this is a multi-tenant setting.
            T0Connection t0Connection = null;
            try {
                t0Connection = context.beginT0Connection();
                Calendar calendar = Calendar.getInstance();
                // Takes the minute of the first start, e.g. a first start at 10:37 stores 37, and
                // every later start reuses 37.
                startMinute = calendar.get(Calendar.MINUTE);
                Settings.saveSystemSetting(AWSMarketplaceSettingHidden.meteredBillingStartMinute, startMinute, null,
                        t0Connection);
            } finally {
                context.close(t0Connection);

            }
        }
        TNConnection tnConnection = null;
        try {
            tnConnection = context.beginConnection();

            // If we are running on each tenant, setup a scheduled task per tenant to
            // manage the checks.
            Criteria criteria = new Criteria()
                    .where("Type", Integer.valueOf(10001));
            // Looks up tasks of type 10001 in the current connection; only an empty result creates
            // one, so repeated starts do not add duplicates.
            List<ScheduledTask> taskList = ScheduledTaskPeer.doSelect(criteria, tnConnection);
            if (taskList.isEmpty()) {
                // Set the start time of the metered billing task to be the minute
                // at which this code ran the first time so that we are not all
                // running at the same instant.
                Calendar calendar = Calendar.getInstance();
                // Only the minute is replaced, so a start at 14:05 with stored minute 37 gives
                // 14:37 today, keeping the current seconds.
                calendar.set(Calendar.MINUTE, startMinute);
                ScheduledTask task = new ScheduledTask();
                task.setType(10001);
                // A frequency of 1 combined with the time above, with setNextRunTime deriving the
                // first run from them before the save.
                task.setFrequency(1);
                task.setTime(calendar.getTime());
                task.setName(new Resource(AWSMarketplacePluginConstants.NAMESPACE,
                        "all.scheduledTasks.type.10001").getString(context));
                task.setNameSpace(AWSMarketplacePluginConstants.NAMESPACE.toString());
                task.setContext(context);
                task.setNextRunTime();
                task.save(tnConnection);
            }
        } finally {
            context.close(tnConnection);
        }
    }

    private void registerManagerMessages() {
        ManagerMessagesManager manager = this.platform.getManagerMessagesManager();

        // The handler ignores messages this node created; for others, flags must hold epoch
        // milliseconds as decimal text, e.g. "3600000" becomes one hour after the epoch, and
        // Long.parseLong throws NumberFormatException otherwise.
        manager.registerType("METERED_BILLING_EVENT",
                10000, (managerMessage, tenantContext) -> {
                    // Messages sent by this manager node are ignored.
                    if (!managerMessage.getCreaterID().equals(ManagerGlobals.getManagerNodeID())) {
                        Date intervalEnd = new Date(Long.parseLong(managerMessage.getFlags()));
                        // The product code comes from the static licenseMode, so the handler
                        // relies on start having set it before any message arrives.
                        MeteredBillingTaskType.sendAWSHeartbeat(intervalEnd, licenseMode.getProductCode(), tenantContext);
                    }
                });
    }

    private void updateManagerNodeDeploymentType(final Context context, final boolean isDeployByCloudFormation) {
        try (T0Connection connection = context.beginT0Connection()) {
            // Save manager node deployment information to Manager Node table
            ManagerNode currentNode = ManagerNodePeer.retrieveByPK(ManagerGlobals.getManagerNodeID(), connection);
            // Only an unset type is written, 2 for CloudFormation and 1 otherwise, so the first
            // start's value is never overwritten here.
            if (currentNode.getDeplomentType() == null) {
                if (isDeployByCloudFormation) {
                    currentNode.setDeplomentType(2);
                } else {
                    currentNode.setDeplomentType(1);
                }
                currentNode.save(connection);
            }
        } catch (SQLException e) {
            // A SQLException is logged and swallowed; since the type stays null, the next start
            // tries again.
            AWSMarketplacePlugin.log.warn("Set manager node deployment type fail. Skip and wait for next time start to set.", e);
        }
    }

    private void createOrUpdateApplianceNode(final Context t0SystemContext) throws Exception {
        // Save instance information
        final Integer managerNodeID = ManagerGlobals.getManagerNodeID();
        T0Transaction transaction = null;
        try {
            transaction = t0SystemContext.beginT0Transaction();
            // Appliance rows are keyed by manager node ID, and only the first matching row is ever
            // read or updated.
            final Criteria criteria = new Criteria().where("ManagerNodeID", managerNodeID);
            final List<ApplianceNode> applianceNodes = ApplianceNodePeer.doSelect(criteria, transaction);
            if (applianceNodes.isEmpty()) {
                final ApplianceNode applianceNode = new ApplianceNode();
                applianceNode.setInstanceType(instanceType);
                applianceNode.setInstanceID(instanceID);
                applianceNode.setManagerNodeID(managerNodeID);
                applianceNode.save(transaction);
            } else {
                final ApplianceNode applianceNode = applianceNodes.get(0);

                // Updating the instance ID or type is only necessary if they have been transferred
                // to a differently configured instance. In all other cases we can just no-op.
                if (!(applianceNode.getInstanceType().equals(instanceType)) ||
                        !(applianceNode.getInstanceID().equals(instanceID))) {
                    applianceNode.setInstanceType(instanceType);
                    applianceNode.setInstanceID(instanceID);
                    applianceNode.save(transaction);
                }
            }

            // Insert or update commits together; an exception propagates to start after the
            // finally rollback.
            t0SystemContext.commit(transaction);
        } finally {
            t0SystemContext.rollback(transaction);
        }
    }

    private void updateLicenseMode(final Context context) throws SQLException {
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            // Persists the product code of the current licenseMode so it can be read back as a
            // setting; failures propagate to start.
            Settings.saveSystemSetting(AWSMarketplaceSettingHidden.productCode, licenseMode.getProductCode(), null, transaction);
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }
    }

    private void registerSystemEvents() {
        // Complementary to deregisterSystemEvents, which handles the case where multi-tenancy is
        // hidden.
        if (!licenseMode.hideMultiTenant()) {
            AWSMarketplaceSystemEvents.registerSystemEventsMultiTenant();
        }
    }

    private GenericCallback addWebInstallerPortCallBack = new GenericCallback() {
        // Appended after the manager and heartbeat ports when the port list is rewritten.
        private final int webInstallerPort = 8080;
        @Override
        public void callback() throws Exception {
        	Context context = Tenants.getT0SystemContext();
            TNConnection connection = null;
            try {
                connection = context.beginConnection();
                Criteria crit = new Criteria();
                // Targets one predefined port list by its fixed identifier; zero or several
                // matches leave all lists untouched.
                crit.where("TBUID", "F5210E7D-47BA-66C6-AC02-2AAC990D1A19");
                final List<PortList> portLists = PortListPeer.doSelect(crit, connection);
                if (portLists.size() == 1) {
                    PortList p = portLists.get(0);
                    // append the existing ports and new port here
                    p.setItems(ManagerGlobals.getManagerPort() + "," + ManagerGlobals.getHeartbeatPort() + "," + webInstallerPort);
                    // Marked user-edited and audited after the save, so the change is recorded
                    // like an administrator edit.
                    p.setUserEdited(true);
                    p.save(connection);
                    p.auditUpdated(connection);
                }
            } catch (SQLException ex) {
                // Errors are logged, including a chained next SQL exception, and are not rethrown,
                // so full startup is not interrupted.
                log.warn("Unable to update port list due to database exception", ex);
                if (ex.getNextException() != null) {
                    log.warn("Next Exception: ", ex.getNextException());
                }
            } catch (Exception ex) {
                log.warn("Unable to update port list", ex);
            } finally {
            	context.close(connection);
            }
        }
    };

    private GenericCallback softwareDownloadingCallBack = new GenericCallback() {
        // Filled by the instance initializer below with five platform names that
        // StringUtilities.getSoftwareToDownload uses to filter update entries.
        private Set<String> platforms = new HashSet<String>();
        {
            // enable software download for all platforms by default
            platforms.add("Windows");
            platforms.add("amzn");
            platforms.add("Ubuntu");
            platforms.add("RedHat");
            platforms.add("SuSE");
        }

        @Override
        public void callback() throws Exception {
            // The database property makes this a one-time action: once it reads "true" the
            // callback returns immediately on every later start.
            String flag = AWSMarketplacePlugin.this.getPluginContext().getDatabaseProperty(
                    "autoDownloadSoftwareDone");
            if ("true".equals(flag)) {
                return;
            }
            Context t0SystemContext = Tenants.getT0SystemContext();
            // If either step throws, the flag is not set and the exception propagates, so the next
            // full start tries again.
            checkNewSoftware(t0SystemContext);
            downloadSoftwares(t0SystemContext);
            // The flag is written once the worker thread has started, before downloads finish, so
            // later starts skip this callback even if some downloads fail.
            AWSMarketplacePlugin.this.getPluginContext().setDatabaseProperty(
                    "autoDownloadSoftwareDone", "true");
        }

        private void checkNewSoftware(Context context) throws Exception {
            ProcessSoftwareUpdateInventoryCommand checkForSoftwareUpdateNowCommand = new ProcessSoftwareUpdateInventoryCommand(context,
                    false);
            try {
                // Refreshes the update inventory first so the entries selected by
                // downloadSoftwares are current; failures are logged and rethrown.
                checkForSoftwareUpdateNowCommand.execute();
            } catch (Exception ex) {
                log.error("Exception caught while processing software update inventory: " + ex.getMessage(), ex);
                throw ex;
            }
        }

        private void downloadSoftwares(Context context) throws Exception {
            List<SoftwareUpdateEntry> softwareUpdateEntries = null;
            try (T0Connection t0Connection = context.beginT0Connection()) {
                // Every software update entry is read, then filtered against the platform set
                // before being handed to the worker.
                softwareUpdateEntries = SoftwareUpdateEntryPeer.doSelect(new Criteria(), t0Connection);
            } catch (Exception ex) {
                log.error("Exception caught while fetching software updates from database", ex);
                throw ex;
            }
            Thread softwareDownloadThread = new SoftwareDownloadWorker(StringUtilities.getSoftwareToDownload(softwareUpdateEntries,
                    platforms), context);
            // The download runs on its own thread so the startup callback returns without waiting
            // for it.
            softwareDownloadThread.start();
        }

    };

    // Register the plugin's hidden settings and resources when the class is loaded
    static {
        // Runs once at class load, before any instance exists, so the hidden settings are known to
        // the core settings info before installedOrUpgraded runs.
        SystemSettingHidden.updateSettingInfoMap(AWSMarketplaceSettingHidden.settingsMap);
        new Resource(AWSMarketplacePluginConstants.NAMESPACE, "friendlyName");
    }

    /**
     * Processes its list sequentially on a daemon thread, recording per entry whether a download
     * is running and whether it failed.
     */
    private static class SoftwareDownloadWorker extends DSMLogThread {
        private Context context = null;
        private List<SoftwareUpdateEntry> softwares = null;

        public SoftwareDownloadWorker(List<SoftwareUpdateEntry> softwares, Context context) {
            super(context);
            this.context = context;
            this.softwares = softwares;

            // As a daemon the thread does not keep the JVM alive if shutdown begins mid-download.
            setDaemon(true);
            setName("SoftwareDownloadWorker");
        }

        @Override
        public void run() {
            for (SoftwareUpdateEntry toDownload : softwares) {
                boolean downloadFailed = false;
                try {
                    // Only signed entries are downloaded; an unsigned entry still goes through the
                    // finally block and is saved with downloading and failed both false.
                    if (toDownload.getIsSigned()) {
                        log.debug("Going to import " + toDownload.getTitle());
                        try (T0Connection t0Connection = context.beginT0Connection()) {
                            // Marks the entry as downloading before the fetch; a failed save here
                            // is only logged and the download still proceeds.
                            toDownload.setIsDownloading(true);
                            toDownload.setDownloadFailed(false);
                            toDownload.save(t0Connection);
                        } catch (Exception ex) {
                            log.error("Failed to record that download has started for Software Update Entry: " + toDownload.getFileName(), ex);
                        }
                        URL url = SoftwareUpdateDownloadJob.getDownloadUrl(toDownload.getFileName(), context.getDefaultLocale());
                        AgentInstallerStoreCommand command = new AgentInstallerStoreCommand(url, toDownload.getFileName(), toDownload.getSummary(), true,
                                3, toDownload.getReleaseType(), false, context);
                        // The store command fetches the file from the URL built for its file name
                        // and imports it.
                        command.execute();
                    }
                } catch (FileExistsValidationException ex) {
                    // An already imported file counts as success, so downloadFailed stays false
                    // for it.
                    log.info("Not downloading file " + toDownload.getFileName() + " as it has already been imported.");
                } catch (Exception ex) {
                    log.error("Exception caught while downloading software updates: ", ex);
                    // Only this branch marks the entry as failed; the loop then continues with the
                    // next entry.
                    downloadFailed = true;
                } finally {
                    // Always clears the downloading mark and records the outcome, so each entry
                    // ends in a settled state unless this save also fails.
                    try (T0Connection t0Connection = context.beginT0Connection()) {
                        toDownload.setIsDownloading(false);
                        toDownload.setDownloadFailed(downloadFailed);
                        toDownload.save(t0Connection);
                    } catch (Exception ex) {
                        log.error("Failed to record that download has completed for Software Update Entry: " + toDownload.getFileName()
                                + ".  This entry will appear to be downloading in the GUI until the next time the SoftwareUpdateJob runs.", ex);
                    }
                }
            }
        }
    }

    private void registerEnvironmentSystemSetting(Context context) {
        try (TNConnection connection = context.beginConnection()) {
            // Written on every install or upgrade; a SQLException is logged and does not stop
            // installation.
            Settings.saveSystemSetting(SystemSettingHidden.environment, 1, null, connection);
        } catch (SQLException e) {
            AWSMarketplacePlugin.log.error("Fail to set environment system setting", e);
        }
    }

    private boolean isDeployedByCloudFormation() {
        // Reads only the static stack ID, so it returns false until queryCloudFormationStackId has
        // found a tag.
        if (StringUtils.isNotEmpty(cloudFormationStackId)) {
            return true;
        }

        return false;
    }

    private void updateIsDSMOnceDeployedByCloudformation(final Context context) {
        try (final T0Transaction transaction = context.beginT0Transaction()) {
            // Read and write share one transaction so the check and the update see the same stored
            // value.
            final boolean firstDeployedByCloudformation =
                    Settings.loadSystemSettingAsBoolean(AWSMarketplaceSettingHidden.isDSMOnceDeployedByCloudformation,
                            transaction);
            // The flag is sticky: it can only become true here, so a later start from an AMI after
            // a CloudFormation start still reports true.
            if (!firstDeployedByCloudformation && isDeployedByCloudFormation()) {
                Settings.saveSystemSetting(AWSMarketplaceSettingHidden.isDSMOnceDeployedByCloudformation, true, null,
                        transaction);
            }

            // Commits even when nothing changed; any failure is logged and start continues.
            context.commit(transaction);
        } catch (Exception e) {
            AWSMarketplacePlugin.log.error("unable to update if the environment is deployed by cloudformation.", e);
        }
    }
}
