package com.dranotix.manager.core.protocol.session;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.hostobjects.AgentState;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.manager.core.protocol.exceptions.ProtocolAgentOperationException;
import com.dranotix.manager.core.protocol.exceptions.ProtocolNetworkException;
import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.dranotix.manager.core.protocol.objects.Commands;
import com.dranotix.manager.core.protocol.objects.Database;
import com.dranotix.manager.core.protocol.objects.GetEventsRequest;
import com.dranotix.manager.core.protocol.objects.GetEventsResponse;
import com.dranotix.manager.core.protocol.objects.HostInterface;
import com.dranotix.manager.core.protocol.objects.Message;
import com.dranotix.manager.core.protocol.objects.Request;
import com.dranotix.manager.core.protocol.objects.Response;
import com.dranotix.manager.core.protocol.objects.SecurityConfiguration;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.IAgentCommsTransport;
import com.pelsavio.ds.comms.http.legacy.HttpRequest;
import com.pelsavio.ds.comms.http.legacy.HttpResponse;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.comms.ssl.NoAgentIdentityException;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A conversation with one agent. Commands go as {@link Message}s over a transport: a direct HTTPS
 * connection to the agent's port when the manager may contact the agent, or a transport the caller hands
 * in (the socket the agent opened, or the database queue). The session remembers the agent's last status,
 * the commands the agent asked the manager to issue, and the code and message of the last error.
 */
public class CommandProtocolSession {

    protected static final Log log = LogFactory.getLog(CommandProtocolSession.class);

    /**
     * The port agents listen on for the manager, unless the "agentPort" property says otherwise.
     */
    public static final int DEFAULT_AGENT_PORT = 4118;

    /**
     * The oldest agent version the manager works with.
     */
    public static final String MINIMUM_AGENT_VERSION = "9.0.0.0";

    public static final String URL_PACKET_LOG = "/PacketLog";
    public static final String URL_PAYLOAD_LOG = "/PayloadLog";
    public static final String URL_DIAGNOSTIC_PACKAGE = "/DiagnosticPackage";
    public static final String COMMAND_GENERATE_DIAGNOSTIC_PACKAGE = "GenerateDiagnosticPackage";

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 120000;

    /**
     * The code of the last failed command; 0 after {@link #resetErrorCodeAndMessage()}.
     */
    public int m_lastErrorCode = 0;
    /**
     * The message of the last failed command, when the agent gave one.
     */
    public String m_lastErrorMessage = null;

    private final ILimitedContext context;
    private final IAgentCommsTransport transport;
    private AgentStatus agentStatus;
    private final Set<String> requestedCommands = new LinkedHashSet<String>();

    /**
     * A session over a direct connection to the agent on a host name.
     *
     * @param activated - true when the agent is expected to be activated (it then answers as the agent of
     *                  this manager); false for an agent that waits for activation
     */
    public CommandProtocolSession(String hostname, boolean activated, ILimitedContext context) {
        this(new DirectTransport(hostname, getAgentPort(), activated), context);
    }

    /**
     * A session over a direct connection to the agent of a host.
     */
    public CommandProtocolSession(Host host, boolean activated, ILimitedContext context) {
        this(host.getHostname(), activated, context);
    }

    /**
     * A session over a transport the caller opened.
     */
    public CommandProtocolSession(IAgentCommsTransport transport, ILimitedContext context) {
        this.transport = transport;
        this.context = context;
    }

    static int getAgentPort() {
        String port = null;
        try {
            port = ManagerGlobals.getProperty("agentPort");
        } catch (RuntimeException ex) {
            // no settings loaded
        }
        if (port != null && !port.trim().isEmpty()) {
            return Integer.parseInt(port.trim());
        }
        return DEFAULT_AGENT_PORT;
    }

    public ILimitedContext getContext() {
        return context;
    }

    public IAgentCommsTransport getTransport() {
        return transport;
    }

    public String getHostname() {
        return transport.getHostName();
    }

    /**
     * Opens the connection to the agent.
     *
     * @throws ProtocolNetworkException when the agent cannot be reached
     */
    public void connect() throws ProtocolException {
        if (!transport.isConnected()) {
            transport.connect();
        }
    }

    public void disconnect() {
        try {
            transport.disconnect();
        } catch (RuntimeException ex) {
            log.debug("Error disconnecting from " + transport.getHostName(), ex);
        }
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    public void resetErrorCodeAndMessage() {
        m_lastErrorCode = 0;
        m_lastErrorMessage = null;
    }

    /**
     * The commands the agent asked the manager to issue in its last status, not yet issued.
     */
    public Set<String> getRequestedCommands() {
        return Collections.unmodifiableSet(requestedCommands);
    }

    /**
     * Marks a command the agent asked for as issued.
     */
    public void removeRequestedCommand(String command) {
        requestedCommands.remove(command);
    }

    // ------------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------------

    public HttpResponse sendHttpRequest(HttpRequest httpRequest) throws ProtocolException {
        connect();
        return transport.sendHttpRequest(httpRequest);
    }

    public HttpResponse sendHttpGetRequestBinaryResponse(HttpRequest httpRequest, OutputStream outputStream) throws ProtocolException {
        connect();
        return transport.sendHttpGetRequestBinaryResponse(httpRequest, outputStream);
    }

    /**
     * Sends a protocol message held in the request's content and reads the agent's answer. A transport
     * failure is tried again, up to the number of attempts given.
     *
     * @throws ProtocolAgentOperationException when the agent answers with an HTTP error
     */
    public Message sendHttpMessage(HttpRequest httpRequest, int attempts) throws ProtocolException {
        if (httpRequest.getContentType() == null) {
            httpRequest.setContentType("text/xml; charset=utf-8");
        }
        ProtocolException lastFailure = null;
        for (int attempt = 1; attempt <= Math.max(1, attempts); attempt++) {
            HttpResponse httpResponse;
            try {
                httpResponse = sendHttpRequest(httpRequest);
            } catch (ProtocolAgentOperationException ex) {
                throw ex;
            } catch (ProtocolException ex) {
                lastFailure = ex;
                log.debug("Attempt " + attempt + " to send a message to " + transport.getHostName() + " failed", ex);
                disconnect();
                continue;
            }
            if (httpResponse.getResponseCode() != 200) {
                m_lastErrorCode = httpResponse.getResponseCode();
                m_lastErrorMessage = httpResponse.getResponseMessage();
                throw new ProtocolAgentOperationException("The agent answered " + httpResponse.getResponseCode() + " "
                        + httpResponse.getResponseMessage());
            }
            Message message = Message.parse(httpResponse.getContent());
            noteResponses(message);
            return message;
        }
        throw lastFailure;
    }

    /**
     * Remembers what the responses say about the agent: its status, and a failed command's code and message.
     */
    private void noteResponses(Message message) {
        for (Response response : message.getResponses()) {
            if (response.getAgentStatus() != null) {
                agentStatus = response.getAgentStatus();
                requestedCommands.clear();
                String requested = agentStatus.getRequestedCommands();
                if (requested != null) {
                    for (String command : requested.split(",")) {
                        if (!command.trim().isEmpty()) {
                            requestedCommands.add(command.trim());
                        }
                    }
                }
            }
            if (response.getCode() != 0) {
                m_lastErrorCode = response.getCode();
                if (response.getMessage() != null) {
                    m_lastErrorMessage = response.getMessage();
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Messages
    // ------------------------------------------------------------------------------------------------

    /**
     * A message that asks for the agent's status and then issues the commands given, in order.
     */
    public Message createMultiRequestMessage(List<String> commands) {
        Message message = new Message();
        message.addRequest(new Request(Commands.GET_AGENT_STATUS));
        if (commands != null) {
            for (String command : commands) {
                if (!Commands.GET_AGENT_STATUS.equals(command)) {
                    message.addRequest(new Request(command));
                }
            }
        }
        return message;
    }

    /**
     * Sends a message and returns the agent's answer.
     */
    public Message sendRequestMessage(Message message) throws ProtocolException {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setContent(message.toXMLString());
        return sendHttpMessage(httpRequest, 1);
    }

    /**
     * Sends one request and returns its response.
     *
     * @throws ProtocolAgentOperationException when the agent does not answer the command or fails it
     */
    public Response sendRequest(Request request) throws ProtocolException {
        Message message = new Message();
        message.addRequest(request);
        Message answer = sendRequestMessage(message);
        Response response = answer.getResponse(request.getCmd());
        if (response == null) {
            throw new ProtocolAgentOperationException("The agent did not answer " + request.getCmd());
        }
        if (response.getCode() != 0) {
            throw new ProtocolAgentOperationException("The agent failed " + request.getCmd() + ": " + response.getMessage());
        }
        removeRequestedCommand(request.getCmd());
        return response;
    }

    /**
     * Issues a command that takes no arguments.
     *
     * @param tolerateFailure - when true, a failure the agent reports is recorded in the session's error code
     *                        and message instead of thrown
     */
    public Response processSimpleRequest(String command, boolean tolerateFailure) throws ProtocolException {
        try {
            return sendRequest(new Request(command));
        } catch (ProtocolAgentOperationException ex) {
            if (!tolerateFailure) {
                throw ex;
            }
            log.debug("Command " + command + " failed on " + transport.getHostName() + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * The agent's status, asked for once per session unless refreshed.
     */
    public AgentStatus getAgentStatus() throws ProtocolException {
        if (agentStatus == null) {
            refreshAgentStatus();
        }
        return agentStatus;
    }

    public AgentStatus refreshAgentStatus() throws ProtocolException {
        Response response = sendRequest(new Request(Commands.GET_AGENT_STATUS));
        if (response.getAgentStatus() == null) {
            throw new ProtocolAgentOperationException("The agent answered GetAgentStatus without a status");
        }
        return agentStatus;
    }

    /**
     * The agent's status as last received, without asking; null before any.
     */
    public AgentStatus getLastAgentStatus() {
        return agentStatus;
    }

    public int getAgentCapabilities() throws ProtocolException {
        return getAgentStatus().getCapabilities();
    }

    public String getAgentGUID() throws ProtocolException {
        return getAgentStatus().getGuid();
    }

    /**
     * The agent's clock at its last status; null when the agent has not said.
     */
    public Date getTimeAtAgent() {
        return agentStatus == null ? null : agentStatus.getTimeAtAgent();
    }

    public GetEventsResponse getEvents(GetEventsRequest request) throws ProtocolException {
        Response response = sendRequest(request);
        if (!(response instanceof GetEventsResponse)) {
            throw new ProtocolAgentOperationException("The agent answered GetEvents with a " + response.getClass().getSimpleName());
        }
        return (GetEventsResponse) response;
    }

    public List<Database> getDatabases() throws ProtocolException {
        return sendRequest(new Request(Commands.GET_DATABASES)).getDatabases();
    }

    public void sendSecurityConfiguration(SecurityConfiguration securityConfiguration) throws ProtocolException {
        sendRequest(securityConfiguration.toRequest());
    }

    /**
     * The interfaces a virtual appliance is bound to.
     */
    public Collection<HostInterface> virtualAgentQueryBindings() throws ProtocolException {
        HttpRequest httpRequest = new HttpRequest();
        Message message = new Message();
        message.addRequest(new Request(Commands.GET_BINDINGS));
        httpRequest.setContent(message.toXMLString());
        String content = sendHttpRequest(httpRequest).getContent();
        return BindingsParser.parse(content);
    }

    /**
     * Asks the agent to start building its diagnostic package with the sections given (IDFL, SYSI, PROC,
     * SAPI, LOGS, DUMP, DRVR).
     *
     * @return false when the agent refuses
     */
    public boolean requestDiagnosticPackage(final List<String> sections) throws Exception {
        Request request = new Request(COMMAND_GENERATE_DIAGNOSTIC_PACKAGE) {
            @Override
            public void writeBean(XMLWriter xmlWriter) {
                xmlWriter.writeStartElement("Request");
                xmlWriter.writeAttributeString("cmd", getCmd());
                if (sections != null) {
                    for (String section : sections) {
                        xmlWriter.writeStartElement("Section");
                        xmlWriter.writeAttributeString("name", section);
                        xmlWriter.writeEndElement();
                    }
                }
                xmlWriter.writeEndElement();
            }
        };
        try {
            sendRequest(request);
            return true;
        } catch (ProtocolAgentOperationException ex) {
            log.info("The agent on " + getHostname() + " refused to build a diagnostic package: " + ex.getMessage());
            return false;
        }
    }

    /**
     * The diagnostic package the agent built, at most maxBytes of it.
     *
     * @return null while the agent has not finished building it
     */
    public byte[] retrieveDiagnosticPackage(long maxBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpResponse response = sendHttpGetRequestBinaryResponse(new HttpRequest("GET", URL_DIAGNOSTIC_PACKAGE, "HTTP/1.1"), out);
        int code = response.getResponseCode();
        if (code == 202 || code == 204 || code == 404) {
            return null;
        }
        if (code != 200) {
            throw new ProtocolAgentOperationException("Unable to get the diagnostic package: " + response.getResponseMessage());
        }
        byte[] bytes = out.toByteArray();
        if (bytes.length == 0) {
            return null;
        }
        if (maxBytes > 0 && bytes.length > maxBytes) {
            byte[] cut = new byte[(int) maxBytes];
            System.arraycopy(bytes, 0, cut, 0, cut.length);
            return cut;
        }
        return bytes;
    }

    public String getPacketLogData(Date since, Date until, boolean compress, Date timeAtAgent, int max) throws ProtocolException {
        return getLogData(URL_PACKET_LOG, since, until, compress, timeAtAgent, max);
    }

    public String getPayloadLogData(Date since, Date until, boolean compress, Date timeAtAgent, int max) throws ProtocolException {
        return getLogData(URL_PAYLOAD_LOG, since, until, compress, timeAtAgent, max);
    }

    /**
     * Fetches log lines logged since a date (and before another, when given), at most max of them. The
     * agent's clock, which it sends in the "Agent-Time" header in milliseconds, is put in timeAtAgent.
     */
    private String getLogData(String url, Date since, Date until, boolean compress, Date timeAtAgent, int max) throws ProtocolException {
        StringBuilder query = new StringBuilder(url).append("?since=").append(since.getTime());
        if (until != null) {
            query.append("&until=").append(until.getTime());
        }
        query.append("&max=").append(max).append("&compress=").append(compress);
        HttpResponse response = sendHttpRequest(new HttpRequest("GET", query.toString(), "HTTP/1.1"));
        if (response.getResponseCode() != 200) {
            throw new ProtocolAgentOperationException("Unable to get logs from " + url + ": " + response.getResponseMessage());
        }
        String agentTime = response.getParameter("Agent-Time");
        if (agentTime != null && timeAtAgent != null) {
            try {
                timeAtAgent.setTime(Long.parseLong(agentTime.trim()));
            } catch (NumberFormatException ex) {
                log.debug("Unreadable agent time " + agentTime);
            }
        }
        return response.getContent();
    }

    // ------------------------------------------------------------------------------------------------
    // Asking a computer what agent it runs
    // ------------------------------------------------------------------------------------------------

    /**
     * Asks the computer on a host name what agent it runs.
     *
     * @return NO_AGENT_STATE when nothing listens on the agent port; INSTALLED_STATE for an agent that waits
     *         for activation; HAS_DSM_CERT_STATE for an agent of this manager; OTHER_DSM_AGENT_STATE for one
     *         activated by another manager; AGENT_VERSION_NOT_SUPPORTED_STATE for an agent too old;
     *         UNKNOWN_STATE when it answers but not as an agent
     * @throws ProtocolNetworkException when the host name is unknown or there is no route to it
     */
    public static AgentState getAgentStateOnHost(String hostname, ILimitedContext context) throws ProtocolException {
        CommandProtocolSession session = new CommandProtocolSession(hostname, false, context);
        try {
            try {
                session.connect();
            } catch (ProtocolNetworkException ex) {
                if (ex.isUnknownHostException() || ex.isNoRouteToHostException() || ex.isUnresolvedAddressException()) {
                    throw ex;
                }
                return AgentStates.NO_AGENT_STATE;
            }
            AgentStatus status;
            try {
                status = session.getAgentStatus();
            } catch (ProtocolNetworkException ex) {
                return AgentStates.NO_AGENT_STATE;
            } catch (ProtocolException ex) {
                log.debug("Computer " + hostname + " did not answer as an agent", ex);
                return AgentStates.UNKNOWN_STATE;
            }
            return getAgentState(status);
        } finally {
            session.disconnect();
        }
    }

    /**
     * The state of a computer from its agent's status.
     */
    static AgentState getAgentState(AgentStatus status) {
        if (status.getVersion() != null && compareVersions(status.getVersion(), MINIMUM_AGENT_VERSION) < 0) {
            return AgentStates.AGENT_VERSION_NOT_SUPPORTED_STATE.withAgentVersions(status.getVersion(), MINIMUM_AGENT_VERSION);
        }
        switch (status.getState()) {
            case AgentStatus.STATE_INSTALLED:
                return AgentStates.INSTALLED_STATE;
            case AgentStatus.STATE_ACTIVATED_BY_THIS_MANAGER:
                return AgentStates.HAS_DSM_CERT_STATE;
            case AgentStatus.STATE_ACTIVATED:
                return AgentStates.ACTIVATED_STATE;
            case AgentStatus.STATE_ACTIVATED_BY_OTHER_MANAGER:
                return AgentStates.OTHER_DSM_AGENT_STATE;
            default:
                return AgentStates.UNKNOWN_STATE;
        }
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parseVersionPart(pa[i]) : 0;
            int vb = i < pb.length ? parseVersionPart(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Direct transport
    // ------------------------------------------------------------------------------------------------

    /**
     * The answer to GetBindings: {@code <Message><Response cmd="GetBindings"><Interfaces><Interface .../>}.
     */
    static class BindingsParser {
        static Collection<HostInterface> parse(String xml) throws ProtocolException {
            org.apache.commons.digester.Digester digester = new org.apache.commons.digester.Digester();
            digester.setValidating(false);
            List<HostInterface> list = new ArrayList<HostInterface>();
            digester.push(list);
            digester.addObjectCreate("Message/Response/Interfaces/Interface", HostInterface.class);
            digester.addSetProperties("Message/Response/Interfaces/Interface");
            digester.addSetNext("Message/Response/Interfaces/Interface", "add", Object.class.getName());
            try {
                digester.parse(new java.io.StringReader(xml));
            } catch (Exception ex) {
                throw new ProtocolException("Unable to read the bindings of the appliance", ex);
            }
            return list;
        }
    }

    /**
     * HTTPS straight to the agent's port. The agent's certificate is its own; the manager checks who it is
     * through the protocol (the agent's GUID), not through the certificate chain.
     */
    static class DirectTransport implements IAgentCommsTransport {

        private final String hostname;
        private final int port;
        private final boolean activated;
        private InetAddress address;
        private boolean connected = false;

        DirectTransport(String hostname, int port, boolean activated) {
            this.hostname = hostname;
            this.port = port;
            this.activated = activated;
        }

        public String getCanonicalHostName() {
            return address != null ? address.getCanonicalHostName() : hostname;
        }

        public String getHostAddress() {
            return address != null ? address.getHostAddress() : null;
        }

        public byte[] getIPAddress() {
            return address != null ? address.getAddress() : null;
        }

        public String getHostName() {
            return hostname;
        }

        public String getHeartbeatID() {
            return null;
        }

        public AgentIdentity getAgentIdentity() throws NoAgentIdentityException {
            throw new NoAgentIdentityException("A manager-initiated connection carries no agent identity");
        }

        public void connect() throws ProtocolException {
            try {
                address = InetAddress.getByName(hostname);
                try (java.net.Socket socket = new java.net.Socket()) {
                    socket.connect(new java.net.InetSocketAddress(address, port), CONNECT_TIMEOUT_MILLIS);
                }
                connected = true;
            } catch (UnknownHostException ex) {
                throw new ProtocolNetworkException("Unknown host " + hostname, ex);
            } catch (IOException ex) {
                throw new ProtocolNetworkException("Unable to connect to the agent on " + hostname + ":" + port, ex);
            } catch (RuntimeException ex) {
                throw new ProtocolNetworkException("Unable to connect to the agent on " + hostname + ":" + port, ex);
            }
        }

        public void disconnect(boolean sendCloseAlert) {
            connected = false;
        }

        public boolean isConnected() {
            return connected;
        }

        private HttpURLConnection open(HttpRequest httpRequest) throws IOException {
            URL url = new URL("https", hostname, port, httpRequest.getUrl() == null ? "/" : httpRequest.getUrl());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(getSSLContext().getSocketFactory());
            connection.setHostnameVerifier((name, session) -> true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod(httpRequest.getMethod() == null ? "POST" : httpRequest.getMethod());
            connection.setRequestProperty("Agent-Activated", String.valueOf(activated));
            for (Map.Entry<String, String> header : httpRequest.getParameters().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] content = httpRequest.getContentBytes();
            if (content != null && content.length > 0) {
                if (httpRequest.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", httpRequest.getContentType());
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content);
                }
            }
            return connection;
        }

        private HttpResponse send(HttpRequest httpRequest, OutputStream binaryOut) throws ProtocolException {
            HttpURLConnection connection = null;
            try {
                connection = open(httpRequest);
                int code = connection.getResponseCode();
                HttpResponse response = new HttpResponse("HTTP/1.1", code, connection.getResponseMessage());
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && !header.getValue().isEmpty()) {
                        response.setParameter(header.getKey(), header.getValue().get(0));
                    }
                }
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in != null) {
                    try {
                        if (binaryOut != null && code < 400) {
                            in.transferTo(binaryOut);
                        } else {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            in.transferTo(bytes);
                            response.setContent(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                        }
                    } finally {
                        in.close();
                    }
                }
                return response;
            } catch (ConnectException ex) {
                connected = false;
                throw new ProtocolNetworkException("Unable to connect to the agent on " + hostname + ":" + port, ex);
            } catch (IOException ex) {
                connected = false;
                throw new ProtocolNetworkException("Lost the connection to the agent on " + hostname, ex);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public HttpResponse sendHttpRequest(HttpRequest httpRequest) throws ProtocolException {
            return send(httpRequest, null);
        }

        public HttpResponse sendHttpGetRequestBinaryResponse(HttpRequest httpRequest, OutputStream outputStream) throws ProtocolException {
            return send(httpRequest, outputStream);
        }

        private static SSLContext sslContext;

        private static synchronized SSLContext getSSLContext() throws IOException {
            if (sslContext == null) {
                try {
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, new TrustManager[] { new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    } }, new SecureRandom());
                    sslContext = context;
                } catch (Exception ex) {
                    throw new IOException("Unable to set up TLS", ex);
                }
            }
            return sslContext;
        }
    }
}
