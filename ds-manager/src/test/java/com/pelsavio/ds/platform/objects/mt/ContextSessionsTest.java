/*
 * Drops and recreates a scratch database on the local server, points the global settings at it,
 * and builds one system context for the primary tenant with no role, which both tests share. The
 * first test checks that work queued on a transaction runs once on commit and never when the
 * transaction closes uncommitted, and that no session stays open afterwards. The second checks
 * that a connection left open is counted until the context closes it. The tenant's persistence
 * instance is shut down once, after all tests.
 */
package com.pelsavio.ds.platform.objects.mt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dranotix.persistence1.Persistence1;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.RoleInfo;

/**
 * The start's settings name the primary tenant's database; a context opens its sessions there,
 * keeps track of those still open, and runs the work that waits for a commit only after it.
 */
class ContextSessionsTest {

    /**
     * The name must be the one the settings give the primary tenant, as the first test asserts;
     * dropping it first makes each run start with no tables.
     */
    private static final String DB = "ds_test_a";
    /**
     * Built only after Globals.init, because the tenant it opens sessions for takes its database
     * name from those settings.
     */
    private static Context context;

    @BeforeAll
    static void startOnOwnDatabase() throws Exception {
        // Connects to the server's default database, since a database cannot be dropped or created
        // from a connection to itself.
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
     * Counts matching rows of a_items over a separate connection opened after the transactions
     * have closed, so it sees only what they left behind. The condition is pasted into the query
     * as given. Try-with-resources closes the connection, which keeps the context's open-session
     * list empty.
     */
    private static int count(String where) throws Exception {
        try (TNConnection c = context.beginConnection(); Statement s = c.getConnection().createStatement();
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM a_items WHERE " + where)) {
            // COUNT(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void workWaitingForACommitRunsAfterItAndNotAfterARollback() throws Exception {
        assertTrue(context.isT0());
        assertEquals(DB, TenantInfo.getT0().getDatabaseName());
        AtomicInteger ran = new AtomicInteger();
        // The table is created inside this transaction, so it stays for the later count only
        // because this transaction commits.
        try (TNTransaction t = context.beginTransaction(); Statement s = t.getConnection().createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS a_items (name VARCHAR(20))");
            s.execute("INSERT INTO a_items VALUES ('kept')");
            // Queued, not run: the counter must still read 0 until commit.
            t.performWhenChangesVisible(ran::incrementAndGet);
            assertEquals(0, ran.get());
            t.commit();
        }
        // Commit ran the queued work once, so the counter went from 0 to 1.
        assertEquals(1, ran.get());
        assertEquals(1, count("name = 'kept'"));

        try (TNTransaction t = context.beginTransaction(); Statement s = t.getConnection().createStatement()) {
            s.execute("INSERT INTO a_items VALUES ('dropped')");
            t.performWhenChangesVisible(ran::incrementAndGet);
        } // closed without commit: rolled back
        // Still 1, not 2: the rolled-back transaction never ran its queued work.
        assertEquals(1, ran.get());
        assertEquals(0, count("name = 'dropped'"));
        // The transactions and the count connections were all closed by try-with-resources, so
        // none may be listed.
        assertTrue(context.getOpenSessions().isEmpty());
    }

    @Test
    void sessionsLeftOpenAreReported() throws Exception {
        // Left open on purpose, under the name given.
        TNConnection leaked = context.beginConnection("leaked");
        // The returned number is how many sessions are still open; this one makes 1.
        assertEquals(1, context.warnIfOpenConnections());
        context.close(leaked);
        assertTrue(leaked.isConnectionClear());
        assertEquals(0, context.warnIfOpenConnections());
    }
}
