/*
 * Reads an Azure Resource Manager subscription for the cloud account. retrieveCloudObjects checks
 * the IDs, chooses the endpoints (the account's own or those of the cloud the manager runs in),
 * gets a bearer token in signIn and reads the subscription to build the top object. Unless only a
 * test is asked for, it then pages through the subscription's virtual machines and adds one
 * partition per resource group. signIn and get map HTTP failures onto CloudExceptions that carry a
 * CloudStatus. migrateClassicAzureConnector separately rewrites a classic Azure account and its
 * group as Resource Manager ones within the caller's transaction.
 */
package com.pelsavio.manager.core.cloud.api.impl;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.util.DSMHttpClientWithProxy;
import com.dranotix.persistence1.Criteria;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.cloud.CloudProviderData;
import com.pelsavio.manager.core.cloud.CloudStatus;
import com.pelsavio.manager.core.cloud.CloudSupportingServices;
import com.pelsavio.manager.core.cloud.api.CloudData;
import com.pelsavio.manager.core.cloud.api.CloudResourceType;
import com.pelsavio.manager.core.cloud.api.ICloudServiceProvider;
import com.pelsavio.manager.core.cloud.exceptions.CloudClientException;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;
import com.pelsavio.manager.core.cloud.exceptions.CloudServiceException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Azure Resource Manager accounts, reached over Azure's REST API: the application signs in to
 * the Azure AD tenant with its secret (client credentials) and reads the subscription's virtual
 * machines, grouped by resource group.
 */
public class CloudServiceProviderAzureArmImpl implements ICloudServiceProvider {
    private static final Log log = LogFactory.getLog(CloudServiceProviderAzureArmImpl.class);

    /**
     * The api-version query values for the subscription call and the compute call.
     */
    static final String SUBSCRIPTION_API_VERSION = "2020-01-01";
    static final String COMPUTE_API_VERSION = "2023-03-01";

    /** Azure AD error codes in sign-in failures, and what they mean for the account. */
    static final Map<String, CloudStatus> AD_ERRORS = new HashMap<String, CloudStatus>();

    static {
        // signIn searches the failed sign-in body for these codes as plain substrings; HashMap
        // order decides which one wins if a body holds more than one.
        AD_ERRORS.put("AADSTS7000215", CloudStatus.AZURE_APP_SECRET_INVALID);
        AD_ERRORS.put("AADSTS7000222", CloudStatus.AZURE_APP_SECRET_EXPIRED);
        AD_ERRORS.put("AADSTS700016", CloudStatus.AZURE_APP_NOT_FOUND);
    }

    @Override
    public CloudData retrieveCloudObjects(CloudProviderData data, boolean testOnly, ILimitedContext context) throws CloudException {
        // These checks run before any network call; the application secret is not required here,
        // because signIn sends an empty secret in its place.
        if (StringUtils.isBlank(data.getSubscriptionID()) || StringUtils.isBlank(data.getAzureAdTenantID())
                || StringUtils.isBlank(data.getAzureAdApplicationID())) {
            throw new CloudClientException("The subscription, Azure AD and application IDs are required");
        }
        // The instance metadata is queried only when at least one endpoint is blank. For example,
        // an account that names only its entry point, on a manager whose location starts with
        // "usgov", gets the US Government sign-in endpoint.
        String location = StringUtils.isBlank(data.getAzureEntryPoint()) || StringUtils.isBlank(data.getAzureAdLoginEndPoint())
                ? AzureUtilities.getLocationNameFromMetadata() : "";
        // The trailing slash lets the paths below be appended directly; this entry point is also
        // the resource the token is requested for.
        String entryPoint = withSlash(StringUtils.defaultIfBlank(data.getAzureEntryPoint(), AzureUtilities.getAzureApiEntryPoint(location)));
        String loginEndPoint = withSlash(StringUtils.defaultIfBlank(data.getAzureAdLoginEndPoint(), AzureUtilities.getAzureAdLoginEndPoint(location)));
        try (DSMHttpClientWithProxy client = CloudSupportingServices.getInstance().createHttpClient(context, null)) {
            String token = signIn(client, loginEndPoint, entryPoint, data);
            // Reading the subscription also tests the token: a 404 or 401/403 here becomes a
            // CloudClientException with the matching status.
            JsonObject subscription = get(client, entryPoint + "subscriptions/" + data.getSubscriptionID() + "?api-version=" + SUBSCRIPTION_API_VERSION,
                    token);
            CloudData top = new CloudData(null);
            top.setId(data.getSubscriptionID());
            // Falls back to the subscription ID when Azure gives no display name.
            top.setName(subscription.has("displayName") ? subscription.get("displayName").getAsString() : data.getSubscriptionID());
            top.setType(CloudResourceType.TOP_LEVEL);
            // A test stops after the subscription, so it costs one sign-in and one GET.
            if (!testOnly) {
                readVirtualMachines(client, entryPoint, data.getSubscriptionID(), token, top);
            }
            return top;
        } catch (IOException e) {
            throw new CloudClientException("Unable to reach Azure: " + e.getMessage(), e);
        } catch (SQLException e) {
            // The SQLException is reported as a client error that keeps the original cause.
            throw new CloudClientException("Unable to read the proxy for cloud connections", e);
        }
    }

    /**
     * Posts a client-credentials form to the tenant's token endpoint and returns the access_token
     * from a 200 answer.
     */
    private String signIn(DSMHttpClientWithProxy client, String loginEndPoint, String entryPoint, CloudProviderData data)
            throws IOException, CloudException {
        HttpPost post = new HttpPost(loginEndPoint + data.getAzureAdTenantID() + "/oauth2/token");
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("grant_type", "client_credentials"));
        form.add(new BasicNameValuePair("client_id", data.getAzureAdApplicationID()));
        // A null secret is sent as an empty string, so Azure AD rejects it instead of the form
        // failing locally.
        form.add(new BasicNameValuePair("client_secret", StringUtils.defaultString(data.getAzureAdApplicationPassword())));
        form.add(new BasicNameValuePair("resource", entryPoint));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        HttpResponse response = client.execute(post);
        // The body is read before the status is checked so that the error text can be searched;
        // body() also releases the connection.
        String body = body(response, post);
        // Any non-200 answer fails; only the codes in AD_ERRORS give a specific status, and the
        // rest give a generic sign-in failure.
        if (response.getStatusLine().getStatusCode() != 200) {
            for (Map.Entry<String, CloudStatus> error : AD_ERRORS.entrySet()) {
                if (body.contains(error.getKey())) {
                    throw new CloudClientException("Azure AD refused the application: " + error.getKey(), error.getValue());
                }
            }
            throw new CloudClientException("Azure AD sign-in failed: " + response.getStatusLine());
        }
        // A 200 answer without access_token fails here with a runtime exception, not with a
        // CloudException.
        return JsonParser.parseString(body).getAsJsonObject().get("access_token").getAsString();
    }

    private void readVirtualMachines(DSMHttpClientWithProxy client, String entryPoint, String subscriptionID, String token, CloudData top)
            throws IOException, CloudException {
        // Keyed by lowercased name, so "Web" and "web" share one partition, named as first seen.
        Map<String, CloudData> resourceGroups = new HashMap<String, CloudData>();
        String next = entryPoint + "subscriptions/" + subscriptionID + "/providers/Microsoft.Compute/virtualMachines?api-version=" + COMPUTE_API_VERSION;
        // Follows the nextLink of each page until a page has none.
        while (next != null) {
            JsonObject page = get(client, next, token);
            for (JsonElement element : page.getAsJsonArray("value")) {
                JsonObject vm = element.getAsJsonObject();
                String id = vm.get("id").getAsString();
                // The group comes from the VM's resource ID, not from a JSON field; see
                // resourceGroupOf.
                String resourceGroup = resourceGroupOf(id);
                CloudData group = resourceGroups.get(resourceGroup.toLowerCase());
                if (group == null) {
                    group = new CloudData(top);
                    group.setId(resourceGroup);
                    group.setName(resourceGroup);
                    group.setType(CloudResourceType.PARTITION);
                    resourceGroups.put(resourceGroup.toLowerCase(), group);
                }
                CloudData machine = new CloudData(group);
                machine.setId(id);
                machine.setName(vm.get("name").getAsString());
                machine.setType(CloudResourceType.AZURE_ARM_INSTANCE);
                // setAttribute skips nulls, so a field Azure leaves out leaves the attribute
                // absent.
                machine.setAttribute("Location", string(vm, "location"));
                machine.setAttribute("AzureResourceGroup", resourceGroup);
                JsonObject properties = vm.getAsJsonObject("properties");
                if (properties != null) {
                    machine.setAttribute("vmId", string(properties, "vmId"));
                    JsonObject storage = properties.getAsJsonObject("storageProfile");
                    // The OS type is read only when both storageProfile and osDisk are present.
                    if (storage != null && storage.getAsJsonObject("osDisk") != null) {
                        machine.setAttribute("OperatingSystem", string(storage.getAsJsonObject("osDisk"), "osType"));
                    }
                    JsonObject hardware = properties.getAsJsonObject("hardwareProfile");
                    if (hardware != null) {
                        machine.setAttribute("TypeStr", string(hardware, "vmSize"));
                    }
                }
            }
            // An absent or JSON-null nextLink ends the loop.
            next = page.has("nextLink") && !page.get("nextLink").isJsonNull() ? page.get("nextLink").getAsString() : null;
        }
    }

    /**
     * The resource group named in a resource ID (/subscriptions/../resourceGroups/NAME/..).
     */
    static String resourceGroupOf(String resourceID) {
        // For "/subscriptions/s/resourceGroups/Web/providers/...", split gives ["",
        // "subscriptions", "s", "resourceGroups", "Web", ...] and the result is "Web". The loop
        // stops one short of the end so that i + 1 stays in range; an ID with no group, or ending
        // in resourceGroups, gives "".
        String[] parts = resourceID.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            if ("resourceGroups".equalsIgnoreCase(parts[i])) {
                return parts[i + 1];
            }
        }
        return "";
    }

    private JsonObject get(DSMHttpClientWithProxy client, String url, String token) throws IOException, CloudException {
        HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", "Bearer " + token);
        HttpResponse response = client.execute(get);
        String body = body(response, get);
        int status = response.getStatusLine().getStatusCode();
        // Every 404 is reported as a missing subscription, including one on a VM list page.
        if (status == 404) {
            throw new CloudClientException("The subscription was not found", CloudStatus.AZURE_SUBSCRIPTION_NOT_FOUND);
        }
        if (status == 401 || status == 403) {
            throw new CloudClientException("The application may not read the subscription", CloudStatus.AZURE_APP_NO_READ_PERMISSION);
        }
        // Any other non-200 status counts as a service-side failure, unlike the two client cases
        // above.
        if (status != 200) {
            throw new CloudServiceException("Azure answered " + response.getStatusLine() + " for " + url);
        }
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /**
     * The finally block releases the connection even when reading the entity fails.
     */
    private static String body(HttpResponse response, HttpRequestBase request) throws IOException {
        try {
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } finally {
            request.releaseConnection();
        }
    }

    /**
     * Null for an absent member or a JSON null; the callers pass the result straight to
     * setAttribute, which drops nulls.
     */
    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Turns the classic Azure account of a group into a Resource Manager account that signs in
     * with the application given, in the transaction.
     *
     * @return the account's name
     */
    public String migrateClassicAzureConnector(TNTransaction transaction, Integer hostGroupID, String azureAdTenantID, String azureAdTenantName,
            String azureAdApplicationName, String azureAdApplicationID, String subscriptionName, String azureAdApplicationPassword)
            throws SQLException, CloudException {
        HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, transaction);
        // The account is looked up through the group's CloudID.
        List<Cloud> clouds = CloudPeer.doSelect(new Criteria().where("CloudID", hostGroup.getCloudID()), transaction);
        // Throws before any field changes when the group's account is missing or is not a classic
        // Azure one.
        if (clouds.isEmpty() || clouds.get(0).getCloudType() == null
                || !CloudProvider.AZURE.getProviderCode().equals(clouds.get(0).getCloudType())) {
            throw new CloudClientException("Group " + hostGroupID + " is not a classic Azure account");
        }
        Cloud cloud = clouds.get(0);
        // From here on, only the caller's commit makes the changes last; the certificate is
        // cleared and the status reset so that the account starts clean under the new sign-in.
        cloud.setCloudType(CloudProvider.AZURE_ARM.getProviderCode());
        cloud.setAzureAdTenantID(azureAdTenantID);
        cloud.setAzureAdApplicationID(azureAdApplicationID);
        cloud.setAzureAdApplicationName(azureAdApplicationName);
        try {
            // The secret is stored encrypted with the manager's private key; any failure is
            // wrapped as a CloudClientException and nothing has been saved yet.
            cloud.setAzureAdApplicationPassword(Crypt.encrypt(azureAdApplicationPassword, ManagerGlobals.getPrivateKey(transaction)));
        } catch (Exception e) {
            throw new CloudClientException("Unable to encrypt the application secret", e);
        }
        cloud.setAzurecertificate(null);
        cloud.setStatus(CloudStatus.NORMAL.getStatusCode());
        cloud.save(transaction);
        // The group's cloud type is changed too, so that the group and its account agree on the
        // provider.
        hostGroup.setCloudType(CloudProvider.AZURE_ARM.getProviderCode());
        hostGroup.save(transaction);
        log.info("Migrated classic Azure account " + cloud.getName() + " to Azure Resource Manager");
        return cloud.getName();
    }
}
