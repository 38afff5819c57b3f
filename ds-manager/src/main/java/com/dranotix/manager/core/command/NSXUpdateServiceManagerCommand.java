package com.dranotix.manager.core.command;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Gives this manager's service manager on an NSX manager a new callback token.
 */
public class NSXUpdateServiceManagerCommand extends NSXCommand {

    private final String token;

    public NSXUpdateServiceManagerCommand(String address, int port, String account, String password, int nsxType, String token,
            ILimitedContext context) {
        super(address, port, account, password, nsxType, context);
        this.token = token;
    }

    @Override
    protected void executeBody() throws Exception {
        openRequest().nsxUpdateServiceManager(token, context);
    }
}
