/*
 * Serves the REST endpoints for application-control drift, which are unreviewed inventory changes
 * recorded against hosts. Read endpoints first build a predicate with whereFromScope, which adds
 * the time range, property filters, unreviewed-only and caller-visible hosts. Some also apply
 * whereFromGroupScope, which adds host-group and smart-folder limits. They then ask
 * AppControlInventoryChangePeer for hourly buckets, per-hash or per-host groupings, or item pages,
 * and cap reported totals at 5000. Review endpoints need the review right and run inside the
 * ruleset update lock and a transaction. They turn the selected changes into file or hash rules on
 * each host's ruleset, mark the changes reviewed, flag relays, and push updates to affected hosts
 * once the commit is visible.
 */
package com.pelsavio.ds.appcontrol.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostSummary;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.upgradetasks.HostSummaryAgentVersionUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChange;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChangePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.rest.api.IDriftAPI;
import com.pelsavio.ds.appcontrol.rest.object.drift.Action;
import com.pelsavio.ds.appcontrol.rest.object.drift.ApplicationDetail;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeApplicationDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeApplicationDriftResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeApplicationRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeApplicationResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeComputerDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeComputerDriftResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeDriftDetailsResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.DescribeDriftResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.DriftItemDetails;
import com.pelsavio.ds.appcontrol.rest.object.drift.DriftItemSummary;
import com.pelsavio.ds.appcontrol.rest.object.drift.DriftQueryScope;
import com.pelsavio.ds.appcontrol.rest.object.drift.Histogram;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListApplicationDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListApplicationDriftResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListComputerDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListComputerDriftResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListHostGroupsRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ListHostGroupsResponse;
import com.pelsavio.ds.appcontrol.rest.object.drift.Operator;
import com.pelsavio.ds.appcontrol.rest.object.drift.PropertyFilter;
import com.pelsavio.ds.appcontrol.rest.object.drift.ReviewApplicationDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ReviewComputerDriftRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ReviewDriftItemRequest;
import com.pelsavio.ds.appcontrol.rest.object.drift.ScopeWithHostGroup;
import com.pelsavio.ds.appcontrol.rest.object.drift.TimeRange;
import com.pelsavio.ds.appcontrol.rules.AppControlRulesUpdate;
import com.pelsavio.ds.appcontrol.rules.FileRuleInfo;
import com.pelsavio.ds.appcontrol.rules.HashRuleInfo;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.impl.AuthorizedAPI;
import com.pelsavio.ds.platform.rest.impl.HostAPI;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.CookieParam;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every public endpoint authorizes the session before touching the database: the one-argument
 * authorize asks for the drift view right, and the three review endpoints ask for the drift review
 * right.
 */
public class DriftAPI extends AuthorizedAPI implements IDriftAPI {

	/**
	 * Hides the inherited log field, so messages from the deferred host-update callbacks are
	 * logged under this class.
	 */
	@SuppressWarnings("hiding")
	protected static final Log log = LogFactory.getLog(DriftAPI.class);

	/**
	 * Columns loaded by describeApplication: all three hashes plus the file metadata copied into
	 * each ApplicationDetail, with SIZE feeding the reported file size.
	 */
	private static final SchemaColumn<?>[] DESCRIBE_APPLICATION_PROPERTIES = new SchemaColumn[] {
			AppControlInventoryChange.MD5,
			AppControlInventoryChange.SHA1,
			AppControlInventoryChange.SHA256,
			AppControlInventoryChange.FILENAME,
			AppControlInventoryChange.FILEDESCRIPTION,
			AppControlInventoryChange.VENDORNAME,
			AppControlInventoryChange.PRODUCTNAME,
			AppControlInventoryChange.PRODUCTVERSION,
			AppControlInventoryChange.FILEVERSION,
			AppControlInventoryChange.PATH,
			AppControlInventoryChange.SIZE
	};

	/**
	 * Columns for getItemSummaries; HOSTID is needed for the second query that resolves host
	 * names, and ACINVENTORYCHANGEID both orders the page and becomes the summary's change ID.
	 */
	private static final SchemaColumn<?>[] DESCRIBE_DRIFT_PROPERTIES = new SchemaColumn[] {
			AppControlInventoryChange.ACINVENTORYCHANGEID,
			AppControlInventoryChange.FILENAME,
			AppControlInventoryChange.PATH,
			AppControlInventoryChange.CHANGEEVENTTIME,
			AppControlInventoryChange.SHA256,
			AppControlInventoryChange.CHANGEBYUSER,
			AppControlInventoryChange.HOSTID
	};

	/**
	 * Columns for reviewApplicationDrift: PATH, SIZE and FILENAME build FileRuleInfo, and HOSTID
	 * selects the ruleset; SHA256 is absent because the request's hash is used for every rule.
	 */
	private static final SchemaColumn<?>[] REVIEW_APPLICATION_PROPERTIES = new SchemaColumn[] {
			AppControlInventoryChange.SIZE,
			AppControlInventoryChange.PATH,
			AppControlInventoryChange.FILENAME,
			AppControlInventoryChange.HOSTID
	};

	/**
	 * Columns for reviewDriftOnHost; SHA256 is included here because one host's selection can span
	 * several different hashes.
	 */
	private static final SchemaColumn<?>[] REVIEW_COMPUTER_PROPERTIES = new SchemaColumn[] {
			AppControlInventoryChange.SHA256,
			AppControlInventoryChange.SIZE,
			AppControlInventoryChange.PATH,
			AppControlInventoryChange.FILENAME
	};

	// Hosts with an agent version below 11.0 use a FILE ruleset.
	private static final Where WHERE_HOST_SUPPORTS_FILE_RULESET = HostSummary.AGENTVERSION_COLUMN
			.where(Where.Operator.LESS_THAN,
					StringUtilities.toComparableVersionForInServiceUpgrade(
							UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(),
							HostSummaryAgentVersionUpgradeTask.class, "11.0.0.0"));

	// Hosts with an agent version of 11.0 or later use a HASH ruleset.
	private static final Where WHERE_HOST_SUPPORTS_HASH_RULESET = HostSummary.AGENTVERSION_COLUMN
			.where(Where.Operator.GREATER_THAN_OR_EQUAL_TO,
					StringUtilities.toComparableVersionForInServiceUpgrade(
							UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(),
							HostSummaryAgentVersionUpgradeTask.class, "11.0.0.0"));

	/**
	 * Builds an hourly histogram: countByHourbucket returns one row per hour bucket, with its
	 * change count in withCount. The total is the sum of those counts, so buckets counting 3 and 5
	 * give a total of 8.
	 */
	@Override
	public DescribeDriftResponse describeDrift(
			@CookieParam("sID") String sessionID, DescribeDriftRequest request)
			throws Exception {
		Context context = authorize(sessionID);

		try (TNConnection conn = context.beginConnection()) {

			// The group scope also limits the histogram to the requested host group or smart
			// folder, not just the time range and filters.
			List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.countByHourbucket(
					whereFromGroupScope(request.getScope(), conn), conn);

			Histogram histogram = new Histogram();
			// Accumulated as a long because each bucket count is a long and the sum over many
			// buckets can pass the int range.
			long total = 0;

			for (AppControlInventoryChange change : changes) {
				histogram.add(change.getHourBucket().getTime(),
						change.getWithCount());
				total += change.getWithCount();
			}

			histogram.setTotal(Long.valueOf(total));

			return new DescribeDriftResponse().withHistogram(histogram);
		}
	}

	/**
	 * Produces the base drift predicate. A null scope or range means the last seven days ending
	 * now; the span may not exceed 366 days. Each property filter is ANDed in, so several filters
	 * narrow the result together.
	 */
	private Where whereFromScope(DriftQueryScope scope, TNSession session)
			throws SQLException, ValidationException {

		if (scope == null) {
			scope = new DriftQueryScope();
		}

		TimeRange range = scope.getTimeRange();

		if (range == null) {
			range = new TimeRange();
		}

		Date end = getDateWithDefault(range.getEnd());
		Date start = getDateWithDefault(range.getStart(), end);
		// A start later than the end gives a negative span that passes the check below, and the
		// two inclusive bounds then match no bucket.
		long timeSpan = end.getTime() - start.getTime();

		// 366 days in milliseconds is 31,622,400,000, which exceeds the int range; the 366L
		// literal makes the whole product long arithmetic.
		long maxTimeSpan = 366L * 24 * 60 * 60 * 1000;
		if (timeSpan > maxTimeSpan) {
			throw new WebApplicationException("Use a smaller date range",
					Response.Status.BAD_REQUEST);
		}

		// Restrict to the requested time range
		Where endWhere = AppControlInventoryChange.HOURBUCKET.where(
				Where.Operator.LESS_THAN_OR_EQUAL_TO, end);
		Where startWhere = AppControlInventoryChange.HOURBUCKET.where(
				Where.Operator.GREATER_THAN_OR_EQUAL_TO, start);
		// Both bounds are inclusive on HOURBUCKET.
		Where where = endWhere.and(startWhere);

		// Pages may add predicates on fields
		for (PropertyFilter filter : scope.getFilters()) {
			// A filter lacking a required field fails the whole request with a 400, using a
			// message resolved in the session's locale.
			if (filter.isMissingMandatoryFields())
				throw new BadRequestException(new Resource(
						AppControlPluginConstants.NAMESPACE,
						"error.filterMissingRequiredField")
						.getString(session.getLocale()));
			// The operator is mapped once per filter; the helpers below then decide whether to
			// wrap the value for LIKE matching.
			Where.Operator operator = getWhereOperator(filter.getOperator());
			// A property without a case here contributes no predicate, and the filter is then
			// dropped silently.
			switch (filter.getProperty()) {
				case FILE_NAME:
					where = where.and(getFileNameWhere(filter.getValue(), operator));
					break;
				case HOST_NAME:
					where = where.and(getHostNameWhere(filter.getValue(), operator, session));
					break;
				case INSTALL_PATH:
					where = where.and(getInstallPathWhere(filter.getValue(), operator));
					break;
				case CHANGE_BY_USER:
					where = where.and(getChangeByUserWhere(filter.getValue(), operator));
					break;
				case CHANGE_BY_PROCESS:
					where = where.and(getChangeByProcessWhere(filter.getValue(), operator));
					break;
				case MD5:
					where = where.and(getMd5Where(filter.getValue(), operator));
					break;
				case SHA1:
					where = where.and(getSha1Where(filter.getValue(), operator));
					break;
				case SHA256:
					where = where.and(getSha256Where(filter.getValue(), operator));
					break;
			}
		}

		// The unreviewed and visible-host predicates are appended after the filters, so every
		// caller gets them whatever filters were sent; describeComputerDrift relies on this
		// because it does not go through whereFromGroupScope.
		return where
				.and(AppControlInventoryChange.REVIEWED.eq(Boolean.FALSE))
				.and(Security.getWhereForMyHosts(
						AppControlInventoryChange.HOSTID, session.getContext()));

	}

	/**
	 * Maps the API operator to its case-insensitive persistence operator. CONTAINS and NOT_CONTAIN
	 * become LIKE forms, which the get...Where helpers wrap in wildcards.
	 */
	private Where.Operator getWhereOperator(Operator operator) {
		// Make all queries case insensitive.
		switch (operator) {
			case CONTAINS:
				return Where.Operator.LIKE_CASE_INSENSITIVE;
			case NOT_CONTAIN:
				return Where.Operator.NOT_LIKE_CASE_INSENSITIVE;
			case EQUALS:
				return Where.Operator.EQUAL_CASE_INSENSITIVE;
			case NOT_EQUAL:
				return Where.Operator.NOT_EQUAL_CASE_INSENSITIVE;
			default:
				return null;
		}
	}

	/**
	 * With a LIKE operator, the value becomes a substring pattern, so "calc" becomes "%calc%" and
	 * matches "mycalc.exe". Equality operators compare the value as given, ignoring case.
	 */
	private Where getFileNameWhere(String fileName, Where.Operator operator) {
		// '%' and '_' in the value are not escaped.
		if ((operator == Where.Operator.LIKE_CASE_INSENSITIVE) || (operator == Where.Operator.NOT_LIKE_CASE_INSENSITIVE))
			fileName = "%" + fileName + "%";
		return AppControlInventoryChange.FILENAME.where(operator, fileName);
	}

	/**
	 * Resolves a host-name filter in two steps. It selects non-hidden hosts whose Hostname
	 * matches, populating only HostID, then limits changes to those IDs. For example, CONTAINS
	 * "web" matches web01 and web02, giving HOSTID IN those two IDs. With NOT_CONTAIN, the
	 * negation is applied to the host table before the IN.
	 */
	private Where getHostNameWhere(String hostName, Where.Operator operator, TNSession session) throws SQLException {
		// '%' and '_' in the value are not escaped.
		if ((operator == Where.Operator.LIKE_CASE_INSENSITIVE) || (operator == Where.Operator.NOT_LIKE_CASE_INSENSITIVE))
			hostName = "%" + hostName + "%";

		List<Host> hosts = HostPeer.doSelectNoHidden(
				new Where("Hostname", operator, Types.Type.VARCHAR, hostName)
						.criteria().addPropertyToPopulate("HostID"), session);

		// in() takes an array, so the ID list is converted with a presized Integer[].
		Integer[] hostIDs = hosts.stream().map(host -> host.getHostID()).collect(Collectors.toList())
				.toArray(new Integer[hosts.size()]);

		Where hostNameWhere = AppControlInventoryChange.HOSTID.in(hostIDs);

		return hostNameWhere;
	}

	/**
	 * Same wildcard wrapping as getFileNameWhere, applied to the install PATH column.
	 */
	private Where getInstallPathWhere(String installPath, Where.Operator operator) {
		// '%' and '_' in the value are not escaped.
		if ((operator == Where.Operator.LIKE_CASE_INSENSITIVE) || (operator == Where.Operator.NOT_LIKE_CASE_INSENSITIVE))
			installPath = "%" + installPath + "%";
		return AppControlInventoryChange.PATH.where(operator, installPath);
	}

	/**
	 * Same wildcard wrapping, applied to the CHANGEBYUSER column.
	 */
	private Where getChangeByUserWhere(String changeByUser, Where.Operator operator) {
		// '%' and '_' in the value are not escaped.
		if ((operator == Where.Operator.LIKE_CASE_INSENSITIVE) || (operator == Where.Operator.NOT_LIKE_CASE_INSENSITIVE))
			changeByUser = "%" + changeByUser + "%";
		return AppControlInventoryChange.CHANGEBYUSER.where(operator, changeByUser);
	}

	/**
	 * Same wildcard wrapping, applied to the CHANGEBYPROCESS column.
	 */
	private Where getChangeByProcessWhere(String changeByProcess, Where.Operator operator) {
		// '%' and '_' in the value are not escaped.
		if ((operator == Where.Operator.LIKE_CASE_INSENSITIVE) || (operator == Where.Operator.NOT_LIKE_CASE_INSENSITIVE))
			changeByProcess = "%" + changeByProcess + "%";
		return AppControlInventoryChange.CHANGEBYPROCESS.where(operator, changeByProcess);
	}

	/**
	 * Same wildcard wrapping, applied to the SHA1 column; CONTAINS therefore allows matching on a
	 * partial hash.
	 */
	private Where getSha1Where(String sha1, Where.Operator operator) {
		// '%' and '_' in the value are not escaped.
		if ((operator == Where.Operator.LIKE_CASE_INSENSITIVE) || (operator == Where.Operator.NOT_LIKE_CASE_INSENSITIVE))
			sha1 = "%" + sha1 + "%";
		return AppControlInventoryChange.SHA1.where(operator, sha1);
	}

	/**
	 * Same wildcard wrapping, applied to the SHA256 column.
	 */
	private Where getSha256Where(String sha256, Where.Operator operator) {
		// '%' and '_' in the value are not escaped.
		if ((operator == Where.Operator.LIKE_CASE_INSENSITIVE) || (operator == Where.Operator.NOT_LIKE_CASE_INSENSITIVE))
			sha256 = "%" + sha256 + "%";
		return AppControlInventoryChange.SHA256.where(operator, sha256);
	}

	/**
	 * Same wildcard wrapping, applied to the MD5 column.
	 */
	private Where getMd5Where(String md5, Where.Operator operator) {
		// '%' and '_' in the value are not escaped.
		if ((operator == Where.Operator.LIKE_CASE_INSENSITIVE) || (operator == Where.Operator.NOT_LIKE_CASE_INSENSITIVE))
			md5 = "%" + md5 + "%";
		return AppControlInventoryChange.MD5.where(operator, md5);
	}

	/**
	 * A missing end timestamp means the current time; otherwise the value is taken as epoch
	 * milliseconds.
	 */
	private Date getDateWithDefault(Long timestamp) {
		if (timestamp == null) {
			return new Date();
		}

		return new Date(timestamp.longValue());
	}

	/**
	 * A missing start defaults to seven calendar days before the given end, computed through
	 * GregorianCalendar date arithmetic rather than a fixed millisecond offset.
	 */
	private Date getDateWithDefault(Long timestamp, Date date) {
		if (timestamp == null) {
			Calendar cal = new GregorianCalendar();
			cal.setTime(date);
			cal.add(Calendar.DATE, -7);

			return cal.getTime();
		}

		return new Date(timestamp.longValue());
	}

	/**
	 * Uses whereFromScope rather than the group scope, so the returned group tree covers every
	 * group with drift matching the time range and filters, regardless of which group is selected.
	 */
	@Override
	public ListHostGroupsResponse listHostGroups(String sessionID,
			ListHostGroupsRequest request) throws Exception {
		Context context = authorize(sessionID);

		try (TNConnection conn = context.beginConnection()) {
			return new ListHostGroupsResponse(
					AppControlInventoryChangePeer.getHostGroupTree(conn,
					whereFromScope(request.getScope(), conn)));
		}
	}

	/**
	 * Lists drift grouped by application. groupByApplication returns paged rows of hash, file name
	 * and count, which are merged into one item per SHA-256. For example, rows (H, a.exe, 3) and
	 * (H, b.exe, 2) become one item for H carrying both names. Items are then sorted by their
	 * natural order, reversed.
	 */
	@Override
	public ListApplicationDriftResponse listApplicationDrift(String sessionID,
			ListApplicationDriftRequest request) throws Exception {
		Context context = authorize(sessionID);

		try (TNConnection conn = context.beginConnection()) {
			Where where = whereFromGroupScope(request.getScope(), conn);

			List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.groupByApplication(conn, where,
					request.getCount(), request.getStart());

			// The map finds an existing item by hash, while the list keeps first-seen order for
			// the sort.
			Map<String, ListApplicationDriftResponse.Item> itemsBySha = new HashMap<String, ListApplicationDriftResponse.Item>();
			List<ListApplicationDriftResponse.Item> items = new LinkedList<ListApplicationDriftResponse.Item>();
			for (AppControlInventoryChange change : changes) {
				String sha = change.getSha256();
				long count = change.getWithCount();
				String fileName = change.getFileName();

				ListApplicationDriftResponse.Item item;
				if (!itemsBySha.containsKey(sha)) {
					item = new ListApplicationDriftResponse.Item();
					item.setSha256(sha);
					itemsBySha.put(sha, item);
					items.add(item);
				}
				// Runs for new and existing items alike, so the row that creates an item also
				// records its first file name and count.
				itemsBySha.get(sha).addFileName(fileName, count);
			}

			// reverseOrder inverts Item's own compareTo, putting the greatest item first.
			Collections.sort(items, Collections.reverseOrder());
			ListApplicationDriftResponse response = new ListApplicationDriftResponse();
			for (ListApplicationDriftResponse.Item item : items) {
				response.add(item);
			}
			// The total is counted over the whole predicate, not the page. A count above 5000 is
			// reported as exactly 5000 with the over-maximum flag set.
			int count = getDriftCount(conn, 5000, where);
			if (count > 5000) {
				response.setCountOverMaximum(true);
				response.setTotal(5000);
			} else {
				response.setTotal(count);
			}

			return response;
		}
	}

	/**
	 * Limits counting to max + 1 rows, so a result of max + 1 signals "more than max". For
	 * example, with max 5000, 5000 matching rows give 5000 (not over), and 8000 rows give 5001
	 * (over).
	 */
	private int getDriftCount(TNSession session, int max, Where where)
			throws SQLException {
		return AppControlInventoryChangePeer.doCount(
				where.criteria().maxRowsForCount(max + 1), session);
	}

	/**
	 * Adds host-group and smart-folder restrictions on top of whereFromScope; a null or 0 ID means
	 * no restriction. When both are set, both apply together.
	 */
	private Where whereFromGroupScope(ScopeWithHostGroup scope, TNSession session)
			throws SQLException, ValidationException {
		if (scope == null) {
			scope = new ScopeWithHostGroup();
		}
		Where where = whereFromScope(scope, session);

		if (scope.getHostGroupID() != null && !Integer.valueOf(0).equals(scope.getHostGroupID())) {
			// The list includes the selected group itself, so changes in it and in every nested
			// subgroup are matched.
			List<Integer> hostGroups = getHostGroupDescendants(scope.getHostGroupID(), session);
			where = where.and(new Where("HostGroupID", Where.Operator.IN, Types.Type.INTEGER, hostGroups.toArray()));
		}

		if (scope.getSmartFolderID() != null && !Long.valueOf(0).equals(scope.getSmartFolderID())) {
			// The smart folder's own criteria are run against hosts, populating only HostID, and
			// the resulting non-hidden host IDs limit the changes.
			SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(scope.getSmartFolderID(), session);
			Criteria criteria = SmartFolderUtilities.getCriteriaForSmartFolder(smartFolder, session);
			criteria.addPropertyToPopulate("HostID");
			List<Host> hosts = HostPeer.doSelectNoHidden(criteria, session);
			List<Integer> hostIDs = hosts.stream().map(h -> h.getHostID()).collect(Collectors.toList());
			where = where.and(AppControlInventoryChange.HOSTID.in(hostIDs.toArray(new Integer[hosts.size()])));
		}

		return where.and(Security.getWhereForMyHosts(AppControlInventoryChange.HOSTID, session.getContext()));
	}


	/**
	 * Walks the group tree level by level, with one query per level for children of the current
	 * frontier. For example, group 5 with children 7 and 8, where 8 has child 9, gives [5, 7, 8,
	 * 9]. A null or non-positive ID gives an empty list.
	 */
	private List<Integer> getHostGroupDescendants(Integer hostGroupID, TNSession session) throws SQLException {
		List<Integer> allHostGroups = new LinkedList<>();

		if (hostGroupID != null && hostGroupID > 0) {
			allHostGroups.add(hostGroupID);
			List<Integer> parentHostGroupIDs = new LinkedList<>();
			parentHostGroupIDs.add(hostGroupID);

			while (!parentHostGroupIDs.isEmpty()) {
				List<HostGroup> childGroups = HostGroupPeer.doSelect(
						new Where("ParentHostGroupID", Where.Operator.IN, Types.Type.INTEGER, parentHostGroupIDs.toArray()).criteria(), session);
				// The frontier is replaced by this level's children; the loop ends once a level
				// returns no children.
				parentHostGroupIDs.clear();
				for (HostGroup group : childGroups) {
					parentHostGroupIDs.add(group.getHostGroupID());
					allHostGroups.add(group.getHostGroupID());
				}
			}
		}
		return allHostGroups;
	}

	/**
	 * Lists drift grouped by host. Per-host counts come from groupByHost in page order, and names
	 * for the whole page come from one IN query over non-hidden hosts. The total is capped like
	 * the other lists.
	 */
	@Override
	public ListComputerDriftResponse listComputerDrift(String sessionID,
			ListComputerDriftRequest request) throws Exception {
		Context context = authorize(sessionID);

		try (TNConnection conn = context.beginConnection()) {
			Where where = whereFromGroupScope(request.getScope(), conn);
			List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.groupByHost(conn, where,
					request.getCount(), request.getStart());
			// Insertion order is kept so the response lists hosts in the order groupByHost
			// returned them.
			Map<Integer, Long> countsPerHostID = new LinkedHashMap<Integer, Long>(changes.size());
			for (AppControlInventoryChange change : changes) {
				countsPerHostID.put(change.getHostID(), change.getWithCount());
			}
			Integer[] hostIDs = countsPerHostID.keySet().toArray(new Integer[countsPerHostID.size()]);
			// Only the ID and the two name columns are loaded for the page's hosts.
			Criteria criteria = new Where("HostID", Where.Operator.IN, Types.Type.INTEGER, hostIDs).criteria().
					addPropertiesToPopulate(new String[] { "HostID", "Hostname", "DisplayName" });

			Map<Integer, String> hostNamesPerHost = new HashMap<Integer, String>(hostIDs.length);
			Map<Integer, String> displayNamesPerHost = new HashMap<Integer, String>(hostIDs.length);
			for (Host host : HostPeer.doSelectNoHidden(criteria, conn)) {
				hostNamesPerHost.put(host.getHostID(), host.getHostname());
				displayNamesPerHost.put(host.getHostID(), host.getDisplayname());
			}

			ListComputerDriftResponse response = new ListComputerDriftResponse();
			for (Integer hostID : hostIDs) {
				ListComputerDriftResponse.Item item = new ListComputerDriftResponse.Item();
				item.setHostID(hostID);
				item.setCount(countsPerHostID.get(hostID).longValue());
				item.setHostName(hostNamesPerHost.get(hostID));
				// When the display name equals the host name, an empty display name is sent.
				if (hostNamesPerHost.get(hostID).equals(displayNamesPerHost.get(hostID))) {
					item.setDisplayName("");
				}
				else {
					item.setDisplayName(displayNamesPerHost.get(hostID));
				}
				response.add(item);
			}

			int count = getDriftCount(conn, 5000, where);
			if (count > 5000) {
				response.setCountOverMaximum(true);
				response.setTotal(5000);
			} else {
				response.setTotal(count);
			}

			return response;
		}
	}

	/**
	 * Describes one hash within scope. The query adds a count column, orders by it descending and
	 * keeps at most 10 rows. With no rows, the response carries only the requested SHA-256.
	 */
	@Override
	public DescribeApplicationResponse describeApplication(String sessionID,
			String sha256, DescribeApplicationRequest request)
			throws Exception {
		Context context = authorize(sessionID);

		try (TNConnection conn = context.beginConnection()) {
			Criteria criteria = whereFromGroupScope(request.getScope(), conn).and(
					AppControlInventoryChange.SHA256.eq(sha256)).criteria()
					.addPropertiesToPopulate(DESCRIBE_APPLICATION_PROPERTIES)
					.withCount(AppControlInventoryChange.SHA256)
					.orderBy("COUNT", Types.Type.BIGINT, false)
					.maxRows(10);

			List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.doSelect(criteria, conn);
			DescribeApplicationResponse resp = new DescribeApplicationResponse().withSha256(sha256);

			if (changes.isEmpty()) {
				return resp;
			}

			// The first row has the highest count, and its MD5 and SHA-1 are reported for the
			// hash.
			AppControlInventoryChange change = changes.get(0);

			resp = resp.withMd5(change.getMd5()).withSha1(change.getSha1());

			List<ApplicationDetail> details = new ArrayList<ApplicationDetail>(
					changes.size());

			for (AppControlInventoryChange change1 : changes) {
				details.add(buildApplicationDetail(change1));
			}

			// Sorted by ApplicationDetail's natural order, reversed, so the final order need not
			// match the query's count order.
			details.sort(Collections.reverseOrder());

			return resp.withApplicationDetails(details);
		}
	}

	/**
	 * Copies one grouped row's file metadata and its count into a transport object.
	 */
	private ApplicationDetail buildApplicationDetail(AppControlInventoryChange change) {
		ApplicationDetail detail = new ApplicationDetail();
		detail.setFileDescription(change.getFileDescription());
		detail.setFileName(change.getFileName());
		detail.setFileVersion(change.getFileVersion());
		detail.setInstallPath(change.getPath());
		detail.setProductName(change.getProductName());
		detail.setProductVersion(change.getProductVersion());
		detail.setVendorName(change.getVendorName());
		detail.setCount(change.getWithCount());
		detail.setFileSize(change.getSize());
		return detail;
	}

	/**
	 * Pages the individual unreviewed changes carrying one hash within the group scope, with the
	 * same 5000 cap on the total.
	 */
	@Override
	public DescribeApplicationDriftResponse describeApplicationDrift(
			String sessionID, String sha256,
			DescribeApplicationDriftRequest request) throws Exception {
		Context context = authorize(sessionID);

		try (TNConnection conn = context.beginConnection()) {
			Where where = whereFromGroupScope(request.getScope(), conn).and(AppControlInventoryChange.SHA256.eq(sha256));

			DescribeApplicationDriftResponse response = new DescribeApplicationDriftResponse().withItems(getItemSummaries(
					where, conn, request.getCount(), request.getStart()));

			int count = getDriftCount(conn, 5000, where);
			if (count > 5000) {
				response.setCountOverMaximum(true);
				response.setTotal(5000);
			} else {
				response.setTotal(count);
			}

			return response;
		}
	}

	/**
	 * Loads one page ordered by change ID ascending, then resolves the host names for that page in
	 * one extra query over the distinct host IDs. A host absent from the non-hidden selection
	 * leaves its items with a null host name.
	 */
	private List<DriftItemSummary> getItemSummaries(Where where,
			TNSession session, int count, int start) throws SQLException {
		Criteria criteria = AppControlInventoryChangePeer.paginate(
				where.criteria()
						.addPropertiesToPopulate(DESCRIBE_DRIFT_PROPERTIES)
						.orderBy(AppControlInventoryChange.ACINVENTORYCHANGEID, true),
				count,
				start);

		List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.doSelect(criteria, session);
		Set<Integer> hostIDs = new HashSet<Integer>();

		for (AppControlInventoryChange change : changes) {
			hostIDs.add(change.getHostID());
		}

		criteria = new Where("HostID", Where.Operator.IN, Types.Type.INTEGER,
				hostIDs.toArray()).criteria();

		List<Host> hosts = HostPeer.doSelectNoHidden(criteria, session);
		Map<Integer, String> hostNamesPerID = new HashMap<Integer, String>();

		for (Host host : hosts) {
			hostNamesPerID.put(host.getHostID(), host.getName());
		}

		List<DriftItemSummary> items = new LinkedList<DriftItemSummary>();

		for (AppControlInventoryChange change : changes) {
			DriftItemSummary item = new DriftItemSummary();
			item.setChangeID(change.getACInventoryChangeID());
			item.setDetectionTime(change.getChangeEventTime().getTime());
			item.setFileName(change.getFileName());
			item.setHostID(change.getHostID());
			item.setHostName(hostNamesPerID.get(change.getHostID()));
			item.setPath(change.getPath());
			item.setSha256(change.getSha256());
			item.setChangeBy(change.getChangeByUser());

			items.add(item);
		}

		return items;
	}

	/**
	 * Reviews every in-scope change with one hash. On hosts with an agent version below 11.0, the
	 * selection is the in-scope changes. On 11.0 or later hosts with at least one in-scope change,
	 * it is every unreviewed change with the hash, even outside the time range or filters. A
	 * missing action fails before the lock is taken.
	 */
	@Override
	public void reviewApplicationDrift(String sessionID, String sha256,
			final ReviewApplicationDriftRequest request) throws Exception {

		final Context context = authorize(sessionID, AppControlPluginConstants.APP_CONTROL_DRIFT_REVIEW);
		if (request.getAction() == null) {
			throw DriftAPIError.MISSING_ACTION.toException();
		}

		AppControlRulesetUtilities.withRulesetUpdateLock(context, "review application drift", () -> {
			try {
				try (TNTransaction transaction = context.beginTransaction()) {

					// This predicate already carries the time range, filters, unreviewed-only and
					// visible-host limits from the scope builders.
					Where whereGroupScope = whereFromGroupScope(request.getScope(), transaction)
							.and(AppControlInventoryChange.SHA256.eq(sha256));

					// Changes with this hash on hosts using file rulesets
					Where fileHostWhere = WHERE_HOST_SUPPORTS_FILE_RULESET
							.and(AppControlInventoryChange.SHA256.eqCaseInsensitive(sha256))
							.and(whereGroupScope);

					// Hosts in scope that use hash rulesets and have this hash
					Criteria hashHostSubCriteria = WHERE_HOST_SUPPORTS_HASH_RULESET
							.and(AppControlInventoryChange.SHA256.eqCaseInsensitive(sha256))
							.and(whereGroupScope)
							.criteria()
							.setDistinct();

					// A distinct subselect of host IDs, so scope decides which hash-ruleset hosts
					// qualify but not which of their changes are reviewed.
					Select hashHostSubSelect = Select.SelectHelper.create(AppControlInventoryChange.HOSTID,
							hashHostSubCriteria);

					// On those hosts, every unreviewed change with this hash is reviewed
					Where hashHostWhere = new Where(AppControlInventoryChange.HOSTID, Where.Operator.IN, hashHostSubSelect)
							.and(AppControlInventoryChange.SHA256.eqCaseInsensitive(sha256))
							.and(AppControlInventoryChange.REVIEWED.eq(Boolean.FALSE));

					// The two host populations are combined with OR; both refer to the agent
					// version in HostSummary.
					Where where = fileHostWhere.or(hashHostWhere);

					// The LEFT join on HostSummary by HostID makes the agent-version predicates
					// resolvable. The change ID is populated because the update step below reuses
					// this criteria as a subselect.
					Criteria criteria =
							where.criteria()
									.join(Joins.Type.LEFT, HostSummary.class, "HostID", "acinventorychanges",
											AppControlInventoryChange.HOSTID.getName())
									.addPropertiesToPopulate(REVIEW_APPLICATION_PROPERTIES)
									.addPropertiesToPopulate(new SchemaColumn[] { AppControlInventoryChange.ACINVENTORYCHANGEID })
									.addPropertiesToPopulate(new SchemaColumn[] { HostSummary.AGENTVERSION_COLUMN });

					List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.doSelect(criteria, transaction);


					// With no matching rows, the transaction closes without a commit, so nothing
					// is changed.
					if (changes.size() > 0) {
						Map<Long, Set<FileRuleInfo>> fileRulesetsRuleInfos = new HashMap<>();
						Map<Long, Set<HashRuleInfo>> hashRulesetsRuleInfos = new HashMap<>();
						Set<String> fileNames = new HashSet<>();
						Set<Integer> hostIDs = new HashSet<>();
						Set<Long> rulesetIDs = new HashSet<>();

						for (AppControlInventoryChange change : changes) {
							fileNames.add(change.getFileName());
							hostIDs.add(change.getHostID());

							// Whether file or hash rules are built depends on the host's ruleset
							// itself, not on the agent-version split used to select the rows.
							Long rulesetID = AppControlRulesetUtilities.getRulesetIDForHost(change.getHostID(), transaction);
							rulesetIDs.add(rulesetID);
							AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

							if (ruleset.isFileRuleset()) {
								Set<FileRuleInfo> ruleInfos = fileRulesetsRuleInfos.get(rulesetID);

								if (ruleInfos == null) {
									ruleInfos = new HashSet<FileRuleInfo>();
									fileRulesetsRuleInfos.put(rulesetID, ruleInfos);
								}

								// File rules carry path, size and name, so the same hash at two
								// paths yields two file rules. Hash rules carry only the hash and
								// size.
								ruleInfos.add(new FileRuleInfo(sha256, change.getPath(), change.getSize(), change.getFileName()));
							} else {
								Set<HashRuleInfo> ruleInfos = hashRulesetsRuleInfos.get(rulesetID);

								if (ruleInfos == null) {
									ruleInfos = new HashSet<HashRuleInfo>();
									hashRulesetsRuleInfos.put(rulesetID, ruleInfos);
								}

								ruleInfos.add(new HashRuleInfo(sha256, change.getSize()));
							}
						}

						// The same action string applies to both file and hash rulesets.
						String action = request.getAction().toString();
						Set<Long> rulesetsChanged = new HashSet<>();

						// Each bulk update returns the IDs of rulesets it actually changed; a null
						// result counts as none.
						if (!fileRulesetsRuleInfos.isEmpty()) {
							Set<Long> fileRulesetsChanged = AppControlRulesUpdate.addFileRulesToMultipleRulesets(fileRulesetsRuleInfos,
									action, transaction);

							if (fileRulesetsChanged != null) {
								rulesetsChanged.addAll(fileRulesetsChanged);
							}
						}
						if (!hashRulesetsRuleInfos.isEmpty()) {
							Set<Long> hashRulesetsChanged = AppControlRulesUpdate.addRulesToMultipleRulesets(hashRulesetsRuleInfos,
									action, transaction);

							if (hashRulesetsChanged != null) {
								rulesetsChanged.addAll(hashRulesetsChanged);
							}
						}

						// Changes are marked reviewed by rerunning the selection criteria as a
						// subquery inside the same transaction, rather than by listing the loaded
						// rows.
						Select updateSel = Select.SelectHelper.create(AppControlInventoryChange.ACINVENTORYCHANGEID, criteria);
						Where updateWhere = new Where(AppControlInventoryChange.ACINVENTORYCHANGEID, Where.Operator.IN, updateSel);
						AppControlInventoryChangePeer.setReviewed(updateWhere, Boolean.TRUE, transaction);

						// hostIDs is cleared and refilled with every host on each changed ruleset,
						// which can include hosts outside the request's scope.
						if (rulesetsChanged.size() > 0) {
							hostIDs.clear();
							for (Long rsID : rulesetsChanged) {
								hostIDs.addAll(AppControlRulesetPeer.getHostIDsWithRuleset(rsID, transaction));
							}
							// Relays are flagged within the transaction, before the commit.
							updateRelays(transaction);
							// The update command waits until the committed changes are visible, so
							// hosts fetch the new rules. A failure here is only logged, and the
							// review stays committed.
							transaction.performWhenChangesVisible(() -> {
								try {
									new HostUpdateNowCommand(new ArrayList<>(hostIDs), context).execute();
								} catch (Exception e) {
									log.error("Failed to update hosts after ruleset update", e);
								}
							});
						}

						context.commit(transaction);
					}
				}
			} catch (Throwable undeclared) {
				// Rethrows any checked exception unchanged out of the lambda, which cannot declare
				// it.
				throw sneakyThrow(undeclared);
			}
		});
	}

	/**
	 * Pages one host's changes using only whereFromScope, so host-group or smart-folder fields do
	 * not apply, and caps the total at 5000.
	 */
	@Override
	public DescribeComputerDriftResponse describeComputerDrift(
			String sessionID, int hostID, DescribeComputerDriftRequest request)
			throws Exception {
		Context context = authorize(sessionID);

		try (TNConnection conn = context.beginConnection()) {
			Where where = whereFromScope(request.getScope(), conn).and(AppControlInventoryChange.HOSTID.eq(hostID));

			DescribeComputerDriftResponse response = new DescribeComputerDriftResponse().withItems(getItemSummaries(
					where, conn, request.getCount(), request.getStart()));

			int count = getDriftCount(conn, 5000, where);
			if (count > 5000) {
				response.setCountOverMaximum(true);
				response.setTotal(5000);
			} else {
				response.setTotal(count);
			}

			return response;
		}
	}

	@Override
	public void reviewComputerDrift(String sessionID, final int hostID,
			final ReviewComputerDriftRequest request) throws Exception {

		final Context context = authorize(sessionID, AppControlPluginConstants.APP_CONTROL_DRIFT_REVIEW);

		if (request.getAction() == null) {
			throw DriftAPIError.MISSING_ACTION.toException();
		}

		AppControlRulesetUtilities.withRulesetUpdateLock(context, "review computer drift", () -> {
			try {
				// An ObjectNotFoundSQLException from this block is caught and ignored, so the call
				// returns normally without committing.
				try {
					try (TNTransaction transaction = context.beginTransaction()) {

						// The scope is limited to the one host before reviewDriftOnHost widens it
						// for hash rulesets.
						Where where = whereFromScope(request.getScope(), transaction).and(
								AppControlInventoryChange.HOSTID.eq(hostID));
						reviewDriftOnHost(Integer.valueOf(hostID), where, request.getAction(), transaction);

						context.commit(transaction);
					}
				} catch (ObjectNotFoundSQLException e) {
				}
			} catch (Throwable undeclared) {
				throw sneakyThrow(undeclared);
			}

		});
	}

	/**
	 * Returns full details for one change visible to the caller, whether reviewed or not, since no
	 * REVIEWED filter is applied. A change that does not exist or is on a hidden host gives
	 * ITEM_NOT_FOUND.
	 */
	@Override
	public DescribeDriftDetailsResponse describeDriftDetails(
			String sessionID, long changeID) throws Exception {
		Context context = authorize(sessionID);

		try (TNConnection conn = context.beginConnection()) {
			List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.doSelect(
					AppControlInventoryChange.ACINVENTORYCHANGEID.eq(changeID)
							.and(Security.getWhereForMyHosts(AppControlInventoryChange.HOSTID, context)), conn);

			if (changes.isEmpty()) {
				throw DriftAPIError.ITEM_NOT_FOUND.toException();
			}

			AppControlInventoryChange change = changes.get(0);
			Host host = HostPeer.retrieveByPK(change.getHostID(), conn);

			DriftItemDetails details = new DriftItemDetails();
			details.setChangeByProcess(change.getChangeByProcess());
			details.setChangeByProcessID(change.getChangeByProcessID());
			details.setChangeByUser(change.getChangeByUser());
			details.setChangeByUserID(change.getChangeByUserID());
			details.setChangeEventTime(change.getChangeEventTime().getTime());
			// A missing create or modify time is sent as 0 rather than null.
			details.setCreateTime(change.getCreateTime() != null ? change.getCreateTime().getTime() : 0L);
			details.setModifyTime(change.getModifyTime() != null ? change.getModifyTime().getTime() : 0L);
			details.setFileDescription(change.getFileDescription());
			details.setFileName(change.getFileName());
			details.setFileSize(change.getSize());
			details.setFileVersion(change.getFileVersion());
			details.setHost(HostAPI.createTransportObject(host, conn));

			// The app-control extension on the host supplies the ruleset ID; the ruleset summary
			// is added only when that ID is set.
			AppControlHost appControlHostExtension = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);

			if (appControlHostExtension.getRulesetID() != null) {
				AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(appControlHostExtension.getRulesetID(), conn);
				DriftItemDetails.RulesetSummaryInfo rulesetSummaryInfo = new DriftItemDetails.RulesetSummaryInfo();

				rulesetSummaryInfo.setID(ruleset.getRulesetID());
				rulesetSummaryInfo.setName(ruleset.getName());
				rulesetSummaryInfo.setShared(ruleset.isShared());

				details.setRuleset(rulesetSummaryInfo);
			}

			details.setInstallPath(change.getPath());
			details.setMd5(change.getMd5());
			details.setProductName(change.getProductName());
			details.setProductVersion(change.getProductVersion());
			details.setSha1(change.getSha1());
			details.setSha256(change.getSha256());
			details.setVendorName(change.getVendorName());

			return new DescribeDriftDetailsResponse().withDriftItemDetails(details);
		}
	}

	/**
	 * Reviews a single change. The first lookup checks that the change exists on a visible host.
	 * The review predicate then adds unreviewed-only, so an already reviewed item matches nothing
	 * yet is still committed without error.
	 */
	@Override
	public void reviewDriftItem(String sessionID, final long changeID,
			final ReviewDriftItemRequest request) throws Exception {

		final Context context = authorize(sessionID, AppControlPluginConstants.APP_CONTROL_DRIFT_REVIEW);

		if (request.getAction() == null) {
			throw DriftAPIError.MISSING_ACTION.toException();
		}

		AppControlRulesetUtilities.withRulesetUpdateLock(context, "review drift", () -> {
			try {
				try {
					try (TNTransaction transaction = context.beginTransaction()) {

						List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.doSelect(
								AppControlInventoryChange.ACINVENTORYCHANGEID.eq(changeID)
										.and(Security.getWhereForMyHosts(AppControlInventoryChange.HOSTID, context)), transaction);

						if (changes.isEmpty()) {
							throw DriftAPIError.ITEM_NOT_FOUND.toException();
						}

						AppControlInventoryChange change = changes.get(0);
						Integer hostID = change.getHostID();
						Where where = AppControlInventoryChange.ACINVENTORYCHANGEID.eq(changeID)
								.and(AppControlInventoryChange.REVIEWED.eq(Boolean.FALSE))
								.and(Security.getWhereForMyHosts(AppControlInventoryChange.HOSTID, context));
						reviewDriftOnHost(hostID, where, request.getAction(), transaction);

						context.commit(transaction);
					}
				} catch (ObjectNotFoundSQLException e) {
					// A missing host or ruleset record during the review is reported as
					// ITEM_NOT_FOUND.
					throw DriftAPIError.ITEM_NOT_FOUND.toException();
				}
			} catch (Throwable undeclared) {
				throw sneakyThrow(undeclared);
			}
		});
	}

	/**
	 * Wraps the inherited "authorize()" method to give a jax-rs exception if it fails.
	 *
	 * @param sessionID
	 *            the session id
	 * @param right
	 *            the right required
	 * @return the user context.
	 * @throws SecurityException
	 * @throws InternalServerErrorException
	 */
	@Override
	protected UserContext authorize(String sessionID, Rights right)
			throws SecurityException, InternalServerErrorException {
		try {
			// A failed permission check throws the PERMISSION_DENIED exception passed in here.
			return authorize(sessionID, right, DriftAPIError.PERMISSION_DENIED.toException());
		} catch (SQLException e) {
			// A database failure during authorization becomes an HTTP 500.
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * All read endpoints use this overload, which asks for the drift view right.
	 */
	protected UserContext authorize(String sessionID)
			throws SecurityException, InternalServerErrorException {
		return authorize(sessionID, AppControlPluginConstants.APP_CONTROL_DRIFT_VIEW);
	}

	/**
	 * Flags every relay for update only when the serve-rulesets-from-relays system setting is on;
	 * otherwise it does nothing.
	 */
	private void updateRelays(final TNSession session) throws SQLException {
		if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays,
				session)) {
			HostPeer.requireUpdateOnAllRelays(session);
		}
	}

	/**
	 * Reviews the changes matched by whereScope on one host. For a hash ruleset, the scope is
	 * widened to every unreviewed change on that host whose SHA-256 appears in the original match.
	 * For example, reviewing hash H at path A also reviews H at path B. Rules are then added, the
	 * changes marked reviewed, and affected hosts updated if the ruleset changed.
	 */
	private void reviewDriftOnHost(Integer hostID, Where whereScope,
			Action action, final TNTransaction transaction) throws Exception {

		boolean reviewHash;
		Integer rulesetType = AppControlRulesetUtilities.getRulesetTypeForHost(hostID, transaction);
		reviewHash = AppControlRuleset.isHashRulesetType(rulesetType);

		// When reviewing a hash drift item, ensure to also review changes
		// made to the same file (represented by the same SHA-256 hash)
		if (reviewHash) {
			// A distinct subselect of the hashes in the original scope, matched case-insensitively
			// against SHA256 in the widened predicate.
			Criteria hashCriteria = new Criteria().setDistinct().where(whereScope).and(AppControlInventoryChange.HOSTID.eq(hostID));
			Select hashSelect = Select.SelectHelper.create(AppControlInventoryChange.SHA256, hashCriteria);
			whereScope = new Where(AppControlInventoryChange.SHA256, Where.IN_CASE_INSENSITIVE, hashSelect).and(
					AppControlInventoryChange.REVIEWED.eq(Boolean.FALSE)).and(AppControlInventoryChange.HOSTID.eq(hostID));
		}
		// Loads only the columns the rule infos need.
		Criteria criteria = whereScope.criteria().addPropertiesToPopulate(REVIEW_COMPUTER_PROPERTIES);

		List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.doSelect(criteria, transaction);
		if (changes.size() > 0) {
			Set<FileRuleInfo> fileRuleInfos = new HashSet<>();
			Set<HashRuleInfo> hashRuleInfos = new HashSet<>();
			Set<String> fileNames = new HashSet<>();

			Long rulesetID = AppControlRulesetUtilities.getRulesetIDForHost(hostID, transaction);
			AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);
			boolean isFileRuleset = ruleset.isFileRuleset();

			for (AppControlInventoryChange change : changes) {
				fileNames.add(change.getFileName());

				if (isFileRuleset) {
					fileRuleInfos.add(new FileRuleInfo(change.getSha256(), change.getPath(), change.getSize(), change.getFileName()));
				} else {
					hashRuleInfos.add(new HashRuleInfo(change.getSha256(), change.getSize()));
				}
			}
			// Keep lists of all hosts to be updated
			final List<Integer> hostsToUpdate;
			// A shared ruleset affects every host using it; otherwise only this host needs an
			// update.
			if (ruleset.isShared()) {
				hostsToUpdate = new ArrayList<>(AppControlRulesetPeer.getHostIDsWithRuleset(rulesetID, transaction));
			} else {
				hostsToUpdate = Collections.singletonList(hostID);
			}

			boolean rulesetChanged = false;
			if (isFileRuleset) {
				// The single-rule call is used when the set holds exactly one entry, and the bulk
				// call for two or more. The set is never empty here, because at least one change
				// was loaded.
				rulesetChanged = fileRuleInfos.size() == 1 ?
						AppControlRulesUpdate.addFileRule(rulesetID, fileRuleInfos.iterator().next(), action.toString(),
								transaction) :
						AppControlRulesUpdate.addFileRules(rulesetID, fileRuleInfos, action.toString(), transaction);
			} else {
				rulesetChanged = hashRuleInfos.size() == 1 ?
						AppControlRulesUpdate.addRule(rulesetID, hashRuleInfos.iterator().next(), action.toString(), transaction) :
						AppControlRulesUpdate.addRules(rulesetID, hashRuleInfos, action.toString(), transaction);
			}
			// Reviewed status is set from the predicate even when rulesetChanged is false.
			AppControlInventoryChangePeer.setReviewed(whereScope, Boolean.TRUE, transaction);
			if (rulesetChanged) {
				updateRelays(transaction);
				// After the commit is visible, the hosts are updated using the transaction's
				// context; a failure is only logged.
				transaction.performWhenChangesVisible(
						() -> {
							try {
								new HostUpdateNowCommand(hostsToUpdate, transaction.getContext()).execute();
							} catch (Exception e) {
								log.error("Failed to update hosts after ruleset update", e);
							}
						});
			}
		}
	}

	// Rethrows any throwable without declaring it, for use inside lambdas.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, and T is inferred as an unchecked type at each call site,
		// so the original throwable propagates unchanged. The RuntimeException return type lets
		// callers write "throw sneakyThrow(e)" to satisfy flow analysis.
		throw (T) thrown;
	}

}
