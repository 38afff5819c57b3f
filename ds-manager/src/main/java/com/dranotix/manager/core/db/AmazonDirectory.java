/*
 * Maps one row of the amazondirectories table, which links an AWS directory ID and name to the
 * integer ID of the AmazonAccount row it belongs to. The schema table is static and shared by all
 * instances. It is built in a static initializer, and rebuilt when found null or when reinitialize
 * is called. Getters and setters read and write its named properties.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A directory of an AWS account (AWS Directory Service), found by the account's synchronization;
 * its WorkSpaces are joined to it by DirectoryID.
 */
public class AmazonDirectory extends TNPersistentObject
{
    public static final String TABLE_NAME = "amazondirectories";
    public static final String AMAZONDIRECTORYID = "AmazonDirectoryID";
    public static final String AMAZONACCOUNTID = "AmazonAccountID";
    public static final String DIRECTORYID = "DirectoryID";
    public static final String DIRECTORYNAME = "DirectoryName";

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // AmazonAccountID is declared as a foreign key to the amazonaccounts table's
        // AmazonAccountID column with the CASCADE action. Both names are written as literals, so
        // they must follow AmazonAccount.TABLE_NAME and AmazonAccount.AMAZONACCOUNTID if those
        // ever change.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(AMAZONDIRECTORYID),
            new SchemaColumn(AMAZONACCOUNTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("amazonaccounts", "AmazonAccountID", SchemaColumn.CASCADE),
            new SchemaColumn(DIRECTORYID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DIRECTORYNAME, Types.VARCHAR, "", false, 254) });
    }

    public AmazonDirectory()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.amazonDirectory";
    }

    public Integer getAmazonDirectoryID()
    {
        return getPropertyAsInteger(AMAZONDIRECTORYID);
    }

    public void setAmazonDirectoryID(Integer amazonDirectoryID)
    {
        setProperty(AMAZONDIRECTORYID, amazonDirectoryID);
    }

    /**
     * Spelled with "ID" here but "Id" on AmazonAccount's getter; both read the column named
     * AmazonAccountID.
     */
    public Integer getAmazonAccountID()
    {
        return getPropertyAsInteger(AMAZONACCOUNTID);
    }

    public void setAmazonAccountID(Integer amazonAccountID)
    {
        setProperty(AMAZONACCOUNTID, amazonAccountID);
    }

    /**
     * The directory's ID as a string, separate from the integer AmazonDirectoryID column.
     */
    public String getDirectoryID()
    {
        return getPropertyAsString(DIRECTORYID);
    }

    public void setDirectoryID(String directoryID)
    {
        setProperty(DIRECTORYID, directoryID);
    }

    public String getDirectoryName()
    {
        return getPropertyAsString(DIRECTORYNAME);
    }

    public void setDirectoryName(String directoryName)
    {
        setProperty(DIRECTORYNAME, directoryName);
    }
}
