package com.pelsavio.ds.xdr.provision.api;

import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.xdr.provision.impl.XDRProvisionHandler;
import com.pelsavio.ds.xdr.provision.util.ClientUtils;

import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for the provision handler
 *
 */
public class ProvisionHandlerFactory {

    private static Logger log = LoggerFactory.getLogger(ProvisionHandlerFactory.class);

    /**
     * Property keys. Their values are objects put into Properties with Hashtable methods, not
     * strings, and they are cast on lookup. A value of the wrong type throws ClassCastException.
     */
    public static final String SETTINGS_PROVIDER = "settingsProvider";
    public static final String SETTINGS_UPDATER = "settingsUpdater";
    public static final String PROXY_PROVIDER = "proxyProvider";
    public static final String CONTEXT_PROVIDER = "contextProvider";
    public static final String TRUST_MANAGERS = "trustManagers";

    /**
     * Gets the provision handler with empty properties.
     *
     * @return the provision handler
     */
    public static IProvisionHandler getProvisionHandler() {
        // Empty properties give the default settings provider, updater and proxy provider, a null
        // context provider, and no change to the trust managers.
        Properties props = new Properties();
        return getProvisionHandler(props);
    }

    /**
     * Gets the provision handler given a custom properties
     *
     * @param props properties of handler, if null this throws an IllegalArgumentException
     *              properties are the following
     *              {@link #SETTINGS_PROVIDER} => {@link ISettingsProvider}
     *              {@link #SETTINGS_UPDATER} => {@link ISettingsUpdater}
     *              {@link #TRUST_MANAGERS} => list of {@link TrustManager}
     *              {@link #CONTEXT_PROVIDER} => {@link IContextProvider}
     *              {@link #PROXY_PROVIDER} => {@link IProxyProvider}
     * @return the provision handler
     */
    public static IProvisionHandler getProvisionHandler(Properties props) {
        if (props == null) {
            throw new IllegalArgumentException("null properties");
        }
        // The default is used only when the key is absent.
        ISettingsProvider settingsProvider = (ISettingsProvider) props.getOrDefault(SETTINGS_PROVIDER,
                ISettingsProvider.DEFAULT_SETTINGS_PROVIDER);
        ISettingsUpdater settingsUpdater = (ISettingsUpdater) props.getOrDefault(SETTINGS_UPDATER,
                ISettingsUpdater.DEFAULT_SETTINGS_UPDATER);
        IProxyProvider proxyProvider = (IProxyProvider) props.getOrDefault(PROXY_PROVIDER,
                IProxyProvider.DEFAULT_PROXY_PROVIDER);
        // The context provider has no default; when the key is absent, null is passed on.
        IContextProvider contextProvider = (IContextProvider) props.get(CONTEXT_PROVIDER);
        return getProvisionHandler(props, settingsProvider, settingsUpdater, proxyProvider, contextProvider);
    }

    /**
     * Gets the provision handler given a custom properties
     *
     * @param props            the properties that the factory needs to create the provision handler
     * @param settingsProvider the given settings provider
     * @param settingsUpdater  the given setting updater
     * @param proxyProvider    the given proxy provider
     * @param contextProvider  the context provider
     * @return the provision handler
     */
    public static IProvisionHandler getProvisionHandler(Properties props,
                                                        ISettingsProvider settingsProvider,
                                                        ISettingsUpdater settingsUpdater,
                                                        IProxyProvider proxyProvider,
                                                        IContextProvider contextProvider) {

        // The value must be an ArrayList. Any other List type fails this cast with a
        // ClassCastException that is not caught.
        ArrayList<TrustManager> trustedManagerList = (ArrayList<TrustManager>) props.get(TRUST_MANAGERS);
        if(trustedManagerList != null) {
            try {
                // Any failure here, including an element that is not a TrustManager
                // (ArrayStoreException from toArray), is logged and thrown as an
                // IllegalArgumentException. No handler is created.
                ClientUtils.setTrustManagers(trustedManagerList.toArray(new TrustManager[0]));
            } catch (Exception e) {
               log.error("Cannot set TrustManagers into ClientUtils.", e);
               throw new IllegalArgumentException("Cannot set TrustManagers into ClientUtils.", e);
            }
        }
        // Each call builds a new handler. The feature flag client and telemetry come from their
        // shared instances, never from props.
        return new XDRProvisionHandler(settingsProvider,
                settingsUpdater,
                proxyProvider,
                contextProvider,
                FeatureFlagClient.instance(),
                DSTelemetry.getInstance());
    }
}
