/*
 * Maps one row of the hostinterfaces table to an object that the persistence layer and the
 * INicShim comparison can use. The static schema, built once when the class loads and rebuilt by
 * reinitialize, lists the columns, their types, defaults and nullability. Typed getters and
 * setters read and write those columns as properties. The summary methods give screens a display
 * name, an icon and an interface type name. The type name is not stored in the row and is filled
 * in later from outside.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.protocol.objects.INicShim;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;

/**
 * A network interface that a computer's agent reported: its name and MAC address, whether it uses
 * DHCP, and whether it was missing from the agent's last report (NotAvailable). An administrator may
 * give it a display name and an interface type (which decides the firewall rules of its policy that
 * apply to it). Its addresses are the HostInterfaceIP rows; HostBridgeID names the bridge it is part
 * of.
 */
public class HostInterface extends TNPersistentObject implements INicShim
{
    public static final String TABLE_NAME = "hostinterfaces";
    public static final String HOSTINTERFACEID = "HostInterfaceID";
    public static final String HOSTID = "HostID";
    public static final String HOSTBRIDGEID = "HostBridgeID";
    public static final String NAME = "Name";
    public static final String DISPLAYNAME = "DisplayName";
    public static final String MAC = "MAC";
    public static final String DHCP = "DHCP";
    public static final String NOTAVAILABLE = "NotAvailable";
    public static final String INTERFACETYPEID = "InterfaceTypeID";
    public static final String VIRTUALDEVICEKEY = "VirtualDeviceKey";

    public static final AssetPath ICON_INTERFACE = new AssetPath(CoreNamespace.CNS, "images/icons/interface.svg");

    public static final AssetPath ICON_INTERFACE_NOT_AVAILABLE = new AssetPath(CoreNamespace.CNS, "images/icons/interface_not_available.svg");

    /**
     * Not a column: it stays "" until setSummaryInterfaceType is called, so it holds only what the
     * last caller set.
     */
    private String summaryInterfaceType = "";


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
        // Builds the schema again if it is ever null, so callers always get a table even when
        // static initialization has not set one.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the static schema shared by every instance, not just this one; any DatabaseManager
     * foreign key column is fetched again.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Name is the column marked as the naming column. Bridge, interface type and virtual
        // device key may be null, while the text columns default to "" and the flags to false.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HOSTINTERFACEID),
            DatabaseManager.getHostForeignKeyColumn(),
            new SchemaColumn(HOSTBRIDGEID, Types.INTEGER, null, true),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).naming(),
            new SchemaColumn(DISPLAYNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(MAC, Types.VARCHAR, "", false, 64),
            new SchemaColumn(DHCP, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(NOTAVAILABLE, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(INTERFACETYPEID, Types.INTEGER, null, true),
            new SchemaColumn(VIRTUALDEVICEKEY, Types.INTEGER, null, true) });
    }

    public HostInterface()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostInterface";
    }

    public Integer getHostInterfaceID()
    {
        return getPropertyAsInteger(HOSTINTERFACEID);
    }

    public void setHostInterfaceID(Integer hostInterfaceID)
    {
        setProperty(HOSTINTERFACEID, hostInterfaceID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getHostBridgeID()
    {
        return getPropertyAsInteger(HOSTBRIDGEID);
    }

    public void setHostBridgeID(Integer hostBridgeID)
    {
        setProperty(HOSTBRIDGEID, hostBridgeID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getDisplayName()
    {
        return getPropertyAsString(DISPLAYNAME);
    }

    public void setDisplayName(String displayName)
    {
        setProperty(DISPLAYNAME, displayName);
    }

    public String getMAC()
    {
        return getPropertyAsString(MAC);
    }

    public void setMAC(String mAC)
    {
        setProperty(MAC, mAC);
    }

    public boolean getDHCP()
    {
        Boolean value = getPropertyAsBoolean(DHCP);
        // A null flag, as on an object whose property was never set or loaded, reads as false.
        return value != null && value.booleanValue();
    }

    public void setDHCP(boolean dHCP)
    {
        setProperty(DHCP, dHCP);
    }

    public boolean getNotAvailable()
    {
        Boolean value = getPropertyAsBoolean(NOTAVAILABLE);
        return value != null && value.booleanValue();
    }

    public void setNotAvailable(boolean notAvailable)
    {
        setProperty(NOTAVAILABLE, notAvailable);
    }

    public Integer getInterfaceTypeID()
    {
        return getPropertyAsInteger(INTERFACETYPEID);
    }

    public void setInterfaceTypeID(Integer interfaceTypeID)
    {
        setProperty(INTERFACETYPEID, interfaceTypeID);
    }

    public Integer getVirtualDeviceKey()
    {
        return getPropertyAsInteger(VIRTUALDEVICEKEY);
    }

    public void setVirtualDeviceKey(Integer virtualDeviceKey)
    {
        setProperty(VIRTUALDEVICEKEY, virtualDeviceKey);
    }


    public String getIcon()
    {
        // An interface missing from the agent's last report shows the "not available" icon.
        return (getNotAvailable() ? ICON_INTERFACE_NOT_AVAILABLE : ICON_INTERFACE).getEffectivePath();
    }

    /**
     * The display name, or the name the agent reported when there is none.
     */
    public String getSummaryDisplayName()
    {
        String displayName = getDisplayName();
        // An empty display name counts as none, so clearing it in the UI shows the reported name
        // again.
        return displayName == null || displayName.length() == 0 ? getName() : displayName;
    }

    /**
     * The name of the interface type (set by HostInterfacePeer.populateSummaryFields), "" when it
     * has none.
     */
    public String getSummaryInterfaceType()
    {
        return summaryInterfaceType;
    }

    void setSummaryInterfaceType(String summaryInterfaceType)
    {
        // Null is stored as "", so the getter never returns null.
        this.summaryInterfaceType = summaryInterfaceType == null ? "" : summaryInterfaceType;
    }

    public void validate()
        throws ValidationException
    {
        // The 254 limit matches the DisplayName column length in the schema. Name and MAC are not
        // checked here.
        if (getDisplayName() != null && getDisplayName().length() > 254)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
    }

    /**
     * Orders interfaces by MAC, then by virtual device key (INicShim.nicCompare).
     */
    public int compareTo(Object o)
    {
        return INicShim.nicCompare(this, o);
    }

    public String asINicString()
    {
        // With MAC "m" and device key 4000 this gives "m (device 4000)"; with no device key it
        // gives just "m".
        return getMAC() + (getVirtualDeviceKey() == null ? "" : " (device " + getVirtualDeviceKey() + ")");
    }

    public String toString()
    {
        // Uses the summary name, so lists show the display name when there is one.
        return getSummaryDisplayName();
    }
}
