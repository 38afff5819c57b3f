package com.pelsavio.ds.events.api.eventattributes;

import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.entities.LogInspectionEvent;

/**
 * Attribute names for log inspection events. Host ID, log date, tag and unique ID names come from the
 * interfaces.
 */
public class LogInspectionEventAttributes extends EventAttributes implements HostIdAttributes, LogDateAttributes, TagAttributes, UniqueIdAttributes {
	public static final String TABLE_NAME 		= "loginspectionevents";

	public static final String LOGINSPECTIONEVENTID 	= "LogInspectionEventID";

    /**
     * Resolves a property's persistence type against the LogInspectionEvent schema table.
     */
    public static final Types.Type getType(String property) {
        return getType(LogInspectionEvent.getSchemaTableStatic(), property);
    }
}
