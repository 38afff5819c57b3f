/*
 * Adds a containercontroltenanthostusages table alongside tenant host usage. It holds an ID
 * column, the tenant host usage foreign key marked unique so each usage has at most one row here,
 * a ModuleEnabled flag defaulting to false and a ModuleState integer defaulting to zero. Like the
 * image class, it builds one static schema at class load and rebuilds it lazily when it is null.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageExtension;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

/**
 * The ContainerControlTenantHostUsage
 */
public class ContainerControlTenantHostUsage extends TenantHostUsageExtension
{
	private static final long serialVersionUID = 1L;
	
	public static final String TABLE_NAME = "containercontroltenanthostusages";
	
	public static final SchemaColumn<Long> CONTAINERCONTROLTENANTHOSTUSAGEID =
		new SchemaColumn<Long>("ContainerControlTenantHostUsageID", Types.BIGINT, PersistentObject.long0, false, 
			0, 0, 0, true, true, false);
	
	// Table schema
	private static SchemaTable schemaTable;
	static
	{
		initSchemaTable();
	}
	
	public ContainerControlTenantHostUsage()
	{
		// Sets the inherited resource key used for this object's friendly name.
		friendlyNameResourceKey = "all.databaseObjectNames.containerControlTenantHostUsage";
	}
	
	public SchemaTable getSchemaTable()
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

	/**
	 * Creates the schema table.
	 */
	private static void initSchemaTable()
	{
		schemaTable = new SchemaTable(ContainerControlTenantHostUsage.TABLE_NAME, new SchemaColumn<?>[]{
				CONTAINERCONTROLTENANTHOSTUSAGEID, 
				TenantHostUsage.getForeignKeyColumn().uniqueKey(), // unique key of tenant host usage
				new SchemaColumn<Boolean>("ModuleEnabled", Types.BOOLEAN, false, false), 
				new SchemaColumn<Integer>("ModuleState", Types.INTEGER, PersistentObject.integer0, false) 
		});
	}

	public String getTableName()
	{
		// Returns the same constant the schema table is built with, which keeps the two names in
		// step.
		return ContainerControlTenantHostUsage.TABLE_NAME;
	}

	/**
	 * @return ContainerControlTenantHostUsageID
	 */
	public Long getContainerControlTenantHostUsageID()
	{
		return getProperty(CONTAINERCONTROLTENANTHOSTUSAGEID);
	}	
}
