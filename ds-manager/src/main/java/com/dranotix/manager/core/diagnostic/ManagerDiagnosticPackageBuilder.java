/*
 * Builds a zip for support from the manager's log files, configuration files, system properties,
 * database table counts and CSV dumps, and system information. Each add method gathers one kind of
 * content and passes it to addEntry, which renames clashing entry names and encrypts entries when
 * a password is set; addAll runs them all in a fixed order. The mask method hides values whose
 * names look secret, and system properties, properties files and database dumps all go through it.
 * Most database methods use the Context passed to them, while describeManagerNodes uses the
 * builder's own; close should come last so an empty package still gets an entry.
 */
package com.dranotix.manager.core.diagnostic;

import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.util.FolderUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes the manager's diagnostic package: a zip of its logs, settings files and information
 * about the system and the database, for support. With a password every entry is AES-256
 * encrypted (EncryptedDiagnosticPackage). Secrets in properties files are masked.
 */
public class ManagerDiagnosticPackageBuilder implements AutoCloseable
{
    private static final Log log = LogFactory.getLog(ManagerDiagnosticPackageBuilder.class);

    /** Rows of each table in the database dump, unless verbose. */
    static final int MAX_DUMP_ROWS = 5000;
    /** Largest single file copied into the package. */
    static final long MAX_FILE_BYTES = 100L * 1024 * 1024;

    /**
     * Matched against the whole name without regard to case: "db.password" and "api.key" match.
     * "javax.net.ssl.keyStore" does not, since a letter follows "key" there and none of the other
     * words appears.
     */
    static final Pattern SECRET_KEY = Pattern.compile("(?i).*(password|secret|passphrase|credential|token|key\\b).*");

    /**
     * Used only by describeManagerNodes; the other database methods read through the Context they
     * are given.
     */
    private final Context context;
    private final File file;
    /**
     * Null or empty leaves every entry unencrypted, as entryParameters only turns on AES when a
     * password is present.
     */
    private final String password;
    private ZipFile zip;

    public ManagerDiagnosticPackageBuilder(Context context, File file, String password) throws IOException
    {
        this.context = context;
        this.file = file;
        this.password = password;
        try
        {
            // zip4j's ZipException is wrapped in IOException so callers handle one exception type.
            this.zip = new ZipFile(file);
        }
        catch (ZipException e)
        {
            throw new IOException(e);
        }
    }

    File getFile()
    {
        return file;
    }

    /** Adds one entry; a name that is already in the package is added again under a numbered name. */
    public void addEntry(String name, byte[] content) throws IOException
    {
        addEntry(name, new ByteArrayInputStream(content));
    }

    public void addEntry(String name, String content) throws IOException
    {
        addEntry(name, content.getBytes(StandardCharsets.UTF_8));
    }

    void addEntry(String name, InputStream in) throws IOException
    {
        try
        {
            String entryName = name;
            // The exists check comes first, so headers are only looked up once a package file is
            // there. Each clash tries the next number: if "logs/server.log" and
            // "logs/server.log.2" are both taken, the entry becomes "logs/server.log.3".
            for (int n = 2; zip.getFile().exists() && zip.getFileHeader(entryName) != null; n++)
            {
                entryName = name + "." + n;
            }
            zip.addStream(in, EncryptedDiagnosticPackage.entryParameters(entryName, password));
        }
        catch (ZipException e)
        {
            throw new IOException("Unable to add " + name + " to the diagnostic package", e);
        }
        finally
        {
            // The stream is closed on success and failure alike, so the FileInputStream opened by
            // addFile is not left open by this method.
            in.close();
        }
    }

    /** Adds a file under a folder of the package; files too big or unreadable are skipped. */
    void addFile(String folder, File source) throws IOException
    {
        // Missing, non-regular or unreadable files are skipped without leaving any entry.
        if (!source.isFile() || !source.canRead())
        {
            return;
        }
        // Above 100 MiB only a note is stored, for example "logs/server.log.skipped" with the
        // file's size.
        if (source.length() > MAX_FILE_BYTES)
        {
            addEntry(folder + source.getName() + ".skipped", "File of " + source.length() + " bytes left out.");
            return;
        }
        addEntry(folder + source.getName(), new FileInputStream(source));
    }

    private void addFiles(String folder, File directory, Pattern namePattern) throws IOException
    {
        // The result is null when the folder is missing or cannot be listed, and then nothing is
        // added; only direct children are looked at, not subfolders.
        File[] files = directory.listFiles();
        if (files == null)
        {
            return;
        }
        for (File f : files)
        {
            // matches() requires the pattern to cover the whole file name.
            if (f.isFile() && namePattern.matcher(f.getName()).matches())
            {
                addFile(folder, f);
            }
        }
    }

    static File rootFolder()
    {
        return new File(FolderUtilities.getRootFolder());
    }

    static File logFolder()
    {
        return new File(rootFolder(), "logs");
    }

    public void addSystemProperties() throws IOException
    {
        Map<String, String> sorted = new TreeMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames())
        {
            // TreeMap orders the lines by property name, and each value passes through mask.
            sorted.put(name, mask(name, System.getProperty(name)));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet())
        {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        addEntry("systemproperties.txt", sb.toString());
    }

    /** The manager's own logs (server*.log and the other logs in the log folder). */
    public void addRootLogs() throws IOException
    {
        // "server.log" and "dsm_access.log.3" match; "server.log.gz" does not, as the name must
        // end in .log or .log followed by digits.
        addFiles("logs/", logFolder(), Pattern.compile("(?i)(server|manager|dsm)[^/]*\\.log(\\.\\d+)?"));
    }

    public void addInstall4JLogs() throws IOException
    {
        // Any .log file directly in .install4j under the root folder, stored under install/.
        addFiles("install/", new File(rootFolder(), ".install4j"), Pattern.compile("(?i).*\\.log"));
    }

    public void addSchemaUpdateLogs() throws IOException
    {
        addFiles("logs/", logFolder(), Pattern.compile("(?i)schema.*\\.log(\\.\\d+)?"));
    }

    public void addBigIntUpdateLogs() throws IOException
    {
        addFiles("logs/", logFolder(), Pattern.compile("(?i)bigint.*\\.log(\\.\\d+)?"));
    }

    public void addLoggingProperties() throws IOException
    {
        // Copied without masking. A root "logging.properties" is stored here as
        // "config/logging.properties", so the masked copy that addPropertiesFiles adds later
        // becomes "config/logging.properties.2".
        addFiles("config/", rootFolder(), Pattern.compile("(?i)(logging|log4j).*\\.(properties|xml)"));
    }

    public void addIDFLogs() throws IOException
    {
        addFiles("logs/", logFolder(), Pattern.compile("(?i)idf.*\\.log(\\.\\d+)?"));
    }

    /** The logs each plug-in keeps in its folder under plugins/. */
    public void addPluginLogs() throws IOException
    {
        // Only subfolders of plugins/ are taken; each is scanned for its own .log files, which are
        // stored under plugins/<name>/.
        File[] plugins = new File(rootFolder(), "plugins").listFiles(File::isDirectory);
        if (plugins == null)
        {
            return;
        }
        for (File plugin : plugins)
        {
            addFiles("plugins/" + plugin.getName() + "/", plugin, Pattern.compile("(?i).*\\.log(\\.\\d+)?"));
        }
    }

    /** The telemetry log and whether telemetry is on. */
    public void addTelemetryEvent(Context contextDiag) throws IOException
    {
        addFiles("logs/", logFolder(), Pattern.compile("(?i)telemetry.*\\.log(\\.\\d+)?"));
        // Only the class name of the telemetry publisher instance is recorded.
        addEntry("telemetry.txt", "publisher=" + DSTelemetry.getInstance().getClass().getName() + "\n");
    }

    public void addSystemInformation(Context contextDiag) throws IOException
    {
        String text;
        try
        {
            // The node list is gathered first (one count query per node per hour), then rendered
            // as text in the context's locale.
            List<SystemInformation.ManagerNodeInformation> nodes = SystemInformation.getManagerNodeInformationList(contextDiag);
            text = SystemInformationProvider.toText(SystemInformationProvider.getSystemInformation(nodes, contextDiag, false, true),
                    contextDiag.getLocale());
        }
        catch (SQLException e)
        {
            throw databaseError("system information", e);
        }
        addEntry("systeminformation.txt", text);
    }

    /** A database failure while reading for the package, as the IOException its callers handle. */
    private static IOException databaseError(String what, SQLException e)
    {
        return new IOException("Unable to read the " + what + " for the diagnostic package", e);
    }

    /** Tables of the tenant's database with their row counts. */
    public void addTableList(Context contextDiag) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        try (TNConnection connection = contextDiag.beginConnection())
        {
            Connection jdbc = connection.getConnection();
            // One COUNT(*) query per table, in the sorted order of tableNames.
            for (String table : tableNames(jdbc))
            {
                sb.append(table).append('\t').append(countRows(jdbc, table)).append('\n');
            }
        }
        catch (SQLException e)
        {
            throw databaseError("table list", e);
        }
        addEntry("tables.txt", sb.toString());
    }

    /** The event tables and their sizes, like the table list. */
    public void addEventStoreInformation(Context contextDiag) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        try (TNConnection connection = contextDiag.beginConnection())
        {
            Connection jdbc = connection.getConnection();
            for (String table : tableNames(jdbc))
            {
                // Same listing as addTableList, narrowed to the names isEventTable accepts.
                if (isEventTable(table))
                {
                    sb.append(table).append('\t').append(countRows(jdbc, table)).append('\n');
                }
            }
        }
        catch (SQLException e)
        {
            throw databaseError("event store information", e);
        }
        addEntry("eventstore.txt", sb.toString());
    }

    public void addBuildProperties() throws IOException
    {
        StringBuilder sb = new StringBuilder("version=" + Version.productVersionString() + "\n");
        // The version line is always written; the build.properties from the classpath is appended
        // only when it is present.
        try (InputStream in = ManagerDiagnosticPackageBuilder.class.getResourceAsStream("/build.properties"))
        {
            if (in != null)
            {
                sb.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        addEntry("build.properties", sb.toString());
    }

    /** The Java security configuration in use (which providers, FIPS or not). */
    public void addFIPSJavaSecurity() throws IOException
    {
        File javaHome = new File(System.getProperty("java.home"));
        // conf/security is where newer JDK layouts keep the file, lib/security where older ones
        // do; only the first file found is added.
        for (File f : new File[] { new File(javaHome, "conf/security/java.security"), new File(javaHome, "lib/security/java.security") })
        {
            if (f.isFile())
            {
                addFile("security/", f);
                return;
            }
        }
    }

    /**
     * The tenant's tables (not the event tables) as CSV: the first MAX_DUMP_ROWS rows of each, or
     * every row when verbose.
     */
    public void addDatabaseDebugDump(Context contextDiag, boolean verbose) throws IOException
    {
        dumpTables(contextDiag, verbose, false);
    }

    /** The event tables as CSV, the first MAX_DUMP_ROWS rows of each. */
    public void addEventStoreDump(Context contextDiag) throws IOException
    {
        // Never verbose: the event tables are always capped at MAX_DUMP_ROWS rows each.
        dumpTables(contextDiag, false, true);
    }

    private void dumpTables(Context contextDiag, boolean all, boolean eventTables) throws IOException
    {
        try (TNConnection connection = contextDiag.beginConnection())
        {
            Connection jdbc = connection.getConnection();
            for (String table : tableNames(jdbc))
            {
                // The flag splits the tables in two, so every table lands in exactly one of the
                // two dumps, both written as database/<table>.csv.
                if (isEventTable(table) == eventTables)
                {
                    // -1 means no row limit, which dumpTable honours by leaving setMaxRows unset.
                    addEntry("database/" + table + ".csv", dumpTable(jdbc, table, all ? -1 : MAX_DUMP_ROWS));
                }
            }
        }
        catch (SQLException e)
        {
            throw databaseError(eventTables ? "event tables" : "database tables", e);
        }
    }

    static boolean isEventTable(String table)
    {
        // Lower-casing in the English locale keeps the checks independent of the default locale,
        // such as the Turkish dotless i. "SystemEvents" and "CounterDaily" count as event tables;
        // "Hosts" does not.
        String t = table.toLowerCase(Locale.ENGLISH);
        return t.contains("event") || t.startsWith("counter") || t.endsWith("logs") || t.startsWith("packetlog")
                || t.startsWith("payloadlog");
    }

    static List<String> tableNames(Connection jdbc) throws SQLException
    {
        List<String> names = new ArrayList<String>();
        DatabaseMetaData metaData = jdbc.getMetaData();
        // Only plain tables (no views) of the connection's current schema, from any catalog.
        try (ResultSet rs = metaData.getTables(null, jdbc.getSchema(), "%", new String[] { "TABLE" }))
        {
            while (rs.next())
            {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        // compareTo sorts by case, so names starting in upper case come before those in lower
        // case.
        names.sort(String::compareTo);
        return names;
    }

    private static String quoteIdentifier(Connection jdbc, String name) throws SQLException
    {
        String q = jdbc.getMetaData().getIdentifierQuoteString();
        // A blank quote string means the driver does not support quoting, and a double quote is
        // used instead. Quotes inside the name are doubled: with " as the quote, a"b becomes
        // "a""b".
        q = q == null || q.trim().isEmpty() ? "\"" : q.trim();
        return q + name.replace(q, q + q) + q;
    }

    static long countRows(Connection jdbc, String table) throws SQLException
    {
        try (Statement st = jdbc.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + quoteIdentifier(jdbc, table)))
        {
            // A result with no row counts as 0.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /** A table as CSV with a header line; columns whose names look secret are masked. */
    static String dumpTable(Connection jdbc, String table, int maxRows) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        try (Statement st = jdbc.createStatement())
        {
            // A maxRows of 0 or less leaves the statement without a row limit.
            if (maxRows > 0)
            {
                st.setMaxRows(maxRows);
            }
            try (ResultSet rs = st.executeQuery("SELECT * FROM " + quoteIdentifier(jdbc, table)))
            {
                ResultSetMetaData md = rs.getMetaData();
                int columns = md.getColumnCount();
                for (int c = 1; c <= columns; c++)
                {
                    // The header line is built from the column names, which also pass through csv.
                    sb.append(c > 1 ? "," : "").append(csv(md.getColumnName(c)));
                }
                sb.append('\n');
                while (rs.next())
                {
                    for (int c = 1; c <= columns; c++)
                    {
                        String value = rs.getString(c);
                        // Masking goes by column name, so a column named "Password" gives "****"
                        // for every non-empty value.
                        sb.append(c > 1 ? "," : "").append(csv(mask(md.getColumnName(c), value)));
                    }
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    static String csv(String value)
    {
        if (value == null)
        {
            // Null and empty values both come out as an empty field.
            return "";
        }
        // Quoted when the value holds a comma, a quote or a line break, with inner quotes doubled:
        // He said "hi" becomes "He said ""hi""".
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r"))
        {
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }

    /** "****" for a non-empty value under a name that looks like a secret. */
    static String mask(String name, String value)
    {
        // Null and empty values are returned unchanged, so a blank secret stays blank.
        if (value == null || value.isEmpty() || name == null || !SECRET_KEY.matcher(name).matches())
        {
            return value;
        }
        return "****";
    }

    /** Every file under the manager's folder with its size and date. */
    public void addFileList() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        File root = rootFolder();
        if (root.isDirectory())
        {
            // Walks the whole tree under the root folder; try-with-resources closes the stream,
            // which keeps directory handles open.
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(root.toPath()))
            {
                // Sorting by path gives a stable order. Each line holds the relative path, the
                // size in bytes and the modification time in the JVM's default time zone.
                paths.filter(Files::isRegularFile).sorted().forEach(p -> {
                    File f = p.toFile();
                    sb.append(root.toPath().relativize(p)).append('\t').append(f.length()).append('\t')
                            .append(format.format(new Date(f.lastModified()))).append('\n');
                });
            }
        }
        addEntry("filelist.txt", sb.toString());
    }

    /** The properties files of the manager's folder, with secret values masked. */
    public void addPropertiesFiles() throws IOException
    {
        // Only .properties files lying directly in the root folder.
        File[] files = rootFolder().listFiles(f -> f.isFile() && f.getName().endsWith(".properties"));
        if (files == null)
        {
            return;
        }
        for (File f : files)
        {
            StringBuilder sb = new StringBuilder();
            // Read as ISO-8859-1, the encoding java.util.Properties uses for byte streams.
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1))
            {
                int eq = line.indexOf('=');
                // A line that is not a comment and has '=' after its first character is split at
                // the first '=': "db.password = s3cret" becomes "db.password =****". The text up
                // to '=' is kept and the key is trimmed before mask. Other lines, including ones
                // that use ':' as the separator, are copied unchanged.
                if (eq > 0 && !line.trim().startsWith("#"))
                {
                    sb.append(line, 0, eq + 1).append(mask(line.substring(0, eq).trim(), line.substring(eq + 1))).append('\n');
                }
                else
                {
                    sb.append(line).append('\n');
                }
            }
            addEntry("config/" + f.getName(), sb.toString());
        }
    }

    /** Everything above; with verbose the whole database rather than its first rows. */
    public void addAll(Context contextDiag, boolean verbose) throws IOException
    {
        // The steps run in this order, and an IOException from any of them stops those after it.
        addRootLogs();
        addInstall4JLogs();
        addSchemaUpdateLogs();
        addBigIntUpdateLogs();
        addLoggingProperties();
        addIDFLogs();
        addPluginLogs();
        addTelemetryEvent(contextDiag);
        addSystemInformation(contextDiag);
        addTableList(contextDiag);
        addEventStoreInformation(contextDiag);
        addBuildProperties();
        addFIPSJavaSecurity();
        addDatabaseDebugDump(contextDiag, verbose);
        addEventStoreDump(contextDiag);
        addFileList();
        addPropertiesFiles();
    }

    /** The manager nodes, from the primary tenant's database. */
    String describeManagerNodes() throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        // Reads the nodes through the builder's own context over a T0 connection and writes one
        // tab-separated line each: hostname, version, and online or offline.
        try (T0Connection connection = context.beginT0Connection())
        {
            for (com.dranotix.manager.core.db.ManagerNode node : com.dranotix.manager.core.db.ManagerNodePeer
                    .doSelect(new com.dranotix.persistence1.Criteria(), connection))
            {
                sb.append(node.getManagerHostname()).append('\t').append(node.getVersion()).append('\t')
                        .append(node.isOffline() ? "offline" : "online").append('\n');
            }
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException
    {
        // When no file exists at the path, a README entry is added so the package holds at least
        // one entry before it is logged as written.
        if (!file.exists())
        {
            addEntry("README.txt", "Diagnostic package of " + Version.productVersionString() + "\n");
        }
        log.info("Diagnostic package written: " + file.getAbsolutePath());
    }
}
