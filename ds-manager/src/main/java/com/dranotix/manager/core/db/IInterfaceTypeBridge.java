package com.dranotix.manager.core.db;

import com.dranotix.persistence1.ITNSession;

import java.sql.SQLException;

/**
 * Narrows a policy's assignment of a security element (the ISecurityProfileBridge it names) to
 * one interface type.
 */
public interface IInterfaceTypeBridge
{
    Integer getBridgeID();

    Integer getSecurityProfileBridgeID();

    void setSecurityProfileBridgeID(Integer securityProfileBridgeID);

    Integer getInterfaceTypeID();

    void setInterfaceTypeID(Integer interfaceTypeID);

    int save(ITNSession session) throws SQLException;
}
