/*
 * Names the system event table and its columns, on top of the tag, origin, time, number and unique
 * ID names inherited from its interfaces. Callers use these constants as property names. getType
 * turns one of them into its column type by looking it up in the system event schema table.
 */
package com.pelsavio.ds.events.api.eventattributes;

import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.entities.SystemEvent;

public class SystemEventAttributes extends EventAttributes implements TagAttributes, OriginAttributes, SystemAttributes, UniqueIdAttributes {
	public static final String TABLE_NAME 					= "systemevents";

	public static final String SYSTEMEVENTID 				= "SystemEventID";
	public static final String ACTIONBY 					= "ActionBy";
	public static final String ADMINISTRATORID 				= "AdministratorID";
	public static final String TARGETTYPE 					= "TargetType";
	public static final String TARGETID 					= "TargetID";
	public static final String TARGETNAME 					= "TargetName";
	public static final String DESCRIPTIONRESOURCEKEY 		= "DescriptionResourceKey";
	public static final String DESCRIPTIONTOFORMAT 			= "DescriptionToFormat";
	public static final String DEBUG 						= "Debug";
	/**
	 * The value is "SystemEventCache2ID", not the constant's own name, so this is the column that
	 * code using the constant addresses.
	 */
	public static final String SYSTEMEVENTCACHEID 			= "SystemEventCache2ID";
	public static final String AUDITXML 					= "AUDITXML";
	public static final String MANAGERNODEID 				= "ManagerNodeID";
	public static final String MANAGERHOSTNAME 				= "ManagerHostName";
	public static final String AUDITXMLCOMPRESSED 			= "AUDITXMLCOMPRESSED";
	public static final String DESCRIPTIONRESOURCENAMESPACE = "DescriptionResourceNamespace";
	public static final String REASONID						= "ReasonID";	

    /**
     * Only the property varies, because the table is always the system event schema.
     */
    public static final Types.Type getType(String property) {
        return getType(SystemEvent.getSchemaTableStatic(), property);
    }
}
