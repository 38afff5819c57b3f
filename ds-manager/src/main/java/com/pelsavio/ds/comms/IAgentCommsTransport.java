package com.pelsavio.ds.comms;

import com.pelsavio.ds.comms.http.legacy.HttpRequest;
import com.pelsavio.ds.comms.http.legacy.HttpResponse;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.comms.ssl.NoAgentIdentityException;

import java.io.OutputStream;

public interface IAgentCommsTransport {

    /**
     * Shared name for the timer around the first manager request.
     */
    String INITIAL_MGR_REQUEST_TIMER_NAME = "initMgrRequestTimer";

    String getCanonicalHostName();

    String getHostAddress();

    byte[] getIPAddress();

    String getHostName();

    String getHeartbeatID();

    /**
     * get the agentIdentity of the current agent if we have one
     * @return agentIdentity
     * @throws NoAgentIdentityException
     */
    AgentIdentity getAgentIdentity() throws NoAgentIdentityException;

    /*
     * Returns when we successfully connected
     */
    void connect() throws ProtocolException;

    void disconnect(boolean sendCloseAlert);

    /**
     * The no-argument form disconnects without sending a close alert.
     */
    default void disconnect() {
        disconnect(false);
    }

    boolean isConnected();

    /*
     * State request: HTTP requests to manager to send/receive commands and events
     */
    HttpResponse sendHttpRequest(HttpRequest httpRequest) throws ProtocolException;

    /**
     * Send an http get request and receive the binary data.
     * 
     * @param httpRequest the http request which have to be with Get method.
     * @param os the output stream used to write the response
     * @return the http response
     * @throws ProtocolException
     */
    HttpResponse sendHttpGetRequestBinaryResponse(HttpRequest httpRequest, OutputStream os) throws ProtocolException;

}
