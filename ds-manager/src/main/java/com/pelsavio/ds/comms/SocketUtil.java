/*
 * Static helpers for SSL sockets: one formats the remote peer as an address:port string, and the
 * other probes whether a socket can still be queried.
 */
package com.pelsavio.ds.comms;

import java.net.SocketException;

import javax.net.ssl.SSLSocket;

public final class SocketUtil {
    public static String stringifySrc(SSLSocket socket) {
        // Returns null when the socket is null or not connected, because getInetAddress is null in
        // that case.
        if (socket != null && socket.getInetAddress() != null) {
            String remoteIP = socket.getInetAddress().getHostAddress();
            int remotePort = socket.getPort();
            return remoteIP + ":" + remotePort;
        } else {
            return null;
        }
    }

    // Querying a socket option fails with SocketException once the socket is closed or broken.
    public static boolean testSocket(SSLSocket socket) {
        try {
            int unused = socket.getReceiveBufferSize();
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    private SocketUtil() {
    }
}
