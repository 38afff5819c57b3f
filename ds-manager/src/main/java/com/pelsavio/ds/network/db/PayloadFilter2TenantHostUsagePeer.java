/*
 * Data access for payload filter tenant host usage rows, all of it on a T0Session. The static
 * methods pass the class or its table name to PersistentPeer, and retrieveByPK is built on
 * doSelect.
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

public class PayloadFilter2TenantHostUsagePeer extends PersistentPeer
{

    public PayloadFilter2TenantHostUsagePeer()
    {
    	super();
    }

    /**
     * Unlike the other methods this one needs an instance. It selects rows whose ID equals the key
     * as a BIGINT and returns the first row, or null when none match.
     */
    public PayloadFilter2TenantHostUsage retrieveByPK(Long primaryKeyID, T0Session session)
        throws SQLException 
    {
        Criteria criteria = new Criteria().where(PayloadFilter2TenantHostUsage.PAYLOADFILTER2TENANTHOSTUSAGEID, Where.EQUAL,
                Types.BIGINT, primaryKeyID);
        List<PayloadFilter2TenantHostUsage> list = doSelect(criteria, session);
        if (list.isEmpty())
        {
            return null;
        }
        else
        {
            return list.get(0);
        }
    }

    public static List<PayloadFilter2TenantHostUsage> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(PayloadFilter2TenantHostUsage.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
            throws SQLException
	{
    	return PersistentPeer.doCount(PayloadFilter2TenantHostUsage.class, criteria, session);
	}
    
    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doUpdate(PayloadFilter2TenantHostUsage.TABLE_NAME, values, where, session);
    }
    
    public static void doDelete(Where where, T0Session session)
    	throws SQLException
    {
    	PersistentPeer.doDelete(PayloadFilter2TenantHostUsage.TABLE_NAME, where, session);
    }
}
