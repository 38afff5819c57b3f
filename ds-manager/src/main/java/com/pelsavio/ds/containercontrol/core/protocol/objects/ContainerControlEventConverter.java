/*
 * Turns a ContainerControlEvent into a JSONEvent of type CONTAINERCONTROL. The params map must
 * hold the event under "protocolObject", with "HostID" as an Integer and "HostName" as a String.
 * The two host values and six event fields are copied into a fresh field map under fixed keys.
 */
package com.pelsavio.ds.containercontrol.core.protocol.objects;

import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.manager.core.events.AbstractProtocolObjectEventConverter;
import com.pelsavio.manager.core.events.IEventUniqueIDGenerator;
import com.pelsavio.manager.core.events.JSONEvent;

import java.util.HashMap;
import java.util.Map;

public class ContainerControlEventConverter extends AbstractProtocolObjectEventConverter {

	public ContainerControlEventConverter(IEventUniqueIDGenerator uniqueIdGenerator) {
		super(uniqueIdGenerator);
	}
	
	@Override
	public JSONEvent toJsonEventImpl(Map<String, Object> params) {
		// A missing protocolObject yields null here, and the first getter below then throws
		// NullPointerException; an object of another type throws ClassCastException.
		ContainerControlEvent jsonNode = (ContainerControlEvent) params.get("protocolObject");
        // A missing HostID or HostName is stored as null rather than failing.
        Integer hostID = (Integer) params.get("HostID");
        String hostName = (String) params.get("HostName");
        Map<String, Object> fields = instantiateMapWithDefaultValues();
        fields.put("HostID", hostID);
        fields.put("HostName", hostName);
        fields.put("LogDate", jsonNode.getLogTime());
        fields.put("ActionTaken", jsonNode.getActionTaken());
        fields.put("BlockReason", jsonNode.getBlockReason());
        fields.put("ImageDigest", jsonNode.getImageDigest());
        fields.put("RepositoryTag", jsonNode.getRepositoryTag());
        fields.put("DockerAction",jsonNode.getDockerAction());
        return new JSONEvent(EventType.CONTAINERCONTROL.toString(), fields);
	}
	
    /**
     * Returns an empty HashMap; an override can seed default fields, which the puts above
     * overwrite wherever keys match.
     */
    protected Map<String, Object> instantiateMapWithDefaultValues() {
        return new HashMap<String, Object>();
    }
}
