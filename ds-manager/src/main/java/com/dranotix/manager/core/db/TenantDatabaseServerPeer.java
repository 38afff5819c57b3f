/*
 * Static data-access helpers for TenantDatabaseServer rows. Select, count, update and delete pass
 * the entity class or table name to PersistentPeer along with the caller's T0Session.
 * createOrRetrieveTenantDatabaseServer uses a request's ID parameter to choose between a fresh
 * object and a stored one.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the tenantdatabaseservers table (primary tenant database).
 */
public class TenantDatabaseServerPeer extends PersistentPeer
{
    public static TenantDatabaseServer retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        // A null key returns null without a query; otherwise a new empty TenantDatabaseServer is
        // handed to the base lookup and the result is cast back.
        return primaryKeyID == null ? null : (TenantDatabaseServer)PersistentPeer.retrieveByPK(new TenantDatabaseServer(), primaryKeyID, session);
    }

    public static List<TenantDatabaseServer> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(TenantDatabaseServer.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(TenantDatabaseServer.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        // Update and delete work on the table name with a Where clause, not on loaded objects.
        PersistentPeer.doUpdate(TenantDatabaseServer.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(TenantDatabaseServer.TABLE_NAME, where, session);
    }

    /**
     * A new server when the request's tenantDatabaseServerID is missing or 0, else the stored one.
     */
    public static TenantDatabaseServer createOrRetrieveTenantDatabaseServer(IParameters parameters, T0Session session)
        throws SQLException
    {
        Integer id = parameters.getParameterAsInteger("tenantDatabaseServerID");
        // An ID of 0 is treated like a missing one, so a form that posts 0 for a new server gets
        // an unsaved object; any other ID goes through retrieveByPK.
        if (id == null || id.intValue() == 0)
        {
            return new TenantDatabaseServer();
        }
        return retrieveByPK(id, session);
    }
}
