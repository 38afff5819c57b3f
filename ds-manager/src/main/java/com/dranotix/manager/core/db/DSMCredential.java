/*
 * Maps the dsmcredentials table of the primary database (a T0PersistentObject) onto an object.
 * Typed getters and setters read and write inherited properties keyed by the column-name
 * constants. One static SchemaTable, built when the class loads and rebuilt by reinitialize,
 * describes the columns for every instance.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A credential of the manager itself, such as the certificate authority that issues the agents'
 * certificates: its certificate and its private key (encrypted with the manager's key), kept in the
 * primary database.
 */
public class DSMCredential extends T0PersistentObject
{
    /**
     * Each constant is both a column name the schema declares and the property key the accessors
     * use, so changing one changes both.
     */
    public static final String TABLE_NAME = "dsmcredentials";
    public static final String DSMCREDENTIALID = "DSMCredentialID";
    public static final String NAME = "Name";
    public static final String CERTIFICATE = "Certificate";
    public static final String PRIVATEKEY = "PrivateKey";
    public static final String CREATED = "Created";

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
        // Guards against a null field by building the table on demand, so callers always get a
        // schema back.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Replaces the static table, so the new schema is seen by all instances, not only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The ID column is built from its name alone. Name is flagged as unique key and as the
        // naming column, and PrivateKey is flagged exportable(false), unlike the certificate.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(DSMCREDENTIALID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(CERTIFICATE, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(PRIVATEKEY, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(CREATED, Types.TIMESTAMP, new Date(), false) });
    }

    public DSMCredential()
    {
        // Sets the inherited resource key that names this kind of object for display.
        this.friendlyNameResourceKey = "all.databaseObjectNames.dsmCredential";
    }

    public Integer getDSMCredentialID()
    {
        return getPropertyAsInteger(DSMCREDENTIALID);
    }

    public void setDSMCredentialID(Integer dSMCredentialID)
    {
        setProperty(DSMCREDENTIALID, dSMCredentialID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getCertificate()
    {
        return getPropertyAsString(CERTIFICATE);
    }

    public void setCertificate(String certificate)
    {
        setProperty(CERTIFICATE, certificate);
    }

    public String getPrivateKey()
    {
        return getPropertyAsString(PRIVATEKEY);
    }

    public void setPrivateKey(String privateKey)
    {
        setProperty(PRIVATEKEY, privateKey);
    }

    public Date getCreated()
    {
        return getPropertyAsDate(CREATED);
    }

    public void setCreated(Date created)
    {
        setProperty(CREATED, created);
    }
}
