/*
 * Records, per screen name, which namespace supplies the RPC model in the shared
 * RPCServlet.overrideRPCModels map. deregisterAll removes only the screens owned by this
 * platform's namespace.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.webclient.RPCServlet;
import com.pelsavio.ds.platform.objects.Namespace;

/**
 * Functions related to RPC
 */
public class RPCManager extends AbstractManager {

    public RPCManager(Platform platform) {
        super(platform);
    }

    /**
     * @param screen
     */
    public void registerRPCModel(String screen) {
        // put replaces any earlier owner of the same screen, so the latest registration wins,
        // whatever its namespace.
        RPCServlet.overrideRPCModels.put(screen, platform.getNamespace());
    }

    @Override
    public void deregisterAll() {
        synchronized (RPCServlet.overrideRPCModels) {
            if (RPCServlet.overrideRPCModels.isEmpty()) {
                return;
            }

            // Returns early when no screen belongs to this namespace, skipping the key scan.
            if (!RPCServlet.overrideRPCModels.containsValue(platform.getNamespace())) {
                return;
            }

            for (String screen : RPCServlet.overrideRPCModels.keySet()) {
                Namespace namespace = RPCServlet.overrideRPCModels.get(screen);
                // Screens owned by other namespaces are left in place.
                if (platform.getNamespace().equals(namespace)) {
                    RPCServlet.overrideRPCModels.remove(screen);
                }
            }
        }
    }
}
