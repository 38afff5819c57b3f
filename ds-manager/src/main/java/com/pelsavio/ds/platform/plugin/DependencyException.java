package com.pelsavio.ds.platform.plugin;

import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.util.Set;

/**
 * If a plugin has dependencies that are not in the set of plugins that have
 * been started, this exception will be thrown.
 */
public class DependencyException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Holds the caller's set itself; getDependencyIDs returns the same instance.
     */
    Set<String> pluginIDs = null;

    /**
     * Construct new exception to represent the plug-ins that were not
     * registered and started.
     * 
     * @param pluginIDs
     *            plugin ids that are not registered or started.
     */
    public DependencyException(Set<String> pluginIDs) {
        // The message embeds the set's toString, for example "Dependent not registered or started:
        // [a, b]".
        super("Dependent not registered or started: " + pluginIDs);
        this.pluginIDs = pluginIDs;
    }

    /**
     * The plugin id's of the unresolved dependencies.
     * 
     * @return return the set of unresolved dependencies.
     */
    public Set<String> getDependencyIDs() {
        return pluginIDs;
    }

    /**
     * Resolves IDs to friendly names through PluginManager, using the provider's time zone and
     * locale.
     */
    public String getIDsForDisplay(ITimeZoneAndLocaleProvider tzp) {
        return PluginManager.getPluginFriendlyNames(pluginIDs, tzp);
    }
}
