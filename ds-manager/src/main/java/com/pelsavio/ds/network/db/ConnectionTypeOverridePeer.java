package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.RuleOverrideUtils;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class ConnectionTypeOverridePeer extends PersistentPeer {

    private static final Log log = LogFactory.getLog(ConnectionTypeOverridePeer.class);

    /**
     * Method that retrieves a(n) <code>ConnectionTypeOverride</code> object using the primary key provided
     * 
     * @param primaryKeyID
     *            the primary key used to retrieve the object
     * @param session
     *            the session the query will be run on
     * @return a fully populated <code>ConnectionTypeOverride</code> object
     * @throws SQLException
     */
    public static ConnectionTypeOverride retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        // An empty instance is passed as the target, and the base peer fills it from the row with
        // this key.
        return (ConnectionTypeOverride) PersistentPeer.retrieveByPK(new ConnectionTypeOverride(), primaryKeyID, session);
    }

    /**
     * Method that retrieves the a list of <code>ConnectionTypeOverride</code> objects using the criteria provided
     * 
     * @param criteria
     *            the criteria to filter the query against
     * @param session
     *            the session the query will be run on
     * @return a list of <code>ConnectionTypeOverride</code> objects
     * @throws SQLException
     */
    public static List<ConnectionTypeOverride> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(ConnectionTypeOverride.class, criteria, session);
    }

    /**
     * Method that returns the number of <code>ConnectionTypeOverride</code> objects that match a particular criteria
     * 
     * @param criteria
     *            the criteria to filter the query against
     * @param session
     *            the session the query will be run on
     * @return the number of objects that match the criteria
     * @throws SQLException
     */
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(ConnectionTypeOverride.class, criteria, session);
    }

    /**
     * Method that updates one or more <code>ConnectionTypeOverride</code> objects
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
        PersistentPeer.doUpdate(ConnectionTypeOverride.TABLE_NAME, values, where, session);
    }

    /**
     * Method that deletes one or more <code>ConnectionTypeOverride</code> objects using the where statement provided
     * 
     * @param where
     *            a SQLBean Where object used to filter the delete query
     * @param session
     *            the session the query will be run on
     * @throws SQLException
     */
    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(ConnectionTypeOverride.TABLE_NAME, where, session);
    }

    /**
     * Writes the provided ConnectionTypeOverride objects to the writer parameter in XML format
     * 
     * @param items
     *            a list of <code>ConnectionTypeOverride</code> objects to write as xml
     * @param writer
     *            an xml writer that the ConnectionTypeOverride objects will be written to
     * @throws Exception
     */
    public static void toXML(Collection<ConnectionTypeOverride> items, XMLWriter writer, ITNSession session) throws Exception {
        PersistentPeer.toXML(ConnectionTypeOverride.class, items, writer, session);
    }

    /**
     * Retrieves <code>ConnectionTypeOverride</code> objects from the database using the provided by the profileID list.
     * 
     * @param hostID
     *            the host ID of the host these overrides should be tailored to
     * @param profileChain
     *            the list of profileIDs this operation will be performed for (this will be a security profile inheritance chain)
     * @param session
     *            the session the query will be run against
     * @return a list of <code>ConnectionTypeOverride</code> objects for the specific hostID and profileID list.
     * @throws SQLException
     */
    public static List<ConnectionTypeOverride> getConnectionTypeOverridesFor(Integer hostID, LinkedList<Integer> profileChain,
            TNSession session) throws SQLException {
        // The new instance only tells the shared helper which override type and table to query.
        return RuleOverrideUtils.getRuleOverridesFor(hostID, profileChain, new ConnectionTypeOverride(), session);
    }

    /**
     * Retrieves the <code>ConnectionTypeOverride</code> objects from the database using the given connectionTypeID. The
     * parameter profileChain will be checked against each connection type overrides profileID to find out if it is a
     * child of the security profile. If it is, it means that the override is either the highest in the inheritance chain
     * or a parent.
     * 
     * @param hostID
     *            the host ID of the host these overrides should be tailored to
     * @param profileChain
     *            the list of profileIDs this operation will be performed for (this will be a security profile inheritance chain)
     * @param connectionTypeID
     *            <code>id</code> of the connection type to which the override is associated with
     * @param session
     * @return a list of <code>ConnectionTypeOverride</code> objects for the specific hostID and profileID list.
     * @throws SQLException
     */
    public static List<ConnectionTypeOverride> getConnectionTypeOverridesFor(
            Integer hostID, LinkedList<Integer> profileChain, Integer connectionTypeID, TNSession session)
            throws SQLException {
        return RuleOverrideUtils.getRuleOverridesFor(hostID, profileChain, connectionTypeID, new ConnectionTypeOverride(), session);
    }

    /**
     * Tailors the connection type and the connection type's port so that the data contained within them reflects the
     * override for this security profile or the parent. If the indicateProfileOverrides parameter is <code>true</code>
     * then the return port will have some values indicating that it is an override.
     * 
     * @param connectionType
     *            the connection type that we are tailoring for the security profile and its parents
     * @param connectionTypeOverride
     *            the override associated with the security profile or it's parents
     * @param indicateProfileOverrides
     *            if <code>true</code> the values that have been overridden will be indicated.
     * @param profileChain
     *            the IDs of the security profile and its parents
     */
    public static void apply(ConnectionType connectionType, ConnectionTypeOverride connectionTypeOverride, boolean indicateProfileOverrides,
            LinkedList<Integer> profileChain) {
        // Wraps the single type and single override in one-element lists so that all three
        // overloads share one code path.
        Collection<ConnectionType> connectionTypes = new ArrayList<ConnectionType>();
        connectionTypes.add(connectionType);
        Collection<ConnectionTypeOverride> connectionTypeOverrides = new ArrayList<ConnectionTypeOverride>();
        connectionTypeOverrides.add(connectionTypeOverride);
        apply(connectionTypes, connectionTypeOverrides, indicateProfileOverrides, profileChain);
    }

    /**
     * Tailors the connection type and the connection type's port so that the data contained within them reflects the
     * overrides for this security profile or the parents. If the indicateProfileOverrides parameter is <code>true</code>
     * then the return port will have some values indicating that it is an override.
     * 
     * @param connectionType
     *            the connection type that we are tailoring for the security profile and its parents
     * @param connectionTypeOverrides
     *            the overrides associated with the security profile or it's parents
     * @param indicateProfileOverrides
     *            if <code>true</code> the values that have been overridden will be indicated.
     * @param profileChain
     *            the IDs of the security profile and its parents
     */
    public static void apply(ConnectionType connectionType, Collection<ConnectionTypeOverride> connectionTypeOverrides, boolean indicateProfileOverrides,
            LinkedList<Integer> profileChain) {
        // Wraps the single connection type in a one-element list; the overrides pass through
        // unchanged.
        Collection<ConnectionType> connectionTypes = new ArrayList<ConnectionType>();
        connectionTypes.add(connectionType);
        apply(connectionTypes, connectionTypeOverrides, indicateProfileOverrides, profileChain);
    }

    /**
     * Tailors the connection types and the connection type's ports so that the data contained within them reflects the
     * overrides for this security profile or the parents. If the indicateProfileOverrides parameter is <code>true</code>
     * then the return port will have some values indicating that it is an override.
     * 
     * @param connectionTypes
     *            the connection types that we are tailoring for the security profile and its parents
     * @param connectionTypeOverrides
     *            the overrides associated with the security profile or it's parents
     * @param indicateProfileOverrides
     *            if <code>true</code> the values that have been overridden will be indicated.
     * @param profileChain
     *            the IDs of the security profile and its parents
     */
    public static void apply(Collection<ConnectionType> connectionTypes, Collection<ConnectionTypeOverride> connectionTypeOverrides, boolean indicateProfileOverrides,
            LinkedList<Integer> profileChain) {
        // Changes the given connection types in place. The overloads above pass freshly built
        // lists, but the element objects are the caller's own.
        RuleOverrideUtils.apply(connectionTypes, connectionTypeOverrides, indicateProfileOverrides, profileChain);
    }

    /**
     * Writes one audit line for each connection type override found in the snapshot. If the
     * snapshot has no overrides, nothing is written, not even the header.
     */
    public static void getFullDescription(AuditBuilder auditBuilder, ResourceManager resourceManager, Date date, Document snapshot, TNSession session) throws Exception {
        List<ConnectionTypeOverride> connectionTypeOverrides = SystemEventPeer.getPersistentObjectsFromSnapshot(ConnectionTypeOverride.class, snapshot);
        if (connectionTypeOverrides.size() > 0) {
            auditBuilder.append(resourceManager.getString("all.audit.connectionTypeOverrides"));
            for (ConnectionTypeOverride connectionTypeOverride : connectionTypeOverrides) {
                // Depth is set on every pass, so each override line is indented under the header.
                auditBuilder.setDepth(1);
                // The connection type is read from history as of the event date, so the name and
                // summary match that time and not the current row.
                ConnectionType connectionType = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, connectionTypeOverride.getConnectionTypeID(), date, session);
                // An override whose connection type is not in history is skipped without a log
                // entry.
                if (connectionType != null) {
                    String summary = getSummaryFromConnectionTypeWithOverride(connectionType, connectionTypeOverride, date, session);
                    auditBuilder.append(resourceManager.format("all.audit.connectionTypeOverride", new Object[] { connectionType.getName(), summary }));
                }
            }
            // Depth goes back to 0 and a blank line ends the section, so any later section starts
            // at the left margin.
            auditBuilder.setDepth(0);
            auditBuilder.append("");
        }
    }

    /**
     * Compares the overrides in two snapshots and writes one audit line for each one created,
     * updated or removed. Both snapshots are matched by connection type ID, not by override ID.
     */
    public static void getChangedDescription(AuditBuilder auditBuilder, ResourceManager resourceManager, Date date, Document snapshot, Date lastDate, Document lastSnapshot, TNSession session) throws Exception {
        List<ConnectionTypeOverride> wasConnectionTypeOverrides = SystemEventPeer.getPersistentObjectsFromSnapshot(ConnectionTypeOverride.class, lastSnapshot);
        List<ConnectionTypeOverride> isConnectionTypeOverrides = SystemEventPeer.getPersistentObjectsFromSnapshot(ConnectionTypeOverride.class, snapshot);

        // Keys are connection type IDs. If one snapshot holds two overrides for the same
        // connection type, the later one in the list replaces the earlier one.
        HashMap<Integer, ConnectionTypeOverride> wasConnectionTypePortOverrideIDs = new HashMap<Integer, ConnectionTypeOverride>();
        HashMap<Integer, ConnectionTypeOverride> isConnectionTypePortOverrideIDs = new HashMap<Integer, ConnectionTypeOverride>();

        for (ConnectionTypeOverride connectionTypeOverride : wasConnectionTypeOverrides) {
            wasConnectionTypePortOverrideIDs.put(connectionTypeOverride.getConnectionTypeID(), connectionTypeOverride);
        }

        for (ConnectionTypeOverride connectionTypeOverride : isConnectionTypeOverrides) {
            isConnectionTypePortOverrideIDs.put(connectionTypeOverride.getConnectionTypeID(), connectionTypeOverride);
        }

        // A key found only in the current snapshot counts as created. A key found in both counts
        // as a possible update.
        for (Integer id : isConnectionTypePortOverrideIDs.keySet()) {
            if (!wasConnectionTypePortOverrideIDs.containsKey(id)) {
                // Connection type override was created
                ConnectionTypeOverride po = isConnectionTypePortOverrideIDs.get(id);
                ConnectionType ct = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, po.getConnectionTypeID(), date, session);
                if (ct != null) {
                    String summary = getSummaryFromConnectionTypeWithOverride(ct, po, date, session);
                    auditBuilder.append(resourceManager.format("all.audit.connectionTypeOverrideCreated", new Object[] { ct.getName(), summary }));
                } else {
                    // Only the created branch logs a missing history entry. The updated and
                    // removed branches skip it without a message.
                    log.warn("Unable to retrieve connection type from history for audit logs: id=" + po.getConnectionTypeID() + ", timestamp=" + date.getTime());
                }
            } else {
                // Connection type override was updated
                ConnectionTypeOverride waspo = wasConnectionTypePortOverrideIDs.get(id);
                ConnectionTypeOverride ispo = isConnectionTypePortOverrideIDs.get(id);
                ConnectionType wasct = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, waspo.getConnectionTypeID(), date, session);
                ConnectionType isct = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, ispo.getConnectionTypeID(), date, session);
                if (wasct != null) {
                    String summaryWas = getSummaryFromConnectionTypeWithOverride(wasct, waspo, lastDate, session);
                    String summaryIs = getSummaryFromConnectionTypeWithOverride(isct, ispo, date, session);
                    // An update is written only when the rendered summaries differ, so changes
                    // that do not show in the summary leave no audit line.
                    if (!summaryWas.equals(summaryIs)) {
                        auditBuilder.append(resourceManager.format("all.audit.connectionTypeOverrideUpdated", new Object[] { isct.getName(), summaryWas,
                                summaryIs }));
                    }
                }
            }
        }

        // A key found only in the earlier snapshot counts as removed. Only the name is written,
        // because no summary is built for a removed override.
        for (Integer id : wasConnectionTypePortOverrideIDs.keySet()) {
            if (!isConnectionTypePortOverrideIDs.containsKey(id)) {
                // Connection type override was removed
                ConnectionTypeOverride po = wasConnectionTypePortOverrideIDs.get(id);
                ConnectionType ct = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, po.getConnectionTypeID(), date, session);
                if (ct != null) {
                    auditBuilder.append(resourceManager.format("all.audit.connectionTypeOverrideRemoved", new Object[] { ct.getName() }));
                }
            }
        }
    }

    /**
     * Applies a single override to the given connection type and returns the summary text. The
     * connectionType object is changed in place, so callers pass a copy read from history, never a
     * live object.
     */
    private static String getSummaryFromConnectionTypeWithOverride(ConnectionType connectionType, ConnectionTypeOverride connectionTypeOverride, Date date, TNSession session)
            throws SQLException {
        // The chain holds only the override's own security profile. An override with no profile ID
        // gives an empty chain.
        LinkedList<Integer> tempChain = new LinkedList<Integer>();
        if (connectionTypeOverride.getSecurityProfileID() != null) {
            tempChain.add(connectionTypeOverride.getSecurityProfileID());
        }
        // indicateProfileOverrides is true, so the summary shows which values came from the
        // override.
        apply(connectionType, connectionTypeOverride, true, tempChain);
        connectionType.populateSummaryFieldsFromHistory(date, session);
        return connectionType.getSummarySummary();
    }

    /**
     * An ID of 0 means a new, unsaved override; any other ID is loaded from the database. The
     * parameter must be present, because equals is called on the value returned.
     */
    public static ConnectionTypeOverride createOrRetrieveConnectionTypeOverride(IParameters parameters, TNSession session) throws SQLException {
        Integer connectionTypeOverrideID = parameters.getParameterAsInteger("connectionTypeOverrideID");
        ConnectionTypeOverride returnConnectionTypeOverride = null;
        if (connectionTypeOverrideID.equals(new Integer(0))) {
            returnConnectionTypeOverride = new ConnectionTypeOverride();
        } else {
            returnConnectionTypeOverride = ConnectionTypeOverridePeer.retrieveByPK(connectionTypeOverrideID, session);
        }
        return returnConnectionTypeOverride;
    }

}
