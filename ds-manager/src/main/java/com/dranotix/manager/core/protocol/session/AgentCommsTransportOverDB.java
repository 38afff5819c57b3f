/*
 * Lets manager commands reach an agent only over a connection that the agent itself opened.
 * Connections are registered by agentConnected and dropped by agentDisconnected in a static map
 * shared by every instance, keyed by tenant and host. Each instance borrows one connection:
 * connect, or the first send, waits on the map's monitor until a live connection for its key
 * appears or the wait time runs out. After that, address, identity and HTTP calls go to the
 * borrowed connection, and disconnect only drops this instance's hold on it.
 */
package com.dranotix.manager.core.protocol.session;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.protocol.exceptions.ProtocolNetworkException;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.IAgentCommsTransport;
import com.pelsavio.ds.comms.http.legacy.HttpRequest;
import com.pelsavio.ds.comms.http.legacy.HttpResponse;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.comms.ssl.NoAgentIdentityException;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A transport for an agent the manager may not contact: commands wait for the agent to connect to the
 * manager (its heartbeat) and go over the connection the agent opened. The component that accepts agent
 * connections hands each authenticated connection to {@link #agentConnected(Integer, Integer,
 * IAgentCommsTransport)} and takes it back with {@link #agentDisconnected(Integer, Integer)}.
 */
public class AgentCommsTransportOverDB implements IAgentCommsTransport {

    /**
     * How long a command waits for the agent to connect.
     */
    public static final long DEFAULT_WAIT_MILLIS = 60000;

    /**
     * The map's own monitor guards every read and write, and it is also what waiting commands
     * block on and get woken through.
     */
    private static final Map<String, IAgentCommsTransport> agentTransports = new HashMap<String, IAgentCommsTransport>();

    private final Host host;
    private final ILimitedContext context;
    private final long waitMillis;
    /**
     * The connection borrowed in connect. It is null before the first connect and after
     * disconnect, and the getters fall back to the Host or to null while it is.
     */
    private IAgentCommsTransport agentTransport;

    public AgentCommsTransportOverDB(Host host, ILimitedContext context) {
        this(host, context, DEFAULT_WAIT_MILLIS);
    }

    public AgentCommsTransportOverDB(Host host, ILimitedContext context, long waitMillis) {
        this.host = host;
        this.context = context;
        this.waitMillis = waitMillis;
    }

    private static String key(Integer tenantID, Integer hostID) {
        // Tenant 3 and host 17 give "3/17". A null ID appears as the text "null".
        return tenantID + "/" + hostID;
    }

    /**
     * Makes the connection an agent opened available to the commands that wait for it.
     */
    public static void agentConnected(Integer tenantID, Integer hostID, IAgentCommsTransport transport) {
        synchronized (agentTransports) {
            // A new connection replaces any earlier one for the same key. notifyAll wakes every
            // waiting command, whatever host it waits for, and each one rechecks its own key.
            agentTransports.put(key(tenantID, hostID), transport);
            agentTransports.notifyAll();
        }
    }

    public static void agentDisconnected(Integer tenantID, Integer hostID) {
        synchronized (agentTransports) {
            IAgentCommsTransport current = agentTransports.get(key(tenantID, hostID));
            // Removal happens only when the stored connection reports itself closed, so a newer
            // live connection that already replaced it for this key stays in place.
            if (current != null && !current.isConnected()) {
                agentTransports.remove(key(tenantID, hostID));
            }
        }
    }

    private IAgentCommsTransport waitForAgent() throws ProtocolException {
        String key = key(context.getTenantInfo().getID(), host.getHostID());
        // The deadline is fixed before the lock is taken, so time spent blocked on the monitor
        // counts toward waitMillis.
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (agentTransports) {
            IAgentCommsTransport transport = agentTransports.get(key);
            while ((transport == null || !transport.isConnected()) && System.currentTimeMillis() < end) {
                try {
                    // The wait is at least 1 ms because wait(0) would block with no limit.
                    // Wake-ups for other keys loop back and wait for the time that remains.
                    agentTransports.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException ex) {
                    // This restores the interrupt flag. Because the loop ends with no live
                    // connection, the check below then throws.
                    Thread.currentThread().interrupt();
                    break;
                }
                transport = agentTransports.get(key);
            }
            if (transport == null || !transport.isConnected()) {
                throw new ProtocolNetworkException("The agent of " + host.getHostname() + " did not connect to the manager",
                        new java.net.ConnectException("agent not connected"));
            }
            return transport;
        }
    }

    public String getCanonicalHostName() {
        return agentTransport != null ? agentTransport.getCanonicalHostName() : host.getHostname();
    }

    public String getHostAddress() {
        return agentTransport != null ? agentTransport.getHostAddress() : null;
    }

    public byte[] getIPAddress() {
        return agentTransport != null ? agentTransport.getIPAddress() : null;
    }

    public String getHostName() {
        return host.getHostname();
    }

    public String getHeartbeatID() {
        return agentTransport != null ? agentTransport.getHeartbeatID() : null;
    }

    public AgentIdentity getAgentIdentity() throws NoAgentIdentityException {
        if (agentTransport == null) {
            throw new NoAgentIdentityException("The agent of " + host.getHostname() + " has not connected");
        }
        return agentTransport.getAgentIdentity();
    }

    public void connect() throws ProtocolException {
        // This can block for up to waitMillis, 60000 by default, and throws
        // ProtocolNetworkException if the agent does not connect in time.
        agentTransport = waitForAgent();
    }

    public void disconnect(boolean sendCloseAlert) {
        // the connection is the agent's; it stays open for its other commands
        agentTransport = null;
    }

    public boolean isConnected() {
        return agentTransport != null && agentTransport.isConnected();
    }

    public HttpResponse sendHttpRequest(HttpRequest httpRequest) throws ProtocolException {
        // If the borrowed connection has closed, this waits again for the agent to open a new one
        // before sending.
        if (!isConnected()) {
            connect();
        }
        return agentTransport.sendHttpRequest(httpRequest);
    }

    public HttpResponse sendHttpGetRequestBinaryResponse(HttpRequest httpRequest, OutputStream outputStream) throws ProtocolException {
        if (!isConnected()) {
            connect();
        }
        return agentTransport.sendHttpGetRequestBinaryResponse(httpRequest, outputStream);
    }
}
