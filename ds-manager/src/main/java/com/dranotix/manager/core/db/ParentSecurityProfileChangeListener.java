package com.dranotix.manager.core.db;

import com.dranotix.persistence1.ITNSession;

import java.sql.SQLException;

/**
 * Told when a policy's parent policy changed, after the policy is saved.
 */
@FunctionalInterface
public interface ParentSecurityProfileChangeListener
{
    void parentSecurityProfileChanged(SecurityProfile securityProfile, ITNSession session) throws SQLException;
}
