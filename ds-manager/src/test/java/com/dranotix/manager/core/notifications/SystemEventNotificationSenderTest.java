/*
 * Integration test that forwards a system event through SystemEventNotificationSender to a UDP
 * receiver the test opens itself, then checks the text of the datagram that arrives. Setup creates
 * a fresh PostgreSQL database on localhost, initialises Globals with it and builds a T0 system
 * context. forward opens a connection from that context on each call, so startOnOwnDatabase must
 * run before any test, and shutdown closes T0 persistence afterwards. Each forward call uses a new
 * socket on a free port, so one send never reaches another call's receiver.
 */
package com.dranotix.manager.core.notifications;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.util.SyslogServer;
import com.dranotix.persistence1.Persistence1;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A system event forwarded to a syslog server arrives as a CEF message, or as LEEF when the
 * configuration asks for it.
 */
class SystemEventNotificationSenderTest {

    /**
     * This database is dropped and recreated at start, so each run begins from an empty one.
     */
    private static final String DB = "ds_test_e1_syslog";
    private static SystemContext context;

    @BeforeAll
    static void startOnOwnDatabase() throws Exception {
        // The test database cannot be dropped while connected to it, so this connects to the
        // server's default postgres database.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        Properties settings = new Properties();
        settings.setProperty("database.host", "127.0.0.1");
        settings.setProperty("database.port", "5432");
        settings.setProperty("database.name", DB);
        settings.setProperty("database.user", "postgres");
        settings.setProperty("database.password", "");
        Globals.init(settings);
        context = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
    }

    @AfterAll
    static void shutdown() {
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /**
     * Sends one event with the given format code and returns the first datagram received, decoded
     * as UTF-8.
     */
    private static String forward(SystemEvent event, int eventFormat) throws Exception {
        // Port 0 lets the system choose a free port. That port is then written into the
        // configuration so the sender targets this socket.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                TNConnection connection = context.beginConnection()) {
            // A 5-second timeout makes receive throw SocketTimeoutException if nothing is sent,
            // instead of blocking the test forever.
            receiver.setSoTimeout(5000);
            SyslogConfiguration configuration = new SyslogConfiguration();
            configuration.setServerName("127.0.0.1");
            configuration.setServerPort(Integer.valueOf(receiver.getLocalPort()));
            configuration.setTransport(Integer.valueOf(SyslogConfiguration.TRANSPORT_UDP));
            configuration.setEventFormat(Integer.valueOf(eventFormat));
            // Facility 16 feeds the syslog priority value checked in the test.
            configuration.setFacility(Integer.valueOf(16));
            // processEvents gets a one-element list, the configuration and a SyslogServer built
            // from that same configuration and context.
            new SystemEventNotificationSender(context, null).processEvents(Collections.singletonList(event), configuration, context,
                    new SyslogServer(configuration, context), false, connection);
            // The buffer holds 8192 bytes, and a longer datagram would be cut to that length.
            DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            receiver.receive(packet);
            return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void aSystemEventReachesTheSyslogServerInTheConfiguredFormat() throws Exception {
        SystemEvent event = new SystemEvent();
        event.setNumber(Integer.valueOf(4123));
        event.setLogDate(new Date());
        event.setTargetType("Host");
        event.setTargetID(Long.valueOf(7));
        event.setTargetName("web|1");

        // Format value 2 is expected to produce CEF, while FORMAT_LEEF produces LEEF below.
        String cef = forward(event, 2);
        // The syslog PRI is the facility times 8 plus the severity, so 133 is facility 16 (128)
        // with severity 5.
        assertTrue(cef.startsWith("<133>"), cef);
        assertTrue(cef.contains("CEF:0|"), cef);
        assertTrue(cef.contains("|4123|"), cef);
        // The pipe inside the target name "web|1" must appear unchanged in the extension fields.
        assertTrue(cef.contains("target=web|1"), cef);
        assertTrue(cef.contains("targetID=7"), cef);
        assertTrue(cef.contains("targetType=Host"), cef);

        // The same event is sent again, on a fresh socket, as LEEF, which carries cat=System and
        // the same target.
        String leef = forward(event, SystemEventNotificationSender.FORMAT_LEEF);
        assertTrue(leef.contains("LEEF:"), leef);
        assertTrue(leef.contains("cat=System"), leef);
        assertTrue(leef.contains("target=web|1"), leef);
    }

    @Test
    void aLeefSystemEventCarriesItsSeverity() throws Exception {
        SystemEvent event = new SystemEvent();
        event.setNumber(Integer.valueOf(4124));
        event.setLogDate(new Date());

        String leef = forward(event, SystemEventNotificationSender.FORMAT_LEEF);
        // This event has no target fields set. The expected severity comes from the sender's own
        // leefSeverity mapping of the event's severity, preceded by a tab, so the test follows
        // that mapping rather than fixing a number.
        assertTrue(leef.contains("\tsev=" + SystemEventNotificationSender.leefSeverity(event.getSeverity()).getValue()), leef);
    }
}
