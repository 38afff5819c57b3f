/*
 * Static data-access helpers for GoogleComputeInstance rows. Each method passes the work to
 * PersistentPeer along with the entity class, a fresh prototype instance or the
 * googlecomputeinstances table name. Every method runs on the caller's ITNSession and lets
 * SQLException propagate, so the caller decides how far a transaction reaches. Helpers that take
 * several IDs build an IN condition on the GoogleProjectID or GoogleComputeInstanceID column. The
 * project-ID count and delete helpers treat a null or empty collection as a zero count or a no-op,
 * while both list methods reject a missing argument with IllegalArgumentException.
 */
package com.pelsavio.ds.connector.provider.google.db;

import com.google.common.collect.Lists;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class GoogleComputeInstancePeer extends PersistentPeer {

    /**
     * Passes a new, empty GoogleComputeInstance as the template that the inherited lookup fills,
     * then casts the result back to the concrete type.
     */
    public static GoogleComputeInstance retrieveByPK(Long primaryKeyID, ITNSession session) throws SQLException {
        return (GoogleComputeInstance) retrieveByPK(new GoogleComputeInstance(), primaryKeyID, session);
    }

    public static void doInsert(GoogleComputeInstance googleComputeInstance, ITNSession session) throws SQLException {
        PersistentPeer.doInsert(googleComputeInstance, session);
    }

    public static void doBatchInsert(List<GoogleComputeInstance> googleComputeInstances, ITNSession session)
            throws SQLException {
        // A null or empty list returns before any database call is made.
        if (CollectionUtils.isEmpty(googleComputeInstances)) {
            return;
        }
        // Inserts in chunks of at most 500 rows, each sent as its own batch: 1,201 instances give
        // pages of 500, 500 and 201. The pages are consecutive views of the input list, so the
        // list must not be changed while this loop runs.
        List<List<GoogleComputeInstance>> pagedList = Lists.partition(googleComputeInstances, 500);
        for (List<GoogleComputeInstance> page : pagedList) {
            PersistentPeer.doBatchInsert(page, session);
        }
    }

    public static List<GoogleComputeInstance> doSelect(Criteria criteria, ITNSession session) throws SQLException {
        return doSelect(GoogleComputeInstance.class, criteria, session);
    }

    public static int doCount(Criteria criteria, ITNSession session) throws SQLException {
        return doCount(GoogleComputeInstance.class, criteria, session);
    }

    public static int doCountByGoogleProjectIDs(Collection<Integer> googleProjectIDs, ITNSession session)
            throws SQLException {
        // Returns 0 without a query when the collection is null or empty. Otherwise the IDs are
        // copied into an Integer array for the IN criteria.
        if (CollectionUtils.isNotEmpty(googleProjectIDs)) {
            return doCount(new Criteria().where(GoogleComputeInstance.GOOGLEPROJECTID_COLUMN, Where.Operator.IN,
                    googleProjectIDs.toArray(new Integer[0])), session);
        }
        return 0;
    }

    public static void doUpdate(GoogleComputeInstance googleComputeInstance, ITNSession session) throws SQLException {
        PersistentPeer.doUpdate(googleComputeInstance, session);
    }

    public static void doUpdate(List<GoogleComputeInstance> googleComputeInstances, ITNSession session)
            throws SQLException {
        PersistentPeer.doUpdate(googleComputeInstances, session);
    }

    public static void doDelete(Where where, ITNSession session) throws SQLException {
        // Deletes every row of googlecomputeinstances that matches the given condition, however
        // broad it is.
        doDelete("googlecomputeinstances", where, session);
    }

    public static void doDeleteByGoogleProjectID(Integer googleProjectID, ITNSession session) throws SQLException {
        // A null project ID deletes nothing and raises no error.
        if (googleProjectID != null) {
            doDelete("googlecomputeinstances",
                    new Where("GoogleProjectID", googleProjectID), session);
        }
    }

    public static void doDeleteByGoogleProjectIDs(Collection<Integer> googleProjectIDs, ITNSession session)
            throws SQLException {
        if (CollectionUtils.isNotEmpty(googleProjectIDs)) {
            doDelete(new Where(GoogleComputeInstance.GOOGLEPROJECTID_COLUMN, Where.Operator.IN, googleProjectIDs),
                    session);
        }
    }

    public static void doDeleteByGoogleComputeInstanceID(Long googleComputeInstanceID, ITNSession session)
            throws SQLException {
        // A null ID is ignored, so no delete statement runs.
        if (googleComputeInstanceID != null) {
            doDelete(new Where(GoogleComputeInstance.GOOGLECOMPUTEINSTANCEID_COLUMN, googleComputeInstanceID), session);
        }
    }

    public static void doDeleteByGoogleComputeInstanceIDs(Collection<Long> computeInstanceIDs, ITNSession session)
            throws SQLException {
        doDelete(new Where(GoogleComputeInstance.GOOGLECOMPUTEINSTANCEID_COLUMN, Where.Operator.IN, computeInstanceIDs),
                session);
    }

    public static List<GoogleComputeInstance> listByGoogleProjectID(Integer googleProjectID, ITNSession session)
            throws SQLException {
        // Throws IllegalArgumentException for a null ID. Otherwise it returns every instance row
        // of that single project.
        if (googleProjectID == null) {
            throw new IllegalArgumentException("googleProjectID should not be empty.");
        }
        return doSelect(new Criteria().where(GoogleComputeInstance.GOOGLEPROJECTID_COLUMN, googleProjectID), session);
    }

    public static List<GoogleComputeInstance> listByGoogleProjectIDs(Collection<Integer> googleProjectIDs,
                                                                     ITNSession session) throws SQLException {
        // Unlike doCountByGoogleProjectIDs, which returns 0 for an empty collection, this method
        // throws IllegalArgumentException for a null or empty one.
        if (CollectionUtils.isEmpty(googleProjectIDs)) {
            throw new IllegalArgumentException("googleProjectIDs should not be empty.");
        }
        return doSelect(new Criteria().where(GoogleComputeInstance.GOOGLEPROJECTID_COLUMN, Where.Operator.IN,
                googleProjectIDs.toArray(new Integer[0])), session);
    }
}
