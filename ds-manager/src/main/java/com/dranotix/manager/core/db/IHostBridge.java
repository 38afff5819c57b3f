package com.dranotix.manager.core.db;

import com.dranotix.persistence1.ITNSession;

import java.sql.SQLException;

/**
 * The assignment of a security element (ObjectID) to a computer.
 */
public interface IHostBridge
{
    Integer getHostID();

    void setHostID(Integer hostID);

    Integer getObjectID();

    void setObjectID(Integer objectID);

    int save(ITNSession session) throws SQLException;
}
