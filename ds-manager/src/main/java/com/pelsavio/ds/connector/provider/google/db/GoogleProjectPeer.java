/*
 * Static data-access helpers for GoogleProject rows, each forwarding to PersistentPeer with
 * GoogleProject's class, table name or a fresh instance. Batch inserts are split into pages of 500
 * rows, and each page becomes a separate PersistentPeer call. The delete helpers do nothing on
 * null or empty input. The two list helpers instead throw IllegalArgumentException on such input.
 * Every method takes the caller's ITNSession and passes it through unchanged.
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

public class GoogleProjectPeer extends PersistentPeer {
    public static GoogleProject retrieveByPK(Integer primaryKeyID, ITNSession session) throws SQLException {
        // A new, empty GoogleProject is passed as the object to load into. The result is cast back
        // to GoogleProject.
        return (GoogleProject) PersistentPeer.retrieveByPK(new GoogleProject(), primaryKeyID, session);
    }

    public static void doInsert(GoogleProject googleProject, ITNSession session) throws SQLException {
        PersistentPeer.doInsert(googleProject, session);
    }

    public static void doBatchInsert(List<GoogleProject> googleProjects, ITNSession session) throws SQLException {
        // A null or empty list returns without any database call.
        if(CollectionUtils.isEmpty(googleProjects)){
            return;
        }

        // Lists.partition yields consecutive sublists of at most 500. For example, 1,234 projects
        // become pages of 500, 500 and 234, giving three batch calls.
        List<List<GoogleProject>> pagedList = Lists.partition(googleProjects, 500);
        for(List<GoogleProject> page : pagedList)
            PersistentPeer.doBatchInsert(page, session);
    }

    public static List<GoogleProject> doSelect(Criteria criteria, ITNSession session) throws SQLException {
        return PersistentPeer.doSelect(GoogleProject.class, criteria, session);
    }

    public static int doCount(Criteria criteria, ITNSession session) throws SQLException {
        return PersistentPeer.doCount(GoogleProject.class, criteria, session);
    }

    public static void doUpdate(GoogleProject googleProject, ITNSession session) throws SQLException {
        PersistentPeer.doUpdate(googleProject, session);
    }

    public static void doUpdate(List<GoogleProject> googleProjects, ITNSession session) throws SQLException {
        PersistentPeer.doUpdate(googleProjects, session);
    }

    public static void doDelete(Where where, ITNSession session) throws SQLException {
        // Deletes by table name plus condition, so every row matching the Where is removed.
        PersistentPeer.doDelete(GoogleProject.TABLE_NAME, where, session);
    }

    public static void doDeleteByGoogleProjectID(Integer googleProjectID, ITNSession session) throws SQLException {
        // A null ID is silently ignored rather than building a condition on null.
        if (googleProjectID != null) {
            doDelete(new Where(GoogleProject.GOOGLEPROJECTID_COLUMN, googleProjectID), session);
        }
    }

    public static void doDeleteByGoogleProjectIDs(Collection<Integer> googleProjectIDs, ITNSession session) throws SQLException {
        // An empty or null collection is skipped, so no IN clause with zero values is built.
        if (CollectionUtils.isNotEmpty(googleProjectIDs)) {
            doDelete((new Where(GoogleProject.GOOGLEPROJECTID_COLUMN, Where.Operator.IN, googleProjectIDs)), session);
        }
    }


    public static List<GoogleProject> listByProjectIDs(Collection<String> projectIDs, ITNSession session) throws SQLException {
        // Empty collections throw too, not only null ones.
        if (CollectionUtils.isEmpty(projectIDs)) {
            throw new IllegalArgumentException("projectIDs should not be null");
        }
        // The collection is copied into a String array before it is passed as the IN operand.
        return doSelect(new Criteria().where(GoogleProject.PROJECTID_COLUMN, Where.Operator.IN, projectIDs.toArray(new String[]{})), session);
    }

    public static List<GoogleProject> listByGoogleConnectorID(Integer googleConnectorID, ITNSession session) throws SQLException {
        // A null connector ID throws instead of running an EQUAL match against null.
        if (googleConnectorID == null) {
            throw new IllegalArgumentException("googleConnectorID should not be null");
        }
        return doSelect(new Criteria().where(GoogleProject.GOOGLECONNECTORID_COLUMN, Where.Operator.EQUAL, googleConnectorID), session);
    }


}
