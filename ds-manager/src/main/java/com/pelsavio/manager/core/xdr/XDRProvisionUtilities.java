package com.pelsavio.manager.core.xdr;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Version;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.xdr.provision.impl.XDRProvisionHandler;

import org.apache.commons.lang.StringUtils;

/**
 * What the manager tells XDR about itself when it registers a tenant.
 */
public final class XDRProvisionUtilities {
    /** How long XDR keeps the data the manager sends. */
    public static final Integer RETENTION_PERIOD_DAYS = 30;

    /** The feature flag that offers XDR registration (on unless the flag says otherwise). */
    static final String XDR_REGISTRATION_FEATURE_FLAG = "xdr-registration";
    /** The product of a manager that hosts tenants as a service. */
    static final String PRODUCT_ID_SERVICE = "sds";
    /** The product of a manager installed by its owner. */
    static final String PRODUCT_ID_SOFTWARE = "dsm";

    private XDRProvisionUtilities() {
    }

    public static boolean isXDRRegistrationFeatureEnabled(ILimitedContext context) {
        return FeatureFlagClient.instance().boolVariation(XDR_REGISTRATION_FEATURE_FLAG, getTenantId(context), true);
    }

    /**
     * The product the registration is for: the configured one, else the hosted service when the
     * manager has tenants, else the installed software.
     */
    public static String getProductId(ILimitedContext context) {
        String configured = XDRComponentFactory.DSMSettingsProvider.INSTANCE.getSetting(XDRProvisionHandler.SETTINGS_REGISTRATION_PRODUCT_ID, context);
        if (StringUtils.isNotEmpty(configured)) {
            return configured;
        }
        return ManagerGlobals.isMultiTenant(context) ? PRODUCT_ID_SERVICE : PRODUCT_ID_SOFTWARE;
    }

    /**
     * The device that registers: the tenant, by its GUID.
     */
    public static String getProductDeviceId(ILimitedContext context) {
        TenantInfo tenantInfo = context.getTenantInfo() != null ? context.getTenantInfo() : TenantInfo.getT0();
        return tenantInfo.getTenantGUID();
    }

    public static Integer getTenantId(ILimitedContext context) {
        TenantInfo tenantInfo = context.getTenantInfo() != null ? context.getTenantInfo() : TenantInfo.getT0();
        return tenantInfo.getID();
    }

    /**
     * The registration state that the provisioning library keeps in the tenant's settings.
     */
    public static String getRegistrationState(ILimitedContext context) {
        return XDRComponentFactory.DSMSettingsProvider.INSTANCE.getSetting(XDRProvisionHandler.SETTINGS_REGISTRATION_STATE, context);
    }

    public static String getProductVersion() {
        return Version.productVersionString();
    }
}
