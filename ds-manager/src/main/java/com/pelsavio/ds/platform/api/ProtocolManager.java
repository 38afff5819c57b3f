package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.configuration.SecurityConfigurationFactory;
import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.dranotix.manager.core.protocol.objects.AllExporterImporters;
import com.dranotix.manager.core.protocol.objects.AllResponseFactories;
import com.dranotix.manager.core.protocol.objects.AllSCCPFactories;
import com.dranotix.manager.core.protocol.objects.Commands;
import com.dranotix.manager.core.protocol.objects.Feature;
import com.dranotix.manager.core.protocol.objects.GetEventsResponse;
import com.dranotix.manager.core.protocol.objects.SecurityConfiguration;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationElement;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ExporterImporter;
import com.pelsavio.ds.platform.objects.protocol.IAgentStatusHelper;
import com.pelsavio.ds.platform.objects.protocol.IGetEventsResponseHelper;
import com.pelsavio.ds.platform.objects.protocol.IResponseFactory;
import com.pelsavio.ds.platform.objects.protocol.ISCCPFactory;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObjectCallback;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.util.List;

/**
 * Functions related to the protocol
 */
public class ProtocolManager extends AbstractManager {

    protected ProtocolManager(Platform platform) {
        super(platform);
    }

    /**
     * Register the factory for creating SupportedComponents, a ConfigurationSet which this plugin
     * supports.
     * 
     * @param factory
     */
    public void registerSCCPFactory(ISCCPFactory factory) {
        // Registry entries are filed under this platform's namespace, which is what deregisterAll
        // removes them by.
        AllSCCPFactories.factories.addTo(this.platform.getNamespace(), factory);
    }

    /**
     * Remove the factory for creating SupportedComponents, a ConfigurationSet which this plugin
     * supports.
     * 
     * @param factory
     */
    public void deregisterSCCPFactory(ISCCPFactory factory) {
        AllSCCPFactories.factories.removeFrom(this.platform.getNamespace(), factory);
    }

    /**
     * Register the exporter/importer for a given top level ConfigurationSet component.
     * 
     * @param ei
     */
    public void registerExporterImporter(ExporterImporter ei) {
        AllExporterImporters.exporterImporters.addTo(this.platform.getNamespace(), ei);
    }

    /**
     * Remove the exporter/importer for a given top level ConfigurationSet component.
     * 
     * @param ei
     */
    public void deregisterExporterImporter(ExporterImporter ei) {
        AllExporterImporters.exporterImporters.removeFrom(this.platform.getNamespace(), ei);
    }

    /**
     * Register a helper which can be used to access elements later inserted into GetEventsResponse
     * objects.
     * 
     * @param helper
     */
    public void registerGetEventsResponseHelper(IGetEventsResponseHelper helper) {
        GetEventsResponse.helpers.addTo(this.platform.getNamespace(), helper);
    }

    /**
     * Remove the helper which can be used to access elements later inserted into GetEventsResponse
     * objects.
     * 
     * @param helper
     */
    public void deregisterGetEventsResponseHelper(IGetEventsResponseHelper helper) {
        GetEventsResponse.helpers.removeFrom(this.platform.getNamespace(), helper);
    }

    /**
     * Register a helper which is used for values inserted before AgentStatus objects are created
     * and later retrieved from them
     * 
     * @param helper
     */
    public void registerAgentStatusHelper(IAgentStatusHelper helper) {
        AgentStatus.helpers.addTo(this.platform.getNamespace(), helper);
    }

    /**
     * Remove the helper which is used for values inserted before AgentStatus objects are created
     * and later retrieved from them
     * 
     * @param helper
     */
    public void deregisterAgentStatusHelper(IAgentStatusHelper helper) {
        AgentStatus.helpers.removeFrom(this.platform.getNamespace(), helper);
    }

    /**
     * Register the final callback for the security configuration protocol object.
     * 
     * @param callback
     */
    public void registerSecurityConfigurationFinalProtocolCallback(ProtocolObjectCallback callback) {
        SecurityConfigurationFactory.registerFinalProtocolCallback(this.platform.getNamespace(), callback);
    }

    /**
     * Register commands which the plugin understands.
     * 
     * @param command
     */
    public void registerCommand(String command) {
        // A command may belong to only one namespace; if Commands already knows it, registration
        // fails and the message names the namespace holding it.
        if (Commands.isKnownCommand(command)) {
            throw new IllegalStateException("Command " + command + " is already registered by namespace "
                    + Commands.getNamespaceFor(command));
        }
        Commands.knownCommands.addTo(this.platform.getNamespace(), command);
    }

    /**
     * Remove commands which the plugin understands.
     * 
     * @param command
     */
    public void deregisterCommand(String command) {
        Commands.knownCommands.removeFrom(this.platform.getNamespace(), command);
    }

    /**
     * Register the code which will handle receipt of a protocol version of a command response.
     */
    public void registerResponseFactory(IResponseFactory responseFactory) {
        // The command is registered first, so a clash throws before the factory is stored and no
        // factory is left behind for a command held elsewhere.
        registerCommand(responseFactory.getCommandName());
        AllResponseFactories.factories.addTo(this.platform.getNamespace(), responseFactory);
    }

    /**
     * Remove the code which will handle receipt of a protocol version of a command response.
     */
    public void deregisterResponseFactory(IResponseFactory responseFactory) {
        // Mirror of registration: command first, then the factory, both found through the same
        // command name.
        deregisterCommand(responseFactory.getCommandName());
        AllResponseFactories.factories.removeFrom(this.platform.getNamespace(), responseFactory);
    }

    @Override
    public void deregisterAll() {
        // Clears every registry this manager writes to, for this namespace only; a new registry
        // added above needs its removal here too.
        AllSCCPFactories.factories.removeAllFrom(this.platform.getNamespace());
        AllExporterImporters.exporterImporters.removeAllFrom(this.platform.getNamespace());
        GetEventsResponse.helpers.removeAllFrom(this.platform.getNamespace());
        Commands.knownCommands.removeAllFrom(this.platform.getNamespace());
        AgentStatus.helpers.removeAllFrom(this.platform.getNamespace());
        AllResponseFactories.factories.removeAllFrom(this.platform.getNamespace());
        // The final callback is dropped by namespace alone, without the callback object.
        SecurityConfigurationFactory.deregisterFinalProtocolCallback(this.platform.getNamespace());
    }

    /**
     * Enable or disable a component (feature) in the security configuration.
     */
    public static void enableFeature(SecurityConfiguration sc, ModuleCode mc, boolean enabled) {
        // Static and independent of any platform. Each missing level of the configuration ends the
        // call silently and leaves the configuration unchanged.
        SecurityConfigurationComponents components = sc.getProvidedComponents();
        if (components == null) {
            return;
        }
        AgentConfigurationSet agentComponents = components.getAgentConfigComponents();
        if (agentComponents == null) {
            return;
        }
        ConfigurationSet agentComponentsSet = agentComponents.getTopLevelSet();
        if (agentComponentsSet == null) {
            return;
        }
        ConfigurationSet featureSet = agentComponents.getFeature();
        if (featureSet == null) {
            return;
        }
        List<ConfigurationElement> featureList = featureSet.getElements();

        if (featureList == null || featureList.isEmpty()) {
            return;
        }

        for (ConfigurationElement element : featureList) {
            ProtocolObject po = element.getProtocolObject();
            // Casting through Object sidesteps the compile-time check between ProtocolObject and
            // Feature; the runtime instanceof still decides.
            if (po != null && (Object) po instanceof Feature) {
                Feature f = (Feature) (Object) element.getProtocolObject();
                // A feature matches when its name equals the module code's string form. Every
                // matching element is updated, not only the first; state 1 means enabled, 0
                // disabled.
                if (f.getName().equals(mc.toString())) {
                    f.setState(enabled ? 1 : 0);
                }
            }
        }
    }

}
