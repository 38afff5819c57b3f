/*
 * Maps one row of the connectorhosts table to an object with typed accessors over named
 * properties. One static SchemaTable is shared by every instance; it is built when the class loads
 * and rebuilt by reinitialize. The row links a manager computer, through HostID, to the
 * connector's resource, identified by its type codes and a 64-bit resource ID. Power state text is
 * derived on demand from the numeric PowerState and a locale, with no session or stored summary
 * field.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

/**
 * A computer that a cloud connector (ConnectorType, ConnectorProviderType codes) synchronizes: the
 * provider's resource, its name, instance ID, operating system, power state and machine type.
 */
public class ConnectorHost extends TNPersistentObject
{
    /**
     * Column name constants, used both in the schema and as the property keys of the accessors.
     */
    public static final String TABLE_NAME = "connectorhosts";
    public static final String CONNECTORHOSTID = "ConnectorHostID";
    public static final String HOSTID = "HostID";
    public static final String CONNECTORTYPE = "ConnectorType";
    public static final String CONNECTORRESOURCETYPE = "ConnectorResourceType";
    public static final String CONNECTORRESOURCEID = "ConnectorResourceID";
    public static final String DISPLAYNAME = "DisplayName";
    public static final String INSTANCEID = "InstanceID";
    public static final String OPERATINGSYSTEM = "OperatingSystem";
    public static final String POWERSTATE = "PowerState";
    public static final String INSTANCETYPE = "InstanceType";

    /**
     * Shared by all instances; initSchemaTable replaces it as a whole, including from reinitialize
     * on any one instance.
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
        // Unlike in cloudinstances, HostID here gets PersistentObject.integer0 and a false flag
        // instead of null and true, while keeping the CASCADE reference to hosts.HostID.
        // ConnectorResourceID is BIGINT, which is why its accessors use Long.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(CONNECTORHOSTID),
            new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
            new SchemaColumn(CONNECTORTYPE, Types.INTEGER, null, true),
            new SchemaColumn(CONNECTORRESOURCETYPE, Types.INTEGER, null, true),
            new SchemaColumn(CONNECTORRESOURCEID, Types.BIGINT, null, true),
            new SchemaColumn(DISPLAYNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(INSTANCEID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(OPERATINGSYSTEM, Types.VARCHAR, "", false, 254),
            new SchemaColumn(POWERSTATE, Types.INTEGER, null, true),
            new SchemaColumn(INSTANCETYPE, Types.VARCHAR, "", false, 254) });
    }

    /**
     * Sets only the inherited resource key for this object type's name.
     */
    public ConnectorHost()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.connectorHost";
    }

    public Integer getConnectorHostID()
    {
        return getPropertyAsInteger(CONNECTORHOSTID);
    }

    public void setConnectorHostID(Integer connectorHostID)
    {
        setProperty(CONNECTORHOSTID, connectorHostID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getConnectorType()
    {
        return getPropertyAsInteger(CONNECTORTYPE);
    }

    public void setConnectorType(Integer connectorType)
    {
        setProperty(CONNECTORTYPE, connectorType);
    }

    public Integer getConnectorResourceType()
    {
        return getPropertyAsInteger(CONNECTORRESOURCETYPE);
    }

    public void setConnectorResourceType(Integer connectorResourceType)
    {
        setProperty(CONNECTORRESOURCETYPE, connectorResourceType);
    }

    /**
     * Read through getPropertyAsLong to match the BIGINT column, whose values do not all fit in an
     * Integer.
     */
    public Long getConnectorResourceID()
    {
        return getPropertyAsLong(CONNECTORRESOURCEID);
    }

    public void setConnectorResourceID(Long connectorResourceID)
    {
        setProperty(CONNECTORRESOURCEID, connectorResourceID);
    }

    public String getDisplayName()
    {
        return getPropertyAsString(DISPLAYNAME);
    }

    public void setDisplayName(String displayName)
    {
        setProperty(DISPLAYNAME, displayName);
    }

    public String getInstanceID()
    {
        return getPropertyAsString(INSTANCEID);
    }

    public void setInstanceID(String instanceID)
    {
        setProperty(INSTANCEID, instanceID);
    }

    public String getOperatingSystem()
    {
        return getPropertyAsString(OPERATINGSYSTEM);
    }

    public void setOperatingSystem(String operatingSystem)
    {
        setProperty(OPERATINGSYSTEM, operatingSystem);
    }

    /**
     * Numeric code; getSummaryPowerState turns it into localized text.
     */
    public Integer getPowerState()
    {
        return getPropertyAsInteger(POWERSTATE);
    }

    public void setPowerState(Integer powerState)
    {
        setProperty(POWERSTATE, powerState);
    }

    public String getInstanceType()
    {
        return getPropertyAsString(INSTANCETYPE);
    }

    public void setInstanceType(String instanceType)
    {
        setProperty(INSTANCETYPE, instanceType);
    }

    public String getSummaryOperatingSystem()
    {
        return getOperatingSystem();
    }

    /**
     * Uses the JVM default locale, not a user's; callers that have a session locale can pass it to
     * the overload instead.
     */
    public String getSummaryPowerState()
    {
        return getSummaryPowerState(Locale.getDefault());
    }

    public String getSummaryPowerState(Locale locale)
    {
        // A null PowerState gives "", with no fallback to a State column as CloudInstance has.
        // Otherwise PowerState 4 looks up all.powerState.4 in the core namespace for the given
        // locale.
        return getPowerState() == null ? "" : new Resource(CoreNamespace.CNS, "all.powerState." + getPowerState()).getString(locale);
    }
}
