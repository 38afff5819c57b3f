package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.manager.core.db.Email;
import com.pelsavio.ds.platform.rest.impl.TenantAPI;

/**
 * Writes the e-mail that asks the administrator of a new tenant to confirm the account. One
 * generator can be registered (TenantManager); without one the default message is sent.
 */
public interface ITenantConfirmationEmailGenerator {

    Email generateConfirmationEmail(TenantAPI.TenantConfirmationEmailParameters parameters);

    /**
     * @return false when no confirmation e-mail is to be sent at all
     */
    boolean shouldSendEmail();
}
