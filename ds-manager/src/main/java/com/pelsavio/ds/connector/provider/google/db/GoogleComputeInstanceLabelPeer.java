/*
 * Provides static select, count, insert, update and delete helpers for label rows, each delegating
 * to the matching PersistentPeer call with the label class or table name and the caller's session.
 * Filtered helpers build a Criteria for selects and counts, or a Where for deletes, on one column:
 * the label ID, the instance row ID, the InstanceID or the project ID. The project-set and
 * instance-set counts and deletes skip the database when given a null or empty collection,
 * returning 0 or doing nothing.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleComputeInstanceLabelPeer extends PersistentPeer {
	protected static final Log log = LogFactory.getLog(GoogleComputeInstanceLabelPeer.class);
	
	/**
	 * A new, empty label object is passed to PersistentPeer as the type to fill, and the result is
	 * cast back to the label class.
	 */
	public static GoogleComputeInstanceLabel retrieveByPK(Long primaryKeyID, ITNSession session) 
			throws SQLException {
		return (GoogleComputeInstanceLabel) PersistentPeer.retrieveByPK(
				new GoogleComputeInstanceLabel(), primaryKeyID, session);
	}

	/**
	 * Every filtered list and count method below goes through these two, which pass the label
	 * class so that rows map to GoogleComputeInstanceLabel.
	 */
	public static List<GoogleComputeInstanceLabel> doSelect(Criteria criteria, ITNSession session)
			throws SQLException {
		return PersistentPeer.doSelect(GoogleComputeInstanceLabel.class, criteria, session);
	}

	public static int doCount(Criteria criteria, ITNSession session) 
			throws SQLException {
		return PersistentPeer.doCount(GoogleComputeInstanceLabel.class, criteria, session);
	}

	/**
	 * Applies one set of column values to every row the Where matches, by table name, without
	 * loading label objects.
	 */
	public static void doUpdate(Values values, Where where, ITNSession session)
			throws SQLException {
		PersistentPeer.doUpdate(GoogleComputeInstanceLabel.TABLE_NAME, values, where, session);
	}

	/**
	 * Writes each given label object back through PersistentPeer, unlike the Values overload,
	 * which updates rows by condition.
	 */
	public static void doUpdate(List<GoogleComputeInstanceLabel> googleComputeInstanceLabels, ITNSession session) 
			throws SQLException {
		PersistentPeer.doUpdate(googleComputeInstanceLabels, session);
	}

	public static void doDelete(Where where, ITNSession session) 
			throws SQLException {
		PersistentPeer.doDelete(GoogleComputeInstanceLabel.TABLE_NAME, where, session);
	}

	public static void doBatchInsert(List<GoogleComputeInstanceLabel> googleComputeInstanceLabels, ITNSession session)
			throws SQLException {
		// A null or empty list returns here, before any call reaches PersistentPeer.
		if (CollectionUtils.isEmpty(googleComputeInstanceLabels))
			return;
		// Lists.partition splits the list into consecutive pages of at most 500. For example,
		// 1,234 labels become pages of 500, 500 and 234, each sent as its own batch insert; if one
		// page throws, the earlier pages have already been passed on.
		List<List<GoogleComputeInstanceLabel>> pagedList = Lists.partition(googleComputeInstanceLabels, 500);
		for (List<GoogleComputeInstanceLabel> page : pagedList) {
			PersistentPeer.doBatchInsert(page, session);
		}
	}

	/**
	 * Retrieve a list of GoogleComputeInstanceLabel by GoogleComputeInstanceID
	 * 
	 * 
	 * @param googleComputeInstanceID
	 *            not null
	 * 
	 * @return List<GoogleComputeInstanceLabel>
	 */
	public static List<GoogleComputeInstanceLabel> listByGoogleComputeInstanceID(
			Long googleComputeInstanceID, ITNSession session) throws SQLException {
		// A null ID is rejected with IllegalArgumentException before any query runs.
		if (googleComputeInstanceID == null)
			throw new IllegalArgumentException("googleComputeInstanceID should not be empty.");
		return doSelect(
				new Criteria().where(GoogleComputeInstanceLabel.GOOGLECOMPUTEINSTANCEID_COLUMN, googleComputeInstanceID),
				session);
	}
	
	public static void doDeleteByGoogleComputeInstanceLabelIDs(
			Collection<Long> computeInstanceLabelIDs,
			ITNSession session) throws SQLException {
		// The collection goes to the IN condition as given, with no null or empty check here,
		// unlike the project and instance deletes below.
		doDelete(
				new Where(GoogleComputeInstanceLabel.GOOGLECOMPUTEINSTANCELABELID_COLUMN,
						Where.Operator.IN,
						computeInstanceLabelIDs), session);
	}
	
	/**
	 * Get GoogleComputeInstanceLabel Map
	 * 
	 * 
	 * @param googleComputeInstanceID
	 *            not null
	 * 
	 * @return Map<String, String>
	 */
	public static Map<String, String> getLabelsMap(Long googleComputeInstanceID, ITNSession session)
			throws SQLException {
		Map<String, String> labelMap = new HashMap<String, String>();
		if (googleComputeInstanceID == null)
			throw new IllegalArgumentException("googleComputeInstanceID should not be empty.");
		List<GoogleComputeInstanceLabel> labels = doSelect(
				new Criteria().where(GoogleComputeInstanceLabel.GOOGLECOMPUTEINSTANCEID_COLUMN, googleComputeInstanceID),
				session);
		// Rows are put in select order, so if two labels of one instance share a key, the later
		// row's value replaces the earlier one; an instance with no labels gives an empty map.
		for (GoogleComputeInstanceLabel label : labels) {
			labelMap.put(label.getKey(), label.getValue());
		}
		return labelMap;
	}

	/**
	 * Count the number of labels belonging to a given set of Projects.
	 * 
	 * @param googleProjectIDs
	 * 
	 * @return {int}
	 * @throws SQLException
	 */
	public static int doCountByGoogleProjectIDs(Collection<Integer> googleProjectIDs,
			ITNSession session) throws SQLException {
		if (CollectionUtils.isNotEmpty(googleProjectIDs)) {
			// Criteria.where takes the IDs as an array, so the collection is copied with toArray;
			// the Where used by the deletes takes the collection itself.
			return doCount(new Criteria().where(GoogleComputeInstanceLabel.GOOGLEPROJECTID_COLUMN,
					Where.Operator.IN, googleProjectIDs.toArray(new Integer[0])),
					session);
		}
		return 0;
	}

	/**
	 * Delete the labels belong to a given set of Projects.
	 * 
	 * @param googleProjectIDs
	 * 
	 * @throws SQLException
	 */
	public static void doDeleteByGoogleProjectIDs(
			Collection<Integer> googleProjectIDs, ITNSession session) throws SQLException {
		if (CollectionUtils.isNotEmpty(googleProjectIDs)) {
			doDelete(new Where(GoogleComputeInstanceLabel.GOOGLEPROJECTID_COLUMN, Where.Operator.IN,
					googleProjectIDs), session);
		}
	}
	
	/**
	 * Count the number of labels belonging to a given set of Instances.
	 * 
	 * @param googleComputeInstanceIDs
	 * 
	 * @return {int}
	 * @throws SQLException
	 */
	public static int doCountByGoogleComputeInstanceIDs(Collection<Long> googleComputeInstanceIDs,
			ITNSession session) throws SQLException {
		if (CollectionUtils.isNotEmpty(googleComputeInstanceIDs)) {
			return doCount(new Criteria().where(GoogleComputeInstanceLabel.GOOGLECOMPUTEINSTANCEID_COLUMN,
					Where.Operator.IN, googleComputeInstanceIDs.toArray(new Long[0])),
					session);
		}
		return 0;
	}

	/**
	 * Delete the labels belong to a given set of Instances.
	 * 
	 * @param googleComputeInstanceIDs
	 * 
	 * @throws SQLException
	 */
	public static void doDeleteByGoogleComputeInstanceIDs(
			Collection<Long> googleComputeInstanceIDs, ITNSession session) throws SQLException {
		if (CollectionUtils.isNotEmpty(googleComputeInstanceIDs)) {
			doDelete(new Where(GoogleComputeInstanceLabel.GOOGLECOMPUTEINSTANCEID_COLUMN, Where.Operator.IN,
					googleComputeInstanceIDs), session);
		}
	}
	
	/**
	 * Lists labels belonging to a given set of instanceIDs.
	 * @param instanceIDs
	 * @param session
	 * @return
	 * @throws SQLException
	 */
	public static List<GoogleComputeInstanceLabel> listByInstanceIDs(
			Collection<Long> instanceIDs,
			ITNSession session) throws SQLException {
		// instanceIDs must not be null, because toArray is called on it directly; the filter is on
		// the InstanceID column, not on the instance row ID used by the other instance lookups.
		return doSelect(
				new Criteria().where(GoogleComputeInstanceLabel.INSTANCEID_COLUMN, Where.Operator.IN, instanceIDs.toArray(new Long[0])),
				session);
	}

	/**
	 * Lists all Labels
	 * @param session
	 * @return
	 * @throws SQLException
	 */
	public static List<GoogleComputeInstanceLabel> listLabels(
			ITNSession session) throws SQLException {
		// A Criteria with no conditions added is passed, so the select is not narrowed to any
		// project or instance.
		return doSelect(new Criteria(), session);
	}

	/**
	 * Lists labels belonging to a given GoogleProjectID.
	 * 
	 * @param googleProjectID
	 * @param session
	 * @return
	 * @throws SQLException
	 */
	public static List<GoogleComputeInstanceLabel> listByGoogleProjectID(
			Integer googleProjectID, ITNSession session) throws SQLException {
		if (googleProjectID == null) {
			throw new IllegalArgumentException(
					"googleProjectID should not be empty.");
		}
		return doSelect(
				new Criteria().where(GoogleComputeInstanceLabel.GOOGLEPROJECTID_COLUMN, googleProjectID),
				session);
	}
	/**
	 * Lists labels belonging to a given set of GoogleProjectIDs.
	 * 
	 * @param googleProjectIDs
	 * @param session
	 * @return
	 * @throws SQLException
	 */
	public static List<GoogleComputeInstanceLabel> listByGoogleProjectIDs(
			Collection<Integer> googleProjectIDs,
			ITNSession session) throws SQLException {
		// Only null is rejected; an empty collection still reaches the IN condition as an empty
		// array.
		if (googleProjectIDs == null) {
			throw new IllegalArgumentException("googleProjectIDs should not be null.");
		}
		return doSelect(
				new Criteria().where(GoogleComputeInstanceLabel.GOOGLEPROJECTID_COLUMN, Where.Operator.IN, googleProjectIDs.toArray(new Integer[0])),
				session);
	}
}
