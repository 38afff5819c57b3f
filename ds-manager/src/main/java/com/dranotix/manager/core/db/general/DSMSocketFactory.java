/*
 * Wraps an SSLSocketFactory taken from the TLS context of a new DSMTrustManager for the given
 * context, and forwards every cipher-suite and createSocket call to it unchanged. The trust
 * decision therefore happens during each handshake, using the per-tenant certificate cache that
 * DSMTrustManager keeps statically. Certificates trusted later apply to new connections of an
 * existing factory once clearCache has run for the tenant.
 */
package com.dranotix.manager.core.db.general;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS socket factory for the manager's connections to servers: it trusts as DSMTrustManager does
 * (so an untrusted server fails the handshake with its certificate in the exception) and, when
 * given key managers, presents a client certificate.
 */
public class DSMSocketFactory extends SSLSocketFactory
{
    private final SSLSocketFactory factory;

    public DSMSocketFactory(ILimitedContext context)
    {
        // Passes null key managers, which DSMTrustManager.getSSLContext hands straight to
        // SSLContext.init.
        this(context, null);
    }

    public DSMSocketFactory(ILimitedContext context, KeyManager[] keyManagers)
    {
        try
        {
            factory = new DSMTrustManager(context).getSSLContext(keyManagers).getSocketFactory();
        }
        catch (GeneralSecurityException e)
        {
            // Turns the checked exception into an unchecked one, so a runtime without a TLS
            // implementation fails at construction rather than on the first socket.
            throw new IllegalStateException("No TLS context", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket()
        throws IOException
    {
        // Returns an unconnected socket, as the SSLSocketFactory contract defines for this
        // overload.
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException
    {
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port)
        throws IOException
    {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException
    {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port)
        throws IOException
    {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException
    {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
