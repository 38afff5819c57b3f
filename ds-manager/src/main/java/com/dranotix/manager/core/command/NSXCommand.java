package com.dranotix.manager.core.command;

import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtualization.vmware.INSXRequest;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Base of the commands that change this manager's registration on an NSX manager (MANAGE_VIRTUAL).
 * Failures of the NSX manager are thrown as they come (NSXException, NSXErrorResponseException,
 * FailedLoginException, CertificateException).
 */
public abstract class NSXCommand extends Command {

    protected final String address;
    protected final int port;
    protected final String account;
    protected final String password;
    protected final int nsxType;

    protected NSXCommand(String address, int port, String account, String password, int nsxType, ILimitedContext context) {
        super(context);
        this.address = address;
        this.port = port;
        this.account = account;
        this.password = password;
        this.nsxType = nsxType;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_VIRTUAL)) {
            throw new AuthorizationException();
        }
    }

    protected INSXRequest openRequest() {
        return VirtualUtilities.openNSXConnection(address, port, account, password, nsxType);
    }
}
