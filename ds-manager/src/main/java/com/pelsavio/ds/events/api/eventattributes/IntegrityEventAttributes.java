package com.pelsavio.ds.events.api.eventattributes;

import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.entities.IntegrityEvent;

/**
 * Attribute names for integrity monitoring events. Host ID, log date, tag and unique ID names come from the
 * interfaces.
 */
public class IntegrityEventAttributes extends EventAttributes implements HostIdAttributes, LogDateAttributes, TagAttributes, UniqueIdAttributes {
	public static final String TABLE_NAME 		= "integrityevents";

	public static final String INTEGRITYEVENTID 	= "IntegrityEventID";

    /**
     * Resolves a property's persistence type against the IntegrityEvent schema table.
     */
    public static final Types.Type getType(String property) {
        return getType(IntegrityEvent.getSchemaTableStatic(), property);
    }
}
