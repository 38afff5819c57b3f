/*
 * Fetches LightIntegrityRule view objects matching a criteria through the session, giving callers
 * a typed list.
 */
package com.pelsavio.ds.integrity.db.view;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class LightIntegrityRulePeer extends PersistentPeer
{
    public static List<LightIntegrityRule> doSelect(Criteria criteria, TNSession session) throws SQLException
    {
        // Delegates to the inherited class-based doSelect, which rows are mapped into.
        return doSelect(LightIntegrityRule.class, criteria, session);
    }
}
