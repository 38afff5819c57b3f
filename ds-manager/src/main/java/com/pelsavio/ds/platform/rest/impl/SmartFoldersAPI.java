/*
 * Serves the smart folder REST endpoints: create or duplicate, update, list as a tree, fetch one
 * folder with its children and ancestor chain, delete, synchronize, list the hosts a folder
 * matches, and read or set a folder's type. Every call first resolves a UserContext from the
 * session id; calls that change data use authorize with the host-group add-and-remove right, while
 * most reads only use authenticate. Create and update pass through validateSmartFolderRequest,
 * which walks each query group and query against the loaded query definitions and rewrites list
 * labels into keys on the request objects in place. Those same objects are then serialized with
 * Gson into the folder's query JSON, and getQueryGroupsFromJson reads that JSON back when a folder
 * is returned.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.google.gson.Gson;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.api.ISmartFoldersAPI;
import com.pelsavio.ds.platform.rest.object.smartfolder.CreateSmartFolderRequest;
import com.pelsavio.ds.platform.rest.object.smartfolder.CreateSmartFolderResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ListHostsResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ListParentSmartFolderResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ListQueryDefinitionsResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ListSmartFoldersResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ParentSmartFolderSummary;
import com.pelsavio.ds.platform.rest.object.smartfolder.QueryDefinition;
import com.pelsavio.ds.platform.rest.object.smartfolder.QueryDefinitionElement;
import com.pelsavio.ds.platform.rest.object.smartfolder.QueryDefinitionGroup;
import com.pelsavio.ds.platform.rest.object.smartfolder.QueryGroup;
import com.pelsavio.ds.platform.rest.object.smartfolder.QueryGroupSummary;
import com.pelsavio.ds.platform.rest.object.smartfolder.QuerySummary;
import com.pelsavio.ds.platform.rest.object.smartfolder.SmartFolderSummary;
import com.pelsavio.ds.platform.rest.object.smartfolder.UpdateSmartFolderRequest;
import com.pelsavio.manager.core.smartfolders.Model;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The authorize and authenticate calls used by every endpoint are inherited from AuthorizedAPI.
 * All helpers are static and share no state beyond the logger.
 */
public class SmartFoldersAPI extends AuthorizedAPI implements ISmartFoldersAPI {

	/**
	 * Validation failures are logged here at debug level just before their BadRequestException is
	 * thrown. A failure to load query definitions is logged at error level.
	 */
	protected static final Log log = LogFactory.getLog(SmartFoldersAPI.class);

	/**
	 * Convert a REST Comparison type to an internal representation. If the provided REST Comparison is null, Model.Comparison.AND is returned.
	 *
	 * @param comparison The REST Comparison to convert
	 * @return The Model.Comparison
	 */
	public static Model.Comparison convertComparison(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison comparison) {
		// The mapping is by constant name, so the REST and internal enums must share names. A REST
		// constant with no internal counterpart makes valueOf throw IllegalArgumentException.
		if (comparison == null) {
			return Model.Comparison.AND;
		}
		return Model.Comparison.valueOf(comparison.toString());
	}

	/**
	 * This is the reverse mapping, used when building responses, and it has the same null-to-AND
	 * default. It matters because stored folders may have no group comparison.
	 */
	private static com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison convertComparison(Model.Comparison smartFolderComparison) {
		if (smartFolderComparison == null) {
			return com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison.AND;
		}
		return com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison.valueOf(smartFolderComparison.toString());
	}

	/**
	 * Unlike the comparison converters there is no null default here, so a null key fails at
	 * toString. The mapping is by constant name.
	 */
	private static com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key convertKey(Model.Key smartFolderKey) {
		return com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key.valueOf(smartFolderKey.toString());
	}

	/**
	 * Maps by constant name, with no null handling. Callers only pass the secondary operator after
	 * checking that it is non-null.
	 */
	private static com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator convertOperator(Model.Operator smartFolderOperator) {
		return com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator.valueOf(smartFolderOperator.toString());
	}

	/**
	 * Create a new smart folder, or duplicate an existing one
	 *
	 * @param sID Session Id of authenticated session
	 * @param request CreateSmartFolderRequest
	 */
	@Override
	public CreateSmartFolderResponse createSmartFolder(String sID, CreateSmartFolderRequest request) throws Exception {
		// Authorization happens before any database access. The returned context supplies both the
		// connection and the locale for error messages.
		UserContext context = authorize(sID, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE);
		// Validate input before creating anything
		try (TNConnection connection = context.beginConnection()){
			// The resource manager localizes every validation message for the caller's locale.
			ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
			// A duplicate request skips full validation. Only the source id is checked, and the
			// other request fields are neither validated nor passed to duplicateSmartFolder.
			if(request.getDuplicateOf() != null) {
				// Verify that the smart folder to duplicate exists
				try {
					// The returned folder is discarded. The call serves purely as an existence
					// check, and its not-found exception is turned into a 400 with the missing id
					// in the message.
					SmartFolderPeer.retrieveByPK(request.getDuplicateOf(), connection);
				} catch (ObjectNotFoundSQLException e) {
					throw new BadRequestException(rm.format("error.smartFolders.notFoundWithId", new Object[] {request.getDuplicateOf()}));
				}

			}else {
				// A null smartFolderId makes the uniqueness check treat any same-named sibling as
				// a conflict. Validation runs on a read connection that closes before the folder
				// is created.
				validateSmartFolderRequest(request.getName(), request.getAwsTagFoldersNameKey(), request.getGcpLabelFoldersNameKey(), request.getComparison(), request.getQueryGroups(),
					request.getParent(), null, connection, rm, com.pelsavio.ds.platform.rest.object.smartfolder.Model.ValidationType.CREATE);
			}
		}
		// Create the smart folder
		String queryJson = "";
		// The query JSON stays empty when no groups are sent. Validation above may already have
		// replaced list labels with keys inside these group objects, so the stored JSON carries
		// keys.
		if (request.getQueryGroups() != null) {
			queryJson = getQueryJsonFromQueryGroups(request.getQueryGroups());
		}
		// Declared final so each branch below must assign it exactly once.
		final Long smartFolderId;
		if (request.getDuplicateOf() != null) {
			smartFolderId = SmartFolderUtilities.duplicateSmartFolder(request.getDuplicateOf(), context);
		} else {
			// A null request comparison is stored as AND through convertComparison.
			smartFolderId = SmartFolderUtilities.createSmartFolder(request.getName(), queryJson, convertComparison(request.getComparison()),
					request.getAwsTagFoldersNameKey(), request.getGcpLabelFoldersNameKey(), request.getParent(), context);
		}
		// Only the new folder id is returned. Clients must fetch the folder to see what was
		// stored.
		return new CreateSmartFolderResponse().withSmartFolderID(smartFolderId);
	}

	/**
	 * Convert a list of QueryGroup rest objects to JSON for use in the SmartFolder or {@link com.pelsavio.manager.core.smartfolders.QueryGroup}
	 *
	 * @param queryGroups List of {@link QueryGroup} rest objects to convert to JSON
	 * @return JSON representation of the list of {@link QueryGroup} rest objects
	 */

	public static String getQueryJsonFromQueryGroups(List<QueryGroup> queryGroups) {
		// The list must be non-null, since toArray is called on it directly. The create and update
		// callers check for null before getting here.
		QueryGroup[] queryGroupArray = queryGroups.toArray(new QueryGroup[0]);
		return getQueryJsonFromQueryGroups(queryGroupArray);
	}

	/**
	 * Convert an array of QueryGroup rest objects to JSON for use in the SmartFolder or {@link com.pelsavio.manager.core.smartfolders.QueryGroup}
	 *
	 * @param queryGroups Array of {@link QueryGroup} rest objects to convert to JSON
	 * @return JSON representation of the array of {@link QueryGroup} rest objects
	 */
	private static String getQueryJsonFromQueryGroups(QueryGroup[] queryGroups) {
		// A missing list or a first group without a query yields an empty string, meaning "no
		// query". Only element zero is inspected, so every later element must be non-null for the
		// loop below.
		if (queryGroups == null || queryGroups.length <= 0 || queryGroups[0] == null || queryGroups[0].getQuery() == null) {
			return "";
		}
		for (QueryGroup queryGroup : queryGroups) {
			// This mutates the caller's groups so that the stored JSON always records an explicit
			// comparison, defaulting each missing one to AND.
			if (queryGroup.getComparison() == null) {
				queryGroup.setComparison(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison.AND);
			}
		}
		// The array is written as a JSON array of QueryGroup objects. getQueryGroupsFromJson
		// parses it back into the same type.
		Gson gson = new Gson();
		return gson.toJson(queryGroups);
	}

	/**
	 * Update a smart folder.
	 *
	 * @param sID Session Id of authenticated session
	 * @param smartFolderID Id of the smart folder to update
	 * @param request UpdateSmartFolderRequest
	 * @throws Exception Any error encountered while trying to perform the specified Operation
	 */
	@Override
	public void updateSmartFolder(String sID, long smartFolderID, UpdateSmartFolderRequest request) throws Exception {
		// Requires the same right as create. The whole update runs in one transaction so that
		// children are rebuilt together with the folder change.
		UserContext context = authorize(sID, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE);
		// Start Transaction
		try (TNTransaction transaction = context.beginTransaction()) {
			// An unknown id surfaces as the exception thrown by retrieveByPK rather than as a
			// BadRequestException.
			SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(smartFolderID, transaction);
			ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
			// When no parent is sent, the folder's current parent is used, so name uniqueness is
			// checked among its actual siblings. Passing smartFolderID lets the folder keep its
			// own name.
			validateSmartFolderRequest(request.getName(), request.getAwsTagFoldersNameKey(), request.getGcpLabelFoldersNameKey(), request.getComparison(), request.getQueryGroups(),
					request.getParent() != null ? request.getParent() : smartFolder.getParentSmartFolderID(), smartFolderID, transaction, rm, com.pelsavio.ds.platform.rest.object.smartfolder.Model.ValidationType.UPDATE);
			// The name is always overwritten. Validation for UPDATE has already rejected a null or
			// empty name.
			smartFolder.setName(request.getName());
			List <QueryGroup> queryGroups = request.getQueryGroups();
			// This is the same emptiness test getQueryJsonFromQueryGroups applies. An empty or
			// query-less first group clears the stored query.
			if (queryGroups == null || queryGroups.size() <= 0 || queryGroups.get(0) == null || queryGroups.get(0).getQuery() == null) {
				smartFolder.setQueryJson("");
			} else {
				smartFolder.setQueryJson(getQueryJsonFromQueryGroups(queryGroups.toArray(new QueryGroup[0])));
			}
			// A null comparison resets the stored group comparison to AND. It does not keep the
			// old value.
			smartFolder.setQueryGroupComparison(convertComparison(request.getComparison()));
			// The parent only changes when a positive id is given. A null or non-positive parent
			// leaves the current parent untouched, so this call cannot move a folder to the root.
			if (request.getParent() != null && request.getParent() > 0) {
				// Walks up from the requested parent to a root, rejecting the move if this folder
				// appears on the path. Example: folder 5 has child 7; asking for parent 7 visits
				// 7, then 7's parent 5, which equals 5, so the move is refused. Validation already
				// confirmed that the requested parent exists.
				Long ancestorId = request.getParent();
				while (ancestorId != null) {
					if (ancestorId == smartFolderID) {
						throw new BadRequestException("A smart folder cannot be placed under itself or one of its descendants.");
					}
					// Each step loads one ancestor, so the cost grows with the depth of the tree.
					// The comparison above unboxes the Long, so ids compare by value.
					ancestorId = SmartFolderPeer.retrieveByPK(ancestorId, transaction).getParentSmartFolderID();
				}
				smartFolder.setParentSmartFolderID(request.getParent());
			}

			// The old keys must be read before the setters below overwrite them.
			String oldAwsTagKey = smartFolder.getAwsTagKey();
			// Null or empty request keys are normalized to an empty string before being compared
			// and stored.
			String newAwsTagKey = StringUtils.isEmpty(request.getAwsTagFoldersNameKey()) ? "" : request.getAwsTagFoldersNameKey();
			String oldGcpLabelKey = smartFolder.getGcpLabelKey();
			String newGcpLabelKey = StringUtils.isEmpty(request.getGcpLabelFoldersNameKey()) ? "" : request.getGcpLabelFoldersNameKey();

			// StringUtils.equals is null-safe. A change in either key triggers the rebuild logic
			// below.
			boolean isAwsTagKeyChanges = !StringUtils.equals(oldAwsTagKey, newAwsTagKey);
			boolean isGcpLabelKeyChanges = !StringUtils.equals(oldGcpLabelKey, newGcpLabelKey);
			// There are three outcomes when a key changed. If both keys are cleared, the folder
			// becomes STANDARD and its children go. If a key is set on a folder that had none, it
			// becomes a tag root and its children are regenerated. If it switches between keys,
			// its direct children are deleted and regenerated.
			if (isAwsTagKeyChanges || isGcpLabelKeyChanges) {
				smartFolder.setAwsTagKey(newAwsTagKey);
				smartFolder.setGcpLabelKey(newGcpLabelKey);

				// Clearing both keys turns a generated hierarchy back into a plain folder, so the
				// generated children are removed.
				if (StringUtils.isEmpty(newAwsTagKey) && StringUtils.isEmpty(newGcpLabelKey)) {
					smartFolder.setType(SmartFolder.Type.STANDARD);
					SmartFolderUtilities.deleteAllChildrenOfSmartFolder(smartFolder, transaction);
				} else {
					// Both old keys were empty, so this folder was not yet a tag root and its type
					// must change.
					if (StringUtils.isEmpty(oldAwsTagKey) && StringUtils.isEmpty(oldGcpLabelKey)) {
						smartFolder.setType(SmartFolder.Type.HIERARCHICAL_TAG_ROOT);
						// Delete all existing child smart folders
						SmartFolderUtilities.deleteAllChildrenOfSmartFolder(smartFolder, transaction);
						SmartFolderUtilities.createHierarchicalChildFolders(smartFolder, transaction);
					} else {
						// delete all child
						Criteria criteria = new Criteria().where("ParentSmartFolderID", smartFolder.getSmartFolderID());
						List<SmartFolder> childList = SmartFolderPeer.doSelect(criteria, transaction);
						for (SmartFolder child : childList) {
							child.auditDeleted(transaction);
							child.delete(transaction);
						}
						// Children are recreated from the newly set key within the same
						// transaction.
						SmartFolderUtilities.createHierarchicalChildFolders(smartFolder, transaction);
					}
				}
			} else {
				// When neither key changed, folders without a key skip this step. Folders with a
				// key are passed to synchronizeSmartFolder inside this transaction.
				if (StringUtils.isNotEmpty(oldAwsTagKey) || StringUtils.isNotEmpty(oldGcpLabelKey)) {
					SmartFolderUtilities.synchronizeSmartFolder(smartFolder, transaction);
				}
			}

			// The order is save, then audit, then commit. Any exception thrown earlier skips the
			// commit, so none of the changes above are committed.
			smartFolder.save(transaction);
			smartFolder.auditUpdated(transaction);
			context.commit(transaction);
		}
	}

	/**
	 * List the all defined smart folders
	 *
	 * @param sID Session Id of authenticated session
	 */
	@Override
	public ListSmartFoldersResponse listSmartFolders(String sID) throws Exception {
		// Listing only requires a valid session, not the add-and-remove right.
		UserContext context = authenticate(sID);
		ListSmartFoldersResponse response = new ListSmartFoldersResponse();
		try (TNConnection connection = context.beginConnection()){
			Criteria criteria = new Criteria();
			// All folders are loaded in one query ordered by Name. Because grouping keeps this
			// order, roots and each child list come out sorted the same way.
			criteria.orderBy(SmartFolder.getSchemaTableStatic().get("Name"), true);
			List<SmartFolder> smartFolders = SmartFolderPeer.doSelect(criteria, connection);
			// Maps each parent id to its children so that the tree can be built recursively
			// without a query per folder.
			Map<Long, List<SmartFolder>> childMap = new HashMap<>();
			List<SmartFolder> rootFolders = new ArrayList<>();
			// Group the folders by their parent
			for(SmartFolder smartFolder : smartFolders) {
				// A folder with a parent goes into its parent's child list. A folder with a null
				// parent is a root.
				if(smartFolder.getParentSmartFolderID() != null) {
					List<SmartFolder> children = childMap.get(smartFolder.getParentSmartFolderID());
					if(children == null) {
						children = new ArrayList<>();
						childMap.put(smartFolder.getParentSmartFolderID(), children);
					}
					children.add(smartFolder);
				} else {
					rootFolders.add(smartFolder);
				}
			}
			// Only roots are added to the response directly. Their descendants are nested by
			// getSmartFolderSummary using childMap.
			for(SmartFolder smartFolder : rootFolders) {
				response.addSmartFolder(getSmartFolderSummary(smartFolder, childMap, connection));
			}
		}
		return response;
	}

	/**
	 * Get a smart folder
	 *
	 * @param sID Session Id of authenticated session
	 */
	@Override
	public com.pelsavio.ds.platform.rest.object.smartfolder.SmartFolder getSmartFolder(String sID, long smartFolderID) throws Exception {
		// Reading a single folder only needs authentication.
		UserContext context = authenticate(sID);
		com.pelsavio.ds.platform.rest.object.smartfolder.SmartFolder smartFolderSummary = null;
		try (TNConnection connection = context.beginConnection()){
			SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(smartFolderID, connection);

			// A null childMap makes the helper query children from the database one level at a
			// time, which is fine for a single subtree.
			smartFolderSummary = getSmartFolder(smartFolder, null, connection);
		}
		return smartFolderSummary;
	}

	/**
	 * Delete a Smart Folder
	 *
	 * @param sID Session Id of authenticated session
	 */
	@Override
	public void deleteSmartFolder(String sID, long smartFolderID) throws Exception {
		// Deletion is delegated within a transaction and committed only if deleteSmartFolder
		// returns normally.
		UserContext context = authorize(sID, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE);
		// Delete within a transaction
		try (TNTransaction transaction = context.beginTransaction()) {
			SmartFolderUtilities.deleteSmartFolder(smartFolderID, transaction);

			context.commit(transaction);
		}
	}

	/**
	 * Synchronize a smart folder
	 *
	 * @param sID Session Id of authenticated session
	 */
	@Override
	public void synchronizeSmartFolder(String sID, long smartFolderID) throws Exception {
		// Synchronization needs the modify right and runs in a transaction that is committed at
		// the end.
		UserContext context = authorize(sID, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE);
		// Synchronize within a transaction
		try (TNTransaction transaction = context.beginTransaction()) {
			SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(smartFolderID, transaction);

			SmartFolderUtilities.synchronizeSmartFolder(smartFolder, transaction);

			context.commit(transaction);
		}
	}

	/**
	 * Returns the folder's ancestors from the root down, with the folder itself last. It needs the
	 * modify right even though it only reads, and its transaction is never committed because
	 * nothing is written.
	 */
	@Override
	public ListParentSmartFolderResponse getParentSmartFolders(String sID, long smartFolderID) throws Exception {
		UserContext context = authorize(sID, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE);
		try (TNTransaction transaction = context.beginTransaction()) {
			SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(smartFolderID, transaction);
			return getParentSmartFoldersInternal(smartFolder, transaction);
		}
	}

	/**
	 * Checks run in a fixed order and the first failure throws a localized BadRequestException.
	 * The order is: parent exists, name present (except PREVIEW), name unique among siblings
	 * (CREATE and UPDATE), group comparison, each query group against the definitions, then the
	 * tag and label keys. Query values may be rewritten in place.
	 */
	public static void validateSmartFolderRequest(String name, String awsTagKey, String gcpLabelKey,  com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison queryGroupComparison, List<QueryGroup> queryGroups,
			Long parentSmartFolderId, Long smartFolderId, TNSession connection, ResourceManager rm, com.pelsavio.ds.platform.rest.object.smartfolder.Model.ValidationType validationType) throws SQLException  {
		// The same Criteria object is used for the parent lookup and then replaced for the
		// uniqueness query.
		Criteria criteria = new Criteria();
		// Check parent Smart Folder ID
		if(parentSmartFolderId != null) {
			// A select is used rather than retrieveByPK, so a missing parent shows up as an empty
			// list instead of an exception.
			criteria.where("SmartFolderID", parentSmartFolderId);
			List<SmartFolder> folderList = SmartFolderPeer.doSelect(criteria, connection);
			if(folderList.isEmpty()) {
				log.debug("Error validating smart folder: " + rm.getString("error.smartFolders.parentNotFound"));
				throw new BadRequestException(rm.getString("error.smartFolders.parentNotFound"));
			}
		}
		// Name is required
		if(!validationType.equals(com.pelsavio.ds.platform.rest.object.smartfolder.Model.ValidationType.PREVIEW)) {
			if(name == null || name.isEmpty()) {
				log.debug("Error validating smart folder: " + rm.getString("error.smartFolders.emptyName"));
				throw new BadRequestException(rm.getString("error.smartFolders.emptyName"));
			}
		}

		// Name must be unique within a folder
		if(validationType.equals(com.pelsavio.ds.platform.rest.object.smartfolder.Model.ValidationType.CREATE) || validationType.equals(com.pelsavio.ds.platform.rest.object.smartfolder.Model.ValidationType.UPDATE)) {
			// Names match case-insensitively, so "Linux" conflicts with an existing "linux" under
			// the same parent. Root-level folders need IS NULL, because an equality test against
			// null would match nothing.
			criteria = new Criteria(new Where("Name", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, name));
			if(parentSmartFolderId == null) {
				criteria.where(Where.AND, new Where("ParentSmartFolderID", Where.IS_NULL));
			} else {
				criteria.where(Where.AND, new Where("ParentSmartFolderID", parentSmartFolderId));
			}
			List<SmartFolder> folderList = SmartFolderPeer.doSelect(criteria, connection);
			// A null smartFolderId marks a create, and any match at all is a conflict.
			if(smartFolderId == null && ! folderList.isEmpty()) {
				// This is a create
				log.debug("Error validating smart folder: " + rm.getString("error.smartFolders.NameAlreadyInUse"));
				throw new BadRequestException(rm.getString("error.smartFolders.NameAlreadyInUse"));
			} else if(!folderList.isEmpty()) {
				// This is an update;
				SmartFolder currentSmartFolder = folderList.get(0);
				// For an update only the first match is compared. Renaming folder 12 from "Web" to
				// "WEB" matches folder 12 itself and is accepted, while a match on another folder
				// is rejected.
				if(!currentSmartFolder.getSmartFolderID().equals(smartFolderId)) {
					log.debug("Error validating smart folder: " + rm.getString("error.smartFolders.NameAlreadyInUse"));
					throw new BadRequestException(rm.getString("error.smartFolders.NameAlreadyInUse"));
				}
			}
		}
		// Without a top-level comparison, at most one group is allowed, since there is nothing to
		// combine several with. Later conversion turns the null into AND.
		if(queryGroupComparison == null) {
			if(queryGroups != null && queryGroups.size() > 1) {
				log.debug("Error validating smart folder: " + rm.getString("error.smartFolders.invalidGroupCompare"));
				throw new BadRequestException(rm.getString("error.smartFolders.invalidGroupCompare"));
			}
		}


		// These flags are computed once and used by the empty-query check and the both-keys check
		// below.
		boolean awsTagKeyEmpty = StringUtils.isEmpty(awsTagKey);
		boolean gcpLabelKeyEmpty = StringUtils.isEmpty(gcpLabelKey);

		// Any non-null list, even an empty one, takes this branch, which skips the tag or label
		// key requirement below.
		if (queryGroups != null) {
			Map<com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key, QueryDefinition> queryDefinitionMap;
			try {
				// The definitions come from SmartFoldersUIAPI on the same connection. Any failure
				// becomes a generic bad-request message, and the cause is logged at error level.
				ListQueryDefinitionsResponse queryDefinitionsResponse = SmartFoldersUIAPI.listQueryDefinitions(connection, rm);
				queryDefinitionMap = getQueryDefinitionMap(queryDefinitionsResponse);
			} catch (Exception e) {
				log.error("Unable to get query definitions", e);
				throw new BadRequestException(rm.getString("error.smartFolders.queryDefinitionError"));
			}
			// The group number is 1-based so that it can be shown directly in the error message.
			int counter = 0;
			for (QueryGroup queryGroup : queryGroups) {
				counter = counter + 1;
				// Validation stops at the first group that has an error. Earlier groups may
				// already have had their values rewritten from labels to keys.
				String queryGroupError = getQueryGroupErrors(counter, queryGroup, rm, queryDefinitionMap);
				if(!queryGroupError.equals("")) {
					log.debug("Error validating smart folder: " + queryGroupError);
					throw new BadRequestException(queryGroupError);
				}

			}
		}
		// Without query groups, an AWS tag key or a GCP label key is required
		else if (awsTagKeyEmpty && gcpLabelKeyEmpty){
			// The message depends on the validation type. For any type other than the three
			// checked, the message stays empty.
			String errorMessage = "";
			if(validationType == com.pelsavio.ds.platform.rest.object.smartfolder.Model.ValidationType.CREATE){
				errorMessage = rm.getString("error.smartFolders.emptyQuery.create");
			} else if (validationType == com.pelsavio.ds.platform.rest.object.smartfolder.Model.ValidationType.PREVIEW){
				errorMessage = rm.getString("error.smartFolders.emptyQuery.preview");
			} else if (validationType == com.pelsavio.ds.platform.rest.object.smartfolder.Model.ValidationType.UPDATE){
				errorMessage = rm.getString("error.smartFolders.emptyQuery.update");
			}
			log.debug("Error validating smart folder: " + errorMessage);
			throw new BadRequestException(errorMessage);
		}

		// The user should not be able to set AWS Tag and GCP Label keys at the same time
		if (!awsTagKeyEmpty && !gcpLabelKeyEmpty){
			// Both keys set is rejected whether or not query groups were supplied.
			String errorMessage = rm.getString("error.smartFolders.onlyOneAwsTagOrGcpLabelAllowed");
			log.debug("Error validating smart folder: " + errorMessage);
			throw new BadRequestException(errorMessage);
		}
	}

	/**
	 * Translates a display label into its list key for the primary value list. If no label
	 * matches, the original value is returned, so a value that is already a key passes through
	 * unchanged.
	 */
	private static String getQueryValueFromLabel(QueryDefinition queryDefinition, String value) {
		String tempValue = "";
		tempValue = getQueryValueFromLabel(queryDefinition.getValueList(), value);
		if (!tempValue.equals("")) {
			return tempValue;
		}
		return value;
	}

	/**
	 * Performs a depth-first, case-insensitive label search over nested elements, and the first
	 * match in list order wins. An empty string means nothing matched. Both the value and every
	 * label must be non-null.
	 */
	private static String getQueryValueFromLabel(List<QueryDefinitionElement> elementList, String value) {
		String tempValue = "";
		for (QueryDefinitionElement element : elementList) {
			if (value.toLowerCase().equals(element.getLabel().toLowerCase())) {
				return element.getKey();
			}
			// Children are searched only when present. A match found below is returned at once, so
			// later siblings are never examined.
			if (!element.getChildQueryDefinitionElement().isEmpty()) {
				tempValue = getQueryValueFromLabel(element.getChildQueryDefinitionElement(), value);
			}
			if (!tempValue.equals("")) {
				return tempValue;
			}
		}
		return tempValue;
	}

	/**
	 * Checks list membership by exact, case-sensitive key, depth-first through nested elements.
	 * Labels have already been converted to keys by getQueryGroupErrors.
	 */
	private static boolean validateValueFromQueryDefinitionList(List<QueryDefinitionElement> elementList, String value) {
		boolean isInList = false;
		for (QueryDefinitionElement element : elementList) {
			if (value.equals(element.getKey())) {
				return true;
			}
			if (!element.getChildQueryDefinitionElement().isEmpty()) {
				isInList = validateValueFromQueryDefinitionList(element.getChildQueryDefinitionElement(), value);
			}
			if (isInList) {
				return isInList;
			}
		}
		return false;
	}

	/**
	 * The flag picks the primary or the secondary type and list. LIST needs membership, DATE must
	 * parse as an ISO date, and NUMBER must parse as a float, so "abc" gives numberIsInvalid.
	 * Other value types are not checked, and an empty string means valid.
	 */
	private static String validateValueFromQueryDefinintion(QueryDefinition queryDefinition, String value, ResourceManager rm, boolean secondaryOperator) {
		QueryDefinition.ValueType valueType;
		List<QueryDefinitionElement> valueList;
		if (secondaryOperator) {
			valueType = queryDefinition.getSecondaryValueType();
			valueList = queryDefinition.getSecondaryValueList();
		} else {
			valueType = queryDefinition.getValueType();
			valueList = queryDefinition.getValueList();
		}
		if (valueType.equals(QueryDefinition.ValueType.LIST)) {
			boolean isInList = validateValueFromQueryDefinitionList(valueList, value);
			if (!isInList) {
				return rm.getString("error.smartFolders.valueNotInList");
			}
		} else if (valueType.equals(QueryDefinition.ValueType.DATE)) {
			try {
				DateUtilities.parseDateISO(value);
			} catch (Exception e) {
				return rm.getString("error.smartFolders.dateIsInvalid");
			}
		} else if (valueType.equals(QueryDefinition.ValueType.NUMBER)) {
			try {
				NumberUtils.createFloat(value);
			} catch (Exception e) {
				return rm.getString("error.smartFolders.numberIsInvalid");
			}
		}
		return "";
	}

	/**
	 * Flattens every definition group into one map keyed by query key. If two definitions share a
	 * key, the later one replaces the earlier.
	 */
	private static Map<com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key, QueryDefinition> getQueryDefinitionMap(ListQueryDefinitionsResponse queryDefinitionsResponse) {
		Map <com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key, QueryDefinition> returnMap = new HashMap<>();
		for (QueryDefinitionGroup group : queryDefinitionsResponse.getQueryDefinitionGroups()) {
			for (QueryDefinition queryDefinition : group.getQueryDefinitions()) {
				returnMap.put(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key.getKeyFromString(queryDefinition.getQueryKey().getKey()), queryDefinition);
			}
		}
		return returnMap;
	}

	/**
	 * A null or empty stored query yields an empty array, so Arrays.asList in getSmartFolder
	 * returns an empty list instead of failing to parse.
	 */
	private static QueryGroup[] getQueryGroupsFromJson(String queryJson) {
		if (queryJson == null || queryJson.isEmpty()) {
			return new QueryGroup[0];
		} 
		Gson gson = new Gson();
		return gson.fromJson(queryJson, QueryGroup[].class);
	}

	/**
	 * Generates a SmartFolderSummary tree recursively
	 *
	 * @param smartFolder The SmartFolder to generate the summary for
	 * @param childMap A search map already populated so we don't spend lots of time re-searching for all of the children
	 * @param session The current session
	 * @return The SmartFolderSummary object tree
	 * @throws Exception Upon error
	 */
	private static SmartFolderSummary getSmartFolderSummary(SmartFolder smartFolder, Map<Long, List<SmartFolder>> childMap, TNSession session) throws Exception {
		// The child list stays null, not empty, when a folder has no children, so the response
		// omits the field.
		List<SmartFolderSummary> childSmartFolderSummaries = null;

		// The map mode is used by listSmartFolders after one bulk select. Without a map, this
		// issues one select per folder visited.
		if(childMap != null) {
			// Construct the children using the search map
			List<SmartFolder> childSmartFolders = childMap.get(smartFolder.getSmartFolderID());
			if(childSmartFolders != null) {
				childSmartFolderSummaries = new ArrayList<>();
				for(SmartFolder childSmartFolder : childSmartFolders) {
					childSmartFolderSummaries.add(getSmartFolderSummary(childSmartFolder, childMap, session));
				}
			}
		} else {
			// No search map, so query the children from the database
			Criteria criteria = new Criteria(new Where("ParentSmartFolderID", smartFolder.getSmartFolderID()));
			List<SmartFolder> childSmartFolders = SmartFolderPeer.doSelect(criteria, session);
			if(!childSmartFolders.isEmpty()) {
				childSmartFolderSummaries = new ArrayList<>();
				for(SmartFolder childSmartFolder : childSmartFolders) {
					childSmartFolderSummaries.add(getSmartFolderSummary(childSmartFolder, null , session));
				}
			}
		}
		// The type is sent as its integer value, the same form used by getSmartFolderType and
		// setSmartFolderType.
		return new SmartFolderSummary().withSmartFolderId(smartFolder.getSmartFolderID()).withName(smartFolder.getName()).withParentSmartFolderId(smartFolder.getParentSmartFolderID())
				.withType(smartFolder.getType().getIntValue()).withChildSmartFolders(childSmartFolderSummaries);
	}

	/**
	 * Convert the query groups of a SmartFolder into a REST QueryGroupSummary list
	 *
	 * @param rm The ResourceManager
	 * @param smartFolder The SmartFolder to convert the query groups for
	 * @param session The current session
	 * @return The list of QueryGroupSummary
	 */
	private static List<QueryGroupSummary> getQueryGroupSummaryForSmartFolder(ResourceManager rm, SmartFolder smartFolder, TNSession session) {
		// Turns the folder's stored query groups into display form. Keys, operators and values are
		// rendered through SmartFolderUtilities in the caller's locale, while the raw key and
		// operator enums are kept beside them.
		List<QueryGroupSummary> returnList = new ArrayList<>();
		for(com.pelsavio.manager.core.smartfolders.QueryGroup queryGroup : smartFolder.getQueryGroups()) {
			QueryGroupSummary queryGroupSummary = new QueryGroupSummary();
			queryGroupSummary.setComparison(convertComparison(queryGroup.getComparison()));
			for(com.pelsavio.manager.core.smartfolders.Query query : queryGroup.getQuery()) {
				QuerySummary querySummary = new QuerySummary();
				querySummary.setKey(convertKey(query.getKey()));
				querySummary.setDisplayKey(SmartFolderUtilities.getKeyDisplayStringWithKeyGroup(rm, query.getKey().toString()));
				querySummary.setOperator(convertOperator(query.getOperator()));
				querySummary.setDisplayOperator(SmartFolderUtilities.getDisplayStringForSmartFolderProperty(rm, query.getOperator().toString()));
				// A missing value is left unset rather than rendered. Queries with the NEVER
				// operator may carry no value.
				if(query.getValue() != null) {
					querySummary.setValue(SmartFolderUtilities.getDisplayValueFromString(rm, query.getKey().toString(), query.getValue().toString(), session));
				}

				// Secondary fields are only filled when present. They are set only for key types
				// that use a second operator.
				if(query.getSecondaryOperator() != null) {
					querySummary.setSecondaryOperator(convertOperator(query.getSecondaryOperator()));
					querySummary.setSecondaryDisplayOperator(SmartFolderUtilities.getDisplayStringForSmartFolderProperty(rm, query.getSecondaryOperator().toString()));
				}
				if(query.getSecondaryValue() != null) {
					querySummary.setSecondaryValue(SmartFolderUtilities.getDisplayValueFromString(rm, query.getKey().toString(), query.getSecondaryValue().toString(), session));
				}
				queryGroupSummary.addQuery(querySummary);
			}
			returnList.add(queryGroupSummary);
		}
		return returnList;
	}

	/**
	 * Gets the parent smart folders for the given smart folder
	 *
	 * @param smartFolder The smart folder to get the parents for
	 * @param session The current session
	 * @return The list of ParentSmartFolderSummary objects
	 * @throws Exception Upon an error
	 */
	private static ListParentSmartFolderResponse getParentSmartFoldersInternal(SmartFolder smartFolder, TNSession session) throws Exception {
		// The locale comes from the session, so display strings match the caller.
		ResourceManager rm = ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS);
		// Write all of the parent SmartFolders to an ArrayList
		Long parentSmartFolderId = smartFolder.getParentSmartFolderID();
		List<ParentSmartFolderSummary> parentSmartFolders = new ArrayList<>();
		// Walks up one retrieveByPK per level, collecting ancestors from the nearest up. For C
		// under B under A, it collects [B, A], reverses to [A, B], then appends C, giving [A, B,
		// C].
		while(parentSmartFolderId != null) {
			SmartFolder parentSmartFolder = SmartFolderPeer.retrieveByPK(parentSmartFolderId, session);
			ParentSmartFolderSummary parentSmartFolderSummary = new ParentSmartFolderSummary();
			parentSmartFolderSummary.setComparison(convertComparison(parentSmartFolder.getQueryGroupComparison()));
			parentSmartFolderSummary.setQueryGroups(getQueryGroupSummaryForSmartFolder(rm, parentSmartFolder, session));
			parentSmartFolderSummary.setName(parentSmartFolder.getName());
			parentSmartFolderSummary.setSmartFolderID(parentSmartFolder.getSmartFolderID());
			parentSmartFolders.add(parentSmartFolderSummary);
			parentSmartFolderId = parentSmartFolder.getParentSmartFolderID();
		}

		// Reverse the list
		Collections.reverse(parentSmartFolders);
		// Add the current SmartFolder last
		ParentSmartFolderSummary parentSmartFolderSummary = new ParentSmartFolderSummary();
		parentSmartFolderSummary.setComparison(convertComparison(smartFolder.getQueryGroupComparison()));
		parentSmartFolderSummary.setQueryGroups(getQueryGroupSummaryForSmartFolder(rm, smartFolder, session));
		parentSmartFolderSummary.setName(smartFolder.getName());
		parentSmartFolderSummary.setSmartFolderID(smartFolder.getSmartFolderID());
		parentSmartFolders.add(parentSmartFolderSummary);
		return new ListParentSmartFolderResponse().withParentSmartFolder(parentSmartFolders);

	}

	/**
	 * Builds the REST SmartFolder with its child summaries and its chain of parents
	 *
	 * @param smartFolder The SmartFolder to convert
	 * @param childMap A search map already populated so we don't spend lots of time re-searching for all of the children
	 * @param session The current session
	 * @return The REST SmartFolder
	 * @throws Exception Upon error
	 */
	private static com.pelsavio.ds.platform.rest.object.smartfolder.SmartFolder getSmartFolder(SmartFolder smartFolder, Map<Long, List<SmartFolder>> childMap, TNSession session) throws Exception {
		// Builds children the same way as getSmartFolderSummary and ancestors the same way as
		// getParentSmartFoldersInternal, but the folder itself is not appended to its ancestor
		// list.
		List<SmartFolderSummary> childSmartFolderSummaries = null;
		ResourceManager rm = ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS);

		if(childMap != null) {
			// Construct the children using the search map
			List<SmartFolder> childSmartFolders = childMap.get(smartFolder.getSmartFolderID());
			if(childSmartFolders != null) {
				childSmartFolderSummaries = new ArrayList<>();
				for(SmartFolder childSmartFolder : childSmartFolders) {
					childSmartFolderSummaries.add(getSmartFolderSummary(childSmartFolder, childMap, session));
				}
			}
		} else {
			// No search map, so query the children from the database
			Criteria criteria = new Criteria(new Where("ParentSmartFolderID", smartFolder.getSmartFolderID()));
			List<SmartFolder> childSmartFolders = SmartFolderPeer.doSelect(criteria, session);
			if(!childSmartFolders.isEmpty()) {
				childSmartFolderSummaries = new ArrayList<>();
				for(SmartFolder childSmartFolder : childSmartFolders) {
					childSmartFolderSummaries.add(getSmartFolderSummary(childSmartFolder, null , session));
				}
			}
		}

		// Write all of the parent SmartFolders to an ArrayList
		Long parentSmartFolderId = smartFolder.getParentSmartFolderID();
		List<ParentSmartFolderSummary> parentSmartFolders = new ArrayList<>();
		while(parentSmartFolderId != null) {
			SmartFolder parentSmartFolder = SmartFolderPeer.retrieveByPK(parentSmartFolderId, session);
			ParentSmartFolderSummary parentSmartFolderSummary = new ParentSmartFolderSummary();
			parentSmartFolderSummary.setComparison(convertComparison(parentSmartFolder.getQueryGroupComparison()));
			parentSmartFolderSummary.setQueryGroups(getQueryGroupSummaryForSmartFolder(rm, parentSmartFolder, session));
			parentSmartFolderSummary.setName(parentSmartFolder.getName());
			parentSmartFolderSummary.setSmartFolderID(parentSmartFolder.getSmartFolderID());
			parentSmartFolders.add(parentSmartFolderSummary);
			parentSmartFolderId = parentSmartFolder.getParentSmartFolderID();
		}

		// Reverse the list
		Collections.reverse(parentSmartFolders);

		// The folder's own query groups are returned as the raw REST objects parsed from its
		// stored JSON, while its ancestors carry display summaries.
		return new com.pelsavio.ds.platform.rest.object.smartfolder.SmartFolder().withSmartFolderId(smartFolder.getSmartFolderID()).withName(smartFolder.getName()).withParentSmartFolderId(smartFolder.getParentSmartFolderID())
				.withType(smartFolder.getType().getIntValue()).withChildSmartFolders(childSmartFolderSummaries).withComparison(convertComparison(smartFolder.getQueryGroupComparison())).withQueryGroups(Arrays.asList(getQueryGroupsFromJson(smartFolder.getQueryJson()))).withParentSmartFolders(parentSmartFolders).withAwsTagFoldersNameKey(smartFolder.getAwsTagKey()).withGcpLabelFoldersNameKey(smartFolder.getGcpLabelKey());
	}


	@Override
	public ListHostsResponse listHosts(String sID, long smartFolderID) throws Exception {
		// Listing hosts only needs authentication. Visibility is then narrowed by the security
		// filter below.
		UserContext context = authenticate(sID);
		try (TNConnection connection = context.beginConnection()){
			SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(new Long(smartFolderID), connection);
			// The folder's criteria is combined with a security clause on the hosts table, so only
			// hosts this caller is permitted to see are returned.
			Criteria criteria = SmartFolderUtilities.getCriteriaForSmartFolder(smartFolder, connection);
			List<Host> hostList = HostPeer.doSelect(criteria.and(Security.getWhereForMyHosts("hosts", "HostID", connection.getContext())), true, false, connection);
			ListHostsResponse response = new ListHostsResponse();
			for (Host host : hostList) {
				// Each host is converted with HostAPI's transport builder, using the same
				// connection.
				response.addHost(HostAPI.createTransportObject(host, connection));
			}
			return response;
		}
	}

	/**
	 * Returns the first error found in a group, or an empty string. A group with more than one
	 * query needs its own comparison. Before each query is checked, list values given as labels
	 * are replaced by their keys on the request object, so the stored query holds keys.
	 */
	private static String getQueryGroupErrors(int queryGroupCount, QueryGroup queryGroup, ResourceManager rm, Map<com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key, QueryDefinition> queryDefinitionMap) {
		if (queryGroup.getComparison() == null && queryGroup.getQuery().size() > 1) {
			return rm.getString("error.smartFolders.comparisonIsEmpty");
		}
		// The query number is 1-based and is paired with the group number in the error message.
		int counter = 0;
		for (com.pelsavio.ds.platform.rest.object.smartfolder.Query currentQuery: queryGroup.getQuery()) {
			counter = counter + 1;
			QueryDefinition queryDefinition = queryDefinitionMap.get(currentQuery.getKey());
			if (currentQuery.getKey() == null) {
				return rm.getString("error.smartFolders.keyIsEmpty");
			}
			if (queryDefinition.getValueType().equals(QueryDefinition.ValueType.LIST) && currentQuery.getValue() != null) {
				// Replace a display label with its list key
				currentQuery.setValue(getQueryValueFromLabel(queryDefinition, currentQuery.getValue()));
			}
			// The secondary value is replaced only when a matching label is found. Otherwise the
			// original is kept for the list membership check.
			if (queryDefinition.getSecondaryValueType().equals(QueryDefinition.ValueType.LIST) && currentQuery.getSecondaryValue() != null) {
				String secondaryKey = getQueryValueFromLabel(queryDefinition.getSecondaryValueList(), currentQuery.getSecondaryValue());
				if (!secondaryKey.equals("")) {
					currentQuery.setSecondaryValue(secondaryKey);
				}
			}
			String queryError = getQueryErrors(queryGroupCount, counter, currentQuery, rm, queryDefinition);
			if (!queryError.equals("")) {
				return queryError;
			}
		}
		return "";
	}

	/**
	 * Collects every problem found in one query and joins them into a single message. With errors
	 * "A" and "B", the joined text ", A, B" loses its first two characters to become "A, B", which
	 * is formatted together with the group and query numbers.
	 */
	@XmlTransient
	private static String getQueryErrors(int queryGroupCount, int queryCount, com.pelsavio.ds.platform.rest.object.smartfolder.Query query, ResourceManager rm, QueryDefinition queryDefinition) {
		List<String> queryErrors = new ArrayList<>();
		if (query.getKey() == null) {
			queryErrors.add(rm.getString("error.smartFolders.keyIsEmpty"));
		}
		if (query.getOperator() == null) {
			queryErrors.add(rm.getString("error.smartFolders.operatorIsEmpty"));
		}
		// The NEVER operator needs no value. The definition check below is skipped for it too.
		if (query.getOperator() != com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator.NEVER) {
			if (query.getValue() == null || query.getValue().trim().isEmpty()) {
				queryErrors.add(rm.format("error.smartFolders.valueIsEmpty", new Object[] {SmartFolderUtilities.getKeyDisplayStringWithKeyGroup(rm, query.getKey().toString())}));
			}
		}
		// These three keys are always compared with a second operator, so a missing one is
		// reported using the key's display name.
		if (query.getSecondaryOperator() == null && (query.getKey().equals(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key.AWS_TAG) || query.getKey().equals(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key.GCP_LABEL) || query.getKey().equals(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key.VCENTER_CUSTOM_ATTRIBUTE))) {
			queryErrors.add(rm.format("error.smartFolders.secondaryOperatorIsEmpty", new Object[] {SmartFolderUtilities.getKeyDisplayStringWithKeyGroup(rm, query.getKey().toString())}));
		}
		if (query.getSecondaryOperator() != null) {
			// ANY_VALUE needs no secondary value. Every other secondary operator requires a
			// non-blank one.
			if (query.getSecondaryOperator() != com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator.ANY_VALUE) {
				if (query.getSecondaryValue() == null || query.getSecondaryValue().trim().isEmpty()) {
					queryErrors.add(rm.format("error.smartFolders.secondaryValueIsEmpty", new Object[] {SmartFolderUtilities.getKeyDisplayStringWithKeyGroup(rm, query.getKey().toString())}));
				}
			}
		}

		if (query.getKey().equals(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key.GENERAL_IP)) {
			if (query.getOperator() == com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator.IN_RANGE || query.getOperator() == com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator.NOT_IN_RANGE) {
				// validate the value and secondaryValue
				try {
					long startIp = StringUtilities.ipv4StringToLong(query.getValue());
					long endIp = StringUtilities.ipv4StringToLong(query.getSecondaryValue());
					if (startIp >= endIp) {
						queryErrors.add(rm.getString("error.smartFolders.invalidRange"));
					}
				} catch (Exception e) {
					queryErrors.add(rm.getString("error.smartFolders.ipErrorForRange"));
				}
			}
			// Equality tests on the IP key need a single valid IPv4 address in the primary value.
			if (query.getOperator() == com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator.EQUALS || query.getOperator() == com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator.NOT_EQUALS) {
				if(!ValidationUtilities.isValidIPv4(query.getValue(), false)){
					queryErrors.add(rm.getString("error.ip.invalidip"));
				}
			}

		}

		// The agent version key requires a valid version string, whatever the operator is.
		if (query.getKey().equals(com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key.GENERAL_AGENT_VERSION)) {
			if (!StringUtilities.isValidVersionString(query.getValue())) {
				queryErrors.add(rm.getString("error.smartFolders.invalidVersion"));
			}
		}

		// Stays empty when the operator is NEVER, so nothing is added for that case.
		String tempQueryError = "";
		if (query.getOperator() != com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator.NEVER) {
			tempQueryError = validateValueFromQueryDefinintion(queryDefinition, query.getValue(), rm, false);
		}
		if (!tempQueryError.isEmpty()) {
			queryErrors.add(tempQueryError);
		}

		// A secondary value is checked against the definition's secondary type and list whenever a
		// secondary operator is present.
		if (query.getSecondaryOperator() != null) {
			tempQueryError = "";
			tempQueryError = validateValueFromQueryDefinintion(queryDefinition, query.getSecondaryValue(), rm, true);
			if (!tempQueryError.isEmpty()) {
				queryErrors.add(tempQueryError);
			}
		}

		// An empty error list means the query is valid, and an empty string is returned.
		if (!queryErrors.isEmpty()) {
			String queryError = "";
			for (String error : queryErrors) {
				queryError = queryError + ", " + error;
			}
			return rm.format("error.smartFolders.errorInQuery", new Object[] {String.valueOf(queryGroupCount), String.valueOf(queryCount), queryError.substring(2)});
		}
		return "";
	}

	@Override
	public int getSmartFolderType(String sID, long smartFolderID) throws Exception {
		// Reading the type only needs authentication and returns its integer value.
		UserContext context = authenticate(sID);
		try (TNConnection connection = context.beginConnection()){
			SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(new Long(smartFolderID), connection);
			return smartFolder.getType().getIntValue();
		}
	}

	@Override
	public void setSmartFolderType(String sID, long smartFolderID, int type) throws Exception {
		// Only STANDARD and INDEPENDENT_CHILD can be set here. The check runs before any database
		// access, and an invalid number is rejected with a message listing both allowed values.
		UserContext context = authorize(sID, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE);
		if( type != SmartFolder.Type.STANDARD.getIntValue() && type != SmartFolder.Type.INDEPENDENT_CHILD.getIntValue() ) {
			throw new BadRequestException("Invalid value for type.  Must be one of " + SmartFolder.Type.STANDARD.getIntValue() + " or " + SmartFolder.Type.INDEPENDENT_CHILD.getIntValue());
		}
		try (TNConnection connection = context.beginConnection()){
			SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(new Long(smartFolderID), connection);
			// The integer is mapped back to the enum and saved through the plain connection.
			// Unlike update, no audit entry is written.
			smartFolder.setType(SmartFolder.Type.forValue(type));
			smartFolder.save(connection);
		}
	}
}
