package com.dranotix.persistence1.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.DatabaseUtilities;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Persistence1Instance;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaManager;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.session.BasicDBContext;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start's path on this machine's PostgreSQL: pooled connections, SchemaManager creating and
 * then altering a table, inserts that get their key back, reads, and the partial unique indexes.
 */
class PostgresqlInstanceTest {

    /**
     * createDatabase drops this database and creates it again, so whatever it held is lost on
     * every run.
     */
    private static final String DB = "b_test_p1";
    /**
     * The admin connection goes to the built-in postgres database, because PostgreSQL cannot drop
     * a database that the session itself is connected to.
     */
    private static final String ADMIN_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";

    /**
     * Set once in createDatabase and used by every test; the AfterAll method shuts it down.
     */
    private static Persistence1Interface p1;
    private static IContext context;

    /**
     * The widget table includes a column named User, which is a reserved word in SQL, and a unique
     * index over Name and Owner, where Owner may be null.
     */
    public static class Widget extends TNPersistentObject {
        /**
         * Each call builds a new SchemaTable, so WidgetV2 can copy these columns without touching
         * the table cached in schemaTable.
         */
        static SchemaTable table() {
            return new SchemaTable("b_widgets", new SchemaColumn[] {
                    new SchemaColumn<Integer>("WidgetID"),
                    new SchemaColumn<String>("Name", Types.VARCHAR, "", false, 64),
                    new SchemaColumn<String>("Owner", Types.VARCHAR, null, true, 64),
                    new SchemaColumn<String>("User", Types.LONGVARCHAR, null, true),
                    new SchemaColumn<Boolean>("Enabled", Types.BOOLEAN, Boolean.TRUE, false),
                    new SchemaColumn<Date>("Created", Types.TIMESTAMP, null, true),
                    new SchemaColumn<byte[]>("Data", Types.VARBINARY, null, true, 16) },
                    new SchemaIndex[] { new SchemaIndex("b_widgets_name_owner", true,
                            new SchemaIndex.Column("Name", true), new SchemaIndex.Column("Owner", true)) });
        }

        private static SchemaTable schemaTable = table();

        @Override
        public SchemaTable getSchemaTable() {
            return schemaTable;
        }

        /**
         * reinitialize replaces the cached table with a freshly built one.
         */
        @Override
        public void reinitialize() {
            schemaTable = table();
        }
    }

    /** The same table one release later: a wider name and a new NOT NULL column. */
    public static class WidgetV2 extends TNPersistentObject {
        /**
         * The seven Widget columns are copied into an array one slot longer. Index 1, Name, is
         * replaced with a 128-wide version, and Weight (INTEGER, default 7, not nullable) fills
         * the new last slot, index 7. The indexes are reused unchanged.
         */
        static SchemaTable table() {
            SchemaTable t = Widget.table();
            SchemaColumn<?>[] old = t.getSchemaColumns();
            SchemaColumn<?>[] columns = java.util.Arrays.copyOf(old, old.length + 1);
            columns[1] = new SchemaColumn<String>("Name", Types.VARCHAR, "", false, 128);
            columns[old.length] = new SchemaColumn<Integer>("Weight", Types.INTEGER, 7, false);
            return new SchemaTable("b_widgets", columns, t.getSchemaIndices());
        }

        private static SchemaTable schemaTable = table();

        @Override
        public SchemaTable getSchemaTable() {
            return schemaTable;
        }

        @Override
        public void reinitialize() {
            schemaTable = table();
        }
    }

    /** A table joined to the widgets, which has a WidgetID column of its own. */
    public static class Note extends TNPersistentObject {
        /**
         * Both tables have a WidgetID column, so an unqualified WidgetID in a join between them is
         * ambiguous in SQL.
         */
        static SchemaTable table() {
            return new SchemaTable("b_widget_notes", new SchemaColumn[] {
                    new SchemaColumn<Integer>("NoteID"),
                    new SchemaColumn<Integer>("WidgetID", Types.INTEGER, null, false),
                    new SchemaColumn<String>("Text", Types.VARCHAR, "", false, 64) });
        }

        private static SchemaTable schemaTable = table();

        @Override
        public SchemaTable getSchemaTable() {
            return schemaTable;
        }

        @Override
        public void reinitialize() {
            schemaTable = table();
        }
    }

    @BeforeAll
    static void createDatabase() throws Exception {
        // Connects as postgres with an empty password. The database has to exist before the
        // properties and the context below are built on it.
        try (Connection c = DriverManager.getConnection(ADMIN_URL, "postgres", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        SelectiveEncryptionProperties props = DatabaseUtilities.getPropertiesForPostgresql(DB, "127.0.0.1:5432", "postgres", "");
        // A primary tenant with ID 0, whose properties point at the scratch database.
        ITenantInfo tenant = new ITenantInfo() {
            private static final long serialVersionUID = 1L;
            public boolean isT0() { return true; }
            public Integer getID() { return 0; }
            public String getTenantGUID() { return "t0"; }
            public String getTenantName() { return "Primary"; }
            public SelectiveEncryptionProperties getProperties() { return props; }
            public Persistence1Interface.DatabaseType getDatabaseType() { return Persistence1Interface.DatabaseType.PostgreSQL; }
        };
        p1 = new Persistence1Instance();
        context = new BasicDBContext(p1, tenant);
        // Java cannot create a generic array directly, so the raw Class array needs this unchecked
        // conversion.
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { Widget.class, Note.class };
        // Creates the tables for both classes in the new database before any test runs.
        SchemaManager.run(classes, null, false, false, true, null, null, null, context);
    }

    @AfterAll
    static void shutdown() {
        // If createDatabase failed before p1 was set, p1 is still null here, and the guard skips
        // the shutdown.
        if (p1 != null) {
            p1.shutdown();
        }
    }

    @Test
    void rowsAreInsertedWithGeneratedKeysAndReadBack() throws Exception {
        assertTrue(p1.getDBInstance() instanceof PostgresqlInstance);
        Widget w = new Widget();
        w.setProperty("Name", "first");
        w.setProperty("User", "reserved word column");
        w.setProperty("Enabled", Boolean.FALSE);
        // The timestamp is compared to the millisecond after it is read back.
        w.setProperty("Created", new Date(1700000000000L));
        w.setProperty("Data", new byte[] { 1, 2, 3 });
        try (ITNTransaction t = context.beginTransaction()) {
            w.save(t);
            t.commit();
        }
        Integer id = w.getPropertyAsInteger("WidgetID");
        assertNotNull(id);

        try (ITNConnection c = context.beginConnection()) {
            List<Widget> found = PersistentPeer.doSelect(Widget.class, new Criteria().where("WidgetID", id), c);
            assertEquals(1, found.size());
            Widget r = found.get(0);
            assertEquals("first", r.getPropertyAsString("Name"));
            assertEquals("reserved word column", r.getPropertyAsString("User"));
            assertEquals(Boolean.FALSE, r.getProperty("Enabled"));
            assertEquals(1700000000000L, r.getPropertyAsDate("Created").getTime());
            assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) r.getProperty("Data"));
            assertNull(r.getProperty("Owner"));
        }
    }

    @Test
    void uniqueIndexTreatsNullOwnersAsEqual() throws Exception {
        insert("dup", null);
        insert("dup", "alice");
        SQLException e = assertThrows(SQLException.class, () -> insert("dup", null));
        assertTrue(p1.getDBInstance().isUniqueKeyConstraintViolationException(e));
        assertThrows(SQLException.class, () -> insert("dup", "alice"));
    }

    @Test
    void schemaChangesAreAppliedOnceAndTheTableIsThenUpToDate() throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] v1 = new Class[] { Widget.class };
        assertFalse(SchemaManager.checkForChanges(p1, v1, context));

        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] v2 = new Class[] { WidgetV2.class };
        assertTrue(SchemaManager.checkForChanges(p1, v2, context));
        SchemaManager.run(v2, null, false, false, true, null, null, null, context);
        assertFalse(SchemaManager.checkForChanges(p1, v2, context));

        try (ITNConnection c = context.beginConnection();
                Statement s = c.getConnection().createStatement();
                ResultSet rs = s.executeQuery("SELECT character_maximum_length FROM information_schema.columns WHERE table_name = 'b_widgets' AND column_name = 'name'")) {
            assertTrue(rs.next());
            assertEquals(128, rs.getInt(1));
        }
        // Runs the Widget schema again at the end, since the other tests share this table.
        SchemaManager.run(v1, null, false, false, true, null, null, null, context);
    }

    @Test
    void unqualifiedMainTableColumnsWorkInJoinedSelects() throws Exception {
        Integer id = insert("joined", "bob");
        Note note = new Note();
        note.setProperty("WidgetID", id);
        note.setProperty("Text", "hello");
        try (ITNTransaction t = context.beginTransaction()) {
            note.save(t);
            t.commit();
        }
        try (ITNConnection c = context.beginConnection()) {
            Criteria crit = new Criteria().join(Joins.INNER, Note.class, "WidgetID", "b_widgets", "WidgetID").where("WidgetID", id);
            List<Widget> found = PersistentPeer.doSelect(Widget.class, crit, c);
            assertEquals(1, found.size());
            assertEquals("joined", found.get(0).getPropertyAsString("Name"));
            // the criteria's own condition is left as it was
            assertNull(crit.getWhere().getTable());
        }
    }

    @Test
    void updatesSetColumnsThatNameTheirTable() throws Exception {
        Integer id = insert("before", "carol");
        @SuppressWarnings("unchecked")
        SchemaColumn<String> name = (SchemaColumn<String>) new Widget().getSchemaTable().get("Name");
        assertEquals("b_widgets", name.getTableName());
        try (ITNTransaction t = context.beginTransaction()) {
            assertEquals(1, PersistentPeer.doUpdate("b_widgets", new Values().add(name, "after"), new Where("WidgetID", id), t));
            t.commit();
        }
        try (ITNConnection c = context.beginConnection()) {
            assertEquals("after", PersistentPeer.doSelect(Widget.class, new Criteria().where("WidgetID", id), c).get(0).getPropertyAsString("Name"));
        }
    }

    @Test
    void likePredicatesTakeRegexCharactersLiterally() throws Exception {
        Widget w = new Widget();
        w.setProperty("Name", "v1x2+");
        assertTrue(new Where("Name", Where.LIKE, Types.VARCHAR, "v1_2+").toPredicate(p1.getDBInstance(), Widget.class).test(w));
        assertFalse(new Where("Name", Where.LIKE, Types.VARCHAR, "v1.2%").toPredicate(p1.getDBInstance(), Widget.class).test(w));
    }

    /**
     * Saves and commits one widget and returns its generated key. A failed save throws
     * SQLException out of the try, which closes the transaction without committing, and the
     * uniqueness test relies on that exception.
     */
    private static Integer insert(String name, String owner) throws SQLException {
        Widget w = new Widget();
        w.setProperty("Name", name);
        w.setProperty("Owner", owner);
        try (ITNTransaction t = context.beginTransaction()) {
            w.save(t);
            t.commit();
        }
        return w.getPropertyAsInteger("WidgetID");
    }
}
