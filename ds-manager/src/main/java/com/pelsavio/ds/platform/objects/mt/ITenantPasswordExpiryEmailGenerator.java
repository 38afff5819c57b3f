package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.manager.core.db.Email;

import java.util.Date;
import java.util.Locale;

/**
 * Writes the e-mail that warns a tenant's administrator that the password expires soon. One
 * generator can be registered (TenantManager); the maintenance job sends what it writes.
 */
public interface ITenantPasswordExpiryEmailGenerator {

    /**
     * @param locale the administrator's locale
     * @param tenantName the tenant's name
     * @param username the administrator's user name
     * @param expiryDate when the password expires
     * @param baseUrl the URL of the manager's console
     */
    Email generatePasswordExpiryEmail(Locale locale, String tenantName, String username, Date expiryDate, String baseUrl);

    /**
     * @return false when no e-mail is to be sent at all
     */
    boolean shouldSendEmail();
}
