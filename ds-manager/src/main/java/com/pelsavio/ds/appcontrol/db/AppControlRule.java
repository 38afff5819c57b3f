/*
 * Defines one application-control rule row in the "acrules" table: a SHA-256 hash, optionally a
 * size, path and file name, an allow or block action, and the ruleset and version columns it
 * belongs to. Static factories build unsaved rules from REST or info objects, and separate
 * validators check each of three rule shapes: file rules, hash rules and block-hash rules. save
 * stamps the last-change user and date before delegating to the persistence base class. The
 * summary getters return null until populateSummaryFields has filled them for display.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.rest.object.BlockHashRule;
import com.pelsavio.ds.appcontrol.rest.object.Rule;
import com.pelsavio.ds.appcontrol.rules.FileRuleInfo;
import com.pelsavio.ds.appcontrol.rules.HashRuleInfo;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Map;

public class AppControlRule extends TNPersistentObject {
	/**
	 * String forms of the action, as stored in the Action column and compared by every factory and
	 * validator here; matching is exact and case-sensitive.
	 */
	public static final String ACTION_ALLOW = "allow";
	public static final String ACTION_BLOCK = "block";

	public static final int ALLOW_ACTION = 0;
	public static final int BLOCK_ACTION = 1;

	public static final int ACTION_ALLOW_INT = ALLOW_ACTION;
	public static final int ACTION_BLOCK_INT = BLOCK_ACTION;

	/**
	 * Width of the Action column; both "allow" and "block" fit within it.
	 */
	public static final int ACTION_LENGTH = 10;

	/**
	 * Display-only values, not columns; populateSummaryFields is the only code that writes them.
	 */
	private String summaryAction;
	private String summaryActionHTML;
	private String summaryUser;
	private String summaryDate;
	private String summaryFileSize;
	private String summaryFileName;
	private String summaryPath;

	public static final String TABLE_NAME = "acrules";
	public static final SchemaColumn<Long> ACRULEID = (new SchemaColumn<Long>("ACRuleID", Types.BIGINT,
			PersistentObject.long0, false, 0, 0, 0, true, true, true));
	/**
	 * The 64-character width matches the exact length that validateSha256 requires.
	 */
	public static final SchemaColumn<String> SHA256 = (new SchemaColumn<String>("SHA256", Types.VARCHAR,
			"", false, 64));
	public static final SchemaColumn<Long> SIZE = (new SchemaColumn<Long>("Size", Types.BIGINT,
			PersistentObject.long0, true));
	public static final SchemaColumn<String> PATH = (new SchemaColumn<String>("Path", Types.VARCHAR,
			"", true, 2000, new SchemaColumn.TrimOption(false)));
	public static final SchemaColumn<String> ACTION = (new SchemaColumn<String>("Action", Types.VARCHAR,
			"", false, ACTION_LENGTH));
	/**
	 * Declared as a foreign key on the ruleset's id column with the cascade option; none of the
	 * factories here set it, so callers must call setRulesetID before saving.
	 */
	public static final SchemaColumn<Long> RULESETID = (new SchemaColumn<Long>("RulesetID", Types.BIGINT,
			PersistentObject.long0, false)).foreignKey(AppControlRuleset.ACRULESETID, SchemaColumn.CASCADE);
	public static final SchemaColumn<String> FILENAME = (new SchemaColumn<String>("FileName", Types.VARCHAR,
			"", true, 255, new SchemaColumn.TrimOption(false)));
	public static final SchemaColumn<String> DESCRIPTION = (new SchemaColumn<String>("Description", Types.VARCHAR,
			null, true, ValidationUtilities.MAX_DESCRIPTION_LENGTH));
	public static final SchemaColumn<Integer> RULESETVERSION = (new SchemaColumn<Integer>("RulesetVersion", Types.INTEGER,
			PersistentObject.integer0, false));
	public static final SchemaColumn<Integer> DELETEDVERSION = (new SchemaColumn<Integer>("DeletedVersion", Types.INTEGER,
			null, true));
	public static final SchemaColumn<Integer> LASTCHANGEUSER = (new SchemaColumn<Integer>("LastChangeUser", Types.INTEGER,
			null, true));
	public static final SchemaColumn<Date> LASTCHANGEDATE = (new SchemaColumn<Date>("LastChangeDate", Types.TIMESTAMP,
			null, true));

	/**
	 * Still listed in the schema table and given its own index, both marked deprecated.
	 */
	@Deprecated
	public static final SchemaColumn<Long> APPCONTROLDECISIONLOGID = (new SchemaColumn<Long>("AppControlDecisionLogID",
			Types.BIGINT, PersistentObject.long0, false));

	/**
	 * Assigned in initSchemaTable rather than at declaration, so reinitialize resets them along
	 * with the schema table.
	 */
	private static String INDEX_RULESET_AND_VERSION;
	private static String INDEX_RULESET_SHA256_SIZE_PATH_FILENAME_VERSION;

	private static String INDEX_APPCONTROLDECISIONLOGID;

	private static SchemaTable schemaTable;

	static {
		// Builds the shared schema at class load, so static callers of getSchemaTableStatic get a
		// table without creating an instance.
		initSchemaTable();
	}

	/**
	 * Produces a block-only rule matched by hash alone: size, path and file name are forced to
	 * null, which is the shape validateBlockHashRule demands. The hash is only checked for
	 * presence here; its format is left to the validators.
	 */
	public static AppControlRule fromRESTObject(BlockHashRule obj) {
		if (obj.getSha256() == null || obj.getSha256().isEmpty()) {
			throw new IllegalArgumentException("Block hash rule must have a sha256");
		}
		if (!BlockHashRule.Action.BLOCK.equals(obj.getAction())) {
			throw new IllegalArgumentException("Block hash rule must have action set to block");
		}
		AppControlRule rule = new AppControlRule();
		rule.setSha256(obj.getSha256());
		rule.setSize(null);
		rule.setPath(null);
		rule.setFileName(null);
		rule.setDescription(obj.getDescription());
		rule.setAction(ACTION_BLOCK);
		return rule;
	}

	/**
	 * Copies the four match fields and the action but not a description. The action must be
	 * exactly "allow" or "block", so "Block" is rejected.
	 */
	public static AppControlRule fromFileRuleInfo(FileRuleInfo obj, String action) {
		if (!FileRuleInfo.isValidFileRuleInfo(obj.getSha256(), obj.getPath(), obj.getSize(), obj.getFileName())) {
			throw new IllegalArgumentException("File rule must have a filename, path, sha256, and positive size");
		}
		if (!(ACTION_ALLOW.equals(action) || ACTION_BLOCK.equals(action))) {
			throw new IllegalArgumentException("File rule must have action set to allow or block");
		}

		AppControlRule rule = new AppControlRule();
		rule.setSha256(obj.getSha256());
		rule.setSize(obj.getSize());
		rule.setFileName(obj.getFileName());
		rule.setPath(obj.getPath());
		rule.setAction(action);
		return rule;
	}

	/**
	 * A hash rule keeps hash and size but clears file name and path, matching the blanks that
	 * validateHashRule requires.
	 */
	public static AppControlRule fromHashRuleInfo(HashRuleInfo ruleInfo, String action) {
		if (!HashRuleInfo.isValidHashRuleInfo(ruleInfo.getSha256(), ruleInfo.getSize())) {
			throw new IllegalArgumentException("Hash rule must have a sha256 and positive size");
		}
		if (!(ACTION_ALLOW.equals(action) || ACTION_BLOCK.equals(action))) {
			throw new IllegalArgumentException("Hash rule must have action set to allow or block");
		}

		AppControlRule rule = new AppControlRule();
		rule.setSha256(ruleInfo.getSha256());
		rule.setSize(ruleInfo.getSize());
		rule.setFileName(null);
		rule.setPath(null);
		rule.setAction(action);
		return rule;
	}

	/**
	 * Returns a new unsaved rule carrying only the match fields and action of other; id, ruleset,
	 * description and version values are not copied. It throws IllegalArgumentException when other
	 * lacks any file-rule field.
	 */
	public static AppControlRule fileRuleFromRule(AppControlRule other) {
		FileRuleInfo info = new FileRuleInfo(other.getSha256(), other.getPath(), other.getSize(), other.getFileName());
		return fromFileRuleInfo(info, other.getAction());
	}

	/**
	 * Like fileRuleFromRule, but keeps only hash and size, so path and file name are dropped even
	 * when other has them.
	 */
	public static AppControlRule hashRuleFromRule(AppControlRule other) {
		HashRuleInfo info = new HashRuleInfo(other.getSha256(), other.getSize());
		return fromHashRuleInfo(info, other.getAction());
	}

	public Rule toRuleRestObject() {
		// The stored action string is mapped back to the REST enum through fromValue.
		return new Rule(getRuleID(), getSha256(), getSize(), getPath(), getFileName(), getDescription(), Rule.Action.fromValue(getAction()));
	}

	public BlockHashRule toBlockHashRuleRestObject() {
		return new BlockHashRule(getRuleID(), getSha256(), getDescription(), BlockHashRule.Action.fromValue(getAction()));
	}

	@Override
	public void reinitialize() {
		// Rebuilds static state shared by all instances, not just this one.
		initSchemaTable();
	}

	/**
	 * Creates three indexes: ruleset plus ruleset version plus deleted version; ruleset plus
	 * SHA-256 plus both version columns; and a deprecated one on the decision-log id alone.
	 */
	private static void initSchemaTable() {
		INDEX_RULESET_AND_VERSION = "acrule_ruleset_and_version";
		INDEX_RULESET_SHA256_SIZE_PATH_FILENAME_VERSION = "acrule_ruleset_sha_version";
		INDEX_APPCONTROLDECISIONLOGID = "appcontroldecisionlogid";
		schemaTable = (new SchemaTable(TABLE_NAME, new SchemaColumn[] {
				ACRULEID, SHA256, SIZE, PATH, ACTION, RULESETID, FILENAME, RULESETVERSION, DELETEDVERSION, LASTCHANGEUSER, LASTCHANGEDATE,
				APPCONTROLDECISIONLOGID, DESCRIPTION
		}, new SchemaIndex[] {
				(new SchemaIndex(INDEX_RULESET_AND_VERSION, false, new SchemaIndex.Column[] {
						new SchemaIndex.Column(RULESETID, true), new SchemaIndex.Column(RULESETVERSION, true), new SchemaIndex.Column(DELETEDVERSION, true)
				})),
				(new SchemaIndex(INDEX_RULESET_SHA256_SIZE_PATH_FILENAME_VERSION, false, new SchemaIndex.Column[] {
						new SchemaIndex.Column(RULESETID, true), new SchemaIndex.Column(SHA256, true), new SchemaIndex.Column(RULESETVERSION, true),
						new SchemaIndex.Column(DELETEDVERSION, true)
				})),
				(new SchemaIndex(INDEX_APPCONTROLDECISIONLOGID, false, new SchemaIndex.Column[] {
						new SchemaIndex.Column(APPCONTROLDECISIONLOGID, true)
				})).deprecated()
		}));
	}

	@Override
	public SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}

	public static SchemaTable getSchemaTableStatic() {
		// Fallback in case the static table has not been built yet.
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	public Long getRuleID() {
		return getProperty(ACRULEID);
	}

	public void setRuleID(Long ruleID) {
		setProperty(ACRULEID, ruleID);
	}

	public String getSha256() {
		return getProperty(SHA256);
	}

	public void setSha256(String sha256) {
		// The hash is upper-cased before storing, so "ab12…" is kept as "AB12…"; a null argument
		// throws NullPointerException from toUpperCase.
		setStringPropertyNoTrim(SHA256, sha256.toUpperCase());
	}

	public Long getSize() {
		return getProperty(SIZE);
	}

	public void setSize(Long size) {
		setProperty(SIZE, size);
	}

	public String getPath() {
		return getProperty(PATH);
	}

	public void setPath(String path) {
		setProperty(PATH, path);
	}

	public String getAction() {
		return getProperty(ACTION);
	}

	public void setAction(String action) {
		// Stored without trimming, so " block" is kept as given and later fails validateAction.
		setStringPropertyNoTrim(ACTION, action);
	}

	public Long getRulesetID() {
		return getProperty(RULESETID);
	}

	public void setRulesetID(Long rulesetID) {
		setProperty(RULESETID, rulesetID);
	}

	public String getFileName() {
		return getProperty(FILENAME);
	}

	public void setFileName(String fileName) {
		setProperty(FILENAME, fileName);
	}

	public String getDescription() {
		return getProperty(DESCRIPTION);
	}

	public void setDescription(String description) {
		setStringPropertyNoTrim(DESCRIPTION, description);
	}

	public Integer getRulesetVersion() {
		return getProperty(RULESETVERSION);
	}

	public void setRulesetVersion(Integer rulesetVersion) {
		setProperty(RULESETVERSION, rulesetVersion);
	}

	public Integer getDeletedVersion() {
		return getProperty(DELETEDVERSION);
	}

	public void setDeletedVersion(Integer deletedVersion) {
		setProperty(DELETEDVERSION, deletedVersion);
	}

	public void setLastChangeUser(Integer id) {
		setProperty(LASTCHANGEUSER, id);
	}

	public Integer getLastChangeUser() {
		return getProperty(LASTCHANGEUSER);
	}

	public void setLastChangeDate(Date date) {
		setProperty(LASTCHANGEDATE, date);
	}

	public Date getLastChangeDate() {
		return getProperty(LASTCHANGEDATE);
	}

	/**
	 * Checks run in this order and the first failure is thrown, so a rule with a bad hash reports
	 * only the hash error. A size of zero passes validateSize.
	 */
	public void validateFileRule() throws ValidationException {
		validateSha256(this.getSha256());
		validateDescription(this.getDescription());
		validateAction(this.getAction());
		validateFileName(this.getFileName());
		validatePath(this.getPath());
		validateSize(this.getSize());
	}

	/**
	 * Only null counts as blank for file name and path here; an empty string fails these checks.
	 */
	public void validateHashRule() throws ValidationException {
		validateSha256(this.getSha256());
		validateDescription(this.getDescription());
		validateAction(this.getAction());
		validateSize(this.getSize());
		if (this.getFileName() != null) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.fileNameMustBeBlank"));
		}
		if (this.getPath() != null) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.pathMustBeBlank"));
		}
	}

	/**
	 * Unlike the other two shapes, the action must be block and size must also be null.
	 */
	public void validateBlockHashRule() throws ValidationException {
		validateSha256(this.getSha256());
		validateDescription(this.getDescription());
		validateBlockAction(this.getAction());
		if (this.getFileName() != null) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.fileNameMustBeBlank"));
		}
		if (this.getPath() != null) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.pathMustBeBlank"));
		}
		if (this.getSize() != null) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.sizeMustBeBlank"));
		}
	}

	@Override
	public int save(ITNSession session) throws SQLException {
		Integer userid = null;
		// The user id comes from whichever of the two session types is passed; any other session
		// type records a null user.
		if (session instanceof TNConnection) {
			TNConnection connection = (TNConnection) session;
			userid = connection.getUserInfo().getID();
		} else if (session instanceof TNTransaction) {
			TNTransaction transaction = (TNTransaction)session;
			userid = transaction.getUserInfo().getID();
		}
		setProperty(LASTCHANGEUSER, userid);
		setProperty(LASTCHANGEDATE, new Date());
		return super.save(session);
	}

	/**
	 * Requires a non-null action, since getAction().equals is called directly. Any action other
	 * than "allow" is shown as block and checks the toggle box.
	 */
	public void populateSummaryFields(Map<Integer, Administrator> administratorMap, TNSession session) {
		String checkedString;
		if (getAction().equals(ACTION_ALLOW)) {
			summaryAction = Resource.getString(AppControlPluginConstants.NAMESPACE, session.getLocale(),
					"appControlRules.action.allow");
			checkedString = "";
		} else {
			summaryAction = Resource.getString(AppControlPluginConstants.NAMESPACE, session.getLocale(),
					"appControlRules.action.block");
			checkedString = "checked='checked'";
		}
		// A non-null deleted version marks the rule as deleted: the toggle is replaced by a plain
		// label and the action text becomes the deleted string.
		if (getDeletedVersion() == null) {
			// Element ids embed the rule id, and the click handler passes that id to doToggle, so
			// each row's switch and text can be found by id.
			summaryActionHTML = "<label id='actionSwitch_" + getRuleID() + "' class='switch'><input id='actionToggle_" + getRuleID() +
					"' type='checkbox' " + checkedString + " onclick='doToggle(" + getRuleID() + ")'/><div class='slider round'></div></label>" +
					"<div id='actionText_" + getRuleID() + "' class='actiontext'>" + summaryAction + "</div>";
		} else {
			summaryAction = Resource.getString(AppControlPluginConstants.NAMESPACE, session.getLocale(),
					"appControlRules.action.deleted");
			summaryActionHTML =  "<label id='actionSwitch_" + getRuleID() + "' class='deleted'>" + summaryAction + "</label>";
		}
		summaryUser = "";
		Integer lastChangeUser = getLastChangeUser();
		if (lastChangeUser != null) {
			// A user id with no entry in the map falls back to the bare number, for example "42".
			// A named non-API-key administrator is shown as "admin (Admin User)". API keys, or
			// accounts with an empty name, show the username alone.
			Administrator administrator = administratorMap.get(lastChangeUser);
			if (administrator == null) {
				summaryUser = String.valueOf(lastChangeUser);
			} else {
				summaryUser = administrator.getUsername();
				if (!administrator.isAPIKey() && !administrator.getName().isEmpty()) {
					summaryUser += " (" + administrator.getName() + ")";
				}
			}
		}
		Date lastChangeDate = getLastChangeDate();
		summaryDate = lastChangeDate == null ? "" : DateUtilities.getDatetime(session, lastChangeDate);
		// Missing file name, path or size are all shown with the same localized "any" text.
		String notAvailable = Resource.getString(AppControlPluginConstants.NAMESPACE, session.getLocale(), "appControlRules.any");
		summaryFileName = getFileName() == null ? notAvailable : getFileName();
		summaryPath = getPath() == null ? notAvailable : getPath();
		// A size of zero is treated like null. Otherwise it is formatted for the session locale,
		// for example 1048576 becomes "1,048,576" in an English locale.
		summaryFileSize = getSize() == null || getSize() == 0 ? notAvailable :
				NumberFormat.getInstance(session.getLocale()).format(getSize().longValue());
	}

	public String getSummaryAction() {
		return summaryAction;
	}

	public String getSummaryActionHTML() {
		return summaryActionHTML;
	}

	public String getSummaryUser() {
		return summaryUser;
	}

	public String getSummaryDate() {
		return summaryDate;
	}

	public String getSummaryFileSize() {
		return summaryFileSize;
	}

	public String getSummaryFileName() {
		return summaryFileName;
	}

	public String getSummaryPath() {
		return summaryPath;
	}

	/**
	 * True only for the pair allow/block in either order. Equal actions, nulls or other strings
	 * give false.
	 */
	public static boolean isOppositeAction(String action1, String action2) {
		if (ACTION_ALLOW.equals(action1) && ACTION_BLOCK.equals(action2)) {
			return true;
		}
		if (ACTION_BLOCK.equals(action1) && ACTION_ALLOW.equals(action2)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for anything but the two known actions.
	 */
	public static String oppositeAction(String action) {
		if (ACTION_ALLOW.equals(action)) {
			return ACTION_BLOCK;
		}
		if (ACTION_BLOCK.equals(action)) {
			return ACTION_ALLOW;
		}
		return null;
	}

	public static void validateSha256(String sha256) throws ValidationException {
		// Checks run in order: blank first, then exact length 64, then hex content. A
		// whitespace-only string therefore reports blank rather than wrong length.
		if (sha256 == null || sha256.trim().isEmpty()) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.sha256CanNotBeBlank"));
		}
		if (sha256.length() != 64) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.sha256WrongLength"));
		}
		if (!ValidationUtilities.isHex(sha256)) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.sha256MustBeHex"));
		}
	}

	public static void validateDescription(String description) throws ValidationException {
		// A null description is allowed; only a non-null one is checked against the maximum
		// description length.
		if (description != null && !ValidationUtilities.isValidDescription(description)) {
			throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { ValidationUtilities.MAX_DESCRIPTION_LENGTH }));
		}
	}

	public static void validateFileName(String fileName) throws ValidationException {
		if (fileName == null || fileName.trim().isEmpty()) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.fileNameCanNotBeBlank"));
		}
	}

	public static void validatePath(String path) throws ValidationException {
		if (path == null || path.trim().isEmpty()) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.pathCanNotBeBlank"));
		}
	}

	public static void validateSize(Long size) throws ValidationException {
		// Null is rejected with the same message as a negative size, while zero is accepted.
		if (size == null || size < 0L) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.sizeCanNotBeNegative"));
		}
	}

	public static void validateAction(String action) throws ValidationException {
		// The null check comes first so that equals is never called on null.
		if (action == null || !(action.equals(ACTION_ALLOW) || action.equals(ACTION_BLOCK))) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.actionMustBeAllowOrBlock"));
		}
	}

	public static void validateBlockAction(String action) throws ValidationException {
		// Used only for block-hash rules, where "allow" is rejected too.
		if (action == null || !action.equals(ACTION_BLOCK)) {
			throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.actionMustBeBlock"));
		}
	}
}
