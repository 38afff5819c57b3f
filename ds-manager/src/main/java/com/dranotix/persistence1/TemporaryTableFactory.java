package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates {@link TemporaryTable} definitions whose names are built from a stem,
 * the commit behaviour and an instance number.
 * @see DBInstance#modifyTableNameToTemporary
 */
public class TemporaryTableFactory {

    private final static Log log = LogFactory.getLog(TemporaryTableFactory.class);

    private final static int TABLECOMPONENT_DEFAULTMAXLENGTH_ONEVARCHARCOLUMN = 2000;
    private final static String TABLESTEM_ONEINTCOLUMN = "TempOneInt";
    private final static String TABLESTEM_ONEVARCHARCOLUMN = "TempOneVarchar";
    private final static String TABLESTEM_ONEOBJCOL = "TempOneObj";
    private final static String TABLECOMPONENT_PRESERVE_ON_COMMIT = "POC";
    private final static String TABLECOMPONENT_DELETE_ON_COMMIT = "DOC";
    private final static int INSTANCE_START = 1;
    
    /**
     * @return a {@link TemporaryTable} to be used by the caller. Rows are preserved on commit when the
     * connection is auto commit or the database does not support delete on commit.
     */
    private static TemporaryTable getTemporaryTable(String tableNameStem, int instanceNumber, SchemaColumn<?>[] schemaColumns, IDBSession session) {
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        // This default is kept when checking auto commit throws.
        boolean preserveOnCommit = true; // used when auto commit cannot be checked
        try {
            // Under auto commit every statement commits, so delete-on-commit rows would be gone
            // before they could be read. Preserve is also forced when the database cannot delete
            // on commit.
            preserveOnCommit = session.getConnection().getAutoCommit() || !dbInstance.temporaryTablesSupportsDeleteOnCommit();
        } catch (SQLException e) {
            log.warn("Error caught checking for auto commit, assuming preserve on commit is true.", e);
        }
        String oc = preserveOnCommit ? TABLECOMPONENT_PRESERVE_ON_COMMIT : TABLECOMPONENT_DELETE_ON_COMMIT;
        // Example: stem "TempOneInt", preserve on commit, instance 1 gives "TempOneIntPOC1" before
        // the database instance adapts it.
        String tableName = dbInstance.modifyTableNameToTemporary(tableNameStem+oc+String.valueOf(instanceNumber));
        return new TemporaryTable(tableName, schemaColumns, preserveOnCommit);
    }

    /**
     * @return a temporary table with just one column COLUMN_INT which has data type INTEGER.
     */
    public static TemporaryTable getTemporaryTableOneIntColumn(int instanceNumber, IDBSession session) {
        return getTemporaryTable(TABLESTEM_ONEINTCOLUMN, instanceNumber,
                new SchemaColumn[] { 
                  new SchemaColumn<Integer>("COLUMN_INT", Types.INTEGER, PersistentObject.integer0, false) }, session);
    }

    /**
     * @return a temporary table with just one column COLUMN_VARCHAR which has data type VARCHAR.
     */
    public static TemporaryTable getTemporaryTableOneVarcharColumn(int instanceNumber, IDBSession session) {
        // The varchar column has a maximum length of 2000.
        return getTemporaryTable(TABLESTEM_ONEVARCHARCOLUMN, instanceNumber,
                new SchemaColumn[] {
                  new SchemaColumn<String>("COLUMN_VARCHAR", Types.VARCHAR, "", false, TABLECOMPONENT_DEFAULTMAXLENGTH_ONEVARCHARCOLUMN) }, session);
    }

    /**
     * Transforms the collection of int values into a temporary table with one column and a data row for each value in the collection.
     */
    public static TemporaryTable useGlobalTemporaryTableWithIntArray(Collection<Integer> ints, IDBSession session) throws SQLException {
        // Always instance 1, so every call maps to the same table name for a given commit mode.
        TemporaryTable tt = TemporaryTableFactory.getTemporaryTableOneIntColumn(INSTANCE_START, session);
        // The table is created before any rows are queued. An empty collection still creates the
        // table and inserts nothing.
        PersistentPeer.doCreateTemporaryTable(tt, session);
        PersistentObjectBatchInsertList<TemporaryObject> tempObjects = new PersistentObjectBatchInsertList<TemporaryObject>();
        for (Integer i : ints) {
            TemporaryObject tempObj = tt.getTemporaryObject();
            tempObj.setPropertyInteger(i);
            tempObjects.addWithThrow(tempObj, session);
        }
        // Sends the rows still held in the batch. Without it the last rows may never reach the
        // table.
        tempObjects.flush(session);
        return tt;
    }

    /**
     * Transforms the collection of string values into a temporary table with one column and a data row for each value in the collection.
     */
    public static TemporaryTable useGlobalTemporaryTableWithStringArray(Collection<String> strings, IDBSession session) throws SQLException {
        TemporaryTable tt = TemporaryTableFactory.getTemporaryTableOneVarcharColumn(INSTANCE_START, session);
        PersistentPeer.doCreateTemporaryTable(tt, session);
        PersistentObjectBatchInsertList<TemporaryObject> tempObjects = new PersistentObjectBatchInsertList<TemporaryObject>();
        for (String s : strings) {
            TemporaryObject tempObj = tt.getTemporaryObject();
            tempObj.setPropertyString(s);
            tempObjects.addWithThrow(tempObj, session);
        }
        tempObjects.flush(session);
        return tt;
    }

    /**
     * Transforms an array of Objects into a temporary table with one column and which has data row for each value in the array.
     */
    public static TemporaryTable useGlobalTemporaryTableWithObjectArray(Object[] objects, Types.Type type, int instanceNumber,
            IDBSession session) throws SQLException {
        final SchemaColumn<?> sc;
        // Only the character and varbinary types are given the 2000 length. All other types use
        // the constructor without a length.
        switch (type) {
            case VARCHAR :
            case CHAR :
            case VARBINARY :
                sc = new SchemaColumn<Object>("COLUMN_OBJECT", type, null, true, TABLECOMPONENT_DEFAULTMAXLENGTH_ONEVARCHARCOLUMN);
                break;
            default :
                sc = new SchemaColumn<Object>("COLUMN_OBJECT", type, null, true);
                break;
        }
        // The type name is part of the stem. Example: VARCHAR, delete on commit, instance 2 gives
        // "TempOneObjVARCHARDOC2", so each type and instance gets its own table.
        TemporaryTable tt = getTemporaryTable(TABLESTEM_ONEOBJCOL+String.valueOf(type), instanceNumber, 
                new SchemaColumn[] { sc }, session);
        PersistentPeer.doCreateTemporaryTable(tt, session);
        PersistentObjectBatchInsertList<TemporaryObject> tempObjects = new PersistentObjectBatchInsertList<TemporaryObject>();
        for (Object o : objects) {
            TemporaryObject tempObj = tt.getTemporaryObject();
            tempObj.setProperty("COLUMN_OBJECT", o);
            tempObjects.addWithThrow(tempObj, session);
        }
        tempObjects.flush(session);
        return tt;
    }

}
