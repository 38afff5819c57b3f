package com.dranotix.manager.core.db;

import com.dranotix.persistence1.ITNSession;

import java.sql.SQLException;

/**
 * The assignment of a security element (ObjectID) to one interface of a computer.
 */
public interface IHostInterfaceBridge
{
    Integer getHostInterfaceID();

    void setHostInterfaceID(Integer hostInterfaceID);

    Integer getObjectID();

    void setObjectID(Integer objectID);

    int save(ITNSession session) throws SQLException;
}
