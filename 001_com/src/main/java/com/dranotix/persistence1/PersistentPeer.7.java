package com.dranotix.persistence1;
import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.utils.io.ImportDocument;
import com.pelsavio.ds.utils.io.XPathHelper;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helpers for matching import objects against the database, rewriting ids in an import
 * document, and building SELECT statements.
 */
public class PersistentPeer {
    /**
     * For debugging messages
     */
    private static final Log log = LogFactory.getLog(PersistentPeer.class);

    /**
     * Determines if the object passed in matches an object in the database. Returns null if no matching object is found
     * in the database. <p/> Steps are: 0. If the object has a TBUID, only an object with that TBUID matches.
     * 1. Does an object in the db match the unique + naming fields? 2. Does an object in the db match all of the
     * fields? The first match wins
     *
     * @param importObject The object to look for a match for
     * @param session
     * @return A PersistentBean which matches or null if nothing appears to match.
     */
    private static <T extends PersistentObject<S>, S extends IDBSession> T findImportObjectMatch(T importObject, S session) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("In findImportObjectMatch()");
        }

        T existingPersistentObject = null;

        // Build a criteria to search on
        SchemaColumn<?>[] columns = importObject.getSchemaTable().getSchemaColumns();
        // The same criteria object is reused by each stage, so clear() is needed before a stage to
        // drop the previous stage's conditions.
        Criteria crit = new Criteria();

        List<? extends PersistentObject> pObjs = null;

        // If the object has a TBUID, try to use that for lookups
        if (importObject.containsProperty("TBUID") && importObject.getPropertyAsString("TBUID").length() > 0) {
            crit.where("TBUID", Where.Operator.EQUAL, Types.VARCHAR, importObject.getProperty("TBUID"));
            crit.setMaxRows(1);

            pObjs = doSelect(importObject.getClass(), crit, session);

            if (pObjs.size() > 0) {
                existingPersistentObject = (T) pObjs.get(0);
            } else {
                existingPersistentObject = null;
            }
        } else {
            // 1. Try to match on names + uniques
            // 2. Try to match on all fields
            Set<SchemaColumn> uniqueOrNaming = new HashSet<SchemaColumn>();
            // A set is used so that a naming column that is also unique is constrained only once.
            uniqueOrNaming.addAll(importObject.getUniqueColumns());

            SchemaColumn namingColumn = importObject.getNamingColumn();
            if (namingColumn != null) {
                uniqueOrNaming.add(namingColumn);
            }

            if (uniqueOrNaming.size() != 0) {
                // First try to match on uniques + naming
                crit.clear();
                for (SchemaColumn column : uniqueOrNaming) {
                    // Primary keys, columns that are not fully exportable, types that cannot
                    // appear in a WHERE clause, and TBUID itself are left out of the name/unique
                    // match.
                    if (!column.isPrimaryKey() && SchemaColumn.FULLY.equals(column.getExportable()) && !Types.typeIsInvalidInWhere(column.getType())
                            && !"TBUID".equals(column.getName())) {
                        Object value;
                        value = importObject.getProperty(column.getName());
                        // Null values become IS NULL conditions, since an equality test against
                        // NULL matches no row in SQL.
                        if (value == null) {
                            crit.where(Where.Connector.AND, column.isNull());
                        } else {
                            if (column.isCaseInsensitive()) {
                                crit.where(Where.Connector.AND, column.where(Where.Operator.EQUAL_CASE_INSENSITIVE, importObject.getProperty(column.getName())));
                            } else {
                                crit.where(Where.Connector.AND, column.eq(importObject.getProperty(column.getName())));
                            }
                        }
                    }
                }
                // Constrain on TBUID as well when the object has that property
                if (importObject.containsProperty("TBUID")) {
                    crit.where(Where.Connector.AND, new Where("TBUID", ""));
                }
                // Only one row is fetched, so if several rows match, only the first row returned
                // is used.
                crit.setMaxRows(1);
                pObjs = doSelect(importObject.getClass(), crit, session);
                if (pObjs.size() > 0) {
                    existingPersistentObject = (T) pObjs.get(0);
                } else {
                    existingPersistentObject = null;
                }
            }

            // The all-fields match runs when there are no unique or naming columns, or when that
            // stage found nothing. Here every column is compared with plain equality, even if it
            // is case insensitive.
            if (existingPersistentObject == null) {
                // Try to match on all fields
                crit.clear();
                for (SchemaColumn column : columns) {
                    if (!column.isPrimaryKey() && SchemaColumn.FULLY.equals(column.getExportable()) && !Types.typeIsInvalidInWhere(column.getType())) {
                        Object value;
                        value = importObject.getProperty(column.getName());
                        if (value == null) {
                            crit.where(Where.Connector.AND, column.isNull());
                        } else {
                            crit.where(Where.Connector.AND, column.eq(importObject.getProperty(column.getName())));
                        }
                    }
                }
                crit.setMaxRows(1);
                pObjs = doSelect(importObject.getClass(), crit, session);
                if (pObjs.size() > 0) {
                    existingPersistentObject = (T) pObjs.get(0);
                } else {
                    existingPersistentObject = null;
                }
            }
        }
        return existingPersistentObject;
    }

    /**
     * Marks the elements in the document with a specified old ID of the object as do not look for match
     *
     * @param importDocument The ImportDocument we're updating
     * @param oldId          The old ID to search for
     * @param c              The class of the object (ex. User.class)
     */
    private static void updateDocumentToMarkBridges(ImportDocument importDocument, Number oldId, Class<?> c) {
        // A null old id leaves the document unchanged.
        if(oldId == null){
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Updating the doc for object: " + c.getSimpleName() + " oldId: " + oldId);
        }
        // Search for elements whose name contains <Class>ID and whose content is the old id
        String xpath = "//*[contains(name(), '" + c.getSimpleName() + "ID')][.='" + oldId + "']";
        NodeList nodelist = importDocument.selectElementsWithContent(c.getSimpleName() + "ID",
                oldId.toString());
        importDocument.checkConsistency(nodelist, xpath);
        int nodeListLength = nodelist.getLength();
        for (int i = 0; i < nodeListLength; i++) {
            // The matched node holds the id. The isBridge attribute, which must be exactly "true",
            // sits on its parent, and that parent is the element that gets marked.
            Element elem = (Element) nodelist.item(i).getParentNode();
            if (Boolean.TRUE.toString().equals(elem.getAttribute("isBridge"))) {
                elem.setAttribute("doNotLookForMatch", "true");
                // Every DOM change is also reported to importDocument, keeping its own record in
                // step with the Document.
                importDocument.elementAttributeValueUpdated(elem, "doNotLookForMatch", null, "true");
                if (log.isDebugEnabled()) {
                    log.debug("Marking bridge element as do not look for match");
                }
            }
        }
    }

    /**
     * Updates the document when a pk has changed
     *
     * @param doc                The Document we're updating
     * @param importDocument
     * @param foreignKeyValues   The set of field names containing foreign keys
     * @param oldId              The old ID to search for
     * @param newId              The new ID to replace with
     * @param c                  The class of the object (ex. User.class)
     * @throws XPathExpressionException
     */
    private static void updateDocument(Document doc, ImportDocument importDocument,
                                       Set<String> foreignKeyValues, Number oldId, Number newId, Class<?> c)
            throws XPathExpressionException {
        // If either id is null, nothing is rewritten.
        if (null == oldId || null == newId) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Updating the doc for object: " + c.getSimpleName() + " oldId: " + oldId + " newId: " + newId);
        }

        int updated = 0;
        String xpathStatement = "";
        // First step: find matching elements and update those
        xpathStatement = "//" + c.getSimpleName() + "[@id=" + oldId.toString() + "]";
        NodeList nodelist = importDocument.selectElementNodesWithAttributeValue(c.getSimpleName(), "id",
                oldId.toString());
        importDocument.checkConsistency(nodelist, xpathStatement);
        int nodeListLength = nodelist.getLength();
        for (int i = 0; i < nodeListLength; i++) {
            Element elem = (Element) nodelist.item(i);

            String isUpdated = elem.getAttribute("updated");
            if (isUpdated != null && "true".equals(isUpdated)) {
                if (log.isDebugEnabled()) {
                    log.debug("Document element (ID: " + oldId + ") has already been updated once - skipping");
                }
            } else {  // Element has not been updated
                // Stage one: the "updated" flag stops an element from being rewritten twice when
                // ids are remapped in a chain. For example, remapping 5 to 7 and then 7 to 9
                // leaves an element that started as 5 at 7. Without the flag, the second call
                // would carry it on to 9. This assumes the element's first child is its text node.
                elem.getFirstChild().setNodeValue(newId.toString());
                importDocument.elementValueUpdated(elem, newId.toString());
                elem.setAttribute("updated", "true");
                importDocument.elementAttributeValueUpdated(elem, "updated", isUpdated, "true");
                updated++;
            }
        }

        // Second step: Update references to the pk across the document
        if (foreignKeyValues != null) {
            if (log.isDebugEnabled()) {
                log.debug("Updating references to pk of : " + c.getSimpleName());
            }
            // Stage two rewrites every reference to the old id. "updated" is a running total
            // across stage one and all foreign key names, so each log line shows the total so far.
            for (String fk : foreignKeyValues) {
                if (log.isDebugEnabled()) {
                    log.debug("Updating referring field: " + fk);
                }
                // Field names are matched by containment in the element name, so a name like
                // "HostID" also matches longer element names that contain it. The content must
                // equal the old id exactly.
                xpathStatement = "//*[contains(name(), '" + fk + "')][.='" + oldId + "']";
                nodelist = importDocument.selectElementsWithContent(fk, oldId.toString());
                importDocument.checkConsistency(nodelist, xpathStatement);
                nodeListLength = nodelist.getLength();
                for (int i = 0; i < nodeListLength; i++) {
                    Element elem = (Element) nodelist.item(i);

                    String isUpdated = elem.getAttribute("updated");
                    if (isUpdated != null && "true".equals(isUpdated)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Document element (ID: " + oldId + ") has already been updated once - skipping");
                        }
                    } else {
                        elem.getFirstChild().setNodeValue(newId.toString());
                        importDocument.elementValueUpdated(elem, newId.toString());
                        elem.setAttribute("updated", "true");
                        importDocument.elementAttributeValueUpdated(elem, "updated", isUpdated, "true");
                        updated++;
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("Updating the doc for object: " + c.getSimpleName() + " - updated " + updated + " nodes");
                }
            }
        }
        // Stage three: Host and SecurityProfile settings carry their id as an attribute rather
        // than as element content, so stages one and two never reach them. This stage selects on
        // the raw Document, but it still reports each change to importDocument and restarts the
        // count.
        if ("Host".equals(c.getSimpleName()) || "SecurityProfile".equals(c.getSimpleName())) {
            // Specifically for updating the HostSettings / SecurityProfileSettings elements,
            // whose id is an attribute rather than element content.
            nodelist = XPathHelper.selectNodeList(doc, "//AdvancedSettings/" + c.getSimpleName() + "Settings[@id="
                    + oldId.toString() + "]");
            updated = 0;
            nodeListLength = nodelist.getLength();
            for (int i = 0; i < nodeListLength; i++) {
                Element elem = (Element) nodelist.item(i);

                String isUpdated = elem.getAttribute("updated");
                if (isUpdated != null && "true".equals(isUpdated)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Document element (ID: " + oldId + ") has already been updated once - skipping");
                    }
                } else {
                    elem.setAttribute("id", newId.toString());
                    elem.setAttribute("updated", "true");

                    importDocument.elementAttributeValueUpdated(elem, "id", oldId.toString(), newId.toString());
                    importDocument.elementAttributeValueUpdated(elem, "updated", isUpdated, "true");
                    updated++;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Updating the doc for object: " + c.getSimpleName() + " - updated " + updated + " nodes");
            }
        }

    }

    /**
     * @param columns
     * @return the Schema column that is the Primary Key
     */
    public static SchemaColumn<?> getPrimaryKeySchemaColumn(SchemaColumn<?>[] columns) {
        SchemaColumn<?> col;
        for (int i = 0; i < columns.length; i++) {
            col = columns[i];
            if (col.isPrimaryKey()) {
                return col;
            }
        }
        return null;
    }

    /**
     * gets the column that is referencing the Primary key as a foreign key
     *
     * @param persistentObject
     * @param primaryKeyColumn
     * @return the name of the column referncing the primary key , null else
     * @throws Exception
     */
    public static String getSelfReferencingColumn(PersistentObject<?> persistentObject, SchemaColumn<?> primaryKeyColumn) throws Exception {

        String keyedColumnName;
        String referingColumn;
        SchemaColumn<?> column;

        SchemaColumn<?>[] columns = persistentObject.getSchemaTable().getSchemaColumns();
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];

            if (column.isForeignKey()) {
                referingColumn = column.getName();
                keyedColumnName = column.getForeignColumnName();

                if (keyedColumnName.equals(primaryKeyColumn.getName())) {
                    return referingColumn;
                }
            }
        }
        return null;
    }

    /**
     * The query type decides the select list and the locking. Only NORMAL gets limit/offset, COUNT
     * gets its own row cap, and the two FORUPDATE types add a table hint and a suffix.
     */
    enum QueryType {
        // Return the rows as normal
        NORMAL,
        // Do a COUNT(*) rather than returning the rows
        COUNT,
        // Do a SUM(column) rather than the normal
        SUM,
        //Get the maximum value of a column
        MAX,
        //Get the minimum value of a column
        MIN,
        /* SELECT ... FOR UPDATE */
        FORUPDATE,
        //select for update on the entire table
        FORUPDATE_FULLLOCK,

        ;
    }

    /**
     * Build the query which should be executed.
     *
     * @param dbInstance      The DB Instance which to use for building and executing the query
     * @param tableName       the name of the table in the DB to use
     * @param columns         The Strings of the columns to get from the DB.
     * @param usingJoins      True if joins are being used in this query
     * @param criteria        the criteria instance to use to build up the criteria
     * @param queryType       Which type of query to use build. A normal query, and SUM query, etc.
     * @param tracebackData   An object holding traceback data. Will not be added as a comment if null.
     * @return The query string to execute against the database
     * @throws SQLException   if something goes wrong while building the query
     */
    private static String getSelectQuery(final DBInstance dbInstance, final String tableName, final String[] columns,
                                         boolean usingJoins, Criteria criteria, QueryType queryType,
                                         final QueryTracebackData tracebackData) throws SQLException {
        StringBuilder query = new StringBuilder(256);
        // This is the name of the table in the database
        String dbTableName = dbInstance.getDatabaseIdentifier(tableName);

        // A null set means every column is populated.
        HashSet<String> populate = criteria.getPropertiesToPopulate();

        query.append("SELECT ");
        // Add a hint before the select part if the DB supports it and the criteria require it
        dbInstance.appendPostVerbHints(query, criteria.getHints());

        if (tracebackData != null) {
            query.append(tracebackData.getSQLComment());
        }

        if (criteria.isDistinct()) {
            query.append("DISTINCT ");
        }


        // COUNT ignores the columns. SUM, MAX and MIN emit one table-qualified aggregate per
        // column.
        if (QueryType.COUNT.equals(queryType)) {
            query.append("COUNT(*)");
        } else if (QueryType.SUM.equals(queryType)) {
            int i = 0;
            for (String column : columns) {
                if (i > 0) {
                    query.append(", ");
                }
                query.append("SUM(");
                query.append(dbTableName);
                query.append('.');
                query.append(dbInstance.sqlIdentifier(column));
                query.append(')');
                i++;
            }
        } else if (QueryType.MAX.equals(queryType)) {
            int i = 0;
            for (String column : columns) {
                if (i > 0) {
                    query.append(", ");
                }
                query.append("MAX(");
                query.append(dbTableName);
                query.append('.');
                query.append(dbInstance.sqlIdentifier(column));
                query.append(')');
                i++;
            }
        } else if (QueryType.MIN.equals(queryType)) {
            int i = 0;
            for (String column : columns) {
                if (i > 0) {
                    query.append(", ");
                }
                query.append("MIN(");
                query.append(dbTableName);
                query.append('.');
                query.append(dbInstance.sqlIdentifier(column));
                query.append(')');
                i++;
            }
        } else {
            // Bare column names are used only with no joins and no aggregates. Otherwise they are
            // qualified with the table name, so that names shared with joined tables stay
            // unambiguous and match the GROUP BY list.
            if (!usingJoins && !criteria.isWithSum() && !criteria.isWithCount() && !criteria.isWithMax())
            {
                int i = 0;
                for (String column : columns) {
                    if (populate == null || populate.contains(column)) {
                        if (i > 0) {
                            query.append(", ");
                        }
                        query.append(dbInstance.sqlIdentifier(column));
                        i++;
                    }
                }
            } else {
                int i = 0;
                for (String column : columns) {
                    if (populate == null || populate.contains(column)) {
                        if (i > 0) {
                            query.append(", ");
                        }
                        query.append(dbTableName);
                        query.append('.');
                        query.append(dbInstance.sqlIdentifier(column));
                        i++;
                    }
                }
                if (usingJoins) {
                    int joinNum = 1;
                    for (Joins.Join j : criteria.getJoins().getJoins()) {
                        // Join columns are selected for AUTO_OBJECT joins, or when the join names
                        // properties to populate. joinNum advances for every join, so each alias
                        // keeps the join's position.
                        if (Joins.JoinType.AUTO_OBJECT.equals(j.getJoinType()) || j.getPropertiesToPopulate() != null) {
                            Set<String> propertiesToPopulate = j.getPropertiesToPopulate();
                            int colNum = 1;
                            String dbJoinTableName = dbInstance.getDatabaseIdentifier(j.getAlias() != null ? j.getAlias() : j.getTable());
                            for (SchemaColumn<?> column : j.getSchemaColumns())
                            {
                                if (propertiesToPopulate == null || propertiesToPopulate.contains(column.getName())) {
                                    query.append(", ");
                                    query.append(dbJoinTableName);
                                    query.append('.');
                                    query.append(dbInstance.sqlIdentifier(column.getName()));
                                    query.append(" AS ");
                                    // Column aliases are "j" + join position + "_" + a prefix of
                                    // the column name + column position, and the mapping is stored
                                    // on the join so result reading can find the value again. The
                                    // prefix is cut to the database's identifier limit minus 6 to
                                    // leave room for the other parts. For example, with a limit of
                                    // 30, column "Description" (11 chars) in the second join as
                                    // its third selected column keeps min(24, 11) = 11 chars and
                                    // gives "j2_Description3".
                                    String id_alias = "j" + joinNum + "_" + column.getName().substring(0, Math.min(dbInstance.getMaxIdentifierLength() - 6, column.getName().length())) + colNum;
                                    j.setDbAlias(column.getName(), id_alias);
                                    query.append(id_alias);
                                    colNum++;
                                }
                            }
                        }
                        joinNum++;
                    }
                }
                // The extra aggregates follow the plain columns. Their aliases, SUMCOUNT and
                // COUNT, are fixed names.
                if (criteria.isWithSum()) {
                    query.append(", SUM(");
                    query.append(dbInstance.sqlIdentifier(criteria.getSumTable()));
                    query.append('.');
                    query.append(dbInstance.sqlIdentifier(criteria.getSumColumn()));
                    query.append(')');
                    if (criteria.isWithSumCount()) {
                        query.append(", COUNT(*) as SUMCOUNT");
                    }
                }
                if (criteria.isWithMax()) {
                    for (int maxId = 0; maxId < criteria.getMaxTables().size(); maxId++) {
                        query.append(", MAX(");
                        query.append(dbInstance.sqlIdentifier(criteria.getMaxTables().get(maxId)));
                        query.append('.');
                        query.append(dbInstance.sqlIdentifier(criteria.getMaxColumns().get(maxId)));
                        query.append(')');
                        // An alias is added only when it is present and non-empty.
                        if (criteria.getMaxAliases().get(maxId) != null && !criteria.getMaxAliases().get(maxId).isEmpty()) {
                            query.append(" AS ").append(criteria.getMaxAliases().get(maxId));
                        }
                    }
                }
                if (criteria.isWithCount()) {
                    query.append(", COUNT(*) as COUNT");
                }
            }
        }

        String orderByClause = getOrderByClause(dbInstance, criteria);

        //If the DB supports it, append the query limit
        if (criteria.isUsingLimitAndOffset() && canUseQueryLimit(dbInstance)
                && queryType.equals(QueryType.NORMAL)) {
            dbInstance.appendSelectForLimit(query, orderByClause);
        }


        query.append(" FROM ");
        if (usingJoins) {
            boolean bOuterJoin = false;
            //see if we have any outer joins, if so the FROM part is wrapped in '{oj ... }'
            for (Joins.Join j : criteria.getJoins().getJoins()) {
                switch (j.getType()) {
                    case LEFT:
                    case RIGHT:
                        bOuterJoin = true;
                        break;
                    case INNER:
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown join type " + j.getType());
                }
            }
            if (bOuterJoin) {
                query.append("{oj ");
            }
            query.append(dbTableName);
            // The lock hint goes directly after the main table name and before any join.
            if (QueryType.FORUPDATE.equals(queryType)) {
                query.append(dbInstance.getForUpdateFromTableHint(false));
            } else if (QueryType.FORUPDATE_FULLLOCK.equals(queryType)) {
                query.append(dbInstance.getForUpdateFromTableHint(true));
            }
            for (Joins.Join j : criteria.getJoins().getJoins()) {
                switch (j.getType()) {
                    case LEFT:
                        query.append(" LEFT OUTER JOIN ");
                        break;
                    case RIGHT:
                        query.append(" RIGHT OUTER JOIN ");
                        break;
                    case INNER:
                        query.append(" INNER JOIN ");
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown join type " + j.getType());
                }
                String dbJoinTableName = dbInstance.getDatabaseIdentifier(j.getTable());

                if (Joins.JoinType.AUTO_OBJECT.equals(j.getJoinType())) {

                    SchemaColumn<?> primaryKeySchemaColumn = getPrimaryKeySchemaColumn(j.getSchemaColumns());
                    // This is the column for the key, from our source query
                    String mainKey = "";
                    // This is the column for the pk of the join table
                    String joinKey = primaryKeySchemaColumn.getName();
                    boolean foundMain = false;
                    for (String column : columns)
                    {
                        if (column.equals(joinKey)) {
                            mainKey = column;
                            foundMain = true;
                            break;
                        }
                    }
                    // The main columns do not include the join table's primary key name, so the
                    // join falls back to the first main column. It pairs that column with the join
                    // table's foreign key that references it, or failing that with a column of the
                    // same name. This requires a non-empty column array, and a primary key column
                    // in the join table's schema.
                    if (!foundMain) {
                        // Fall back to the first main column, joined on the join table's foreign key to it
                        mainKey = columns[0];
                        boolean foundJoin = false;
                        for (SchemaColumn<?> sc : j.getSchemaColumns()) {
                            if (sc.isForeignKey()) {
                                if (sc.getForeignColumnName().equals(mainKey)) {
                                    joinKey = sc.getName();
                                    foundJoin = true;
                                    break;
                                }
                            }
                        }
                        if (!foundJoin) {
                            joinKey = mainKey;
                        }
                    }
                    query.append(dbJoinTableName);
                    query.append(" ON ");
                    query.append("( ");
                    query.append(dbTableName);
                    query.append('.');
                    query.append(dbInstance.sqlIdentifier(mainKey));
                    query.append(" = ");
                    query.append(dbJoinTableName);
                    query.append('.');
                    query.append(dbInstance.sqlIdentifier(joinKey));
                    query.append(" )");
                    // An extra condition on an AUTO_OBJECT join is ANDed into its ON clause.
                    if (j.getWhere() != null) {
                        query.append(" AND ");
                        query.append(whereToSQL(dbInstance, j.getWhere(), null));
                    }
                } else {
                    if (j.getTable() != null) {
                        query.append(dbJoinTableName);
                    } else {
                        // A join without a table joins a subselect. It is built without joins, as
                        // a NORMAL query, and with no traceback comment.
                        Select s = j.getSelectToJoin();
                        query.append('(');
                        query.append(getSelectQuery(dbInstance, s.getTableName(), s.getColumnsAsStrings(), false, s.getCriteria(), QueryType.NORMAL, null));
                        query.append(')');
                    }
                    if (j.getAlias() != null) {
                        query.append(' ');
                        query.append(j.getAlias());
                    }
                    query.append(" ON ");
                    query.append(whereToSQL(dbInstance, j.getWhere(), null));
                }
            }
            if (bOuterJoin) {
                query.append('}');
            }
        } else {
            query.append(dbTableName);
            if (QueryType.FORUPDATE.equals(queryType)) {
                query.append(dbInstance.getForUpdateFromTableHint(false));
            } else if (QueryType.FORUPDATE_FULLLOCK.equals(queryType)) {
                query.append(dbInstance.getForUpdateFromTableHint(true));
            }
        }

        String where = whereToSQLStatement(dbInstance, criteria.getWhere());
        // The space is added only for a non-empty WHERE, so an empty one leaves the query as it
        // is.
        if (where.length() > 0) {
            query.append(' ');
        }
        query.append(where);

        // Add the GROUP BY if needed
        if (criteria.isWithSum() || criteria.isWithCount() || criteria.isWithMax()) {
            query.append(' ');
            query.append("GROUP BY ");
            int i = 0;
            for (String column : columns) {
                if (populate == null || populate.contains(column)) {
                    if (i > 0) {
                        query.append(", ");
                    }
                    query.append(dbTableName);
                    query.append('.');
                    query.append(dbInstance.sqlIdentifier(column));
                    i++;
                }
            }
            if (usingJoins) {
                for (Joins.Join j : criteria.getJoins().getJoins()) {
                    if (Joins.JoinType.AUTO_OBJECT.equals(j.getJoinType())) {
                        String dbJoinTableName = dbInstance.getDatabaseIdentifier(j.getTable());
                        for (SchemaColumn<?> column : j.getSchemaColumns())
                        {
                            query.append(", ");
                            query.append(dbJoinTableName);
                            query.append('.');
                            query.append(dbInstance.sqlIdentifier(column.getName()));
                        }
                    }
                }
            }
        }


        if (orderByClause != null) {
            query.append(orderByClause);
        }

        // Add anything needed for a FOR UPDATE query
        if (QueryType.FORUPDATE.equals(queryType) || QueryType.FORUPDATE_FULLLOCK.equals(queryType)) {
            // The lock suffix follows ORDER BY and comes before any limit.
            query.append(dbInstance.getForUpdateSuffix());
        }

        // Only NORMAL and COUNT queries are limited. Limit and offset take precedence over
        // maxRows, and a maxRows of 0 or less adds no limit.
        if (canUseQueryLimit(dbInstance)) {
            if (QueryType.NORMAL.equals(queryType)) {
                if (criteria.isUsingLimitAndOffset()) {
                    dbInstance.limitQuery(query, criteria.getOffset(), criteria.getLimit());
                } else if (criteria.getMaxRows() > 0) {
                    dbInstance.limitQuery(query, criteria.getMaxRows());
                }
            } else if (QueryType.COUNT.equals(queryType) && criteria.getMaxRowsForCount() > 0) {
                dbInstance.limitQueryForCount(query, criteria.getMaxRowsForCount());
            }
        }

        return query.toString();
    }

}
