/*
 * Serves the REST operations on cloud accounts: list, get, add, update, synchronize, test
 * connection and delete. Each public entry point first resolves a UserContext from the caller's
 * session id through AuthenticateHelper, then hands the work to the shared CloudService or, for
 * Amazon adds, to AmazonUtilities. Request and response objects use CloudAccountElement, while the
 * service layer uses CloudProviderData; two private mappers convert between them, and
 * applyOptionalDefaultValues fills in Azure Resource Manager endpoints on add. Most failures from
 * the service layer are logged and rethrown as BadRequestException. Listing merges two sources:
 * accounts known to CloudService and synchronizable native AWS host groups read straight from the
 * database.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.general.ExceptionAdapter;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.CloudProviderDeleteCommand;
import com.dranotix.manager.core.db.AmazonAccount;
import com.dranotix.manager.core.db.AmazonAccountPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.ForbiddenException;
import com.pelsavio.ds.platform.rest.NotFoundException;
import com.pelsavio.ds.platform.rest.api.ICloudAccountAPI;
import com.pelsavio.ds.platform.rest.object.cloud.CloudAccount;
import com.pelsavio.ds.platform.rest.object.cloud.CloudAccountElement;
import com.pelsavio.ds.platform.rest.object.cloud.CreateCloudAccountRequest;
import com.pelsavio.ds.platform.rest.object.cloud.CreateCloudAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.DeleteCloudAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.ListCloudAccountsResponse;
import com.pelsavio.ds.platform.rest.object.cloud.SynchronizeCloudAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.TestCloudAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.UpdateCloudAccountRequest;
import com.pelsavio.ds.platform.rest.object.cloud.UpdateCloudAccountResponse;
import com.pelsavio.manager.core.cloud.CloudProviderData;
import com.pelsavio.manager.core.cloud.CloudSupportingServices;
import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;
import com.pelsavio.manager.core.cloud.amazon.AwsCredentialData;
import com.pelsavio.manager.core.cloud.api.impl.AzureUtilities;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;
import com.pelsavio.manager.core.cloud.service.CloudService;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless apart from the service reference, so one instance can serve concurrent requests as
 * long as CloudService allows it.
 */
public class CloudAccountAPI  implements ICloudAccountAPI {
    private static final Log log = LogFactory.getLog(CloudAccountAPI.class);

    /**
     * Taken from CloudService.getInstance() when the object is built; every method in this class
     * goes through this one reference.
     */
    private CloudService cloudServiceReference = CloudService.getInstance();

    /**
     * Retrieve a list of cloud accounts
     */
    @Override
    public ListCloudAccountsResponse listCloudAccounts(final String sessionId)
            throws Exception {

        List<CloudProviderData> cloudProviders;
        List<CloudAccountElement> cloudAccountElements;
        List<CloudAccount> cloudAccounts;

        if (log.isDebugEnabled()) {
            log.debug("Entering getCloudAccounts(String)");
        }

        try {
            // The session id is the only credential; an invalid session fails here, outside the
            // CloudException handler, so its exception reaches the caller unchanged.
            UserContext context = AuthenticateHelper.getUserContext(sessionId, AllowType.ANY, true);

            // Listing and adding are the only operations in this class that check the MANAGE_CLOUD
            // right themselves. An AuthorizationException thrown here is not caught below and
            // propagates as is.
            if (!Security.can(context, Rights.Right.MANAGE_CLOUD)) {
                throw new AuthorizationException();
            }
            // Called with a null id, whereas getCloudAccount passes a specific one. Every provider
            // returned becomes one entry in the list.
            cloudProviders = cloudServiceReference.getCloudAccountFromDatabase(context, null);

            cloudAccountElements = mapCloudProviderData(context, cloudProviders);

            cloudAccounts = new ArrayList<>();

            // Only the type, last sync time, id and name are copied into the summary objects;
            // region, endpoints and credentials from the element are left out of the list
            // response.
            for (final CloudAccountElement cloudAccountElement : cloudAccountElements) {
                final CloudAccount newAccount =
                        new CloudAccount()
                                .withCloudType(cloudAccountElement.getCloudType())
                                .withLastTimeSynchronized(cloudAccountElement.getLastTimeSynchronized())
                                .withId(cloudAccountElement.getCloudAccountId())
                                .withName(cloudAccountElement.getName());
                cloudAccounts.add(newAccount);
            }

            // Try-with-resources closes the connection even if a lookup below throws.
            try (TNConnection connection = context.beginConnection()) {
                // Pick up AWS native accounts.
                Criteria criteria = new Criteria();
                // Only host groups flagged as synchronizable Amazon accounts are picked up; other
                // host groups are skipped.
                criteria.where("AmazonAccountSynchronizable", true);
                List<HostGroup> amazonAccountGroups = HostGroupPeer.doSelect(criteria, connection);
                for (final HostGroup amazonAccount : amazonAccountGroups) {
                    // Each matching group costs one primary-key lookup on the same connection: the
                    // sync time comes from the Amazon account record, the name from the host
                    // group.
                    AmazonAccount currentAccount = AmazonAccountPeer.retrieveByPK(
                            amazonAccount.getAmazonAccountID(),
                            connection
                    );

                    CloudAccount newAccount =
                            new CloudAccount()
                                    .withCloudType("AMAZON ACCOUNT")
                                    .withLastTimeSynchronized(currentAccount.getLastSyncTime())
                                    .withName(amazonAccount.getName())
                                    .withId(amazonAccount.getAmazonAccountID());
                    cloudAccounts.add(newAccount);
                }
            }
        } catch (CloudException cloudEx) {
            log.error("Exception during REST call", cloudEx);
            // Only CloudException is turned into a 400 response, using the localized message; any
            // other exception leaves this method unwrapped.
            throw new BadRequestException(cloudEx.getLocalizedMessage());
        }

        return new ListCloudAccountsResponse().withCloudAccounts(cloudAccounts);
    }

    /**
     * Retrieve information about a specific cloud account
     */
    @Override
    public CloudAccountElement getCloudAccount(final Integer cloudAccountId, final String sID)
            throws Exception {

        List<CloudProviderData> cloudProviders;

        List<CloudAccountElement> cloudAccounts;

        if (log.isDebugEnabled()) {
            log.debug("Entering getCloudAccounts(Integer, String)");
        }

        // Authentication happens before the try block, so a bad session is never reported as a bad
        // request.
        UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);

        try {
            if (cloudAccountId == null) {
                // A missing id is rejected before any service call, with an error built from the
                // caller's context.
                throw BadRequestException.createRestAPIInvalidArgumentsException(context);
            }
            cloudProviders = cloudServiceReference.getCloudAccountFromDatabase(context, cloudAccountId);

            cloudAccounts = mapCloudProviderData(context, cloudProviders);

            if (cloudAccounts == null || cloudAccounts.isEmpty()) {
                // An empty list means the service found no account with this id, which is reported
                // as not found instead of returning an empty body.
                throw new NotFoundException("Cloud Account not found");
            }
        } catch (CloudException cloudEx) {
            log.error("Exception during REST call", cloudEx);
            throw new BadRequestException(cloudEx.getLocalizedMessage());
        }

        // Only the first mapped element is returned; if the service ever returned more than one,
        // the rest are ignored.
        return cloudAccounts.get(0);
    }

    /**
     * Add a cloud account
     */
    @Override
    public CreateCloudAccountResponse addCloudAccount(final CreateCloudAccountRequest cloudAccountRequest)
            throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("Entering addCloudAccount(CreateCloudAccountRequest)");
        }

        // Request, element and cloud type must all be present. These checks run before
        // authentication, so a malformed request gets a 400 without its session ever being
        // checked.
        if (cloudAccountRequest != null && cloudAccountRequest.getCloudAccountElement() != null
                && cloudAccountRequest.getCloudAccountElement().getCloudType() != null) {

            UserContext context = AuthenticateHelper.getUserContext(cloudAccountRequest.getSessionId(), AllowType.ANY, true);

            if (!Security.can(context, Rights.Right.MANAGE_CLOUD)) {
                throw new AuthorizationException();
            }
            // The private overload below does the work once the caller is known to hold
            // MANAGE_CLOUD.
            return addCloudAccount(cloudAccountRequest, context);
        } else {
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }
    }

    private CreateCloudAccountResponse addCloudAccount(final CreateCloudAccountRequest cloudAccountRequest, UserContext context) throws Exception {

        try {
            CreateCloudAccountResponse response = new CreateCloudAccountResponse();

            // The type match ignores case, so "amazon" and "AMAZON" both take the native AWS path.
            // No other type reaches AmazonUtilities.
            if (cloudAccountRequest.getCloudAccountElement().getCloudType()
                    .equalsIgnoreCase(CloudProvider.AMAZON.name())) {
            	// Amazon accounts are added as native AWS accounts using access key credentials.
            	AwsCredentialData credentialData = new AwsCredentialData();
            	credentialData.setAccessKey(cloudAccountRequest.getCloudAccountElement().getAccessKey());
            	credentialData.setSecretKey(cloudAccountRequest.getCloudAccountElement().getSecretKey());
            	credentialData.setType(AwsCredentialData.AwsCredentialType.ACCESS_KEY);
            	// The request's cloud region is not used directly: it is passed through
            	// CloudSupportingServices to get the availability zone that becomes the credential
            	// region.
            	credentialData.setRegion(CloudSupportingServices.getInstance().getAmazonAvailabilityZoneFromPartitionCode(cloudAccountRequest.getCloudAccountElement().getCloudRegion()));
            	
            	AmazonUtilities.AddAwsResult addAwsResult = AmazonUtilities.addAwsAccount(credentialData, null, false, context);
                // The response id is the internal id from the AWS add result, not an id from
                // CloudService.
                response.setCloudAccountId(addAwsResult.getInternalId());
            } else {
                // Every non-Amazon type follows this route: map the element, validate and default
                // the Azure ARM endpoints, then store. Defaults must be applied before the add so
                // the stored account has both endpoints.
                CloudProviderData cloudProviderData = mapCloudAccountElementToProviderData(cloudAccountRequest.getCloudAccountElement());

                applyOptionalDefaultValues(cloudProviderData, context);

                cloudServiceReference.addCloudAccount(cloudProviderData, true, context);

                // The id is read from the same object that was passed to the service, after the
                // add call returns.
                response.setCloudAccountId(cloudProviderData.getCloudAccountId());
            }
            return response;
        } catch (Exception ex) {
            log.error("Exception during REST call", ex);
            // Every failure, including mapping and endpoint validation errors, becomes a 400 built
            // from getMessage(), not the localized message used by the list and get operations.
            throw new BadRequestException(ex.getMessage());
        }
    }

    /**
     * Modify a cloud account
     */
    @Override
    public UpdateCloudAccountResponse updateCloudAccount(final Integer cloudAccountId,
                                                         final UpdateCloudAccountRequest updateCloudAccountRequest)
            throws Exception {

        UpdateCloudAccountResponse response;

        if (updateCloudAccountRequest == null) {
            // A null request is rejected before authentication because the session id lives inside
            // the request.
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }

        UserContext context = AuthenticateHelper.getUserContext(updateCloudAccountRequest.getSessionId(), AllowType.ANY, true);

        // The three-argument overload does the work and can also be called directly by code that
        // already holds a UserContext. No MANAGE_CLOUD check is made on either path.
        response = updateCloudAccount(cloudAccountId,
                        updateCloudAccountRequest,
                        context);

        return response;
    }

    /**
     * Modify a cloud account
     */
    public UpdateCloudAccountResponse updateCloudAccount(final Integer cloudAccountId,
                                                         final UpdateCloudAccountRequest updateCloudAccountRequest,
                                                         final UserContext context)
            throws Exception {


        if (log.isDebugEnabled()) {
            log.debug("Entering updateCloudAccount(Integer, UpdateCloudAccountRequest)");
        }

        // The element is required. Unlike add, there is no cloud type check, so a blank type
        // leaves the provider type unset on the update.
        if (updateCloudAccountRequest != null && updateCloudAccountRequest.getCloudAccountElement() != null
                ) {
            try {
                CloudProviderData cloudProviderData = mapCloudAccountElementToProviderData(updateCloudAccountRequest
                        .getCloudAccountElement());

                // The id comes only from the path parameter. The mapper never sets an id, so
                // without this line the service would receive none.
                cloudProviderData.setCloudAccountId(cloudAccountId);

                // applyOptionalDefaultValues is not called on update, so Azure ARM endpoints are
                // neither validated nor defaulted on this path.
                cloudServiceReference.updateCloudAccount(cloudProviderData, context);

                UpdateCloudAccountResponse response = new UpdateCloudAccountResponse();

                return response;
            } catch (Exception ex) {
                log.error("Exception during REST call", ex);
                throw new BadRequestException(ex.getMessage());
            }
        } else {
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }


    }

    /**
     * Synchronize cloud connections with the cloud manager
     */
    @Override
    public SynchronizeCloudAccountResponse synchronizeCloudAccount(final Integer cloudAccountId, final String sID)
            throws Exception {

        Date endTime;

        Date startTime;

        if (log.isDebugEnabled()) {
            log.debug("Entering synchronizeCloudAccount(Integer, String)");
        }

        UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);

        try {
            // The two timestamps bracket only the service call, so the response reports how long
            // the synchronization itself took. If the call throws, no times are returned.
            startTime = new Date();
            cloudServiceReference.synchronizeCloudAccount(cloudAccountId, context);
            endTime = new Date();
        } catch (Exception ex) {
            log.error("Exception during REST call", ex);
            throw new BadRequestException(ex.getMessage());
        }

        SynchronizeCloudAccountResponse response = new SynchronizeCloudAccountResponse();

        response.setStartTime(startTime);
        response.setEndTime(endTime);

        return response;
    }

    /**
     * Test connection to cloud account
     */
    @Override
    public TestCloudAccountResponse testCloudAccountConnection(final Integer cloudAccountId, final String sID)
            throws Exception {


        if (log.isDebugEnabled()) {
            log.debug("Entering testCloudAccountConnection(Integer, String)");
        }

        UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);

        try {
            // Success is signalled only by the absence of an exception; the response object
            // carries no result fields.
            cloudServiceReference.testCloudAccountConnection(cloudAccountId, context);
        } catch (Exception ex) {
            log.error("Exception during REST call", ex);
            throw new BadRequestException(ex.getMessage());
        }

        TestCloudAccountResponse response = new TestCloudAccountResponse();

        return response;
    }

    /**
     * Remove a cloud account
     */
    @Override
    public DeleteCloudAccountResponse deleteCloudAccount(final Integer cloudAccountId, final String sID)
            throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("Entering deleteCloudAccount(Integer, String)");
        }

        UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);

        TNConnection readOnlyConnnection = null;

        Integer cloudAccountGroupId = null;

        try {
            // A separate read-only connection is used for the lookup alone.
            readOnlyConnnection = context.beginConnection();
            readOnlyConnnection.setReadOnly(true);
            Cloud cloud = CloudPeer.retrieveByPK(cloudAccountId, readOnlyConnnection);
            // The connection is closed right after the lookup, so the delete command below runs
            // without holding it.
            context.close(readOnlyConnnection);
            cloudAccountGroupId = cloud.getHostGroupID();
            // The delete command works on the cloud's host group id, not on the cloud id the
            // caller supplied.
            CloudProviderDeleteCommand deleteCommand = new CloudProviderDeleteCommand(cloudAccountGroupId, context);
            deleteCommand.execute();
        } catch (AuthorizationException ae) {
            // A permission failure from the delete command becomes a 403, which is the only
            // Forbidden mapping in this class.
            throw ForbiddenException.createNotPermittedException(context);
        } catch (Exception e) {
            log.error("Unable to remove cloud: ", e);
            // Unlike the other operations, other failures here are logged and rethrown unchanged
            // instead of being wrapped as a bad request.
            throw e;
        } finally {
            if (readOnlyConnnection != null) {
                // The connection is closed a second time only when isConnectionClear reports
                // false, which covers failures that happen before the explicit close above.
                if (!readOnlyConnnection.isConnectionClear()) {
                    context.close(readOnlyConnnection);
                }
            }
        }

        DeleteCloudAccountResponse response = new DeleteCloudAccountResponse();

        return response;
    }
    
    
    /**
     * Converts service data into REST elements. It returns an empty list, never null, when the
     * input is null or empty.
     */
    private List<CloudAccountElement> mapCloudProviderData(UserContext context,
                                                           List<CloudProviderData> cloudProviders) {
    	if (log.isDebugEnabled()) {
    		log.debug("Entering mapCloudProviderData(UserContext, List<CloudProviderData>)");
    	}
        final List<CloudAccountElement> cloudAccounts = new ArrayList<>();
        CloudAccountElement cloudAccountElement;

        if (cloudProviders != null && !cloudProviders.isEmpty()) {
            for (final CloudProviderData currentProvider : cloudProviders) {
                cloudAccountElement = new CloudAccountElement();

                cloudAccountElement.setCloudAccountId(currentProvider.getCloudAccountId());

                cloudAccountElement.setName(currentProvider.getName());

                cloudAccountElement.setDescription(currentProvider.getDescription());

                // Name, description, real-time sync flag and last sync time are copied for every
                // provider; type-specific fields follow.
                cloudAccountElement.setRealTimeSynchronization(currentProvider.getRealTimeSyncThreadFlag());
                
                cloudAccountElement.setLastTimeSynchronized(currentProvider.getLastTimeSync());

            	// Only AMAZON, VCLOUD_PRIVATE_CLOUD, AZURE and AZURE_ARM get a cloud type and
            	// their extra fields. A provider of any other type is still added, but with its
            	// cloud type left unset.
            	if (currentProvider.getCloudProviderType() == CloudProvider.AMAZON) {
                    // The type string is upper-cased with the caller's locale.
                    // mapCloudAccountElementToProviderData later resolves it with
                    // CloudProvider.valueOf, so it only round-trips if it matches a constant name.
                    cloudAccountElement.setCloudType(CloudProvider.AMAZON.toString()
                            .toUpperCase(context.getLocale()));
                    
                    cloudAccountElement.setCloudRegion(currentProvider.getRegion());
            	} else if (currentProvider.getCloudProviderType() == CloudProvider.VCLOUD_PRIVATE_CLOUD) {
                    cloudAccountElement.setCloudType(CloudProvider.VCLOUD_PRIVATE_CLOUD.toString()
                            .toUpperCase(context.getLocale()));
                    
                    cloudAccountElement.setUserId(currentProvider.getUserId());

                    cloudAccountElement.setEndpoint(currentProvider.getCloudProviderEndpoint());
                } else if (currentProvider.getCloudProviderType() == CloudProvider.AZURE) {
                    cloudAccountElement.setCloudType(CloudProvider.AZURE.toString()
                            .toUpperCase(context.getLocale()));
                    
                    cloudAccountElement.setSubscriptionId(currentProvider.getSubscriptionID());                
                } else if (currentProvider.getCloudProviderType() == CloudProvider.AZURE_ARM) {
                    cloudAccountElement.setCloudType(CloudProvider.AZURE_ARM.toString()
                            .toUpperCase(context.getLocale()));

                    cloudAccountElement.setSubscriptionId(currentProvider.getSubscriptionID());                
                    cloudAccountElement.setAzureAdTenantId(currentProvider.getAzureAdTenantID());
                    cloudAccountElement.setAzureAdApplicationId(currentProvider.getAzureAdApplicationID());
                    cloudAccountElement.setAzureAdApplicationName(currentProvider.getAzureAdApplicationName());
                    cloudAccountElement.setAzureAdLoginEndPoint(currentProvider.getAzureAdLoginEndPoint());
                    cloudAccountElement.setAzureEntryPoint(currentProvider.getAzureEntryPoint());           
                }

                cloudAccounts.add(cloudAccountElement);
            }
        }

        return cloudAccounts;
    }

    /**
     * Create a new CloudProviderData object.
     */
    protected CloudProviderData createCloudProviderData() {
        // A protected, overridable factory, so a subclass can supply its own CloudProviderData for
        // every mapped request.
        return new CloudProviderData();
    }

    /**
     * For Azure Resource Manager accounts, validates the supplied endpoints and fills in blank
     * entry point and AD login endpoint with defaults derived from the current location.
     */
    protected static CloudProviderData applyOptionalDefaultValues(CloudProviderData cloudProviderData, UserContext context) throws CloudException {
        // Messages for the errors below come from the core resource bundle in the caller's locale.
        ResourceManager rm = ManagerGlobals.getCoreRM(context.getLocale());

        // For Azure Resource Manager Auth Api
        if (CloudProvider.AZURE_ARM.equals(cloudProviderData.getCloudProviderType())) {
            // Each endpoint, supplied or not, must pass AzureUtilities.isEndPointAllowed before
            // the pairing rule is checked.
            if (!AzureUtilities.isEndPointAllowed(cloudProviderData.getAzureAdLoginEndPoint())) {
                throw new CloudException(rm.getString("error.cloudProvider.azureEndpointNotValid"));
            }

            if (!AzureUtilities.isEndPointAllowed(cloudProviderData.getAzureEntryPoint())) {
                throw new CloudException(rm.getString("error.cloudProvider.azureEndpointNotValid"));
            }

            // Exclusive or: the two endpoints must be both supplied or both blank. Example: login
            // endpoint set and entry point blank gives true ^ false = true, so the request fails.
            // Set plus set, or blank plus blank, gives false and passes.
            if (StringUtils.isNotBlank(cloudProviderData.getAzureAdLoginEndPoint()) ^ StringUtils.isNotBlank(cloudProviderData.getAzureEntryPoint())) {
                throw new CloudException(rm.getString("error.cloudProvider.azureEndpointAllOrNothing"));
            }

            // Time the metadata lookup of the current location.
            StopWatch stopwatch = new StopWatch();
            stopwatch.start();

            // The metadata lookup runs on every ARM add, even when both endpoints were supplied
            // and its results end up unused.
            final String location = AzureUtilities.getLocationNameFromMetadata();
            String azureEntryPointByLocation = AzureUtilities.getAzureApiEntryPoint(location);
            String azureAdLoginEndPointPointByLocation = AzureUtilities.getAzureAdLoginEndPoint(location);

            stopwatch.stop();
            log.info("Azure getLocationNameFromMetadata() took (ms): " + stopwatch.getTime());

            // defaultIfBlank keeps a supplied value. Because of the all-or-nothing rule, either
            // both endpoints are kept or both are replaced by the location-based ones.
            cloudProviderData.setAzureEntryPoint(StringUtils.defaultIfBlank(cloudProviderData.getAzureEntryPoint(),
                    azureEntryPointByLocation));
            cloudProviderData.setAzureAdLoginEndPoint(StringUtils.defaultIfBlank(cloudProviderData.getAzureAdLoginEndPoint(),
                    azureAdLoginEndPointPointByLocation));
        }

        // The same object that came in is returned, now modified.
        return cloudProviderData;
    }

    private CloudProviderData mapCloudAccountElementToProviderData(final CloudAccountElement cloudAccountElement)
            throws CloudException {

        if (log.isDebugEnabled()) {
            log.debug("Entering mapCloudAccountElementToProviderData(CloudAccountElement)");
        }

        // Built through the overridable factory. The account id is never set here; callers set it
        // when needed.
        CloudProviderData cloudProviderData = createCloudProviderData();

        cloudProviderData.setName(cloudAccountElement.getName());

        cloudProviderData.setDescription(cloudAccountElement.getDescription());

        try {

            // A blank type leaves the provider type unset. A type matching no constant makes
            // valueOf throw IllegalArgumentException, which the generic catch below turns into
            // "Invalid Argument".
            if (!StringUtils.isBlank(cloudAccountElement.getCloudType())) {
                cloudProviderData.setCloudProviderType(CloudProvider.valueOf(cloudAccountElement.getCloudType()
                        .toUpperCase()));
            }

            if (cloudAccountElement.getCloudRegion() != null) {
                cloudProviderData.setRegion(cloudAccountElement.getCloudRegion());
            } else {
                // A missing region is stored as an empty string, never null.
                cloudProviderData.setRegion("");
            }

            // The certificate arrives as Base64 text; decoding happens in both branches below.
            if (cloudAccountElement.getAzureCertificate() != null) {

                /* With a password given, decrypt the private key and store it re-encoded with the certificate */
                if (cloudAccountElement.getAzureCertPassword() != null) {
                    byte[] bytes = DatatypeConverter.parseBase64Binary(cloudAccountElement.getAzureCertificate());
                    // The decoded bytes are read as PEM text using the platform default charset.
                    String uploadedPem = new String(bytes);

                    X509Certificate cert = KeyUtilities.certFromPEM(uploadedPem);
                    PrivateKey pk = KeyUtilities.privateKeyFromPEM( uploadedPem, cloudAccountElement.getAzureCertPassword());
                    // Certificate and encrypted private key are both read from the same uploaded
                    // PEM. The key is decrypted with the password and written back out together
                    // with the certificate, so the stored PEM holds a decrypted key.
                    String pem = KeyUtilities.writeKeyCertToPEM(pk, cert);
                    cloudProviderData.setAzureCertificate(pem.getBytes());
                } else {
                    cloudProviderData
                        .setAzureCertificate(DatatypeConverter.parseBase64Binary(cloudAccountElement.getAzureCertificate()));
                }
            }

        } catch (ExceptionAdapter e) {
            // ExceptionAdapter, thrown by the key utilities, gets a PEM-specific message. Any
            // other failure in this block, such as bad Base64 or an unknown cloud type, falls to
            // the generic "Invalid Argument" message below.
            throw new CloudException("Invalid PEM-encoded x.509 certificate. The PEM file should include a private key and public key, private key should follow pkcs#8 format, and should match typing password.");
        } catch (Exception ex) {
            throw new CloudException("Invalid Argument");
        }

        cloudProviderData.setCloudProviderEndpoint(cloudAccountElement.getEndpoint());

        cloudProviderData.setAccessKey(cloudAccountElement.getAccessKey());

        cloudProviderData.setSecretKey(cloudAccountElement.getSecretKey());

        cloudProviderData.setUserId(cloudAccountElement.getUserId());

        cloudProviderData.setUserPassword(cloudAccountElement.getUserPassword());

        // The real-time sync flag is copied only when supplied, so a null leaves whatever value
        // the new CloudProviderData starts with.
        if (cloudAccountElement.isRealTimeSynchronization() != null) {
            cloudProviderData.setRealTimeSyncThreadFlag(cloudAccountElement.isRealTimeSynchronization());
        }

        // The remaining fields are copied as is, without checking the cloud type, so Azure fields
        // sent with a non-Azure type still reach the service.
        cloudProviderData.setSubscriptionID(cloudAccountElement.getSubscriptionId());

        cloudProviderData.setAzureAdTenantID(cloudAccountElement.getAzureAdTenantId());

        cloudProviderData.setAzureAdApplicationID(cloudAccountElement.getAzureAdApplicationId());

        cloudProviderData.setAzureAdApplicationPassword(cloudAccountElement.getAzureAdApplicationPassword());

        cloudProviderData.setAzureEntryPoint(cloudAccountElement.getAzureEntryPoint());

        cloudProviderData.setAzureAdLoginEndPoint(cloudAccountElement.getAzureAdLoginEndPoint());

        cloudProviderData.setSubscriptionName(cloudAccountElement.getSubscriptionName());
        cloudProviderData.setAzureAdTenantName(cloudAccountElement.getAzureAdTenantName());
        cloudProviderData.setAzureAdApplicationName(cloudAccountElement.getAzureAdApplicationName());

        return cloudProviderData;
    }
}
