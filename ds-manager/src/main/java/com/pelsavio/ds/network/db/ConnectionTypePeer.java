package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.util.HostRecommendationContainer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

public class ConnectionTypePeer extends PersistentPeer {

    /**
     * Method that retrieves a(n) <code>ConnectionType</code> object using the primary key provided
     * 
     * @param primaryKeyID
     *            the primary key used to retrieve the object
     * @param session
     *            the session the query will be run on
     * @return a fully populated <code>ConnectionType</code> object
     * @throws SQLException
     */
    public static ConnectionType retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        return (ConnectionType) PersistentPeer.retrieveByPK(new ConnectionType(), primaryKeyID, session);
    }

    /**
     * Method that retrieves the a list of <code>ConnectionType</code> objects using the criteria provided
     * 
     * @param criteria
     *            the criteria to filter the query against
     * @param session
     *            the session the query will be run on
     * @return a list of <code>ConnectionType</code> objects
     * @throws SQLException
     */
    public static List<ConnectionType> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(ConnectionType.class, criteria, session);
    }

    /**
     * special do select for connection type overrides, override functionality
     * we need to get the name for the port protocol
     * @param criteria criteria
     * @param session sesion
     * @return List of connection types
     * @throws SQLException exception
     */
    public static List<ConnectionType> doSelectForOverride(Criteria criteria, TNSession session) throws SQLException {
        // Protocol is added only when the caller has already narrowed the property list. An empty
        // list is left as it is.
        if (CollectionUtils.isNotEmpty(criteria.getPropertiesToPopulate())){
            criteria.addPropertiesToPopulate(new String[]{"Protocol"});
        }
        return PersistentPeer.doSelect(ConnectionType.class, criteria, session);
    }
    /**
     * Method that returns the number of <code>ConnectionType</code> objects that match a particular criteria
     * 
     * @param criteria
     *            the criteria to filter the query against
     * @param session
     *            the session the query will be run on
     * @return the number of objects that match the criteria
     * @throws SQLException
     */
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(ConnectionType.class, criteria, session);
    }

    /**
     * Method that updates one or more <code>ConnectionType</code> objects
     * 
     * @param values
     *            a SQLBean Values object containing the column names and updated values
     * @param where
     *            a SQLBean Where object used to filter the update query
     * @param session
     *            the session the query will be run on
     * @throws SQLException
     */
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        // This table name is written out here and must stay the same as the table that
        // ConnectionType maps to, or updates go to the wrong table.
        PersistentPeer.doUpdate("connectiontypes", values, where, session);
    }

    public static void doDelete(ConnectionType toDelete, TNSession session) throws SQLException {
        PersistentPeer.doDelete(toDelete, session);
    }

    /**
     * Method that deletes one or more <code>ConnectionType</code> objects using the where statement provided
     * 
     * @param where
     *            a SQLBean Where object used to filter the delete query
     * @param session
     *            the session the query will be run on
     * @throws SQLException
     */
    public static void doDelete(Where where, TNSession session) throws SQLException {
        // Uses the same literal table name as doUpdate, so both must be changed together.
        PersistentPeer.doDelete("connectiontypes", where, session);
    }

    /**
     * Writes the provided ConnectionType objects to the writer parameter in XML format
     * 
     * @param items
     *            a list of <code>ConnectionType</code> objects to write as xml
     * @param writer
     *            an xml writer that the ConnectionType objects will be written to
     * @throws Exception
     */
    public static void toXML(Collection<ConnectionType> items, XMLWriter writer, ITNSession session) throws Exception {
        PersistentPeer.toXML(ConnectionType.class, items, writer, session);
    }

    /**
     * Returns the connection type name to be inserted into the DB that will
     * be unique for the domain.
     * 
     * @param defaultName
     *            the default connection type name
     * @param session
     *            the current TN Session
     * @return a new name for the connection type
     * @throws SQLException
     */
    public static String getUniqueName(String defaultName, TNSession session) throws SQLException {
        // The name is made unique against the Name column of ConnectionType rows visible to this
        // session.
        return PersistentPeer.getUniqueName(ConnectionType.class, "Name", defaultName, session);
    }

    /**
     * Fills summary fields on each traffic type. When portLists is null, every port list is loaded
     * once and shared by all types, which avoids one query per type.
     */
    public static void populateSummaryFields(List<ConnectionType> trafficTypes, Locale locale,
            List<PortList> portLists, List<CheckedOutObject> checkedOutObjects,
            HostRecommendationContainer hostsRecommendationContainer,
            TNSession session) throws SQLException {
        if (portLists == null) {
            // This query runs even when trafficTypes is empty.
            portLists = PortListPeer.doSelect(new Criteria(), session);
        }
        for (ConnectionType trafficType : trafficTypes) {
            trafficType.populateSummaryFields(portLists, checkedOutObjects, hostsRecommendationContainer, session.getContext());
        }
    }

    /**
     * An ID of 0 means a new, unsaved connection type; any other ID is loaded by primary key. The
     * parameter must be present, because equals is called on the value returned.
     */
    public static ConnectionType createOrRetrieveConnectionType(IParameters parameters, TNSession session) throws SQLException {
        Integer connectionTypeID = parameters.getParameterAsInteger("connectionTypeID");
        ConnectionType returnConnectionType = null;
        if (connectionTypeID.equals(new Integer(0))) {
            returnConnectionType = new ConnectionType();
        } else {
            returnConnectionType = ConnectionTypePeer.retrieveByPK(connectionTypeID, session);
        }
        return returnConnectionType;
    }

}
