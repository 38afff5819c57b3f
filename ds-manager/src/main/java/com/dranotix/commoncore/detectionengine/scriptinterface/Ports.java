package com.dranotix.commoncore.detectionengine.scriptinterface;

/**
 * A set of ports (with their protocols) that detection expressions ask about, such as the ports
 * an application type uses on a computer.
 */
public interface Ports {

    /**
     * @param port the port number
     * @param protocol "tcp" or "udp" (any case)
     * @return true when the set holds the port for that protocol
     */
    boolean contains(Integer port, String protocol);
}
