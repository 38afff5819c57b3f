/*
 * Registers manager message types, each with a name, an integer database type and a processor,
 * under the platform's namespace, and returns the Type the registry gives back. deregisterAll
 * drops every type of that namespace.
 */
package com.pelsavio.ds.platform.api;

import com.pelsavio.manager.core.messaging.ManagerMessages;

public class ManagerMessagesManager extends AbstractManager {
    ManagerMessagesManager(Platform platform) {
        super(platform);
    }
    
    public ManagerMessages.Type registerType(String name, int databaseType, ManagerMessages.MessageProcessor messageProcessor) throws IllegalArgumentException {
        return ManagerMessages.Type.registerType(platform.getNamespace(), name, databaseType, messageProcessor);
    }
    
    @Override
	public void deregisterAll() {
		ManagerMessages.Type.deregisterTypes(platform.getNamespace());
	}
}
