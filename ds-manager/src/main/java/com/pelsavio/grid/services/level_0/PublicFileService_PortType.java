/*
 * Remote interface of file lookup operations keyed by FileIdentifier. Most queries come in a
 * single-file form and an array form taking several identifiers. Checks whose answer may be
 * unknown return the three-valued IsTrueResult, while isFileKnown and isFilesKnown answer with
 * plain booleans. Listings come back as FileIdentiferListPage objects. Every method can throw
 * AuthenticationException in addition to RemoteException.
 */
package com.pelsavio.grid.services.level_0;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PublicFileService_PortType extends Remote {

    public boolean[] isFilesKnown(FileIdentifier[] fileID)
            throws RemoteException, AuthenticationException;

    public FileInformation[] getFileInformationList(FileIdentifier[] fileID)
            throws RemoteException, AuthenticationException;

    public FileDetails[] getFileDetailsList(FileIdentifier[] fileID)
            throws RemoteException, AuthenticationException;

    public boolean[] isFilesTaggedWith(FileIdentifier[] fileID, String[] tag)
            throws RemoteException, AuthenticationException;

    /**
     * skip is an offset into the matching results, so larger listings are fetched page by page.
     */
    public FileIdentiferListPage getFilesTaggedWith(String[] tag, int skip)
            throws RemoteException, AuthenticationException;

    public FileIdentiferListPage getMatchingFiles(String hex1, String hex2,
            int mask)
            throws RemoteException, AuthenticationException;

    public FileDetails getFileDetails(FileIdentifier fileID)
            throws RemoteException, AuthenticationException;

    public IsTrueResult isFileKnownGood(FileIdentifier fileID)
            throws RemoteException, AuthenticationException;

    public IsTrueResult isFilePureWhite(FileIdentifier fileID)
            throws RemoteException, AuthenticationException;

    /**
     * Returns the Boolean wrapper, which can be null, unlike the primitive boolean of isFileKnown.
     */
    public Boolean isFileTaggedWith(FileIdentifier fileID, String[] tag)
            throws RemoteException, AuthenticationException;

    public FileInformation getFileInformation(FileIdentifier fileID)
            throws RemoteException, AuthenticationException;

    public IsTrueResult isFileTaggedWithAll(FileIdentifier fileID,
            String[] tag) throws RemoteException, AuthenticationException;

    public boolean isFileKnown(FileIdentifier fileID) throws RemoteException,
            AuthenticationException;

    public IsTrueResult[] isFilesKnownGood(FileIdentifier[] fileID)
            throws RemoteException, AuthenticationException;

    public IsTrueResult[] isFilesPureWhite(FileIdentifier[] fileID)
            throws RemoteException, AuthenticationException;

    public IsTrueResult[] isFilesTaggedWithAll(FileIdentifier[] fileID,
            String[] tag) throws RemoteException, AuthenticationException;

    /**
     * Restricts matches to the key interval from startKey to finishKey under range, returning at
     * most count identifiers per page.
     */
    public FileIdentiferListPage getMatchingFilesInRange(String startKey,
            String finishKey, Range range, int count)
            throws RemoteException, AuthenticationException;

}
