/*
 * Closes the agent's TLS socket through its proxy and serves as the last stage in a connection's
 * stage list.
 */
package com.pelsavio.ds.comms.oio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes the socket
 */
public class CloseAgentConnStage implements IAgentConnStage {
    private static final Logger logger = LoggerFactory.getLogger(CloseAgentConnStage.class);

    /**
     * Holds no state, so one shared instance serves every connection; the private constructor
     * prevents others.
     */
    public static final CloseAgentConnStage INSTANCE = new CloseAgentConnStage();
    
    @Override
    public void onEntry(SSLSocketProxy sslSocketProxy) {
        logger.trace("Forcibly closing socket");
        sslSocketProxy.forceClose();
    }

    private CloseAgentConnStage() {
    }
}
