/*
 * Typed entry points for TenantProperty rows. Each method passes the TenantProperty class or its
 * table name to the generic PersistentPeer method, together with the caller's session.
 */
package com.pelsavio.manager.core.tenants;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;
import java.util.List;

public class TenantPropertyPeer extends PersistentPeer {

    public static List<TenantProperty> doSelect(Criteria criteria, IT0Session t0Session) throws SQLException {
        return PersistentPeer.doSelect(TenantProperty.class, criteria, t0Session);
    }

    public static void doInsert(TenantProperty tenantProperty, IT0Session t0Session) throws SQLException {
        PersistentPeer.doInsert(tenantProperty, t0Session);
    }

    public static void doUpdate(TenantProperty tenantProperty, IT0Session t0Session) throws SQLException {
        PersistentPeer.doUpdate(tenantProperty, t0Session);
    }

    /**
     * Deletes by condition on the table name alone, without loading rows. TenantService supplies
     * the tenant-and-name condition.
     */
    public static void doDelete(Where where, IT0Session t0Session) throws SQLException {
        PersistentPeer.doDelete(TenantProperty.TABLE_NAME, where, t0Session);
    }
}
