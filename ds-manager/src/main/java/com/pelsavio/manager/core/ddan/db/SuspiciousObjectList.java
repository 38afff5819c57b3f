/*
 * Maps a tenant's stored suspicious object list row to persistence1. It has a static schema of an
 * integer ID, the content text and three timestamps, with typed getters and setters that read and
 * write the object's property map by column name. The schema is built when the class loads, again
 * on reinitialize, and lazily if the field is still null when asked for.
 */
package com.pelsavio.manager.core.ddan.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * The suspicious object list of a tenant, as last downloaded from its analyzer service (the JSON
 * the service sends), with when the service was last asked, when the list last changed and when
 * it was last cleared. A tenant has one row at most.
 */
public class SuspiciousObjectList extends TNPersistentObject {

    public static final String TABLE_NAME = "suspiciousobjectlists";
    public static final String SUSPICIOUSOBJECTLISTID = "SuspiciousObjectListID";
    public static final String CONTENT = "Content";
    public static final String LASTQUERYDATE = "LastQueryDate";
    public static final String LASTUPDATEDATE = "LastUpdateDate";
    public static final String LASTCLEARDATE = "LastClearDate";

    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    @Override
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // Content is a long text column with an empty-string default and the maximum size, while
        // the three dates are timestamp columns with a null default. The column names given here
        // are the same constants the accessors use as property keys.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn<?>[] {
            new SchemaColumn<Integer>(SUSPICIOUSOBJECTLISTID),
            new SchemaColumn<String>(CONTENT, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn<Date>(LASTQUERYDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn<Date>(LASTUPDATEDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn<Date>(LASTCLEARDATE, Types.TIMESTAMP, null, true) });
    }

    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        // Rebuilds the schema when the static field is found null, so callers of getSchemaTable
        // never get null back.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    public Integer getSuspiciousObjectListID() {
        // The ID column is only read here and has no setter, so its value comes from the
        // persistence layer when the row is stored or loaded.
        return getPropertyAsInteger(SUSPICIOUSOBJECTLISTID);
    }

    public String getContent() {
        return getPropertyAsString(CONTENT);
    }

    public void setContent(String content) {
        setProperty(CONTENT, content);
    }

    public Date getLastQueryDate() {
        return getPropertyAsDate(LASTQUERYDATE);
    }

    public void setLastQueryDate(Date lastQueryDate) {
        setProperty(LASTQUERYDATE, lastQueryDate);
    }

    public Date getLastUpdateDate() {
        return getPropertyAsDate(LASTUPDATEDATE);
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        setProperty(LASTUPDATEDATE, lastUpdateDate);
    }

    public Date getLastClearDate() {
        return getPropertyAsDate(LASTCLEARDATE);
    }

    public void setLastClearDate(Date lastClearDate) {
        setProperty(LASTCLEARDATE, lastClearDate);
    }
}
