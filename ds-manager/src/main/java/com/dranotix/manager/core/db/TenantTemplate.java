/*
 * Maps a row of tenanttemplates: a tenant name, the time of the last generation and the template
 * file. The file is stored as text in a long text column, and getTemplateFile and setTemplateFile
 * convert between that text and bytes on every call. The schema is built once into a static
 * SchemaTable shared by all instances.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * The template new tenants are made from: the tables of a tenant (TenantName) as they were when
 * the template was generated, kept as a file (its bytes encoded in Base64).
 */
public class TenantTemplate extends T0PersistentObject
{
    public static final String TABLE_NAME = "tenanttemplates";
    public static final String TENANTTEMPLATEID = "TenantTemplateID";
    public static final String TENANTNAME = "TenantName";
    public static final String LASTGENERATION = "LastGeneration";
    public static final String TEMPLATEFILE = "TemplateFile";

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
        // Tenant names hold at most 254 characters, and the template file column is marked as not
        // exportable.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(TENANTTEMPLATEID),
            new SchemaColumn(TENANTNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(LASTGENERATION, Types.TIMESTAMP, null, true),
            new SchemaColumn(TEMPLATEFILE, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false) });
    }

    public TenantTemplate()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.tenantTemplate";
    }

    public Integer getTenantTemplateID()
    {
        return getPropertyAsInteger(TENANTTEMPLATEID);
    }

    public void setTenantTemplateID(Integer tenantTemplateID)
    {
        setProperty(TENANTTEMPLATEID, tenantTemplateID);
    }

    public String getTenantName()
    {
        return getPropertyAsString(TENANTNAME);
    }

    public void setTenantName(String tenantName)
    {
        setProperty(TENANTNAME, tenantName);
    }

    public Date getLastGeneration()
    {
        return getPropertyAsDate(LASTGENERATION);
    }

    public void setLastGeneration(Date lastGeneration)
    {
        setProperty(LASTGENERATION, lastGeneration);
    }


    /**
     * Decodes the stored text on every call into a new array; null or empty text gives a
     * zero-length array, and text that is not valid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    public byte[] getTemplateFile()
    {
        String encoded = getPropertyAsString(TEMPLATEFILE);
        return encoded == null || encoded.isEmpty() ? new byte[0] : java.util.Base64.getDecoder().decode(encoded);
    }

    /**
     * A null file is stored as empty text, so reading it back gives a zero-length array rather
     * than null.
     */
    public void setTemplateFile(byte[] file)
    {
        setProperty(TEMPLATEFILE, file == null ? "" : java.util.Base64.getEncoder().encodeToString(file));
    }
}
