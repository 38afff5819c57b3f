/*
 * Starts persistence on a freshly created PostgreSQL database holding only the managermessages
 * table, registers a message type, and plays two manager nodes by switching
 * ManagerGlobals.managerNodeID between calls. The node ID in force at creation becomes the
 * message's creator, and the one in force during processNewMessages decides which messages are its
 * own. shutdown() undoes the static state set here: the registered type, the node ID and the T0
 * persistence.
 */
package com.pelsavio.manager.core.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Manager nodes that share a database tell each other of changes through the managermessages
 * table: a node hands the messages of the other nodes to the processor of their type, with the
 * tenant's context, and skips its own.
 */
class ManagerMessagesTest {

    private static final String DB = "ds_test_f_messages";
    private static final Namespace NAMESPACE = Namespace.getNamespace("com.pelsavio.ftest.messages");

    @BeforeAll
    static void startOnOwnDatabase() throws Exception {
        // Drops and recreates the test database from the server's postgres database, so every run
        // starts with no messages.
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
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { ManagerMessage.class };
        // Only ManagerMessage is in the class list, so only its table is created, in the T0 system
        // context.
        SchemaManager.run(classes, null, false, false, true, null, null, null, Tenants.t0SystemContext());
    }

    @AfterAll
    static void shutdown() {
        ManagerMessages.Type.deregisterTypes(NAMESPACE);
        ManagerGlobals.managerNodeID = null;
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    @Test
    void messagesOfOtherNodesReachTheirProcessorWithTheTenantContext() throws Exception {
        List<String> received = new ArrayList<>();
        // The number 9001 identifies the type; the processor records creator, integer parameter,
        // flags and the tenant ID of the context it is handed.
        ManagerMessages.Type type = ManagerMessages.Type.registerType(NAMESPACE, "FTEST", 9001, (message, tenantContext) -> received.add(
                message.getCreaterID() + "/" + message.getIntegerParameter() + "/" + message.getFlags() + "/" + contextTenant(tenantContext)));
        // A second registration with the same number is refused even under another name.
        assertThrows(IllegalArgumentException.class, () -> ManagerMessages.Type.registerType(NAMESPACE, "FTEST_AGAIN", 9001, (m, c) -> { }));

        ManagerGlobals.managerNodeID = 1;
        assertEquals(0, ManagerMessages.processNewMessages());

        ManagerGlobals.managerNodeID = 2;
        // Created while the node ID is 2, this message gets creator 2; the next is created by node
        // 1 itself.
        ManagerMessages.createManagerMessage(type, 7, "1700000000000", Tenants.t0SystemContext());
        ManagerGlobals.managerNodeID = 1;
        ManagerMessages.createManagerMessage(type, 8, "own", Tenants.t0SystemContext());

        // Node 1 hands over only node 2's message and skips its own, so the count is 1.
        assertEquals(1, ManagerMessages.processNewMessages());
        assertEquals(List.of("2/7/1700000000000/" + TenantInfo.getT0().getID()), received);
        // Nothing new remains, since each message is handed over once.
        assertEquals(0, ManagerMessages.processNewMessages());
    }

    private static Integer contextTenant(Context context) {
        return context.getTenantInfo().getID();
    }
}
