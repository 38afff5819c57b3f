/*
 * A protocol exception for network failures, with tests that look through its cause chain for the
 * usual unreachable-host exceptions.
 */
package com.dranotix.manager.core.protocol.exceptions;

import com.pelsavio.ds.comms.http.legacy.ProtocolException;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.channels.UnresolvedAddressException;

/**
 * The agent could not be reached over the network. The cause tells why.
 */
public class ProtocolNetworkException extends ProtocolException {

    private static final long serialVersionUID = 1L;

    public ProtocolNetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    private boolean causedBy(Class<? extends Throwable> type) {
        // Starts at the cause, not at this exception, and also matches subclasses through
        // isInstance. A throwable that reports itself as its own cause ends the walk instead of
        // looping.
        for (Throwable t = getCause(); t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    public boolean isUnknownHostException() {
        return causedBy(UnknownHostException.class);
    }

    public boolean isNoRouteToHostException() {
        return causedBy(NoRouteToHostException.class);
    }

    /**
     * UnresolvedAddressException is unchecked and comes from NIO channels, unlike the other two.
     */
    public boolean isUnresolvedAddressException() {
        return causedBy(UnresolvedAddressException.class);
    }
}
