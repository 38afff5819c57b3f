package com.dranotix.manager.core.db;

import com.dranotix.persistence1.ITNSession;

import java.sql.SQLException;

/**
 * The assignment of a security element (ObjectID) to a policy, on all interface types or (when
 * not) on those its IInterfaceTypeBridges name.
 */
public interface ISecurityProfileBridge
{
    Integer getBridgeID();

    Integer getSecurityProfileID();

    void setSecurityProfileID(Integer securityProfileID);

    Integer getObjectID();

    void setObjectID(Integer objectID);

    boolean getAllInterfaceTypes();

    void setAllInterfaceTypes(boolean allInterfaceTypes);

    int save(ITNSession session) throws SQLException;
}
