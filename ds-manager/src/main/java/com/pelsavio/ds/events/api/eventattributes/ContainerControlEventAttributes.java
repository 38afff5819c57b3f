package com.pelsavio.ds.events.api.eventattributes;

import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.entities.ContainerControlEvent;

/**
 * Attribute names for container control events. Host ID, log date, tag and unique ID names come from the
 * interfaces.
 */
public class ContainerControlEventAttributes extends EventAttributes implements HostIdAttributes, LogDateAttributes, TagAttributes, UniqueIdAttributes {
	public static final String TABLE_NAME 		= "containercontrolevents";

	public static final String CONTAINERCONTROLEVENTID 	= "ContainerControlEventID";

    /**
     * Resolves a property's persistence type against the ContainerControlEvent schema table.
     */
    public static final Types.Type getType(String property) {
        return getType(ContainerControlEvent.getSchemaTableStatic(), property);
    }
}
