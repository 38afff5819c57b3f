package com.pelsavio.ds.events.api.eventattributes;

import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.entities.AppControlEvent;

/**
 * Attribute names for application control events. Host ID, log date, tag and unique ID names come from the
 * interfaces.
 */
public class AppControlEventAttributes extends EventAttributes implements HostIdAttributes, LogDateAttributes, TagAttributes, UniqueIdAttributes {
	public static final String TABLE_NAME 		= "appcontrolevents";

	public static final String APPCONTROLEVENTID 	= "AppControlEventID";

    /**
     * Resolves a property's persistence type against the AppControlEvent schema table.
     */
    public static final Types.Type getType(String property) {
        return getType(AppControlEvent.getSchemaTableStatic(), property);
    }
}
