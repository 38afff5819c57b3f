/*
 * Static query helpers over knowngoodhashs; each takes a TNSession and delegates to
 * PersistentPeer. doPurge adds a bulk delete of every hash that belongs to one AutoTagID.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class KnownGoodHashPeer extends PersistentPeer {
    /**
     * Passes a new KnownGoodHash instance as the type template and casts the returned object back
     * to KnownGoodHash.
     */
    public static KnownGoodHash retrieveByPK(Integer pk,TNSession session) throws SQLException{
        return (KnownGoodHash)PersistentPeer.retrieveByPK(new KnownGoodHash(), pk, session);
    }

    public static List<KnownGoodHash> doSelect(Criteria c,TNSession session) throws SQLException{
        return PersistentPeer.doSelect(KnownGoodHash.class, c, session);
    }

    public static int doCount(Criteria c,TNSession session) throws SQLException{
        return PersistentPeer.doCount(KnownGoodHash.class, c, session);
    }

    public static void doUpdate(Values value, Where w,TNSession session) throws SQLException{
        PersistentPeer.doUpdate(KnownGoodHash.TABLE_NAME, value, w, session);
    }

    public static void doDelete(Where w,TNSession session) throws SQLException{
        PersistentPeer.doDelete(KnownGoodHash.TABLE_NAME, w, session);
    }
    
    /**
     * Deletes every row whose AutoTagID equals autoTagRuleID in a single call, with no row limit.
     * The Where is built from the column name and the value alone.
     */
    public static void doPurge(Integer autoTagRuleID,TNSession session) throws SQLException{
        Where whereAutoTagRuleID = new Where(KnownGoodHash.AUTOTAGID,autoTagRuleID);
        KnownGoodHashPeer.doDelete(whereAutoTagRuleID, session);
    }
}
