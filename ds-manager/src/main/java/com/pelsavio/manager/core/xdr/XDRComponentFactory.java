/*
 * Gives the provisioning library what it needs from the manager through one entry point,
 * getProvisionHandler. One stateless DSMSettingsProvider is used for setting reads, setting writes
 * and tenant context lookups, and maps each setting name to a hidden or editable system setting.
 * The caller supplies the proxy provider, for example one from DSMProxyProvider.getInstance, which
 * reads the configured proxy, requires HTTP and decrypts its password. Trust decisions go to a
 * DSMTrustManager bound to the caller's context.
 */
package com.pelsavio.manager.core.xdr;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.persistence1.IContext;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.xdr.provision.api.IContextProvider;
import com.pelsavio.ds.xdr.provision.api.IProvisionHandler;
import com.pelsavio.ds.xdr.provision.api.IProxyProvider;
import com.pelsavio.ds.xdr.provision.api.ISettingsProvider;
import com.pelsavio.ds.xdr.provision.api.ISettingsUpdater;
import com.pelsavio.ds.xdr.provision.api.ProvisionHandlerFactory;
import com.pelsavio.ds.xdr.provision.exception.ValidationException;
import com.pelsavio.ds.xdr.provision.model.ProxyConfiguration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.TrustManager;

import org.apache.commons.lang.StringUtils;

/**
 * Joins the XDR provisioning library to the manager: its settings are the manager's system
 * settings of the same names, its contexts the tenants' system contexts, its proxy the manager's
 * cloud proxy, and it trusts what the manager trusts.
 */
public final class XDRComponentFactory {

    private XDRComponentFactory() {
    }

    /**
     * A new handler is built on each call. The shared DSMSettingsProvider is passed in every
     * position that takes one of its interfaces.
     */
    public static IProvisionHandler getProvisionHandler(IProxyProvider proxyProvider, ILimitedContext context) {
        Properties properties = new Properties();
        // The library takes its trust managers from the properties under TRUST_MANAGERS. The list
        // here holds a single DSMTrustManager built on this call's context.
        properties.put(ProvisionHandlerFactory.TRUST_MANAGERS, new ArrayList<TrustManager>(Arrays.asList(new DSMTrustManager(context))));
        return ProvisionHandlerFactory.getProvisionHandler(properties, DSMSettingsProvider.INSTANCE, DSMSettingsProvider.INSTANCE, proxyProvider,
                DSMSettingsProvider.INSTANCE);
    }

    /**
     * Reads and writes the provisioning settings as the manager's system settings, and finds the
     * system context of a tenant.
     */
    static final class DSMSettingsProvider implements ISettingsProvider, ISettingsUpdater, IContextProvider {
        /**
         * Holds no state, so one instance serves every caller, including XDRProvisionUtilities.
         */
        static final DSMSettingsProvider INSTANCE = new DSMSettingsProvider();

        @Override
        public String getSetting(String settingName, IContext context) {
            // The library's context is cast to ILimitedContext, so a context of another kind fails
            // with ClassCastException. An unknown name fails in getSettingInfo.
            return Settings.loadSystemSettingAsString(getSettingInfo(settingName), (ILimitedContext) context);
        }

        @Override
        public void saveSetting(String settingName, String value, IContext context) throws Exception {
            ILimitedContext limitedContext = (ILimitedContext) context;
            // Each save runs in its own transaction. If the save throws, commit is skipped and the
            // transaction is closed without it.
            try (TNTransaction transaction = limitedContext.beginTransaction()) {
                Settings.saveSystemSetting(getSettingInfo(settingName), value, null, transaction);
                transaction.commit();
            }
        }

        @Override
        public void saveSetting(String settingName, int value, IContext context) throws Exception {
            // The int, boolean and long overloads store the value's string form through the String
            // overload, for example 30 as "30" and true as "true".
            saveSetting(settingName, String.valueOf(value), context);
        }

        @Override
        public void saveSetting(String settingName, boolean value, IContext context) throws Exception {
            saveSetting(settingName, String.valueOf(value), context);
        }

        @Override
        public void saveSetting(String settingName, long value, IContext context) throws Exception {
            saveSetting(settingName, String.valueOf(value), context);
        }

        @Override
        public IContext getContext(int tenantID) throws SQLException {
            return Tenants.getTenantSystemContext(tenantID);
        }

        /**
         * Hidden settings are searched before editable ones, so a name found in both maps resolves
         * to the hidden entry.
         */
        private static ITNSystemSettingInfo getSettingInfo(String settingName) {
            ISettingInfo info = SystemSettingHidden.settingsMap.get(settingName);
            if (info == null) {
                info = SystemSettingEditable.settingsMap.get(settingName);
            }
            // A missing name leaves info null, which also fails instanceof. Unknown names and
            // settings that are not tenant system settings both throw.
            if (!(info instanceof ITNSystemSettingInfo)) {
                throw new IllegalArgumentException("No system setting " + settingName);
            }
            return (ITNSystemSettingInfo) info;
        }
    }

    /**
     * The manager's proxy for cloud services, as the provisioning library takes it.
     */
    public static final class DSMProxyProvider implements IProxyProvider {
        static final int PROTOCOL_HTTP = 0;

        private final ProxyConfiguration proxy;

        private DSMProxyProvider(ProxyConfiguration proxy) {
            this.proxy = proxy;
        }

        /**
         * @throws ValidationException when the proxy is not an HTTP proxy, which the library
         *             cannot use
         */
        public static DSMProxyProvider getInstance(ILimitedContext context) throws ValidationException, SQLException {
            // The stored setting value is turned into a proxy ID. An empty ID means no cloud
            // proxy, and the provider is then built with a null configuration instead of failing.
            String proxyID = TNSettingInfo.TNSettingInfoGlobalProxyAssignment
                    .getProxyID(Settings.loadSystemSettingAsString(SystemSettingEditable.managerCloudProxyID, context));
            if (StringUtils.isEmpty(proxyID)) {
                return new DSMProxyProvider(null);
            }
            Proxy proxy;
            // The connection is held only for the row lookup and is closed before the protocol and
            // password checks.
            try (TNConnection connection = context.beginConnection()) {
                proxy = ProxyPeer.retrieveByPK(Integer.valueOf(proxyID), connection);
            }
            if (proxy.getProtocol() != PROTOCOL_HTTP) {
                throw new ValidationException("Only an HTTP proxy can be used to reach XDR: " + proxy.getName());
            }
            String password = proxy.getPassword();
            // Only a password that Crypt reports as encrypted is decrypted, using the manager's
            // private key. A plain or null password is used unchanged. A decryption failure
            // becomes a ValidationException that keeps the cause.
            if (password != null && Crypt.isEncrypted(password)) {
                try {
                    password = Crypt.decrypt(password, ManagerGlobals.getPrivateKey(context));
                } catch (Exception e) {
                    throw new ValidationException("Unable to decrypt the password of proxy " + proxy.getName(), e);
                }
            }
            // The port is passed as text and the scheme is fixed to "http", which matches the
            // protocol check above.
            return new DSMProxyProvider(new ProxyConfiguration(proxy.getAddress(), String.valueOf(proxy.getPort()), "http",
                    proxy.getUserName(), password));
        }

        @Override
        public ProxyConfiguration getProxy() {
            return proxy;
        }
    }
}
