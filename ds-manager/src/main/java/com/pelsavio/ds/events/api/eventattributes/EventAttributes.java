package com.pelsavio.ds.events.api.eventattributes;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.entities.AgentEvent;
import com.pelsavio.ds.events.entities.AntiMalwareEvent;
import com.pelsavio.ds.events.entities.AppControlEvent;
import com.pelsavio.ds.events.entities.ContainerControlEvent;
import com.pelsavio.ds.events.entities.DeviceControlEvent;
import com.pelsavio.ds.events.entities.IntegrityEvent;
import com.pelsavio.ds.events.entities.LogInspectionEvent;
import com.pelsavio.ds.events.entities.PacketLog;
import com.pelsavio.ds.events.entities.PayloadLog;
import com.pelsavio.ds.events.entities.SensorIndicatorEvent;
import com.pelsavio.ds.events.entities.SystemEvent;
import com.pelsavio.ds.events.entities.WebReputationEvent;

/**
 * Base of the per-event attribute name classes. Each subclass resolves a property's persistence
 * type against its own event table; this class does it for any event type.
 */
public abstract class EventAttributes {

	protected EventAttributes() {
	}

	/**
	 * The persistence type of a column of an event type's table.
	 *
	 * @throws IllegalArgumentException for a property that is not a column of that table
	 */
	public static Types.Type getType(EventType eventType, String property) {
		return getType(getSchemaTable(eventType), property);
	}

	/**
	 * The persistence type of a column of the given table; the name is matched ignoring case.
	 *
	 * @throws IllegalArgumentException for a property that is not a column of the table
	 */
	protected static Types.Type getType(SchemaTable schemaTable, String property) {
		SchemaColumn<?> column = schemaTable.get(property, true);
		return column.getType();
	}

	static SchemaTable getSchemaTable(EventType eventType) {
		switch (eventType) {
			case AGENT:
				return AgentEvent.getSchemaTableStatic();
			case ANTIMALWARE:
				return AntiMalwareEvent.getSchemaTableStatic();
			case APPCONTROL:
				return AppControlEvent.getSchemaTableStatic();
			case INTEGRITY:
				return IntegrityEvent.getSchemaTableStatic();
			case LOGINSPECTION:
				return LogInspectionEvent.getSchemaTableStatic();
			case PACKETLOG:
				return PacketLog.getSchemaTableStatic();
			case PAYLOADLOG:
				return PayloadLog.getSchemaTableStatic();
			case SYSTEM:
				return SystemEvent.getSchemaTableStatic();
			case WEBREPUTATION:
				return WebReputationEvent.getSchemaTableStatic();
			case SENSORINDICATOR:
				return SensorIndicatorEvent.getSchemaTableStatic();
			case CONTAINERCONTROL:
				return ContainerControlEvent.getSchemaTableStatic();
			case DEVICECONTROL:
				return DeviceControlEvent.getSchemaTableStatic();
			default:
				throw new IllegalArgumentException("Unknown event type: " + eventType);
		}
	}
}
