/*
 * Typed static entry points for appliance node rows, each delegating to the generic PersistentPeer
 * method. The generic layer learns the table from one of three things: a blank ApplianceNode
 * prototype for key lookup, the class for select and count, or the table name for bulk update.
 */
package com.pelsavio.ds.awsmarketplace.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;
import java.util.List;

public class ApplianceNodePeer extends PersistentPeer {

    public static ApplianceNode retrieveByPK(Integer primaryKeyID, IT0Session session) throws SQLException {
        // The cast holds because the prototype handed to the generic lookup is an ApplianceNode.
        return (ApplianceNode) PersistentPeer.retrieveByPK(new ApplianceNode(), primaryKeyID, session);
    }

    public static List<ApplianceNode> doSelect(Criteria criteria, IT0Session session) throws SQLException {
        return PersistentPeer.doSelect(ApplianceNode.class, criteria, session);
    }

    public static int doCount(Criteria criteria, IT0Session session) throws SQLException {
        return PersistentPeer.doCount(ApplianceNode.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, IT0Session session) throws SQLException {
        PersistentPeer.doUpdate(ApplianceNode.TABLE_NAME, values, where, session);
    }
}
