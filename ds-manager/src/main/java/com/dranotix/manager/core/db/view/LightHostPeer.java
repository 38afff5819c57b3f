/*
 * Reads computers' light rows through the generic peer select, either without hidden computers or
 * with them; the primary-key lookup goes through the variant that includes hidden ones.
 */
package com.dranotix.manager.core.db.view;

import com.dranotix.manager.core.db.Host;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the computers' light rows.
 */
public class LightHostPeer extends PersistentPeer
{
    /**
     * The computers, hidden ones (the in-guest agents of protected virtual machines) left out.
     */
    public static List<LightHost> doSelectNoHidden(Criteria criteria, TNSession session)
        throws SQLException
    {
        // A null criteria is replaced by a new one, so the hidden filter always has a query to
        // join.
        Criteria query = criteria == null ? new Criteria() : criteria;
        query.and(new Where(Host.TABLE_NAME, Host.HIDDEN, Where.EQUAL, Types.BOOLEAN, Boolean.FALSE));
        return PersistentPeer.doSelect(LightHost.class, query, session);
    }

    /**
     * The computers, hidden ones included.
     */
    public static List<LightHost> doSelectWithHidden(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(LightHost.class, criteria == null ? new Criteria() : criteria, session);
    }

    public static LightHost retrieveByPK(Integer hostID, TNSession session)
        throws SQLException
    {
        if (hostID == null)
        {
            return null;
        }
        // Uses the variant with hidden computers, so a hidden computer is still found by its ID; a
        // null ID returns null without a query, and no matching row also gives null.
        List<LightHost> found = doSelectWithHidden(new Criteria(new Where(Host.HOSTID, hostID)), session);
        return found.isEmpty() ? null : found.get(0);
    }
}
