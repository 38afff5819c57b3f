/*
 * Selects or deletes the amazonregions rows that belong to one AWS account. Both methods filter on
 * the AmazonAccountID column and run on the session the caller passes in.
 */
package com.pelsavio.manager.core.cloud.amazon.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;
import java.util.List;

public class AmazonRegionPeer extends PersistentPeer {

    public static List<AmazonRegion> doSelectForAccount(Integer amazonAccountID, ITNSession session) throws SQLException {
        return PersistentPeer.doSelect(AmazonRegion.class, new Criteria(new Where(AmazonRegion.AMAZONACCOUNTID, amazonAccountID)), session);
    }

    public static void doDeleteForAccount(Integer amazonAccountID, ITNSession session) throws SQLException {
        // Deletes by table name and where clause, so every row for that account matches; for an
        // account with no regions, nothing matches.
        PersistentPeer.doDelete(AmazonRegion.TABLE_NAME, new Where(AmazonRegion.AMAZONACCOUNTID, amazonAccountID), session);
    }
}
