/*
 * JAX-RPC service interface that hands out authentication port stubs, either at its configured
 * endpoint address or at a URL given by the caller.
 */
package com.pelsavio.grid.services.level_0;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface PublicAuthenticationService_Service extends Service {

    public java.lang.String getPublicAuthenticationServiceServletPortAddress();

    public PublicAuthenticationService_PortType getPublicAuthenticationServiceServletPort()
            throws ServiceException;

    public PublicAuthenticationService_PortType getPublicAuthenticationServiceServletPort(
            URL portAddress) throws ServiceException;
}
