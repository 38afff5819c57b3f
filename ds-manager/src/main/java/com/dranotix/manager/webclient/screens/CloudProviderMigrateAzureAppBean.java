/*
 * Handles a wizard screen that tests Azure credentials for a host group and then calls
 * migrateClassicAzureConnector to migrate its connector. processRequest checks the
 * cloud-management right and reads hostGroupID and subscriptionID from the request. On a
 * NEXTORFINISH postback at the manual-configure step, it validates the tenant ID, application ID
 * and password, tests the connection, and runs the migration in one transaction before moving to
 * the success step. tidy sets any error and the buttons for the current step. The summary getters
 * read that step and the fields set on the way to build the result page text.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.manager.webclient.screens.objects.WizardMode;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.HeightKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.cloud.CloudProviderData;
import com.pelsavio.manager.core.cloud.api.impl.AzureUtilities;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.manager.core.cloud.api.impl.CloudServiceProviderAzureArmImpl;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CloudProviderMigrateAzureAppBean extends WizardModelBean {
	/**
	 * Locale-dependent content height, defaulting to 500, which the page reads through
	 * getContentHeight.
	 */
	private static final HeightKey CONTENT_HEIGHT_MIGRATE_AZURE_APP = new HeightKey(CoreNamespace.CNS,
		"dimensions.wizard.migrateAzureApp.height", 500);
	/**
	 * Locale-dependent width of the sign-in button, defaulting to 320, read through
	 * getButtonSignintoADWidth.
	 */
	private static final WidthKey BUTTON_WIDTH_SIGNINTO_AD = new WidthKey(CoreNamespace.CNS,
		"dimensions.button.migrateAzureApp.signintoAD.width", 320);

	private WizardMode wizardMode = WizardMode.SIMPLE;

	// Input/Output
	private Integer hostGroupID = 0;
	private String displayName = "";

	private String azureAdName = "";
	private String azureAdID = "";
	private String subscriptionName = "";
	private String subscriptionID = "";
	private String applicationName = "";
	private String applicationID = "";
	private String applicationPassword = "";
	private String azureWebAppAuthId = "";
	/**
	 * While this stays null, getResignonList returns null rather than an empty list.
	 */
	private List<CloudProviderAzureStructs.AzureCSTenant> azureCSTenantList = null;

	/**
	 * Step numbers compared with getStep(): 0 is the input page, and 1 and 2 are result pages that
	 * offer only Close.
	 */
	public final static int PAGE_MANUAL_CONFIGURE_APPLICATION = 0;
	public final static int PAGE_RESULTS_NOMATCH = 1;
	public final static int PAGE_RESULTS_SUCCESS = 2;

	@Override
	public boolean processRequest() throws ModelException {

		// Without the right, the page returns with an error before any parameter is read or any
		// Azure call is made.
		if (!can(Rights.Right.MANAGE_CLOUD)) {
			setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			return true;
		}

		this.hostGroupID = request.getParameterAsInt("hostGroupID");
		this.subscriptionID = request.getParameterAsString("subscriptionID");

		// Both values come from the request on every call, postback or not, so a missing one
		// aborts rendering with a ModelException.
		if (hostGroupID == Integer.valueOf(0) || StringUtils.isBlank(subscriptionID)) {
			throw new ModelException("hostGroupID or subscriptionID missing");
		}

		if (isPostback()) {
			String location;
			String azureEntryPoint;
			String azureAdLoginEndPoint;

			parseParameters();
			if (isCommand("NEXTORFINISH") && (getStep() == PAGE_MANUAL_CONFIGURE_APPLICATION)) {

				// These are read through the bean's own getParameterAsString after
				// parseParameters, not from the raw request.
				this.displayName = getParameterAsString("displayName");
				this.azureAdID = getParameterAsString("azureAdID");
				this.applicationID = getParameterAsString("applicationID");
				this.applicationPassword = getParameterAsString("applicationPassword");

				// Call getAzureApiEntryPoint() to get azureEntryPoint from the local environment
				location = AzureUtilities.getLocationNameFromMetadata();
				// The location from metadata drives both the API entry point and the AD login
				// endpoint.
				azureEntryPoint = AzureUtilities.getAzureApiEntryPoint(location);
				azureAdLoginEndPoint = AzureUtilities.getAzureAdLoginEndPoint(location);

				// Checked in order, and the first blank field returns with its message while the
				// step stays at the input page. A blank entry point is only logged, and the test
				// below still runs with it.
				if (StringUtils.isBlank(this.azureAdID)) {
					return tidy(rm.getString("error.cloudProvider.azureAdIDNotBlank"));
				} else if (StringUtils.isBlank(this.applicationID)) {
					return tidy(rm.getString("error.cloudProvider.applicationIdNotBlank"));
				} else if (StringUtils.isBlank(this.applicationPassword)) {
					return tidy(rm.getString("error.cloudProvider.applicationPasswordNotBlank"));
				} else if (StringUtils.isBlank(azureEntryPoint)) {
					log.error("azureEntryPoint is blank");
				}
				// The connection test runs before any transaction opens, so bad credentials stop
				// the wizard with nothing written.
				try {
					CloudProviderData cloudProviderData = new CloudProviderData();
					cloudProviderData.setCloudProviderType(CloudProvider.AZURE_ARM);
					cloudProviderData.setName(this.displayName);
					cloudProviderData.setAzureAdTenantID(this.azureAdID);
					cloudProviderData.setSubscriptionID(this.subscriptionID);
					cloudProviderData.setAzureAdApplicationID(this.applicationID);
					cloudProviderData.setAzureAdApplicationPassword(this.applicationPassword);
					cloudProviderData.setAzureEntryPoint(azureEntryPoint);
					cloudProviderData.setAzureAdLoginEndPoint(azureAdLoginEndPoint);
					cloudProviderData.testCloudProviderConnection(true, context);
				} catch (CloudException e) {
					log.warn("Test connection to Azure account fail", e);
					// The Azure error is turned into a readable message, and the input page is
					// shown again.
					return tidy(AzureUtilities.getErrorMessageFromAzureConnectionException(e, rm));
				}

				// Azure classic and Azure webapp get authorised OK. Migration operation can now take action
				try (TNTransaction transaction = this.context.beginTransaction()) {
					CloudServiceProviderAzureArmImpl cloudServiceProviderAzureArm = new CloudServiceProviderAzureArmImpl();
					this.displayName = cloudServiceProviderAzureArm.migrateClassicAzureConnector(transaction, this.hostGroupID, this.azureAdID,
						"", "", this.applicationID, "", this.applicationPassword);
					this.context.commit(transaction);
				} catch (Exception ex) {
					throw new ModelException(ex);
				}

				// With the step at the success page, tidy shows only Close.
				setStep(PAGE_RESULTS_SUCCESS);
			}
		}

		// First loads, and postbacks that are not NEXTORFINISH at the input step, only refresh the
		// message and buttons.
		return tidy(null);
	}

	// Check current step, page flow control is here
	private boolean tidy(String msg) throws ModelException {

		// A null message means no error is shown.
		if (msg != null) {
			setMessage(ScreenBean.Severity.ERROR, msg);
		}

		if (getStep() == PAGE_MANUAL_CONFIGURE_APPLICATION) {
			setButtonState(1, 1, 1);
		} else if ((getStep() == PAGE_RESULTS_NOMATCH) || (getStep() == PAGE_RESULTS_SUCCESS)) {
			setButtonStateClose();
		}

		// Returns true on every path, including error paths.
		return true;
	}

	public Integer getHostGroupID() {
		return this.hostGroupID;
	}

	public static int getContentHeight(ResourceManager rm) {
		return CONTENT_HEIGHT_MIGRATE_AZURE_APP.getHeight(rm.getLocale());
	}

	public static int getButtonSignintoADWidth(ResourceManager rm) {
		return BUTTON_WIDTH_SIGNINTO_AD.getWidth(rm.getLocale());
	}

	public String getSummaryMessageTitle() {
		if (getStep() == PAGE_RESULTS_NOMATCH) {
			return rm.getString("cloudProviderProperties.CloudMigratedTitleNoMatch");
		} else if (getStep() == PAGE_RESULTS_SUCCESS) {
			return rm.getString("cloudProviderProperties.CloudMigratedTitleSuccess");
		}

		return "";
	}

	public String getSummaryMessageDetail() {
		if (getStep() == PAGE_RESULTS_NOMATCH) {
			// The no-match text names only the subscription ID.
			return rm.format("cloudProviderProperties.CloudMigratedDetailNoMatch", new Object[] { this.subscriptionID });
		} else if (getStep() == PAGE_RESULTS_SUCCESS) {
			// Each name falls back to its ID when blank. For example, if azureAdName is "", the
			// tenant ID azureAdID is shown instead.
			return rm.format("cloudProviderProperties.CloudMigratedDetailSuccess", new Object[] { this.displayName,
				StringUtils.isBlank(azureAdName) ? azureAdID : azureAdName,
				StringUtils.isBlank(subscriptionName) ? subscriptionID : subscriptionName,
				StringUtils.isBlank(applicationName) ? applicationID : applicationName });
		}

		return "";
	}

	public String getSummaryMessageInfo() {
		return rm.getString("cloudProviderProperties.CloudMigratedInfoSuccess");
	}

	/**
	 * @return whether the wizard is in advanced mode
	 */
	public boolean isAdvancedMode() {
		return (WizardMode.ADVANCED.equals(this.wizardMode));
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the azureAdID
	 */
	public String getAzureAdID() {
		return azureAdID;
	}

	/**
	 * @return the subscriptionID
	 */
	public String getSubscriptionID() {
		return subscriptionID;
	}

	/**
	 * @return the applicationID
	 */
	public String getApplicationID() {
		return applicationID;
	}

	/**
	 * @return the applicationPassword
	 */
	public String getApplicationPassword() {
		return applicationPassword;
	}

	/**
	 * @return the azureWebAppAuthID
	 */
	public String getAzureWebAppAuthId() {
		return azureWebAppAuthId;
	}

	/**
	 * Collects tenant IDs that differ from azureAdID (case-insensitive) and have a null or empty
	 * domain. For example, with tenants {A, domain ""}, {B, domain "x"} and {C, domain null} and
	 * azureAdID "a", the result is [C].
	 */
	public List<String> getResignonList() {
		List<String> resignList = new ArrayList<String>();
		if (azureCSTenantList == null) {
			return null;
		}
		for (int i = 0; i < azureCSTenantList.size(); i++) {
			if (!azureCSTenantList.get(i).id.equalsIgnoreCase(azureAdID)) {
				if (azureCSTenantList.get(i).domain == null || azureCSTenantList.get(i).domain.length() == 0) {
					resignList.add(azureCSTenantList.get(i).id);
				}
			}
		}
		return resignList;
	}

}
