package com.pelsavio.ds.connector.common;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNSession;
import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;

import java.util.List;

/**
 * This interface defines a standard connector provider, including most methods required.
 */
public interface IConnectorProvider<T extends IConnectorObject> {
    /**
     * this method sets LockProvider of the connector provider.
     */
    public void setLockProvider(DatabaseLockProvider lockProvider);

    /**
     * Returns the type of this connector provider
     * 
     * @return {@link ConnectorProviderType} the type of this connector provider
     */
    public ConnectorProviderType getType();

    /**
     * test connection for this connector provider
     * 
     * @param obj The connector object
     * @param session The session passed in
     * @throws ConnectorException
     */
    public void testConnection(T obj, ITNSession session) throws ConnectorException;

    /**
     * list connectors for this connector provider
     * 
     * @param session The session passed in
     * @return a list of connector object
     * @throws ConnectorException
     */
    public List<T> listConnector(ITNSession session) throws ConnectorException;

    /**
     * search connectors for this connector provider
     * 
     * @param c The search criteria
     * @param session The session passed in
     * @return a list of connector object
     * @throws ConnectorException
     */
    public List<T> searchConnector(Criteria c, ITNSession session) throws ConnectorException;

    /**
     * add one connector into this connector provider
     * 
     * @param t The connector object to be added
     * @param session The session passed in
     * @return the added connector object
     * @throws ConnectorException
     */
    public T addConnector(T t, ITNSession session) throws ConnectorException;

    /**
     * get a connector from this connector provider
     * 
     * @param connectorID
     * @param session The session passed in
     * @return the found connector object
     * @throws ConnectorException
     */
    public T getConnector(Integer connectorID, ITNSession session) throws ConnectorException;

    /**
     * update a connector in this connector provider
     * 
     * @param t The connector object to be updated
     * @param session The session passed in
     * @return the updated connector object
     * @throws ConnectorException
     */
    public T updateConnector(T t, ITNSession session) throws ConnectorException;

    /**
     * delete a connector from this connector provider
     * 
     * @param connectorID
     * @param context The context passed in
     * @throws ConnectorException
     */
    public void deleteConnector(Integer connectorID, IContext context) throws ConnectorException;

    /**
     * Constructs the matching ID from instance metadata.
     * 
     * @param cloudIdentifer
     *            The hostname transferred by agent
     * @param clusterIdentifier
     *            The cluster name transferred by agent
     * @return {@link String} the constructed matching ID
     * @throws ConnectorException
     */
    public String constructMatchingIDFromInstanceMetadata(String cloudIdentifer,
            String clusterIdentifier) throws ConnectorException;

    /**
     * sync a connector (with a specific connectorID) from this connector provider
     * 
     * @param connectorID
     * @param context
     *            The context passed in
     * @throws ConnectorException
     */
    public void syncConnector(Integer connectorID, IContext context) throws ConnectorException;

    /**
     * Get Instances in a specified provider (with a list of resourceID)
     * 
     * @param resourceIDList
     *            The resourceID List passed in
     * @param session
     *            The session passed in
     * @return the list of {@link InstanceObject} for the resources
     * @throws ConnectorException
     */
    public List<InstanceObject> listInstanceInfo(List<Long> resourceIDList, ITNSession session)
            throws ConnectorException;

    /**
     * Unlike the other per-connector methods, this is keyed by an owner ID and a resource ID, both
     * strings, rather than by a connector ID. Like syncConnector and deleteConnector, it receives
     * an IContext instead of an ITNSession. InstanceObject carries the same pair but holds
     * resourceID as a Long, so a value taken from one must be converted to a String before being
     * passed here.
     */
    public void inlineSync(String ownerID, String resourceID, IContext context)
            throws ConnectorException;
}
