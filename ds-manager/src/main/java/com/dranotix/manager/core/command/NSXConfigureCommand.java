package com.dranotix.manager.core.command;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Registers this manager on an NSX manager: its service manager (with the callback token), its
 * service and default service profile, whose ID getNSXServiceProfileID() then gives.
 */
public class NSXConfigureCommand extends NSXCommand {

    private final String tenantGUID;
    private final String token;
    private final boolean networkFeatureAvailable;
    private String nsxServiceProfileID;

    public NSXConfigureCommand(String address, int port, String account, String password, String tenantGUID, String token,
            boolean networkFeatureAvailable, int nsxType, ILimitedContext context) {
        super(address, port, account, password, nsxType, context);
        this.tenantGUID = tenantGUID;
        this.token = token;
        this.networkFeatureAvailable = networkFeatureAvailable;
    }

    @Override
    protected void executeBody() throws Exception {
        nsxServiceProfileID = openRequest().nsxConfigure(tenantGUID, token, networkFeatureAvailable, context);
    }

    public String getNSXServiceProfileID() {
        return nsxServiceProfileID;
    }
}
