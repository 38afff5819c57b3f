/*
 * Persistent model of a log inspection rule: it declares its table schema, keeps rule and file XML
 * as Base64 text that is also encrypted when the rule is not custom, and turns form parameters
 * into stored values. Content goes in through setRuleXML and setFileXML, which encode, then
 * through the setRaw methods, which encrypt by type; setRawRuleXML also refreshes the cached
 * rule-id list, and the getters undo these steps. readParameters validates user input and, for
 * template-built rules, generates rule XML with getBaseDirectoryRule; getAdditionalParameters
 * later reads the embedded comment block back into form fields. The authoritative check reads the
 * stored type, so the type must hold its intended value before content is written or read.
 * populateSummaryFields computes display strings that plain getters then serve to lists and audit
 * text.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.enhancedrulescript.EnhancedRuleScriptUtilities;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.rulescript.Metadata;
import com.dranotix.commoncore.rulescript.RuleScriptReader;
import com.dranotix.commoncore.util.BrandingUtilities;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.FlagUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.util.TagUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.DetectionExpressionRetriever;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.IAssignable;
import com.dranotix.manager.core.db.IDependency;
import com.dranotix.manager.core.db.IEnhancedRuleScript;
import com.dranotix.manager.core.db.IOverrideable;
import com.dranotix.manager.core.db.IRuleOverrideable;
import com.dranotix.manager.core.db.ITagable;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.general.EffectedIDs;
import com.dranotix.manager.core.enhancedrulescript.EnhancedRulescriptReader;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.HostRecommendationContainer;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.core.vs.VSUVersion;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.Images;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.resources.LogInspectionAuditResources;
import com.pelsavio.ds.loginspection.util.LogInspectionValidationUtilities;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.IFullName;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XPathHelper;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Backed by the loginspectionrules table: column values live in the inherited property store and
 * are read and written by column name. The summary, control and metadata fields below are
 * transient display state and have no schema column.
 */
public class LogInspectionRule extends RecommendableVCPersistentObject implements ITNAuditable, IOverrideable,
		IRuleOverrideable, IAssignable, IDependency, IFullName, ITagable, IEnhancedRuleScript, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the parsing and lookup methods that catch failures and only log them.
	 */
	protected static final Log log = LogFactory.getLog(LogInspectionRule.class);

	/**
	 * Display strings filled by populateSummaryFields; they start empty and keep old values until
	 * that method runs again. The two minimum-version fields are filled lazily by their own
	 * getters instead.
	 */
	private String summaryDescription = "";
	private String summarySummary = "";
	private String summaryIconTooltip = "";
	private String summaryAlertMinSeverity = "";
	private String summaryType = "";
	private String summaryIssued = "";
	private String summaryOriginallyIssued = "";
	private String summaryMinimumAgentVersion = "";
	private String summaryMinimumManagerVersion = "";
	/**
	 * Stays null until setSummaryAnyOverrideTooltip is called; getSummaryAnyOverrideTooltip
	 * returns it only while an override flag is set, so that getter can return null.
	 */
	private String summaryAnyOverrideTooltip = null;

	/**
	 * Override markers set by callers; isSummaryAnyOverride combines them with the inherited
	 * recommendable override.
	 */
	private boolean summaryMetadataOverride = false;
	private boolean summaryAlertOverride = false;
	private boolean summaryAlertMinSeverityOverride = false;

	/**
	 * Transient UI selection state; isAssigned treats any value other than null or "0" as
	 * assigned, which includes this initial empty string.
	 */
	private String controlCheck = "";
	private String controlChecked = "";

	// Minimum severity levels represent their own values as integers
	public static final int MINSEVERITY_MINIMUM = 0;
	/**
	 * LOW and MINIMUM share 0, so a template level is valid from 0 to MAXIMUM (15) inclusive, as
	 * readParameters checks; MEDIUM (4) is the schema default for AlertMinSeverity.
	 */
	public static final int MINSEVERITY_LOW = 0;
	public static final int MINSEVERITY_MEDIUM = 4;
	public static final int MINSEVERITY_HIGH = 8;
	public static final int MINSEVERITY_CRITICAL = 12;
	public static final int MINSEVERITY_MAXIMUM = 15;
	public static final int MINSEVERITY_DEFAULT = MINSEVERITY_MEDIUM;

	// Rule content types
	public static final int TYPE_CUSTOM = 1;
	/**
	 * isAuthoritative treats every type other than TYPE_CUSTOM as authoritative, and that decides
	 * whether the XML columns are encrypted at rest.
	 */
	public static final int TYPE_DEFINED = 2;
	public static final int TYPE_DEFAULT = TYPE_CUSTOM;

	public static final int[] TYPES_VALID = { TYPE_CUSTOM, TYPE_DEFINED };

	// Rule types
	public static final int RULETYPE_RULE = 1;
	public static final int RULETYPE_FILE = 2;

	// Log Format types
	public static final int LOGFORMAT_SYSLOG = 1;
	public static final int LOGFORMAT_SNORTFULL = 2;
	public static final int LOGFORMAT_SNORTFAST = 3;
	public static final int LOGFORMAT_APACHE = 4;
	public static final int LOGFORMAT_IIS = 5;
	public static final int LOGFORMAT_SQUID = 6;
	public static final int LOGFORMAT_NMAPG = 7;
	public static final int LOGFORMAT_MYSQL = 8;
	public static final int LOGFORMAT_POSTGESQL = 9;
	public static final int LOGFORMAT_DJBMULTI = 10;
	public static final int LOGFORMAT_EVENTLOG = 11;
	public static final int LOGFORMAT_GENERICSINGLELINE = 12;
	public static final int LOGFORMAT_DEFAULT = LOGFORMAT_SYSLOG;

	public static final int[] LOGFORMATS_VALID = { LOGFORMAT_SYSLOG, LOGFORMAT_SNORTFULL, LOGFORMAT_SNORTFAST,
			LOGFORMAT_APACHE, LOGFORMAT_IIS, LOGFORMAT_SQUID, LOGFORMAT_NMAPG, LOGFORMAT_MYSQL, LOGFORMAT_POSTGESQL,
			LOGFORMAT_DJBMULTI, LOGFORMAT_EVENTLOG, LOGFORMAT_GENERICSINGLELINE, LOGFORMAT_DEFAULT };

	// Pattern types
	public static final int PATTERNTYPE_STRINGPATTERN = 1;
	/**
	 * getBaseDirectoryRule writes a regex element for REGEX and a match element for any other
	 * value.
	 */
	public static final int PATTERNTYPE_REGEX = 2;
	public static final int PATTERNTYPE_DEFAULT = PATTERNTYPE_STRINGPATTERN;

	// Template dependency options
	public static final int TEMPLATE_DEPENDENCY_OFF = 0;
	/**
	 * Stored as the "dependency" template parameter: RULE adds an if_sid or if_matched_sid
	 * element, GROUP adds an if_group or if_matched_group element, and OFF adds neither.
	 */
	public static final int TEMPLATE_DEPENDENCY_RULE = 1;
	public static final int TEMPLATE_DEPENDENCY_GROUP = 2;
	public static final int TEMPLATE_DEPENDENCY_DEFAULT = TEMPLATE_DEPENDENCY_OFF;

	/**
	 * Flag name kept in the Flags column through FlagUtilities by the
	 * RequiresDependentFilterForAssignment accessors.
	 */
	public static final String FLAG_REQDEPENDENTFORASSIGNMENT = "REQDEPENDENTFORASSIGNMENT";

	/**
	 * Fallbacks that the summary version getters use when the stored column is empty.
	 */
	public static final String MINIMUM_AGENT_VERSION_DEFAULT = "6.0.0.0";
	public static final String MINIMUM_MANAGER_VERSION_DEFAULT = "6.0.0";

	/**
	 * Used when no sortorder tag is present; it lies inside the 10000 to 20000 range that
	 * readParameters accepts.
	 */
	public static final int DEFAULT_SORTORDER = 15000;
	/**
	 * Lowest id a template-built custom rule may use, and the starting point of the free-id search
	 * in populateDefaultAdditionalParameters.
	 */
	public static final int MINRULEID = 100000;

	/**
	 * Name (Table Name) of the loginspectionrule table in the database
	 */
	public static final String TABLE_NAME = "loginspectionrules";

	/**
	 * Name of the LogInspectionRuleID column
	 */
	public static final String LOGINSPECTIONRULEID = "LogInspectionRuleID";
	/**
	 * Name of the TBUID column
	 */
	public static final String TBUID = "TBUID";
	/**
	 * Name of the Identifier column
	 */
	public static final String IDENTIFIER = "Identifier";
	/**
	 * Name of the Version column
	 */
	public static final String VERSION = "Version";
	/**
	 * Name of the Name column
	 */
	public static final String NAME = "Name";
	/**
	 * Name of the Description column
	 */
	public static final String DESCRIPTION = "Description";
	/**
	 * Name of the type column
	 */
	public static final String TYPE = "Type";
	/**
	 * Name of the RuleXML column
	 */
	private static final String RULEXML = "RuleXML";
	/**
	 * Name of the Filexml column 
	 */
	private static final String FILEXML = "FileXML";
	  /**
	 * Name of the GDL column
	 */
	private static final String GDL = "GDL";
	/**
	 * Name of the AlertByDefault column.
	 */
	public static final String ALERTBYDEFAULT = "AlertByDefault";
	/**
	 * Name of the Issued column
	 */
	public static final String ISSUED = "Issued";
	/**
	 * Name of the Originally Issued column
	 */
	public static final String ORIGINALISSUE = "OriginalIssue";

	/**
	 * Name of the Confidential column
	 */
	public static final String CONFIDENTIAL = "Confidential";
	/**
	 * Name of the Source column
	 */
	public static final String SOURCE = "Source";
	/**
	 * Free text of up to 32 characters; validate checks the format only when the value is
	 * non-empty.
	 */
	public static final String MINIMUMAGENTVERSION = "MinimumAgentVersion";
	public static final String MINIMUMMANAGERVERSION = "MinimumManagerVersion";
	/**
	 * Name of the RequiresConfiguration column
	 */
	public static final String REQUIRESCONFIGURATION = "RequiresConfiguration";
	/**
	 * Name of the requiredtbuids column
	 */
	public static final String REQUIRESTBUIDS = "RequiresTBUIDs";
	/**
	 * Name of the flags column
	 */
	public static final String FLAGS = "Flags";
	/**
	 * Name of the tags column
	 */
	public static final String TAGS = "Tags";
	/**
	 * Name of the useredited column
	 */
	public static final String USEREDITED = "UserEdited";
	/**
	 * Name of the Alert column
	 */
	public static final String ALERT = "Alert";
	/**
	 * Name of the AlertMinSeverity column
	 */
	public static final String ALERTMINSEVERITY = "AlertMinSeverity";
	
	/**
	 * Private column names behind the deprecated accessors; SECURITYPROFILEID and HOSTID also name
	 * the columns read from assignment rows in deleteObjectAndAllReferences.
	 */
	private static final String SECURITYPROFILEID = "SecurityProfileID";
	private static final String HOSTID = "HostID";
	private static final String SCOPED = "Scoped";
	
	/**
	 * Name of the DependedOn column
	 */
	public static final String DEPENDEDON  = "DependedOn";
	/*
	 * Name of the RecommendationsMode column
	 */
	public static final String RECOMMENDATIONSMODE = "RecommendationsMode";			
	/**
	 * Name of the RuleIDCache column
	 */
	public static final String RULEIDCACHE = "RuleIDCache";
	
	/** Name of the Scoped index */
	public static final String INDEX_SCOPED = TABLE_NAME + "_scoped";
	
	// -----------------------------------------------
	// static initialization
	// -----------------------------------------------

	private static SchemaTable schemaTable;

	// -----------------------------------------------
	// constructor & initialization
	// -----------------------------------------------

	/**
	 * Sets the friendly name resource key of this object.
	 */
	public LogInspectionRule() {
		super();
		friendlyNameResourceKey = "all.databaseObjectNames.logInspectionRule";
	}

	/**
	 * Returns a schema describing this object
	 * 
	 * @return schema table
	 */
	public SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}

	/**
	 * Returns a schema describing this object
	 * 
	 * @return schema table
	 */
	public static SchemaTable getSchemaTableStatic() {
		// The static initializer already builds the table when the class loads, so this branch
		// finds it set in normal use.
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	/**
	 * Causes this object to reinitialize its schema.
	 */
	public void reinitialize() {
		// Rebuilds the shared static table, so the new schema is seen by every instance.
		initSchemaTable();
	}

	/**
	 * Static initialization of the database schema
	 */
	private static void initSchemaTable() {
		// These definitions are the persisted layout, and their lengths bound what setters may
		// store: 254 for name, 15 for identifier, 2000 for tags, flags, required TBUIDs and the
		// rule-id cache. Both XML columns are audited as digests, Name is the unique key, and
		// RecommendationsMode defaults to -1.
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
				new SchemaColumn(LOGINSPECTIONRULEID),
				new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
				new SchemaColumn(IDENTIFIER, Types.VARCHAR, "", false, 15).exportable(SchemaColumn.Exportable.LIMITED),
				new SchemaColumn(VERSION, Types.VARCHAR, "", false, 32).exportable(false),
				new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey()
						.naming(),
				new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
				new SchemaColumn(TYPE, Types.INTEGER, Integer.valueOf(TYPE_DEFAULT), false)
						.exportable(SchemaColumn.LIMITED),
				new SchemaColumn(RULEXML, Types.CLOB, "", false).auditEncryptedAsDigest()
						.exportableNonAuthoritative(),
				new SchemaColumn(FILEXML, Types.LONGVARCHAR, "", false).auditEncryptedAsDigest()
						.exportableNonAuthoritative(), 
				new SchemaColumn(GDL, Types.LONGVARCHAR, "", false).exportable(false),
				new SchemaColumn(ALERTBYDEFAULT, Types.BOOLEAN, Boolean.FALSE, false).exportable(false),
				new SchemaColumn(ISSUED, Types.TIMESTAMP, null, true).exportable(false),
				new SchemaColumn(CONFIDENTIAL, Types.BOOLEAN, Boolean.FALSE, false)
						.exportable(SchemaColumn.LIMITED),
				new SchemaColumn(SOURCE, Types.VARCHAR, "", false, 254)
						.exportable(false),
				new SchemaColumn(MINIMUMAGENTVERSION, Types.VARCHAR, "", false, 32),
				new SchemaColumn(MINIMUMMANAGERVERSION, Types.VARCHAR, "", false, 32),
				new SchemaColumn(REQUIRESCONFIGURATION, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(REQUIRESTBUIDS, Types.VARCHAR, "", false, 2000),
				new SchemaColumn(TAGS, Types.VARCHAR, "", false, 2000).exportable(false),
				new SchemaColumn(FLAGS, Types.VARCHAR, "", false, 2000)
						.exportable(false),
				new SchemaColumn(USEREDITED, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(ALERT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(ALERTMINSEVERITY, Types.INTEGER, Integer.valueOf(MINSEVERITY_DEFAULT), false),
				new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).exportable(false),
				new SchemaColumn(HOSTID, Types.INTEGER, null, true).exportable(false),
				new SchemaColumn(SCOPED, Types.BOOLEAN, Boolean.FALSE, false).exportable(false),
				new SchemaColumn(DEPENDEDON, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(RECOMMENDATIONSMODE, Types.INTEGER, Integer.valueOf(-1), false),
				new SchemaColumn(RULEIDCACHE, Types.VARCHAR, "", false, 2000),
				new SchemaColumn(ORIGINALISSUE, Types.TIMESTAMP, null, true).exportable(SchemaColumn.LIMITED), }, 
				new SchemaIndex[] {
					new SchemaIndex(INDEX_SCOPED, false, new SchemaIndex.Column[] {
						new SchemaIndex.Column(SCOPED, true) } ) });
	}

	// -----------------------------------------------
	// getters & setters
	// -----------------------------------------------

	public Integer getObjectID() {
		// Generic identity used by shared persistence code; it returns the same value as getID.
		return getLogInspectionRuleID();
	}

	/**
	 * Getter for LOGINSPECTIONRULEID
	 * 
	 * @return Integer value for property LOGINSPECTIONRULEID
	 */
	public Integer getLogInspectionRuleID() {
		return getPropertyAsInteger(LOGINSPECTIONRULEID);
	}

	/**
	 * Setter for LOGINSPECTIONRULEID
	 * 
	 * @param pLogInspectionRuleID
	 *            Sets LOGINSPECTIONRULEID to this value
	 */
	public void setLogInspectionRuleID(final Integer pLogInspectionRuleID) {
		setProperty(LOGINSPECTIONRULEID, pLogInspectionRuleID);
	}

	/**
	 * Getter for IDENTIFIER
	 * 
	 * @return String value for property IDENTIFIER
	 */
	public String getIdentifier() {
		return getPropertyAsString(IDENTIFIER);
	}

	/**
	 * Setter for IDENTIFIER
	 * 
	 * @param pIdentifier
	 *            Sets IDENTIFIER to this value
	 */
	public void setIdentifier(final String pIdentifier) {
		setProperty(IDENTIFIER, pIdentifier);
	}
	
	/**
	 * Getter for RULEIDCACHE
	 * 
	 * @return String value for property RULEIDCACHE
	 */
	public String getRuleIDCache() {
		return getPropertyAsString(RULEIDCACHE);
	}

	/**
	 * Setter for RULEIDCACHE
	 * 
	 * @param pRuleIDCache
	 *            Sets RULEIDCACHE to this value
	 */
	public void setRuleIDCache(final String pRuleIDCache) {
		setProperty(RULEIDCACHE, pRuleIDCache);
	}

	/**
	 * Getter for DESCRIPTION
	 * 
	 * @return String value for property DESCRIPTION
	 */
	public String getDescription() {
		return getPropertyAsString(DESCRIPTION);
	}

	/**
	 * Setter for DESCRIPTION
	 * 
	 * @param pDescription
	 *            Sets DESCRIPTION to this value
	 */
	public void setDescription(final String pDescription) {
		setProperty(DESCRIPTION, pDescription);
	}

	/**
	 * Getter for TYPE
	 * 
	 * @return int value for property TYPE
	 */
	public int getType() {
		// Unboxes the stored Integer; the schema declares the column non-null with TYPE_CUSTOM as
		// its default.
		return getPropertyAsInteger(TYPE).intValue();
	}

	/**
	 * Setter for TYPE
	 * 
	 * @param pType
	 *            Sets TYPE to this value
	 */
	public void setType(final int pType) {
		setProperty(TYPE, pType);
	}

	/**
	 * Getter for RULEXML
	 * 
	 * @return String value for property RULEXML
	 */
	public String getRuleXML(ITenantInfoProvider contextOrSession) {
		// Undoes setRuleXML: it fetches the stored value (decrypted when authoritative),
		// Base64-decodes it and reads the bytes as UTF-8. If decoding throws, the undecoded raw
		// string is returned.
		String raw = getRawRuleXML(contextOrSession);
		try {
			byte[] bytes = Base64.decodeBase64(raw.getBytes());
			return new String(bytes, "UTF-8");
		} catch (Exception ex) {
			return raw;
		}
	}

	/**
	 * Setter for RULEXML
	 * 
	 * @param pRuleXML
	 *            Sets RULEXML to this value
	 */
	public void setRuleXML(final String pRuleXML,ITenantInfoProvider contextOrSession) {
		try {
			// The clear text becomes UTF-8 bytes and then Base64, because setRawRuleXML expects
			// Base64 input both for storage and for rebuilding the rule-id cache. Exceptions are
			// caught and discarded, so the call returns without reporting a failure.
			byte[] bytes = StringUtilities.convertStringToUTF8(pRuleXML);
			byte[] base64bytes = Base64.encodeBase64(bytes);
				setRawRuleXML(new String(base64bytes, 0, base64bytes.length), contextOrSession);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the raw ruleXML, which will be encrypted if this is a
	 * authoritative object, or not.
	 */
	public String getRawRuleXML(ITenantInfoProvider contextOrSession) {
		// isAuthoritative reads the current type, so the type must already hold its stored value
		// when content is read; if decryption throws, the stored string is returned as is.
		String raw = getPropertyAsString(RULEXML);
		if (isAuthoritative()) {
			try {
				raw = Crypt.decrypt(raw, ManagerGlobals.getPrivateKey(contextOrSession));
			} catch (Exception e) {

			}
		}
		return raw;
	}

	/**
	 * Sets raw ruleXML. If the rule is authoritative, it will be encrypted. The
	 * ruleXML parameter must already be encoded using Base64.
	 * 
	 * @param pRuleXML
	 * @throws Exception
	 */
	public void setRawRuleXML(final String pRuleXML,ITenantInfoProvider contextOrSession) throws Exception {
		// The column is written first (encrypted when authoritative), and then the cache is
		// rebuilt from the decoded input, so the cache holds ids from the clear content rather
		// than from the stored form.
		if (!isAuthoritative())
			setProperty(RULEXML, pRuleXML);
		else
			setProperty(RULEXML, Crypt.encrypt(pRuleXML, ManagerGlobals.getPrivateKey(contextOrSession)));
		
		//set rule id cache
		setRuleIDCache(parseRuleIDs(new String(Base64.decodeBase64(pRuleXML.getBytes()), "UTF-8")));			
	}
	
	/**
	 * Collects every numeric id attribute value in document order and joins them with commas. For
	 * a rule with id="100001" followed by one with id="100004", the result is 100001,100004; no
	 * match gives an empty string. A numeric id on any element counts, not only on rule elements.
	 */
	private static String parseRuleIDs( String pRuleXML ) {		
		Pattern p = Pattern.compile("id=\"([\\d]+)\"");
		Matcher m = p.matcher(pRuleXML);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			sb.append(m.group(1));
			sb.append(",");
		}
		
		// Drops the comma that follows the last id.
		if (sb.length() > 0) {
			return sb.substring(0,sb.length()-1);
		}
		
		return "";
	}
	
	
	/**
	 * Getter for FILEXML
	 * 
	 * @return String value for property FILEXML
	 */
	public String getFileXML(ITenantInfoProvider contextOrSession) {
		// Same decode path as getRuleXML, applied to the FileXML column.
		String raw = getRawFileXML(contextOrSession);
		try {
			byte[] bytes = Base64.decodeBase64(raw.getBytes());
			return new String(bytes, "UTF-8");
		} catch (Exception ex) {
			return raw;
		}
	}

	/**
	 * Setter for FILEXML
	 * 
	 * @param pFileXML
	 *            Sets FILEXML to this value
	 */
	public void setFileXML(final String pFileXML, ITenantInfoProvider contextOrSession) {
		try {
			// Same encoding as setRuleXML, with the same discarded exceptions.
			byte[] bytes = StringUtilities.convertStringToUTF8(pFileXML);
			byte[] base64bytes = Base64.encodeBase64(bytes);
			setRawFileXML(new String(base64bytes, 0, base64bytes.length), contextOrSession);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the raw FileXML, which will be encrypted if this is a
	 * authoritative object, or not.
	 */
	public String getRawFileXML(ITenantInfoProvider contextOrSession) {
		String raw = getPropertyAsString(FILEXML);
		if (isAuthoritative()) {
			try {
				raw = Crypt.decrypt(raw, ManagerGlobals.getPrivateKey(contextOrSession));
			} catch (Exception e) {

			}
		}
		return raw;
	}

	/**
	 * Sets raw FileXML. If the rule is authoritative, it will be encrypted. The
	 * FileXML parameter must already be encoded using Base64.
	 * 
	 * @param pFileXML
	 * @throws Exception
	 */
	public void setRawFileXML(final String pFileXML,ITenantInfoProvider contextOrSession) throws Exception {
		// Mirrors setRawRuleXML but leaves the rule-id cache alone, since the cache is built from
		// RuleXML only.
		if (!isAuthoritative())
			setProperty(FILEXML, pFileXML);
		else
			setProperty(FILEXML, Crypt.encrypt(pFileXML, ManagerGlobals.getPrivateKey(contextOrSession)));
	}
	
	public List<LocalFile> getFiles(ITenantInfoProvider contextOrSession) {
		// Returns one LocalFile per localfile element in the decoded FileXML. Empty content gives
		// an empty list. A parse error, or a localfile without a location or log_format child, is
		// logged, and the entries gathered before it are returned.
		List<LocalFile> files = new ArrayList<LocalFile>();
		
		if (getFileXML(contextOrSession).length() > 0)
		{
			try {		
				// The Files wrapper gives several top-level elements a single root, so the content
				// parses as one document.
				Document doc = StringUtilities.parseXmlFile("<Files>" + getFileXML(contextOrSession) + "</Files>", false);
				// Selects localfile elements at any depth below the Files wrapper.
				NodeList nodeList = XPathHelper.selectNodeList(doc, "*//localfile");
				int nodeListLength = nodeList.getLength();			
				for(int i=0; i<nodeListLength; i++) {	
					Element element = (Element)nodeList.item(i);
					String location = XPathHelper.selectSingleNode(element, "./location").getTextContent();
					String logFormat = XPathHelper.selectSingleNode(element, "./log_format").getTextContent();
					files.add(new LocalFile(location, logFormat));
				}
			} catch (Exception ex) { log.error("Could not parse files xml", ex); }
		}
		
		return files;
	}
	
	@Deprecated
	public Integer getSecurityProfileID() {
		return getPropertyAsInteger(SECURITYPROFILEID);
	}

	@Deprecated
	public void setSecurityProfileID(Integer i) {
		setProperty(SECURITYPROFILEID, i);
	}

	@Deprecated
	public Integer getHostID() {
		return getPropertyAsInteger(HOSTID);
	}

	@Deprecated
	public void setHostID(Integer i) {
		setProperty(HOSTID, i);
	}
	
	@Deprecated
	public void setScoped(boolean b) {
		setProperty(SCOPED, b);
	}
	
	@Deprecated
	public boolean getScoped() {
		return getPropertyAsBoolean(SCOPED);
	}

	/**
	 * Getter for GDL
	 * 
	 * @return String value for property GDL
	 */
	public String getGDL() {
		// GDL is stored Base64-encoded but never encrypted, whatever the type; when decoding
		// fails, the stored text is returned.
		String raw = getPropertyAsString(GDL);
		try {
			byte[] bytes = Base64.decodeBase64(raw.getBytes());
			return new String(bytes, "UTF-8");
		} catch (Exception ex) {
			return raw;
		}
	}
	
	public boolean hasOptions() {
		// Tests the stored encoded form, so no decoding is needed; a null, empty or
		// whitespace-only value means the rule has no options.
		String gdl = getPropertyAsString(GDL);
		
		if (gdl != null && gdl.trim().length() != 0)
			return true;
		else 
			return false;
	}

	/**
	 * Setter for GDL
	 * 
	 * @param pGDL
	 *            Sets GDL to this value
	 */
	public void setGDL(final String pGDL) {
		// Encodes clear GDL for storage and discards exceptions; setRawGDL is the counterpart for
		// values that are already encoded.
		try {
			byte[] bytes = StringUtilities.convertStringToUTF8(pGDL);
			byte[] base64bytes = Base64.encodeBase64(bytes);
			setProperty(GDL, new String(base64bytes, 0, base64bytes.length));
		} catch (Exception e) {
		}
	}

	/**
	 * Setter for the raw GDL.
	 */
	public void setRawGDL(final String pGDL) {
		setProperty(GDL, pGDL);
	}

	/**
	 * Getter for ISSUED
	 * 
	 * @return Date value for property ISSUED
	 */
	public Date getIssued() {
		return getPropertyAsDate(ISSUED);
	}

	/**
	 * Setter for ISSUED
	 * 
	 * @param pIssued
	 *            Sets ISSUED to this value
	 */
	public void setIssued(final Date pIssued) {
		setProperty(ISSUED, pIssued);
	}

	/**
	 * Getter for ORIGINALISSUE
	 * 
	 * @return Date value for property ORIGINALISSUE
	 */
	public Date getOriginalIssue() {
		return getPropertyAsDate(ORIGINALISSUE);
	}

	/**
	 * Setter for ORIGINALISSUE
	 * 
	 * @param pOriginalIssue
	 *            Sets ORIGINALISSUE to this a value
	 */
	public void setOriginalIssue(final Date pOriginalIssue) {
		setProperty(ORIGINALISSUE, pOriginalIssue);
	}

	public int getAlertMinSeverity() {
		// Unboxes the stored Integer; the column is non-null with MINSEVERITY_DEFAULT as its
		// default.
		return getPropertyAsInteger(ALERTMINSEVERITY);
	}

	/**
	 * Setter for ALERTMINSEVERITY
	 * 
	 * @param sev
	 *            Sets ALERTMINSEVERITY to this value
	 */
	public void setAlertMinSeverity(int sev) {
		setProperty(ALERTMINSEVERITY, sev);
	}

	/**
	 * Getter for CONFIDENTIAL
	 * 
	 * @return boolean value for property CONFIDENTIAL
	 */
	public boolean getConfidential() {
		return getPropertyAsBoolean(CONFIDENTIAL);
	}

	/**
	 * Setter for CONFIDENTIAL.
	 * 
	 * @param b
	 *            Sets CONFIDENTIAL to this value
	 */
	public void setConfidential(boolean b) {
		setProperty(CONFIDENTIAL, b);
	}
	
	/**
	 * Getter for SOURCE
	 * 
	 * @return String value for property SOURCE
	 */
	public String getSource() {
		// The stored source passes through BrandingUtilities.brandSource on read, so the returned
		// text can differ from what setSource stored.
		return BrandingUtilities.brandSource(getPropertyAsString(SOURCE));
	}

	/**
	 * Setter for SOURCE
	 * 
	 * @param pSource
	 *            Sets SOURCE to this value
	 */
	public void setSource(final String pSource) {
		setProperty(SOURCE, pSource);
	}

	/**
	 * Getter for ALERTBYDEFAULT
	 * 
	 * @return boolean value for property ALERTBYDEFAULT
	 */
	public boolean getAlertByDefault() {
		return getPropertyAsBoolean(ALERTBYDEFAULT);
	}

	/**
	 * Setter for ALERTBYDEFAULT
	 * 
	 * @param alert
	 *            Sets ALERTBYDEFAULT
	 */
	public void setAlertByDefault(boolean alert) {
		setProperty(ALERTBYDEFAULT, alert);
	}

	public String getMinimumAgentVersion() {
		return getPropertyAsString(MINIMUMAGENTVERSION);
	}

	public void setMinimumAgentVersion(String version) {
		setProperty(MINIMUMAGENTVERSION, version);
	}

	public String getMinimumManagerVersion() {
		return getPropertyAsString(MINIMUMMANAGERVERSION);
	}

	public void setMinimumManagerVersion(String version) {
		setProperty(MINIMUMMANAGERVERSION, version);
	}

	/**
	 * Getter for USEREDITED
	 * 
	 * @return boolean value for property USEREDITED
	 */
	public boolean getUserEdited() {
		return getPropertyAsBoolean(USEREDITED);
	}

	/**
	 * Setter for USEREDITED.
	 * 
	 * @param b
	 *            Sets USEREDITED to this value
	 */
	public void setUserEdited(boolean b) {
		setProperty(USEREDITED, b);
	}	

	/**
	 * Set required tbuids.
	 * 
	 * @param tbuids
	 *			set REQUIRESTBUIDS to this value
	 */
	public void setRequiresTBUIDs(String tbuids) {
		setProperty(REQUIRESTBUIDS, tbuids);
	}
	
	public String getRequiresTBUIDs() {
		return getPropertyAsString(REQUIRESTBUIDS);
	}
	
	/**
	 * Get required tbuids as a array.
	 * 
	 */
	public String[] getRequiresTBUIDArray() {
		// Removes spaces, then splits the TBUID list on commas: "A, B" gives ["A", "B"]. A blank
		// value gives an empty array rather than one empty element.
		String t = getRequiresTBUIDs();
		
		if (t.trim().length() == 0)
			return new String[0];
		
		return t.replaceAll(" ", "").split(",");
	}
	
	/**
	 * Getter for REQUIRESCONFIGURATION
	 * 
	 * @return boolean value for property REQUIRESCONFIGURATION
	 */
	public boolean getRequiresConfiguration() {
		return getPropertyAsBoolean(REQUIRESCONFIGURATION);
	}

	/**
	 * Setter for REQUIRESCONFIGURATION.
	 * 
	 * @param b
	 *            Sets REQUIRESCONFIGURATION to this value
	 */
	public void setRequiresConfiguration(boolean b) {
		setProperty(REQUIRESCONFIGURATION, b);
	}

	/**
	 * Getter for Alert
	 * 
	 * @return boolean value for property Alert
	 */
	public boolean getAlert() {
		return getPropertyAsBoolean(ALERT);
	}

	/**
	 * Setter for Alert
	 * 
	 * @param b
	 *            Sets Alert to this value
	 */
	public void setAlert(boolean b) {
		setProperty(ALERT, b);
	}

	/**
	 * Getter for TAGS
	 * 
	 * @return String value for property TAGS
	 */
	public String getTags() {
		return getPropertyAsString(TAGS);
	}

	/**
	 * Setter for TAGS
	 * 
	 * @param pTags
	 *            Sets TAGS to this value
	 */
	public void setTags( String pTags) {
		// Every tag write, setSortOrder included, goes through the sanitizer.
		pTags = TagUtilities.sanitizeTag(pTags);
		setProperty(TAGS, pTags);
	}

	/**
	 * Returns the column name, not its value, so generic tag code can address the column.
	 */
	public String getTagField() {
		return TAGS;
	}

	/**
	 * Getter for FLAGS. flags are a list of strings that have a
	 * predefined meaning.
	 * 
	 * @return String list of flags
	 */
	public String getFlags() {
		return getPropertyAsString(FLAGS);
	}

	/**
	 * Setter for FLAGS. flags are a list of strings that have a
	 * predefined meaning.
	 * 
	 * @param pFlags
	 *            string representing the flags
	 */
	public void setFlags(String pFlags) {
		setProperty(FLAGS, pFlags);
	}

	/**
	 * If a log inspection is assigned to a Host/Group, a dependent filter must
	 * also be assigned.
	 * 
	 * @param b
	 */
	public void setFlagRequiresDependentFilterForAssignment(boolean b) {
		// Reads the Flags string, changes this one flag and writes it back, so the other flags are
		// kept.
		setFlags(FlagUtilities.setFlag(getFlags(), FLAG_REQDEPENDENTFORASSIGNMENT, b));
	}
	
	public boolean getFlagRequiresDependentFilterForAssignment() {
		return FlagUtilities.getFlag(getFlags(), FLAG_REQDEPENDENTFORASSIGNMENT);
	}

	
	/**
	 * Names the two columns that may hold enhanced rule script; getRuleScript accepts these names
	 * and returns null for any other.
	 */
	public String [] getEnhancedRuleScriptFields() {
		return new String[] { LogInspectionRule.RULEXML, LogInspectionRule.FILEXML}; 
	}

	 public String getRuleScript(String field, ITenantInfoProvider contextOrSession) {
		if (LogInspectionRule.RULEXML.equals(field)) {
			return getRuleXML(contextOrSession);
		} else if (LogInspectionRule.FILEXML.equals(field)) {
			return getFileXML(contextOrSession);
		} else {
			return null;
		}
	}
	/*
	 * metadata
	 */
	List<Metadata> asociatedMetadata = null;

	static {
		// Builds the schema once when the class loads, before any instance needs it.
		initSchemaTable();
	}

	public List<Metadata> getAssociatedMetadata() {
		// Filled by callers through setAssociatedMetadata; it has no schema column and starts as
		// null.
		return asociatedMetadata;
	}

	public void setAssociatedMetadata(List<Metadata> l) {
		asociatedMetadata = l;
	}

	
	
	public String getIcon() {
		// The icon depends on three stored values; see getIconAssetPath for the order in which
		// they are tested.
		return getIcon(getRequiresConfiguration(), hasOptions(), getUserEdited());
	}
	
	public String getReportIcon() {
		// Uses the same choice as getIcon, mapped to a path that reports can use.
		return ReportUtilities.mapReportIconAssetPathToPath(
				getIconAssetPath(getRequiresConfiguration(), hasOptions(), getUserEdited()));
	}
	
	public static String getIcon(boolean requiresConfiguration, boolean hasOptions, boolean userEdited) {
		return getIconAssetPath(requiresConfiguration, hasOptions, userEdited).getEffectivePath();
	}
	
	public static AssetPath getIconAssetPath(boolean requiresConfiguration, boolean hasOptions, boolean userEdited) {

		// When the user changes anything in a rule, we no longer consider it pre-configured. 
		if (userEdited) 
			requiresConfiguration = false;

		// Order of tests: the warning icon while configuration is still required, else the options
		// icon when GDL is present, else the plain icon. For example, requiresConfiguration true
		// with userEdited true never yields the warning icon.
		if (requiresConfiguration) {
			return PlatformAssetPaths.ICON_WARNING;
		} else if (hasOptions) {
			return new AssetPath(LogInspectionPluginConstants.NAMESPACE, "images/icons/log_inspection_rules_option.svg");
		}
		
		return new AssetPath(LogInspectionPluginConstants.NAMESPACE, "images/icons/log_inspection.svg");
	}
	
	@Override
	public String toString() {
		// Lists and logs show the identifier-prefixed name from getFullName.
		return getFullName();
	}

	public void validate(ITenantInfoProvider contextOrSession) throws ValidationException {
		// Checks run in a fixed order and the first failure throws: name, description, type,
		// severity, stored XML size, clear content, XML structure, then version strings.
		if (getName() == null || getName().trim().length() == 0)
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionRuleNameCanNotBeBlank"));
		if (!ValidationUtilities.isValidName(getName())) {
			throw new ValidationException(
					PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { 254 }));
		}
		if (!ValidationUtilities.isValidDescription(getDescription())) {
			throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG
					.setFormatObjects(new Object[] { ValidationUtilities.MAX_DESCRIPTION_LENGTH }));
		}
	
		if (!LogInspectionValidationUtilities.isValidLogInspectionRuleType(getType())) {
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleType"));
		}
		
		if (!LogInspectionValidationUtilities.isValidLogInspectionRuleAlertMinSeverity(getAlertMinSeverity())) {
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleAlertMinSeverity"));
		}	

		// Validate RuleXML many ways.
		// Size validation
		String ruleXMLAsStoredInDB = getPropertyAsString(RULEXML);
		String fileXMLAsStoredInDB = getPropertyAsString(FILEXML);
		
		// Size is measured on the stored form (Base64, and encrypted for authoritative rules),
		// which is longer than the clear text; an empty stored value gets the blank message
		// instead of the too-long one.
		if (!ValidationUtilities.isValidRuleXMLSize(ruleXMLAsStoredInDB)) {
			if (ruleXMLAsStoredInDB == null || ruleXMLAsStoredInDB.length() == 0)
				throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleContentBlank"));
			else 
				throw new ValidationException(PlatformResources.ERROR_RULE_TOO_LONG.setFormatObjects(new Object[] { ValidationUtilities.MAX_RULE_XML_LENGTH }));
		}
		if (!ValidationUtilities.isValidRuleXMLSize(fileXMLAsStoredInDB)) {
			if (fileXMLAsStoredInDB == null || fileXMLAsStoredInDB.length() == 0)
				throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleFileXMLBlank"));
			else 
				throw new ValidationException(PlatformResources.ERROR_RULE_TOO_LONG.setFormatObjects(new Object[] { ValidationUtilities.MAX_RULE_XML_LENGTH }));
		}
		
		// Empty decoded rule XML is rejected for every rule, authoritative or not.
		String clearRuleXML = getRuleXML(contextOrSession);
			
		if (clearRuleXML == null || clearRuleXML.length() == 0) 
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleContentBlank"));
		
		String clearFileXML = getFileXML(contextOrSession);
		
	
		// Empty file XML is accepted only for the one rule whose TBUID isDefaultRule recognises.
		if (!isDefaultRule() && (clearFileXML == null || clearFileXML.length() == 0))
				throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleFileXMLBlank"));
		
		// Validate files and rules respectively
		if (getType() == LogInspectionRule.TYPE_CUSTOM) {
			
			// Verify that we are not using rule script
			if (RuleScriptReader.containsRuleScript(clearRuleXML) || RuleScriptReader.containsRuleScript(clearFileXML)) 
				throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleContainsRuleScript"));
						
			// Each XML is wrapped in a single root so several top-level elements form one
			// document. A ValidationException from the structure check passes through unchanged,
			// and any parse error becomes the matching invalid-content message.
			try {
				Document d = StringUtilities.parseXmlFile("<loginspectionrule>" + clearRuleXML + "</loginspectionrule>", false);				
				validateRuleXML(d);
			} catch (ValidationException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleContentInvalid"));
			}
			
			try {
				Document d = StringUtilities.parseXmlFile("<loginspectionrule>" + clearFileXML + "</loginspectionrule>", false);				
				validateFileXML(d);
			} catch (ValidationException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleFileXMLInvalid"));
			}
				
		} else {
			// Content that still contains rule script is not parsed as XML
			if (!RuleScriptReader.containsRuleScript(clearRuleXML)) {
				try {
					Document d = StringUtilities.parseXmlFile("<loginspectionrule>" + clearRuleXML + "</loginspectionrule>", false);
					validateRuleXML(d);
				} catch (ValidationException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleContentInvalid"));
				}
			}

			// The default rule's file XML is not parsed here, in line with the blank exemption
			// above. Only the children of the wrapper root are inspected, so the root's name does
			// not affect the result.
			if (!RuleScriptReader.containsRuleScript(clearFileXML) && !isDefaultRule() ) {
				try {
					Document d = StringUtilities.parseXmlFile("<loginspectionfiles>" + clearFileXML + "</loginspectionfiles>", false);
					validateFileXML(d);
				} catch (ValidationException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleFileXMLInvalid"));
				}
			}
		}
		
		// Version strings are optional: an empty value passes, and a non-empty one must match the
		// agent or manager version format.
		if (getMinimumAgentVersion().length() > 0 && !ValidationUtilities.isValidAgentVersion(getMinimumAgentVersion()))
			throw new ValidationException(PlatformResources.ERROR_INVALID_MINIMUM_AGENT_VERSION);
		if (getMinimumManagerVersion().length() > 0
				&& !ValidationUtilities.isValidManagerVersion(getMinimumManagerVersion()))
			throw new ValidationException(PlatformResources.ERROR_INVALID_MINIMUM_MANAGER_VERSION);
	}
	
	private boolean isDefaultRule() {
		// Compares the stored TBUID, ignoring case, with one fixed identifier; the rule it names
		// is exempt from the file-XML requirements in validate.
		String currentRuleTBUID = getPropertyAsString(TBUID);
		return "63780BA6-0BA2-EA4F-1A46-EA51B6891214".equalsIgnoreCase(currentRuleTBUID);
	}

	private static void validateRuleXML(Document d) throws ValidationException {
		// Inspects the wrapper root's children: no children at all gives the blank error, and
		// children that are only text or comments give the empty error. For example, content made
		// of one XML comment has one child but no element, so it fails as empty.
		NodeList nl = d.getFirstChild().getChildNodes();
		
		if (nl.getLength() == 0)
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleContentBlank"));
				
		boolean containsElement = false;
		
		int nodeListLength = nl.getLength();
		for(int i=0; i<nodeListLength; i++) {
		    Node n = nl.item(i);
		    if (n.getNodeType() == Node.ELEMENT_NODE)
		    	containsElement = true;			
		}	
		
		if (!containsElement) 
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleEmpty"));
	}
	
	private static void validateFileXML(Document d) throws ValidationException {
		// Needs only one child node of any kind, so whitespace text alone passes.
		NodeList nl = d.getFirstChild().getChildNodes();
		
		if (nl.getLength() == 0)
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleFileXMLBlank"));
	}


	public String getFullName() {
		// Prefixes a non-empty identifier: identifier ABC and name Foo give "ABC - Foo"; with an
		// empty identifier the plain name is returned.
		String fullName = getName();

		if (getIdentifier().length() > 0) {
			fullName = getIdentifier() + " - " + fullName;
		}
		return fullName;
	}
	
	public void populateSummaryFields(List<CheckedOutObject> checkedOutObjects, HostRecommendationContainer hostRecommendationContainer, ILimitedContext context) {
		
		// Resource keys are built from stored numbers: type 2 reads all.logInspectionRules.type.2
		// and severity 8 reads all.logInspection.severity.8. Any new type or severity value needs
		// a matching resource entry.
		Locale locale = context.getLocale();
		ResourceManager rm = ResourceManager.getInstance(locale, LogInspectionPluginConstants.NAMESPACE);
		summaryDescription = getDescription().replaceAll("\n", " ");
		summaryType = rm.getString("all.logInspectionRules.type." + getType());
		summaryAlertMinSeverity = rm.getString("all.logInspection.severity." + getAlertMinSeverity());
		// A missing date is shown as the localized N/A text.
		if (getIssued() == null)
			summaryIssued = PlatformResources.NA.getString(locale);
		else
			summaryIssued = DateUtilities.getDate(context, getIssued()); 
		if (getOriginalIssue() == null)
			summaryOriginallyIssued = PlatformResources.NA.getString(locale);
		else
			summaryOriginallyIssued = DateUtilities.getDate(context, getOriginalIssue()); 
		
		// If the user edited the rule, it is no longer treated as requiring configuration
		boolean hasOptions = hasOptions();
		boolean requiresConfiguration = getRequiresConfiguration();
		if (getUserEdited()) {
			requiresConfiguration = false;
		}
		// summaryIconTooltip is assigned only in these two cases, so an earlier tooltip is kept
		// when neither applies.
		if (requiresConfiguration)
			summaryIconTooltip = PlatformResources.RULE_REQUIRES_CONFIGURATION.getString(locale);
		else if (hasOptions)
			summaryIconTooltip = PlatformResources.RULE_HAS_OPTIONS.getString(locale);
		
		// Inherited steps fill the version-control, recommendable and recommendation fields.
		// populateSummaryFieldsFromHistory passes null for both the checked-out list and the
		// recommendation container.
		populateSummaryFiledsForVersionControl(locale, checkedOutObjects);
		populateSummaryFieldsForRecommendable(locale);
		populateSummaryFieldsForRecommendations(hostRecommendationContainer, context);
		
		StringBuilder summary = new StringBuilder();
		
		// The alert format takes one more argument, the alert label, before the
		// ignore-recommendations pair, so each format string's argument positions must match its
		// array.
		if (getAlert()) {
			summary.append(rm.format("all.logInspection.summaryWithAlert.format", new Object[] {
					summaryType, 
					PlatformResources.RULE.getString(locale), 
					summaryAlertMinSeverity,
					rm.getString("logInspectionRules.column.summaryAlertMinSeverity"), 
					rm.getString("all.logInspectionRules.alert"),
				    rm.getString("all.logInspectionRules.ignoreRecommendations"), getIgnoreRecommendationsString(locale)
			}));
		} else {
			summary.append(rm.format("all.logInspection.summary.format", new Object[] {
					summaryType, 
					PlatformResources.RULE.getString(locale), 
					summaryAlertMinSeverity,
					rm.getString("logInspectionRules.column.summaryAlertMinSeverity"), 
					rm.getString("all.logInspectionRules.ignoreRecommendations"),
				    getIgnoreRecommendationsString(locale)
			}));
		}

		summarySummary = summary.toString();
		
	}
	
	
	
	/**
	 * Copies form parameters into this rule and fills additionalParametersOut with the template
	 * values. Checks keep running after a failure and properties are set even for rejected input;
	 * the single ValidationException is thrown only at the end, so a caller that catches it holds
	 * a partly updated object.
	 */
	public void readParameters(IParameters parameters, ParametersImpl additionalParametersOut, TNSession con)
			throws ValidationException {
		boolean validInputs = true;
		// Most checks overwrite errorMessage, so the reported message comes from the last failing
		// check; the frequency and time-frame checks record a message only while nothing has
		// failed yet.
		Resource errorMessage = PlatformResources.ERROR_INVALID_INPUT;

		// Populate additionalParametersOut with the default values before reading the template values
		populateDefaultAdditionalParameters(additionalParametersOut, con);

		// Authoritative rules keep their content and descriptive fields; for them only the id, the
		// alert settings and the recommendations mode are read.
		boolean currentDranoTixRule = isAuthoritative();

		// The id is read for every rule; the duplicate search below uses it to leave this rule
		// out.
		setLogInspectionRuleID(parameters.getParameterAsInteger("logInspectionRuleID"));

		if (currentDranoTixRule) {
			// Authoritative rules keep their content; none of these values are set
		} else {
			setName(parameters.getParameterAsString("name"));
			setDescription(parameters.getParameterAsString("description"));
			setMinimumAgentVersion(parameters.getParameterAsString("minimumAgentVersion"));
			setMinimumManagerVersion(parameters.getParameterAsString("minimumManagerVersion"));

			try {
				// A missing sortOrder means 15000. An out-of-range value such as 25000 is flagged,
				// yet setSortOrder below still writes it to the tags.
				int sortOrder = parameters.isParameterNull("sortOrder") ? DEFAULT_SORTORDER : parameters
						.getParameterAsInt("sortOrder");

				if (sortOrder < 10000 || sortOrder > 20000) {
					validInputs = false;
					errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleSortOrder");
				}

				setSortOrder(sortOrder);
			} catch (NumberFormatException e) {
				validInputs = false;
				errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleSortOrder");
			}

			// Set file locations
			setFileXML(parameters.getParameterAsString("fileXML"), con);

			// Always set the additional parameters, but these will be blank if
			// this is not a template XML
			additionalParametersOut.putInt("template", parameters.getParameterAsInt("template"));
			// Template values are copied as strings without checks; they are validated only in the
			// template branch below.
			additionalParametersOut.put("ruleID", parameters.getParameterAsString("ruleID"));
			additionalParametersOut.put("level", parameters.getParameterAsString("level"));
			additionalParametersOut.put("group", parameters.getParameterAsString("group"));
			additionalParametersOut.put("patterns", parameters.getParameterAsString("patterns"));
			additionalParametersOut.put("patternType", parameters.getParameterAsString("patternType"));
			additionalParametersOut.put("frequency", parameters.getParameterAsString("frequency"));
			additionalParametersOut.put("timeFrame", parameters.getParameterAsString("timeFrame"));

			additionalParametersOut.put("dependency", parameters.getParameterAsString("dependency"));
			additionalParametersOut.put("dependencyRuleID", parameters.getParameterAsString("dependencyRuleID"));
			additionalParametersOut.put("dependencyGroupName", parameters.getParameterAsString("dependencyGroupName"));

			additionalParametersOut.put("ruleDescription", parameters.getParameterAsString("ruleDescription"));
			additionalParametersOut.put("ruleXML", parameters.getParameterAsString("ruleXML"));

			// Template value 1 takes the builder path: the XML is regenerated from the individual
			// fields instead of being taken from ruleXML.
			if (additionalParametersOut.getParameterAsInt("template") == LogInspectionRule.TYPE_CUSTOM) {
				// The user has chosen to edit a template rule, and we need to
				// populate the necessary information

				// Determine the dependency so we can read the dependent value
				// from the parameters
				int dependency = Integer.parseInt(additionalParametersOut.getParameterAsString("dependency"));

				// Then validate the additional parameters
				try {
					// The dependency value was parsed above outside any try, so a non-numeric
					// value propagates a NumberFormatException. The rule id must be at least
					// 100000 and must not appear in another custom rule's id cache; for example,
					// 100003 collides with a rule whose cache is 100000,100003.
					int ruleID = Integer.parseInt(parameters.getParameterAsString("ruleID"));

					// Validate the rule is valid value
					if (ruleID < MINRULEID) {
						validInputs = false;
						errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionTemplateRuleID");
					} else {
						try {
							// Try to validate the rule is unique
							Criteria crit = new Criteria().where(TYPE,
									new Integer(LogInspectionRule.TYPE_CUSTOM));
							// Leaving this rule out lets it be saved again without colliding with
							// its own ids.
							crit.and(new Where(LOGINSPECTIONRULEID, Where.Operator.NOT_EQUAL, Types.INTEGER,
									this.getLogInspectionRuleID()));

							List<LogInspectionRule> customRules = LogInspectionRulePeer.doSelect(crit, con);

							// For each rule
							for (LogInspectionRule rule : customRules) {

								for (String id : rule.getRuleIDCache().split(",")) {

									// An empty cache splits into one empty token; its parse
									// failure is logged and the scan moves on.
									try {
										if (ruleID == Integer.parseInt(id)) {
											validInputs = false;
											errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
													"error.duplicateLogInspectionTemplateRuleID");
											break;
										}
									} catch (Exception e) {
										log.error("Error while searching for duplicate rule ids, rule id: " + id,
												e);
									}
								}

								// Stops scanning the remaining rules after the first duplicate.
								if (!validInputs) {
									break;
								}
							}
						} catch (Exception e) {
							// A failed lookup is logged, and the input is not marked invalid.
							log.error("Error loading data while searching for duplicate rule ids: ", e);
						}
					}

				} catch (NumberFormatException e) {
					validInputs = false;
					errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionTemplateRuleID");
				}

				try {
					// The level must parse as an integer between 0 and 15.
					int level = Integer.parseInt(additionalParametersOut.getParameterAsString("level"));
					// Validate the rule level
					if (level < MINSEVERITY_MINIMUM || level > MINSEVERITY_MAXIMUM) {
						validInputs = false;
						errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionTemplateLevel");
					}
				} catch (NumberFormatException e) {
					validInputs = false;
					errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionTemplateLevel");
				}

				// Validate the group
				String group = additionalParametersOut.getParameterAsString("group");
				if (group == null || group.length() == 0) {
					validInputs = false;
					errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionTemplateGroup");
				}

				// Validate that the rule description was correctly set
				String ruleDescription = additionalParametersOut.getParameterAsString("ruleDescription");
				if (ruleDescription == null || ruleDescription.length() == 0) {
					validInputs = false;
					errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
							"error.invalidLogInspectionTemplateRuleDescription");
				}

				int frequency = 0;

				// A frequency needs a time frame: the frequency must be 1 to 128 and the time
				// frame 1 to 86400, and a time frame without a frequency is rejected. For example,
				// frequency 4 with timeFrame 60 passes.
				if (additionalParametersOut.getParameterAsString("frequency").length() > 0) {
					try {
						frequency = Integer.parseInt(additionalParametersOut.getParameterAsString("frequency"));
						// Verify frequency is in range
						if (frequency < 1 || frequency > 128) {
							if (validInputs) {
								validInputs = false;
								errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
										"error.invalidLogInspectionTemplateFrequency");
							}
						}
					} catch (NumberFormatException e) {
						// And/or format is an invalid setting
						if (validInputs) {
							validInputs = false;
							errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
									"error.invalidLogInspectionTemplateFrequency");
						}
					}

					// An empty time frame records the no-time-frame message; the parse that
					// follows fails too, but its message is not kept because validInputs is
					// already false.
					if (additionalParametersOut.getParameterAsString("timeFrame").length() < 1) {
						if (validInputs) {
							validInputs = false;
							errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
									"error.invalidLogInspectionTemplateFrequencyNoTimeFrame");
						}
					}

					try {
						int timeFrame = Integer.parseInt(additionalParametersOut.getParameterAsString("timeFrame"));

						// Verify time frame is within acceptable range
						if ((timeFrame < 1 || timeFrame > 86400)) {
							if (validInputs) {
								validInputs = false;
								errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
										"error.invalidLogInspectionTemplateTimeFrame");
							}
						}
					} catch (NumberFormatException e) {
						// And/or format is an invalid setting
						if (validInputs) {
							validInputs = false;
							errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
									"error.invalidLogInspectionTemplateTimeFrame");
						}
					}
				} else if (additionalParametersOut.getParameterAsString("timeFrame").length() > 0) {
					if (validInputs) {
						validInputs = false;
						errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
								"error.invalidLogInspectionTemplateTimeFrameNoFrequency");
					}
				}

				// Holds only the value for the chosen dependency, which getBaseDirectoryRule
				// reads.
				HashMap<String, String> dependencyParameters = new HashMap<String, String>();

				// The dependency mode decides what else is required: RULE needs a numeric
				// dependencyRuleID, GROUP a non-empty group name, OFF with a frequency is
				// rejected, and OFF without one needs a pattern.
				if (dependency == LogInspectionRule.TEMPLATE_DEPENDENCY_RULE) {
					try {
						int dependencyRuleID = Integer.parseInt(additionalParametersOut
								.getParameterAsString("dependencyRuleID"));
						dependencyParameters.put("dependencyRuleID", String.valueOf(dependencyRuleID));

					} catch (Exception e) {
						validInputs = false;
						errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
								"error.invalidLogInspectionTemplateDependencyRuleID");
					}
				} else if (dependency == LogInspectionRule.TEMPLATE_DEPENDENCY_GROUP) {
					String dependencyGroupName = additionalParametersOut.getParameterAsString("dependencyGroupName");
					if (dependencyGroupName != null && dependencyGroupName.length() != 0) {
						dependencyParameters.put("dependencyGroupName", dependencyGroupName);
					} else {
						validInputs = false;
						errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
								"error.invalidLogInspectionTemplateDependencyGroupName");
					}
				} else if (additionalParametersOut.getParameterAsString("frequency").length() > 0) {
					// A frequency requires a dependency
					validInputs = false;
					errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
							"error.invalidLogInspectionTemplateFrequencyWithNoDependency");
				} else {
					// If the user has no dependency parameter they must have a
					// pattern match
					String patterns = additionalParametersOut.getParameterAsString("patterns");
					if (patterns == null || patterns.length() == 0) {
						validInputs = false;
						errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE,
								"error.invalidLogInspectionTemplatePatterns");
					}
				}

				// The XML is built and stored even when validation has failed. patternType is
				// parsed here outside any try.
				String templatedXML = LogInspectionRule.getBaseDirectoryRule(
						additionalParametersOut.getParameterAsString("ruleID"),
						additionalParametersOut.getParameterAsString("level"),
						group,
						ruleDescription,
						additionalParametersOut.getParameterAsString("patterns"),
						Integer.parseInt(additionalParametersOut.getParameterAsString("patternType")),
						additionalParametersOut.getParameterAsString("frequency"),
						additionalParametersOut.getParameterAsString("timeFrame"), dependency, dependencyParameters);

				// This is the template we are sending back
				setRuleXML(templatedXML, con);

			} else {
				// In this case, the user has a custom rule xml that they may or
				// may not have modified
				setRuleXML(additionalParametersOut.getParameterAsString("ruleXML"), con);
			}
		}

		// These values are read for custom and authoritative rules alike.
		setAlertMinSeverity(parameters.getParameterAsInt("alertMinSeverity"));
		setAlert(parameters.getParameterAsBoolean("alert"));

		// RecommendationsMode is changed only when the inherited check allows recommendations to
		// be ignored.
		if (isRecommendationsIgnorable()) {
			setRecommendationsMode(parameters.getParameterAsBoolean("ignoreRecommendations"));
		}

		// Raised only after every setter has run; the message is the one chosen by the rules
		// above.
		if (!validInputs) {
			throw new ValidationException(errorMessage);
		}

	}
	
	/**
	 * Regenerates ruleXML in the parameter set from the template fields, with no validation;
	 * dependency and patternType must be numeric or a NumberFormatException propagates.
	 */
	public static void toCustomXML(ParametersImpl additionalParametersOut) {
		// Rebuild a rule from all additional parameters
		// Determine the dependency so we can read the dependent value from the
		// parameters
		int dependency = Integer.parseInt(additionalParametersOut.getParameterAsString("dependency"));
		HashMap<String, String> dependencyParameters = new HashMap<String, String>();

		if (dependency == LogInspectionRule.TEMPLATE_DEPENDENCY_RULE) {
			dependencyParameters.put("dependencyRuleID", additionalParametersOut
					.getParameterAsString("dependencyRuleID"));
		} else if (dependency == LogInspectionRule.TEMPLATE_DEPENDENCY_GROUP) {
			dependencyParameters.put("dependencyGroupName", additionalParametersOut
					.getParameterAsString("dependencyGroupName"));
		}

		String templatedXML = LogInspectionRule.getBaseDirectoryRule(
				additionalParametersOut.getParameterAsString("ruleID"), 
				additionalParametersOut.getParameterAsString("level"),
				additionalParametersOut.getParameterAsString("group"), 
				additionalParametersOut.getParameterAsString("ruleDescription"),
				additionalParametersOut.getParameterAsString("patterns"), 
				Integer.parseInt(additionalParametersOut
						.getParameterAsString("patternType")), 
						additionalParametersOut.getParameterAsString("frequency"), 
						additionalParametersOut.getParameterAsString("timeFrame"),
				dependency, dependencyParameters);

		// This is the template we are sending back
		additionalParametersOut.put("ruleXML", templatedXML);
	}

	/**
	 * Builds template XML by string joining, inserting values as given. For ruleID 100000, level
	 * 5, group web, pattern fail, string pattern type, no frequency and no dependency, the output
	 * is the VARS comment block, then a group named web, a rule with id 100000 and level 5, a
	 * match element holding fail, the description element and the closing tags.
	 */
	public static String getBaseDirectoryRule(String ruleID, String ruleLevel, String group, String description,
			String patterns, int patternType, String frequency, String timeFrame, int dependency,
			HashMap<String, String> dependencyParameters) {
		StringBuilder returnBuilder = new StringBuilder();

		// Placed inside the VARS block so readCommentVars can recover dependencyRuleID or
		// dependencyGroupName.
		String dependencyComment = "";
		if (dependency == LogInspectionRule.TEMPLATE_DEPENDENCY_RULE) {
			dependencyComment = "<!-- dependencyRuleID=" + dependencyParameters.get("dependencyRuleID") + "-->\n";
		} else if (dependency == LogInspectionRule.TEMPLATE_DEPENDENCY_GROUP) {
			dependencyComment = "<!-- dependencyGroupName=" + dependencyParameters.get("dependencyGroupName") + "-->\n";
		}

		// Each field is written as a key=value comment between the [VARS] markers, which
		// readCommentVars parses back; the marker text and key names here must stay in step with
		// that method and with the keys getAdditionalParameters reads.
		String comment = "<!-- TEMPLATE_BASICRULE -->\n" + "<!-- [VARS]-->\n" + "<!-- ruleID=" + ruleID + "-->\n"
				+ "<!-- level=" + ruleLevel + "-->\n" + "<!-- frequency=" + frequency + "-->\n" + "<!-- timeFrame="
				+ timeFrame + "-->\n" + "<!-- patternType=" + String.valueOf(patternType) + "-->\n"
				+ "<!-- dependency=" + String.valueOf(dependency) + "-->\n" + "<!-- group=" + group + "-->\n"
				+ "<!-- patterns=" + patterns + "-->\n" + "<!-- ruleDescription=" + description + "-->\n"
				+ dependencyComment + "<!-- [/VARS]-->\n";

		String compositeAttributes = "";
		// A non-empty frequency makes the rule composite: it adds frequency and timeFrame
		// attributes and switches the dependency to its if_matched form. For example, frequency 4,
		// timeFrame 60 and dependency rule 100 give frequency="4" timeFrame="60" and an
		// if_matched_sid element holding 100.
		boolean composite = frequency.length() > 0;
		if (composite) {
			compositeAttributes = " frequency=\"" + frequency + "\" " + "timeFrame=\"" + timeFrame + "\"";
		}

		String openGroup = "<group name=\"" + group + "\">\n";

		String openRule = "  <rule id=\"RULE_ID\" level=\"RULE_ALERT_LEVEL\"" + compositeAttributes + ">\n";

		String stringPatternTemplate = "    <match>PATTERN</match>\n";
		String regexTemplate = "    <regex>PATTERN</regex>\n";
		String descriptionTemplate = "    <description>" + description + "</description>\n";
		String closeRule = "  </rule>\n";
		String closeGroup = "</group>\n";

		// Here the rule begins to be written
		returnBuilder.append(comment);
		returnBuilder.append(openGroup);

		// replaceFirst reads its second argument as a regex replacement string, so ruleID and
		// level are expected to be plain digits.
		returnBuilder.append(openRule.replaceFirst("RULE_ID", ruleID).replaceFirst("RULE_ALERT_LEVEL", ruleLevel));

		String dependencyTag = "";

		if (dependency == LogInspectionRule.TEMPLATE_DEPENDENCY_RULE) {
			if (composite) {
				dependencyTag = "  <if_matched_sid>" + dependencyParameters.get("dependencyRuleID")
						+ "</if_matched_sid>\n";
			} else {
				dependencyTag = "  <if_sid>" + dependencyParameters.get("dependencyRuleID") + "</if_sid>\n";
			}
		} else if (dependency == LogInspectionRule.TEMPLATE_DEPENDENCY_GROUP) {
			if (composite) {
				dependencyTag = "  <if_matched_group>" + dependencyParameters.get("dependencyGroupName")
						+ "</if_matched_group>\n";
			} else {
				dependencyTag = "  <if_group>" + dependencyParameters.get("dependencyGroupName") + "</if_group>\n";
			}
		}

		String patternMatchTemplate = "    <match>PATTERN</match>\n";
		if (patternType == LogInspectionRule.PATTERNTYPE_REGEX) {
			patternMatchTemplate = "    <regex>PATTERN</regex>\n";
		}

		returnBuilder.append(dependencyTag);
		// Line breaks are removed so the pattern stays on one line, and quoteReplacement keeps $
		// and backslashes literal. An empty pattern writes no match or regex element.
		if (patterns.length() > 0) {
			returnBuilder.append(patternMatchTemplate.replaceAll("PATTERN", Matcher.quoteReplacement(patterns.replaceAll("\r", "").replaceAll(
					"\n", ""))));
		}
		returnBuilder.append(descriptionTemplate);

		returnBuilder.append("  </rule>\n");
		returnBuilder.append("</group>\n");

		return returnBuilder.toString();
	}

	/**
	 * Resets every template key to its default and returns the same object. The default rule id is
	 * the first free custom id.
	 */
	public static ParametersImpl populateDefaultAdditionalParameters(ParametersImpl additionalParameters, TNSession con) {
		/**
		 * This will populate the additional parameters with the default values for
		 * the given parameters. These default values are used if the rule is coming
		 * from the detection engine, which only passed ruleXML and all additional
		 * parameters must be derived from that If the rule comes from the UI
		 * component, that should pass all additional parameters.
		 */
		additionalParameters.putInt("template", LogInspectionRule.TYPE_DEFAULT);
		
		// The next available RuleID is determined by finding the lowest integer
		// from 100000 up not in use by a custom rule
		String defaultRuleID = null;

		try {
			HashSet<Integer> ruleIDs = new HashSet<Integer>();
			
			Criteria crit = new Criteria();
			crit.where(TYPE, new Integer(LogInspectionRule.TYPE_CUSTOM));

			// Only custom rules' caches are read; ids held by authoritative rules do not count as
			// taken.
			List<LogInspectionRule> customRules = LogInspectionRulePeer.doSelect(crit, con);
			
			for (LogInspectionRule rule : customRules) {
				for (String ruleID: rule.getRuleIDCache().split(",")) {
					if (ruleID.length() > 0) {
						ruleIDs.add( new Integer(ruleID) );
					}
				}				
			}

			// Example: caches 100000,100001 and 100003 give 100002.
			int ruleID = MINRULEID;
			while (ruleIDs.contains(new Integer(ruleID))) {
				ruleID++;
			}
			
			defaultRuleID = String.valueOf(ruleID);
		} catch (Exception e) {
			// On any failure, including a non-numeric cache entry, the id stays null and is stored
			// as null.
			log.error("Error while trying to determine next available custom rule id: ", e);
		}

		additionalParameters.put("ruleID", defaultRuleID);
		additionalParameters.put("level", "0");
		additionalParameters.put("group", "");
		additionalParameters.put("patterns", "");
		additionalParameters.put("patternType", String.valueOf(LogInspectionRule.PATTERNTYPE_DEFAULT));
		additionalParameters.put("frequency", "");
		additionalParameters.put("timeFrame", "");
		additionalParameters.put("dependency", String.valueOf(LogInspectionRule.TEMPLATE_DEPENDENCY_DEFAULT));
		additionalParameters.put("dependencyRuleID", "");
		additionalParameters.put("dependencyGroupName", "");
		additionalParameters.put("ruleDescription", "");
		additionalParameters.put("ruleXML", "");

		return additionalParameters;
	}

	/**
	 * Turns stored rule XML back into form parameters. XML carrying the template marker is split
	 * into its fields and ruleXML is cleared; other XML is kept whole with template 0.
	 */
	public static ParametersImpl getAdditionalParameters(String ruleXML, TNSession con) {
		// This creates a dummy parameters object initialized with default values
		ParametersImpl returnParameters = new ParametersImpl();

		populateDefaultAdditionalParameters(returnParameters, con);

		returnParameters.put("ruleXML", ruleXML);
		returnParameters.putInt("template", 0);
		// Check to see if this contains the template base comment; if so, read all of the necessary values
		if (ruleXML.indexOf("<!-- TEMPLATE_BASICRULE -->") != -1) {
			returnParameters.put("ruleXML", "");
			// Stores 1, the value that readParameters compares with TYPE_CUSTOM to take the
			// template path.
			returnParameters.putInt("template", LogInspectionRule.TEMPLATE_DEPENDENCY_RULE);

			// Pull the key value pairs from the template comment
			Map<String, String> commentVariables = readCommentVars(ruleXML);

			// A key missing from the comment block, for instance a field saved empty, comes back
			// as null here.
			returnParameters.put("ruleID", commentVariables.get("ruleID"));
			returnParameters.put("level", commentVariables.get("level"));
			returnParameters.put("group", commentVariables.get("group"));
			returnParameters.put("patterns", commentVariables.get("patterns"));
			returnParameters.put("patternType", commentVariables.get("patternType"));
			returnParameters.put("frequency", commentVariables.get("frequency"));
			returnParameters.put("timeFrame", commentVariables.get("timeFrame"));
			returnParameters.put("dependency", commentVariables.get("dependency"));
			returnParameters.put("ruleDescription", commentVariables.get("ruleDescription"));

			// dependency must be present and numeric, or a NumberFormatException propagates.
			if (Integer.parseInt(commentVariables.get("dependency")) == LogInspectionRule.TEMPLATE_DEPENDENCY_RULE) {
				returnParameters.put("dependencyRuleID", commentVariables.get("dependencyRuleID"));
			} else if (Integer.parseInt(commentVariables.get("dependency")) == LogInspectionRule.TEMPLATE_DEPENDENCY_GROUP) {
				returnParameters.put("dependencyGroupName", commentVariables.get("dependencyGroupName"));
			}
		} else {
			returnParameters.put("ruleXML", ruleXML);
			returnParameters.putInt("template", LogInspectionRule.TEMPLATE_DEPENDENCY_OFF);
		}

		return returnParameters;
	}

	/**
	 * Collects key=value pairs from the comments between the [VARS] markers; if the start marker
	 * is absent or comes after the end marker, the map is empty.
	 */
	private static Map<String, String> readCommentVars(String ruleXML) {
		Map<String, String> returnMap = new HashMap<String, String>();

		String varsStart = "<!-- [VARS]-->";
		String varsEnd = "<!-- [/VARS]-->";
		String commentStart = "<!--";
		String commentEnd = "-->";

		// Verify consistency
		int varsStartIndex = ruleXML.indexOf(varsStart);
		int varsEndIndex = ruleXML.indexOf(varsEnd);

		if (varsStartIndex >= 0 && varsStartIndex <= varsEndIndex) {
			// Assemble a list of the comments between the markers
			List<String> comments = new ArrayList<String>();

			int currentPosition = varsStartIndex + varsStart.length();

			// Each pass captures one comment body without its closing marker. The loop also picks
			// up the [/VARS] marker itself, because the last variable comment ends just before it;
			// that body has no "=" and is skipped below.
			while (currentPosition < varsEndIndex) {
				int commentStartIndex = ruleXML.indexOf(commentStart, currentPosition);
				currentPosition = commentStartIndex + commentStart.length();

				int commentEndIndex = ruleXML.indexOf(commentEnd, currentPosition);
				currentPosition = commentEndIndex + commentEnd.length();

				comments.add(ruleXML.substring(commentStartIndex, commentEndIndex));
			}

			// Assemble a map using key value pairs
			for (String comment : comments) {
				comment = comment.replaceAll(commentStart, "").replaceAll(commentEnd, "").trim();
				// Only entries that split into exactly two parts are kept: "level=5" maps level to
				// 5, while "level=" or a value that contains "=" is dropped.
				String[] commentParts = comment.split("=");

				if (commentParts.length != 2) {
					continue;
				}

				returnMap.put(commentParts[0].trim(), commentParts[1].trim());
			}

		}

		return returnMap;
	}

	public String getSummaryDescription() {
		return summaryDescription;
	}

	public String getSummaryIconTooltip() {
		return summaryIconTooltip;
	}
	
	public String getSummaryType() {
		return summaryType;
	}

	public String getSummaryAlertMinSeverity() {
		return summaryAlertMinSeverity;
	}

	public String getSummaryIssued() {
		return summaryIssued;
	}

	public String getSummaryOriginallyIssued() {
		return summaryOriginallyIssued;
	}

	public String getSummaryMinimumAgentVersion() {
		// Computed on the first call and cached in the field: the stored version if present,
		// otherwise 6.0.0.0. Once cached, later changes to the stored version are not reflected.
		if (summaryMinimumAgentVersion.length() == 0) {
			summaryMinimumAgentVersion = getMinimumAgentVersion();
		}
		if (summaryMinimumAgentVersion.length() == 0) {
			summaryMinimumAgentVersion = MINIMUM_AGENT_VERSION_DEFAULT;
		}
		return summaryMinimumAgentVersion;
	}

	public String getSummaryMinimumManagerVersion() {
		// Same lazy caching as the agent version, with 6.0.0 as the fallback.
		if (summaryMinimumManagerVersion.length() == 0) {
			summaryMinimumManagerVersion = getMinimumManagerVersion();
		}
		if (summaryMinimumManagerVersion.length() == 0) {
			summaryMinimumManagerVersion = MINIMUM_MANAGER_VERSION_DEFAULT;
		}
		return summaryMinimumManagerVersion;
	}

	public String getSummarySummary() {
		return summarySummary;
	}
	
	public Integer getSortOrder() {		
		// Sort order is kept as a sortorder tag rather than in its own column; a missing tag gives
		// 15000, and an unparsable value gives 15000 with a warning.
		try {
			String sortOrderString = TagUtilities.getTagValue(getTags(), "sortorder");
			
			if (sortOrderString != null) {
				return Integer.valueOf(sortOrderString);
			}
		} catch (Exception e) {
			log.warn("Could not determine sort order for log inspection rule, ignoring, tags: " + getTags(), e);
		}
		
		return new Integer(DEFAULT_SORTORDER);
	}
	
	public void setSortOrder(int sortOrder) {
		// Rewrites only the sortorder tag, keeps the other tags, and sanitizes through setTags.
		setTags(TagUtilities.setTagValue(getTags(), "sortorder", String.valueOf(sortOrder)));
	}

	public String getControlCheck() {
		return controlCheck;
	}

	public void setControlCheck(String controlCheck) {
		this.controlCheck = controlCheck;
	}

	public String getControlChecked() {
		return controlChecked;
	}

	public boolean isAssigned() {
		return controlChecked != null && !controlChecked.equals("0");
	}

	public void setControlChecked(String controlChecked) {
		this.controlChecked = controlChecked;
	}
	

	public String getAlertIcon() {
		// Returns an HTML img fragment for alerting rules and an empty string otherwise.
		String assetPath = PlatformAssetPaths.ICON_CHECK.getEffectivePath();
			
		return getAlert() ? "<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\""
				+ Images.ICON_SIZE + "\" />" : "";
	}


	public boolean isAuthoritative() {
		// Every non-custom type counts as authoritative; that turns on encryption of RuleXML and
		// FileXML and makes readParameters leave content alone.
		return getType() != LogInspectionRule.TYPE_CUSTOM;
	}

	public String getWebServiceValue() {
		return "LogInspectionRule";
	}

	public boolean isSummaryAnyOverride() {
		// summaryRecommendableOverride is inherited.
		return summaryAlertMinSeverityOverride || summaryAlertOverride
				|| summaryMetadataOverride || summaryRecommendableOverride;
	}
	
	public String getSummaryAnyOverrideTooltip() {
		if (isSummaryAnyOverride()) {
			return summaryAnyOverrideTooltip;
		}
		return "";
	}

	public void setSummaryAnyOverrideTooltip(String summaryAnyOverrideTooltip) {
		this.summaryAnyOverrideTooltip = summaryAnyOverrideTooltip;
	}

	public boolean isSummaryAlertMinSeverityOverride() {
		return summaryAlertMinSeverityOverride;
	}

	public void setSummaryAlertMinSeverityOverride(boolean summaryAlertMinSeverityOverride) {
		this.summaryAlertMinSeverityOverride = summaryAlertMinSeverityOverride;
	}

	public boolean isSummaryAlertOverride() {
		return summaryAlertOverride;
	}

	public void setSummaryAlertOverride(boolean summaryAlertOverride) {
		this.summaryAlertOverride = summaryAlertOverride;
	}

	public boolean isSummaryMetadataOverride() {
		return summaryMetadataOverride;
	}

	public void setSummaryMetadataOverride(boolean summaryMetadataOverride) {
		this.summaryMetadataOverride = summaryMetadataOverride;
	}

	/*
	 * Implement audit support
	 */
	public String getFullDescription(Date date, Document snapshot,
			boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {
		// Returns an empty description when the module is hidden under
		// hideUnlicensedModulesAuditDesc; otherwise the summary fields are recomputed first so the
		// audit text uses the current values.
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc,
				session.getContext())) {
			Locale locale = session.getLocale();
			populateSummaryFieldsFromHistory(date, session.getContext());
			AuditBuilder a = new AuditBuilder(locale);

			a.append(AuditBuilder.NAME, getName());
			a.append(AuditBuilder.DESCRIPTION, getSummaryDescription());
			a.append(LogInspectionAuditResources.ALERTMINIMUMSEVERITY, getSummaryAlertMinSeverity());
			a.append(AuditBuilder.TYPE, getSummaryType());
			a.append(AuditBuilder.ALERT, getAlert());
			a.append(LogInspectionAuditResources.RECOMMENDABLE, getSummaryRecommendable());
			a.append(AuditBuilder.MINIMUMAGENTVERSION, getSummaryMinimumAgentVersion());
			a.append(AuditBuilder.MINIMUMMANAGERVERSION, getSummaryMinimumManagerVersion());
			return a.toString();
		} else {
			return "";
		}
	}

	public String getChangedDescription(Date date, Document snapshot,
			PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
			boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {
		// Both objects recompute their summaries before comparison, and only changed entries are
		// written. If the previous object is not a LogInspectionRule, the result is an empty
		// string.
		if (lastObject instanceof LogInspectionRule
				&& ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc,
						session.getContext())) {
			Locale locale = session.getLocale();
			LogInspectionRule o = (LogInspectionRule) lastObject;
			populateSummaryFieldsFromHistory(date, session.getContext());
			o.populateSummaryFieldsFromHistory(lastDate, session.getContext());
			AuditBuilder a = new AuditBuilder(locale);
			a.appendIfChanged(AuditBuilder.NAME, o.getName(), getName());
			a.appendIfChanged(AuditBuilder.DESCRIPTION, o.getSummaryDescription(), getSummaryDescription());
			a.appendIfChanged(LogInspectionAuditResources.ALERTMINIMUMSEVERITY, o.getSummaryAlertMinSeverity(),
			 getSummaryAlertMinSeverity());
			a.appendIfChanged(AuditBuilder.TYPE, o.getSummaryType(), getSummaryType());
			a.appendIfChanged(AuditBuilder.ALERT, o.getAlert(), getAlert());
			a.appendIfChanged(LogInspectionAuditResources.RECOMMENDABLE, o.getSummaryRecommendable(), getSummaryRecommendable());
			a.appendIfChanged(AuditBuilder.MINIMUMAGENTVERSION, o.getSummaryMinimumAgentVersion(),
					getSummaryMinimumAgentVersion());
			a.appendIfChanged(AuditBuilder.MINIMUMMANAGERVERSION, o.getSummaryMinimumManagerVersion(),
					getSummaryMinimumManagerVersion());
	
			// Encrypted content of authoritative rules is audited as a digest only
			if (isAuthoritative()) {
				// Authoritative content is compared in its raw stored form and reported without
				// its value, while custom content is compared decoded and shown line by line.
				a.appendIfChangedNoInfo(AuditBuilder.CONTENT, o.getRawRuleXML(null), digestEncryptedXML(getRawRuleXML(null)));
				a.appendIfChangedNoInfo(AuditBuilder.CONTENT, o.getRawFileXML(null), digestEncryptedXML(getRawFileXML(null)));
			} else {
				a.appendIfChangedMultiLine(AuditBuilder.CONTENT, o.getRuleXML(null), getRuleXML(null));
				a.appendIfChangedMultiLine(AuditBuilder.CONTENT, o.getFileXML(null), getFileXML(null));
			}
	
			return a.toString();
		} else {
			return "";
		}
	}

	public void auditCreated(TNSession session) throws SQLException {
		// Audit events are recorded under the identifier-prefixed full name.
		SystemEventPeer.savePersistentObjectEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULE_CREATED, this, getFullName(), session);
	}

	public void auditUpdated(TNSession session) throws SQLException {
		SystemEventPeer.savePersistentObjectEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATED, this, getFullName(), session);
	}

	public void auditDeleted(TNSession session) throws SQLException {
		SystemEventPeer.savePersistentObjectEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULE_DELETED, this, getFullName(), session);
	}

	public void populateSummaryFieldsFromHistory(Date date, ILimitedContext context) throws SQLException {
		// The date is not used; summaries are built from the current property values, with no
		// checkout or recommendation data.
		populateSummaryFields(null, null, context);
	}
	
	public SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
		return LogInspectionPluginConstants.LOGINSPECTIONRULE;
	}
	
    public String getObjectName(ITimeZoneAndLocaleProvider lp)
    {
		ResourceManager rm = ResourceManager.getInstance(lp.getLocale(), LogInspectionPluginConstants.NAMESPACE);
		return rm.getString("all.objects.LogInspectionRule");
    }

    public boolean getDependedOn()
	{
		return getPropertyAsBoolean(DEPENDEDON);
	}
	
	public void setDependedOn(boolean b)
	{
		setProperty(DEPENDEDON, b);
	}
	
	@Override
	public <S extends IDBSession> EffectedIDs deleteObjectAndAllReferences(String tbuid, S s) throws SQLException
	{
		// Only TNSession is supported: any other session raises SQLException before any lookup,
		// and a supported call commits.
		if (!(s instanceof TNSession))
		{
			throw new SQLException("Invalid session");
		}
		return deleteObjectAndAllReferences(tbuid, true, (TNSession)s);
	}
	
	public EffectedIDs deleteObjectAndAllReferences(String tbuid, boolean commit, TNSession session) throws SQLException
	{
		EffectedIDs ids = new EffectedIDs();
		
		// Nothing is done unless the TBUID matches exactly one rule; zero or several matches
		// return an empty result.
		List<LogInspectionRule> rules = LogInspectionRulePeer.doSelect(new Criteria().where(TBUID, tbuid), session);
		if (rules == null || rules.size() != 1) {
			return ids;
		}
		
		LogInspectionRule ruleToDelete = rules.get(0);
		
		Where s = new Where(LOGINSPECTIONRULEID, ruleToDelete.getLogInspectionRuleID());
		Where h = new Where(LOGINSPECTIONRULEID, ruleToDelete.getLogInspectionRuleID());
	
		// Affected profile and host ids are gathered before anything is deleted, so they can be
		// returned; with commit false the method only reports them.
		for (SecurityProfileLogInspectionRule sa : SecurityProfileLogInspectionRulePeer.doSelect(
				new Criteria().setWhere(s).addPropertyToPopulate(SECURITYPROFILEID), 
				session))
		{
			ids.addSecurityProfileID(sa.getSecurityProfileID());
		}
		
		for (HostLogInspectionRule ha : HostLogInspectionRulePeer.doSelect(
				new Criteria().setWhere(s).addPropertyToPopulate(HOSTID), 
				session))
		{
			ids.addHostID(ha.getHostID());
		}
		    	
		if (commit)
		{
			// Assignment rows and host recommendations are removed before the rule row itself, so
			// no dependent row is left referring to the deleted id.
			SecurityProfileLogInspectionRulePeer.doDelete(s, session);
			HostLogInspectionRulePeer.doDelete(h, session);
			HostRecoMemQuery.deleteHostRecommendationOfObjID(LogInspectionPluginConstants.LOGINSPECTIONRULE,
					ruleToDelete.getLogInspectionRuleID(), session);
			LogInspectionRulePeer.doDelete(ruleToDelete, session);
		}
		
		return ids;
	}

	public String getRuleXMLWithoutContext(boolean throwExceptions, List<LogInspectionRuleMetadata> metadata,
			List<LogInspectionRuleMetadataOverride> metadataOverrides,
			LinkedList<Integer> profileChain, ILimitedContext context) throws Exception {
		/*
		 * Build the metadata list for this rule, with the overrides applied.
		 */
		Integer id = getLogInspectionRuleID();
		// Renders the rule XML's script with this rule's metadata after the overrides along
		// profileChain are applied; only metadata whose rule id equals this rule's id is passed
		// on. On an error, throwExceptions decides between rethrowing and returning an empty
		// string.
		String clearRuleXML = "";
		List<com.dranotix.commoncore.rulescript.Metadata> metadatas = new java.util.ArrayList<com.dranotix.commoncore.rulescript.Metadata>();
		if (metadata != null) {
			if (metadataOverrides != null) {
				LogInspectionRuleMetadataOverridePeer.apply(metadata, metadataOverrides, profileChain);
			}
			for (LogInspectionRuleMetadata m : metadata) {
				if (m.getLogInspectionRuleID().equals(id))
					metadatas.add(new com.dranotix.commoncore.rulescript.Metadata(m.getName(), m.getValue()));
			}
		}
		try {
			clearRuleXML = EnhancedRulescriptReader.parseWithoutContext(getClass(), getObjectID(),
					getRuleXML(context), metadatas, VSUVersion.getCurrentVSUVersion(context), context);
		} catch (Exception ex) {
			if (throwExceptions) {
				throw ex;
			}
		}

		return clearRuleXML;
	}

	public String getFileXMLWithoutContext(boolean throwExceptions, List<LogInspectionRuleMetadata> metadata,
			List<LogInspectionRuleMetadataOverride> metadataOverrides,
			LinkedList<Integer> profileChain, ILimitedContext context) throws Exception {
		/*
		 * Build the metadata list for this rule, with the overrides applied.
		 */
		Integer id = getLogInspectionRuleID();
		// Same steps as getRuleXMLWithoutContext, applied to FileXML.
		String clearFileXML = "";
		List<com.dranotix.commoncore.rulescript.Metadata> metadatas = new java.util.ArrayList<com.dranotix.commoncore.rulescript.Metadata>();
		if (metadata != null) {
			if (metadataOverrides != null) {
				LogInspectionRuleMetadataOverridePeer.apply(metadata, metadataOverrides, profileChain);
			}
			for (LogInspectionRuleMetadata m : metadata) {
				if (m.getLogInspectionRuleID().equals(id))
					metadatas.add(new com.dranotix.commoncore.rulescript.Metadata(m.getName(), m.getValue()));
			}
		}
		try {
			clearFileXML = EnhancedRulescriptReader.parseWithoutContext(getClass(), getObjectID(),
					getFileXML(context), metadatas, VSUVersion.getCurrentVSUVersion(context), context);
		} catch (Exception ex) {
			if (throwExceptions) {
				throw ex;
			}
		}

		return clearFileXML;
	}
	

	public void createDuplicate(List<LogInspectionRuleMetadata> metadata,
			List<LogInspectionRuleMetadataOverride> metadataOverrides,
			LinkedList<Integer> profileChain, TNSession session) throws Exception{
		
		// Turns this instance in place into an unsaved custom copy; confidential rules, and rules
		// whose content calls detection expressions, are refused first.
		if (getConfidential())
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE,
					"error.logInspectionRuleNotAbleToDuplicateConfidential"));
		if (getSummaryConfidential(session)) {
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE,
					"error.logInspectionRuleNotAbleToDuplicate"));
		}
		// Content is rendered while the existing type still holds, so authoritative content is
		// decrypted on read; rendering errors are suppressed and give empty content.
		String ruleXML = getRuleXMLWithoutContext(false, metadata, metadataOverrides, profileChain,
				session.getContext());
		String fileXML = getFileXMLWithoutContext(false, metadata, metadataOverrides, profileChain,
				session.getContext());
		// The type changes to custom before the content setters run, so the copy's XML is stored
		// unencrypted and its rule-id cache is rebuilt.
		setType(TYPE_CUSTOM);
		setRuleXML(ruleXML, session);
		setFileXML(fileXML, session);
		setGDL("");
		// Origin fields are cleared, and the object is marked new with an empty TBUID and a unique
		// name.
		setIdentifier("");
		setVersion("");
		setSource("");
		setIssued(null);
		setOriginalIssue(null);
		setRequiresConfiguration(false);
		setTags("");
		setNew(true);
		setName(LogInspectionRulePeer.getUniqueName(getName(), session));
		setTBUID("");

	}
  
	public boolean getSummaryConfidential(ITenantInfoProvider contextOrSession) {
		// Confidential if the flag is set or either XML calls detection expressions. Checks stop
		// at the first true result, and an analysis error counts as no call.
		boolean summaryConfidential = getConfidential();
		
		if (!summaryConfidential) {
			try {
				summaryConfidential = EnhancedRuleScriptUtilities.callsDetectionExpressions(getRuleXML(contextOrSession));
			} catch (Exception ex) {}
		}
		
		if (!summaryConfidential) {
			try {
				summaryConfidential = EnhancedRuleScriptUtilities.callsDetectionExpressions(getFileXML(contextOrSession));
			} catch (Exception ex) {}
		}
		
		return summaryConfidential;
	}

	@SuppressWarnings("unchecked")
	public Set<String> getReferencedDetectionExpressionNames(TNSession con) throws SQLException {
		// Converts each XML field from its JSP-style script to Java source and collects the names
		// of detection expressions called directly or through other expressions. Database errors
		// propagate; any other failure is logged and gives an empty set.
		Set<String> expressionNames = new HashSet();

		try {
			DetectionExpressionRetriever retriever = new DetectionExpressionRetriever(con);

			// Gather names of detection expressions referenced, either directly or indirectly
			String ruleCode = EnhancedRuleScriptUtilities.jspToJava(getRuleXML(con));
	
			String fileCode = EnhancedRuleScriptUtilities.jspToJava(getFileXML(con));
	
			expressionNames = EnhancedRuleScriptUtilities.getCalledExpressionsDeep(ruleCode, null, retriever);
			expressionNames.addAll(EnhancedRuleScriptUtilities.getCalledExpressionsDeep(
					fileCode, null, retriever));
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			// Any other problem is logged and an empty set is returned
			log.warn("Exception caught finding referenced detection expressions, ignoring and returning empty set.", e);
			expressionNames = new HashSet(0);
		}
		
		return expressionNames;
	}
	
	public Integer getID() {
		return getLogInspectionRuleID();
	}
	
	/**
	 * Pair of a monitored file location and its log format, as read by getFiles; the fields cannot
	 * change after construction.
	 */
	public static class LocalFile {
		private String location;
		private String logFormat;
		
		public LocalFile(String location, String logFormat) {
			this.location = location;
			this.logFormat = logFormat;
		}
		
		public String getLocation() { return location; }
		public String getLogFormat() { return logFormat; }
		
		@Override
		public boolean equals(Object obj) {
			// Both fields are compared with equals, so both must be non-null for a comparison to
			// succeed.
			if (obj instanceof LocalFile) {
				LocalFile lf = (LocalFile)obj;
				return lf.location.equals(location) && lf.logFormat.equals(logFormat);
			}
			return false;
		}
	}
}
