package com.pelsavio.ds.events.api.eventattributes;

import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.entities.PacketLog;

/**
 * Attribute names for firewall events (packet logs). Host ID, log date, tag and unique ID names come from the
 * interfaces.
 */
public class PacketLogAttributes extends EventAttributes implements HostIdAttributes, LogDateAttributes, TagAttributes, UniqueIdAttributes {
	public static final String TABLE_NAME 		= "packetlogs";

	public static final String PACKETLOGID 	= "PacketLogID";

    /**
     * Resolves a property's persistence type against the PacketLog schema table.
     */
    public static final Types.Type getType(String property) {
        return getType(PacketLog.getSchemaTableStatic(), property);
    }
}
