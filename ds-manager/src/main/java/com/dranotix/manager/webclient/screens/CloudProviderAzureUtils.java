/*
 * Talks to an Azure connector web application over HTTP GET to check that it is live, create an
 * Azure AD application, and list tenants and subscriptions, parsing each JSON reply with Gson.
 * Each public call first resolves the base URL from a hidden system setting. The three creation
 * and listing methods share one retry loop: sleep, request, parse, and try again on failure up to
 * a fixed count. They return null when attempts run out or the thread is interrupted.
 * getJsonFromWebApp turns any transport error into an unchecked exception so that these loops can
 * catch it and retry.
 */
package com.dranotix.manager.webclient.screens;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.screens.CloudProviderAzureStructs.AzureCSApplication;
import com.dranotix.manager.webclient.screens.CloudProviderAzureStructs.AzureCSStatusPage;
import com.dranotix.manager.webclient.screens.CloudProviderAzureStructs.AzureCSSubscription;
import com.dranotix.manager.webclient.screens.CloudProviderAzureStructs.AzureCSTenant;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.cloud.api.impl.AzureUtilities;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudProviderAzureUtils {
	public final static Log log = LogFactory.getLog(CloudProviderAzureUtils.class);
	
	private static final String DEFAULTWEBAPPURL = "https://azureconnector.example";
	/**
	 * Cap on attempts per call, not on elapsed time; with the 3000 ms interval below, a call that
	 * fails every attempt sleeps about 30 seconds in total.
	 */
	private static final int MAXRETRYTIME = 10;
	private static final int RETRYINTERVAL = 3 * 1000;
	
	/**
	 * Get web application URL
	 * @param uc
	 * @return
	 */
	public static String getWebApplicationURL(UserContext uc) {
		String webAppURL = Settings.loadSystemSettingAsString(SystemSettingHidden.azureConnectWebAppURL, uc);
		// An empty stored setting falls back to the built-in default URL.
		if (webAppURL.isEmpty()) {
			webAppURL = DEFAULTWEBAPPURL;
		}
		return webAppURL;
	}
	
	/**
	 * Test web application
	 * @param uc
	 * @return
	 */
	public static boolean testWebApplication(UserContext uc) {

		String webAppURL = getWebApplicationURL(uc);
		Gson gson = new GsonBuilder().create();

		String content;
		AzureCSStatusPage azureCSStatusPage = null;
		try {
			content = getJsonFromWebApp(webAppURL + "/AzureConnectorService/v2/GetStatus");
			azureCSStatusPage = gson.fromJson(content, new TypeToken<AzureCSStatusPage>() {}.getType());
			// The status comparison ignores case, so "LIVE" or "Live" passes. A null status
			// throws, is caught below and yields false.
			if (azureCSStatusPage.status.compareToIgnoreCase("live") != 0) {
				return false;
			}
			
			return true;
		} catch (Exception ex) {
			if (log.isDebugEnabled()) {
				log.debug("Test WebApp fail with exception: ", ex);
			}
		}

		return false;
	}
	
	/**
	 * Create a application in Azure Active Directory, for D.S service principal
	 * @param uc
	 * @param tenantGuid
	 * @param azureWebAppAuthId
	 * @return
	 */
	public static AzureCSApplication createAzureAdApplication(UserContext uc, String tenantGuid, String tenantID, String subscriptionIDArm, String azureWebAppAuthId) {

		String webAppURL = getWebApplicationURL(uc);
		int retrytime = 0;
		Gson gson = new GsonBuilder().create();

		String content;
		AzureCSApplication azureCSApplication = null;
		do {
			try {
				// The sleep runs before every attempt, including the first, so even an immediate
				// success takes at least three seconds.
				Thread.sleep(RETRYINTERVAL);
				content = getJsonFromWebApp(webAppURL + "/AzureConnectorService/v2/CreateApplicationOnAzureAD?ds_tenant_id=" + tenantGuid + 
						"&azure_tenant_id=" + tenantID + "&azure_subscription_id=" + subscriptionIDArm + "&id=" + azureWebAppAuthId);
				azureCSApplication = gson.fromJson(content, new TypeToken<AzureCSApplication>() {}.getType());
				// A reply that parses but lacks an id or a password counts as a failed attempt,
				// just like an exception.
				if (azureCSApplication.id == null || azureCSApplication.password == null)
				{
					retrytime += 1;
				} else {
					break;
				}
			} catch (Exception ex) {
				// An interrupt during the sleep restores the thread's interrupt flag and gives up
				// at once instead of using the remaining attempts.
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					return null;
				}
				if (log.isDebugEnabled()) {
					log.debug("Create Azure AD application fail with exception: ", ex);
				}
				retrytime += 1;
			}
		} while (retrytime < MAXRETRYTIME);
		
		// Reaching the cap means every attempt failed. For example, ten failures leave retrytime
		// at 10 and the method returns null; a success on the fourth try breaks out with retrytime
		// at 3.
		if (retrytime >= MAXRETRYTIME) {
			return null;
		}
		
		return azureCSApplication;
	}
	
	/**
	 * Get tenant list
	 * @param uc
	 * @param azureWebAppAuthId
	 * @return
	 */
	public static List<AzureCSTenant> getTenantList(UserContext uc, String azureWebAppAuthId) {

		String webAppURL = getWebApplicationURL(uc);
		int retrytime = 0;
		Gson gson = new GsonBuilder().create();

		String content;
		List<AzureCSTenant> azureCSTenantList = null;
		do {
			try {
				Thread.sleep(RETRYINTERVAL);
				content = getJsonFromWebApp(webAppURL + "/AzureConnectorService/v2/GetTenantList?id=" + azureWebAppAuthId);
				azureCSTenantList = gson.fromJson(content, new TypeToken<List<AzureCSTenant>>() {}.getType());
				// Any reply that parses ends the loop; unlike createAzureAdApplication, the list
				// contents are not checked before returning.
				break;
			} catch (Exception ex) {
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					return null;
				}
				if (log.isDebugEnabled()) {
					log.debug("Get tenant list fail with exception: ", ex);
				}
				retrytime += 1;
			}
		} while (retrytime < MAXRETRYTIME);
		
		if (retrytime >= MAXRETRYTIME) {
			return null;
		}
		
		return azureCSTenantList;
	}


	/**
	 * Get subscription list 
	 * @param uc
	 * @param azureWebAppAuthId
	 * @param azureTenantId
	 * @return
	 */
	public static List<AzureCSSubscription> getSubscriptionList(UserContext uc, String azureWebAppAuthId, String azureTenantId) {
		String webAppURL = getWebApplicationURL(uc);
		int retrytime = 0;
		Gson gson = new GsonBuilder().create();

		String content;
		List<AzureCSSubscription> azureCSSubscription = null;
		do {
			try {
				Thread.sleep(RETRYINTERVAL);
				content = getJsonFromWebApp(webAppURL + "/AzureConnectorService/v2/GetSubscriptionList?id=" + azureWebAppAuthId + "&azure_tenant_id=" + azureTenantId);
				azureCSSubscription = gson.fromJson(content, new TypeToken<List<AzureCSSubscription>>() {}.getType());
				// Same retry rules as getTenantList: only exceptions count as failures.
				break;
			} catch (Exception ex) {
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					return null;
				}
				if (log.isDebugEnabled()) {
					log.debug("Get subscription list fail with exception: ", ex);
				}
				retrytime += 1;
			}
		} while (retrytime < MAXRETRYTIME);
		
		if (retrytime >= MAXRETRYTIME) {
			return null;
		}		
		
		return azureCSSubscription;
	}
	
	/**
	 * Get string output from web application through HTTP GET
	 * @param url
	 * @return
	 */
	private static String getJsonFromWebApp(String url) {
		
		// A failed request is logged and rethrown as an unchecked exception, so callers can retry.
		String content = "";
		try {
			// The response body is returned as received, and JSON parsing is left to the caller.
			content = AzureUtilities.getResponseFromURL(url);
		} catch (Exception ex) {
			// Logged at warn on every failed attempt, so a call that exhausts its retries logs ten
			// warnings alongside the callers' debug messages.
			log.warn("Error happened while connect to " + url, ex);
			throw new IllegalStateException("Error happened while connect to " + url, ex);
		}
		
		return content;
	}
}
