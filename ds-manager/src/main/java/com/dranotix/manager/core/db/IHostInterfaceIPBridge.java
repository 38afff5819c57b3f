package com.dranotix.manager.core.db;

import com.dranotix.persistence1.ITNSession;

import java.sql.SQLException;

/**
 * The assignment of a security element (ObjectID) to one address of an interface of a computer.
 */
public interface IHostInterfaceIPBridge
{
    Integer getHostInterfaceIPID();

    void setHostInterfaceIPID(Integer hostInterfaceIPID);

    Integer getObjectID();

    void setObjectID(Integer objectID);

    int save(ITNSession session) throws SQLException;
}
