package com.pelsavio.manager.core.connector;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITenantInfo;
import com.pelsavio.ds.connector.common.ConnectorManager;
import com.pelsavio.ds.connector.common.IConnectorObject;
import com.pelsavio.ds.connector.common.integration.IConnectorHostUpdaterProvider;
import com.pelsavio.ds.connector.common.integration.IConnectorSystemEventProvider;
import com.pelsavio.ds.connector.common.integration.IContextProvider;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.crypto.ICryptoProvider;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.integration.ISettingsProvider;
import com.pelsavio.ds.utils.integration.ProxyConfiguration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Joins the cloud connector framework to the manager: secrets are encrypted with the tenant's
 * key, its settings are the manager's system settings of the same names, its contexts the
 * tenants' system contexts, its events the manager's system events, and the computers it syncs
 * the manager's computers ({@link ConnectorHostUpdater}).
 */
public final class ConnectorComponentFactory {
    private static final Log log = LogFactory.getLog(ConnectorComponentFactory.class);

    /** How long a stop waits for running connector jobs. */
    static final long SHUTDOWN_MAX_WAIT = 30 * 1000L;

    private ConnectorComponentFactory() {
    }

    /**
     * Registers the connector providers with the manager's services, under this manager node.
     *
     * @param enableJobProcessing whether this node runs the connectors' jobs (sync spooler,
     *        consumer and monitor)
     */
    public static void initialize(boolean enableJobProcessing) {
        Map<Class<?>, Object> params = new HashMap<>();
        params.put(ICryptoProvider.class, new DSMCryptoProvider());
        params.put(ISettingsProvider.class, new DSMSettingsProvider());
        params.put(IConnectorHostUpdaterProvider.class, new ConnectorHostUpdater());
        params.put(IContextProvider.class, new DSMContextProvider());
        params.put(IConnectorSystemEventProvider.class, new DSMSystemEventProvider());
        ConnectorManager.initialize(params, String.valueOf(ManagerGlobals.getManagerNodeID()), enableJobProcessing);
    }

    public static void shutdown() {
        ConnectorManager.shutdown(SHUTDOWN_MAX_WAIT);
    }

    /**
     * Encrypts with the key of the tenant whose ID is the key ID.
     */
    static final class DSMCryptoProvider implements ICryptoProvider {
        @Override
        public String encrypt(String plainTextString, Integer keyId) throws Exception {
            return Crypt.encrypt(plainTextString, ManagerGlobals.getPrivateKey(Tenants.getTenantSystemContext(keyId)));
        }

        @Override
        public String decrypt(String encryptedString, Integer keyId) throws Exception {
            return Crypt.decrypt(encryptedString, ManagerGlobals.getPrivateKey(Tenants.getTenantSystemContext(keyId)));
        }
    }

    /**
     * The manager's system settings of those names, read in the tenant's system context; a name the
     * manager does not know gives null (the caller's default).
     */
    static final class DSMSettingsProvider implements ISettingsProvider {
        @Override
        public String getSetting(String settingName, Integer tenantID) {
            ISettingInfo info = SystemSettingHidden.settingsMap.get(settingName);
            if (info == null) {
                info = SystemSettingEditable.settingsMap.get(settingName);
            }
            if (info == null) {
                return null;
            }
            try {
                return Settings.loadSystemSettingAsString(info, Tenants.getTenantSystemContext(tenantID));
            } catch (SQLException e) {
                log.warn("Unable to read the setting " + settingName + " of tenant " + tenantID, e);
                return null;
            }
        }

        /**
         * The primary tenant's proxy that the setting names (its password decrypted), NONE when it
         * names none.
         */
        @Override
        public ProxyConfiguration getProxySetting(String settingName, Integer tenantID) {
            String proxyID = TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(getSetting(settingName, tenantID));
            if (StringUtils.isBlank(proxyID)) {
                return ProxyConfiguration.NONE;
            }
            try {
                Proxy proxy = ProxyPeer.retrieveFromT0ByPK(Integer.valueOf(proxyID.trim()));
                if (proxy == null) {
                    return ProxyConfiguration.NONE;
                }
                String password = proxy.getPassword();
                if (password != null && Crypt.isEncrypted(password)) {
                    password = Crypt.decrypt(password, ManagerGlobals.getPrivateKey(Tenants.getT0SystemContext()));
                }
                return new ProxyConfiguration(proxy.getAddress(), Integer.parseInt(proxy.getPort().trim()), proxy.getUserName(), password)
                        .withProtocol(proxy.getProtocol() == Proxy.PROTOCOL_HTTP ? "http" : "socks");
            } catch (Exception e) {
                log.warn("Unable to read the proxy " + proxyID + " of the setting " + settingName, e);
                return null;
            }
        }
    }

    /**
     * The tenants' system contexts, and the tenants in use (the primary one and the active ones).
     */
    static final class DSMContextProvider implements IContextProvider {
        @Override
        public IContext getContext(Integer tenantId) throws SQLException {
            return Tenants.getTenantSystemContext(tenantId);
        }

        @Override
        public List<ITenantInfo> getAllActiveTenantInfo() throws SQLException {
            return new ArrayList<ITenantInfo>(Tenants.getAllActiveTenantInfo());
        }
    }

    /**
     * Records the connectors' changes as the manager's cloud account events; the first argument is
     * the connector's name, the second (of failures and warnings) the message.
     */
    static final class DSMSystemEventProvider implements IConnectorSystemEventProvider {
        @Override
        public void publishConnectorAddedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException {
            save(SystemEvent.Type.CLOUD_ACCOUNT_CREATED, connector, session, null, args);
        }

        @Override
        public void publishConnectorRemovedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException {
            save(SystemEvent.Type.CLOUD_ACCOUNT_DELETED, connector, session, null, args);
        }

        @Override
        public void publishConnectorUpdatedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException {
            save(SystemEvent.Type.CLOUD_ACCOUNT_UPDATED, connector, session, null, args);
        }

        @Override
        public void publishConnectorSyncFinishedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException {
            save(SystemEvent.Type.CLOUD_ACCOUNT_UPDATED, connector, session, "Synchronization finished", args);
        }

        @Override
        public void publishConnectorSyncRequestedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException {
            save(SystemEvent.Type.CLOUD_ACCOUNT_UPDATED, connector, session, "Synchronization requested", args);
        }

        @Override
        public void publishConnectorSyncFailedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException {
            save(SystemEvent.Type.CLOUD_ACCOUNT_UPDATED, connector, session, "Synchronization failed", args);
        }

        @Override
        public void publishConnectorSyncWarningEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException {
            save(SystemEvent.Type.CLOUD_ACCOUNT_UPDATED, connector, session, "Synchronization finished with warnings", args);
        }

        private static void save(SystemEventType type, IConnectorObject connector, ITNSession session, String description, Object... args)
                throws SQLException {
            String name = args.length > 0 && args[0] != null ? args[0].toString() : connector.getName();
            if (description != null && args.length > 1 && args[1] != null && !args[1].toString().isEmpty()) {
                description = description + ": " + args[1];
            }
            SystemEventPeer.saveEvent(type, connector.getClass(), connector.getID(), name, description == null ? "" : description,
                    SystemEvent.ORIGIN_MANAGER, (TNSession) session);
        }
    }
}
