package com.dranotix.manager.start;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.util.scan.StandardJarScanner;

import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.comms.AgentHeartbeatListener;
import com.pelsavio.ds.comms.SSLConfiguration;
import com.pelsavio.ds.comms.config.DefaultConfigProvider;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.comms.nio.AgentCommsFacadeNIO;
import com.pelsavio.ds.comms.ssl.TlsCiphers;
import com.pelsavio.ds.comms.ssl.X509CredentialSupplier;
import com.pelsavio.manager.core.messaging.ManagerMessages;

/**
 * The program's start: reads the settings (dsm.properties on the classpath, overridden by the file
 * that -Ddsm.settings or the first argument names), creates the database when it is missing,
 * serves the web application folder from an embedded Tomcat on the manager port, then
 * starts the manager's core (schema, tenants, plug-ins, job schedulers, platform), the agents'
 * listener on the heartbeat port and the reading of the other nodes' manager messages.
 */
public class Main {

    private static final Log log = LogFactory.getLog(Main.class);

    public static void main(String[] args) throws Exception {
        Properties settings = loadSettings(args.length > 0 ? args[0] : System.getProperty("dsm.settings"));
        start(settings).getServer().await();
    }

    /**
     * Starts the whole program with the given settings and returns the web server, which is
     * listening once this returns.
     */
    public static Tomcat start(Properties settings) throws Exception {
        // The cloud SDKs ask the instance metadata services; settings point them at this machine.
        for (String name : new String[] { "com.amazonaws.sdk.ec2MetadataServiceEndpointOverride", "dsm.azure.metadataEndpoint" }) {
            if (System.getProperty(name) == null && settings.getProperty(name) != null) {
                System.setProperty(name, settings.getProperty(name));
            }
        }
        createDatabaseIfMissing(settings);
        Tomcat tomcat = startWebServer(settings);
        ServletContext servletContext = ((Context) tomcat.getHost().findChild("")).getServletContext();
        ManagerGlobals.setServletContext(servletContext);
        Core.start(settings, servletContext::getRealPath, Core.RUN_LEVEL_FULL, null);

        AgentHeartbeatListener heartbeats = new AgentHeartbeatListener(20);
        X509CredentialSupplier agentCredentials = new X509CredentialSupplier();
        AgentCommsFacadeMetricsRegistry agentMetrics = new AgentCommsFacadeMetricsRegistry(new com.codahale.metrics.MetricRegistry());
        // The manager's certificate authority; activation hands agents its certificate.
        ManagerGlobals.setCertificateAuthority(new com.pelsavio.ds.certs.CertificateAuthority.Builder()
                .setRegistry(agentMetrics)
                .setCredService(agentCredentials)
                .setConfigProvider(new com.pelsavio.ds.certs.DefaultCAConfigProvider())
                .setKeyPairProvider(new com.pelsavio.ds.certs.DefaultKeyPairProvider()).build());
        // Each connection starts as TLS server, with a TLS server credential of the manager's
        // certificate authority, and becomes the TLS client when no ClientHello arrives within the
        // delay (half the default 2 s handshake timeout).
        AgentCommsFacadeNIO agentListener = new AgentCommsFacadeNIO.Builder()
                .setPort(ManagerGlobals.getHeartbeatPort())
                .setCredentialService(agentCredentials)
                .setMetricsRegistry(agentMetrics)
                .setSSLConfiguration(new SSLConfiguration.Builder()
                        .setClientHelloDelayMs(1000L)
                        .setClientCipherSuites(TlsCiphers.DEFAULT_CIPHERS)
                        .setServerCipherSuites(TlsCiphers.DEFAULT_CIPHERS).build())
                .setCertificateAuthority(ManagerGlobals.getCertificateAuthority())
                .setAgentAuthenticatedListener(heartbeats)
                .setSocketChannelReadTimeoutMs(30_000)
                .setConfigProvider(new DefaultConfigProvider())
                .build();
        agentListener.start();
        log.info("Agent listener on port " + ManagerGlobals.getHeartbeatPort());

        ScheduledExecutorService messages = Executors.newSingleThreadScheduledExecutor();
        messages.scheduleWithFixedDelay(() -> {
            try {
                ManagerMessages.processNewMessages();
            } catch (Exception e) {
                log.warn("Reading the manager messages failed", e);
            }
        }, 0, 5, TimeUnit.SECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            messages.shutdownNow();
            agentListener.stop();
            heartbeats.shutdown();
            Core.shutdown();
        }));
        return tomcat;
    }

    public static Properties loadSettings(String overridePath) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("dsm.properties")) {
            settings.load(in);
        }
        if (overridePath != null) {
            try (InputStream in = new FileInputStream(overridePath)) {
                settings.load(in);
            }
        }
        return settings;
    }

    /**
     * Connects to the server's maintenance database and creates the manager's database when no
     * database of that name exists.
     */
    static void createDatabaseIfMissing(Properties settings) throws Exception {
        String url = "jdbc:postgresql://" + settings.getProperty("database.host") + ":" + settings.getProperty("database.port") + "/postgres";
        String name = settings.getProperty("database.name");
        try (Connection connection = DriverManager.getConnection(url, settings.getProperty("database.user"), settings.getProperty("database.password"))) {
            try (PreparedStatement query = connection.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
                query.setString(1, name);
                try (ResultSet rs = query.executeQuery()) {
                    if (rs.next()) {
                        log.info("Database " + name + " opened");
                        return;
                    }
                }
            }
            try (Statement create = connection.createStatement()) {
                create.execute("CREATE DATABASE \"" + name.replace("\"", "\"\"") + "\"");
            }
            log.info("Database " + name + " created");
        }
    }

    static Tomcat startWebServer(Properties settings) throws Exception {
        int port = Integer.parseInt(settings.getProperty("manager.port", "4119"));
        File webapp = new File(settings.getProperty("manager.webapp", "ds-manager/src/main/webapp"));
        if (!webapp.isDirectory()) {
            webapp = new File("src/main/webapp");
        }
        File base = new File(System.getProperty("java.io.tmpdir"), "dsm-tomcat-" + port);
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addWebapp("", webapp.getAbsolutePath());
        // The application's classes and libraries come from the start's class path.
        context.setParentClassLoader(Main.class.getClassLoader());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        log.info("Web server listening on port " + tomcat.getConnector().getLocalPort() + " serving " + webapp.getAbsolutePath());
        return tomcat;
    }


}
