/*
 * Builds an SMTP mailer for a tenant from stored system settings. It first picks one settings
 * context: the caller's own, or the primary tenant's system context when the caller is not the
 * primary tenant and the primary tenant forces its SMTP settings. Every later read, including the
 * private key used to decrypt the password, uses that one context. A blank URL fails before any
 * mailer is made, and a user name and password are set only when the chosen settings require
 * authentication.
 */
package com.dranotix.manager.core.util;

import com.dranotix.commoncore.email.SMTPMailer;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * The mail server e-mails of a tenant go through, from the tenant's SMTP settings, or the
 * primary tenant's when the primary tenant forces its own on every tenant.
 */
public class EmailUtilities {

    private EmailUtilities() {
    }

    /**
     * @throws IllegalStateException when no mail server is set
     */
    public static SMTPMailer getConfiguredSMTPMailer(ILimitedContext context) throws Exception {
        ILimitedContext settingsContext = context;
        if (!context.isT0() && Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.forceT0SMTPSettings)) {
            settingsContext = Tenants.t0SystemContext();
        }
        String url = Settings.loadSystemSettingAsString(SystemSettingEditable.smtpUrl, settingsContext);
        if (url == null || url.trim().isEmpty()) {
            // The message names the caller's tenant, even when the URL was read from the primary
            // tenant's settings.
            throw new IllegalStateException("No SMTP server is set for " + context.getTenantInfo());
        }
        SMTPMailer mailer = new SMTPMailer(url.trim());
        if (Settings.loadSystemSettingAsBoolean(SystemSettingEditable.smtpRequiresAuthentication, settingsContext)) {
            String password = Settings.loadSystemSettingAsString(SystemSettingEditable.smtpPassword, settingsContext);
            // An encrypted password is decrypted with the key of the same context it was read
            // from, and a plain one is passed on unchanged.
            if (password != null && Crypt.isEncrypted(password)) {
                password = Crypt.decrypt(password, ManagerGlobals.getPrivateKey(settingsContext));
            }
            mailer.setAuthentication(Settings.loadSystemSettingAsString(SystemSettingEditable.smtpUsername, settingsContext), password);
        }
        mailer.setStartTLS(Settings.loadSystemSettingAsBoolean(SystemSettingEditable.smtpStartTLS, settingsContext));
        mailer.setFrom(Settings.loadSystemSettingAsString(SystemSettingEditable.smtpFromEmail, settingsContext));
        mailer.setBounceAddress(Settings.loadSystemSettingAsString(SystemSettingEditable.smtpBounceEmail, settingsContext));
        return mailer;
    }
}
