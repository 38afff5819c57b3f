/*
 * Maps one row of the nsxmanagers table onto a TNPersistentObject, whose generic property store
 * holds each value under the column-name constants declared here. The table layout is built once
 * per class in a static block and is shared by every instance through getSchemaTableStatic. Typed
 * getters turn a missing value into 0, false or an empty version, so callers never unbox a null.
 * isNSX, isNSXV and isNSXT derive the manager's state from those getters. NSXManagerPeer loads,
 * selects and deletes these rows.
 */
package com.dranotix.manager.core.db;

import com.dranotix.manager.core.virtualization.vmware.INSXRequest;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A VMware NSX manager that a vCenter connector (Virtual) is linked to: its address and account
 * (the password encrypted with the tenant's key), its type (INSXRequest.NSX_TYPE_V or _T) and version,
 * the token and service profile of the manager's registration, the web server the appliances are
 * deployed from, and whether policies are synchronized to NSX.
 */
public class NSXManager extends TNPersistentObject
{
    /**
     * The column names also serve as the property keys passed to getPropertyAsString,
     * getPropertyAsInteger and setProperty below.
     */
    public static final String TABLE_NAME = "nsxmanagers";
    public static final String NSXMANAGERID = "NSXManagerID";
    public static final String NSXADDRESS = "NSXAddress";
    public static final String NSXPORT = "NSXPort";
    public static final String NSXUSERID = "NSXUserID";
    public static final String NSXPASSWORD = "NSXPassword";
    public static final String NSXTYPE = "NSXType";
    public static final String NSXVERSION = "NSXVersion";
    public static final String CALLBACKTOKEN = "CallbackToken";
    public static final String NSXSERVICEPROFILEID = "NSXServiceProfileID";
    public static final String NSXNETWORKFEATUREAVAILABLE = "NSXNetworkFeatureAvailable";
    public static final String WEBSERVERURLFORAPPLIANCE = "WebServerUrlForAppliance";
    public static final String NSXPOLICYSYNC = "NSXPolicySync";

    /**
     * Shared by all instances and replaced as a whole by initSchemaTable, so every object sees the
     * newest layout.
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
        // Rebuilds the layout lazily whenever the shared field is null, so the method never
        // returns null.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Builds new column objects and swaps the shared table, which affects every instance and not
     * only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Defaults are port 443, type NSX_TYPE_V, empty strings and false flags; the password and
        // the callback token are marked not exportable.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(NSXMANAGERID),
            new SchemaColumn(NSXADDRESS, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NSXPORT, Types.INTEGER, Integer.valueOf(443), false),
            new SchemaColumn(NSXUSERID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NSXPASSWORD, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(NSXTYPE, Types.INTEGER, Integer.valueOf(INSXRequest.NSX_TYPE_V), false),
            new SchemaColumn(NSXVERSION, Types.VARCHAR, "", false, 64),
            new SchemaColumn(CALLBACKTOKEN, Types.VARCHAR, "", false, 254).exportable(false),
            new SchemaColumn(NSXSERVICEPROFILEID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NSXNETWORKFEATUREAVAILABLE, Types.BOOLEAN, false, false),
            new SchemaColumn(WEBSERVERURLFORAPPLIANCE, Types.VARCHAR, "", false, 1024),
            new SchemaColumn(NSXPOLICYSYNC, Types.BOOLEAN, false, false) });
    }

    public NSXManager()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.nSXManager";
    }

    public Integer getNSXManagerID()
    {
        return getPropertyAsInteger(NSXMANAGERID);
    }

    public void setNSXManagerID(Integer nSXManagerID)
    {
        setProperty(NSXMANAGERID, nSXManagerID);
    }

    public String getNSXAddress()
    {
        return getPropertyAsString(NSXADDRESS);
    }

    public void setNSXAddress(String nSXAddress)
    {
        setProperty(NSXADDRESS, nSXAddress);
    }

    public int getNSXPort()
    {
        // An unset port reads as 0, not the schema default of 443.
        Integer value = getPropertyAsInteger(NSXPORT);
        return value == null ? 0 : value;
    }

    public void setNSXPort(int nSXPort)
    {
        setProperty(NSXPORT, nSXPort);
    }

    public String getNSXUserID()
    {
        return getPropertyAsString(NSXUSERID);
    }

    public void setNSXUserID(String nSXUserID)
    {
        setProperty(NSXUSERID, nSXUserID);
    }

    public String getNSXPassword()
    {
        return getPropertyAsString(NSXPASSWORD);
    }

    public void setNSXPassword(String nSXPassword)
    {
        setProperty(NSXPASSWORD, nSXPassword);
    }

    public int getNSXType()
    {
        // A missing type reads as 0 rather than NSX_TYPE_V, and isNSXV and isNSXT then compare
        // that 0.
        Integer value = getPropertyAsInteger(NSXTYPE);
        return value == null ? 0 : value;
    }

    public void setNSXType(int nSXType)
    {
        setProperty(NSXTYPE, nSXType);
    }

    /**
     * The NSX manager's version, compared with NSXUtilities' minimum versions (an empty version
     * gives no parts, which compares below every version).
     */
    public com.dranotix.manager.core.GenericVersion getNSXVersion()
    {
        // A null version is wrapped as an empty string, so GenericVersion is always built from a
        // non-null value.
        String version = getPropertyAsString(NSXVERSION);
        return new com.dranotix.manager.core.GenericVersion(version == null ? "" : version);
    }

    public void setNSXVersion(String nSXVersion)
    {
        setProperty(NSXVERSION, nSXVersion);
    }

    public String getCallbackToken()
    {
        return getPropertyAsString(CALLBACKTOKEN);
    }

    public void setCallbackToken(String callbackToken)
    {
        setProperty(CALLBACKTOKEN, callbackToken);
    }

    public String getNSXServiceProfileID()
    {
        return getPropertyAsString(NSXSERVICEPROFILEID);
    }

    public void setNSXServiceProfileID(String nSXServiceProfileID)
    {
        setProperty(NSXSERVICEPROFILEID, nSXServiceProfileID);
    }

    public String getWebServerUrlForAppliance()
    {
        return getPropertyAsString(WEBSERVERURLFORAPPLIANCE);
    }

    public void setWebServerUrlForAppliance(String webServerUrlForAppliance)
    {
        setProperty(WEBSERVERURLFORAPPLIANCE, webServerUrlForAppliance);
    }

    /** The NSXManagerID of a connector that has no NSX manager. */
    public static final Integer NSX_ID_NONE = Integer.valueOf(0);

    public boolean isNSXNetworkFeatureAvailable()
    {
        // A null flag counts as false.
        Boolean value = getPropertyAsBoolean(NSXNETWORKFEATUREAVAILABLE);
        return value != null && value.booleanValue();
    }

    public void setNSXNetworkFeatureAvailable(boolean available)
    {
        // Stored as a Boolean object, to match the BOOLEAN column.
        setProperty(NSXNETWORKFEATUREAVAILABLE, Boolean.valueOf(available));
    }

    public boolean isNSXPolicySync()
    {
        // As with the network flag, null means that policies are not synchronized.
        Boolean value = getPropertyAsBoolean(NSXPOLICYSYNC);
        return value != null && value.booleanValue();
    }

    public void setNSXPolicySync(boolean policySync)
    {
        setProperty(NSXPOLICYSYNC, Boolean.valueOf(policySync));
    }

    /**
     * Whether this is a registered NSX manager (saved, with an address).
     */
    public boolean isNSX()
    {
        return getNSXManagerID() != null && !NSX_ID_NONE.equals(getNSXManagerID()) && getNSXAddress() != null && !getNSXAddress().isEmpty();
    }

    public boolean isNSXV()
    {
        // Both type checks read getNSXType, where an unset type is 0.
        return getNSXType() == INSXRequest.NSX_TYPE_V;
    }

    public boolean isNSXT()
    {
        return getNSXType() == INSXRequest.NSX_TYPE_T;
    }
}
