/*
 * Static data-access helpers for ContainerControlTenantHostUsage rows, each handing off to the
 * generic PersistentPeer. Select and count pass the entity class, while update and delete pass the
 * table name as a string. The Where overloads turn their argument into a Criteria with
 * where.criteria() and forward to the Criteria overloads, so each operation has one real call
 * path. retrieveByPK builds an equality condition on the ID column and reuses doSelect. Every call
 * needs a T0Session from the caller.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

public class ContainerControlTenantHostUsagePeer extends PersistentPeer {

    public static ContainerControlTenantHostUsage retrieveByPK(
            Long containerControlTenantHostUsageID, T0Session session)
            throws SQLException {
        List<ContainerControlTenantHostUsage> containerControlTenantHostUsages = doSelect(
                ContainerControlTenantHostUsage.CONTAINERCONTROLTENANTHOSTUSAGEID
                        .eq(containerControlTenantHostUsageID), session);
        // Returns null when no row matches; if several rows matched, only the first in result
        // order is returned.
        return containerControlTenantHostUsages.isEmpty() ? null
                : containerControlTenantHostUsages.get(0);
    }

    public static List<ContainerControlTenantHostUsage> doSelect(Where where,
            T0Session session) throws SQLException {
        return doSelect(where.criteria(), session);
    }

    public static List<ContainerControlTenantHostUsage> doSelect(
            Criteria criteria, T0Session session) throws SQLException {
        return PersistentPeer.doSelect(ContainerControlTenantHostUsage.class,
                criteria, session);
    }

    public static int doCount(Where where, T0Session session)
            throws SQLException {
        return doCount(where.criteria(), session);
    }

    public static int doCount(Criteria criteria, T0Session session)
            throws SQLException {
        return PersistentPeer.doCount(ContainerControlTenantHostUsage.class,
                criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
            throws SQLException {
        // Update and delete name the table with the literal "containercontroltenanthostusages"
        // instead of the entity class, so renaming the table means changing both strings.
        PersistentPeer
                .doUpdate("containercontroltenanthostusages", values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
            throws SQLException {
        PersistentPeer.doDelete("containercontroltenanthostusages", where, session);
    }
}
