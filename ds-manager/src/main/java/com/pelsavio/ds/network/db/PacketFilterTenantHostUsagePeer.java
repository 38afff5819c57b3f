/*
 * Static query helpers for the packet filter tenant host usage table. Every method takes a
 * T0Session rather than a tenant session. Lookups by key go through doSelect with an explicit
 * BIGINT criterion, and updates and deletes use the table name declared on the row class.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

public class PacketFilterTenantHostUsagePeer extends PersistentPeer {

    /**
     * Builds an equality criterion on the id column typed as BIGINT and runs doSelect. It returns
     * null when no row matches, otherwise the first row of the result.
     */
    public static PacketFilterTenantHostUsage retrieveByPK(Long primaryKeyID, T0Session session) throws SQLException {
        Criteria criteria = (new Criteria()).where(PacketFilterTenantHostUsage.PACKETFILTERTENANTHOSTUSAGEID, Where.EQUAL, Types.BIGINT, primaryKeyID);
        List<PacketFilterTenantHostUsage> l = doSelect(criteria, session);
        if (l.isEmpty()) {
            return null;
        }
        return l.get(0);
    }    

    public static List<PacketFilterTenantHostUsage> doSelect(Criteria criteria, T0Session session) throws SQLException {
        return doSelect(PacketFilterTenantHostUsage.class, criteria, session);
    }
    
    public static int doCount(Criteria criteria, T0Session session) throws SQLException {
        return doCount(PacketFilterTenantHostUsage.class, criteria, session);
    }
    
    public static void doUpdate(Values values, Where where, T0Session session) throws SQLException {
        doUpdate(PacketFilterTenantHostUsage.TABLE_NAME, values, where, session);
    }
    
    public static void doDelete(Where where, T0Session session) throws SQLException {
        doDelete(PacketFilterTenantHostUsage.TABLE_NAME, where, session);
    }

}
