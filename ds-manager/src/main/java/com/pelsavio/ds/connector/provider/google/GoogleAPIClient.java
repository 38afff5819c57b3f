/*
 * Wraps Google Compute and Cloud Resource Manager service clients that share one pooled Apache
 * HTTP transport and one service account credential, and pages through projects, instances and
 * machine types. The nested Builder checks settings, builds the transport with an optional proxy
 * and SSL factory, parses the JSON key into scoped credentials, then constructs the client and
 * applies the page size and root URL. Setting a root URL rebuilds the credential and both service
 * clients, so it must happen before any calls are made. testConnection and verifyProjectVisible
 * probe access with one-result aggregated instance lists, and close shuts down the shared
 * transport.
 */
package com.pelsavio.ds.connector.provider.google;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.cloudresourcemanager.CloudResourceManager;
import com.google.api.services.cloudresourcemanager.model.ListProjectsResponse;
import com.google.api.services.cloudresourcemanager.model.Project;
import com.google.api.services.compute.Compute;
import com.google.api.services.compute.model.Instance;
import com.google.api.services.compute.model.InstanceAggregatedList;
import com.google.api.services.compute.model.InstancesScopedList;
import com.google.api.services.compute.model.MachineType;
import com.google.api.services.compute.model.MachineTypeAggregatedList;
import com.google.api.services.compute.model.MachineTypesScopedList;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.http.HttpTransportFactory;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.pelsavio.ds.connector.common.ConnectorException;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The constructor is protected, so instances normally come from Builder, which applies the page
 * size and root URL only after construction.
 */
public class GoogleAPIClient implements Closeable {

    protected static final Log log = LogFactory.getLog(GoogleAPIClient.class);

    /**
     * Set as the application name on both service builders.
     */
    public static final String APPLICATION_NAME = "DeepSecurityManager-GoogleConnector/1.0";

    /**
     * One Jackson factory shared by both service clients for JSON parsing.
     */
    protected static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    /**
     * Compared ignoring case with each project's lifecycle state; listProjects keeps only the
     * projects that match.
     */
    protected static final String PROJECT_LIFECYCLE_STATE_ACTIVE = "ACTIVE";

    /**
     * Shared default for the client and its Builder; Builder.setPageSize can replace it with any
     * value of at least one.
     */
    protected static final int DEFAULT_PAGE_SIZE = 500;

    /** Google service client initialization */
    private HttpTransport httpTransport;

    /**
     * Replaced rather than changed in place by setRootUrl, because the token server URI is fixed
     * when the credential is built.
     */
    private ServiceAccountCredentials credential;

    /** Google Compute/cloudResourceManager connection setting */
    private int pageSize = DEFAULT_PAGE_SIZE;

    // null get default
    private String rootUrl = null;

    /**
     * Bound to the credential and root URL in force when it was built, which is why setRootUrl
     * rebuilds it.
     */
    private Compute computeService;

    private CloudResourceManager resourceManager;

    /** Constructor, this class will be instanced by GoogleAPIClient.Builder only. */
    protected GoogleAPIClient(HttpTransport httpTransport, ServiceAccountCredentials credential) {
        // Both checks run before the services are created, since each create method wraps the
        // credential and the transport.
        Validate.notNull(httpTransport, "HttpTransport should not be null.");
        Validate.notNull(credential, "Credential should not be null.");
        this.httpTransport = httpTransport;
        this.credential = credential;
        // Built while rootUrl is still null, so these first clients use the library's default
        // endpoints until setRootUrl replaces them.
        this.computeService = createComputeService();
        this.resourceManager = createCloudResourceManagerService();
    }

    /**
     * No range check here; Builder.setPageSize rejects values below one before build calls this.
     * Only later list calls see the new value.
     */
    protected void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    ///////////////////////////////////////////////////////
    // Overridden accessor methods
    ///////////////////////////////////////////////////////

    public String getRootUrl() {
        return rootUrl;
    }

    /**
     * The field is assigned first because both create methods read getRootUrl. Builder calls this
     * only with a non-blank URL that passed its validator.
     */
    protected void setRootUrl(String rootUrl) throws URISyntaxException {
        this.rootUrl = rootUrl;
        // re-created credential as token uri is changed.
        this.credential = credential.toBuilder().setTokenServerUri(new URI(rootUrl)).build();
        // re-created necessary objects.
        this.computeService = createComputeService();
        this.resourceManager = createCloudResourceManagerService();
    }

    ///////////////////////////////////////////////////////
    // Public accessor methods : API
    ///////////////////////////////////////////////////////

    /**
     * Close connection and release related resources.
     */
    @Override
    public void close() {
        // The credential's token requests and both services all go through this one transport. A
        // shutdown error is logged at debug level and not rethrown.
        try {
            if (httpTransport != null) {
                httpTransport.shutdown();
            }
        } catch (IOException e) {
            log.debug("Error while shutting down Google HttpTransport.", e);
        }
    }

    /**
     * Valid whether the credentials has enough permissions to fetch resources from Google by testing compute list projects API.
     *
     * @return available projects list
     * @throws ConnectorException
     * @throws IOException
     */
    public List<Project> testConnection() throws ConnectorException, IOException {
        List<Project> allProjectList = listProjects();
        List<Project> normalProjects = new ArrayList<>();
        for (Project project : allProjectList) {
            if (!GoogleConnectorUtilities.isAutoGeneratedProjectID(project.getProjectId())) {
                normalProjects.add(project);
            }
        }
        if (normalProjects.isEmpty()) {
            throw new ConnectorException("There is no project visible by provided credential.",
                    GoogleConnectorExceptionErrorCode.GOOGLE_API_PROJECT_NOT_FOUND);
        }
        // One Instances handle is reused for each probe in the loop.
        Compute.Instances instances = computeService.instances();
        // look for first Candidate which can be visible by API with Compute permission.
        Map<Project, GoogleJsonResponseException> responseExceptionByProject = new HashMap<>();
        // Projects are tried in list order, and the loop stops at the first Compute call that
        // succeeds. Each JSON error response is recorded per project; other IOExceptions are not
        // caught and leave the method at once.
        for (Project proj : normalProjects) {
            try {
                testComputeAPI(instances, proj.getProjectId());
             // any of projects is valid, is fine.
             break;
            } catch (GoogleJsonResponseException googleException) {
               responseExceptionByProject.put(proj, googleException);
            }
        }
        // A map size equal to the candidate count means every project failed. Example: with three
        // candidates where the first two fail and the third succeeds, the map holds two entries,
        // so the else branch logs them at info level and the projects are still returned.
        if(responseExceptionByProject.size() == normalProjects.size()) {
            // Fail all without any success, throw exception to let our service know.
            String aggregatedErrorMessage = GoogleConnectorUtilities.formatGoogleResponseExceptionMessages(responseExceptionByProject);
            log.warn("All projects failed during Compute API test invocation. \n"
                            + aggregatedErrorMessage);
            throw new ConnectorException(aggregatedErrorMessage, GoogleConnectorExceptionErrorCode.GOOGLE_API_ERROR);
        } else if (!responseExceptionByProject.isEmpty()) {
            String aggregatedErrorMessage = GoogleConnectorUtilities.formatGoogleResponseExceptionMessages(responseExceptionByProject);
            String message = String.format("All project size %d. Non auto-generated project size %d. Error during"
                            + " test connection .%n%s ", allProjectList.size(),normalProjects.size(),
                    aggregatedErrorMessage);
            log.info(message);
        }
        return normalProjects;
    }

    /**
     * Fetch visible resource list from provided project ID with specified Compute instance getting.
     *
     * @param instances
     * @param projectId
     * @throws IOException
     */
    protected void testComputeAPI(Compute.Instances instances, String projectId) throws IOException {
        // A maxResults of 1 keeps the probe response small; the result is thrown away, and only
        // success or an exception matters.
        Compute.Instances.AggregatedList aggregatedListRequest = instances.aggregatedList(projectId);
        aggregatedListRequest.setMaxResults(1l);
        aggregatedListRequest.execute();
    }

    /**
     * Create the Cloud Resource Manager service client with the current credential and root URL.
     *
     * @return
     */
    protected CloudResourceManager createCloudResourceManagerService() {
        // The adapter attaches the credential's access token to each request, so the credential
        // field must already be final for this service when it is built.
        HttpRequestInitializer requestInitializer = new HttpCredentialsAdapter(credential);

        CloudResourceManager.Builder builder = new CloudResourceManager.Builder(httpTransport, JSON_FACTORY,
                requestInitializer).setApplicationName(APPLICATION_NAME);

        // A null or blank root URL keeps the library's default endpoint.
        if (StringUtils.isNotBlank(getRootUrl())) {
            builder.setRootUrl(rootUrl);
        }

        return builder.build();
    }

    /**
     * Follows the same pattern as createCloudResourceManagerService, for the Compute API.
     */
    protected Compute createComputeService() {
        HttpRequestInitializer requestInitializer = new HttpCredentialsAdapter(credential);

        Compute.Builder builder = new Compute.Builder(httpTransport, JSON_FACTORY, requestInitializer)
                .setApplicationName(APPLICATION_NAME);

        if (StringUtils.isNotBlank(getRootUrl())) {
            builder.setRootUrl(rootUrl);
        }

        return builder.build();
    }

    ///////////////////////////////////////////////////////
    // Resource access methods
    ///////////////////////////////////////////////////////

    /**
     * Fetch visible project list with specified Google Resource MGR API.
     *
     * @return
     * @throws IOException
     */
    public List<Project> listProjects() throws GoogleJsonResponseException, IOException {
        CloudResourceManager.Projects projects = resourceManager.projects();
        List<Project> result = new ArrayList<>();
        CloudResourceManager.Projects.List listProjectRequest = null;
        ListProjectsResponse response = null;
        // The first pass has no response, so no page token is sent. Each later pass sends the
        // previous nextPageToken, and the loop ends when a response has none. Example: 1200
        // projects at page size 500 take three requests returning 500, 500 and 200.
        do {
            listProjectRequest = projects.list();
            listProjectRequest.setPageSize(getPageSize());
            if (response != null && response.getNextPageToken() != null) {
                listProjectRequest.setPageToken(response.getNextPageToken());
            }
            response = listProjectRequest.execute();
            // A page with no project list adds nothing, but by itself it does not end paging.
            if (response != null && response.getProjects() != null) {
                List<Project> projectList = response.getProjects();
                addActiveProjectListIntoResult(result, projectList);
            }
        } while (listProjectRequest == null || (response != null && response.getNextPageToken() != null));
        // The ID list is built only when debug logging is on, so normal runs skip the extra loop.
        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Service Account : ").append(credential.getClientEmail());
            List<String> projectIDs = new ArrayList<>();
            for (Project project : result) {
                projectIDs.add(project.getProjectId());
            }
            sb.append(", Projects IDs : ").append(projectIDs.toString());
            log.debug(sb.toString());
        }
        return result;
    }

    /**
     * Null entries are skipped. Projects that are not ACTIVE are dropped and, only at debug level,
     * logged.
     */
    private void addActiveProjectListIntoResult(List<Project> result, List<Project> projectList) {
        for (Project project : projectList) {
            if (project == null) {
                continue;
            }
            if (PROJECT_LIFECYCLE_STATE_ACTIVE.equalsIgnoreCase(project.getLifecycleState())) {
                result.add(project);
            } else if (log.isDebugEnabled()) {
                String msg = String.format("Skip processing project:%s(%s) as it is not in ACTIVE state. Current state:%s.",
                        project.getName(), project.getProjectId(), project.getLifecycleState());
                log.debug(msg);
            }
        }
    }

    /**
     * Fetch visible resource list from provided project ID with specified Compute instance listing.
     *
     * @param project
     * @return
     * @throws IOException
     */
    public Map<String, List<Instance>> listInstances(Project project) throws IOException {
        Compute.Instances instances = computeService.instances();
        Map<String, List<Instance>> result = new HashMap<>();
        Compute.Instances.AggregatedList aggregatedListRequest = null;
        InstanceAggregatedList aggregatedListResponse = null;

        // Uses the same token paging as listProjects. Each page is merged into result, so a zone
        // whose instances span several pages accumulates all of them.
        do {
            aggregatedListRequest = instances.aggregatedList(project.getProjectId());
            // The int pageSize is widened to long because the request takes maxResults as a long.
            aggregatedListRequest.setMaxResults((long) pageSize);
            if (aggregatedListResponse != null && aggregatedListResponse.getNextPageToken() != null) {
                aggregatedListRequest.setPageToken(aggregatedListResponse.getNextPageToken());
            }
            aggregatedListResponse = aggregatedListRequest.execute();
            mergeInstancesAndGroupByZoneID(result, aggregatedListResponse);
        } while (aggregatedListRequest == null
                || (aggregatedListResponse != null && aggregatedListResponse.getNextPageToken() != null));

        return result;
    }

    /**
     * Groups instances by the aggregated list's scope key. A scope whose instance list is null
     * gets no map entry, and instances for a key seen on several pages are appended in page order.
     */
    private void mergeInstancesAndGroupByZoneID(Map<String, List<Instance>> result,
            InstanceAggregatedList aggregatedListResponse) {
        if (aggregatedListResponse != null && aggregatedListResponse.getItems() != null
                && !aggregatedListResponse.getItems().isEmpty()) {

            Map<String, InstancesScopedList> items = aggregatedListResponse.getItems();

            for (Map.Entry<String, InstancesScopedList> entry : items.entrySet()) {
                InstancesScopedList instancesScopeList = entry.getValue();
                String zoneId = entry.getKey();
                if (instancesScopeList != null && instancesScopeList.getInstances() != null) {
                    List<Instance> instanceList = result.computeIfAbsent(zoneId, x -> new ArrayList<>());
                    instanceList.addAll(instancesScopeList.getInstances());
                }
            }
        }
    }

    /**
     * Pages like listInstances, but flattens all scopes into one map keyed by machine type name.
     */
    public Map<String, MachineType> listMachineTypes(Project project) throws IOException {
        Compute.MachineTypes machineTypes = computeService.machineTypes();
        Map<String, MachineType> result = new HashMap<>();
        Compute.MachineTypes.AggregatedList aggregatedListRequest = null;
        MachineTypeAggregatedList aggregatedListResponse = null;

        do {
            aggregatedListRequest = machineTypes.aggregatedList(project.getProjectId());
            aggregatedListRequest.setMaxResults((long) pageSize);
            if (aggregatedListResponse != null && aggregatedListResponse.getNextPageToken() != null) {
                aggregatedListRequest.setPageToken(aggregatedListResponse.getNextPageToken());
            }
            aggregatedListResponse = aggregatedListRequest.execute();
            mapMachineTypeResponse(result, aggregatedListResponse);
        } while (aggregatedListRequest == null
                || (aggregatedListResponse != null && aggregatedListResponse.getNextPageToken() != null));

        return result;
    }

    private void mapMachineTypeResponse(Map<String, MachineType> result,
            MachineTypeAggregatedList aggregatedListResponse) {
        if (aggregatedListResponse != null && aggregatedListResponse.getItems() != null
                && !aggregatedListResponse.getItems().isEmpty()) {

            Map<String, MachineTypesScopedList> items = aggregatedListResponse.getItems();

            for (Map.Entry<String, MachineTypesScopedList> entry : items.entrySet()) {
                MachineTypesScopedList machineTypesScopeList = entry.getValue();
                if (machineTypesScopeList != null && machineTypesScopeList.getMachineTypes() != null) {
                    List<MachineType> machineTypeList = machineTypesScopeList.getMachineTypes();
                    for (MachineType machineType : machineTypeList) {
                        String name = machineType.getName();
                        // computeIfAbsent keeps the first type seen for each name. Example: a name
                        // listed under two zones maps to the entry from whichever scope was
                        // iterated first, and later entries are ignored.
                        result.computeIfAbsent(name, x -> machineType);
                    }
                }
            }
        }
    }

    /**
     * A single direct lookup with no paging; HTTP errors such as not-found reach the caller as
     * IOExceptions.
     */
    public Instance getInstance(String projectID, String zoneID, String instanceID) throws IOException {
        Compute.Instances instances = computeService.instances();
        Compute.Instances.Get getRequest = instances.get(projectID, zoneID, instanceID);
        return getRequest.execute();
    }

    /**
     *
     * @param projectID
     * @return true - project visible; false - project not visible; null - failed to verify project's visibility.
     */
    public Boolean verifyProjectVisible(String projectID) {
        // Returns one of three values: TRUE when the one-result probe returns any scope items,
        // FALSE for an empty response or an HTTP error below 500, and null for a 5xx status or any
        // other IOException.
        try {
            Compute.Instances instances = computeService.instances();
            Compute.Instances.AggregatedList aggregatedListRequest = instances.aggregatedList(projectID);
            aggregatedListRequest.setMaxResults(1l);
            InstanceAggregatedList aggregatedListResponse = aggregatedListRequest.execute();
            // A call that succeeds but returns no items still counts as not visible.
            if (aggregatedListResponse != null && aggregatedListResponse.getItems() != null
                    && !aggregatedListResponse.getItems().isEmpty()) {
                String msg = String.format("GoogleProject with ID:%s is visible. Server response:%s", projectID,
                        aggregatedListResponse.toPrettyString());
                log.info(msg);
                return Boolean.TRUE;
            } else {
                String msg = String.format("verifyProjectVisible with project ID:%s got response:%s", projectID,
                        aggregatedListResponse == null ? "null" : aggregatedListResponse.toPrettyString());
                log.warn(msg);
                return Boolean.FALSE;
            }
        } catch (HttpResponseException e) {
            // A status of 500 or above leaves visibility unknown, so the method returns null; a
            // lower status such as 403 or 404 means not visible. This catch must come before the
            // IOException one because HttpResponseException is a subclass of IOException.
            if (e.getStatusCode() >= 500) {
                String msg = String.format("Unable to verify project visibility of projectID:%s. Server response:%s",
                        projectID, e.getContent());
                log.warn(msg);
                return null;
            } else {
                String msg = String.format("GoogleProject with ID:%s is not visible. Server response:%s", projectID,
                        e.getContent());
                log.info(msg);
                return Boolean.FALSE;
            }
        } catch (IOException e) {
            // Transport failures such as timeouts also leave visibility unknown.
            String msg = String.format("Unable to verify project visibility of projectID:%s.", projectID);
            log.warn(msg, e);
            return null;
        }
    }

    /**
     * Builder class for GoogleAPIClient.
     */
    public static class Builder {

        /**
         * Pool limits: at most 20 connections per route and 200 in total, set on the connection
         * manager and repeated on the client builder.
         */
        private static final int MAX_CONNECTION_PER_ROUTE = 20;

        private static final int MAX_CONNECTION = 200;

        /**
         * Socket send and receive buffer size, in bytes.
         */
        private static final int BUFFER_SIZE = 8192;

        /**
         * Timeouts in milliseconds: 60000 to lease a pooled connection, and 30000 each for
         * connecting and for socket reads.
         */
        private static final int ONE_MINUTE = 60 * 1000;

        private static final int THIRTY_SECONDS = 30 * 1000;

        /**
         * Only these two schemes are registered for sockets and accepted by setRootUrl.
         */
        private static final String SCHEMA_HTTP = "http";

        private static final String SCHEMA_HTTPS = "https";

        /** includes certificate and private Key info */
        private String credentialString;

        /**
         * Copied to the client in build; setPageSize keeps it at one or more.
         */
        private int pageSize = DEFAULT_PAGE_SIZE;

        private String proxyHost;

        /**
         * Used only when proxyHost is set; otherwise it stays 0.
         */
        private int proxyPort;

        private String proxyUsername;

        private String proxyPassword;

        /**
         * Null unless setRootUrl accepted a value; build applies it only when it is non-blank.
         */
        private String rootUrl;

        /**
         * Optional; when it is null, the HTTPS registry entry uses the default SSL socket factory.
         */
        private SSLConnectionSocketFactory sslSocketFactory;

        /**
         * Constructor.
         * 
         * @param credentialString
         */
        public Builder(String credentialString) {
            // Only blankness is checked here. The JSON is parsed in build, so bad content fails
            // there.
            Validate.notBlank(credentialString, "Credential string should not be null.");
            this.credentialString = credentialString;
        }

        /**
         * The username and password are not checked and may be null; they are used only as
         * credentials scoped to the proxy.
         */
        public Builder setProxy(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword) {
            Validate.notBlank(proxyHost, "Proxy host should not be blank");
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            this.proxyUsername = proxyUsername;
            this.proxyPassword = proxyPassword;
            return this;
        }

        public Builder setSSLSocketFactory(SSLConnectionSocketFactory sslSocketFactory) {
            Validate.notNull(sslSocketFactory, "Socket factory should not be null.");
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public Builder setPageSize(int pageSize) {
            // Zero and negative sizes are rejected here, the only range check that page size gets.
            if (pageSize < 1) {
                throw new IllegalArgumentException("Page size should not less than one.");
            }
            this.pageSize = pageSize;
            return this;
        }

        /**
         * @param rootUrl
         * @return build
         */
        public Builder setRootUrl(String rootUrl) {
            // Blank input, or a URL that fails the validator for http or https, throws and leaves
            // the previous value in place.
            String[] schemes = { SCHEMA_HTTP, SCHEMA_HTTPS };
            UrlValidator urlValidator = new UrlValidator(schemes);
            if (StringUtils.isBlank(rootUrl) || !urlValidator.isValid(rootUrl)) {
                throw new IllegalArgumentException("Root URL is not valid");
            }
            this.rootUrl = rootUrl;
            return this;
        }

        /**
         * The transport is created first and passed to the credential and the client. If parsing,
         * construction or root URL setup throws, the transport is shut down before the error is
         * rethrown, so a failed build leaves no open transport.
         */
        public GoogleAPIClient build() throws IOException, URISyntaxException {
            /** Prepare http transport */
            ApacheHttpTransport httpTransport = createHttpTransport(proxyHost, proxyPort, proxyUsername, proxyPassword,
                    sslSocketFactory);
            try {
                /** Prepare credential */
                ServiceAccountCredentials credential = createServiceAccountCredential(credentialString, httpTransport);

                GoogleAPIClient client = new GoogleAPIClient(httpTransport, credential);
                // set page size config.
                client.setPageSize(pageSize);
                // Runs after construction so the credential gets the new token URI and both
                // services are rebuilt for this root URL.
                if (StringUtils.isNotBlank(rootUrl)) {
                    client.setRootUrl(rootUrl);
                }
                return client;
            } catch (IOException | URISyntaxException | RuntimeException e) {
                try {
                    httpTransport.shutdown();
                } catch (IOException shutdownError) {
                    // A shutdown failure is attached as suppressed, so the original cause remains
                    // the thrown exception.
                    e.addSuppressed(shutdownError);
                }
                throw e;
            }
        }

        /**
         * Builds a pooled Apache client with a socket factory registry for http and https, pool
         * limits, fixed buffers and timeouts, and redirects and automatic retries turned off. When
         * a proxy host is given, it also sets a proxy route with basic credentials.
         */
        protected static ApacheHttpTransport createHttpTransport(String proxyHost, int proxyPort, String proxyUsername,
                String proxyPassword, SSLConnectionSocketFactory sslSocketFactory) {

            SocketConfig socketConfig = SocketConfig.custom().setRcvBufSize(BUFFER_SIZE).setSndBufSize(BUFFER_SIZE)
                    .build();

            SSLConnectionSocketFactory httpsSocketFactory = sslSocketFactory != null ? sslSocketFactory
                    : SSLConnectionSocketFactory.getSocketFactory();
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register(SCHEMA_HTTP, PlainConnectionSocketFactory.getSocketFactory())
                    .register(SCHEMA_HTTPS, httpsSocketFactory).build();
            // The nulls take the default connection factory, port resolver and DNS resolver; a
            // time-to-live of -1 gives pooled connections no fixed expiry.
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                    socketFactoryRegistry, null, null, null, -1, TimeUnit.MILLISECONDS);
            // A negative value turns off the stale-connection check before a pooled connection is
            // reused.
            connectionManager.setValidateAfterInactivity(-1);
            connectionManager.setMaxTotal(MAX_CONNECTION);
            connectionManager.setDefaultMaxPerRoute(MAX_CONNECTION_PER_ROUTE);
            connectionManager.setDefaultSocketConfig(socketConfig);

            // useSystemProperties lets JVM system properties supply defaults for any settings not
            // set explicitly here.
            HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties().setDefaultSocketConfig(socketConfig)
                    .setMaxConnTotal(MAX_CONNECTION).setMaxConnPerRoute(MAX_CONNECTION_PER_ROUTE)
                    .setConnectionManager(connectionManager).disableRedirectHandling().disableAutomaticRetries();

            if (sslSocketFactory != null) {
                builder.setSSLSocketFactory(sslSocketFactory);
            }

            CredentialsProvider credentialsProvider = null;
            // With no proxy host, connections go direct and no credentials provider is set.
            if (!StringUtils.isBlank(proxyHost)) {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);

                credentialsProvider = new BasicCredentialsProvider();
                // The credentials are scoped to the proxy's host and port, so they answer only
                // that proxy's authentication challenges.
                credentialsProvider.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(proxyUsername, proxyPassword));

                builder.setDefaultCredentialsProvider(credentialsProvider).setRoutePlanner(routePlanner);
            }

            RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(ONE_MINUTE)
                    .setConnectTimeout(THIRTY_SECONDS).setSocketTimeout(THIRTY_SECONDS).build();

            builder.setDefaultRequestConfig(requestConfig);

            return new ApacheHttpTransport(builder.build());
        }

        /**
         * @param credential
         * @return
         * @throws IOException
         */
        protected ServiceAccountCredentials createServiceAccountCredential(String credential,
                HttpTransport httpTransport) throws IOException {
            // Wrapping this same transport makes the OAuth token requests use the proxy, SSL
            // factory and pool configured above.
            GoogleCustomizedHttpTransportFactory transportFactory = new GoogleCustomizedHttpTransportFactory(httpTransport);
            ServiceAccountCredentials srvActCredential = ServiceAccountCredentials
                    .fromStream(new ByteArrayInputStream(credential.getBytes(StandardCharsets.UTF_8)), transportFactory);
            // Scopes are added only when the parsed key requires them; both are read-only, which
            // covers the list and get calls this client makes.
            if (srvActCredential.createScopedRequired()) {
                List<String> scopes = new ArrayList<>();
                scopes.add("https://www.googleapis.com/auth/compute.readonly");
                scopes.add("https://www.googleapis.com/auth/cloud-platform.read-only");
                srvActCredential = (ServiceAccountCredentials) srvActCredential.createScoped(scopes);
            }
            return srvActCredential;
        }
    }

    /**
     * Google API HttpTransportFactory implementation to support proxy configuration.
     */
    public static class GoogleCustomizedHttpTransportFactory implements HttpTransportFactory {

        /**
         * Holds one shared transport rather than a recipe for making new ones.
         */
        private HttpTransport httpTransport;

        public GoogleCustomizedHttpTransportFactory(HttpTransport httpTransport) {
            this.httpTransport = httpTransport;
        }

        /**
         * Returns the same instance on every call, so the credential shares the client's pool, and
         * that pool stops when close shuts the transport down.
         */
        @Override
        public HttpTransport create() {
            return httpTransport;
        }
    }
}
