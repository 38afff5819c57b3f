/*
 * Maps one row of awsglobalcrossaccountroles to an object whose column values are held as
 * properties keyed by the column-name constants. The schema table is built once in a static block
 * and shared by every instance. The getters and setters only read and write those properties, and
 * saving goes through the inherited T0PersistentObject support.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

/**
 * The cross-account role that an AWS account of a tenant is added with, kept in the primary
 * database for all tenants, so that one role is not used by two accounts.
 */
public class AwsGlobalCrossAccountRole extends T0PersistentObject
{
    /**
     * Each constant is both the column name in the schema and the property key used by the
     * accessors below.
     */
    public static final String TABLE_NAME = "awsglobalcrossaccountroles";
    public static final String AWSGLOBALCROSSACCOUNTROLEID = "AwsGlobalCrossAccountRoleID";
    public static final String TENANTID = "TenantID";
    public static final String AMAZONACCOUNTID = "AmazonAccountID";
    public static final String CROSSACCOUNTROLEARN = "CrossAccountRoleArn";

    /**
     * Shared by all instances. reinitialize replaces it for every object, and getSchemaTableStatic
     * rebuilds it if it is ever null.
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
        // The ID column is named with the library defaults. The other three columns are non-null
        // and default to 0, 0 and the empty string, and the ARN holds at most 2048 characters.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(AWSGLOBALCROSSACCOUNTROLEID),
            new SchemaColumn(TENANTID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(AMAZONACCOUNTID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(CROSSACCOUNTROLEARN, Types.VARCHAR, "", false, 2048) });
    }

    public AwsGlobalCrossAccountRole()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.awsGlobalCrossAccountRole";
    }

    public Integer getAwsGlobalCrossAccountRoleID()
    {
        return getPropertyAsInteger(AWSGLOBALCROSSACCOUNTROLEID);
    }

    public void setAwsGlobalCrossAccountRoleID(Integer awsGlobalCrossAccountRoleID)
    {
        setProperty(AWSGLOBALCROSSACCOUNTROLEID, awsGlobalCrossAccountRoleID);
    }

    public Integer getTenantID()
    {
        return getPropertyAsInteger(TENANTID);
    }

    public void setTenantID(Integer tenantID)
    {
        setProperty(TENANTID, tenantID);
    }

    /**
     * Together with TenantID, this column names the account whose role the row records; the peer
     * deletes and compares rows by that pair.
     */
    public Integer getAmazonAccountID()
    {
        return getPropertyAsInteger(AMAZONACCOUNTID);
    }

    public void setAmazonAccountID(Integer amazonAccountID)
    {
        setProperty(AMAZONACCOUNTID, amazonAccountID);
    }

    public String getCrossAccountRoleArn()
    {
        return getPropertyAsString(CROSSACCOUNTROLEARN);
    }

    public void setCrossAccountRoleArn(String crossAccountRoleArn)
    {
        setProperty(CROSSACCOUNTROLEARN, crossAccountRoleArn);
    }
}
