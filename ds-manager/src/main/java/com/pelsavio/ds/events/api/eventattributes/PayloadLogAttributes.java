package com.pelsavio.ds.events.api.eventattributes;

import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.entities.PayloadLog;

/**
 * Attribute names for intrusion prevention events (payload logs). Host ID, log date, tag and unique ID names come from the
 * interfaces.
 */
public class PayloadLogAttributes extends EventAttributes implements HostIdAttributes, LogDateAttributes, TagAttributes, UniqueIdAttributes {
	public static final String TABLE_NAME 		= "payloadlogs";

	public static final String PAYLOADLOGID 	= "PayloadLogID";

    /**
     * Resolves a property's persistence type against the PayloadLog schema table.
     */
    public static final Types.Type getType(String property) {
        return getType(PayloadLog.getSchemaTableStatic(), property);
    }
}
