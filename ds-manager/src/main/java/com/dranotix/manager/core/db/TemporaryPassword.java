/*
 * Maps one row of the temporarypasswords table, which lives in the primary tenant's database. A
 * row ties a tenant ID and an administrator ID to a random value and a time. A caller sets the
 * IDs, calls generatePassword to fill Value, sets Date and saves. The schema table is built in the
 * static block, rebuilt by reinitialize, and built on demand when found null.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import org.apache.commons.codec.binary.Base64;

import java.security.SecureRandom;
import java.util.Date;

/**
 * A one-time password an administrator was sent to set a new password (password reset): the
 * administrator of the tenant (TenantID null for the primary tenant), the random value in the link,
 * and when it was made.
 */
public class TemporaryPassword extends T0PersistentObject
{
    public static final String TABLE_NAME = "temporarypasswords";
    public static final String TEMPORARYPASSWORDID = "TemporaryPasswordID";
    public static final String TENANTID = "TenantID";
    public static final String ADMINISTRATORID = "AdministratorID";
    public static final String VALUE = "Value";
    public static final String DATE = "Date";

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
        // TenantID may be null, which stands for the primary tenant. AdministratorID is required
        // and defaults to 0. Value is a unique key, so a lookup by value finds at most one row,
        // and it is marked not exportable.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(TEMPORARYPASSWORDID),
            new SchemaColumn(TENANTID, Types.INTEGER, null, true),
            new SchemaColumn(ADMINISTRATORID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(VALUE, Types.VARCHAR, "", false, 254).uniqueKey().exportable(false),
            new SchemaColumn(DATE, Types.TIMESTAMP, null, true) });
    }

    public TemporaryPassword()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.temporaryPassword";
    }

    public Integer getTemporaryPasswordID()
    {
        return getPropertyAsInteger(TEMPORARYPASSWORDID);
    }

    public void setTemporaryPasswordID(Integer temporaryPasswordID)
    {
        setProperty(TEMPORARYPASSWORDID, temporaryPasswordID);
    }

    public Integer getTenantID()
    {
        return getPropertyAsInteger(TENANTID);
    }

    public void setTenantID(Integer tenantID)
    {
        setProperty(TENANTID, tenantID);
    }

    public Integer getAdministratorID()
    {
        return getPropertyAsInteger(ADMINISTRATORID);
    }

    public void setAdministratorID(Integer administratorID)
    {
        setProperty(ADMINISTRATORID, administratorID);
    }

    public String getValue()
    {
        return getPropertyAsString(VALUE);
    }

    public void setValue(String value)
    {
        setProperty(VALUE, value);
    }

    public Date getDate()
    {
        return getPropertyAsDate(DATE);
    }

    public void setDate(Date date)
    {
        setProperty(DATE, date);
    }

    /**
     * One SecureRandom is shared by all instances. SecureRandom is thread-safe, so concurrent
     * calls to generatePassword may use it.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Gives the password a new random value (24 random bytes, URL-safe).
     */
    public void generatePassword()
    {
        // 24 bytes give 192 random bits. Base64 turns each 3 bytes into 4 characters, so the value
        // is exactly 32 characters with no padding, well inside the 254-character column.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        // The URL-safe alphabet uses - and _ in place of + and /, so the value can go into a link
        // without escaping.
        setValue(Base64.encodeBase64URLSafeString(bytes));
    }
}
