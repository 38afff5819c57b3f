package com.dranotix.manager.core.security;

import com.dranotix.manager.core.db.Administrator;

import java.time.Instant;

/**
 * A signed-in session: who holds it, how it was opened and when it was last used.
 */
public interface ISessionInformation {

    Integer getAdministratorID();

    IAdministratorInformation getAdministratorInformation();

    /**
     * @return the name of the session's AccessType
     */
    String getAccessType();

    Instant getCreateDate();

    Instant getLastActivity();

    String getRID();

    Administrator.MFAType getMfaType();
}
