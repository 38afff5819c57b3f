/*
 * Selects policies' light rows by criteria through the generic peer select.
 */
package com.dranotix.manager.core.db.view;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the policies' light rows.
 */
public class LightSecurityProfilePeer extends PersistentPeer
{
    public static List<LightSecurityProfile> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        // A null criteria is replaced by a new, empty one before the select.
        return PersistentPeer.doSelect(LightSecurityProfile.class, criteria == null ? new Criteria() : criteria, session);
    }
}
