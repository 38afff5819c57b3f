/*
 * JAX-RPC service interface that hands out file service port stubs at the configured endpoint
 * address or at a caller-supplied URL.
 */
package com.pelsavio.grid.services.level_0;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface PublicFileService_Service extends Service {

    public java.lang.String getPublicFileServiceServletPortAddress();

    public PublicFileService_PortType getPublicFileServiceServletPort()
            throws ServiceException;

    public PublicFileService_PortType getPublicFileServiceServletPort(
            URL portAddress) throws ServiceException;

}
