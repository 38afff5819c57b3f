/*
 * Registers active host error plugins with AgentEventPeer under the platform's namespace, and
 * deregisterAll removes every plugin filed under that same namespace in one call.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.db.AgentEventPeer;

/**
 * Registers active host error plugins.
 */
public class ActiveHostErrorManager extends AbstractManager {

    public void registerPlugin(AgentEventPeer.ActiveHostErrorPlugin errorPlugin) {
        AgentEventPeer.registerPlugin(platform.getNamespace(), errorPlugin);
    }

    protected ActiveHostErrorManager(Platform platform) {
        super(platform);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deregisterAll() {
        AgentEventPeer.deregisterAllPlugins(platform.getNamespace());
    }
}
