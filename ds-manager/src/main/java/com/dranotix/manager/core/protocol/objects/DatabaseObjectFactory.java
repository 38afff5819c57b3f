package com.dranotix.manager.core.protocol.objects;

/**
 * Builds database objects from the protocol objects agents send.
 */
public class DatabaseObjectFactory {

    /**
     * The row to store for an event an agent logged about itself on the host.
     */
    public static com.dranotix.manager.core.db.AgentEvent getAgentEventBean(AgentEvent event, Integer hostID) {
        com.dranotix.manager.core.db.AgentEvent bean = new com.dranotix.manager.core.db.AgentEvent();
        bean.setHostID(hostID);
        bean.setNumber(Integer.valueOf(event.getEventCode()));
        bean.setTime(event.getTimestamp());
        bean.setData(event.getData());
        return bean;
    }
}
