package com.dranotix.persistence1;

/**
 * Defines a temporary table in the database. Has a fixed name.
 */
public class TemporaryTable
        extends SchemaTable {

    /**
     * Fixed at construction. The factory also puts POC or DOC into the table name, so two tables
     * that differ only in this flag never share a name.
     */
    private final boolean preserveOnCommit;

    /**
     * Must be constructed by the {@link TemporaryTableFactory}.
     * @param tableName The table name.
     * @param schemaColumns The columns of the table.
     * @param preserveOnCommit whether rows are kept on commit.
     */
    TemporaryTable(String tableName, SchemaColumn[] schemaColumns, boolean preserveOnCommit) {
        super(tableName, schemaColumns, null, false, true);
        this.preserveOnCommit = preserveOnCommit;
    }
    
    /**
     * Gets an instance of the {@link PersistentObject} that is to contain the data for a
     * new row of a physical instance of this table.
     */
    public TemporaryObject getTemporaryObject()
    {
        // Returns a new object on every call, so each row to be inserted needs its own call.
        return new TemporaryObject(this);
    }

    public boolean isPreserveOnCommit() {
        return preserveOnCommit;
    }

}
