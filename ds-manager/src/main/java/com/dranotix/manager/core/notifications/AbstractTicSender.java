/*
 * Turns a batch of events into logs through the subclass and posts them as one JSON array to a
 * threat intelligence service. processListImpl reads three system settings for the server URL,
 * company GUID and service token. It returns without sending when any of them is blank or when the
 * subclass yields no logs. Otherwise send builds a POST to api/logs/ plus the lowercase log type,
 * with a bearer token and a company header. A non-2xx answer is only logged as a warning, while
 * exceptions from the request reach the caller.
 */
package com.dranotix.manager.core.notifications;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.DSMHttpClientWithProxy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Sends events, as logs of the plug-in's {@link TICLog} kind, to the threat intelligence service
 * of managed detection and response, when the tenant set it up (mdrServerURL, mdrCompanyGUID and
 * mdrServiceToken): a POST of the JSON array of logs to &lt;server&gt;/api/logs/&lt;type&gt;.
 */
public abstract class AbstractTicSender extends AbstractNotificationSender {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(AbstractTicSender.class);

    static final String PATH_LOGS = "api/logs/";
    static final String COMPANY_HEADER = "Company-Id";
    /**
     * 30 000 ms, used for both the connect timeout and the socket read timeout.
     */
    static final int TIMEOUT_MS = 30 * 1000;

    /**
     * The kinds of logs the service takes.
     */
    public enum TICLogType {
        IM, DPI, LI, FW, AM, WRS, AC;

        public String getPath() {
            // Locale.ROOT keeps the path the same under any default locale, so WRS always becomes
            // "wrs".
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * A log: the computer's fields here, the event's in the subclass.
     */
    public abstract static class TICLog implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Boxed, so it can be null; a Gson built as in toJson leaves null fields out of the JSON.
         */
        private Integer hostID;
        private String hostName;
        private String hostIP;
        private String hostGuid;
        private String hostAgentVersion;

        public Integer getHostID() {
            return hostID;
        }

        public void setHostID(Integer hostID) {
            this.hostID = hostID;
        }

        public String getHostName() {
            return hostName;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public String getHostIP() {
            return hostIP;
        }

        public void setHostIP(String hostIP) {
            this.hostIP = hostIP;
        }

        public String getHostGuid() {
            return hostGuid;
        }

        public void setHostGuid(String hostGuid) {
            this.hostGuid = hostGuid;
        }

        public String getHostAgentVersion() {
            return hostAgentVersion;
        }

        public void setHostAgentVersion(String hostAgentVersion) {
            this.hostAgentVersion = hostAgentVersion;
        }
    }

    protected AbstractTicSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
        super(context, telemetryPublisher);
    }

    /**
     * The logs of the events the sender handles (the others are left out).
     */
    protected abstract List<? extends TICLog> processEventList(List<? extends ITagableObject> events, TNSession session) throws Exception;

    public abstract Namespace getNamespace();

    public abstract TICLogType getTICLogType();

    @Override
    public void processListImpl(List<? extends ITagableObject> events, TNSession session) throws Exception {
        String serverURL = Settings.loadSystemSettingAsString(SystemSettingEditable.mdrServerURL, session);
        String companyGUID = Settings.loadSystemSettingAsString(SystemSettingEditable.mdrCompanyGUID, session);
        String serviceToken = Settings.loadSystemSettingAsString(SystemSettingEditable.mdrServiceToken, session);
        // Whitespace-only values count as unset, so a tenant without all three settings sends
        // nothing and processEventList is never called.
        if (isEmpty(serverURL) || isEmpty(companyGUID) || isEmpty(serviceToken)) {
            return;
        }
        // Only reached once the service is configured, so events are not converted when nothing
        // would be sent.
        List<? extends TICLog> logs = processEventList(events, session);
        if (logs == null || logs.isEmpty()) {
            return;
        }
        send(serverURL, companyGUID, serviceToken, logs, session);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * The logs as sent.
     */
    public static String toJson(List<? extends TICLog> logs) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
        return gson.toJson(logs);
    }

    protected void send(String serverURL, String companyGUID, String serviceToken, List<? extends TICLog> logs, TNSession session) throws Exception {
        String base = serverURL.endsWith("/") ? serverURL : serverURL + "/";
        // URI.create throws IllegalArgumentException when the configured URL is malformed, and
        // that exception ends the batch.
        HttpPost request = new HttpPost(URI.create(base).resolve(PATH_LOGS + getTICLogType().getPath()));
        request.setHeader("Authorization", "Bearer " + serviceToken);
        request.setHeader(COMPANY_HEADER, companyGUID);
        request.setEntity(new StringEntity(toJson(logs), ContentType.APPLICATION_JSON));
        // The client is closed after each send, so each batch opens its own connection.
        try (DSMHttpClientWithProxy httpClient = new DSMHttpClientWithProxy("https", session)) {
            httpClient.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build());
            // The registry maps the http and https schemes; https sockets come from the factory
            // DSMTrustManager builds for this context.
            httpClient.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new DSMTrustManager(context).getSSLConnectionFactory())
                    .build()));
            HttpResponse response = httpClient.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // The body is read to release the entity and to include it in the warning; it is empty
            // when the response has no entity.
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            // Only 200 to 299 counts as accepted, so 204 passes and 401 is logged. There is no
            // retry, so a refused batch is not sent again.
            if (status < 200 || status >= 300) {
                log.warn("The threat intelligence service " + request.getURI() + " refused " + logs.size() + " logs: " + status + " " + body);
            }
        }
    }
}
