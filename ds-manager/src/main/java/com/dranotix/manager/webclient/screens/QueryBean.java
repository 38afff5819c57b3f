/*
 * A developer and tester screen that takes SQL text from a posted form, splits it into statements
 * and runs them all in one transaction. Results are either kept for on-page tables or streamed as
 * a CSV download. processRequest gates access and sends postbacks to processDatabaseRequest().
 * That method sets up CSV output from the request argument, splits the text with queryToQueries,
 * runs it through the list overload and doQuery, and then records the text in a recent-queries
 * admin setting. The latest results sit in the queryResults field, which the page getters read.
 * Each row is a DynamicObject whose "c<index>" keys match the column property names built by
 * column().
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.AllPersistentObjects;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.scripts.Scripts;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.ui1.Datatable2Column;
import com.pelsavio.ds.events.api.IResultSetConsumer;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.mt.DBSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the editor text and the last run's results between the request handling and the page
 * getters; saved and predefined query lists are built on demand from settings, scripts and
 * persistent classes.
 */
public class QueryBean extends ScreenBean {
    /**
     * Caps only the rows kept for on-screen tables; CSV output reads every row. Past the cap, one
     * extra "More..." row is appended, so a display list holds at most 10001 entries.
     */
    private static final int MAX_DISPLAY_ROWS = 10000;
    /**
     * String.split takes a regex, so each pipe is escaped; this splits the value that DELIMITER
     * joins.
     */
    private static final String DELIMITER_SPLIT = "\\|\\|\\|";
    private static final String DELIMITER = "|||";
    /**
     * Upper bound on the whole joined recent-queries string; saveQuery throws SQLDataException
     * above it and leaves the stored value unchanged.
     */
    private static final int MAX_LONGVARCHAR_LENGTH = 32700;
    protected String query = "";
    /**
     * Starts true. Only merged CSV mode clears it, after the first SELECT's header, so later
     * SELECTs in the same download add rows without another header.
     */
    protected boolean writeCSVHeader = true;

    /**
     * Starts empty, so the page getters return empty lists before any run; it is replaced only
     * when a whole run completes.
     */
    private QueryResults queryResults = new QueryResults();
    
    @Override
    public boolean processRequest () throws ModelException, AuthenticationException {
        // Access is checked before any form data is read or any statement is run.
        if (!isDeveloperMode() && !isTesterMode()) {
            throw new ModelException("Developers/Testers only");
        }

        // Evaluated per tenant with a false default; its only effect is a log line.
        var helloFeatureFlag = FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.HELLO_WORLD.getKey(), context.getTenantInfo().getID(), false);
        if (helloFeatureFlag) {
            log.info("Hello World from Feature Flags!!");
        }

        if (isPostback()) {
            // Taken untrimmed so the text keeps the newlines that queryToQueries needs to end "--"
            // comments.
            query = getParameterAsStringNoTrim("query");
            return processDatabaseRequest();
        } else {
            // On a first visit the editor is prefilled with a SELECT stub and the database is not
            // touched.
            query = "SELECT * FROM ";
            return true;
        }
    }
    
    /**
     * Returns false when a CSV download has already been written to the response, and true when
     * the page should render. IO and SQL failures become an error message on the page instead of
     * propagating.
     */
    protected boolean processDatabaseRequest () {
        CsvWriter writer = null;
        Writer out = null;
        String characterEncoding = "";
        boolean mergedCSV = false;

        try {
            // Only the arguments "CSV" and "CSVMERGE" produce a download; any other value leaves
            // writer null, so doQuery keeps rows for display.
            if ("CSV".equals(getArgumentsAsString()) || "CSVMERGE".equals(getArgumentsAsString())) {
                // The same encoding goes into the Content-Type header and the OutputStreamWriter,
                // so the declared charset matches the bytes sent.
                characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, context).getValueAsString();
                response.setContentType("text/csv; charset=" + characterEncoding);
                response.addHeader("Content-Disposition", "attachment; filename=Query.csv");
                out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), characterEncoding));
                writer = new CsvWriter(out);
                if ("CSVMERGE".equals(getArgumentsAsString())) {
                    mergedCSV = true;
                }
            }
            List<String> queries = queryToQueries(query);
            
            // The full submitted text is what gets saved below, not the split statement list.
            processDatabaseRequest(queries, writer, mergedCSV);

            // Only store queries that are valid.
            try {
                saveQuery(query);
            } catch (SQLDataException e) {
                log.warn("Failed to save the database query: " + e.getMessage());
                setMessage(ScreenBean.Severity.WARNING, e.getMessage());
            }

            // Both are set only in CSV mode. Flushing before closing pushes buffered rows into the
            // response, and returning false tells the caller the response is complete.
            if (writer != null && out != null) {
                out.flush();
                out.close();
                out = null;
                response.flushBuffer();
                return false;
            }
            return true;
        }
        catch (IOException | SQLException e) {
            log.warn("Failed to process database query page request: " + e.getMessage());
            setMessage(ScreenBean.Severity.ERROR, e.getMessage());
            return true;
        }
    }
 
    /**
     * Every statement runs in a single transaction, committed only if doQuery returns normally;
     * try-with-resources closes the transaction on both paths. If doQuery throws, queryResults
     * keeps the previous run's results.
     */
    protected boolean processDatabaseRequest (List<String> queries, CsvWriter writer, boolean mergedCSV) throws SQLException, IOException {
        try (TNTransaction t = context.beginTransaction()) {
            queryResults = doQuery(queries, writer, mergedCSV, t);
            context.commit(t);
        }
        return true;
    }

    /**
     * Each non-blank statement is dispatched by keyword and adds exactly one entry to the results,
     * in statement order. SELECTs go through runSelectQuery with a consumer that builds columns
     * and rows. Statements containing INSERT or UPDATE report an update count, and all others
     * report SUCCESS.
     */
    protected QueryResults doQuery(List<String> queries, CsvWriter writer, boolean mergedCSV, DBSession session) throws SQLException, IOException {
        QueryResults results = new QueryResults();
        for (String q : queries) {
            // The timer starts before dispatch, so a SELECT's reported time includes reading every
            // row and writing any CSV output.
            long start = System.currentTimeMillis();
            if (!q.trim().isEmpty()) {
                // Trimming and upper-casing let " select ..." match here. A statement such as
                // "WITH x AS (...) SELECT ..." does not start with SELECT, so it falls to the
                // generic branch and shows only SUCCESS.
                if (q.trim().toUpperCase().startsWith("SELECT")) {
                    final List<DynamicObject> rows = new ArrayList<>();
                    final List<Datatable2Column> columns = new ArrayList<>();
                    runSelectQuery(q, session, (ResultSet rs) -> {
                        int totalColumns = rs.getMetaData().getColumnCount();
                        // With 150 result columns, only indexes 0 to 139 become columns c0..c139;
                        // the rest are left out of both the table and the CSV.
                        if (totalColumns > DynamicObject.MAX_PROPERTY_NUMBER) {
                            log.warn("Database results have too many columns (" + totalColumns + "), truncating to " + DynamicObject.MAX_PROPERTY_NUMBER);
                            totalColumns = DynamicObject.MAX_PROPERTY_NUMBER;
                        }
                        for (int i = 0; i < totalColumns; i++) {
                            // JDBC columns are 1-based while property keys are 0-based, so column
                            // i reads label i + 1 and binds to "c" + i.
                            Datatable2Column column = column(i, rs.getMetaData().getColumnLabel(i + 1));
                            columns.add(column);
                            // In plain CSV mode every SELECT writes its own header line; merged
                            // mode writes it once.
                            if (writer != null && writeCSVHeader) {
                                writer.writeField(column.getText());
                            }
                        }
                        if (writer != null && writeCSVHeader) {
                            writer.endBlock();
                            if (mergedCSV) {
                                writeCSVHeader = false;
                            }
                        }
                        // The uID doubles as the row counter that the display cap checks.
                        int uID = 0;
                        while (rs.next()) {
                            DynamicObject row = new DynamicObject();
                            String value;
                            row.setUID(uID);
                            for (int i = 0; i < totalColumns; i++) {
                                try {
                                    // A cell that cannot be read does not abort the query. A
                                    // driver error saying getString is not implemented shows
                                    // "<binary>"; any other error's message becomes the cell text.
                                    value = rs.getString(i + 1);
                                } catch (SQLException getStringError) {
                                    if (getStringError.getMessage().contains("getString not implemented")) {
                                        value = "<binary>";
                                    } else {
                                        value = getStringError.getMessage();
                                    }
                                }
                                // SQL NULL is written as the literal text "[NULL]" on screen and
                                // in CSV, so it looks the same as a stored string "[NULL]".
                                if (value == null) {
                                    value = "[NULL]";
                                }
                                row.getProperties().put("c" + i, value);
                                if (writer != null) {
                                    writer.writeField(value);
                                }
                            }
                            // In CSV mode rows are written and never added to the list, so the
                            // display list stays empty and memory stays flat for any result size.
                            if (writer != null) {
                                writer.endBlock();
                            } else {
                                // Only render up to MAX_DISPLAY_ROWS rows.
                                if (uID < MAX_DISPLAY_ROWS) {
                                    rows.add(row);
                                } else if (uID == MAX_DISPLAY_ROWS) {
                                    DynamicObject d = new DynamicObject();
                                    d.setUID(uID);
                                    for (int i = 0; i < totalColumns; i++) {
                                        d.getProperties().put("c" + i, "");
                                    }
                                    d.getProperties().put("c0", "More...");
                                    rows.add(d);
                                    return;
                                }
                            }
                            uID++;
                        }
                    });
                    // The label includes elapsed time, for example "SELECT 1 FROM t (12 ms)".
                    results.addResultData(q + " (" + (System.currentTimeMillis() - start) + " ms)", columns, rows);
                } else if (q.toUpperCase().indexOf("INSERT") != -1 || q.toUpperCase().indexOf("UPDATE") != -1) {
                    try (Statement statement = session.getConnection().createStatement()) {
                        // execute returns true when the first result is a result set; then only
                        // SUCCESS is shown and the rows are not read. Otherwise the update count
                        // is shown.
                        if (statement.execute(q)) {
                            results.addResultData(q, column(0, "Execute Query"), row(0, "SUCCESS"));
                        } else {
                            results.addResultData(q, column(0, "Rows Updated"), row(0, String.valueOf(statement.getUpdateCount())));
                        }
                    }
                } else {
                    // Covers DDL and every other statement: reaching the next line means no
                    // exception, and no count is reported.
                    try (Statement statement = session.getConnection().createStatement()) {
                        statement.execute(q);
                        results.addResultData(q, column(0, "Execute Query"), row(0, "SUCCESS"));
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * The statement and result set are closed as soon as the consumer returns or throws, so the
     * consumer must finish with the result set inside accept. Subclasses can override this method
     * to change how a SELECT is executed.
     */
    protected void runSelectQuery(String q, DBSession session, IResultSetConsumer crs) throws SQLException, IOException  {
        try (Statement statement = session.getConnection().createStatement()) {
            try (ResultSet rs = statement.executeQuery(q)) {
                crs.accept(rs);
            }
        }
    }

    /**
     * The "c" + index property ties the column to the DynamicObject key of the same name and to
     * the matching getC<n> getter. Width, alignment, type and no sorting are the same for every
     * column.
     */
    private Datatable2Column column(int index, String label) {
        Datatable2Column column = new Datatable2Column();
        column.setAlign("left");
        column.setProperty("c" + index);
        column.setSortable(false);
        column.setText(label);
        column.setType("text");
        column.setWidth(100);
        return column;
    }
    
    /**
     * Puts the given items under keys c0, c1 and so on; doQuery uses it with one item for
     * single-cell status results.
     */
    private DynamicObject row(int rowid, String... items) {
        DynamicObject object = new DynamicObject();
        object.setUID(rowid);
        for (int i = 0; i < items.length; i++) {
            object.getProperties().put("c" + i, items[i]);
        }
        return object;
    }
    
    /**
     * Lets the page refill the editor with the exact submitted text after a postback.
     */
    public String getQuery() {
        return query;
    }

    /**
     * One result row as a string map keyed "c0", "c1" and so on. The fixed getC<n> getters let the
     * table bind each column by property name; a getter for a key the row lacks returns null.
     */
    public static class DynamicObject {
        /**
         * doQuery caps result columns at this count, so filled keys run from c0 to c139.
         */
        public static int MAX_PROPERTY_NUMBER = 140;
        private Integer uID = 0;
        private HashMap<String, String> properties = new HashMap<>();

        public HashMap<String, String> getProperties () {
            return properties;
        }

        /**
         * Replaces the map reference itself; later puts go into the new map.
         */
        public void setProperties(HashMap<String, String> properties) {
            this.properties = properties;
        }
        
        public Integer getUID () {
            return uID;
        }
        
        /**
         * Returns the same field as getUID under a second name.
         */
        public Integer getUniqueID () {
            return uID;
        }

        public void setUID (Integer uid) {
            uID = uid;
        }

        /**
         * Returns null when the row has fewer columns, for example when a three-column result
         * leaves c3 and above unset.
         */
        public String getC0() {
            return properties.get("c0");
        }

        public String getC1() {
            return properties.get("c1");
        }

        public String getC2() {
            return properties.get("c2");
        }

        public String getC3() {
            return properties.get("c3");
        }

        public String getC4() {
            return properties.get("c4");
        }

        public String getC5() {
            return properties.get("c5");
        }

        public String getC6() {
            return properties.get("c6");
        }

        public String getC7() {
            return properties.get("c7");
        }

        public String getC8() {
            return properties.get("c8");
        }

        public String getC9() {
            return properties.get("c9");
        }

        public String getC10() {
            return properties.get("c10");
        }

        public String getC11() {
            return properties.get("c11");
        }

        public String getC12() {
            return properties.get("c12");
        }

        public String getC13() {
            return properties.get("c13");
        }

        public String getC14() {
            return properties.get("c14");
        }

        public String getC15() {
            return properties.get("c15");
        }

        public String getC16() {
            return properties.get("c16");
        }

        public String getC17() {
            return properties.get("c17");
        }

        public String getC18() {
            return properties.get("c18");
        }

        public String getC19() {
            return properties.get("c19");
        }

        public String getC20() {
            return properties.get("c20");
        }

        public String getC21() {
            return properties.get("c21");
        }

        public String getC22() {
            return properties.get("c22");
        }

        public String getC23() {
            return properties.get("c23");
        }

        public String getC24() {
            return properties.get("c24");
        }

        public String getC25() {
            return properties.get("c25");
        }

        public String getC26() {
            return properties.get("c26");
        }

        public String getC27() {
            return properties.get("c27");
        }

        public String getC28() {
            return properties.get("c28");
        }

        public String getC29() {
            return properties.get("c29");
        }

        public String getC30() {
            return properties.get("c30");
        }

        public String getC31() {
            return properties.get("c31");
        }

        public String getC32() {
            return properties.get("c32");
        }

        public String getC33() {
            return properties.get("c33");
        }

        public String getC34() {
            return properties.get("c34");
        }

        public String getC35() {
            return properties.get("c35");
        }

        public String getC36() {
            return properties.get("c36");
        }

        public String getC37() {
            return properties.get("c37");
        }

        public String getC38() {
            return properties.get("c38");
        }

        public String getC39() {
            return properties.get("c39");
        }

        public String getC40() {
            return properties.get("c40");
        }

        public String getC41() {
            return properties.get("c41");
        }

        public String getC42() {
            return properties.get("c42");
        }

        public String getC43() {
            return properties.get("c43");
        }

        public String getC44() {
            return properties.get("c44");
        }

        public String getC45() {
            return properties.get("c45");
        }

        public String getC46() {
            return properties.get("c46");
        }

        public String getC47() {
            return properties.get("c47");
        }

        public String getC48() {
            return properties.get("c48");
        }

        public String getC49() {
            return properties.get("c49");
        }

        public String getC50() {
            return properties.get("c50");
        }

        public String getC51() {
            return properties.get("c51");
        }

        public String getC52() {
            return properties.get("c52");
        }

        public String getC53() {
            return properties.get("c53");
        }

        public String getC54() {
            return properties.get("c54");
        }

        public String getC55() {
            return properties.get("c55");
        }

        public String getC56() {
            return properties.get("c56");
        }

        public String getC57() {
            return properties.get("c57");
        }

        public String getC58() {
            return properties.get("c58");
        }

        public String getC59() {
            return properties.get("c59");
        }

        public String getC60() {
            return properties.get("c60");
        }

        public String getC61() {
            return properties.get("c61");
        }

        public String getC62() {
            return properties.get("c62");
        }

        public String getC63() {
            return properties.get("c63");
        }

        public String getC64() {
            return properties.get("c64");
        }

        public String getC65() {
            return properties.get("c65");
        }

        public String getC66() {
            return properties.get("c66");
        }

        public String getC67() {
            return properties.get("c67");
        }

        public String getC68() {
            return properties.get("c68");
        }

        public String getC69() {
            return properties.get("c69");
        }

        public String getC70() {
            return properties.get("c70");
        }

        public String getC71() {
            return properties.get("c71");
        }

        public String getC72() {
            return properties.get("c72");
        }

        public String getC73() {
            return properties.get("c73");
        }

        public String getC74() {
            return properties.get("c74");
        }

        public String getC75() {
            return properties.get("c75");
        }

        public String getC76() {
            return properties.get("c76");
        }

        public String getC77() {
            return properties.get("c77");
        }

        public String getC78() {
            return properties.get("c78");
        }

        public String getC79() {
            return properties.get("c79");
        }

        public String getC80() {
            return properties.get("c80");
        }

        public String getC81() {
            return properties.get("c81");
        }

        public String getC82() {
            return properties.get("c82");
        }

        public String getC83() {
            return properties.get("c83");
        }

        public String getC84() {
            return properties.get("c84");
        }

        public String getC85() {
            return properties.get("c85");
        }

        public String getC86() {
            return properties.get("c86");
        }

        public String getC87() {
            return properties.get("c87");
        }

        public String getC88() {
            return properties.get("c88");
        }

        public String getC89() {
            return properties.get("c89");
        }

        public String getC90() {
            return properties.get("c90");
        }

        public String getC91() {
            return properties.get("c91");
        }

        public String getC92() {
            return properties.get("c92");
        }

        public String getC93() {
            return properties.get("c93");
        }

        public String getC94() {
            return properties.get("c94");
        }

        public String getC95() {
            return properties.get("c95");
        }

        public String getC96() {
            return properties.get("c96");
        }

        public String getC97() {
            return properties.get("c97");
        }

        public String getC98() {
            return properties.get("c98");
        }

        public String getC99() {
            return properties.get("c99");
        }

        public String getC100() {
            return properties.get("c100");
        }

        public String getC101() {
            return properties.get("c101");
        }

        public String getC102() {
            return properties.get("c102");
        }

        public String getC103() {
            return properties.get("c103");
        }

        public String getC104() {
            return properties.get("c104");
        }

        public String getC105() {
            return properties.get("c105");
        }

        public String getC106() {
            return properties.get("c106");
        }

        public String getC107() {
            return properties.get("c107");
        }

        public String getC108() {
            return properties.get("c108");
        }

        public String getC109() {
            return properties.get("c109");
        }

        public String getC110() {
            return properties.get("c110");
        }

        public String getC111() {
            return properties.get("c111");
        }

        public String getC112() {
            return properties.get("c112");
        }

        public String getC113() {
            return properties.get("c113");
        }

        public String getC114() {
            return properties.get("c114");
        }

        public String getC115() {
            return properties.get("c115");
        }

        public String getC116() {
            return properties.get("c116");
        }

        public String getC117() {
            return properties.get("c117");
        }

        public String getC118() {
            return properties.get("c118");
        }

        public String getC119() {
            return properties.get("c119");
        }

        public String getC120() {
            return properties.get("c120");
        }

        public String getC121() {
            return properties.get("c121");
        }

        public String getC122() {
            return properties.get("c122");
        }

        public String getC123() {
            return properties.get("c123");
        }

        public String getC124() {
            return properties.get("c124");
        }

        public String getC125() {
            return properties.get("c125");
        }

        public String getC126() {
            return properties.get("c126");
        }

        public String getC127() {
            return properties.get("c127");
        }

        public String getC128() {
            return properties.get("c128");
        }

        public String getC129() {
            return properties.get("c129");
        }

        public String getC130() {
            return properties.get("c130");
        }

        public String getC131() {
            return properties.get("c131");
        }

        public String getC132() {
            return properties.get("c132");
        }

        public String getC133() {
            return properties.get("c133");
        }

        public String getC134() {
            return properties.get("c134");
        }

        public String getC135() {
            return properties.get("c135");
        }

        public String getC136() {
            return properties.get("c136");
        }

        public String getC137() {
            return properties.get("c137");
        }

        public String getC138() {
            return properties.get("c138");
        }

        public String getC139() {
            return properties.get("c139");
        }

        /**
         * Index 140 lies past the 140-column cap (c0..c139), so this returns null for rows built
         * by doQuery.
         */
        public String getC140() {
            return properties.get("c140");
        }
    }
    
    /**
     * The three getters read from the latest queryResults; index k in each list describes the same
     * statement.
     */
    public List<List<Datatable2Column>> getListOfColumns () {
        return queryResults.getListOfColumns();
    }

    public List<List<DynamicObject>> getListOfRows () {
        return queryResults.getListOfRows();
    }

    public List<String> getQueries () {
        return queryResults.getQueries();
    }

    /**
     * Scans character by character, tracking whether it is inside a "--" comment or a
     * single-quoted literal. A ';' outside both ends a statement, and comments are dropped.
     * Example: "SELECT 'a;b' FROM t; -- note\nSELECT 2" yields "SELECT 'a;b' FROM t" and "SELECT
     * 2".
     */
    protected List<String> queryToQueries (String longQuery) {
        List<String> qs = new ArrayList<>();
        StringBuilder _query = new StringBuilder();
        boolean inComment = false;
        boolean inQuoted = false;
        for (int i = 0; i < longQuery.length(); i++) {
            char c = longQuery.charAt(i);
            // The newline that ends a comment is consumed, not appended, so "a--x\nb" becomes "ab"
            // while "a --x\nb" keeps its space.
            if (inComment) {
                if (c == '\n') {
                    inComment = false;
                }
            } else if (inQuoted) {
                _query.append(c);
                if (c == '\'') {
                    inQuoted = false;
                }
            } else if (c == '-' && i + 1 < longQuery.length() && longQuery.charAt(i + 1) == '-') {
                inComment = true;
            } else if (c == '\'') {
                inQuoted = true;
                _query.append(c);
            } else if (c == ';') {
                String queryString = _query.toString().trim();
                if (!queryString.isEmpty()) {
                    qs.add(queryString);
                }
                _query = new StringBuilder();
            } else {
                // Outside quotes, line breaks, tabs and form feeds become spaces, so each
                // statement reaches the database on one line.
                if (c == '\r' || c == '\n' || c == '\t' || c == '\f') {
                    c = ' ';
                }
                _query.append(c);
            }
        }
        // Text after the last ';' is kept only if the scan ended outside a comment and a quote and
        // it has more than one character. An unclosed quote or a final "--" with no newline after
        // it drops that text.
        if (!inComment && !inQuoted && _query.toString().length() > 1) {
            String queryString = _query.toString().trim();
            if (!queryString.isEmpty()) {
                qs.add(queryString);
            }
        }
        // The split list passes through the validate hook before being returned; in this class the
        // hook does nothing.
        validate(qs);
        return qs;
    }
    
    protected void validate (List<String> queries) {
    }
    
    /**
     * Keeps a most-recent-first list in the "query.saved" admin setting. The new text goes first,
     * earlier copies equal to it are removed, and at most nine older entries follow, giving ten at
     * most. Example: stored "A|||B", saving "B" gives "B|||A".
     */
    protected void saveQuery (String q) throws SQLDataException {
        if (q == null || q.trim().isEmpty()) {
            return;
        }
        StringBuilder nq = new StringBuilder();
        // An empty stored value splits into one empty string, which appends nothing, so the result
        // is just q.
        String current = getAdministratorSettingAsString(new AdminSettingKey(namespace, "query.saved"));
        int i = 0;
        for (String sq : current.split(DELIMITER_SPLIT)) {
            // Matching is exact, so "select 1" and "SELECT 1" are kept as separate entries. Only
            // kept entries advance the counter.
            if (!q.equals(sq)) {
                if (++i < 10) {
                    if (nq.length() > 0) {
                        nq.append(DELIMITER);
                    }
                    nq.append(sq);
                }
            }
        }
        String queryStringToBeSaved = (nq.length() > 0 ? q + DELIMITER + nq.toString() : q);
        if (queryStringToBeSaved.length() > MAX_LONGVARCHAR_LENGTH) {
            throw new SQLDataException("The SQL query is too long and could not be saved in 'Recent Query'.");
        }
        setAdministratorSettingAsString(new AdminSettingKey(namespace, "query.saved"), queryStringToBeSaved);
    }
    
    /**
     * An id and text pair for the recent-queries list on the page.
     */
    public class SavedQuery {
        String id = "";
        String value = "";
        
        public SavedQuery (String id, String value) {
            this.id = id;
            this.value = value;
        }
        
        public String getId () {
            return id;
        }
        
        public String getValue () {
            return value;
        }
    }
    
    /**
     * Ids run q1, q2 and so on in stored order, which is newest first. An empty setting gives an
     * empty list, and any failure is logged and returns what was collected so far.
     */
    public List<SavedQuery> getSavedQueries () {
        List<SavedQuery> savedQueries = new ArrayList<>();
        try {
            String current = getAdministratorSettingAsString(new AdminSettingKey(namespace, "query.saved"));
            int i = 1;
            if (current.length() > 0) {
                for (String q : current.split(DELIMITER_SPLIT)) {
                    savedQueries.add(new SavedQuery("q" + i++, q));
                }
            }
        } catch (Exception ex) {
            log.warn("Unable to load queries.", ex);
        }
        return savedQueries;
    }
    
    /**
     * A predefined query; nameOnDisk is the label shown, and value is the SQL that is inserted.
     */
    public class PredefinedQuery {
        String id = "";
        String nameOnDisk = "";
        String value = "";
        
        public PredefinedQuery (String id, String nameOnDisk, String value) {
            this.id = id;
            this.nameOnDisk = nameOnDisk;
            this.value = value;
        }
        
        public String getId () {
            return id;
        }
        
        public String getValue () {
            return value;
        }
        
        public String getNameOnDisk () {
            return nameOnDisk;
        }
    }

    public List<PredefinedQuery> getPredefinedQueries () {
        List<PredefinedQuery> predefinedQueries = new ArrayList<>();
        int i = 1;
        
        try {
            List<File> scripts = Scripts.getAvailableSqlScripts();
            for (File f : scripts) {
                predefinedQueries.add(new PredefinedQuery("pq" + i++, "Script: " + f.getName(), Scripts.getScript(f.getName())));
            }
        } catch (Exception e) {
        }
        
        
        Class[] all = AllPersistentObjects.getAllPersistentObjects();
        StringBuffer allQueries = new StringBuffer();
        for (Class ctable: all) {
            try {
                // Each class is created only to read its schema table name; a class that cannot be
                // created is logged and skipped.
                PersistentObject table = (PersistentObject) ctable.newInstance();
                String q = selectQuery(table.getSchemaTable().getTableName());
                allQueries.append(q);
                // Each generated statement ends with ';', so the combined text splits back into
                // one statement per table in queryToQueries.
                allQueries.append("\n");
                predefinedQueries.add(new PredefinedQuery("pq" + i++, q, q));
            } catch (InstantiationException | IllegalAccessException e) {
                log.error("Unable to instantiate class", e);
            }
        }
        // Added even when no class produced a query, in which case its text is empty.
        predefinedQueries.add(new PredefinedQuery("pq" + i++, "All Selects", allQueries.toString()));
        return predefinedQueries;
    }

    /**
     * Subclasses can override this to change the per-table statement; the trailing ';' is what
     * lets "All Selects" be split apart again.
     */
    protected String selectQuery(String tableName) {
        return String.format("SELECT * FROM %s;", tableName);
    }

    /**
     * Three parallel lists in which index k holds statement k's label, columns and rows.
     * addResultData and removeResult keep the three lists the same length.
     */
    public static class QueryResults {
        private List<String> queries = new ArrayList<>();
        private List<List<DynamicObject>> listOfRows = new ArrayList<>();
        private List<List<Datatable2Column>> listOfColumns = new ArrayList<>();
        private Exception queryException;

        public List<String> getQueries() {
            return queries;
        }

        public Exception getQueryException() {
            return queryException;
        }

        public void setQueryException(Exception queryException) {
            this.queryException = queryException;
        }

        public List<List<DynamicObject>> getListOfRows () {
            return listOfRows;
        }

        public List<List<Datatable2Column>> getListOfColumns () {
            return listOfColumns;
        }

        /**
         * Single-cell results are wrapped in immutable singleton lists.
         */
        public void addResultData (String query, Datatable2Column column, DynamicObject row) {
            queries.add(query);
            listOfColumns.add(Collections.singletonList(column));
            listOfRows.add(Collections.singletonList(row));
        }

        /**
         * Stores the given list references without copying them.
         */
        public void addResultData (String query, List<Datatable2Column> columns, List<DynamicObject> rows) {
            queries.add(query);
            listOfColumns.add(columns);
            listOfRows.add(rows);
        }

        public int getNumResults() {
            return queries.size();
        }

        /**
         * Removes the same index from all three lists so they stay aligned.
         */
        public void removeResult(int index) {
            queries.remove(index);
            listOfColumns.remove(index);
            listOfRows.remove(index);
        }
    }
}
