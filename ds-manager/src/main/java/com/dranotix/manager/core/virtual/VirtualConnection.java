package com.dranotix.manager.core.virtual;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import org.apache.axis.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A logged-in session with a vCenter (an outside server) through the vSphere API (yavijava),
 * at https://address:port/sdk. The server's certificate is checked by the manager's trusted
 * certificates. A certificate the manager does not trust fails the login with an AxisFault whose
 * cause (detail) is the SSLHandshakeException, itself caused by the CertificateException
 * ("CERTIFICATE=" and the Base64 DER of the certificate), which the screens offer to accept.
 */
public class VirtualConnection implements AutoCloseable
{
    private static final Log log = LogFactory.getLog(VirtualConnection.class);

    /** The parts of the session the TPM check and others use directly. */
    public static class Connection
    {
        private final ServiceInstance serviceInstance;

        Connection(ServiceInstance serviceInstance)
        {
            this.serviceInstance = serviceInstance;
        }

        /** The vSphere API port for direct calls. */
        public VimPortType getService()
        {
            return serviceInstance.getServerConnection().getVimService();
        }

        public ServiceContent getServiceContent()
        {
            return serviceInstance.getServiceContent();
        }

        public ServiceInstance getServiceInstance()
        {
            return serviceInstance;
        }
    }

    private final String address;
    private final int port;
    private final Virtual virtual;
    private ServiceInstance serviceInstance;
    private final Connection connection;

    /**
     * Logs in to the vCenter of a vCenter connector.
     *
     * @param decryptPassword whether the stored password is encrypted with the manager's key (it
     *        is for a stored connector)
     */
    public VirtualConnection(Virtual virtual, boolean decryptPassword, ILimitedContext context) throws Exception
    {
        this(virtual, virtual.getServerAddress(), virtual.getServerPort(), virtual.getUserID(),
                        decryptPassword ? Crypt.decrypt(virtual.getPassword(), ManagerGlobals.getPrivateKey(context)) : virtual.getPassword(),
                        context);
    }

    /** Logs in to the vCenter at the address with the account. */
    public VirtualConnection(String address, int port, String userName, String password, ILimitedContext context) throws Exception
    {
        this(null, address, port, userName, password, context);
    }

    private VirtualConnection(Virtual virtual, String address, int port, String userName, String password, ILimitedContext context)
                    throws Exception
    {
        this.virtual = virtual;
        this.address = address;
        this.port = port;
        try
        {
            TrustManager trustManager = new DSMTrustManager(context);
            this.serviceInstance = new ServiceInstance(sdkUrl(address, port), userName, password, trustManager);
        }
        catch (Exception ex)
        {
            throw normalize(ex, address, port);
        }
        this.connection = new Connection(serviceInstance);
    }

    /** https://address:port/sdk, with an IPv6 address in brackets. */
    static URL sdkUrl(String address, int port) throws Exception
    {
        String host = address.contains(":") && !address.startsWith("[") ? "[" + address + "]" : address;
        return new URL("https://" + host + ":" + port + "/sdk");
    }

    /**
     * A login failure, with a TLS handshake failure anywhere below it brought to the top as an
     * AxisFault caused by that SSLHandshakeException (so a refused certificate can be offered).
     */
    static Exception normalize(Exception ex, String address, int port)
    {
        for (Throwable t = ex; t != null && t.getCause() != t; t = t.getCause())
        {
            if (t instanceof SSLHandshakeException)
            {
                SSLHandshakeException handshake = (SSLHandshakeException) t;
                if (handshake.getCause() == null)
                {
                    CertificateException certificateException = findCertificateException(ex);
                    if (certificateException != null)
                    {
                        handshake.initCause(certificateException);
                    }
                }
                return new AxisFault("TLS handshake with " + address + ":" + port + " failed", handshake);
            }
        }
        return ex;
    }

    private static CertificateException findCertificateException(Throwable ex)
    {
        for (Throwable t = ex; t != null && t.getCause() != t; t = t.getCause())
        {
            if (t instanceof CertificateException)
            {
                return (CertificateException) t;
            }
        }
        return null;
    }

    /** The connector this session is for, or null when it was opened by address. */
    public Virtual getVirtual()
    {
        return virtual;
    }

    public String getAddress()
    {
        return address;
    }

    public int getPort()
    {
        return port;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public ServiceInstance getServiceInstance()
    {
        return serviceInstance;
    }

    /** What the server says it is (version, build, API type, instance UUID). */
    public AboutInfo getAboutInfo()
    {
        return serviceInstance == null ? null : serviceInstance.getAboutInfo();
    }

    /** Logs out; a session already gone is fine. */
    public void disconnect()
    {
        if (serviceInstance != null)
        {
            try
            {
                serviceInstance.getServerConnection().logout();
            }
            catch (Exception ex)
            {
                log.debug("Logout from " + address + " failed: " + ex.getMessage());
            }
            serviceInstance = null;
        }
    }

    @Override
    public void close()
    {
        disconnect();
    }
}
