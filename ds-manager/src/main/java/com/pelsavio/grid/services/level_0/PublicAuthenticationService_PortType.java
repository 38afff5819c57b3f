/*
 * Remote interface of the authentication service: logging in with a username and password, logging
 * out, querying session state, and obtaining an API key. Every method can fail with
 * RemoteException. authenticate and both API-key methods can also throw IllegalRequestException.
 */
package com.pelsavio.grid.services.level_0;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.axis.types.UnsignedShort;

/**
 * Basic user-authentication and session handling methods.
 */
public interface PublicAuthenticationService_PortType extends Remote {

    public boolean authenticate(String username, String password)
            throws RemoteException, IllegalRequestException;

    public boolean logout() throws RemoteException;

    public boolean isAuthenticated() throws RemoteException;

    public String getApiKey(String[] psec) throws RemoteException,
            IllegalRequestException;

    public String getUserDisplayName() throws RemoteException;

    public String[] getUserRoles() throws RemoteException;

    /**
     * Unlike getApiKey, this takes psec as UnsignedShort values and combines login with key
     * retrieval in one call.
     */
    public String authenticateAndGetApiKey(String username,
            UnsignedShort[] psec, String[] parameters) throws RemoteException,
            IllegalRequestException;
}
