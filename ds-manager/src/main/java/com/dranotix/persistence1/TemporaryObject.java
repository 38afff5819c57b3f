package com.dranotix.persistence1;

/**
 * THis object is created to go through the pipeline of TemporaryTable and
 * represents a transient row
 * of information to be used by the Transaction back end. The maximum
 * permissible length of the VARCHAR
 * is {@link #COLUMN_VARCHAR_MAXLENGTH}.
 */
public class TemporaryObject extends TNPersistentObject {

    public static final String COLUMN_INT = "COLUMN_INT";
    public static final String COLUMN_VARCHAR = "COLUMN_VARCHAR";
    public static final String COLUMN_OBJ = "COLUMN_OBJECT";
    /**
     * Stated limit for COLUMN_VARCHAR; setPropertyString does not check it.
     */
    public static final int COLUMN_VARCHAR_MAXLENGTH = 2000;
    private TemporaryTable temporaryTable;

    /**
     * Package-private; instances come from TemporaryTable, and each is bound to the table it was
     * given.
     */
    TemporaryObject(TemporaryTable temporaryTable) {
        super(temporaryTable);
        this.temporaryTable = temporaryTable;
    }

    @Override
    public SchemaTable getSchemaTable() {
        // The schema is the per-object temporary table, not a shared static definition.
        return temporaryTable;
    }

    @Override
    public void reinitialize() {
    }

    public void setPropertyInteger(Integer i) {
        setProperty(COLUMN_INT, i);
    }

    public Integer getPropertyInteger() {
        return getPropertyAsInteger(COLUMN_INT);
    }

    public void setPropertyString(String s) {
        setProperty(COLUMN_VARCHAR, s);
    }

    public String getPropertyString() {
        return getPropertyAsString(COLUMN_VARCHAR);
    }
}
