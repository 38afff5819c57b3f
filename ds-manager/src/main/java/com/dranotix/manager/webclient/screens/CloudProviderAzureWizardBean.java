/*
 * Drives a three-step wizard that registers an Azure cloud provider: credential entry, a
 * background import watched by a progress monitor, and a results page. On a postback at the first
 * step it validates the five fields, rejects an already-added cloud and tests the connection. It
 * then builds one creation record and starts a daemon ImportThread. The thread imports under a
 * synchronizing lock and caches per-subscription metadata, created hosts and the last error under
 * shared keys. At the progress step the bean loads those values to fill the summary and fire host
 * events, and the results step broadcasts restart and change messages before closing the popup.
 */
package com.dranotix.manager.webclient.screens;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.HeightKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.cloud.CloudProviderData;
import com.pelsavio.manager.core.cloud.CloudSupportingServices;
import com.pelsavio.manager.core.cloud.api.CloudData;
import com.pelsavio.manager.core.cloud.api.impl.AzureUtilities;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Cloud provider wizard model.
 */
public class CloudProviderAzureWizardBean extends WizardModelBean {
    //session data keys

    private static final String ERRORMESSAGE = "ErrorMessage";
    /**
     * Key for the List<CloudData> that ImportThread caches after its loop and that processRequest
     * loads at the progress step, one entry per provider processed.
     */
    private static final String CLOUDMETADATA = "CloudMetaData";
    /**
     * Key for a List<List<Host>> holding one inner list per provider whose retrieval returned
     * metadata; the inner list is empty when discovery failed.
     */
    private static final String HOSTSCREATED = "HostsCreated";

    //region Custom Width and Height
    private static final WidthKey WIZARD_WIDTH_ADD_CLOUD = new WidthKey(CoreNamespace.CNS, "dimensions.wizard.addCloud.width", 750);
    /**
     * The 485 default here is the same constant that getContentHeight subtracts, so with default
     * sizing the content height equals the progress-screen height.
     */
    private static final HeightKey WIZARD_HEIGHT_ADD_CLOUD = new HeightKey(CoreNamespace.CNS, "dimensions.wizard.addCloud.height", 485);
    /**
     * Added to the locale height in getContentHeight to size the progress screen.
     */
    private static final int WIZARD_CUSTOM_HIEGHT_FOR_PROGRESS_SCREEN = 420;
    //endregion

    private String displayName = "";
    /**
     * Read from the request at the first step, then copied into the creation record and used as
     * the tenant ID of each CloudProviderData.
     */
    private String azureAdID = ""; //Tenant ID
    private String subscriptionID = "";
    private String applicationID = "";
    /**
     * Copied into the creation record, which getAzureCreationData serializes to JSON along with
     * the other fields.
     */
    private String applicationPassword = "";

    /**
     * Set only on a GET when the cloud proxy has a nonzero protocol; tidy then turns off the
     * middle button flag at the first step.
     */
    private boolean proxyConfigurationError = false;
    /**
     * Resolved once in the constructor and copied into every CloudProviderData built by this bean,
     * both for the test and for the import.
     */
    private String azureEntryPoint = "";
    private String azureAdLoginEndPointPoint = "";
    /**
     * Read by getSubscriptionId and isAddedSubscription; while it is null both return their
     * defaults ("" and false).
     */
    private List<CloudProviderAzureStructs.AzureCSTenant> azureCSTenantList = null;
    /**
     * Replaced from the posted JSON on each postback, rebuilt as a one-element list after a
     * successful first step, and read both to start the import and to build the summary.
     */
    private List<CloudProviderAzureCreationData> azureCreationDataList = null;

    //region "pages"
    public static final int PAGE_MANUAL_CONFIGURE_APPLICATION = 0;
    /**
     * Step index shown while ImportThread runs; tidy disables every button for it.
     */
    public static final int PAGE_IMPORT_PROGRESS = 1;
    /**
     * Final step; the next NEXTORFINISH here broadcasts messages and closes the window.
     */
    public static final int PAGE_RESULTS = 2;
    //endregion

    public CloudProviderAzureWizardBean() {
        super();
        // Times the endpoint lookup, since it runs on every construction of the bean before any
        // request is handled.
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();
        // Both endpoints are derived from this one location value, so they always refer to the
        // same location.
        String location = AzureUtilities.getLocationNameFromMetadata();
        azureEntryPoint = AzureUtilities.getAzureApiEntryPoint(location);
        azureAdLoginEndPointPoint = AzureUtilities.getAzureAdLoginEndPoint(location);
        stopwatch.stop();
        log.info("Azure getLocationNameFromMetadata() took (ms): " + stopwatch.getTime());
    }

    /**
     * Handles the request. Returns true if further processing should be halted.
     */
    @Override
    public boolean processRequest() throws ModelException {
        //check the rights
        if (!can(Rights.Right.MANAGE_CLOUD)) {
            // Returns without calling tidy, so no button state is set when the right is missing.
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }
        if (isPostback()) {
            parseParameters();
            try {
                // Restores the creation list that the page posted back as JSON; if parsing throws,
                // the exception is swallowed and the field keeps its previous value.
                Gson gson = new GsonBuilder().create();
                azureCreationDataList = gson.fromJson(getParameterAsString("azureCreationData"), new TypeToken<List<CloudProviderAzureCreationData>>() {
                        }.getType());
            } catch (Exception e) {
            }

            // The same command advances every step; the branch taken depends only on the current
            // step index.
            if (isCommand("NEXTORFINISH")) {
                //Check POST for Account ID and Account Information
                if (getStep() == PAGE_MANUAL_CONFIGURE_APPLICATION) {
                    // The five credential fields are re-read on every submit of the first step, so
                    // the getters return the latest input when the page is redrawn with an error.
                    displayName = getParameterAsString("displayName");
                    azureAdID = getParameterAsString("azureAdID");
                    subscriptionID = getParameterAsString("subscriptionID");
                    applicationID = getParameterAsString("applicationID");
                    applicationPassword = getParameterAsString("applicationPassword");

                    //check for blank name
                    if (StringUtils.isBlank(displayName)) {
                        // Each validation failure returns through tidy without changing the step,
                        // so the user stays on the first page with the error and step-one buttons.
                        return tidy(rm.getString("error.cloudprovider.nameNotBlank"));
                    }

                    //check for blank azureAdID
                    if (StringUtils.isBlank(azureAdID)) {
                        return tidy(rm.getString("error.cloudProvider.azureAdIDNotBlank"));
                    }

                    //check for blank subscriptionID
                    if (StringUtils.isBlank(subscriptionID)) {
                        return tidy(rm.getString("error.cloudProvider.subscriptionIdNotBlank"));
                    }

                    //check for blank applicationID
                    if (StringUtils.isBlank(applicationID)) {
                        return tidy(rm.getString("error.cloudProvider.applicationIdNotBlank"));
                    }

                    //check for blank applicationPassword
                    if (StringUtils.isBlank(applicationPassword)) {
                        return tidy(rm.getString("error.cloudProvider.applicationPasswordNotBlank"));
                    }

                    try {
                        CloudProviderData cloudProviderData = new CloudProviderData();
                        cloudProviderData.setCloudProviderType(CloudProvider.AZURE_ARM);
                        cloudProviderData.setName(displayName);
                        cloudProviderData.setAzureAdTenantID(azureAdID);
                        cloudProviderData.setSubscriptionID(subscriptionID);
                        cloudProviderData.setAzureAdApplicationID(applicationID);
                        cloudProviderData.setAzureAdApplicationPassword(applicationPassword);
                        cloudProviderData.setAzureEntryPoint(azureEntryPoint);
                        cloudProviderData.setAzureAdLoginEndPoint(azureAdLoginEndPointPoint);
                        // The duplicate check runs before the connection test, so a cloud that is
                        // already present is reported without contacting Azure.
                        boolean isCloudAlreadyAdded = CloudSupportingServices.getInstance().cloudAlreadyAdded(context, cloudProviderData);
                        if (isCloudAlreadyAdded) {
                            return tidy(rm.getString("error.cloudProvider.alreadyPresent"));
                        }

                        //test the cloud object to verify correct configuration
                        cloudProviderData.testCloudProviderConnection(true, context);
                    } catch (CloudException e) {
                        log.warn("Test connection to Azure account fail", e);
                        // Maps the CloudException to a localized message; the step is not advanced
                        // and no import starts.
                        return tidy(AzureUtilities.getErrorMessageFromAzureConnectionException(e, rm));
                    }

                    // Rebuilds the list with exactly one record marked STATUS_PASS, so the import
                    // handles one provider; the name fields (AdName, SubsName, AppName) are left
                    // unset here.
                    azureCreationDataList = new ArrayList<>();
                    CloudProviderAzureCreationData azureCreationData = new CloudProviderAzureCreationData();
                    azureCreationData.setStatus(CloudProviderAzureCreationData.STATUS_PASS);
                    azureCreationData.setAdId(azureAdID);
                    azureCreationData.setSubsId(subscriptionID);
                    azureCreationData.setAppId(applicationID);
                    azureCreationData.setAppPassword(applicationPassword);
                    azureCreationData.setEntryPoint(azureEntryPoint);
                    azureCreationData.setAdLoginEndPoint(azureAdLoginEndPointPoint);
                    azureCreationDataList.add(azureCreationData);

                    //start the import in background
                    startImportThread();

                    // Switching to the progress step makes the closing tidy call disable all
                    // buttons while the thread works.
                    setStep(PAGE_IMPORT_PROGRESS);
                }
                //finished the import from the progress monitor screen, close down the monitor and present the results.
                else if (getStep() == PAGE_IMPORT_PROGRESS) {
                    //always remove the progress monitor
                    ProgressPool.deregister(getGuid());

                    //If there were no errors... process the imported Cloud and identify it was created
                    String error = getResultErrorMessage();
                    // The error loaded above is the message from the last provider that failed,
                    // because the thread overwrites ERRORMESSAGE on each failure.
                    List<CloudData> cloudMetadataList = (List<CloudData>) load(CLOUDMETADATA);
                    /**
                     * Step1. Initialize the creation data to be displayed on page for summary.
                     * Step2. Trigger createComputer events.
                     */
                    initializeSummaryInformation(cloudMetadataList);
                    // Host events and the change broadcast happen only when no provider reported
                    // an error.
                    if (StringUtils.isBlank(error)) {
                        // Inner lists are added only for providers whose retrieval returned
                        // metadata, so this list can be shorter than the metadata list.
                        List<List<Host>> hostsCreatedList = (List<List<Host>>) load(HOSTSCREATED);
                        /**
                         * Trigger computer created event
                         */
                        for (int i = 0; i < hostsCreatedList.size(); i++) {
                            //trigger events
                            CloudSupportingServices.getInstance().triggerComputerCreatedEvents(hostsCreatedList.get(i), context);
                        }
                        // Sent once after all host events have been triggered, not once per
                        // provider.
                        ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                    }
                    // Moves to the results page, where tidy shows only the close button.
                    next(); // go to results screen
                }
                //close - restart the cloud thread and refresh the opener
                else if (getStep() == PAGE_RESULTS) {
                    //send restartCloudThread message
                    try {
                        // Failures in either message are only logged, so the popup still closes
                        // below.
                        ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_CLOUD_THREAD, null, null, context);
                        ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                    } catch (Exception ex) {
                        log.error("Could not monitor cloud events ", ex);
                    }
                    
                    // Refreshes the opener frame and menu, posts back to the opener, then closes
                    // this window.
                    onloadPostOpenerScreenFrame();
                    onloadRefreshOpenerMenu();
                    onloadPostOpener();
                    onloadClose();
                }
            }
        } else { // GET request, not a post back.
            try {
                // A fresh GUID per GET keys both the progress monitor and the values ImportThread
                // caches and this bean later loads.
                setGuid(new GUIDGenerator().toString());
            } catch (Exception ex) {
                throw new ModelException("Unable to generate GUID", ex);
            }

            //check to verify proxy configuration is not broken.
            Proxy managerCloudProxy = ProxyPeer.getManagerCloudProxy(); //external proxy for cloud
            // Any nonzero protocol on the cloud proxy is treated as invalid; the flag makes tidy
            // disable the middle button on the first step.
            if (managerCloudProxy != null && managerCloudProxy.getProtocol() != 0) {
                proxyConfigurationError = true;
                return tidy(rm.getString("error.cloudProvider.invalidProxyProtocol"));
            }
        }
        // No message is set, only the button state for the current step.
        return tidy(null);
    }

    /**
     * Matches each passing record to the CloudData with the same subscription ID. Status 1 copies
     * the VM count; any other status marks the record STATUS_FAIL with the metadata message. With
     * no match, get() throws NoSuchElementException, which is logged at debug level and leaves the
     * record unchanged. A null metadata list leaves every record unchanged.
     */
    private void initializeSummaryInformation(List<CloudData> cloudMetadataList) {
        if (cloudMetadataList != null) {
            for (int i = 0; i < azureCreationDataList.size(); i++) {
                if (azureCreationDataList.get(i).getStatus() == CloudProviderAzureCreationData.STATUS_PASS) {
                    try {
                        String subscriptionId = azureCreationDataList.get(i).getSubsId();
                        // Matching works because ImportThread sets each CloudData id to the
                        // provider's subscription ID, e.g. subscription "abc" finds the metadata
                        // whose id is "abc".
                        CloudData cloudData = cloudMetadataList.stream().filter(p -> p.getId().equals(subscriptionId)).findFirst().get();
                        // status 1: import succeeded
                        if (cloudData.getStatus() == 1) {
                            azureCreationDataList.get(i).setVmCount(cloudData.getNumberOfVirtualMachineInstances()); 
                        }
                        else {
                            azureCreationDataList.get(i).setStatus(CloudProviderAzureCreationData.STATUS_FAIL);
                            azureCreationDataList.get(i).setErrMessage(cloudData.getMessage());
                        }
                    } catch (Exception ex) {
                        log.debug("error to initialize summary information: ", ex);
                    }
                }
            }
        }
    }

    /**
     * *****************************************************************************************************
     * Local Methods to update the Model
     * ******************************************************************************************************
     */
    /**
     * Called throughout the processRequest() method during logic and validation checks.
     *
     * Updates button settings based on step, handles the error message, and returns true to simplify the logic.
     *
     */
    private boolean tidy(String msg) throws ModelException {
        // A null message leaves any existing message in place and only updates the buttons.
        if (msg != null) {
            setMessage(ScreenBean.Severity.ERROR, msg);
        }
        //step1 initialize the manual create Application Screen
        if (getStep() == PAGE_MANUAL_CONFIGURE_APPLICATION) {
            if (proxyConfigurationError == true) {
                // The middle flag is 0 here and 1 in the normal case, so a proxy error turns off
                // that one button while keeping the third.
                setButtonState(0, 0, 1);
            } else {
                setButtonState(0, 1, 1);
            }
        }

        //step2 progress import step, waiting for import complete
        else if (getStep() == PAGE_IMPORT_PROGRESS) {
            // All three flags are 0 while the import runs; the step advances when NEXTORFINISH
            // arrives at this step.
            setButtonState(0, 0, 0);
        }
        //step3 results step , hide back, hide next and close popup
        else if (getStep() == PAGE_RESULTS) {
            // At the results step only the close button remains.
            setButtonStateClose();
        }
        // Always returns true, so callers can write return tidy(...) and halt processing in one
        // statement.
        return true;
    }

    /**
     * ***********************************************************************************************
     * Local Helper Methods
     * ************************************************************************************************
     */
    /**
     * Returns the id of the selected subscription
     *
     * @param tenant
     * @param subscription
     * @return subscriptionId
     */
    public String getSubscriptionId(int tenant, int subscription) {
        // Only nulls are checked; the tenant and subscription indices must be in range, or
        // List.get throws.
        String result = "";
        if (azureCSTenantList != null && azureCSTenantList.get(tenant).azureCSSubscriptionList != null && azureCSTenantList.get(tenant).azureCSSubscriptionList.get(subscription) != null) {
            result = azureCSTenantList.get(tenant).azureCSSubscriptionList.get(subscription).id;
            return result;
        } else {
            return result;
        }
    }

    /**
     * Tells if a subscription was already added
     *
     * @param tenant
     * @param subscription
     * @return true or false
     */
    public boolean isAddedSubscription(int tenant, int subscription) {
        // Has the same null checks and index precondition as getSubscriptionId, and returns the
        // entry's added flag.
        if (azureCSTenantList != null && azureCSTenantList.get(tenant).azureCSSubscriptionList != null && azureCSTenantList.get(tenant).azureCSSubscriptionList.get(subscription) != null) {
            return azureCSTenantList.get(tenant).azureCSSubscriptionList.get(subscription).added;
        } else {
            return false;
        }
    }

    /**
     * ******************************************************************************************************
     * Custom Width And Height methods
     * ******************************************************************************************************
     */
    public static int getWidth(ResourceManager rm) {
        // Width comes from the locale-aware key, which falls back to 750.
        return WIZARD_WIDTH_ADD_CLOUD.getWidth(rm.getLocale());
    }

    public static int getHeight(ResourceManager rm) {
        return WIZARD_HEIGHT_ADD_CLOUD.getHeight(rm.getLocale());
    }

    /**
     * ************************************************************************************************
     * Updated Helper Methods
     * *************************************************************************************************
     */
    /**
     * Returns the formatted detail message for the first successful CloudProviderAzureCreationData object in the
     * series. If there is none, it returns empty.
     *
     */
    public String getSuccessfullyAddedMessageDetail() {
        // Returns "" when the list is null or holds no STATUS_PASS record, so the get() below
        // always finds a record.
        if (azureCreationDataList == null || azureCreationDataList.stream().filter(p -> p.getStatus() == CloudProviderAzureCreationData.STATUS_PASS).count() == 0) {
            return "";
        }
        CloudProviderAzureCreationData firstAccount = azureCreationDataList.stream().filter(p -> p.getStatus() == CloudProviderAzureCreationData.STATUS_PASS).findFirst().get();
        // Each slot uses the name when it is non-blank and the ID otherwise; records built at the
        // first step have no names, so their tenant, subscription and application IDs are shown
        // with the VM count from the summary.
        return rm.format("cloudProviderAzureWizard.resultMessage.pass.detail", new Object[]{
            StringUtils.isBlank(firstAccount.getAdName()) ? firstAccount.getAdId() : firstAccount.getAdName(),
            StringUtils.isBlank(firstAccount.getSubsName()) ? firstAccount.getSubsId() : firstAccount.getSubsName(),
            StringUtils.isBlank(firstAccount.getAppName()) ? firstAccount.getAppId() : firstAccount.getAppName(),
            firstAccount.getVmCount()
        });
    }

    /*=========GETTER FUNCTIONS===================*/
    public String getDisplayName() {
        return displayName;
    }

    public String getAzureAdID() {
        return azureAdID;
    }

    public String getSubscriptionID() {
        return subscriptionID;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public String getApplicationPassword() {
        return applicationPassword;
    }

    /**
     * *********************************************************************************************************
     * AzureCreationData Methods
     *
     * Create JSON String AzureCreationData from list.
     *
     * ************************************************************************************************************
     */
    /*====================AzureCreationData related=============================*/
    public String getAzureCreationData() {

        // Gson writes "null" when the list is null; the page posts this string back as the
        // azureCreationData parameter.
        Gson gson = new Gson();
        return gson.toJson(azureCreationDataList);
    }

    /*=======================ERROR Messages===============================*/
    /**
     * Returns the error message for import
     *
     */
    public String getResultErrorMessage() {
        // Holds the message cached by ImportThread, or whatever load returns when nothing was
        // cached under the key.
        return ((String) load(ERRORMESSAGE));
    }

    /**
     * Starts the import thread to synchronize a Cloud Provider. Once started, starts the import progress monitor.
     *
     */
    public void startImportThread() {
        // Only STATUS_PASS records are converted; an empty result makes the thread cache an error
        // instead of importing.
        List<CloudProviderData> cloudProviderDataList = initializeCloudProviderDataList();
        ImportThread thread = new ImportThread(cloudProviderDataList, getGuid(), rm, context);
        // As a daemon thread it does not keep the JVM alive if the import is still running at
        // shutdown.
        thread.setDaemon(true);
        thread.start();
        // Queues page script that starts the client-side progress monitor after the thread has
        // started.
        onloadCustom("startImportProgressMonitor();");
    }

    /**
     * Converts the request information from the authentication information to the list of cloudproviders that will be
     * imported.
     */
    private List<CloudProviderData> initializeCloudProviderDataList() {
        List<CloudProviderData> cloudProviderDataList = new ArrayList<>();
        for (int i = 0; i < azureCreationDataList.size(); i++) {
            if (azureCreationDataList.get(i).getStatus() == CloudProviderAzureCreationData.STATUS_PASS) {
                //init provider data from wizard
                CloudProviderData cloudProviderData = new CloudProviderData();
                // A non-blank displayName names every provider; otherwise the name is "SubsName @
                // AdName", e.g. "Sub1 @ Tenant1".
                if (!StringUtils.isBlank(displayName)) {
                    cloudProviderData.setName(displayName);
                } else {
                    cloudProviderData.setName(azureCreationDataList.get(i).getSubsName() + " @ " + azureCreationDataList.get(i).getAdName());
                }

                // Sets the real-time sync flag on every provider this wizard imports.
                cloudProviderData.setRealTimeSyncThreadFlag(Boolean.TRUE);
                cloudProviderData.setAzureAdTenantID(azureCreationDataList.get(i).getAdId());
                cloudProviderData.setAzureAdTenantName(azureCreationDataList.get(i).getAdName());
                cloudProviderData.setSubscriptionID(azureCreationDataList.get(i).getSubsId());
                cloudProviderData.setSubscriptionName(azureCreationDataList.get(i).getSubsName());
                cloudProviderData.setAzureAdApplicationID(azureCreationDataList.get(i).getAppId());
                cloudProviderData.setAzureAdApplicationName(azureCreationDataList.get(i).getAppName());
                cloudProviderData.setAzureAdApplicationPassword(azureCreationDataList.get(i).getAppPassword());
                cloudProviderData.setAzureEntryPoint(azureEntryPoint);
                cloudProviderData.setAzureAdLoginEndPoint(azureAdLoginEndPointPoint);
                cloudProviderData.setCloudProviderType(CloudProvider.AZURE_ARM);
                cloudProviderDataList.add(cloudProviderData);
            }
        }
        return cloudProviderDataList;
    }

    /**
     * Thread use to import cloud providers and provide the the progress monitor with real-time status updates.
     *
     */
    public static class ImportThread extends WizardModelBean.WizardThread {

        /**
         * Providers to import, processed in list order.
         */
        private List<CloudProviderData> cloudProviderDataList = null;

        public ImportThread(List<CloudProviderData> cloudProviderDataList, String guid, ResourceManager rm, UserContext context) {
            super(guid, rm, context);
            this.cloudProviderDataList = cloudProviderDataList;
        }

        @Override
        public void run() {
            //check to verify work can be performed
            if (CollectionUtils.isEmpty(cloudProviderDataList)) {
                // With nothing to import, only ERRORMESSAGE is cached, and the thread still marks
                // the progress complete below.
                cache(ERRORMESSAGE, rm.getString("error.cloudProvider.applicationOnAzureNotReady"));
            } else {
                //use locks to protect importing the same thing twice.
                Locks.withLock(CloudSupportingServices.acquireLockContract(Locks.LockInstance.SYNCHRONIZING_CLOUD, null, context), context, "import cloud provider", () -> {
                    // Local accumulators are cached only after the loop, so the bean sees either
                    // the full lists or none.
                    List<CloudData> _cloudMetadataList = new ArrayList<CloudData>();
                    List<List<Host>> _hostsCreatedList = new ArrayList<List<Host>>();
                    for (int i = 0; i < cloudProviderDataList.size(); i++) {
                        CloudData _cloudMetadata = null;
                        String _errorMessage = null;
                        try {
                            // A failure here leaves the metadata null, so discovery is skipped for
                            // this provider.
                            _cloudMetadata = cloudProviderDataList.get(i).retrieveCloudObjects(true, context);
                        } catch (Exception ex) {
                            String msgDetail = ex.getMessage();
                            // Falls back to toString() when the exception has no message, so the
                            // log always gives a reason.
                            String reason = msgDetail == null ? ex.toString() : msgDetail;

                            // The proxy ID only changes the log wording; error handling is the
                            // same either way.
                            if (ProxyPeer.getManagerCloudProxyID() == null) {
                                CommonBean.log.warn("Could not connect with cloud provider \"" + cloudProviderDataList.get(i).getName() + "\". Reason:" + reason, ex);
                            } else {
                                //external proxy is in use
                                CommonBean.log.warn("Could not connect with cloud provider \"" + cloudProviderDataList.get(i).getName() + "\" (via proxy). Reason:" + reason, ex);
                            }
                            _errorMessage = AzureUtilities.getErrorMessageFromAzureConnectionException(ex, rm);
                        }
                        if (_cloudMetadata == null) {
                            // A placeholder CloudData lets the status and message be attached
                            // below; no host list is added in this branch.
                            _cloudMetadata = new CloudData(null);

                        } //Test succeeded
                        else {
                            //initial the cloud object
                            List<Host> _hostsCreated = null;
                            // The transaction is committed only when discovery succeeds; on an
                            // exception it is closed without the commit call.
                            try (TNTransaction transaction = context.beginTransaction()) {
                                _hostsCreated = cloudProviderDataList.get(i).processInitialCloudDiscovery(rm, transaction, _cloudMetadata).getHostsCreated();
                                context.commit(transaction);
                            } catch (ValidationException ex) {
                                // Validation errors supply their own localized text; other
                                // exceptions get the generic fallback message below.
                                _errorMessage = ex.getMessage(locale);
                            } catch (Exception ex) {
                                CommonBean.log.error("Error unable to add cloud provider: ", ex);
                                _errorMessage = PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale);
                            } finally {
                                // A list is always added in this branch, even if it is empty, so
                                // every provider that returned metadata has an entry.
                                if (_hostsCreated == null) {
                                    _hostsCreated = new ArrayList<Host>();
                                }
                                _hostsCreatedList.add(_hostsCreated);
                            }
                        }
                        //region handling all the case
                        if (cloudProviderDataList.get(i).getSubscriptionID() != null) {
                            // Sets the id to the subscription ID, which the summary uses to find
                            // this metadata.
                            _cloudMetadata.setId(cloudProviderDataList.get(i).getSubscriptionID());
                        }
                        if (!StringUtils.isBlank(_errorMessage)) {
                            //critical error (status 2)
                            _cloudMetadata.setStatus(2);
                            _cloudMetadata.setMessage(_errorMessage);
                            cache(ERRORMESSAGE, _errorMessage);
                        } else {
                            // status 1: ok
                            _cloudMetadata.setStatus(1);
                        }
                        // Every provider adds exactly one metadata entry, whether it succeeded or
                        // failed.
                        _cloudMetadataList.add(_cloudMetadata);
                    }
                    // Both caches are written inside the lock, after every provider has been
                    // processed.
                    cache(CLOUDMETADATA, _cloudMetadataList);
                    cache(HOSTSCREATED, _hostsCreatedList);
                });
            }

            //set progress complete or end thread
            Progress progress = ProgressPool.getInstance(guid);
            // Completion is signalled whether or not the import ran or failed; the progress step
            // later deregisters this GUID.
            if (progress != null) {
                progress.setComplete();
            }
        }
    }

    public static int getContentHeight(ResourceManager rm) {
        // With the default height of 485 this gives 485 + 420 - 485 = 420; a locale height of 500
        // gives 435.
        return WIZARD_HEIGHT_ADD_CLOUD.getHeight(rm.getLocale()) + WIZARD_CUSTOM_HIEGHT_FOR_PROGRESS_SCREEN - 485;
    }
}
