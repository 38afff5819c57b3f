/*
 * Holds one fixed array of fourteen multi-tenant system event types and walks it in two
 * directions. Registration looks up the core-namespace platform's event manager itself and
 * registers each type. Deregistration removes each type under the core namespace from a manager
 * that the caller passes in. Both methods loop over the same array, so a type added to it is
 * registered and later deregistered.
 */
package com.pelsavio.ds.awsmarketplace.db;

import com.dranotix.manager.core.db.SystemEvent;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemEventManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;

public class AWSMarketplaceSystemEvents {

    private static final SystemEventType[] systemEventTypesMultiTenant = {
        SystemEvent.Type.ADMINISTRATOR_SIGNED_IN_AS_TENANT,
        SystemEvent.Type.PRIMARY_TENANT_ACCESS_ENABLED,
        SystemEvent.Type.PRIMARY_TENANT_ACCESS_DISABLED,
        SystemEvent.Type.PRIMARY_TENANT_ACCESS_ALLOWED,
        SystemEvent.Type.PRIMARY_TENANT_ACCESS_REVOKED,
        SystemEvent.Type.PRIMARY_TENANT_ACCESS_EXPIRED,
        SystemEvent.Type.TENANT_CREATED,
        SystemEvent.Type.TENANT_DELETED,
        SystemEvent.Type.TENANT_UPDATED,
        SystemEvent.Type.TENANT_DATABASE_SERVER_CREATED,
        SystemEvent.Type.TENANT_DATABASE_SERVER_DELETED,
        SystemEvent.Type.TENANT_DATABASE_SERVER_UPDATED,
        SystemEvent.Type.TENANT_EXPORTED,
        SystemEvent.Type.TENANT_CREATION_FAILED
    };

    public static void deregisterSystemEventsMultiTenant(SystemEventManager manager) {
        for (SystemEventType type : systemEventTypesMultiTenant) {
            // Deregistration names CoreNamespace.CNS explicitly, while registration passes only
            // the type.
            manager.deregisterSystemEvent(CoreNamespace.CNS, type);
        }
    }

    public static void registerSystemEventsMultiTenant() {
        // The manager is fetched from the platform on every call instead of being supplied by the
        // caller.
        SystemEventManager manager = Platform.getPlatform(CoreNamespace.CNS).getSystemEventManager();
        for (SystemEventType type : systemEventTypesMultiTenant) {
            manager.registerSystemEvent(type);
        }
    }
}
