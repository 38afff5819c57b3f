/*
 * Runs a five-page wizard that adds one private cloud account of type VCLOUD_PRIVATE_CLOUD. The
 * pages collect and check credentials, probe the endpoint on a background ConnectThread, preview
 * the discovered counts, import on a background ImportThread, and then close. processRequest acts
 * on the current step when NEXTORFINISH is posted. The threads pass their results back through
 * cache under the shared key constants, and processRequest reads them with load once progress
 * completes. A certificate presented by the endpoint keeps the wizard on the connection page until
 * the user accepts it; accepting it adds it to the trust manager and reconnects. Most paths end in
 * tidy, which picks the button state for the resulting step.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.util.CertificateDecoder;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.cloud.CloudProviderData;
import com.pelsavio.manager.core.cloud.CloudSupportingServices;
import com.pelsavio.manager.core.cloud.api.CloudData;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.manager.core.cloud.exceptions.CloudClientException;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;
import com.pelsavio.manager.core.cloud.exceptions.CloudSSLException;
import com.pelsavio.manager.core.cloud.exceptions.CloudServiceException;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Values posted from the pages are held in fields and read again from the request on each
 * postback, so the getters can render them on the next page.
 */
public class CloudProviderVCloudWizardBean extends WizardModelBean
{
    /**
     * Keys that the worker threads cache their results under and that processRequest loads them
     * by; both sides must use the same constant.
     */
    private static final String ERRORMESSAGE = "ErrorMessage";
    private static final String VCLOUDCERTIFICATE = "VCloudCertificate";
    private static final String CLOUDMETADATA = "CloudMetaData";
    private static final String HOSTSCREATED = "HostsCreated";
    public static final String IMPORTOBJECT = "ImportObject";
    private String customNextOnclick = "";
    
    /**
     * A certificate the endpoint presented that the user has not yet accepted; when non-null, the
     * connection page shows it, and tidy uses it to choose the buttons.
     */
    private X509Certificate vCloudCertificate = null;

    /**
     * Credentials and endpoint are overwritten from request parameters on every postback and
     * wrapped into CloudProviderData by initializeCloudProviderData for each thread.
     */
    private String cloudProviderUserId = "";
    private String cloudProviderUserPassword = "";
    private String cloudProviderEndpoint = "";
    /**
     * Summary counts come from the first metadata entry after connecting and again after
     * importing; the preview and success texts format all of them except the organization count.
     */
    private int partitionOrganizationCount = 0;
    private int partitionDatacenterCount = 0;
    private int partitionVirtualApplicationCount = 0;
    private int partitionRunningVirtualMachineCount = 0;
 
    /**
     * The localized width falls back to 750 through the WidthKey; the height is fixed.
     */
    private static final WidthKey WIZARD_WIDTH_ADD_CLOUD = new WidthKey(CoreNamespace.CNS, "dimensions.wizard.addCloud.width", 750);
    public static final int WIZARD_HEIGHT_ADD_CLOUD = 555;
    
    /**
     * Set on the first request when the manager's cloud proxy uses a non-zero protocol; tidy then
     * gives the first page a different middle button state.
     */
    private boolean proxyConfigurationError = false;

    /**
     * tidy reads importError to choose the buttons on the import progress page.
     */
    private boolean importError = false;
    private String importErrorMessage = "";
    
    /**
     * Step indices in display order: NEXTORFINISH moves forward with next(), while BACK and the
     * error paths jump back to PAGE_SELECT_CONNECT_METHOD.
     */
    public static final int PAGE_SELECT_CONNECT_METHOD = 0;
    public static final int PAGE_CONNECTION_PROGRESS = 1;
    public static final int PAGE_PREVIEW_RESOURCES = 2;
    public static final int PAGE_IMPORT_PROGRESS = 3;
    public static final int PAGE_RESULTS = 4;
    
    /**
     * Every path that returns gives true; the outcome reaches the user through the step, the
     * message and the button state instead.
     */
    @Override
    public boolean processRequest() throws ModelException
    {
        // The rights check runs before any parameter is read, so a user without MANAGE_CLOUD gets
        // only the error message and no button state.
        if (!can(Rights.Right.MANAGE_CLOUD))
        {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        if (isPostback())
        {
            // The request parameters are parsed before any field is read from them.
            parseParameters();

            cloudProviderUserId = getParameterAsString("cloudProviderUserId");
            cloudProviderUserPassword = getParameterAsString("cloudProviderUserPassword");
            cloudProviderEndpoint = getParameterAsString("cloudProviderEndpoint");
            partitionOrganizationCount = getParameterAsInt("partitionOrganizationCount");
            partitionDatacenterCount = getParameterAsInt("partitionDatacenterCount");
            partitionVirtualApplicationCount = getParameterAsInt("partitionVirtualApplicationCount");
            partitionRunningVirtualMachineCount = getParameterAsInt("partitionRunningVirtualMachineCount");
            
            // BACK always returns to the first page, whatever step the wizard is on.
            if (isCommand("BACK"))
            {
                setStep(PAGE_SELECT_CONNECT_METHOD);                
            }
            else if (isCommand("NEXTORFINISH"))
            {
                // The checks run in order and the first one that fails wins, leaving the wizard on
                // this page; for example, a user id without "@" is rejected before the password is
                // even checked.
                if (getStep() == PAGE_SELECT_CONNECT_METHOD)
                {
                    if (cloudProviderUserId.isEmpty())
                    {
                        return tidy(rm.getString("error.cloudProvider.userIdNotBlank"));
                    }
                    if (!cloudProviderUserId.contains("@"))
                    {
                        return tidy(rm.getString("error.cloudProvider.userIdInvalidFormat"));
                    }
                    if (cloudProviderUserPassword.isEmpty())
                    {
                        return tidy(rm.getString("error.cloudProvider.userPasswordNotBlank"));
                    }
                    if (cloudProviderEndpoint.isEmpty())
                    {
                        return tidy(rm.getString("error.cloudProvider.providerEndpointNotBlank"));
                    }
                    
                    // A duplicate is checked by provider type, endpoint, user id and an empty
                    // region; a match stops the wizard before any connection is attempted.
                    try
                    {
                        CloudProviderData cloudProviderData = new CloudProviderData();
                        cloudProviderData.setCloudProviderType(CloudProvider.VCLOUD_PRIVATE_CLOUD);
                        cloudProviderData.setCloudProviderEndpoint(cloudProviderEndpoint);
                        cloudProviderData.setUserId(cloudProviderUserId);
                        cloudProviderData.setRegion("");
                        boolean isCloudAlreadyAdded = CloudSupportingServices.getInstance().cloudAlreadyAdded(context, cloudProviderData);
                        if (isCloudAlreadyAdded)
                        {
                            return tidy(rm.getString("error.cloudProvider.alreadyPresent"));
                        }                        
                    }
                    catch (CloudException e)
                    {
                        log.warn("Exception caught adding cloud while checking for cloud already added.", e);
                        return tidy("Database issue");
                    }
                    // The connect thread starts before next(), so the progress page's onload
                    // script starts polling a thread that is already registered under the wizard
                    // GUID.
                    startConnectThread();
                    next();
                }
                else if (getStep() == PAGE_CONNECTION_PROGRESS) 
                {
                    // The progress entry is deregistered before the thread's results are read, so
                    // a new thread started below can register under the same GUID.
                    ProgressPool.deregister(getGuid());
                    String errorMessage = (String) load(ERRORMESSAGE);
                    if (errorMessage != null)
                    {
                        setStep(PAGE_SELECT_CONNECT_METHOD);
                        return tidy(errorMessage);
                    }
                    X509Certificate cachedCertificate = (X509Certificate) load(VCLOUDCERTIFICATE);
                    // A non-empty posted certificate together with a cached one means the user
                    // accepted it. It is trusted, the field is cleared so tidy shows the
                    // connecting buttons, and the connection is retried on this same step.
                    if (getParameterAsString("vCloudCertificate").length() > 0 && cachedCertificate != null)
                    {
                        vCloudCertificate = cachedCertificate;
                        DSMTrustManager.addCertificate(vCloudCertificate, true, context);
                        vCloudCertificate = null;
                        startConnectThread();
                        return tidy(null);
                    }
                    // A certificate that has been cached but not yet accepted keeps the wizard on
                    // this page so it can be shown; tidy sees the non-null field.
                    vCloudCertificate = cachedCertificate;
                    if (vCloudCertificate != null) 
                    {
                        return tidy(null);
                    }
                    // When there is no error and no certificate, the counts are taken from the
                    // connect results and the wizard moves on to the preview.
                    List <CloudData> cloudMetadataList = (List <CloudData>) load(CLOUDMETADATA);
                    initializeSummaryInformation(cloudMetadataList);
                    next();
                }
                else if (getStep() == PAGE_PREVIEW_RESOURCES)
                {
                    // Leaving the preview starts the import; its progress page then polls the
                    // thread.
                    startImportThread();
                    next();
                }
                else if (getStep() == PAGE_IMPORT_PROGRESS) 
                {
                    ProgressPool.deregister(getGuid());
                    // If an error occurred during import, it should be returned in the Load statement.
                    String errorMessage = (String) load(ERRORMESSAGE);
                    if (errorMessage != null)
                    {
                        setStep(PAGE_SELECT_CONNECT_METHOD);
                        return tidy(errorMessage);
                    }
                    List <CloudData> cloudMetadataList = (List <CloudData>) load(CLOUDMETADATA);
                    // Results page.  If no exceptions were thrown and there were changes made to the database, that information is displayed to the user.
                    initializeSummaryInformation(cloudMetadataList);
                    // There is one list of created hosts for each provider entry, in the same
                    // order as the metadata, and each list raises its own computer-created events.
                    List<List<Host>> hostsCreatedList = (List<List<Host>>) load(HOSTSCREATED);
                    for(int i=0; i < hostsCreatedList.size(); i++)
                    {
                    	CloudSupportingServices.getInstance().triggerComputerCreatedEvents(hostsCreatedList.get(i), context);
                    }
                    // The structural-change broadcast follows the host events so listeners see the
                    // new computers.
                    ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE,context);
                    next();
                }
                else if (getStep() == PAGE_RESULTS)
                {
                    // Failures in these notifications are only logged, so the wizard still
                    // refreshes its opener and closes.
                    try
                    {
                        ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_CLOUD_THREAD, null, null, context);
                        ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                    }
                    catch (Exception ex)
                    {
                        log.error("Could not monitor cloud events ", ex);
                    }
                    // The wizard refreshes the opener's frame and menu, posts to the opener, and
                    // then closes itself.
                    onloadPostOpenerScreenFrame();
                    onloadRefreshOpenerMenu();
                    onloadPostOpener();
                    onloadClose();          
                }
            }
        }
        else
        {
            // On the first request the wizard starts at page 0 with a fresh GUID, which both
            // threads and ProgressPool use to find this wizard's progress and results.
            setStep(PAGE_SELECT_CONNECT_METHOD);
            try
            {
            	setGuid(new GUIDGenerator().toString());
            }
            catch (Exception ex)
            {
                throw new ModelException("Unable to generate GUID", ex);
            }
            Proxy managerCloudProxy = ProxyPeer.getManagerCloudProxy();
            // A cloud proxy whose protocol is not 0 blocks the wizard: the flag is kept and the
            // error is shown on the first page.
            if (managerCloudProxy != null && managerCloudProxy.getProtocol().intValue() != 0)
            {
                proxyConfigurationError = true;
                return tidy(rm.getString("error.cloudProvider.invalidProxyProtocol"));
            }
        }

        return tidy(null);
    }

    /**
     * Initializes the summary counts from the first cloud data entry that was retrieved.
     */
    private void initializeSummaryInformation(List<CloudData> cloudMetadataList)
    {
    	// A null list leaves the counts as they were posted. Only the first entry is read, which
    	// matches the single-entry list built by initializeCloudProviderDataList.
    	if (cloudMetadataList != null)
    	{
            partitionOrganizationCount = cloudMetadataList.get(0).getNumberOfVirtualOrganizations();
            partitionDatacenterCount = cloudMetadataList.get(0).getNumberOfVirtualDatacenters();
            partitionVirtualApplicationCount = cloudMetadataList.get(0).getNumberOfVirtualApplications();
            partitionRunningVirtualMachineCount = cloudMetadataList.get(0).getNumberOfVirtualMachineInstances();
    	}
    }

    /**
     * Initalizes one CloudProviderData object to insert into the List<>.
     */
    private CloudProviderData initializeCloudProviderData()
    {
        CloudProviderData cloudProviderData = new CloudProviderData();
        // The name is the provider's localized label, followed by " - " and the user id when the
        // id is non-empty.
        String name = CloudProvider.VCLOUD_PRIVATE_CLOUD.getUserLabel(locale);
        if (!cloudProviderUserId.isEmpty())
        {
            name += " - " + cloudProviderUserId;
        }
        cloudProviderData.setName(name);
        // Real-time sync is switched on for every account this wizard creates.
        cloudProviderData.setRealTimeSyncThreadFlag(Boolean.TRUE);
        cloudProviderData.setUserId(cloudProviderUserId);
        cloudProviderData.setUserPassword(cloudProviderUserPassword);
        cloudProviderData.setCloudProviderEndpoint(cloudProviderEndpoint);
        cloudProviderData.setCloudProviderType(CloudProvider.VCLOUD_PRIVATE_CLOUD);
        return cloudProviderData;
    }
    
    /**
     * Initalizes the List of CloudProviderData objects with the one CloudProviderData object.
     */
    private List<CloudProviderData> initializeCloudProviderDataList()
    {
        // Both threads loop over a list, but this wizard always hands them exactly one entry built
        // from the current fields.
        List<CloudProviderData> cloudProviderDataList = new ArrayList<CloudProviderData>();
        cloudProviderDataList.add(initializeCloudProviderData());
        return cloudProviderDataList;
    }
    
    /**
     * Sets the error message, if one is given, and then the buttons for the current step; callers
     * that change the step must do so before calling tidy, because it reads getStep().
     */
    private boolean tidy(String msg) throws ModelException
    {
        if (msg != null)
        {
            setMessage(ScreenBean.Severity.ERROR, msg);
        }

        if (getStep() == PAGE_SELECT_CONNECT_METHOD)
        {
            // The proxy error set on the first request gives the first page a different middle
            // button value from the normal state.
            if (proxyConfigurationError)
            {
                setButtonState(0, 0, 1);
            }
            else
            {
                setButtonState(0, 1, 1);
            }
        }
        else if (getStep() == PAGE_CONNECTION_PROGRESS) 
        {
            // On the connection page without a message, the buttons depend on whether a
            // certificate is waiting for acceptance (0, 1, 1) or the connection is still running
            // (1, 0, 1).
            if (msg == null)
            {
                if (vCloudCertificate == null)
                {
                    setButtonState(1, 0, 1);
                }
                else
                {
                    setButtonState(0, 1, 1);
                }
            }
            else
            {
                setButtonState(0, 1, 1);
            }
        }
        else if (getStep() == PAGE_PREVIEW_RESOURCES)
        {
            setButtonState(1, 3, 1);            
        }
        else if(getStep() == PAGE_IMPORT_PROGRESS)
        {

            // On the import page the buttons depend on importError: 1, 0, 1 when set, otherwise 0,
            // 0, 0.
            if (importError)
            {
                setButtonState(1, 0, 1);
            }
            else
            {
                setButtonState(0, 0, 0);
            }
        }
        else if (getStep() == PAGE_RESULTS)
        {
            // The results page only offers Close.
            setButtonStateClose();
        }
        return true;
    }

    public int getPartitionRunningVirtualMachineCount()
    {
        return partitionRunningVirtualMachineCount;
    }

    /**
     * The arguments are the localized provider label followed by the datacenter, virtual
     * application and running virtual machine counts; the organization count is not passed.
     */
    public String getPreviewBody() 
    {
        return rm.format("cloudProviderWizard.previewBodyVCloud", new Object[] { CloudProvider.VCLOUD_PRIVATE_CLOUD.getUserLabel(rm.getLocale()), partitionDatacenterCount, partitionVirtualApplicationCount, partitionRunningVirtualMachineCount });
    }

    public String getCustomNextOnclick()
    {
        return customNextOnclick;
    }

    /**
     * The width is resolved for the resource manager's locale.
     */
    public static int getWidth(ResourceManager rm)
    {
        return WIZARD_WIDTH_ADD_CLOUD.getWidth(rm.getLocale());
    }
    
    public static int getHeight()
    {
        return WIZARD_HEIGHT_ADD_CLOUD;
    }    
    
    public String getCloudProviderUserId() 
    {
        return cloudProviderUserId;
    }

    public String getCloudProviderUserPassword() 
    {
        return cloudProviderUserPassword;
    }
    
    public String getCloudProviderEndpoint() 
    {
        return cloudProviderEndpoint;
    }    
    
    public String getSuccessfullyAddedPartitionMessageText()
    {
        // Takes the same arguments, in the same order, as getPreviewBody.
        return rm.format("cloudProviderWizard.CloudPartitionAddedMessageVCloud", new Object[] { CloudProvider.VCLOUD_PRIVATE_CLOUD.getUserLabel(rm.getLocale()), partitionDatacenterCount, partitionVirtualApplicationCount, partitionRunningVirtualMachineCount });
    }
    
    public int getPartitionOrganizationCount()
    {
        return partitionOrganizationCount;
    }
    
    public int getPartitionDatacenterCount()
    {
        return partitionDatacenterCount;
    }
    
    public int getPartitionVirtualApplicationCount()
    {
        return partitionVirtualApplicationCount;
    }
    
    /**
     * Returns a Base64-encoded String version of the certificate, or an empty String if it cannot be encoded.
     */
    public String getvCloudCertificate()
    {
        try
        {
            // With no certificate, getEncoded on null throws, and the catch returns an empty
            // string.
            return new String(Base64.encodeBase64(vCloudCertificate.getEncoded()));
        }
        catch (Exception e)
        {
            return "";
        }
    }
    
    /**
     * Decodes the X509Certificate into human-readable form.
     */
    public CertificateDecoder getvCloudCertificateDecoder()
    {
        // The decoder is built from the current field, which is null unless a certificate is
        // waiting for acceptance.
        return new CertificateDecoder(vCloudCertificate, rm, context);
    }
    
    /**
     * Returns a boolean indicating if an error occurred during the import.
     */
    public boolean getImportError()
    {
        return importError;
    }

    /**
     * Returns the import error message (if there is one).
     */
    public String getImportErrorMessage()
    {
        return importErrorMessage;
    }      
    
    public void startConnectThread()
    {
        List<CloudProviderData> cloudProviderDataList = initializeCloudProviderDataList();
        ConnectThread thread = new ConnectThread(CloudProvider.VCLOUD_PRIVATE_CLOUD, cloudProviderDataList, getGuid(), rm, context);
        // The thread is a daemon so it does not keep the JVM running; the onload script starts the
        // page's progress monitor for this GUID.
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startConnectProgressMonitor();");
    }

    /**
     * Connects to each provider entry, collects the cloud metadata, and caches the error message,
     * any certificate the endpoint presented, and the metadata list for processRequest to load.
     */
    public static class ConnectThread extends WizardModelBean.WizardThread
    {        
        private CloudProvider selectedProvider = null;
        private List<CloudProviderData> cloudProviderDataList = null;
                
        public ConnectThread(CloudProvider selectedProvider, List<CloudProviderData> cloudProviderDataList, String guid, ResourceManager rm, UserContext context)
        {
            super(guid, rm, context);
            this.selectedProvider = selectedProvider;
            this.cloudProviderDataList = cloudProviderDataList;
        }

        @Override
        public void run()
        {
            Progress progress = null;
            String _errorMessage = null;
            X509Certificate _vCloudCertificate = null;
            CloudData _cloudMetadata = null;
            List <CloudData> _cloudMetadataList = new ArrayList<CloudData>();
            // The progress entry is looked up by GUID; if none is found, the thread still runs but
            // signals no completion.
            progress = ProgressPool.getInstance(guid);

            for(int i=0; i < cloudProviderDataList.size(); i++)
            {
                try
                {
                    // The call passes true here and false in ImportThread.
                    _cloudMetadata = cloudProviderDataList.get(i).retrieveCloudObjects(true, context);
                }
                catch (CloudSSLException ex)
                {
                    // The certificate arrives as the cause's message: the prefix "CERTIFICATE="
                    // followed by the Base64 form of the certificate bytes. No error message is
                    // set on this path when the certificate is present, so the metadata entry is
                    // marked with status 1. Otherwise the generic connection error is set.
                    String certificateString = (ex.getCause() == null) ? null : ex.getCause().getMessage();
                    if (certificateString == null || !certificateString.startsWith("CERTIFICATE="))
                    {
                        _errorMessage = rm.format("error.unableToEstablishCloudProviderConnection", new Object[] { selectedProvider.getUserLabel(rm.getLocale()) });
                    }
                    else
                    {
                        // Remove the prefix
                        certificateString = certificateString.substring("CERTIFICATE=".length());
                        // The certificate is rebuilt from the Base64 text and cached, which makes
                        // processRequest show it for acceptance instead of an error.
                        _vCloudCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
                    }
                }
                catch (Exception ex)
                {
                    // The exception's string form stands in when it has no message; the log line
                    // notes when a cloud proxy is configured.
                    String msgDetail = ex.getMessage();
                    String reason = (msgDetail == null) ? ex.toString() : msgDetail;
                    if (ProxyPeer.getManagerCloudProxyID() == null)
                    {
                        CommonBean.log.warn("Could not connect with cloud provider \"" + cloudProviderDataList.get(i).getName() + "\". Reason:" + reason, ex);
                    }
                    else
                    {
                        CommonBean.log.warn("Could not connect with cloud provider \"" + cloudProviderDataList.get(i).getName() + "\" (via proxy). Reason:" + reason, ex);
                    }

                    // The user-facing text depends on the exception type: client issue, service
                    // issue, or a generic connection failure.
                    if (ex instanceof CloudClientException)
                    {
                        _errorMessage = rm.format("error.unableToEstablishCloudProviderConnectionClientIssue", new Object[] { selectedProvider.getUserLabel(rm.getLocale()) });
                    }
                    else if (ex instanceof CloudServiceException)
                    {
                        _errorMessage = rm.format("error.unableToEstablishCloudProviderConnectionServiceIssue", new Object[] { selectedProvider.getUserLabel(rm.getLocale()) });
                    }
                    else
                    {
                        _errorMessage = rm.format("error.unableToEstablishCloudProviderConnection", new Object[] { selectedProvider.getUserLabel(rm.getLocale()) });            
                    }
                }
                finally
                {
                    // Create a pass-through object.
                    if (_cloudMetadata == null)
                    {
                        // A failed retrieval still yields an entry, so the metadata list has one
                        // item for each provider entry.
                        _cloudMetadata = new CloudData(null);
                    }
                    
                    // Carry the subscription ID over to the metadata.
                    if(cloudProviderDataList.get(i).getSubscriptionID() != null)
                    {
                    	_cloudMetadata.setId(cloudProviderDataList.get(i).getSubscriptionID());
                    }
                
                    // Status 2 with the message marks a failure and status 1 marks everything
                    // else; a presented certificate therefore ends as status 1, with the
                    // certificate cached and no message.
                    if (!StringUtils.isEmpty(_errorMessage))
                    {
                        _cloudMetadata.setStatus(2);
                        _cloudMetadata.setMessage(_errorMessage);
                    }
                    else
                    {
                        _cloudMetadata.setStatus(1);
                    }

                    _cloudMetadataList.add(_cloudMetadata);
                    // Results are cached after each entry, including a null error message, which
                    // processRequest reads as success.
                    cache(ERRORMESSAGE, _errorMessage);
                    cache(VCLOUDCERTIFICATE, _vCloudCertificate);
                    cache(CLOUDMETADATA, _cloudMetadataList);
                }
            }
            if (progress != null)
            {
                // Completion tells the progress page it can post NEXTORFINISH, which makes
                // processRequest load the cached results.
                progress.setComplete();
            }
        }        
    }
    
    public void startImportThread()
    {
        // The import uses a new data list built from the current fields, not the one the connect
        // thread used.
        List<CloudProviderData> cloudProviderDataList = initializeCloudProviderDataList();
        ImportThread thread = new ImportThread(cloudProviderDataList, getGuid(), rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startImportProgressMonitor();");
    }    
    
    /**
     * Retrieves each provider's objects again and, under the cloud synchronization lock, records
     * them in a transaction; it caches the metadata, the created hosts and any error message.
     */
    public static class ImportThread extends WizardModelBean.WizardThread
    {
        private List<CloudProviderData> cloudProviderDataList = null;
        
        public ImportThread(List<CloudProviderData> cloudProviderDataList, String guid, ResourceManager rm, UserContext context)
        {
            super(guid, rm, context);
            this.cloudProviderDataList = cloudProviderDataList;
        }

        @Override
        public void run()
        {
            Progress progress = null;
            String _errorMessage = null;
            
            try
            {
                progress = ProgressPool.getInstance(guid);

                // The whole import runs inside Locks.withLock on SYNCHRONIZING_CLOUD, so it cannot
                // overlap with other holders of that lock; exceptions from the body reach the
                // catches below.
                Locks.withLock(CloudSupportingServices.acquireLockContract(Locks.LockInstance.SYNCHRONIZING_CLOUD, null, context),
                context, "import cloud provider",
                () ->
                {
                    TNTransaction transaction = null;
                    CloudData _cloudMetadata = null;
                    List<CloudData> _cloudMetadataList = new ArrayList<CloudData>();
                    List<Host> _hostsCreated = null;
                    List<List<Host>> _hostsCreatedList= new ArrayList<List<Host>>();
                    
                    for(int i=0; i < cloudProviderDataList.size(); i++)
                    {
                        try
                        {
                            _cloudMetadata = cloudProviderDataList.get(i).retrieveCloudObjects(false, context);
                            // The transaction opens only after retrieval succeeds, so the
                            // discovery writes and their commit form one unit.
                            transaction = context.beginTransaction();
                            _hostsCreated = cloudProviderDataList.get(i).processInitialCloudDiscovery(rm, transaction, _cloudMetadata).getHostsCreated();
                            context.commit(transaction);
                        }
                        finally
                        {                
                            // On failure, an empty CloudData and an empty host list are added, so
                            // both lists keep one entry for each provider at the same index.
                            if (_cloudMetadata == null)
                            {
                                _cloudMetadata = new CloudData(null);
                            }

                            _cloudMetadataList.add(_cloudMetadata);
                            
                            if (_hostsCreated == null)
                            {
                                _hostsCreated = new ArrayList<Host>();
                            }
                            
                            _hostsCreatedList.add(_hostsCreated);
                            
                            // Both lists are cached after each entry, so processRequest sees
                            // whatever was collected even if a later step throws.
                            cache(CLOUDMETADATA, _cloudMetadataList);
                            cache(HOSTSCREATED, _hostsCreatedList);
                            
                            // The rollback runs whether or not the commit was reached.
                            context.rollback(transaction);
                        }                                
                    }
                });
            }
            catch (ValidationException ex)
            {
                // A validation failure shows its own localized message; any other exception is
                // logged and replaced by the platform's generic "unable to create" text.
                _errorMessage = ex.getMessage(locale);
            }
            catch (Exception ex)
            {
                CommonBean.log.error("Error unable to add cloud provider: ", ex);
                _errorMessage = PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale);
            }
            finally
            {
                // The error message is always cached, and it is null on success; processRequest
                // uses it to choose between the results page and the first page.
                cache(ERRORMESSAGE, _errorMessage);
                if (progress != null)
                {
                    progress.setComplete();
                }
            }
        }
    }
}
