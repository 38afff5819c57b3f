package com.dranotix.manager.core.command;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Removes this manager's registration (service manager, service and profiles) from an NSX
 * manager.
 */
public class NSXDeconfigureCommand extends NSXCommand {

    public NSXDeconfigureCommand(String address, int port, String account, String password, int nsxType, ILimitedContext context) {
        super(address, port, account, password, nsxType, context);
    }

    @Override
    protected void executeBody() throws Exception {
        openRequest().nsxDeconfigure(context);
    }
}
