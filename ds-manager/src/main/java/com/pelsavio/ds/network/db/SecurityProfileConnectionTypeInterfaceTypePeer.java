/*
 * Static entry points that bind the generic PersistentPeer operations to
 * SecurityProfileConnectionTypeInterfaceType: primary key lookup, select and count by Criteria,
 * update and delete by Where, and XML export. Reads and export pass the class or a fresh instance,
 * so PersistentPeer works from its schema. Update and delete pass only TABLE_NAME, so the column
 * names in their arguments must match that class's constants.
 */
package com.pelsavio.ds.network.db;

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

/**
 * Provides access methods for securityprofileconnectiontypeinterfacetypes table.
 */
public class SecurityProfileConnectionTypeInterfaceTypePeer extends PersistentPeer {

    public static SecurityProfileConnectionTypeInterfaceType retrieveByPK(Integer primaryKeyID, TNSession session)
            throws SQLException {
        return ((SecurityProfileConnectionTypeInterfaceType) PersistentPeer.retrieveByPK(new SecurityProfileConnectionTypeInterfaceType(), primaryKeyID,
                session));
    }

    public static List<SecurityProfileConnectionTypeInterfaceType> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return (PersistentPeer.doSelect(SecurityProfileConnectionTypeInterfaceType.class, criteria, session));
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return (PersistentPeer.doCount(SecurityProfileConnectionTypeInterfaceType.class, criteria, session));
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(SecurityProfileConnectionTypeInterfaceType.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(SecurityProfileConnectionTypeInterfaceType.TABLE_NAME, where, session);
    }

    /**
     * Delegates serialization to PersistentPeer with the class so it can use the schema. It takes
     * an ITNSession, unlike the query methods, which take TNSession.
     */
    public static void toXML(Collection<SecurityProfileConnectionTypeInterfaceType> items,
            XMLWriter writer, ITNSession session) throws Exception {

        PersistentPeer.toXML(SecurityProfileConnectionTypeInterfaceType.class, items, writer, session);
    }

}
