/*
 * Static select and batch insert for certifiedfingerprints, both on a primary-database T0Session
 * and passed to PersistentPeer.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the certifiedfingerprints table.
 */
public class CertifiedFingerprintPeer extends PersistentPeer
{
    public static List<CertifiedFingerprint> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(CertifiedFingerprint.class, criteria, session);
    }

    public static void doBatchInsert(List<CertifiedFingerprint> list, T0Session session)
        throws SQLException
    {
        // The whole list goes in through one call. A FileID that is already stored conflicts with
        // the column's unique key.
        PersistentPeer.doBatchInsert(list, session);
    }
}
