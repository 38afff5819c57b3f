package com.pelsavio.manager.core.cloud.api.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.manager.core.cloud.CloudStatus;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;
import com.pelsavio.manager.core.cloud.exceptions.CloudServiceException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Azure clouds: which endpoints serve the cloud the manager runs in, which endpoints an account
 * may name, and how a failed connection reads.
 */
public final class AzureUtilities {
    private static final Log log = LogFactory.getLog(AzureUtilities.class);

    /**
     * The instance metadata service of the virtual machine the manager runs on; a system property
     * points it elsewhere (such as at this machine in tests).
     */
    public static final String METADATA_ENDPOINT_PROPERTY = "dsm.azure.metadataEndpoint";
    static final String DEFAULT_METADATA_ENDPOINT = "http://169.254.169.254";
    static final String LOCATION_PATH = "/metadata/instance/compute/location?api-version=2021-02-01&format=text";
    static final int METADATA_TIMEOUT_MS = 2000;

    /** The clouds: API entry point, sign-in endpoint, and the location prefixes that are in them. */
    private enum AzureCloud {
        GLOBAL("https://management.azure.com/", "https://login.microsoftonline.com/"),
        CHINA("https://management.chinacloudapi.cn/", "https://login.chinacloudapi.cn/", "china"),
        US_GOVERNMENT("https://management.usgovcloudapi.net/", "https://login.microsoftonline.us/", "usgov", "usdod"),
        GERMANY("https://management.microsoftazure.de/", "https://login.microsoftonline.de/", "germanycentral", "germanynortheast");

        final String apiEntryPoint;
        final String adLoginEndPoint;
        final String[] locationPrefixes;

        AzureCloud(String apiEntryPoint, String adLoginEndPoint, String... locationPrefixes) {
            this.apiEntryPoint = apiEntryPoint;
            this.adLoginEndPoint = adLoginEndPoint;
            this.locationPrefixes = locationPrefixes;
        }

        static AzureCloud forLocation(String location) {
            String normalized = StringUtils.defaultString(location).replace(" ", "").toLowerCase();
            for (AzureCloud cloud : values()) {
                for (String prefix : cloud.locationPrefixes) {
                    if (normalized.startsWith(prefix)) {
                        return cloud;
                    }
                }
            }
            return GLOBAL;
        }
    }

    private AzureUtilities() {
    }

    /**
     * The location of the virtual machine the manager runs on, or "" when it runs elsewhere.
     */
    public static String getLocationNameFromMetadata() {
        String endpoint = System.getProperty(METADATA_ENDPOINT_PROPERTY, DEFAULT_METADATA_ENDPOINT);
        RequestConfig config = RequestConfig.custom().setConnectTimeout(METADATA_TIMEOUT_MS).setSocketTimeout(METADATA_TIMEOUT_MS).build();
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).useSystemProperties().build()) {
            HttpGet get = new HttpGet(endpoint + LOCATION_PATH);
            get.setHeader("Metadata", "true");
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            log.debug("No Azure instance metadata: " + e.getMessage());
        }
        return "";
    }

    public static String getAzureApiEntryPoint(String location) {
        return AzureCloud.forLocation(location).apiEntryPoint;
    }

    public static String getAzureAdLoginEndPoint(String location) {
        return AzureCloud.forLocation(location).adLoginEndPoint;
    }

    /**
     * Whether an endpoint an account names is one of Azure's (over HTTPS); blank means the
     * default and is allowed.
     */
    public static boolean isEndPointAllowed(String endPoint) {
        if (StringUtils.isBlank(endPoint)) {
            return true;
        }
        try {
            URI uri = URI.create(endPoint.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                return false;
            }
            String host = uri.getHost().toLowerCase();
            for (AzureCloud cloud : AzureCloud.values()) {
                if (host.equals(URI.create(cloud.apiEntryPoint).getHost()) || host.equals(URI.create(cloud.adLoginEndPoint).getHost())) {
                    return true;
                }
            }
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The administrator's message for a failed connection to an Azure account; a failure other
     * than a CloudException gets the general connection message.
     */
    public static String getErrorMessageFromAzureConnectionException(Exception e, ResourceManager rm) {
        CloudStatus status = e instanceof CloudException ? ((CloudException) e).getCloudStatus() : null;
        if (status != null && status != CloudStatus.NORMAL && status != CloudStatus.CONNECTION_FAILED) {
            return rm.getString("error.cloudProvider.azure." + status.name());
        }
        if (e instanceof CloudServiceException) {
            return rm.format("error.unableToEstablishCloudProviderConnectionServiceIssue", CloudProvider.AZURE_ARM.getUserLabel(rm.getLocale()));
        }
        return rm.format("error.unableToEstablishCloudProviderConnection", CloudProvider.AZURE_ARM.getUserLabel(rm.getLocale()));
    }

    /**
     * The body of an HTTP GET of the address.
     *
     * @throws IOException when the request fails or does not succeed
     */
    public static String getResponseFromURL(String url) throws IOException {
        try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().build()) {
            HttpResponse response = client.execute(new HttpGet(url));
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                throw new IOException("GET " + url + " answered " + response.getStatusLine());
            }
            return body;
        }
    }
}
