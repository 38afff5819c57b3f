/*
 * Registers example profile map plugins with the global ExampleProfileMapPlugin registry, keyed by
 * this platform's namespace; deregisterAll drops all plugins of that namespace together.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.configuration.ExampleProfileMapPlugin;

public class ExampleProfileMapManager extends AbstractManager {
    public void registerPlugin(ExampleProfileMapPlugin plugin) {
        ExampleProfileMapPlugin.registerPlugin(platform.getNamespace(), plugin);
    }

    protected ExampleProfileMapManager(Platform platform) {
        super(platform);
    }

    @Override
    public void deregisterAll() {
        ExampleProfileMapPlugin.deregisterAllPlugins(platform.getNamespace());
    }
}
