package com.dranotix.manager.core.util;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SAML sign-in screens and APIs: the primary tenant always sees them (it configures the service
 * provider); other tenants only once the primary tenant has configured the service provider
 * (entity ID, certificate and private key).
 */
public class SAMLVisibilityTester extends AbstractVisibilityTester {

    private static final Log log = LogFactory.getLog(SAMLVisibilityTester.class);

    private static final SAMLVisibilityTester INSTANCE = new SAMLVisibilityTester();

    public static SAMLVisibilityTester getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isVisible(ILimitedContext context) {
        if (context == null) {
            return false;
        }
        return context.isT0() || isServiceProviderConfigured();
    }

    @Override
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return isVisible(context);
    }

    /**
     * Whether the primary tenant stored the service provider's entity ID, certificate and key.
     */
    public boolean isServiceProviderConfigured() {
        try {
            ILimitedContext t0 = Tenants.t0SystemContext();
            return notBlank(Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderEntityID, t0))
                    && notBlank(Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderCertificate, t0))
                    && notBlank(Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderPrivateKey, t0));
        } catch (Exception e) {
            log.warn("Unable to read the SAML service provider settings", e);
            return false;
        }
    }

    private static boolean notBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
