/*
 * Persistent record of an administrator's one-time-password data in the localtotpdata table. The
 * static schema declares a unique AdministratorID foreign key removed with the administrator, a
 * Secret column left out of exports, and a TotpCounter; accessors read and write these by column
 * name. Encrypting and decrypting the secret happens in LocalTotpDataPeer, not here.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * The local (time-based one-time password) multi-factor sign-in data of an administrator: the
 * shared secret, encrypted with the tenant's key, and the counter of the last code accepted (a
 * code is good once).
 */
public class LocalTotpData extends TNPersistentObject
{
    public static final String TABLE_NAME = "localtotpdata";
    public static final String LOCALTOTPDATAID = "LocalTotpDataID";
    public static final String ADMINISTRATORID = "AdministratorID";
    public static final String SECRET = "Secret";
    public static final String TOTPCOUNTER = "TotpCounter";

    /**
     * Shared by all instances; each initSchemaTable call replaces it whole.
     */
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
        // The unique key on AdministratorID allows at most one row per administrator, and CASCADE
        // removes that row with the administrator; exportable(false) leaves the stored Secret out
        // of exports, and TotpCounter defaults to 0.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(LOCALTOTPDATAID),
            new SchemaColumn(ADMINISTRATORID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administrators", "AdministratorID", SchemaColumn.CASCADE).uniqueKey(),
            new SchemaColumn(SECRET, Types.VARCHAR, "", false, 1024).exportable(false),
            new SchemaColumn(TOTPCOUNTER, Types.BIGINT, PersistentObject.long0, false) });
    }

    public LocalTotpData()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.localTotpData";
    }

    public Integer getLocalTotpDataID()
    {
        return getPropertyAsInteger(LOCALTOTPDATAID);
    }

    public Integer getAdministratorID()
    {
        return getPropertyAsInteger(ADMINISTRATORID);
    }

    public void setAdministratorID(Integer administratorID)
    {
        setProperty(ADMINISTRATORID, administratorID);
    }

    /**
     * The secret as stored (encrypted Base64).
     */
    public String getSecret()
    {
        return getPropertyAsString(SECRET);
    }

    public void setSecret(String secret)
    {
        // Takes the already encrypted text; nothing in this class encrypts it.
        setProperty(SECRET, secret);
    }

    public long getTotpCounter()
    {
        Long value = getPropertyAsLong(TOTPCOUNTER);
        // A missing value reads as 0, the same as no code accepted yet.
        return value == null ? 0L : value.longValue();
    }

    public void setTotpCounter(long totpCounter)
    {
        // Stored as a Long in the BIGINT column.
        setProperty(TOTPCOUNTER, Long.valueOf(totpCounter));
    }
}
