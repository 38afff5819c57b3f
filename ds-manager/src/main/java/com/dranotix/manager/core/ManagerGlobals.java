package com.dranotix.manager.core;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.db.ModuleStatus;
import com.dranotix.manager.core.db.ModuleStatusPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.license.LicenseStatus;
import com.pelsavio.ds.certs.CertificateAuthority;
import com.pelsavio.ds.crypto.PrivateKey;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.MultiTenantConfigurationType;
import com.pelsavio.ds.platform.objects.mt.MultiTenantLicenseModeType;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The manager's process-wide state: its start-up settings and the flags read from them, this
 * node's identity and ports, the core resource bundles, feature switches, and the license and
 * visibility state of the protection modules per tenant.
 * <p>
 * Licenses: each tenant has a LicenseStatus read from its module status rows. A tenant of a
 * multi-tenant manager that inherits the primary tenant's license (license mode
 * PRIMARY_TENANT_INHERITANCE) uses the primary tenant's LicenseStatus. Nothing here grants a
 * license; only activation codes stored through the license screens and API do.
 */
public class ManagerGlobals {

    private static final Log log = LogFactory.getLog(ManagerGlobals.class);

    /** The ID of this node's ManagerNode row; set by Core when the node registers. */
    public static volatile Integer managerNodeID = null;

    private static volatile ServletContext servletContext = null;

    /** The certificate authority of the agents' listener; set by the start. */
    private static volatile CertificateAuthority certificateAuthority = null;

    /** License state by tenant ID. */
    private static final Map<Integer, LicenseStatus> licenseStatusByTenant = new ConcurrentHashMap<>();

    /** The visibility tester a plug-in registered for a module code, by the plug-in's namespace. */
    private static final Map<Namespace, RegisteredTester> visibilityTesters = new ConcurrentHashMap<>();

    /** Feature keys switched off at run time (disableFeature). */
    private static final Set<String> disabledFeatures = ConcurrentHashMap.newKeySet();

    /** The private key of each tenant by tenant ID. */
    private static final Map<Integer, PrivateKey> privateKeys = new ConcurrentHashMap<>();

    private static final class RegisteredTester {
        private final ModuleCode moduleCode;
        private final AbstractVisibilityTester tester;

        RegisteredTester(ModuleCode moduleCode, AbstractVisibilityTester tester) {
            this.moduleCode = moduleCode;
            this.tester = tester;
        }
    }

    private ManagerGlobals() {
    }

    // ------------------------------------------------------------------ settings

    public static Properties getProperties() {
        return Globals.get().getProperties();
    }

    public static String getProperty(String key) {
        return getProperties().getProperty(key);
    }

    private static boolean flag(DsmProperties property) {
        return property.getBoolean(getProperties());
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }

    public static void setServletContext(ServletContext context) {
        servletContext = context;
    }

    public static CertificateAuthority getCertificateAuthority() {
        return certificateAuthority;
    }

    public static void setCertificateAuthority(CertificateAuthority authority) {
        certificateAuthority = authority;
    }

    public static boolean isFIPSMode() {
        return flag(DsmProperties.PROP_NAME_FIPS_MODE);
    }

    public static boolean isFIPSModeAndHideUnsupported() {
        return isFIPSMode() && flag(DsmProperties.PROP_NAME_FIPS_HIDE_UNSUPPORTED);
    }

    public static boolean isRequireSecure() {
        return flag(DsmProperties.PROP_NAME_REQUIRE_SECURE);
    }

    public static boolean isSingleUser() {
        return flag(DsmProperties.PROP_NAME_SINGLE_USER);
    }

    public static boolean isActiveDirectoryDisabled() {
        return flag(DsmProperties.PROP_NAME_ACTIVE_DIRECTORY_DISABLED);
    }

    public static boolean isSyslogDisabled() {
        return flag(DsmProperties.PROP_NAME_SYSLOG_DISABLED);
    }

    public static boolean isWebservicesDisabled() {
        return flag(DsmProperties.PROP_NAME_WEBSERVICES_DISABLED);
    }

    public static boolean isStatusMonitoringDisabled() {
        return flag(DsmProperties.PROP_NAME_STATUS_MONITORING_DISABLED);
    }

    public static boolean isEnableConnectedThreatDefense() {
        return flag(DsmProperties.PROP_NAME_ENABLE_CONNECTED_THREAT_DEFENSE);
    }

    public static boolean isShareConnectedThreatDefenseSettings() {
        return flag(DsmProperties.PROP_NAME_SHARE_CONNECTED_THREAT_DEFENSE_SETTINGS);
    }

    public static boolean isEnableManagedDetectionResponse() {
        return flag(DsmProperties.PROP_NAME_ENABLE_MANAGED_DETECTION_RESPONSE);
    }

    public static boolean isShareManagedDetectionResponseSettings() {
        return flag(DsmProperties.PROP_NAME_SHARE_MANAGED_DETECTION_RESPONSE_SETTINGS);
    }

    public static boolean doesManagerHaveRole() {
        return flag(DsmProperties.PROP_NAME_MANAGER_HAS_ROLE);
    }

    /**
     * Whether every administrator has unlicensed modules hidden, whatever their own setting.
     */
    public static boolean isAlwaysHideUnlicensedModules() {
        try {
            return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.alwaysHideUnlicensedModules);
        } catch (Exception e) {
            log.warn("Unable to read the hide unlicensed modules setting", e);
            return false;
        }
    }

    // ------------------------------------------------------------------ features

    /**
     * A feature is on unless the settings say feature.&lt;key&gt;=false or it was switched off
     * with disableFeature.
     */
    public static boolean featureEnabled(String feature) {
        if (disabledFeatures.contains(feature)) {
            return false;
        }
        String value = getProperty("feature." + feature);
        return value == null || !"false".equalsIgnoreCase(value.trim());
    }

    public static void disableFeature(String feature, boolean disable) {
        if (disable) {
            disabledFeatures.add(feature);
        } else {
            disabledFeatures.remove(feature);
        }
    }

    // ------------------------------------------------------------------ node and addresses

    public static Integer getManagerNodeID() {
        return managerNodeID;
    }

    /**
     * The host name of this manager: the manager.hostname setting, else the host's name.
     */
    public static String getManagerHostname() {
        String hostname = (String) DsmProperties.PROP_NAME_MANAGER_HOSTNAME.getValue(getProperties());
        if (hostname != null) {
            return hostname;
        }
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static int getManagerPort() {
        return DsmProperties.PROP_NAME_MANAGER_PORT.getInt(getProperties());
    }

    public static int getHeartbeatPort() {
        return DsmProperties.PROP_NAME_HEARTBEAT_PORT.getInt(getProperties());
    }

    public static int getMicroservicePort() {
        return DsmProperties.PROP_NAME_MICROSERVICE_PORT.getInt(getProperties());
    }

    /**
     * @param useLoadBalancer take the load balancer's heartbeat host name when one is set
     */
    public static String getHeartbeatHostname(boolean useLoadBalancer) {
        if (useLoadBalancer) {
            String hostname = null;
            try {
                hostname = Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.systemLoadBalancerHeartbeatHostname);
            } catch (Exception e) {
                log.warn("Unable to read the load balancer heartbeat host name", e);
            }
            if (hostname != null && !hostname.trim().isEmpty()) {
                return hostname.trim();
            }
        }
        return getManagerHostname();
    }

    /**
     * @param useLoadBalancer take the load balancer's heartbeat port when one is set
     */
    public static int getHeartbeatPort(boolean useLoadBalancer) {
        if (useLoadBalancer) {
            try {
                int port = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingEditable.systemLoadBalancerHeartbeatPort);
                if (port > 0) {
                    return port;
                }
            } catch (Exception e) {
                log.warn("Unable to read the load balancer heartbeat port", e);
            }
        }
        return getHeartbeatPort();
    }

    /**
     * The manager's address as links in e-mails and scripts use it, without a trailing slash:
     * https://&lt;load balancer or manager host&gt;:&lt;port&gt;.
     */
    public static String getUrlPrefix() {
        return getUrlPrefix(null, true);
    }

    public static String getUrlPrefix(LimitedHttpServletRequest request) {
        return getUrlPrefix(request, false);
    }

    /**
     * The address of the request's scheme, host and port when there is a request; else
     * https://host:port with the load balancer's manager host name (when useLoadBalancer and one
     * is set) or this manager's host name.
     */
    public static String getUrlPrefix(LimitedHttpServletRequest limitedRequest, boolean useLoadBalancer) {
        if (limitedRequest != null) {
            HttpServletRequest request = limitedRequest.getRawRequest();
            StringBuilder url = new StringBuilder();
            url.append(request.getScheme()).append("://").append(request.getServerName());
            int port = request.getServerPort();
            if (port > 0 && !(("https".equals(request.getScheme()) && port == 443) || ("http".equals(request.getScheme()) && port == 80))) {
                url.append(':').append(port);
            }
            return url.toString();
        }
        String hostname = null;
        if (useLoadBalancer) {
            try {
                hostname = Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.systemLoadBalancerManagerHostname);
            } catch (Exception e) {
                log.warn("Unable to read the load balancer manager host name", e);
            }
        }
        if (hostname == null || hostname.trim().isEmpty()) {
            hostname = getManagerHostname();
        }
        return "https://" + hostname.trim() + ":" + getManagerPort();
    }

    // ------------------------------------------------------------------ locales and bundles

    public static Locale getSystemDefaultLocale() {
        return Globals.get().getT0DefaultLocale();
    }

    /**
     * The locales the console is offered in, as locale string (en_US) to display name. The
     * settings may add more with locales.supported=ja_JP=Japanese,de_DE=Deutsch.
     */
    public static Properties getSupportedLocales() {
        Properties locales = new Properties();
        locales.setProperty(Locale.US.toString(), "English");
        Locale systemDefault = getSystemDefaultLocale();
        if (!locales.containsKey(systemDefault.toString())) {
            locales.setProperty(systemDefault.toString(), systemDefault.getDisplayName(systemDefault));
        }
        String extra = getProperty("locales.supported");
        if (extra != null) {
            for (String entry : extra.split(",")) {
                String[] keyAndName = entry.trim().split("=", 2);
                if (!keyAndName[0].isEmpty()) {
                    locales.setProperty(keyAndName[0].trim(), keyAndName.length > 1 ? keyAndName[1].trim() : keyAndName[0].trim());
                }
            }
        }
        return locales;
    }

    /**
     * @return the display name of the supported locale language_COUNTRY, or null when it is not
     *         supported
     */
    public static String getFriendlyLocaleName(String language, String country) {
        String key = country == null || country.isEmpty() ? language : language + "_" + country;
        return getSupportedLocales().getProperty(key);
    }

    public static ResourceManager getCoreRM(Locale locale) {
        return ResourceManager.getInstance(locale, CoreNamespace.CNS.getResourceBundleKey());
    }

    public static ResourceManager getCoreRM(ITimeZoneAndLocaleProvider localeProvider) {
        return getCoreRM(localeProvider.getLocale());
    }

    public static ResourceManager getCoreSystemDefaultRM() {
        return getCoreRM(getSystemDefaultLocale());
    }

    // ------------------------------------------------------------------ keys

    /**
     * The key the tenant's secrets (passwords of connectors, servers and the like) are encrypted
     * with. A tenant without a key gets a new random one on first use.
     *
     * @throws IllegalStateException when a new key cannot be stored
     */
    public static PrivateKey getPrivateKey(ITenantInfoProvider contextOrSession) {
        TenantInfo tenantInfo = contextOrSession.getTenantInfo();
        PrivateKey key = privateKeys.get(tenantInfo.getID());
        if (key != null) {
            return key;
        }
        synchronized (privateKeys) {
            key = privateKeys.get(tenantInfo.getID());
            if (key == null) {
                SystemContext systemContext = Tenants.getTenantSystemContext(tenantInfo);
                String keyString = Settings.loadSystemSettingAsString(SystemSettingHidden.privateKey, systemContext);
                if (keyString == null || keyString.isEmpty()) {
                    byte[] random = new byte[32];
                    new SecureRandom().nextBytes(random);
                    keyString = Hex.encodeHexString(random);
                    try (TNConnection connection = systemContext.beginConnection()) {
                        Settings.saveSystemSetting(SystemSettingHidden.privateKey, keyString, null, connection);
                    } catch (SQLException e) {
                        throw new IllegalStateException("Unable to store the key of " + tenantInfo, e);
                    }
                }
                key = new PrivateKey(keyString);
                privateKeys.put(tenantInfo.getID(), key);
                if (tenantInfo.isT0()) {
                    // database server credentials are encrypted with the primary tenant's key
                    Persistence1.setCredentialKey(key);
                }
            }
        }
        return key;
    }

    /**
     * The keys data of this tenant may have been encrypted with: its own, then the primary
     * tenant's (data exported there and imported here).
     */
    public static PrivateKey[] getAllPossiblePrivateKeys(ITenantInfoProvider context) {
        List<PrivateKey> keys = new ArrayList<>();
        keys.add(getPrivateKey(context));
        if (!context.getTenantInfo().isT0()) {
            keys.add(getPrivateKey(Tenants.t0SystemContext()));
        }
        return keys.toArray(new PrivateKey[keys.size()]);
    }

    // ------------------------------------------------------------------ tenancy

    public static boolean isMultiTenant(ILimitedContext context) {
        try {
            int type = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingEditable.systemMultiTenantConfigurationType);
            return MultiTenantConfigurationType.getType(type) != MultiTenantConfigurationType.NONE;
        } catch (Exception e) {
            log.warn("Unable to read the multi-tenant configuration", e);
            return false;
        }
    }

    /**
     * Each tenant holds licenses of its own (multi-tenant license mode PER_TENANT).
     */
    public static boolean isPerTenantLicensing(ILimitedContext context) {
        if (!isMultiTenant(context)) {
            return false;
        }
        try {
            return Settings.loadT0SystemSettingFromT0AsInt(SystemSettingEditable.systemMultiTenantLicenseModeType)
                    == MultiTenantLicenseModeType.PER_TENANT.getTypeCode();
        } catch (Exception e) {
            log.warn("Unable to read the multi-tenant license mode", e);
            return false;
        }
    }

    /**
     * vCenter integration is shown to the primary tenant, and to other tenants when the primary
     * tenant allows them to sync with vCenter.
     */
    public static boolean isVCenterVisible(ILimitedContext context) {
        if (context.isT0()) {
            return true;
        }
        try {
            return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithVCenter);
        } catch (Exception e) {
            log.warn("Unable to read the vCenter sync setting", e);
            return false;
        }
    }

    // ------------------------------------------------------------------ licenses

    /**
     * The tenant whose licenses apply in the context: the context's own, or the primary tenant
     * when tenants inherit its license.
     */
    private static TenantInfo getLicensingTenant(ILimitedContext context) {
        TenantInfo tenantInfo = context.getTenantInfo();
        if (tenantInfo == null || tenantInfo.isT0()) {
            return TenantInfo.getT0();
        }
        return isPerTenantLicensing(context) ? tenantInfo : TenantInfo.getT0();
    }

    private static LicenseStatus getLicenseStatus(ILimitedContext context) {
        TenantInfo tenantInfo = getLicensingTenant(context);
        LicenseStatus status = licenseStatusByTenant.get(tenantInfo.getID());
        if (status == null) {
            status = LicenseStatus.createLicenseStatus();
            try {
                status.reloadAll(Tenants.getTenantSystemContext(tenantInfo));
            } catch (SQLException e) {
                // Not cached: the next call tries again. Until then nothing counts as licensed.
                log.error("Unable to load the license status of " + tenantInfo, e);
                return status;
            }
            licenseStatusByTenant.put(tenantInfo.getID(), status);
        }
        return status;
    }

    public static boolean isLicensed(ModuleCode mc, ILimitedContext context) {
        return mc != null && getLicenseStatus(context).isLicensed(mc);
    }

    /**
     * Whether the tenant's licence model allows the XDR (Flywheel) promotion.
     */
    public static boolean isFlywheelSupported(ILimitedContext context) {
        return getLicenseStatus(context).isFlywheelSupported();
    }

    public static boolean isLicensedLicenseCode(LicenseCode lc, ILimitedContext context) {
        return lc != null && getLicenseStatus(context).isLicensed(lc);
    }

    /**
     * Licensed and not in its grace period: new rules and updates may still be applied.
     */
    public static boolean canUpdate(ModuleCode mc, ILimitedContext context) {
        return mc != null && getLicenseStatus(context).canUpdate(mc);
    }

    public static boolean canUpdateAnyProtectionModule(ILimitedContext context) {
        for (ModuleCode mc : ModuleCode.getAllProtection()) {
            if (canUpdate(mc, context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rule update component may be updated while any protection module may be.
     */
    public static boolean canUpdateDsruFeature(ILimitedContext context) {
        return canUpdateAnyProtectionModule(context);
    }

    public static Date getExpireDate(LicenseCode lc, ILimitedContext context) {
        return getLicenseStatus(context).getExpireDate(lc);
    }

    public static Date getExpirationDateWithoutGracePeriod(LicenseCode lc, ILimitedContext context) {
        return getLicenseStatus(context).getExpirationDateWithoutGracePeriod(lc);
    }

    public static long getGracePeriodDays(LicenseCode lc, ILimitedContext context) {
        return getLicenseStatus(context).getGracePeriodDays(lc);
    }

    /**
     * A module was installed for the license code: the tenant gets the code's module status row,
     * not activated, when it has none, and its license state is read again. This grants nothing:
     * whether the code is licensed still comes from the tenant's activation codes.
     */
    public static void addLicenseCode(LicenseCode lc, ILimitedContext context) throws SQLException {
        if (lc == null) {
            return;
        }
        try (TNConnection connection = context.beginConnection()) {
            if (ModuleStatusPeer.doSelect(new Criteria(new Where(ModuleStatus.MODULE, lc.getCode())), connection).isEmpty()) {
                ModuleStatus row = new ModuleStatus();
                row.setLicenseCode(lc.getCode());
                row.save(connection);
            }
        }
        recalculateLicenseStatus(context);
    }

    /**
     * Forgets every tenant's license state; it is read again on next use.
     */
    public static void clearTenantLicenseStatus() {
        licenseStatusByTenant.clear();
    }

    /**
     * Reads the license state of the context's tenant again, after a license change. A change of
     * the primary tenant's license reaches the tenants that inherit it too.
     */
    public static void recalculateLicenseStatus(ILimitedContext context) throws SQLException {
        TenantInfo tenantInfo = getLicensingTenant(context);
        LicenseStatus status = LicenseStatus.createLicenseStatus();
        status.reloadAll(Tenants.getTenantSystemContext(tenantInfo));
        licenseStatusByTenant.put(tenantInfo.getID(), status);
        if (context.getTenantInfo() != null && !tenantInfo.equals(context.getTenantInfo())) {
            licenseStatusByTenant.remove(context.getTenantInfo().getID());
        }
    }

    // ------------------------------------------------------------------ visibility

    /**
     * A plug-in's own visibility rule for its module code (for example a feature only some
     * tenants get). It is asked before licensing.
     */
    public static void registerVisibilityTester(Namespace namespace, ModuleCode mc, AbstractVisibilityTester tester) {
        visibilityTesters.put(namespace, new RegisteredTester(mc, tester));
    }

    public static void removeVisibilityTester(Namespace namespace) {
        visibilityTesters.remove(namespace);
    }

    /**
     * Whether the module may be shown in the context's tenant at all: the primary tenant has
     * every module it is not restricted by a plug-in's tester; another tenant only those the
     * primary tenant made visible to it.
     */
    private static boolean isVisibleToTenant(ModuleCode mc, boolean hideUnlicensedModules, ILimitedContext context) {
        TenantInfo tenantInfo = context.getTenantInfo();
        if (tenantInfo != null && !tenantInfo.isT0() && !tenantInfo.isAllModulesVisible()
                && !tenantInfo.getModulesVisible().contains(mc.toString())) {
            return false;
        }
        for (RegisteredTester registered : visibilityTesters.values()) {
            if (registered.moduleCode.equals(mc) && !registered.tester.isVisible(hideUnlicensedModules, context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Visible: allowed for the tenant, and licensed unless unlicensed modules are shown (the
     * administrator does not hide them and neither the manager nor the tenant forces it).
     */
    public static boolean isVisible(ModuleCode mc, boolean hideUnlicensedModules, ILimitedContext context) {
        if (mc == null || !isVisibleToTenant(mc, hideUnlicensedModules, context)) {
            return false;
        }
        TenantInfo tenantInfo = context.getTenantInfo();
        boolean hide = hideUnlicensedModules || isAlwaysHideUnlicensedModules()
                || (tenantInfo != null && !tenantInfo.isT0() && tenantInfo.isHideUnlicensedModules());
        return !hide || isLicensed(mc, context);
    }

    /**
     * As the three-argument form, with unlicensed modules hidden only where the manager or the
     * tenant forces it.
     */
    public static boolean isVisible(ModuleCode mc, ILimitedContext context) {
        return isVisible(mc, false, context);
    }

    /**
     * Whether the module would be shown to a tenant that never held a license for it: it passes
     * the plug-ins' testers and unlicensed modules are not hidden manager-wide.
     */
    public static boolean isVisibleWhenNeverLicensed(ModuleCode mc, ILimitedContext context) {
        if (mc == null) {
            return false;
        }
        for (RegisteredTester registered : visibilityTesters.values()) {
            if (registered.moduleCode.equals(mc) && !registered.tester.isVisible(false, context)) {
                return false;
            }
        }
        return !isAlwaysHideUnlicensedModules();
    }

    /**
     * Forgets what is cached per tenant (license states and keys) so it is read again.
     */
    public static void reload() {
        clearTenantLicenseStatus();
        privateKeys.clear();
    }
}
