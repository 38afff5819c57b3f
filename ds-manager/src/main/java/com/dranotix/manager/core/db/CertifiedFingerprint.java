/*
 * Maps one row of certifiedfingerprints, a file hash and its flag, to an object whose values are
 * properties keyed by the column constants. One schema table is shared by all instances.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

/**
 * What the file reputation service said of a file hash (FileID): its flag, kept in the primary
 * database so that a hash is asked about once for all tenants.
 */
public class CertifiedFingerprint extends T0PersistentObject
{
    public static final String TABLE_NAME = "certifiedfingerprints";
    public static final String CERTIFIEDFINGERPRINTID = "CertifiedFingerprintID";
    public static final String FILEID = "FileID";
    public static final String FLAG = "Flag";

    /**
     * Built by the static block and rebuilt for every instance by reinitialize.
     * getSchemaTableStatic also rebuilds it on demand if it is null.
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
        // FileID is a unique key of up to 254 characters, so each hash has at most one row. Flag
        // defaults to 0, and both columns are non-null.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(CERTIFIEDFINGERPRINTID),
            new SchemaColumn(FILEID, Types.VARCHAR, "", false, 254).uniqueKey(),
            new SchemaColumn(FLAG, Types.INTEGER, Integer.valueOf(0), false) });
    }

    public CertifiedFingerprint()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.certifiedFingerprint";
    }

    /**
     * Calls this() first so the display-name resource key is set, then fills both columns. The ID
     * is left unset.
     */
    public CertifiedFingerprint(String fileID, Integer flag)
    {
        this();
        setFileID(fileID);
        setFlag(flag);
    }

    public Integer getCertifiedFingerprintID()
    {
        return getPropertyAsInteger(CERTIFIEDFINGERPRINTID);
    }

    public void setCertifiedFingerprintID(Integer certifiedFingerprintID)
    {
        setProperty(CERTIFIEDFINGERPRINTID, certifiedFingerprintID);
    }

    public String getFileID()
    {
        return getPropertyAsString(FILEID);
    }

    public void setFileID(String fileID)
    {
        setProperty(FILEID, fileID);
    }

    public Integer getFlag()
    {
        return getPropertyAsInteger(FLAG);
    }

    public void setFlag(Integer flag)
    {
        setProperty(FLAG, flag);
    }
}
