/*
 * Loads a host group and its linked cloud record, decrypts the stored credentials that match the
 * cloud's provider type, and exposes them to the properties page through getters. Every request
 * first reloads this state from the database. On a postback, posted form values then overwrite the
 * fields, are validated, and drive one of four commands: SAVE, SYNCHRONIZE_NOW, MIGRATE_TO_ARM or
 * TEST_CLOUD_PROVIDER_CONNECTION. SAVE writes the host group and cloud in one transaction and, for
 * most provider types, re-encrypts credentials only when they differ from the stored ones. The
 * masked getters return DUMMY_PASSWORD, and a posted secret equal to that mask keeps the current
 * value.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.cloud.CloudProviderData;
import com.pelsavio.manager.core.cloud.CloudStatus;
import com.pelsavio.manager.core.cloud.CloudSupportingServices;
import com.pelsavio.manager.core.cloud.CloudSync;
import com.pelsavio.manager.core.cloud.api.impl.AzureUtilities;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;
import com.pelsavio.manager.core.cloud.service.CloudService;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Client-side representation of the cloud provider properties page
 */
public class CloudProviderPropertiesBean extends ScreenBean {
	
	//could be a reference to a virtual data center or a public data center
	private Integer cloudID = 0;
	
	/**
	 * Key of the page: it is read from the request on every call, and the cloud is reached only
	 * through this host group's cloud ID.
	 */
	private Integer hostGroupID = 0;
	private String cloudPartitionName = "";
	private String cloudProviderName = "";
	private String name = "";
	private String description = "";
	private String accessKey = "";
	private String secretKey = "";
	private String cloudProviderEndpoint = "";
	private String cloudProviderUserId = "";
	private String cloudProviderUserPassword = "";
	/**
	 * Loaded from the cloud's create-synchronize-thread setting and written back on every SAVE,
	 * whatever the provider.
	 */
	private boolean realTimeSyncTaskFlag = true;
    /**
     * Null until processRequest runs; it selects which credential fields are loaded, validated,
     * saved and tested, and it gates enableMigrationFunction.
     */
    private CloudProvider cloudProviderType = null;
	private CloudSync refToCloudSync = CloudSync.getInstance();
	/**
	 * Used for SYNCHRONIZE_NOW and for connection tests of every provider except AZURE_ARM; both
	 * calls pass only cloudID, so they work from stored settings.
	 */
	private CloudService refToCloudService = CloudService.getInstance();
	/**
	 * Used here only to compute the partition label from the cloud's region.
	 */
	private CloudSupportingServices refToCloudSupporting = CloudSupportingServices.getInstance();
	// dialog width and height
	public static final int DIALOG_DEFAULT_WIDTH = 460;
	public static final int DIALOG_DEFAULT_HEIGHT = 570;
	// Used for connectors properties dialog
	public static final int CONNECTOR_PROPERTY_WIDTH = 700;
	// Migration button default width
	private static final WidthKey BUTTON_WIDTH_MIGRATION =
			new WidthKey(CoreNamespace.CNS, "dimensions.button.azureConnectorProperties.migration.width", 320);
		
	public static final String DUMMY_PASSWORD = "********";
	// Azure values
	private String subscriptionID = "";
	/**
	 * Only set and read through its accessors; SAVE stores an uploaded certificate directly on the
	 * cloud record, not in this field.
	 */
	private byte[] azureCertificate = null;
	private String certificatePassword = ""; // user input for the private key password
	// ARM values
	private String azureAdID = "";
	private String subscriptionIDArm = "";
	private String applicationName = "";
	private String applicationID = "";
	private String applicationPassword = "";
	/**
	 * azureEntryPoint and azureAdLoginEndPoint are loaded for AZURE_ARM but never read from the
	 * form; they are only passed into the ARM connection test.
	 */
	private String azureEntryPoint = "";
	private String azureAdLoginEndPoint = "";

	@Override
	public boolean processRequest() throws ModelException {

		hostGroupID = getParameterAsInteger("hostGroupID");
		TNConnection con = null;
		/* Load the info for the specified data center */
		try {	
			// Read-only connection for the load phase; the finally block closes it whether loading
			// succeeds or fails.
			con = context.beginConnection();

			HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, con);
			cloudID = hostGroup.getCloudID();
			Cloud cloud = CloudPeer.retrieveByPK(cloudID, con);
			// Maps the stored cloud type code to the provider enum that the rest of the method
			// branches on.
			cloudProviderType = CloudProvider.forProviderCode(cloud.getCloudType());
			cloudProviderName = cloudProviderType.getUserLabel(rm.getLocale());
            // Amazon specific
			cloudPartitionName = refToCloudSupporting.getAmazonPartitionLabel(rm, cloud.getRegion());
			realTimeSyncTaskFlag = cloud.getCreateSynchronizeThread();
			cloudProviderEndpoint = cloud.getCloudEndpoint();
			if (cloudProviderType == CloudProvider.AMAZON) {
				try {
					// Both keys are decrypted with the manager private key; on failure the error
					// is logged and the fields keep their prior values, empty on a first load, so
					// the page still renders.
					accessKey = Crypt.decrypt(cloud.getAccessKey(), ManagerGlobals.getPrivateKey(con));
					secretKey = Crypt.decrypt(cloud.getSecretKey(), ManagerGlobals.getPrivateKey(con));
				} catch (Exception e) {
					log.error("Unable to decrypt credentials: ", e);
				}
				
			}
			else if (cloudProviderType == CloudProvider.AZURE) {
				// Legacy AZURE loads only the subscription; the stored certificate is not
				// decrypted for display, and the migration suggestion is shown on every request,
				// postbacks included.
				subscriptionID = cloud.getSubscriptionid();
				setMessage(Severity.INFO, rm.format(
				        "cloudProviderProperties.CloudMigratedSuggestion", new Object[] { rm.getString("all.buttons.migrateToArm") }));
			} else if (cloudProviderType == CloudProvider.AZURE_ARM) {
				azureAdID = cloud.getAzureAdTenantID();
				subscriptionIDArm = cloud.getSubscriptionid();

				applicationName = cloud.getAzureAdApplicationName();
				applicationID = cloud.getAzureAdApplicationID();
				// Unlike the other branches this decryption has no inner try, so a failure reaches
				// the outer catch and the whole load fails with a ModelException.
				applicationPassword = Crypt.decrypt(cloud.getAzureAdApplicationPassword(), ManagerGlobals.getPrivateKey(con));
				
				azureEntryPoint = cloud.getAzureEntryPoint();
				azureAdLoginEndPoint = cloud.getAzureAdLoginEndPoint();
				
		        // React to special status codes
		        Integer applicationStatus = cloud.getStatus();
		        // The constant's code is compared with equals, so a null status matches no branch;
		        // at most one warning is shown, the first matching one.
		        if (CloudStatus.AZURE_APP_SECRET_EXPIRED.getStatusCode().equals(applicationStatus)) {
		          setMessage(Severity.WARNING, 
		              rm.getString("cloudProviderProperties.azure.status.appSecretExpired"));
		        } else if (CloudStatus.AZURE_APP_SECRET_INVALID.getStatusCode().equals(applicationStatus)) {
		          setMessage(Severity.WARNING,
		              rm.getString("cloudProviderProperties.azure.status.appSecretInvalid"));
		        } else if (CloudStatus.AZURE_APP_NOT_FOUND.getStatusCode().equals(applicationStatus)) {
		          setMessage(Severity.WARNING, 
		              rm.getString("cloudProviderProperties.azure.status.appNotFound"));

		        } else if (CloudStatus.AZURE_APP_NO_READ_PERMISSION.getStatusCode().equals(applicationStatus)) {
		          setMessage(Severity.WARNING, 
		              rm.getString("cloudProviderProperties.azure.status.appHasNoReadPermission"));
		        } else if (CloudStatus.AZURE_SUBSCRIPTION_NOT_FOUND.getStatusCode().equals(applicationStatus)) {
		          setMessage(Severity.WARNING, 
		              rm.getString("cloudProviderProperties.azure.status.subscriptionNotFound"));

		       } 
		        
			}
			else {			
				try {
					// This branch covers every provider type not handled above,
					// VCLOUD_PRIVATE_CLOUD included.
					cloudProviderUserId = Crypt.decrypt(cloud.getUserID(), ManagerGlobals.getPrivateKey(con));
					cloudProviderUserPassword = Crypt.decrypt(cloud.getUserPassword(), ManagerGlobals.getPrivateKey(con));
				} catch (Exception e) {
					log.error("Unable to decrypt credentials: ", e);
				}
				cloudProviderEndpoint = cloud.getCloudEndpoint();
			}
			// Name and description come from the host group; SAVE writes the same name to both the
			// host group and the cloud.
			name = hostGroup.getName();
			description = hostGroup.getDescription();
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			context.close(con);
		}			
		
		// From here the loaded values are overwritten by the posted form, except secrets whose
		// posted value equals the mask.
		if (isPostback()) {		
		    // If the current user does not have MANAGE_CLOUD do nothing more: even Cancel.
		    if (!canEdit()) {
		        // The rights check comes before any parameter is read, so a user without
		        // MANAGE_CLOUD cannot run any command.
		        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
		        return true;
		      }
			name = getParameterAsString("name");
			description = getParameterAsString("description");
			realTimeSyncTaskFlag = getParameterAsBoolean("realTimeSyncTaskFlag");
			cloudProviderEndpoint = getParameterAsString("cloudProviderEndpoint");		
		
			// Posted secrets are kept in locals so they can be compared with the mask before they
			// replace the loaded values.
			String userPass = getParameterAsString("cloudProviderUserPassword");
			String userAccessKey = getParameterAsString("accessKey");
			String userSecretKey = getParameterAsString("secretKey");
			cloudProviderUserId = getParameterAsString("cloudProviderUserId");
			// Read for every provider type; AZURE uses them in validation and SAVE, and
			// MIGRATE_TO_ARM puts subscriptionID in the redirect.
			subscriptionID = getParameterAsString("subscriptionID");
			certificatePassword = getParameterAsString("certificatePassword");
			
			// ARM values
			applicationName = getParameterAsString("applicationName");
			applicationID = getParameterAsString("applicationID");
            String userApplicationPassword = getParameterAsString("applicationPassword");
               
			// Example for AMAZON: a posted secretKey of "********" leaves secretKey as the
			// decrypted stored value, while a posted "abc" sets it to "abc". The access key has no
			// mask and is always replaced.
			if (cloudProviderType == CloudProvider.AMAZON) {
				accessKey = userAccessKey;
				if (!userSecretKey.equals(DUMMY_PASSWORD)) {
					secretKey = userSecretKey;
				}
			} else if (cloudProviderType == CloudProvider.VCLOUD_PRIVATE_CLOUD) {
			    if (!userPass.equals(DUMMY_PASSWORD)) {
		            	cloudProviderUserPassword = userPass;						
				}				
			}
			// ARM password check
            else if (cloudProviderType == CloudProvider.AZURE_ARM) {
                // AZURE_ARM follows the same rule: a masked application password keeps the value
                // decrypted during load.
                if (!DUMMY_PASSWORD.equals(userApplicationPassword)) {
                    applicationPassword = userApplicationPassword;
                }
            }

			// validate
            if (name.length() == 0) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_NAME_CANNOT_BE_BLANK.getString(locale));
                return true;
            }
            if (!ValidationUtilities.isValidName(name)) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_NAME_TOO_LONG.format(locale, new Object[] {
                    254}));
                return true;
            }
            if (!ValidationUtilities.isValidDescription(description)) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_DESCRIPTION_TOO_LONG.format(locale, new Object[] {
                    ValidationUtilities.MAX_DESCRIPTION_LENGTH}));
                return true;
            }
            
            // Provider specific validation
            if (cloudProviderType == CloudProvider.VCLOUD_PRIVATE_CLOUD) { 
				// Are the updated fields blank?
			    if (cloudProviderUserId.isEmpty()) {
                    setMessage(Severity.ERROR, rm.getString("error.cloudProvider.userIdNotBlank"));
                    return true;
			    }
				// A masked password has already been replaced by the stored one, so this fails
				// only when the user cleared the field or the loaded value was empty.
				if (cloudProviderUserPassword.isEmpty()) {
                    setMessage(Severity.ERROR, rm.getString("error.cloudProvider.userPasswordNotBlank"));
                    return true;
				}
				if (cloudProviderEndpoint.isEmpty()) {
                    setMessage(Severity.ERROR, rm.getString("error.cloudProvider.providerEndpointNotBlank"));
                    return true;
				}
			} else if (cloudProviderType == CloudProvider.AMAZON) {
				// Are the updated fields blank?
			    if (accessKey.isEmpty()) {
                    setMessage(Severity.ERROR, rm.getString("error.cloudProvider.accessKeyNotBlank"));
                    return true;
			    }
			    if (secretKey.isEmpty()) {
                    setMessage(Severity.ERROR, rm.getString("error.cloudProvider.secretKeyNotBlank"));
                    return true;
			    }
			} else if (cloudProviderType == CloudProvider.AZURE) {
			    if (subscriptionID.isEmpty()) {
                    setMessage(Severity.ERROR, rm.getString("error.cloudProvider.subscriptionIdNotBlank"));
                    return true;
				}
			} else if (cloudProviderType == CloudProvider.AZURE_ARM) {
                // application ID
                if (StringUtils.isBlank(applicationID)) {
                    setMessage(Severity.ERROR, rm.getString("error.cloudProvider.applicationIdNotBlank"));
                    return true;
                }
                // application password
                if (StringUtils.isBlank(applicationPassword)) {
                    setMessage(Severity.ERROR, rm.getString("error.cloudProvider.applicationPasswordNotBlank"));
                    return true;
                }
            }  // end validate

			// SAVE opens its own transaction and re-reads the cloud and host group inside it
			// instead of reusing the objects from the load phase.
			if (isCommand("SAVE"))	{
				TNTransaction connection = null;
				/* Update the cloudName and data center info */
				try {
					connection = context.beginTransaction();
					
					Cloud cloud = CloudPeer.retrieveByPK(cloudID, connection);
					cloud.setHostGroupID(hostGroupID);			
					
					HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);
					hostGroup.setName(name);
					// Cloud name and host group name currently must be set to the same value
					cloud.setName(name);					
					
					// A null description is stored as an empty string on both records.
					hostGroup.setDescription(description == null? "" : description);
					cloud.setDescription(description == null? "" : description);
					
					// Each save clears the host group's parent and re-links it to this cloud.
					hostGroup.setParentHostGroup(null);
					hostGroup.setCloudID(cloudID);

					if (cloudProviderType == CloudProvider.VCLOUD_PRIVATE_CLOUD) {
						// Defaults are empty so that, if decryption fails, any non-empty input
						// counts as a change and is re-encrypted.
						String cloudProviderUserIdFromDb = "", cloudProviderUserPasswordFromDB = "";
						try {
							cloudProviderUserIdFromDb = Crypt.decrypt(cloud.getUserID(), ManagerGlobals.getPrivateKey(connection));
							cloudProviderUserPasswordFromDB = Crypt.decrypt(cloud.getUserPassword(), ManagerGlobals.getPrivateKey(connection));
						} catch (Exception e) {
							log.error("Unable to decrypt credentials: ", e);
						}
						String cloudProviderEndpointFromDb = cloud.getCloudEndpoint();
						if (cloudProviderUserPassword.equals(DUMMY_PASSWORD)) {
                            cloudProviderUserPassword = cloudProviderUserPasswordFromDB;                    
						}
						// If any of the three values differs from the stored ones, the endpoint,
						// user ID and password are all rewritten together, with the credentials
						// re-encrypted; otherwise the stored encrypted columns are left as they
						// are.
						if (!cloudProviderUserId.equals(cloudProviderUserIdFromDb) ||
							!cloudProviderEndpoint.equals(cloudProviderEndpointFromDb) ||
							!cloudProviderUserPassword.equals(cloudProviderUserPasswordFromDB) ) {
							cloud.setCloudEndpoint(cloudProviderEndpoint);
							cloud.setUserID(Crypt.encrypt(cloudProviderUserId, ManagerGlobals.getPrivateKey(connection)));
							cloud.setUserPassword(Crypt.encrypt(cloudProviderUserPassword, ManagerGlobals.getPrivateKey(connection)));
						}
					}
					else if (cloudProviderType == CloudProvider.AMAZON) { 					
						String cloudProviderAccessKeyFromDb = "", cloudProviderSecretKeyFromDB = "";
						try {
							cloudProviderAccessKeyFromDb = Crypt.decrypt(cloud.getAccessKey(), ManagerGlobals.getPrivateKey(connection));
							cloudProviderSecretKeyFromDB = Crypt.decrypt(cloud.getSecretKey(), ManagerGlobals.getPrivateKey(connection));
						} catch (Exception e) {
							log.error("Unable to decrypt credentials: ", e);
						}
						// Tests the raw posted value rather than the field, mirroring the load
						// phase: a masked secret resolves to the stored key. Example: a changed
						// access key with a masked secret re-encrypts the new access key together
						// with the unchanged stored secret.
						if (userSecretKey.equals(DUMMY_PASSWORD)) {
                            secretKey = cloudProviderSecretKeyFromDB;                    
						}
						if (!accessKey.equals(cloudProviderAccessKeyFromDb) ||
								!secretKey.equals(cloudProviderSecretKeyFromDB)) {
							cloud.setAccessKey(Crypt.encrypt(accessKey, ManagerGlobals.getPrivateKey(connection)));
							cloud.setSecretKey(Crypt.encrypt(secretKey, ManagerGlobals.getPrivateKey(connection)));
						}
					}
					else if (cloudProviderType == CloudProvider.AZURE) {
						// The subscription is always written; the certificate is replaced only
						// when the first uploaded file is non-empty, otherwise the stored one
						// stays.
						cloud.setSubscriptionid(subscriptionID);
						List<FileItem> files = getFileItems();
						if (files.size() > 0 && files.get(0).getSize() > 0)	{
							FileItem fileItem = files.get(0);

							// Did we get a "pem" formatted file?
							try {
								byte[] bytes = fileItem.get();

								// Read the certificate and the private key from the PEM file
								String uploadedPem = new String(bytes);
								// The upload must be one PEM text holding both the certificate and
								// the private key. The key is opened with the user-entered
								// certificatePassword, rewritten with the certificate as a new
								// PEM, encrypted and stored, and the certificate's notAfter
								// becomes the expiration date.
								X509Certificate cert = KeyUtilities.certFromPEM(uploadedPem);
								PrivateKey pk = KeyUtilities.privateKeyFromPEM(uploadedPem, certificatePassword);

								// Now write out internally formatted PEM file
								String pem = KeyUtilities.writeKeyCertToPEM(pk, cert);
								byte[] pemBytes = pem.getBytes();

								cloud.setAzurecertificate(Crypt.encrypt(pemBytes, ManagerGlobals.getPrivateKey(connection)));
								cloud.setAzureCertificateExpirationDate(cert.getNotAfter());
							}
							catch (Exception ex) {
								setMessage(Severity.ERROR, rm.getString("error.cloudProvider.invalidCertificate"));
								// Returns before commit; the finally block then rolls back the
								// transaction, so no part of the save is kept.
								return true;
							}
						}
					}
					else if (cloudProviderType == CloudProvider.AZURE_ARM)	{
						// Decrypt the stored password and compare the stored values to the new ones
						String applicationNameFromDB = cloud.getAzureAdApplicationName();
						String applicationIDFromDB = cloud.getAzureAdApplicationID();
						// This decryption is not guarded, so a failure lands in the generic catch
						// and shows the unable-to-save error.
						String applicationPasswordFromDB = Crypt.decrypt(cloud.getAzureAdApplicationPassword(), ManagerGlobals.getPrivateKey(connection)); 

						// Any change to name, ID or password rewrites all three, clears the
						// password expiration date and resets the status to NORMAL, so the status
						// warnings shown during load no longer match after the save.
						if (!applicationName.equals(applicationNameFromDB) ||
								!applicationID.equals(applicationIDFromDB) ||
								!applicationPassword.equals(applicationPasswordFromDB) ) {
							cloud.setAzureAdApplicationName(applicationName);
							cloud.setAzureAdApplicationID(applicationID);
							cloud.setAzureAdApplicationPassword(Crypt.encrypt(applicationPassword, ManagerGlobals.getPrivateKey(connection)));
							cloud.setAzureAdApplicationPasswordExpirationDate(null);
							cloud.setStatus(CloudStatus.NORMAL.getStatusCode());
						}
					}					
					cloud.setCreateSynchronizedThread(realTimeSyncTaskFlag);
					// Both records are validated before either is saved; a ValidationException
					// skips the saves and the commit and shows its localized message.
					cloud.validate();
					hostGroup.validate(connection);
					cloud.save(connection);
					cloud.auditUpdated(connection);
					hostGroup.save(connection);
					hostGroup.auditUpdated(connection);
					// Commit happens first; only afterwards is the RESTART_CLOUD_THREAD manager
					// message created and the window updated.
					context.commit(connection);	
					// Now, force a restart of the cloud thread.
		            ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_CLOUD_THREAD,
		                null, null, context);
					
					onloadPostOpener();
					/* Close the window if this was invoked with the close command-detail */
					if ("CLOSE".equals(getArgumentsAsString()))	{
						onloadClose();
					} else {
						setChanged(false);
					}	
					
				} catch (ValidationException ex) {
					setMessage(Severity.ERROR, ex.getMessage(locale));
				}
				catch (Exception e) {
					// Integrity-constraint violations are shown as a warning with the name-in-use
					// text instead of the generic save error, and are not logged.
					if (ExceptionUtilities.isIntegrityConstraintViolation(e))	{
						setMessage(Severity.WARNING, rm.getString("error.scheduledTaskNameInUse"));
					} else {
						log.error("Unable to save: ", e);
	                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
					}
				} finally {
					// Runs on every exit from the SAVE block, including the certificate-error
					// return and each exception path.
					context.rollback(connection);
				}							
				
			} else if (isCommand("SYNCHRONIZE_NOW"))	{
				try {
					// Synchronizes from the stored account by cloudID; unsaved form edits are not
					// used.
					refToCloudService.synchronizeCloudAccount(cloudID, context);
					setMessage(Severity.CHECK, rm.getString("all.cloudProvider.synchronizeComplete"));
				} catch (CloudException ex)	{
					setMessage(Severity.ERROR, ex.getMessage());
				}
			} else if (isCommand("MIGRATE_TO_ARM"))	{
				try {
					// Passes the host group, the subscription and this request's URL as baseURL to
					// the migration screen.
					response.sendRedirect("CloudProviderMigrateAzureApp.screen?&hostGroupID=" + hostGroupID + 
											"&subscriptionID=" + subscriptionID + "&baseURL=" + request.getRequestURL());
				} catch (Exception ex) {
					setMessage(Severity.ERROR, ex.getMessage());
				}
			} else if (isCommand("TEST_CLOUD_PROVIDER_CONNECTION")) {
				// For Azure ARM, test the current values
				if (cloudProviderType == CloudProvider.AZURE_ARM) {
					try {
						CloudProviderData cloudProviderData = new CloudProviderData();
						cloudProviderData.setCloudProviderType(CloudProvider.AZURE_ARM);
						cloudProviderData.setAzureAdTenantID(azureAdID);
						cloudProviderData.setSubscriptionID(subscriptionIDArm);
						cloudProviderData.setAzureAdApplicationID(applicationID);
						cloudProviderData.setAzureAdApplicationPassword(applicationPassword);
						cloudProviderData.setAzureEntryPoint(azureEntryPoint);
						cloudProviderData.setAzureAdLoginEndPoint(azureAdLoginEndPoint);
						cloudProviderData.testCloudProviderConnection(true, context);
						setMessage(
								Severity.CHECK, rm.format("all.cloudProvider.testConnectionSucceeded", new Object[] { name })
								);
					}
					catch (CloudException ce) {
						log.warn("Test connection to Azure account fail", ce);
						// The Azure-specific helper turns the CloudException into a user-facing
						// message.
						setMessage(SEVERITY_ERROR, AzureUtilities.getErrorMessageFromAzureConnectionException(ce, rm));
					}	
				}
				else {
					try {
						// Other provider types test by cloudID, so the stored credentials are
						// tested, not unsaved edits.
						refToCloudService.testCloudAccountConnection(cloudID, context);
						setMessage(
						        Severity.CHECK, rm.format("all.cloudProvider.testConnectionSucceeded", new Object[] { name })
								);
					} catch (CloudException ex)	{
						// A ValidationException cause is shown through its own resource, formatted
						// with the cloud name as the argument; any other cause shows its plain
						// message.
						if( ex.getCause() instanceof ValidationException ) {
							setMessage(
								SEVERITY_ERROR, 
								((ValidationException)ex.getCause()).getResource().format(locale, new Object[]{name})
								);
						} else {
							setMessage(Severity.ERROR, ex.getCause().getMessage());
						}
					}
				}						
			}
		}
		// Always returns true; errors and results reach the user only through setMessage.
		return true;
	}

    @Override
    public String getTitle() {
    	// After a postback this shows the posted name, even if SAVE failed.
    	return rm.format("cloudProviderProperties.title", new Object[] { name });
    }
    
	public Integer getCloudID() {				
		return cloudID;
	}
	
	public Integer getHostGroupID() {				
		return hostGroupID;
	}	

	/**
	 * Can the user edit this entity ? Controls the enabled/disabled state of the Name,
	 * Description, and SAVE button
	 * 
	 * @return true if the user has the MANAGE_CLOUD right
	 */
	public boolean canEdit() {
        // Serves both the page, for enabling fields and the SAVE button, and processRequest, which
        // refuses every postback command without this right.
        return can(Rights.Right.MANAGE_CLOUD);
	} 	
	
	public String getName() {
		return name;
	}	
	
	public String getDescription() {
		return description;
	}	
	
	public String getCloudPartitionName() {
		return cloudPartitionName;
	}

	public String getCloudProviderName() {
		return cloudProviderName;
	}	
	
	public String getCloudProviderUserId() {
		return cloudProviderUserId;
	}	
	
	/**
	 * Each masked getter always returns the constant, never the secret; the plain getters such as
	 * getCloudProviderUserPassword still return the decrypted values.
	 */
	public String getObfuscatedCloudProviderUserPassword() {
		return DUMMY_PASSWORD;
	}
	
	public String getCloudProviderUserPassword() {
		return cloudProviderUserPassword;
	}	

	public String getAccessKey() {
		return accessKey;
	}
	
	public String getObfuscatedCloudProviderAccessKey() {
		return DUMMY_PASSWORD;
	}
	
	public String getSecretKey() {
		return secretKey;
	}

	public String getObfuscatedCloudProviderSecretKey() {
		return DUMMY_PASSWORD;
	}
	
	public String getCloudProviderEndpoint() {
		return cloudProviderEndpoint;
	}	
	
	public CloudProvider getCloudProviderType()	{
		return cloudProviderType;
	}
	
	public CloudSync getRefToCloudSync() {
		return refToCloudSync;
	}	
	
	public void setRefToCloudSync(CloudSync refToCloudSync) {
		this.refToCloudSync = refToCloudSync;
	}

	/**
	 * The primitive flag is boxed into a Boolean on return.
	 */
	public Boolean getRealTimeSyncTaskFlag() {
		return realTimeSyncTaskFlag;
	}

	public String getSubscriptionID() {
		return subscriptionID;
	}

	public void setSubscriptionID(String subscriptionID) {
		this.subscriptionID = subscriptionID;
	}

	public byte[] getAzureCertificate() {
		return azureCertificate;
	}

	public void setAzureCertificate(byte[] azureCertificate) {
		this.azureCertificate = azureCertificate;
	}
	
	public String getAzureAdID() {
		return azureAdID;
	}
	
	public String getAzureAdLoginEndPoint() {
		return azureAdLoginEndPoint;
	}

	public String getSubscriptionIDArm() {
		return subscriptionIDArm;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationID() {
		return applicationID;
	}
	
	public String getObfuscatedApplicationPassword() {
		return DUMMY_PASSWORD;
	}

	public boolean enableMigrationFunction()
	{
		// Only legacy AZURE clouds offer migration; AZURE_ARM and every other type return false.
		if (getCloudProviderType() == CloudProvider.AZURE) {
			return true;
		} else {
			return false;
		}
	}

	// Locale dependent width of the migration button.
	public static int getButtonMigrationWidth(ResourceManager rm) {
		// Looks up the width for the resource manager's locale through the WidthKey declared
		// above.
		return BUTTON_WIDTH_MIGRATION.getWidth(rm.getLocale());
	}
}
