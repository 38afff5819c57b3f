/*
 * Copies a whole tenant database into a stored template, and later copies that template into new
 * tenant databases. generateTemplate exports every user table of the source tenant through
 * exportTables. It then deletes all stored templates and saves the new one, committing both in one
 * transaction on the primary database. applyTemplate reads the first stored template and passes it
 * to importTables. For each table in the file that the target has, importTables empties the table
 * and batch-inserts the stored rows. listTables and quote are used in both directions: they choose
 * the tables to copy and quote names with the driver's quote string.
 */
package com.pelsavio.manager.mt;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.TenantTemplate;
import com.dranotix.manager.core.db.TenantTemplatePeer;
import com.dranotix.persistence1.Criteria;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The template that new tenants start from: the content of one tenant's database (its
 * policies, rules, settings, ...), taken when the primary tenant asks, and kept (compressed JSON,
 * one array of rows per table) in the primary database. Without a template, tenants start from
 * what the installer puts in a new database.
 */
public class TenantTemplateService {
    private static final Log log = LogFactory.getLog(TenantTemplateService.class);

    private static final TenantTemplateService instance = new TenantTemplateService();

    protected TenantTemplateService() {
    }

    public static TenantTemplateService getInstance() {
        return instance;
    }

    /**
     * The current template's tenant and time (its file is not read); null when there is none or
     * it cannot be read.
     */
    public TenantTemplate getTenantTemplateWithoutFile() {
        // Only the ID, tenant name and generation time are populated, so the template bytes are
        // not loaded. If several rows exist, the first one returned is taken.
        try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection()) {
            Criteria criteria = new Criteria().addPropertiesToPopulate(TenantTemplate.TENANTTEMPLATEID, TenantTemplate.TENANTNAME,
                    TenantTemplate.LASTGENERATION);
            List<TenantTemplate> templates = TenantTemplatePeer.doSelect(criteria, connection);
            return templates.isEmpty() ? null : templates.get(0);
        } catch (SQLException e) {
            log.error("Unable to read the tenant template", e);
            return null;
        }
    }

    /**
     * Takes the tenant's database as the template for new tenants, replacing the one there was.
     */
    public void generateTemplate(TenantInfo tenantInfo) throws SQLException, IOException {
        SystemContext tenantContext = Tenants.getTenantSystemContext(tenantInfo);
        byte[] file;
        // The export finishes and its tenant connection is closed before the primary transaction
        // begins, so this method never holds both databases open at once.
        try (TNConnection connection = tenantContext.beginConnection()) {
            file = exportTables(connection.getConnection());
        }
        SystemContext t0Context = Tenants.getT0SystemContext();
        try (T0Transaction transaction = t0Context.beginT0Transaction()) {
            // Deleting the old templates and saving the new one are committed together by the
            // single commit below.
            for (TenantTemplate old : TenantTemplatePeer.doSelect(new Criteria(), transaction)) {
                old.delete(transaction);
            }
            TenantTemplate template = new TenantTemplate();
            template.setTenantName(tenantInfo.getTenantName());
            template.setLastGeneration(new Date());
            template.setTemplateFile(file);
            template.save(transaction);
            t0Context.commit(transaction);
        }
        // The logged size is that of the compressed file.
        log.info("Tenant template taken from tenant " + tenantInfo.getTenantName() + " (" + file.length + " bytes)");
    }

    /**
     * Fills a new tenant's database (whose tables exist and are empty of data that the template
     * has) with the template's rows. Does nothing when there is no template.
     *
     * @return whether there was a template
     */
    public boolean applyTemplate(Connection newTenantConnection) throws SQLException, IOException {
        byte[] file;
        try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection()) {
            List<TenantTemplate> templates = TenantTemplatePeer.doSelect(new Criteria(), connection);
            // With no stored template, this returns false without touching the new database.
            if (templates.isEmpty()) {
                return false;
            }
            // Only the bytes are kept. The primary connection is closed before any write to the
            // new tenant's database.
            file = templates.get(0).getTemplateFile();
        }
        // No commit is issued here, so whether the rows persist depends on how the caller handles
        // its connection.
        importTables(file, newTenantConnection);
        return true;
    }

    /**
     * The tables of a database as compressed JSON: {"table": [[columns...], [row values...], ...]}.
     * Binary values are Base64 text; other values are written as the driver's text.
     */
    static byte[] exportTables(Connection connection) throws SQLException, IOException {
        // The writer has to be closed by the try-with-resources block before toByteArray runs, so
        // that the gzip stream writes its trailer into the buffer.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new GZIPOutputStream(bytes), StandardCharsets.UTF_8))) {
            writer.beginObject();
            // Each table becomes one member of the top-level object. Its array starts with the
            // column names, followed by one array per row, for example "t":
            // [["id","name"],["1","a"]].
            for (String table : listTables(connection)) {
                writer.name(table).beginArray();
                // Quoting the table name makes mixed-case names and names with special characters
                // read exactly as listed.
                try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery("SELECT * FROM " + quote(connection, table))) {
                    ResultSetMetaData meta = rows.getMetaData();
                    writer.beginArray();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        writer.value(meta.getColumnName(i));
                    }
                    writer.endArray();
                    while (rows.next()) {
                        writer.beginArray();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            // getObject is read only to detect null and byte arrays. Every other
                            // value is stored as the driver's getString text, so numbers, dates
                            // and booleans all become JSON strings and their column types are not
                            // recorded.
                            Object value = rows.getObject(i);
                            if (value == null) {
                                writer.nullValue();
                            } else if (value instanceof byte[]) {
                                // For example, the bytes 1, 2, 3 are written as "base64:AQID".
                                writer.value("base64:" + Base64.getEncoder().encodeToString((byte[]) value));
                            } else {
                                writer.value(rows.getString(i));
                            }
                        }
                        writer.endArray();
                    }
                }
                writer.endArray();
            }
            writer.endObject();
        }
        return bytes.toByteArray();
    }

    static void importTables(byte[] file, Connection connection) throws SQLException, IOException {
        // Table names from the file are matched exactly, including case, against the tables the
        // target database has.
        List<String> tables = listTables(connection);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(file)), StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String table = reader.nextName();
                // A table in the file but not in the target is logged, and its whole array is
                // skipped. A table in the target but not in the file keeps its contents.
                if (!tables.contains(table)) {
                    log.warn("Tenant template table " + table + " is not in the new database");
                    reader.skipValue();
                    continue;
                }
                reader.beginArray();
                List<String> columns = new ArrayList<String>();
                // The first inner array is the column list. Its order sets the parameter
                // positions, so the i-th value of each row binds to the i-th column.
                reader.beginArray();
                while (reader.hasNext()) {
                    columns.add(reader.nextString());
                }
                reader.endArray();
                // For two columns and the quote string ", this builds INSERT INTO "t" ("id",
                // "name") VALUES (?, ?).
                StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(connection, table)).append(" (");
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(quote(connection, columns.get(i)));
                    marks.append(i == 0 ? "?" : ", ?");
                }
                sql.append(") VALUES (").append(marks).append(")");
                // The target table is emptied first, so rows the new database already had in it
                // are replaced, not duplicated. A table stored with no rows ends up empty.
                try (Statement delete = connection.createStatement()) {
                    delete.executeUpdate("DELETE FROM " + quote(connection, table));
                }
                try (PreparedStatement insert = connection.prepareStatement(sql.toString())) {
                    while (reader.hasNext()) {
                        reader.beginArray();
                        // Parameter indexes are 1-based JDBC positions, counted afresh for each
                        // row.
                        for (int i = 1; reader.hasNext(); i++) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.nextNull();
                                insert.setNull(i, java.sql.Types.NULL);
                            } else {
                                String value = reader.nextString();
                                // Values carrying the base64: prefix are decoded back to bytes,
                                // which reverses the export.
                                if (value.startsWith("base64:")) {
                                    insert.setBytes(i, Base64.getDecoder().decode(value.substring("base64:".length())));
                                } else {
                                    // Text is bound with Types.OTHER, so the driver and database
                                    // convert it to the column's actual type.
                                    insert.setObject(i, value, java.sql.Types.OTHER);
                                }
                            }
                        }
                        reader.endArray();
                        // All rows of a table go into one batch, which is executed once after the
                        // table's last row.
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                // This closes the table's array, and the loop then reads the next table name.
                reader.endArray();
            }
            reader.endObject();
        }
    }

    private static List<String> listTables(Connection connection) throws SQLException {
        List<String> tables = new ArrayList<String>();
        DatabaseMetaData meta = connection.getMetaData();
        // Only objects of type TABLE in the connection's catalog are listed, across all schemas,
        // so views are left out.
        try (ResultSet result = meta.getTables(connection.getCatalog(), null, "%", new String[] { "TABLE" })) {
            while (result.next()) {
                String schema = result.getString("TABLE_SCHEM");
                // Tables in schemas starting with pg_ or named information_schema are skipped, and
                // a null schema counts as a user table. Only the bare table name is kept, without
                // its schema.
                if (schema == null || !(schema.startsWith("pg_") || schema.equals("information_schema"))) {
                    tables.add(result.getString("TABLE_NAME"));
                }
            }
        }
        return tables;
    }

    private static String quote(Connection connection, String identifier) throws SQLException {
        // Any quote character inside the name is doubled. With the quote string ", the name a"b
        // becomes "a""b".
        String quote = connection.getMetaData().getIdentifierQuoteString();
        return quote + identifier.replace(quote, quote + quote) + quote;
    }
}
