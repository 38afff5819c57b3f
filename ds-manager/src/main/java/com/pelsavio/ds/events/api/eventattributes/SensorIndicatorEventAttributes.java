/*
 * Names the sensor indicator event table and its columns, adding them to the host, host ID, log
 * date and unique ID names inherited from its interfaces. getType resolves a column's type against
 * the sensor indicator event schema table.
 */
package com.pelsavio.ds.events.api.eventattributes;

import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.entities.SensorIndicatorEvent;

public class SensorIndicatorEventAttributes extends EventAttributes implements HostIdAttributes, LogDateAttributes, HostAttributes, UniqueIdAttributes {
	public static final String TABLE_NAME 				= "sensorindicatorevents";

	public static final String SENSORINDICATOREVENTID 	= "SensorIndicatorEventID";
	public static final String INDICATORTYPE 			= "IndicatorType";
	public static final String INDICATORVALUE 			= "IndicatorValue";
	public static final String LASTIPUSED 				= "LastIPUsed";
	
    /**
     * Callers pass only the property name, because the table is always the sensor indicator event
     * schema.
     */
    public static final Types.Type getType(String property) {
        return getType(SensorIndicatorEvent.getSchemaTableStatic(), property);
    }
}
