/*
 * Static query, count, insert, update and delete helpers for GoogleComputeInstanceTag rows. They
 * pass the work to PersistentPeer along with the tag class or the googlecomputeinstancetags table
 * name. Rows can be filtered by tag primary key, by compute instance ID, by project ID or by the
 * InstanceID column, mostly through IN conditions built from collections the caller passes in.
 * getTags reduces the rows of one instance to a set of distinct tag strings. Every call runs on
 * the caller's ITNSession and lets SQLException propagate.
 */
package com.pelsavio.ds.connector.provider.google.db;

import com.google.common.collect.Lists;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleComputeInstanceTagPeer extends PersistentPeer {
	
	protected static final Log log = LogFactory.getLog(GoogleComputeInstanceTagPeer.class);
	
	public static GoogleComputeInstanceTag retrieveByPK(Long primaryKeyID, ITNSession session) throws SQLException {
        return (GoogleComputeInstanceTag) retrieveByPK(new GoogleComputeInstanceTag(), primaryKeyID, session);
    }
	
	public static List<GoogleComputeInstanceTag> doSelect(Criteria criteria, ITNSession session) throws SQLException {
        return doSelect(GoogleComputeInstanceTag.class, criteria, session);
    }
	
	public static int doCount(Criteria criteria, ITNSession session) throws SQLException {
		return doCount(GoogleComputeInstanceTag.class, criteria, session);
	}
	
	public static void doUpdate(Values values, Where where, ITNSession session) throws SQLException {
		// Bulk update: sets the given column values on every tag row that matches the condition,
		// without loading any objects.
		doUpdate(GoogleComputeInstanceTag.TABLE_NAME, values, where, session);	
	}
	
	public static void doDelete(Where where, ITNSession session) throws SQLException {
		doDelete(GoogleComputeInstanceTag.TABLE_NAME, where, session);
	}
	
	public static void doUpdate(List<GoogleComputeInstanceTag> googleComputeInstanceTags, ITNSession session) throws SQLException {
		PersistentPeer.doUpdate(googleComputeInstanceTags, session);
	}
	
	public static void doBatchInsert(List<GoogleComputeInstanceTag> googleComputeInstanceTags, ITNSession session) throws SQLException {
		// Null or empty input returns at once. Otherwise rows go in as batches of at most 500; for
		// example, 750 tags give one batch of 500 and one of 250.
		if (CollectionUtils.isEmpty(googleComputeInstanceTags)) {
			return;
		}
		List<List<GoogleComputeInstanceTag>> pagedList = Lists.partition(googleComputeInstanceTags, 500);
		for (List<GoogleComputeInstanceTag> page : pagedList) {
			PersistentPeer.doBatchInsert(page, session);
		}
	}
	
	public static List<GoogleComputeInstanceTag> listByGoogleComputeInstanceID (Long googleComputeInstanceID, ITNSession session) throws SQLException {
		// Throws IllegalArgumentException for a null ID rather than running the query.
		if (googleComputeInstanceID == null) {
			throw new IllegalArgumentException("googleComputeInstanceID should not be empty.");
		}
    	return doSelect(new Criteria().where(GoogleComputeInstanceTag.GOOGLECOMPUTEINSTANCEID_COLUMN, googleComputeInstanceID), session);
	}
	
	public static void doDeleteByGoogleComputeInstanceTagIDs(Collection<Long> computeInstanceTagIDs, ITNSession session) throws SQLException {
		doDelete(new Where(GoogleComputeInstanceTag.GOOGLECOMPUTEINSTANCETAGID_COLUMN, Where.Operator.IN, computeInstanceTagIDs), session);
	}
	
	public static Set<String> getTags(Long googleComputeInstanceID, ITNSession session) throws SQLException {
		Set<String> gcptags = new HashSet<String>();
		if (googleComputeInstanceID == null) {
			throw new IllegalArgumentException("googleComputeInstanceID should not be empty.");
		}
    	// Runs the same query as listByGoogleComputeInstanceID and keeps only the tag strings.
    	// Duplicates collapse in the HashSet, so two rows with the same tag yield one entry, and
    	// row order is not kept.
    	List<GoogleComputeInstanceTag> tags = doSelect(new Criteria().where(GoogleComputeInstanceTag.GOOGLECOMPUTEINSTANCEID_COLUMN, googleComputeInstanceID), session);
		for (GoogleComputeInstanceTag tag : tags) {
			gcptags.add(tag.getTag());
		}
		return gcptags;
	}
	
	public static int doCountByGoogleProjectIDs(Collection<Integer> googleProjectIDs, ITNSession session)
            throws SQLException {
        // Returns 0 without a query for a null or empty collection.
        if (CollectionUtils.isNotEmpty(googleProjectIDs)) {
            return doCount(new Criteria().where(GoogleComputeInstanceTag.GOOGLEPROJECTID_COLUMN, Where.Operator.IN,
                    googleProjectIDs.toArray(new Integer[0])), session);
        }
        return 0;
    }

    public static void doDeleteByGoogleProjectIDs(Collection<Integer> googleProjectIDs, ITNSession session)
            throws SQLException {
        // Does nothing when the collection is null or empty.
        if (CollectionUtils.isNotEmpty(googleProjectIDs)) {
            doDelete(new Where(GoogleComputeInstanceTag.GOOGLEPROJECTID_COLUMN, Where.Operator.IN, googleProjectIDs),
                    session);
        }
    }
    
    public static int doCountByGoogleComputeInstanceIDs(Collection<Long> googleComputeInstanceIDs, ITNSession session)
            throws SQLException {
        // Copies the IDs into a Long array for the IN criteria. A null or empty collection returns
        // 0 without a query.
        if (CollectionUtils.isNotEmpty(googleComputeInstanceIDs)) {
            return doCount(new Criteria().where(GoogleComputeInstanceTag.GOOGLECOMPUTEINSTANCEID_COLUMN, Where.Operator.IN,
                    googleComputeInstanceIDs.toArray(new Long[0])), session);
        }
        return 0;
    }

    public static void doDeleteByGoogleComputeInstanceIDs(Collection<Long> googleComputeInstanceIDs, ITNSession session)
            throws SQLException {
        // Skips the delete entirely when the collection is null or empty.
        if (CollectionUtils.isNotEmpty(googleComputeInstanceIDs)) {
            doDelete(new Where(GoogleComputeInstanceTag.GOOGLECOMPUTEINSTANCEID_COLUMN, Where.Operator.IN, googleComputeInstanceIDs),
                    session);
        }
    }
	
	public static List<GoogleComputeInstanceTag> listTags(ITNSession session) throws SQLException {
        // An empty Criteria carries no condition, so every tag row in the table is returned.
        return doSelect(new Criteria(), session);
    }
	
	public static List<GoogleComputeInstanceTag> listByInstanceIDs(Collection<Long> instanceIDs, ITNSession session) throws SQLException {
        // Filters on the InstanceID column, not on GoogleComputeInstanceID. The collection goes
        // straight to toArray, so it must not be null.
        return doSelect(new Criteria().where(GoogleComputeInstanceTag.INSTANCEID_COLUMN, Where.Operator.IN,
                instanceIDs.toArray(new Long[0])), session);
    }
	
	public static List<GoogleComputeInstanceTag> listByGoogleProjectID(Integer googleProjectID, ITNSession session)
            throws SQLException {
        // Requires a non-null project ID and returns that project's tag rows.
        if (googleProjectID == null) {
            throw new IllegalArgumentException("googleProjectID should not be empty.");
        }
        return doSelect(new Criteria().where(GoogleComputeInstanceTag.GOOGLEPROJECTID_COLUMN, googleProjectID),
                session);
    }
	
	public static List<GoogleComputeInstanceTag> listByGoogleProjectIDs(Collection<Integer> googleProjectIDs,
            ITNSession session) throws SQLException {
        // Only null is rejected here; an empty collection still reaches the IN criteria as an
        // empty array.
        if (googleProjectIDs == null) {
            throw new IllegalArgumentException("googleProjectIDs should not be null.");
        }
        return doSelect(new Criteria().where(GoogleComputeInstanceTag.GOOGLEPROJECTID_COLUMN, Where.Operator.IN,
        		googleProjectIDs.toArray(new Integer[0])), session);
    }
}
