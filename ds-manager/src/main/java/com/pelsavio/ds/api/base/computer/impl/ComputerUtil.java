/*
 * Checks a computer ID and the caller's rights for an API request, then loads the host into a
 * HostStatus. A null ID throws BadRequestException, and a failed permission check throws
 * ForbiddenException before any database read. When a module name is given, a missing or hidden
 * provider for that module also throws BadRequestException.
 */
package com.pelsavio.ds.api.base.computer.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

public class ComputerUtil {
    public static HostStatus validateComputerID(Integer computerID, Rights right, String moduleName, UserContext userContext) throws Exception {
        if (computerID == null) {
            throw new BadRequestException();
        }

        // With no right given, permission to view the host is enough. With a right, that specific
        // right is checked for the host.
        if (right == null)
        {
            if (!Security.canViewHost(userContext, computerID))
                throw new ForbiddenException();
        }
        else if (!Security.canWithHost(userContext, right, computerID))
        {
            throw new ForbiddenException();
        }

        HostStatus hostStatus = null;
        // The host and its populated data are read over one connection, which is closed when the
        // block exits, including when the module checks throw.
        try (TNConnection connection = userContext.beginConnection()) {
            Host host = HostPeer.retrieveByPK(computerID, connection);
            PopulatedSingleHost populatedSingleHost = new PopulatedSingleHost(host, connection);
            ResourceManager rm = ResourceManager.getInstance(userContext.getLocale(), CoreNamespace.CNS);

            hostStatus = new HostStatus(populatedSingleHost, false, null, rm, null, userContext);

            // A null moduleName skips the module check. An unknown module and one that is not
            // visible both end in the same BadRequestException.
            if (moduleName != null) {
                ModuleStatusProvider<Host> provider = HostStatus.getProvider(moduleName);
                if (provider == null)
                    throw new BadRequestException();

                if (!provider.isVisible(hostStatus.hideUnlicensedModules(), userContext))
                    throw new BadRequestException();
            }
        }

        return hostStatus;
    }
}
