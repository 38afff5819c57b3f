/*
 * Looks up one Virtual record by ID, turns its appliance web-server URL into an appliance OVF URL
 * through NSXUtilities, and passes that URL to a caller-supplied NSX request. Unlike the
 * NSXCommand subclasses, it opens no NSX connection itself: the INSXRequest is used as given.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.virtualization.vmware.INSXRequest;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Points the deployment specification of this manager's NSX service at the appliance package
 * the vCenter's web server for appliances offers (MANAGE_VIRTUAL).
 */
public class NSXUpdateDeploymentSpecCommand extends Command {

    private final Integer virtualID;
    private final INSXRequest request;

    public NSXUpdateDeploymentSpecCommand(Integer virtualID, INSXRequest request, ILimitedContext context) {
        super(context);
        this.virtualID = virtualID;
        this.request = request;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_VIRTUAL)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        Virtual virtual;
        // The connection is closed before the URL is built and the NSX call is made, so no
        // database connection is held during the remote request.
        try (TNConnection connection = context.beginConnection()) {
            virtual = VirtualPeer.retrieveByPK(virtualID, connection);
        }
        String ovfUrl = NSXUtilities.getApplianceOvfUrl(virtual.getWebServerUrlForAppliance(), context);
        request.nsxUpdateDeploymentSpec(ovfUrl, context);
    }
}
