package com.pelsavio.ds.comms;

import com.pelsavio.ds.comms.ssl.NoAgentIdentityException;
import com.pelsavio.ds.comms.ssl.X509CredentialCache;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

public interface IUpgradeToTLSTask {
    // To be able to create SSLSocket ssl Engine,
    // we need socket itself:
    SSLSocket upgrade(Socket planSocket, X509CredentialCache credentialCache) throws GeneralSecurityException, IOException;

    /**
     * A missing identity is reported by NoAgentIdentityException, not by returning null.
     */
    AgentIdentity getIdentity() throws NoAgentIdentityException;
}
