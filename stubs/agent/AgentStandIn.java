/*
 * AgentStandIn: a STAND-IN for a protection agent, written for trying the manager's agent jobs on a
 * machine where no agent runs. It protects nothing. It plays only the agent's side of the manager's
 * own protocol as this tree defines it (core.protocol.session.CommandProtocolSession and the comms
 * listener), with the project's classes on the class path:
 *
 *  - on its agent port (the manager's "agentPort" setting), HTTPS with a key of its own: the
 *    protocol messages (POST /, <Message><Request cmd="..."/></Message>) and the credentials the
 *    manager hands over on activation (POST /SetAgentCredentials, POST /SetDSMCACert);
 *  - GetAgentStatus: its GUID, version, capabilities (the module bits of --capabilities, by default
 *    firewall and intrusion prevention, 0x4 and 0x8), state and clock, from its own state; it has no
 *    drivers, so it reports none up. Activate: takes the
 *    manager's heartbeat address and tenant and makes its GUID; SetSecurityConfiguration: stores
 *    the configuration and prints what it received; GetEvents: the agent events it reads from the
 *    events file (one per line: "<code> <data>", the data's fields separated by '|'; the event's ID
 *    is its line number, its time when first read); Deactivate: forgets the manager;
 *  - the requests of a relay's security updates, which the manager sends it once it is a relay (the relay
 *    bit 0x2 in --capabilities, e.g. 14, which the manager reads as a relay): UpdateComponents, where a relay
 *    fetches the newest security components from its update source; it downloads nothing, so the components
 *    it holds (the files of its state's components folder) stay the newest it has, and it answers that it
 *    has no newer update; RollbackComponents: takes back the components it held before (the files of its
 *    state's components.previous folder), and fails when it holds no earlier ones. It records each in its
 *    state, and names in each answer the components it then holds, by the files' names (name-version.ext);
 *  - SetSSLCredential (the network module's SSL host configurations): reads the credential it is
 *    handed (base64 of the file the manager uploaded, or the file its identifier names on this
 *    machine; PEM or PKCS#12, with the passphrase; of type CAPI, one it keeps, named by its identifier:
 *    the credentials it keeps are its certificate store), keeps it in its state and answers it as kept,
 *    its certificate in details and, when it was handed no identifier, its store and its certificate's
 *    thumbprint as identifier; GetSSLCredentialInfo: its store, the credentials it keeps but the CAPI ones (which name one);
 *  - GenerateDiagnosticPackage: builds a zip of the sections asked for from its own status, state
 *    files (not its private keys), log and events, which the manager then fetches with
 *    GET /DiagnosticPackage;
 *  - the logs fetch: GetDatabases (its integrity monitoring and software inventory databases, each
 *    with the GUID it was made with), its packet and payload logs (none: it has no driver) and its
 *    event pipeline (empty: it enforces nothing);
 *  - integrity monitoring (module bit 0x10): RebuildBaseline and ScanForChanges scan the files that
 *    the FileSets of the integrity rules of its configuration name, with their real attributes and
 *    hashes; GetEntitys: the entities it made of them; GetEvents of type integrity: the files new,
 *    changed or gone since its baseline; the scans' start and end are agent events it appends to
 *    the events file;
 *  - the software inventory (module bit 0x80000): POST /BuildInventory builds it from the
 *    executable files of --inventory (by default the bin folder of the Java it runs on), then its
 *    status asks the manager to fetch it (GET /Inventory);
 *  - UpgradeAgent: takes the package the manager hands it as installed and reports its version;
 *    --platform sets the platform it reports, as agents word it ("Red Hat Enterprise 9 (64 bit)");
 *  - once activated, the heartbeat: a TLS connection to the manager's heartbeat port with the
 *    certificate it was given, trusting the manager's CA certificate, on which it answers the
 *    manager's requests as on its agent port; every heartbeat period of the configuration, or of
 *    --heartbeat.
 *
 * Its state is kept in the state directory, so a restarted stand-in is still activated.
 *
 * Run with Java 17's source-file launcher against the project's class path:
 *   java -cp ds-manager/target/classes:ds-rest-api/target/classes:$(cat cp.txt) stubs/agent/AgentStandIn.java \
 *       --port 4118 --events events.txt [--state DIR] [--heartbeat SECONDS] [--version 20.0.0.0] [--capabilities 12]
 *       [--platform TEXT] [--inventory DIR]
 */

import com.dranotix.manager.core.command.AgentInstallerApplyToHostsCommand;
import com.dranotix.manager.core.command.HostComponentUpdateCommand;
import com.dranotix.manager.core.protocol.objects.AgentEvent;
import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.dranotix.manager.core.protocol.objects.Commands;
import com.dranotix.manager.core.protocol.objects.GetEventsRequest;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.scheduler.jobschedulers.HostComponentUpdateJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetLogs;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsavio.ds.comms.nio.AgentProtCmdUris;
import com.pelsavio.ds.comms.ssl.CryptoUtil;
import com.pelsavio.ds.integrity.core.protocol.objects.GetEntitiesResponseFactory;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegritySessionUtilities;
import com.pelsavio.ds.network.core.protocol.objects.GetSSLCredentialInfoResponseFactory;
import com.pelsavio.ds.network.core.protocol.objects.SetSSLCredentialResponseFactory;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AgentStandIn {

    private static final String CREDENTIALS = "credentials.pem";
    private static final String CA_CERT = "ca.pem";
    private static final String CONFIGURATION = "configuration.xml";
    private static final String STATE = "agent.properties";
    private static final String SSL_CREDENTIALS = "ssl-credentials.properties";
    /** What it logged since it started, for its diagnostic package. */
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    private final Path stateDir;
    private final Path eventsFile;
    private final Integer heartbeatSeconds;
    private final Properties state = new Properties();
    private final AgentStatus status = new AgentStatus();
    private final Map<Long, Long> eventTimes = new HashMap<>();
    private final HttpService http;
    private volatile long lastContact = 0;
    /** The heartbeat period of the configuration received. */
    private volatile long heartbeatMillis;
    /** The diagnostic package last built, served on GET /DiagnosticPackage. */
    private volatile byte[] diagnosticPackage;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("--port") || !options.containsKey("--events")) {
            System.err.println("usage: AgentStandIn --port PORT --events FILE [--state DIR] [--heartbeat SECONDS] [--version VERSION] [--capabilities MASK]"
                    + " [--platform TEXT] [--inventory DIR]");
            System.exit(2);
        }
        AgentStandIn agent = new AgentStandIn(Paths.get(options.getOrDefault("--state", "agent-state")), Paths.get(options.get("--events")),
                options.containsKey("--heartbeat") ? Integer.valueOf(options.get("--heartbeat")) : null, options.getOrDefault("--version", "20.0.0.0"),
                Integer.decode(options.getOrDefault("--capabilities", "12")));
        agent.moduleOptions(options);
        agent.serveAgentPort(Integer.parseInt(options.get("--port")));
        agent.heartbeats();
    }

    AgentStandIn(Path stateDir, Path eventsFile, Integer heartbeatSeconds, String version, int capabilities) throws IOException {
        this.stateDir = stateDir;
        this.eventsFile = eventsFile;
        this.heartbeatSeconds = heartbeatSeconds;
        Files.createDirectories(stateDir);
        if (Files.exists(stateDir.resolve(STATE))) {
            try (InputStream in = Files.newInputStream(stateDir.resolve(STATE))) {
                state.load(in);
            }
        }
        Path configuration = stateDir.resolve(CONFIGURATION);
        try {
            heartbeatMillis = heartbeatPeriod(Files.exists(configuration)
                    ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configuration.toFile()).getDocumentElement() : null);
        } catch (Exception e) {
            throw new IOException("Unreadable " + configuration, e);
        }
        status.setVersion(version);
        status.setCapabilities(capabilities);
        status.setHostname(InetAddress.getLocalHost().getHostName());
        status.setPlatform(System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        UriHttpRequestHandlerMapper handlers = new UriHttpRequestHandlerMapper();
        handlers.register("*", (request, response, context) -> answer(request, response));
        http = new HttpService(HttpProcessorBuilder.create().add(new ResponseDate()).add(new ResponseContent()).add(new ResponseConnControl()).build(),
                handlers);
        log("agent stand-in; state in " + stateDir.toAbsolutePath() + (isActivated() ? ", activated as " + state.getProperty("guid") : ", not activated"));
    }

    static void log(String line) {
        String entry = new Date() + " " + line;
        LOG.add(entry);
        System.out.println(entry);
        System.out.flush();
    }

    private boolean isActivated() {
        return state.getProperty("guid") != null;
    }

    private synchronized void saveState() throws IOException {
        try (java.io.OutputStream out = Files.newOutputStream(stateDir.resolve(STATE))) {
            state.store(out, "agent stand-in");
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP on the agent port and on the heartbeat connection
    // ------------------------------------------------------------------------------------------

    /**
     * HTTPS on the agent port, with a self-signed key made at start.
     */
    void serveAgentPort(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + status.getHostname());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.currentTimeMillis()), new Date(System.currentTimeMillis() - 3600_000L),
                new Date(System.currentTimeMillis() + 365L * 86400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers(keys.getPrivate(), new X509Certificate[] { certificate }), null, null);
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(port);
        log("listening on agent port " + port);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "agent-port").start();
                } catch (IOException e) {
                    log("agent port: " + e);
                }
            }
        }, "agent-port-accept");
        accept.start();
    }

    private static javax.net.ssl.KeyManager[] keyManagers(PrivateKey key, X509Certificate[] chain) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("agent", key, new char[0], chain);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, new char[0]);
        return factory.getKeyManagers();
    }

    /**
     * Answers the HTTP requests of one connection until the other side closes it.
     */
    void serve(Socket socket) {
        try (DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8192)) {
            connection.bind(socket);
            while (connection.isOpen()) {
                http.handleRequest(connection, new BasicHttpContext());
            }
        } catch (org.apache.http.ConnectionClosedException | javax.net.ssl.SSLException | java.net.SocketException e) {
            // the other side is done
        } catch (Exception e) {
            log("connection failed: " + e);
        }
    }

    private void answer(HttpRequest request, HttpResponse response) throws IOException {
        String uri = request.getRequestLine().getUri();
        byte[] body = new byte[0];
        if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
            body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
            if (request.containsHeader("Content-Encoding") && "deflate".equalsIgnoreCase(request.getFirstHeader("Content-Encoding").getValue())) {
                body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
        }
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            if (AgentProtCmdUris.SET_AGENT_CRED.equals(uri)) {
                takeCredentials(text);
                response.setStatusCode(200);
            } else if (AgentProtCmdUris.CA_CERT.equals(uri)) {
                X509Certificate ca = CryptoUtil.getCertificateChainFromPEMChain(text).get(0);
                Files.writeString(stateDir.resolve(CA_CERT), text);
                log("took the manager's CA certificate " + ca.getSubjectX500Principal());
                response.setStatusCode(200);
            } else if (CommandProtocolSession.URL_DIAGNOSTIC_PACKAGE.equals(uri)) {
                serveDiagnosticPackage(response);
            } else if (uri.startsWith(CommandProtocolSession.URL_PACKET_LOG) || uri.startsWith(CommandProtocolSession.URL_PAYLOAD_LOG)) {
                writeLog(response);
            } else if (uri.startsWith(HostUpdaterCommandGetLogs.URL_EVENT_PIPELINE)) {
                writeEventPipeline(uri, response);
            } else if (uri.startsWith("/BuildInventory")) {
                buildInventory(uri, response);
            } else if (uri.startsWith("/Inventory")) {
                writeInventory(uri, response);
            } else if ("/".equals(uri) && "POST".equals(request.getRequestLine().getMethod())) {
                response.setEntity(new StringEntity(answerMessage(text), ContentType.create("text/xml", StandardCharsets.UTF_8)));
            } else {
                log("not served: " + request.getRequestLine());
                response.setStatusCode(404);
            }
        } catch (Exception e) {
            log("failed " + request.getRequestLine() + ": " + e);
            response.setStatusCode(500);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Protocol messages
    // ------------------------------------------------------------------------------------------

    /**
     * The answer to a message: one Response for each Request, in order.
     */
    synchronized String answerMessage(String xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(xml)));
        XMLWriter out = new XMLWriter(false);
        out.writeStartElement("Message");
        NodeList requests = document.getDocumentElement().getElementsByTagName("Request");
        for (int i = 0; i < requests.getLength(); i++) {
            Element request = (Element) requests.item(i);
            if (request.getParentNode() != document.getDocumentElement()) {
                continue;
            }
            String cmd = request.getAttribute("cmd");
            XMLWriter body = new XMLWriter(false);
            String failure = null;
            if (Commands.GET_AGENT_STATUS.equals(cmd)) {
                writeStatus(body);
            } else if (Commands.ACTIVATE.equals(cmd)) {
                activate(child(request, "Manager"));
            } else if (Commands.SET_SECURITY_CONFIGURATION.equals(cmd)) {
                takeConfiguration(child(request, "SecurityConfiguration"));
            } else if (GetEventsRequest.COMMAND_GET_EVENTS.equals(cmd)) {
                failure = writeEvents(body, child(request, "EventState"));
            } else if (Commands.DEACTIVATE.equals(cmd)) {
                deactivate();
            } else if (HostComponentUpdateJobScheduler.COMMAND_UPDATE_COMPONENTS.equals(cmd)) {
                failure = updateComponents(body);
            } else if (HostComponentUpdateCommand.COMMAND_ROLLBACK_COMPONENTS.equals(cmd)) {
                failure = rollbackComponents(body);
            } else if (SetSSLCredentialResponseFactory.COMMAND_SET_SSLCREDENTIAL.equals(cmd)) {
                failure = setSSLCredential(child(request, "SSLCredential"), body);
            } else if (GetSSLCredentialInfoResponseFactory.COMMAND_GET_SSLCREDENTIAL_INFO.equals(cmd)) {
                writeSSLCredentials(body);
            } else if (CommandProtocolSession.COMMAND_GENERATE_DIAGNOSTIC_PACKAGE.equals(cmd)) {
                generateDiagnosticPackage(request);
            } else if (Commands.GET_DATABASES.equals(cmd)) {
                writeDatabases(body);
            } else if (IntegritySessionUtilities.COMMAND_REBUILD_BASELINE.equals(cmd)) {
                rebuildBaseline();
            } else if (IntegritySessionUtilities.COMMAND_SCAN_FOR_CHANGES.equals(cmd)) {
                scanForChanges(child(request, "ScanForChanges"));
            } else if (GetEntitiesResponseFactory.COMMAND_GET_ENTITYS.equals(cmd)) {
                writeEntities(body, child(request, "EntityState"));
            } else if (AgentInstallerApplyToHostsCommand.COMMAND_UPGRADE_AGENT.equals(cmd)) {
                upgrade(child(request, "Package"));
            } else {
                failure = "unknown command " + cmd;
            }
            log(cmd + (failure == null ? "" : ": " + failure));
            out.writeStartElement("Response");
            out.writeAttributeString("cmd", cmd);
            out.writeAttributeString("code", failure == null ? "0" : "1");
            if (failure != null) {
                out.writeAttributeString("message", failure);
            }
            out.writeInnerContent(body.toString());
            out.writeEndElement();
        }
        out.writeEndElement();
        return out.toString();
    }

    private static Element child(Element parent, String name) {
        NodeList children = parent.getElementsByTagName(name);
        return children.getLength() == 0 ? null : (Element) children.item(0);
    }

    private void writeStatus(XMLWriter out) {
        status.setGuid(state.getProperty("guid"));
        status.setState(isActivated() ? AgentStatus.STATE_ACTIVATED : AgentStatus.STATE_INSTALLED);
        status.setTime(System.currentTimeMillis());
        status.setFreeDiskSpace(stateDir.toFile().getUsableSpace() / (1024 * 1024));
        out.writeStartElement("AgentStatus");
        if (status.getGuid() != null) {
            out.writeAttributeString("guid", status.getGuid());
        }
        out.writeAttributeString("version", status.getVersion());
        out.writeAttributeString("capabilities", String.valueOf(status.getCapabilities()));
        out.writeAttributeString("driverState", String.valueOf(status.getDriverState()));
        out.writeAttributeString("time", String.valueOf(status.getTime()));
        out.writeAttributeString("state", String.valueOf(status.getState()));
        out.writeAttributeString("hostname", status.getHostname());
        out.writeAttributeString("platform", status.getPlatform());
        out.writeAttributeString("freeDiskSpace", String.valueOf(status.getFreeDiskSpace()));
        requestCommands(out);
        out.writeEndElement();
    }

    private void activate(Element manager) throws IOException {
        state.clear();
        state.setProperty("guid", UUID.randomUUID().toString().toUpperCase());
        state.setProperty("managerURL", manager.getAttribute("url"));
        if (manager.hasAttribute("tenantGUID")) {
            state.setProperty("tenantGUID", manager.getAttribute("tenantGUID"));
        }
        saveState();
        lastContact = System.currentTimeMillis();
        log("activated by the manager at " + manager.getAttribute("url") + " as " + state.getProperty("guid"));
    }

    private void deactivate() throws IOException {
        log("deactivated; forgets the manager at " + state.getProperty("managerURL"));
        state.clear();
        saveState();
        for (String file : new String[] { CREDENTIALS, CA_CERT, CONFIGURATION, SSL_CREDENTIALS, INTEGRITY_DATABASE + ".json", INVENTORY_DATABASE + ".json" }) {
            Files.deleteIfExists(stateDir.resolve(file));
        }
        heartbeatMillis = heartbeatPeriod(null);
    }

    private synchronized void takeCredentials(String pemChain) throws Exception {
        List<X509Certificate> chain = CryptoUtil.getCertificateChainFromPEMChain(pemChain);
        CryptoUtil.getPrivateKeyFromPEMChain(pemChain);
        Files.writeString(stateDir.resolve(CREDENTIALS), pemChain);
        log("took its credentials: " + chain.get(0).getSubjectX500Principal() + " issued by " + chain.get(0).getIssuerX500Principal());
    }

    private void takeConfiguration(Element configuration) throws Exception {
        StringWriter xml = new StringWriter();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(configuration), new StreamResult(xml));
        Files.writeString(stateDir.resolve(CONFIGURATION), xml.toString());
        heartbeatMillis = heartbeatPeriod(configuration);
        log("security configuration received (" + xml.getBuffer().length() + " characters, saved in " + stateDir.resolve(CONFIGURATION) + "):");
        System.out.println(xml);
    }

    /**
     * The events of the file after the last one the manager has, at most the limit it gives.
     */
    private String writeEvents(XMLWriter out, Element eventState) throws IOException {
        String type = eventState == null ? GetEventsRequest.TYPE_AGENT : eventState.getAttribute("type");
        if (INTEGRITY_EVENTS.equals(type)) {
            return writeIntegrityEvents(out, eventState);
        } else if (!GetEventsRequest.TYPE_AGENT.equals(type)) {
            return "no events of type " + type;
        }
        long lastEventID = eventState.hasAttribute("lastEventID") ? Long.parseLong(eventState.getAttribute("lastEventID")) : 0;
        long limit = eventState.hasAttribute("limit") ? Long.parseLong(eventState.getAttribute("limit")) : Long.MAX_VALUE;
        List<AgentEvent> events = new ArrayList<>();
        List<String> lines = Files.exists(eventsFile) ? Files.readAllLines(eventsFile) : new ArrayList<>();
        for (int i = 0; i < lines.size() && events.size() < limit; i++) {
            String line = lines.get(i).trim();
            long id = i + 1;
            if (line.isEmpty() || line.startsWith("#") || id <= lastEventID) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            AgentEvent event = new AgentEvent();
            event.setId(id);
            event.setEventCode(Integer.parseInt(parts[0]));
            event.setData(parts.length > 1 ? parts[1] : "");
            event.setTime(eventTimes.computeIfAbsent(id, k -> System.currentTimeMillis()));
            events.add(event);
        }
        out.writeStartElement("Events");
        out.writeStartElement("AgentEvents");
        for (AgentEvent event : events) {
            out.writeStartElement("AgentEvent");
            out.writeAttributeString("id", String.valueOf(event.getId()));
            out.writeAttributeString("code", String.valueOf(event.getEventCode()));
            out.writeAttributeString("time", String.valueOf(event.getTime()));
            out.writeAttributeString("data", event.getData());
            out.writeEndElement();
        }
        out.writeEndElement();
        out.writeEndElement();
        log("GetEvents after " + lastEventID + ": " + events.size() + " event(s) of " + eventsFile);
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // SSL credentials (the network module's SSL host configurations)
    // ------------------------------------------------------------------------------------------

    /** The fields of a credential: the request's elements and the response's attributes. */
    private static final String[] SSL_CREDENTIAL_FIELDS = { "type", "name", "identifier", "passphrase", "credential", "details" };

    private Properties sslCredentials() throws IOException {
        Properties credentials = new Properties();
        if (Files.exists(stateDir.resolve(SSL_CREDENTIALS))) {
            try (InputStream in = Files.newInputStream(stateDir.resolve(SSL_CREDENTIALS))) {
                credentials.load(in);
            }
        }
        return credentials;
    }

    /**
     * Takes a credential: the credential handed over (base64 of the file the manager uploaded, or
     * the PEM of the manager's own console credential) or else the file its identifier names on
     * this machine, read as its type says with its passphrase; a CAPI credential names by its
     * identifier one of those it keeps (its certificate store), read as that one is. Kept under the
     * ID the manager gives, or a new one, with "<store>;<thumbprint of its certificate>" as its
     * identifier where it was handed none, and answered as kept.
     */
    private String setSSLCredential(Element credential, XMLWriter out) throws Exception {
        if (credential == null) {
            return "no SSLCredential";
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : SSL_CREDENTIAL_FIELDS) {
            Element value = child(credential, "type".equals(field) ? "credentialType" : field);
            if (value != null) {
                fields.put(field, value.getTextContent());
            }
        }
        Properties credentials = sslCredentials();
        Map<String, String> read = fields;
        if ("CAPI".equals(fields.get("type"))) {
            read = null;
            for (String key : credentials.stringPropertyNames()) {
                String kept = key.substring(0, key.indexOf('.') + 1);
                if (key.equals(kept + "identifier") && credentials.getProperty(key).equals(fields.get("identifier"))
                        && !"CAPI".equals(credentials.getProperty(kept + "type"))) {
                    read = new LinkedHashMap<>();
                    for (String field : SSL_CREDENTIAL_FIELDS) {
                        if (credentials.getProperty(kept + field) != null) {
                            read.put(field, credentials.getProperty(kept + field));
                        }
                    }
                }
            }
            if (read == null) {
                return "no certificate " + fields.get("identifier") + " in its store";
            }
        }
        byte[] file;
        if (read.get("credential") != null) {
            String blob = read.get("credential");
            file = blob.startsWith("-----BEGIN") ? blob.getBytes(StandardCharsets.UTF_8) : Base64.getMimeDecoder().decode(blob);
        } else if (read.get("identifier") != null && Files.isReadable(Paths.get(read.get("identifier")))) {
            file = Files.readAllBytes(Paths.get(read.get("identifier")));
        } else {
            return "no credential to read: " + (read.get("identifier") == null ? "none handed over" : read.get("identifier") + " not found");
        }
        X509Certificate certificate;
        try {
            certificate = readCredential(read.get("type"), file, read.get("passphrase"));
        } catch (Exception e) {
            return "unusable " + read.get("type") + " credential: " + e.getMessage();
        }
        fields.put("details", certificate.getSubjectX500Principal().getName() + ", valid until " + certificate.getNotAfter());
        fields.putIfAbsent("identifier", SSL_CREDENTIALS + ";"
                + java.util.HexFormat.of().withUpperCase().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())));
        int id = child(credential, "id") == null ? 0 : Integer.parseInt(child(credential, "id").getTextContent().trim());
        if (id == 0) {
            for (String key : credentials.stringPropertyNames()) {
                id = Math.max(id, Integer.parseInt(key.substring(0, key.indexOf('.'))));
            }
            id++;
        }
        for (String field : SSL_CREDENTIAL_FIELDS) {
            credentials.remove(id + "." + field);
            if (fields.get(field) != null) {
                credentials.setProperty(id + "." + field, fields.get(field));
            }
        }
        try (java.io.OutputStream kept = Files.newOutputStream(stateDir.resolve(SSL_CREDENTIALS))) {
            credentials.store(kept, "agent stand-in: SSL credentials");
        }
        log("SSL credential " + id + " kept: " + fields.get("type") + ", " + fields.get("details"));
        writeSSLCredential(out, id, credentials, true);
        return null;
    }

    /**
     * The certificate and private key of a credential file (PEM, or PKCS#12), decrypted with the
     * passphrase where it is encrypted; the certificate.
     */
    private static X509Certificate readCredential(String type, byte[] file, String passphrase) throws Exception {
        char[] password = passphrase == null ? new char[0] : passphrase.toCharArray();
        X509Certificate certificate = null;
        PrivateKey key = null;
        if ("P12".equals(type)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(file), password);
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    key = (PrivateKey) store.getKey(alias, password);
                    certificate = (X509Certificate) store.getCertificate(alias);
                    break;
                }
            }
        } else if ("PEM".equals(type)) {
            JcaPEMKeyConverter keys = new JcaPEMKeyConverter();
            try (PEMParser parser = new PEMParser(new StringReader(new String(file, StandardCharsets.US_ASCII)))) {
                for (Object object = parser.readObject(); object != null; object = parser.readObject()) {
                    if (object instanceof X509CertificateHolder && certificate == null) {
                        certificate = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) object);
                    } else if (object instanceof PrivateKeyInfo) {
                        key = keys.getPrivateKey((PrivateKeyInfo) object);
                    } else if (object instanceof PEMKeyPair) {
                        key = keys.getKeyPair((PEMKeyPair) object).getPrivate();
                    } else if (object instanceof PEMEncryptedKeyPair) {
                        key = keys.getKeyPair(((PEMEncryptedKeyPair) object).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password))).getPrivate();
                    } else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                        key = keys.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(
                                new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password)));
                    }
                }
            }
        } else {
            throw new IOException("no " + type + " certificate store here");
        }
        if (certificate == null || key == null) {
            throw new IOException(certificate == null ? "no certificate" : "no private key");
        }
        return certificate;
    }

    /**
     * GetSSLCredentialInfo: the credentials it keeps (their passphrases and files stay here), but
     * those of type CAPI, which only name one of them: each certificate of its store once.
     */
    private void writeSSLCredentials(XMLWriter out) throws IOException {
        Properties credentials = sslCredentials();
        out.writeStartElement("SSLCredentials");
        for (String key : new java.util.TreeSet<>(credentials.stringPropertyNames())) {
            if (key.endsWith(".type") && !"CAPI".equals(credentials.getProperty(key))) {
                writeSSLCredential(out, Integer.parseInt(key.substring(0, key.indexOf('.'))), credentials, false);
            }
        }
        out.writeEndElement();
    }

    private static void writeSSLCredential(XMLWriter out, int id, Properties credentials, boolean secrets) {
        out.writeStartElement("SSLCredential");
        out.writeAttributeString("id", String.valueOf(id));
        for (String field : SSL_CREDENTIAL_FIELDS) {
            String value = credentials.getProperty(id + "." + field);
            if (value != null && (secrets || !"passphrase".equals(field) && !"credential".equals(field))) {
                out.writeAttributeString(field, value);
            }
        }
        out.writeEndElement();
    }

    // ------------------------------------------------------------------------------------------
    // Diagnostic package
    // ------------------------------------------------------------------------------------------

    /**
     * GenerateDiagnosticPackage: builds a zip of the sections asked for (Section elements): always
     * its status and state files (not its private key nor its SSL credentials' secrets); SYSI its
     * system; PROC the processes it sees; LOGS its log since it started and its events file. It has
     * no installer logs, drivers or dumps (IDFL, SAPI, DRVR, DUMP); sections.txt says what each
     * section holds.
     */
    private void generateDiagnosticPackage(Element request) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        StringBuilder sections = new StringBuilder();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            XMLWriter agentStatus = new XMLWriter(false);
            writeStatus(agentStatus);
            addEntry(out, "status.xml", agentStatus.toString());
            for (String file : new String[] { STATE, CONFIGURATION, CA_CERT }) {
                if (Files.exists(stateDir.resolve(file))) {
                    addEntry(out, "state/" + file, Files.readString(stateDir.resolve(file)));
                }
            }
            XMLWriter credentials = new XMLWriter(false);
            writeSSLCredentials(credentials);
            addEntry(out, "state/ssl-credentials.xml", credentials.toString());
            NodeList asked = request.getElementsByTagName("Section");
            for (int i = 0; i < asked.getLength(); i++) {
                String section = ((Element) asked.item(i)).getAttribute("name");
                sections.append(section).append(": ");
                if ("SYSI".equals(section)) {
                    Runtime runtime = Runtime.getRuntime();
                    addEntry(out, "system.txt", "hostname=" + status.getHostname() + "\nplatform=" + status.getPlatform() + "\nos.version="
                            + System.getProperty("os.version") + "\njava=" + System.getProperty("java.vendor") + " " + System.getProperty("java.version")
                            + "\nprocessors=" + runtime.availableProcessors() + "\nmemory=" + runtime.totalMemory() + " (free " + runtime.freeMemory()
                            + ", max " + runtime.maxMemory() + ")\nfreeDiskSpace=" + stateDir.toFile().getUsableSpace() + "\n");
                    sections.append("system.txt\n");
                } else if ("PROC".equals(section)) {
                    StringBuilder processes = new StringBuilder();
                    ProcessHandle.allProcesses().forEach(process -> processes.append(process.pid()).append(' ')
                            .append(process.info().user().orElse("-")).append(' ').append(process.info().command().orElse("-")).append('\n'));
                    addEntry(out, "processes.txt", processes.toString());
                    sections.append("processes.txt\n");
                } else if ("LOGS".equals(section)) {
                    synchronized (LOG) {
                        addEntry(out, "logs/agent.log", String.join("\n", LOG) + "\n");
                    }
                    addEntry(out, "logs/events.txt", Files.exists(eventsFile) ? Files.readString(eventsFile) : "");
                    sections.append("logs/agent.log, logs/events.txt\n");
                } else {
                    sections.append("none here (the stand-in has no installer, drivers or dumps)\n");
                }
            }
            addEntry(out, "sections.txt", sections.toString());
        }
        diagnosticPackage = zip.toByteArray();
        log("diagnostic package built, " + diagnosticPackage.length + " bytes");
    }

    private static void addEntry(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /**
     * GET /DiagnosticPackage: the package last built; 404 before any.
     */
    private void serveDiagnosticPackage(HttpResponse response) {
        byte[] built = diagnosticPackage;
        if (built == null) {
            response.setStatusCode(404);
            return;
        }
        response.setEntity(new ByteArrayEntity(built, ContentType.create("application/zip")));
        log("diagnostic package fetched (" + built.length + " bytes)");
    }

    // ------------------------------------------------------------------------------------------
    // Security components (a relay's)
    // ------------------------------------------------------------------------------------------

    /** The names of the component files in a folder of its state, in order; none when there is no folder. */
    private List<String> components(String folder) throws IOException {
        Path dir = stateDir.resolve(folder);
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            return files.map(file -> file.getFileName().toString()).sorted().collect(java.util.stream.Collectors.toList());
        }
    }

    /**
     * The components it holds, as its answers to UpdateComponents and RollbackComponents name them: one for each
     * file of its components folder, its name and version taken from the file's name (rules-2.bin: rules,
     * version 2; pattern-1.0.zip: pattern, version 1.0). With no update server to give them their codes, each
     * component's id is made from its name.
     */
    private void writeComponents(XMLWriter out) throws IOException {
        out.writeStartElement("Components");
        for (String file : components("components")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)-(\\d[\\w.]*?)(\\.[A-Za-z]\\w*)?").matcher(file);
            boolean versioned = m.matches();
            String name = versioned ? m.group(1) : file;
            out.writeStartElement("Component");
            out.writeAttributeString("name", name);
            out.writeAttributeString("id", String.valueOf(name.hashCode() & Integer.MAX_VALUE));
            out.writeAttributeString("version", versioned ? m.group(2) : "");
            out.writeEndElement();
        }
        out.writeEndElement();
    }

    /**
     * UpdateComponents: the stand-in does not download from the maker's site, so no component newer than those
     * it holds is found; the check is recorded in its state, with the components it holds, which it answers.
     */
    private String updateComponents(XMLWriter body) throws IOException {
        List<String> held = components("components");
        state.setProperty("componentsUpdated", System.currentTimeMillis() + " no newer components than " + held);
        saveState();
        log("UpdateComponents: no newer components than the " + held.size() + " it holds " + held);
        writeComponents(body);
        return null;
    }

    /**
     * RollbackComponents: the components it held before (components.previous) take the place of those it holds
     * now, which are dropped; without earlier components it fails. The outcome is recorded in its state, and it
     * answers the components it then holds.
     */
    private String rollbackComponents(XMLWriter body) throws IOException {
        List<String> previous = components("components.previous");
        String failure = null;
        if (previous.isEmpty()) {
            failure = "no earlier components to return to";
        } else {
            for (String file : components("components")) {
                Files.delete(stateDir.resolve("components").resolve(file));
            }
            Files.deleteIfExists(stateDir.resolve("components"));
            Files.move(stateDir.resolve("components.previous"), stateDir.resolve("components"));
        }
        state.setProperty("componentsRolledBack", System.currentTimeMillis() + " " + (failure == null ? "to " + previous : failure));
        saveState();
        log("RollbackComponents: " + (failure == null ? "returned to the " + previous.size() + " earlier components " + previous : failure));
        writeComponents(body);
        return failure;
    }

    // ------------------------------------------------------------------------------------------
    // The logs fetch, integrity monitoring, the software inventory and the agent upgrade
    // ------------------------------------------------------------------------------------------

    /** Its local databases, as GetDatabases names them: integrity monitoring's and the software inventory's. */
    private static final String INTEGRITY_DATABASE = "si";
    private static final String INVENTORY_DATABASE = "ac";
    private static final String INTEGRITY_EVENTS = "integrity";
    /** The package it was last upgraded to. */
    private static final String SOFTWARE = "software.properties";
    /** The module bits of integrity monitoring and application control. */
    private static final int IM = 0x10;
    private static final int AC = 0x80000;
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The folder whose executable files make its software inventory. */
    private Path inventoryFolder;

    /** Its integrity monitoring database: the entities it made, its baseline and its integrity events. */
    public static class IntegrityDatabase {
        public String guid = UUID.randomUUID().toString().toUpperCase();
        public List<Entity> entities = new ArrayList<>();
        /** The entity of each file of its baseline, by rule ID and path. */
        public Map<String, Long> baseline = new TreeMap<>();
        /** Each under the names the manager reads (integrityEventId, change, wasEntity, isEntity, ...). */
        public List<Map<String, Object>> events = new ArrayList<>();
    }

    /** A file as an integrity rule monitors it, with its attributes, under the names the manager's entities use. */
    public static class Entity {
        public long id;
        public int integrityRuleId;
        /** The rule's severity, given to the integrity events of the file. */
        public int severity;
        public String key;
        public String type = "File";
        public long fingerprinted;
        public String fastHash;
        public Map<String, String> attributes = new TreeMap<>();
    }

    /** Its software inventory database: the items it built, each under the names the manager reads. */
    public static class InventoryDatabase {
        public String guid = UUID.randomUUID().toString().toUpperCase();
        public List<Map<String, Object>> items = new ArrayList<>();
        /** True while the manager has not fetched all the items it built. */
        public boolean fetchPending;
    }

    /**
     * The options of the module requests: the platform it reports (--platform, as agents word it,
     * e.g. "Red Hat Enterprise 9 (64 bit)"), the folder of its software inventory (--inventory, by
     * default the bin folder of the Java it runs on); its version is that of the package it was last
     * upgraded to, if any.
     */
    void moduleOptions(Map<String, String> options) throws IOException {
        if (options.containsKey("--platform")) {
            status.setPlatform(options.get("--platform"));
        }
        inventoryFolder = Paths.get(options.getOrDefault("--inventory", Paths.get(System.getProperty("java.home"), "bin").toString()));
        Properties software = new Properties();
        if (Files.exists(stateDir.resolve(SOFTWARE))) {
            try (InputStream in = Files.newInputStream(stateDir.resolve(SOFTWARE))) {
                software.load(in);
            }
        }
        status.setVersion(software.getProperty("version", status.getVersion()));
    }

    private <T> T database(String name, Class<T> type, T fresh) throws IOException {
        Path file = stateDir.resolve(name + ".json");
        if (Files.exists(file)) {
            return JSON.readValue(file.toFile(), type);
        }
        save(name, fresh);
        return fresh;
    }

    private void save(String name, Object database) throws IOException {
        JSON.writerWithDefaultPrettyPrinter().writeValue(stateDir.resolve(name + ".json").toFile(), database);
    }

    /** Logs an agent event of its own: a line appended to the events file, fetched with the others. */
    private void appendAgentEvent(com.dranotix.manager.core.db.AgentEvent.Type type, String data) throws IOException {
        boolean newLine = Files.exists(eventsFile) && Files.size(eventsFile) > 0 && !Files.readString(eventsFile).endsWith("\n");
        Files.writeString(eventsFile, (newLine ? "\n" : "") + type.getNumber() + (data == null || data.isEmpty() ? "" : " " + data) + "\n",
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    private static Map<String, String> query(String uri) {
        Map<String, String> query = new HashMap<>();
        int start = uri.indexOf('?');
        for (String pair : start < 0 ? new String[0] : uri.substring(start + 1).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(java.net.URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String hash(String algorithm, byte[] content) throws Exception {
        return String.format("%0" + (java.security.MessageDigest.getInstance(algorithm).getDigestLength() * 2) + "x",
                new BigInteger(1, java.security.MessageDigest.getInstance(algorithm).digest(content)));
    }

    /**
     * GetDatabases: the databases of its modules (by its capabilities), each with the GUID it was
     * made with and its highest record ID.
     */
    private void writeDatabases(XMLWriter out) throws IOException {
        out.writeStartElement("Databases");
        if ((status.getCapabilities() & IM) != 0) {
            IntegrityDatabase integrity = database(INTEGRITY_DATABASE, IntegrityDatabase.class, new IntegrityDatabase());
            writeDatabase(out, INTEGRITY_DATABASE, integrity.guid, Math.max(integrity.entities.size(), integrity.events.size()));
        }
        if ((status.getCapabilities() & AC) != 0) {
            InventoryDatabase inventory = database(INVENTORY_DATABASE, InventoryDatabase.class, new InventoryDatabase());
            writeDatabase(out, INVENTORY_DATABASE, inventory.guid, inventory.items.size());
        }
        out.writeEndElement();
    }

    private static void writeDatabase(XMLWriter out, String name, String guid, long lastID) {
        out.writeStartElement("Database");
        out.writeAttributeString("name", name);
        out.writeAttributeString("guid", guid);
        out.writeAttributeString("lastID", String.valueOf(lastID));
        out.writeEndElement();
    }

    /**
     * The packet and payload logs: it has no packet driver, so it logs nothing; the answer carries
     * its clock (Agent-Time), as the manager reads it.
     */
    private void writeLog(HttpResponse response) {
        response.setHeader("Agent-Time", String.valueOf(System.currentTimeMillis()));
        response.setStatusCode(200);
    }

    /** The event pipeline: it enforces nothing, so it makes no pipeline events; each batch is empty, at the token given. */
    private void writeEventPipeline(String uri, HttpResponse response) throws IOException {
        Map<String, Object> batch = new LinkedHashMap<>();
        batch.put("token", query(uri).getOrDefault("token", "0"));
        batch.put("events", new ArrayList<>());
        response.setEntity(new StringEntity(JSON.writeValueAsString(batch), ContentType.APPLICATION_JSON));
    }

    /** Its integrity rules (the IntegrityRule elements of its configuration), by ID. */
    private Map<String, Element> integrityRules() throws Exception {
        Map<String, Element> rules = new TreeMap<>();
        if (Files.exists(stateDir.resolve(CONFIGURATION))) {
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stateDir.resolve(CONFIGURATION).toFile())
                    .getElementsByTagName("IntegrityRule");
            for (int i = 0; i < all.getLength(); i++) {
                rules.put(child((Element) all.item(i), "id").getTextContent().trim(), (Element) all.item(i));
            }
        }
        return rules;
    }

    /**
     * The files its integrity rules monitor now (all, or those of the rules given), each an entity
     * without ID, by rule ID and path: the base folder of each FileSet of a rule's content walked
     * for the files its include keys match and its exclude keys do not; with the rule's attributes,
     * by default the standard ones (created, lastModified, permissions, owner, group, size and the
     * content's hashes that the configuration's contentShortHandMapping names).
     */
    private Map<String, Entity> monitoredFiles(Set<String> ruleIDs) throws Exception {
        Map<String, Entity> files = new TreeMap<>();
        if (!Files.exists(stateDir.resolve(CONFIGURATION))) {
            return files;
        }
        Element agentConfig = child(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stateDir.resolve(CONFIGURATION).toFile())
                .getDocumentElement(), "AgentConfig");
        String contentHashes = agentConfig != null && agentConfig.hasAttribute("contentShortHandMapping") ? agentConfig.getAttribute("contentShortHandMapping") : "sha1";
        for (Map.Entry<String, Element> rule : integrityRules().entrySet()) {
            if (ruleIDs != null && !ruleIDs.contains(rule.getKey())) {
                continue;
            }
            NodeList sets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new org.xml.sax.InputSource(new StringReader("<rule>" + child(rule.getValue(), "innerContent").getTextContent() + "</rule>")))
                    .getElementsByTagName("FileSet");
            for (int i = 0; i < sets.getLength(); i++) {
                Element set = (Element) sets.item(i);
                Path base = Paths.get(set.getAttribute("base"));
                List<String> includes = keys(set, "include");
                List<String> excludes = keys(set, "exclude");
                Set<String> wanted = new java.util.HashSet<>();
                Element attributes = child(set, "attributes");
                for (int j = 0; attributes != null && j < attributes.getChildNodes().getLength(); j++) {
                    if (attributes.getChildNodes().item(j) instanceof Element) {
                        wanted.add(attributes.getChildNodes().item(j).getNodeName().toLowerCase());
                    }
                }
                if (!Files.isDirectory(base)) {
                    continue;
                }
                try (java.util.stream.Stream<Path> walk = Files.walk(base)) {
                    for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                        Path relative = base.relativize(file);
                        if ((includes.isEmpty() || matches(includes, relative)) && !matches(excludes, relative)) {
                            Entity entity = entity(file, Integer.parseInt(rule.getKey()), contentHashes, wanted);
                            entity.severity = Integer.parseInt(child(rule.getValue(), "severity").getTextContent().trim());
                            files.put(rule.getKey() + " " + entity.key, entity);
                        }
                    }
                }
            }
        }
        return files;
    }

    private static List<String> keys(Element set, String name) {
        List<String> keys = new ArrayList<>();
        NodeList elements = set.getElementsByTagName(name);
        for (int i = 0; i < elements.getLength(); i++) {
            keys.add(((Element) elements.item(i)).getAttribute("key"));
        }
        return keys;
    }

    /** Whether a path relative to the base matches one of the keys ("**&#47;" also matches no folder). */
    private static boolean matches(List<String> keys, Path relative) {
        for (String key : keys) {
            if (java.nio.file.FileSystems.getDefault().getPathMatcher("glob:" + key).matches(relative)
                    || key.startsWith("**/") && java.nio.file.FileSystems.getDefault().getPathMatcher("glob:" + key.substring(3)).matches(relative)) {
                return true;
            }
        }
        return false;
    }

    private static Entity entity(Path file, int ruleID, String contentHashes, Set<String> wanted) throws Exception {
        java.nio.file.attribute.PosixFileAttributes posix = Files.readAttributes(file, java.nio.file.attribute.PosixFileAttributes.class);
        int mode = 0;
        for (java.nio.file.attribute.PosixFilePermission permission : posix.permissions()) {
            mode |= 1 << (8 - permission.ordinal());
        }
        Map<String, String> standard = new TreeMap<>();
        standard.put("created", String.valueOf(posix.creationTime().toMillis()));
        standard.put("lastModified", String.valueOf(posix.lastModifiedTime().toMillis()));
        standard.put("permissions", Integer.toOctalString(mode));
        standard.put("owner", posix.owner().getName());
        standard.put("group", posix.group().getName());
        standard.put("size", String.valueOf(posix.size()));
        byte[] content = Files.readAllBytes(file);
        Map<String, String> algorithms = Map.of("sha1", "SHA-1", "sha256", "SHA-256", "md5", "MD5");
        Entity entity = new Entity();
        for (String name : contentHashes.toLowerCase().split("\\s*,\\s*")) {
            if (algorithms.containsKey(name)) {
                standard.put(name, hash(algorithms.get(name), content));
            }
        }
        for (Map.Entry<String, String> attribute : standard.entrySet()) {
            if (wanted.isEmpty() || wanted.contains("standard") || wanted.contains(attribute.getKey().toLowerCase())
                    || wanted.contains("contents") && algorithms.containsKey(attribute.getKey())) {
                entity.attributes.put(attribute.getKey(), attribute.getValue());
            }
        }
        for (String name : wanted) {
            if (algorithms.containsKey(name)) {
                entity.attributes.put(name, hash(algorithms.get(name), content));
            }
        }
        entity.integrityRuleId = ruleID;
        entity.key = file.toAbsolutePath().toString();
        entity.fingerprinted = System.currentTimeMillis();
        entity.fastHash = hash("SHA-1", (entity.key + entity.attributes).getBytes(StandardCharsets.UTF_8));
        return entity;
    }

    private static void add(IntegrityDatabase database, Entity entity) {
        entity.id = database.entities.size() + 1;
        database.entities.add(entity);
    }

    private static void addEvent(IntegrityDatabase database, Entity entity, int change, Long wasEntity, Long isEntity) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("integrityEventId", database.events.size() + 1);
        event.put("recorded", System.currentTimeMillis());
        event.put("status", -1);
        event.put("integrityRuleId", entity.integrityRuleId);
        event.put("change", change);
        event.put("severity", entity.severity);
        event.put("wasEntity", wasEntity);
        event.put("isEntity", isEntity);
        database.events.add(event);
    }

    /**
     * RebuildBaseline: its baseline made again from the files its integrity rules monitor now, each
     * a new entity; the entities of the old baseline are superseded (an integrity event of change 5
     * each). The build's start and end are agent events of the events file.
     */
    private void rebuildBaseline() throws Exception {
        appendAgentEvent(com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_SCAN_STARTED, "0");
        IntegrityDatabase database = database(INTEGRITY_DATABASE, IntegrityDatabase.class, new IntegrityDatabase());
        for (Long old : database.baseline.values()) {
            addEvent(database, database.entities.get((int) (old - 1)), 5, old, old);
        }
        database.baseline.clear();
        for (Map.Entry<String, Entity> file : monitoredFiles(null).entrySet()) {
            add(database, file.getValue());
            database.baseline.put(file.getKey(), file.getValue().id);
        }
        save(INTEGRITY_DATABASE, database);
        appendAgentEvent(com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_BASELINE_CREATED_FULL, "");
        log("integrity baseline rebuilt: " + database.baseline.size() + " file(s)");
    }

    /**
     * ScanForChanges (of the rules it names, else of all): the files its integrity rules monitor now
     * compared with its baseline; a file new to it, changed (in any attribute) or gone is an
     * integrity event (change 1, 2 or 3) and, unless gone, a new entity, which takes its place in
     * the baseline. The scan's start and end are agent events of the events file.
     */
    private void scanForChanges(Element scan) throws Exception {
        appendAgentEvent(com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_SCAN_STARTED, "1");
        Set<String> ruleIDs = scan != null && scan.hasAttribute("integrityRuleIDs") ? new java.util.HashSet<>(java.util.Arrays.asList(scan.getAttribute("integrityRuleIDs").split(","))) : null;
        IntegrityDatabase database = database(INTEGRITY_DATABASE, IntegrityDatabase.class, new IntegrityDatabase());
        int changes = database.events.size();
        Map<String, Entity> now = monitoredFiles(ruleIDs);
        for (Map.Entry<String, Entity> file : now.entrySet()) {
            Long was = database.baseline.get(file.getKey());
            if (was == null || !database.entities.get((int) (was - 1)).attributes.equals(file.getValue().attributes)) {
                add(database, file.getValue());
                addEvent(database, file.getValue(), was == null ? 1 : 2, was, file.getValue().id);
                database.baseline.put(file.getKey(), file.getValue().id);
            }
        }
        Map<String, Element> rules = integrityRules();
        for (java.util.Iterator<Map.Entry<String, Long>> kept = database.baseline.entrySet().iterator(); kept.hasNext();) {
            Map.Entry<String, Long> file = kept.next();
            Entity was = database.entities.get((int) (file.getValue() - 1));
            String rule = String.valueOf(was.integrityRuleId);
            if (!now.containsKey(file.getKey()) && rules.containsKey(rule) && (ruleIDs == null || ruleIDs.contains(rule))) {
                addEvent(database, was, 3, was.id, null);
                kept.remove();
            }
        }
        save(INTEGRITY_DATABASE, database);
        appendAgentEvent(com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_SCAN_FOR_CHANGE_COMPLETED, "");
        log("integrity scan for changes: " + (database.events.size() - changes) + " change(s) in " + now.size() + " file(s)");
    }

    /** GetEntitys: the entities it made after the one given, at most the limit. */
    private void writeEntities(XMLWriter out, Element entityState) throws IOException {
        long lastEntityID = entityState != null && entityState.hasAttribute("lastEntityID") ? Long.parseLong(entityState.getAttribute("lastEntityID")) : 0;
        long limit = entityState != null && entityState.hasAttribute("limit") ? Long.parseLong(entityState.getAttribute("limit")) : Long.MAX_VALUE;
        int count = 0;
        out.writeStartElement("Entitys");
        for (Entity entity : database(INTEGRITY_DATABASE, IntegrityDatabase.class, new IntegrityDatabase()).entities) {
            if (entity.id <= lastEntityID || count == limit) {
                continue;
            }
            count++;
            out.writeStartElement("Entity");
            out.writeAttributeString("id", String.valueOf(entity.id));
            out.writeAttributeString("key", entity.key);
            out.writeAttributeString("type", entity.type);
            out.writeAttributeString("integrityRuleId", String.valueOf(entity.integrityRuleId));
            out.writeAttributeString("fingerprinted", String.valueOf(entity.fingerprinted));
            out.writeAttributeString("fastHash", entity.fastHash);
            out.writeStartElement("Attributes");
            for (Map.Entry<String, String> attribute : entity.attributes.entrySet()) {
                out.writeStartElement("Attribute");
                out.writeAttributeString("name", attribute.getKey());
                out.writeAttributeString("value", attribute.getValue());
                out.writeEndElement();
            }
            out.writeEndElement();
            out.writeEndElement();
        }
        out.writeEndElement();
        log("GetEntitys after " + lastEntityID + ": " + count + " entity(ies)");
    }

    /** GetEvents of type integrity: its integrity events after the one given, at most the limit. */
    private String writeIntegrityEvents(XMLWriter out, Element eventState) throws IOException {
        long lastEventID = eventState.hasAttribute("lastEventID") ? Long.parseLong(eventState.getAttribute("lastEventID")) : 0;
        long limit = eventState.hasAttribute("limit") ? Long.parseLong(eventState.getAttribute("limit")) : Long.MAX_VALUE;
        int count = 0;
        out.writeStartElement("Events");
        out.writeStartElement("IntegrityEvents");
        for (Map<String, Object> event : database(INTEGRITY_DATABASE, IntegrityDatabase.class, new IntegrityDatabase()).events) {
            if (((Number) event.get("integrityEventId")).longValue() <= lastEventID || count == limit) {
                continue;
            }
            count++;
            out.writeStartElement("IntegrityEvent");
            for (Map.Entry<String, Object> field : event.entrySet()) {
                if (field.getValue() != null) {
                    out.writeAttributeString(field.getKey(), String.valueOf(field.getValue()));
                }
            }
            out.writeEndElement();
        }
        out.writeEndElement();
        out.writeEndElement();
        log("GetEvents of type integrity after " + lastEventID + ": " + count + " event(s)");
        return null;
    }

    /**
     * POST /BuildInventory?scanUuid=ID: its software inventory built from the executable files of
     * its inventory folder (name, folder, size and hashes), each an item of the scan; the build's
     * start and end are agent events of the events file, and its status then asks the manager to
     * fetch the items.
     */
    private synchronized void buildInventory(String uri, HttpResponse response) throws Exception {
        String scan = query(uri).get("scanUuid");
        long started = System.currentTimeMillis();
        appendAgentEvent(com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_APPCONTROL_INVENTORY_BUILD_STARTED, scan);
        InventoryDatabase database = database(INVENTORY_DATABASE, InventoryDatabase.class, new InventoryDatabase());
        int visited = 0;
        int added = 0;
        try (java.util.stream.Stream<Path> walk = Files.walk(inventoryFolder)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                visited++;
                if (!Files.isExecutable(file)) {
                    continue;
                }
                byte[] content = Files.readAllBytes(file);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("inventoryItemId", database.items.size() + 1);
                item.put("scanUuid", scan);
                item.put("sha256", hash("SHA-256", content).toUpperCase());
                item.put("sha1", hash("SHA-1", content).toUpperCase());
                item.put("md5", hash("MD5", content).toUpperCase());
                item.put("size", content.length);
                item.put("fileName", file.getFileName().toString());
                item.put("path", file.toAbsolutePath().getParent().toString());
                database.items.add(item);
                added++;
            }
        }
        database.fetchPending = true;
        save(INVENTORY_DATABASE, database);
        appendAgentEvent(com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_APPCONTROL_INVENTORY_BUILD_COMPLETED,
                added + "|" + visited + "|" + (System.currentTimeMillis() - started));
        response.setStatusCode(200);
        log("software inventory of scan " + scan + " built: " + added + " executable(s) of " + inventoryFolder);
    }

    /**
     * GET /Inventory?limit=N&lastItemID=ID: the items of its inventory after the one given, at most
     * the limit, one JSON object a line; 206 while more are left, else 200 (and it no longer asks
     * for the fetch). With Certificates=1, the certificates of its inventory: it reads no
     * signatures, so none.
     */
    private synchronized void writeInventory(String uri, HttpResponse response) throws IOException {
        Map<String, String> query = query(uri);
        StringBuilder lines = new StringBuilder();
        boolean more = false;
        if (!query.containsKey("Certificates")) {
            long lastItemID = Long.parseLong(query.getOrDefault("lastItemID", "0"));
            long limit = Long.parseLong(query.getOrDefault("limit", String.valueOf(Long.MAX_VALUE)));
            InventoryDatabase database = database(INVENTORY_DATABASE, InventoryDatabase.class, new InventoryDatabase());
            int count = 0;
            for (Map<String, Object> item : database.items) {
                if (((Number) item.get("inventoryItemId")).longValue() > lastItemID) {
                    more = count == limit;
                    if (more) {
                        break;
                    }
                    lines.append(JSON.writeValueAsString(item)).append('\n');
                    count++;
                }
            }
            if (!more && database.fetchPending) {
                database.fetchPending = false;
                save(INVENTORY_DATABASE, database);
            }
            log("Inventory after " + lastItemID + ": " + count + " item(s)" + (more ? ", more left" : ""));
        }
        response.setStatusCode(more ? 206 : 200);
        response.setEntity(new StringEntity(lines.toString(), ContentType.APPLICATION_JSON));
    }

    /** The commands it asks the manager for in its status: the fetch of a software inventory it built. */
    private void requestCommands(XMLWriter out) {
        try {
            if (Files.exists(stateDir.resolve(INVENTORY_DATABASE + ".json"))
                    && database(INVENTORY_DATABASE, InventoryDatabase.class, new InventoryDatabase()).fetchPending) {
                out.writeAttributeString("requestedCommands", "Inventory");
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * UpgradeAgent: takes the package the manager hands it (its software repository's package: name,
     * platform, version and fingerprint) as installed: keeps it in its state and reports its version
     * from then on.
     */
    private void upgrade(Element installed) throws IOException {
        Properties software = new Properties();
        for (String name : new String[] { "id", "name", "platform", "version", "fingerprint" }) {
            software.setProperty(name, installed.getAttribute(name));
        }
        try (java.io.OutputStream out = Files.newOutputStream(stateDir.resolve(SOFTWARE))) {
            software.store(out, "the package the agent stand-in was upgraded to");
        }
        log("upgraded from version " + status.getVersion() + " to " + installed.getAttribute("name") + " (version " + installed.getAttribute("version") + ")");
        status.setVersion(installed.getAttribute("version"));
    }

    // ------------------------------------------------------------------------------------------
    // Heartbeat
    // ------------------------------------------------------------------------------------------

    /**
     * The heartbeat period of a configuration: its heartbeatPeriod (minutes), else 10 minutes.
     */
    private static long heartbeatPeriod(Element configuration) {
        NodeList all = configuration == null ? null : configuration.getElementsByTagName("*");
        for (int i = 0; all != null && i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.hasAttribute("heartbeatPeriod")) {
                return Long.parseLong(element.getAttribute("heartbeatPeriod")) * 60000L;
            }
        }
        return 600_000L;
    }

    /**
     * Heartbeats once the period has passed since the last contact (activation or heartbeat); at
     * once when it starts activated.
     */
    void heartbeats() throws InterruptedException {
        while (true) {
            Thread.sleep(1000);
            if (isActivated() && System.currentTimeMillis() - lastContact >= (heartbeatSeconds != null ? heartbeatSeconds * 1000L : heartbeatMillis)) {
                lastContact = System.currentTimeMillis();
                try {
                    heartbeat();
                } catch (Exception e) {
                    log("heartbeat failed: " + e);
                }
            }
        }
    }

    /**
     * Connects to the manager's heartbeat port as TLS client with the credentials it was given,
     * trusting the manager's CA certificate, and answers the manager's requests until the manager
     * closes the connection.
     */
    void heartbeat() throws Exception {
        String pemChain = Files.readString(stateDir.resolve(CREDENTIALS));
        List<X509Certificate> chain = CryptoUtil.getCertificateChainFromPEMChain(pemChain);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("manager-ca", CryptoUtil.getCertificateChainFromPEMChain(Files.readString(stateDir.resolve(CA_CERT))).get(0));
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers(CryptoUtil.getPrivateKeyFromPEMChain(pemChain), chain.toArray(new X509Certificate[0])), trust.getTrustManagers(), null);
        URI manager = URI.create(state.getProperty("managerURL"));
        log("heartbeat to " + manager.getHost() + ":" + manager.getPort());
        SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(manager.getHost(), manager.getPort());
        socket.startHandshake();
        serve(socket);
        log("heartbeat ended");
    }
}
