/*
 * A persistent row type that records, for one tenant host usage, whether the packet filter module
 * is enabled and what its integer state is. Its schema is held in one static field shared by every
 * instance. That field is built when the class loads, rebuilt on reinitialize, and built again
 * lazily if it is ever null. Columns are a BIGINT id, the TenantHostUsage foreign key marked as a
 * unique key, and the ModuleEnabled and ModuleState values with false and zero defaults.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageExtension;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

public class PacketFilterTenantHostUsage extends TenantHostUsageExtension {

    private static final long serialVersionUID = 1L;
    public static String TABLE_NAME = "packetfiltertenanthostusages";
    public static String PACKETFILTERTENANTHOSTUSAGEID = "PacketFilterTenantHostUsageID";
    private static SchemaTable schemaTable;
    static {
    	initSchemaTable();
    }
    
    public PacketFilterTenantHostUsage() {
    	super();
    	// The resource key gives the display name used wherever the framework names this kind of
    	// object.
    	this.friendlyNameResourceKey = "all.databaseObjectNames.packetFilterTenantHostUsage";
    }
    
    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }
    
    public void reinitialize() {
        initSchemaTable();
    }

	/**
	 * Each call builds a new SchemaTable and replaces the shared static one, so reinitialize
	 * affects all instances at once.
	 */
	private static void initSchemaTable() {
		schemaTable = new SchemaTable(
				PacketFilterTenantHostUsage.TABLE_NAME, 
				new SchemaColumn[] {
						new SchemaColumn(PacketFilterTenantHostUsage.PACKETFILTERTENANTHOSTUSAGEID, Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false),
						TenantHostUsage.getForeignKeyColumn().uniqueKey(),
						new SchemaColumn("ModuleEnabled", Types.BOOLEAN, Boolean.FALSE, false),
						new SchemaColumn("ModuleState", Types.INTEGER, PersistentObject.integer0, false)
				});
	}
	
    public String getTableName() {
        return PacketFilterTenantHostUsage.TABLE_NAME;
    }
    
	public Integer getPacketFilterTenantHostUsageID() {
    	return this.getPropertyAsInteger(PACKETFILTERTENANTHOSTUSAGEID);
    }
    
}
