/*
 * Maps one row of the hostinterfacestatefulfilters table, which links a host interface to a
 * stateful filter, and adds a validate check before the link is accepted. As in the other link
 * entities here, one static SchemaTable, built when the class loads, describes the columns. The
 * accessors store values in the property map under the column-name constants. This class
 * implements no bridge interface, so it exposes no getObjectID. validate checks the host interface
 * first and the stateful filter second, and each check needs a non-null ID and a lookup that does
 * not throw.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class HostInterfaceStatefulFilter extends TNPersistentObject
{
    public static final String TABLE_NAME = "hostinterfacestatefulfilters";
    public static final String HOSTINTERFACESTATEFULFILTERID = "HostInterfaceStatefulFilterID";
    public static final String HOSTINTERFACEID = "HostInterfaceID";
    public static final String STATEFULFILTERID = "StatefulFilterID";

    /**
     * Shared across instances, so reinitialize on one object replaces the description all of them
     * return.
     */
    private static SchemaTable schemaTable = null;
    static
    {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return(schemaTable);
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The ID column gets just its name. The host-interface key is declared CASCADE and the
        // stateful-filter key NO_ACTION. Both are INTEGER columns with default
        // PersistentObject.integer0 and a false flag.
        SchemaColumn[] schemaColumns = {
            new SchemaColumn(HOSTINTERFACESTATEFULFILTERID),
            new SchemaColumn(HOSTINTERFACEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hostinterfaces", "HostInterfaceID", SchemaColumn.CASCADE),
            new SchemaColumn(STATEFULFILTERID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("statefulfilters", "StatefulFilterID", SchemaColumn.NO_ACTION),
        };
        schemaTable = new SchemaTable(TABLE_NAME, schemaColumns);
    }

    public HostInterfaceStatefulFilter()
    {
        // bridgeFrom names the stateful filter and bridgeTo the host interface. These are resource
        // keys, like friendlyNameResourceKey.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.statefulFilter";
        this.bridgeTo = "all.databaseObjectNames.hostInterface";
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostInterfaceStatefulFilter";
    }

    public Integer getHostInterfaceStatefulFilterID() { return getPropertyAsInteger(HOSTINTERFACESTATEFULFILTERID); }
    public void setHostInterfaceStatefulFilterID(Integer HostInterfaceStatefulFilterID) { this.setProperty(HOSTINTERFACESTATEFULFILTERID, HostInterfaceStatefulFilterID); }

    public Integer getHostInterfaceID() { return getPropertyAsInteger(HOSTINTERFACEID); }
    public void setHostInterfaceID(Integer hostInterfaceID) { this.setProperty(HOSTINTERFACEID, hostInterfaceID); }

    public Integer getStatefulFilterID() { return getPropertyAsInteger(STATEFULFILTERID); }
    public void setStatefulFilterID(Integer statefulFilterID) { this.setProperty(STATEFULFILTERID, statefulFilterID); }

    public void validate(TNSession session) throws ValidationException
    {
    	// Every failure in this method throws the same
    	// error.invalidStatefulConfigurationAssignment resource. A caller therefore cannot tell a
    	// missing ID from a failed lookup, or the host interface from the filter.
    	if (this.getHostInterfaceID() == null)
    	{
    		throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,"error.invalidStatefulConfigurationAssignment"));
    	}

    	try
    	{
    		// The fetched object is discarded, so this step only confirms that the lookup
    		// completes without an exception. Any Exception, including an SQLException from the
    		// database, is turned into a ValidationException.
    		HostInterfacePeer.retrieveByPK(this.getHostInterfaceID(), session);
    	}
    	catch (Exception e)
    	{
    		throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,"error.invalidStatefulConfigurationAssignment"));
    	}

    	// Reached only after the host interface passed both checks. If both IDs are bad, the error
    	// comes from the host-interface side.
    	if (this.getStatefulFilterID() == null)
    	{
    		throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,"error.invalidStatefulConfigurationAssignment"));
    	}

    	try
    	{
    		// Same pattern as the host-interface lookup: the result is ignored, and any exception
    		// becomes the shared validation error.
    		StatefulFilterPeer.retrieveByPK(this.getStatefulFilterID(), session);
    	}
    	catch (Exception e)
    	{
    		throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,"error.invalidStatefulConfigurationAssignment"));
    	}
    }
}
