/*
 * Static entry points that bind the generic PersistentPeer operations to
 * SSLHostConfigurationHostInterface: lookup by primary key, select and count by Criteria, and
 * update and delete by Where. Reads pass the class or a fresh instance, so PersistentPeer works
 * from that class's schema. Writes pass only TABLE_NAME, so column names in the Values and Where
 * arguments must match the column constants of SSLHostConfigurationHostInterface.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class SSLHostConfigurationHostInterfacePeer extends PersistentPeer {

    public static SSLHostConfigurationHostInterface retrieveByPK(Integer primaryKeyID, TNSession session)
            throws SQLException {
        // A new empty instance is handed over for PersistentPeer to fill; the cast relies on it
        // coming back as that same type.
        return ((SSLHostConfigurationHostInterface) PersistentPeer.retrieveByPK(
                new SSLHostConfigurationHostInterface(), primaryKeyID, session));
    }

    public static List<SSLHostConfigurationHostInterface> doSelect(Criteria criteria, TNSession session)
            throws SQLException {
        return (PersistentPeer.doSelect(SSLHostConfigurationHostInterface.class, criteria, session));
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return (PersistentPeer.doCount(SSLHostConfigurationHostInterface.class, criteria, session));
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(SSLHostConfigurationHostInterface.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(SSLHostConfigurationHostInterface.TABLE_NAME, where, session);
    }
}
