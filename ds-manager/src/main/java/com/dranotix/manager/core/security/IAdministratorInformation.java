package com.dranotix.manager.core.security;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The administrator of a session as the session holds it.
 */
public interface IAdministratorInformation {

    Integer getAdministratorID();

    String getUsername();

    Integer getAdministratorRoleID();

    Locale getLocale();

    TimeZone getTimeZone();

    int getTimeFormat();
}
