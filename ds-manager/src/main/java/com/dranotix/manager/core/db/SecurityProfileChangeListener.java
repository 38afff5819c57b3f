package com.dranotix.manager.core.db;

import com.dranotix.persistence1.ITNSession;

import java.sql.SQLException;

/**
 * Told when a computer's policy changed, after the computer is saved.
 */
@FunctionalInterface
public interface SecurityProfileChangeListener
{
    void securityProfileChanged(Host host, ITNSession session) throws SQLException;
}
