/*
 * Maps one integrity monitoring rule to a row of the integrityrules table and handles its content,
 * validation, display text and audit text. Rule content and GDL are stored as base64 text, and
 * rule content is also encrypted whenever the type is anything other than custom. For the editing
 * form, getAdditionalParameters turns stored XML back into form values by reading a [VARS] comment
 * block, and readParameters takes form values and regenerates XML through getBaseDirectoryRule or
 * getRegistryValueRule, which write that same block. The summary fields are plain instance state
 * that populateSummaryFields fills, so the getSummary getters mean little until it has run.
 * Deletion collects the affected profile and host IDs first, then removes assignments,
 * recommendations and finally the rule.
 */
package com.pelsavio.ds.integrity.db;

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
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.util.TagUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.DetectionExpressionRetriever;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.IAssignable;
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
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.resources.IntegrityAuditResources;
import com.pelsavio.ds.integrity.util.IntegrityValidationUtilities;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Column values live in the inherited property map and are reached by the column-name constants
 * below. The summary and control fields are separate instance state and have no columns in the
 * schema table.
 */
public class IntegrityRule extends RecommendableVCPersistentObject implements ITNAuditable, IAssignable,
		IOverrideable, IRuleOverrideable, IFullName, ITagable, IEnhancedRuleScript, Serializable {

	private static final long serialVersionUID = 1L;

	/** The logger */
	protected static final Log log = LogFactory.getLog(IntegrityRule.class);

	// summary
	private String summaryDescription = "";
	/**
	 * Localized sentence built at the end of populateSummaryFields from one of two resource
	 * formats, chosen by whether alerting is on.
	 */
	private String summarySummary = "";
	private String summaryIconTooltip = "";

	/**
	 * These display strings stay empty until populateSummaryFields fills them for the locale of
	 * the context it is given.
	 */
	private String summarySeverity = "";
	private String summaryType = "";
	private String summarySeverityImageHTML = "";
	private String summarySeverityHTML = "";
	private String summaryIssued = "";
	private String summaryOriginallyIssued = "";
	/**
	 * Filled lazily by getSummaryMinimumAgentVersion. Once it holds a value, that value is
	 * returned as it is and the column is not read again.
	 */
	private String summaryMinimumAgentVersion = "";
	private String summaryMinimumManagerVersion = "";

	/**
	 * Returned by getSummaryAnyOverrideTooltip only while at least one override flag is true; it
	 * stays null until a caller sets it.
	 */
	private String summaryAnyOverrideTooltip = null;
	/**
	 * These flags are set from outside and are ORed with the inherited recommendable override flag
	 * in isSummaryAnyOverride.
	 */
	private boolean summaryMetadataOverride = false;
	private boolean summaryAlertOverride = false;
	private boolean summaryAllowOnChangeOverride = false;

	// fields for assignment to Host or Security Profile
	private String controlCheck = "";
	// any value other than "0" means the rule is assigned
	private String controlChecked = "";
	
	/**
	 * The severity number goes straight into resource keys and image names in
	 * populateSummaryFields; for example, 3 gives the key "all.integrityRules.severity.3" and the
	 * image "severity_3.svg".
	 */
	public static final int SEVERITY_LOW = 1;
	public static final int SEVERITY_MEDIUM = 2;
	public static final int SEVERITY_HIGH = 3;
	public static final int SEVERITY_CRITICAL = 4;
	public static final int SEVERITY_DEFAULT = SEVERITY_MEDIUM;
	public static final int[] SEVERITYS_VALID = new int[] { SEVERITY_LOW,
			SEVERITY_MEDIUM, SEVERITY_HIGH, SEVERITY_CRITICAL };

	// Note, these are stored in the DB, so they should not be switched around.
	// additional values can be added at the end.
	public static final int TYPE_CUSTOM = 1;
	/**
	 * isAuthoritative treats every type except TYPE_CUSTOM as authoritative, so a rule of this
	 * type has its RuleXML encrypted on write and decrypted on read.
	 */
	public static final int TYPE_DEFINED = 2;
	public static final int TYPE_DEFAULT = TYPE_CUSTOM;
	public static final int[] TYPES_VALID = new int[] { TYPE_CUSTOM, TYPE_DEFINED };

	/**
	 * getSummaryMinimumAgentVersion and getSummaryMinimumManagerVersion fall back to these values
	 * when the column is empty.
	 */
	public static final String MINIMUM_AGENT_VERSION_DEFAULT = "6.0.0.0";
	public static final String MINIMUM_MANAGER_VERSION_DEFAULT = "6.0.0";
	
	public static final String TABLE_NAME = "integrityrules";

	/**
	 * Each constant serves both as a SchemaColumn name and as a property key for getProperty and
	 * setProperty, so renaming one changes both at once.
	 */
	public static final String INTEGRITYRULEID = "IntegrityRuleID";
	public static final String TBUID = "TBUID";
	public static final String IDENTIFIER = "Identifier";
	public static final String VERSION = "Version";
	public static final String TYPE = "Type";
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	/**
	 * RuleXML and GDL are private, so callers have to go through the accessors that apply base64
	 * encoding and, for RuleXML, encryption.
	 */
	private static final String RULEXML = "RuleXML";
	private static final String GDL = "GDL";
	public static final String ALERTBYDEFAULT = "AlertByDefault";
	public static final String ALERT = "Alert";
	public static final String SEVERITY = "Severity";
	public static final String ALLOWONCHANGE = "AllowOnChange";
	public static final String ISSUED = "Issued";
	public static final String ORIGINALISSUE = "OriginalIssue";
	public static final String CONFIDENTIAL = "Confidential";
	public static final String SOURCE = "Source";
	public static final String MINIMUMAGENTVERSION = "MinimumAgentVersion";
	public static final String USEREDITED = "UserEdited";
	public static final String REQUIRESCONFIGURATION = "RequiresConfiguration";
    private static final String SECURITYPROFILEID = "SecurityProfileID";
    private static final String HOSTID = "HostID";
    private static final String SCOPED = "Scoped";
    /**
     * Declared below with a default of -1; it is read and written only through inherited
     * recommendation-mode accessors.
     */
    public static final String RECOMMENDATIONSMODE = "RecommendationsMode";
    /**
     * Name of the non-unique index built on the Scoped column in initSchemaTable.
     */
    public static final String INDEX_SCOPED = "integrityrules_scoped";
	
	/**
	 * Holds the output of TagUtilities.sanitizeTag, in a column limited to 2000 characters.
	 */
	public static final String TAGS = "Tags";
	
	public static final String MINIMUMMANAGERVERSION = "MinimumManagerVersion";

	// Note, be sure to add new fields to initSchemaTable();
	private static SchemaTable schemaTable;
	
	{
		// This initializer runs for every constructor, so each instance carries the resource key
		// for its display name.
		friendlyNameResourceKey = "all.databaseObjectNames.integrityRule";
	}

	public IntegrityRule() {
	}

	/**
	 * Every instance returns the same static table, so all rules share a single schema definition.
	 */
	public SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}

	static {
		// Builds the table when the class loads, so getSchemaTableStatic normally finds it already
		// set.
		initSchemaTable();
	}

	/**
	 * Rebuilds the table if the static field is null and returns the shared instance.
	 */
	public static SchemaTable getSchemaTableStatic() {
		if (schemaTable == null)
			initSchemaTable();
		return schemaTable;
	}

	/**
	 * The table is static, so calling this on any one rule replaces the definition for every
	 * instance.
	 */
	public void reinitialize() {
		initSchemaTable();
	}

	/**
	 * Defaults set here are the values a new row gets, for example Type 1, Severity 2,
	 * AllowOnChange true and RecommendationsMode -1. RuleXML is marked to be audited as a digest,
	 * which fits how getChangedDescription reports content of authoritative rules. A constant that
	 * is not listed here has no column in the table.
	 */
	private static void initSchemaTable() {
		schemaTable = new SchemaTable(
				TABLE_NAME,
				new SchemaColumn[] {
						new SchemaColumn(INTEGRITYRULEID),
						new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
						new SchemaColumn(IDENTIFIER, Types.VARCHAR, "", false, 15)
								.exportable(SchemaColumn.Exportable.LIMITED),
						// this is the version of the rule
						new SchemaColumn(VERSION, Types.VARCHAR, "", false, 32)
								.exportable(false),
						// these are the types of rule (custom or defined)
						new SchemaColumn(TYPE, Types.INTEGER, TYPE_DEFAULT, false)
								.exportable(SchemaColumn.LIMITED),
						new SchemaColumn(NAME, Types.VARCHAR, "", false, 254)
								.uniqueKey().naming(),
						new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false,
								ValidationUtilities.MAX_DESCRIPTION_LENGTH),
						// Rule xml is base64 encoded xml for the rule
						new SchemaColumn(RULEXML, Types.CLOB, "", false).auditEncryptedAsDigest()
								.exportableNonAuthoritative(),
						// GDL is base64 encoded
						new SchemaColumn(GDL, Types.LONGVARCHAR, "", false)
								.exportable(false),
						new SchemaColumn(ALERTBYDEFAULT, Types.BOOLEAN, false,
								false).exportable(false),
						new SchemaColumn(SEVERITY, Types.INTEGER, SEVERITY_DEFAULT,
								false),
						new SchemaColumn(ALLOWONCHANGE, Types.BOOLEAN, true, false),
						// Issued date is the date the rule was issued
						new SchemaColumn(ISSUED, Types.TIMESTAMP, null, true)
								.exportable(false),
						new SchemaColumn(CONFIDENTIAL, Types.BOOLEAN, false, false)
								.exportable(SchemaColumn.LIMITED),
						new SchemaColumn(SOURCE, Types.VARCHAR, "", false, 254)
								.exportable(false),
						// the minimum agent version that can process the rule
						new SchemaColumn(MINIMUMAGENTVERSION, Types.VARCHAR, "",
								false, 32),
						// indicates if the rule has been edited by someone other than
						// an import of the standard rule file
						new SchemaColumn(USEREDITED, Types.BOOLEAN, false, false),
						// indicates if the rule needs to be configured before use
						new SchemaColumn(REQUIRESCONFIGURATION, Types.BOOLEAN, false,
								false),
						// indicates if the rule should be alerted when triggered
						new SchemaColumn(ALERT, Types.BOOLEAN, false, false),
						// Security Profile ID (only 1 of the IDs will be set, not
						// supporting assignment to multiple profiles/hosts)
                        // These fields are unused
                        new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).exportable(false),
                        // Host ID
                        new SchemaColumn(HOSTID, Types.INTEGER, null, true).exportable(false),
                        new SchemaColumn(SCOPED, Types.BOOLEAN, false, false).exportable(false),
						
						new SchemaColumn(RECOMMENDATIONSMODE, Types.INTEGER, -1, false),
						
						new SchemaColumn(TAGS, Types.VARCHAR, "", false, 2000),
						
						new SchemaColumn(MINIMUMMANAGERVERSION, Types.VARCHAR, "", false, 32),

					   // this is the date this rule was first issued
					   new SchemaColumn(ORIGINALISSUE, Types.TIMESTAMP, null, true)
							.exportable(SchemaColumn.LIMITED)
					},
            new SchemaIndex[] {
                new SchemaIndex(INDEX_SCOPED, false, new SchemaIndex.Column[] { new SchemaIndex.Column(SCOPED, true) })
            });
	}

	/**
	 * The persistence layer's object ID, like getID, is the IntegrityRuleID column.
	 */
	public Integer getObjectID() {
		return getIntegrityRuleID();
	}

	public Integer getIntegrityRuleID() {
		return getPropertyAsInteger(INTEGRITYRULEID);
	}

	public void setIntegrityRuleID(Integer integrityRuleID) {
		setProperty(INTEGRITYRULEID, integrityRuleID);
	}

	public String getIdentifier() {
		return getPropertyAsString(IDENTIFIER);
	}

	public void setIdentifier(String identifier) {
		setProperty(IDENTIFIER, identifier);
	}

	public String getDescription() {
		return getPropertyAsString(DESCRIPTION);
	}

	public void setDescription(String description) {
		setProperty(DESCRIPTION, description);
	}

	public int getType() {
		return getPropertyAsInteger(TYPE);
	}

	public void setType(int type) {
		setProperty(TYPE, type);
	}

	/**
	 * Undoes setRuleXML in two steps: getRawRuleXML decrypts authoritative rules, then the result
	 * is base64-decoded and read as UTF-8. Any exception returns the text from the first step
	 * unchanged, so a null stored value comes back as null through the caught exception.
	 */
	public String getRuleXML(ITenantInfoProvider contextOrSession) {
	    String raw = getRawRuleXML(contextOrSession);

	    // decode base64 encoded rule content, falling back to the raw value
	    try {
	        // Base64 text is pure ASCII, so the platform default charset of getBytes does not
	        // change the decoded bytes.
	        byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(raw.getBytes());
	        // The UTF-8 charset always exists, but this String constructor declares a checked
	        // exception, which the catch below absorbs.
	        return new String(bytes,"UTF-8");
	    } catch (Exception ex) {
	        // not decodable, use the raw content
	    }

	    return raw;
	}

	/**
	 * These deprecated accessors read and write the SecurityProfileID, HostID and Scoped columns
	 * directly, with no further logic.
	 */
	@Deprecated
    public Integer getSecurityProfileID() {
		return getPropertyAsInteger(SECURITYPROFILEID);
	}

	@Deprecated
    public void setSecurityProfileID(Integer securityProfileID) {
		setProperty(SECURITYPROFILEID, securityProfileID);
	}

	@Deprecated
    public Integer getHostID() {
		return getPropertyAsInteger(HOSTID);
	}

	@Deprecated
    public void setHostID(Integer hostID) {
		setProperty(HOSTID, hostID);
	}

    @Deprecated
	public void setScoped(boolean scoped) {
		setProperty(SCOPED, scoped);
	}

	@Deprecated
	public boolean getScoped() {
		return getPropertyAsBoolean(SCOPED);
	}
	
	/**
	 * Returns the stored text: base64, and for authoritative rules also encrypted. It tries to
	 * decrypt with the tenant key from ManagerGlobals. A failed decryption is swallowed and the
	 * stored value is returned, so callers cannot tell ciphertext from plain text.
	 */
	public String getRawRuleXML(ITenantInfoProvider contextOrSession) {
		String raw = getPropertyAsString(RULEXML);
		
		if (isAuthoritative()) {
			try {
				raw = Crypt.decrypt(raw, ManagerGlobals.getPrivateKey(contextOrSession));
			}
			catch (Exception e) {
			}
		}
		
		return raw;
	}

	/**
	 * Encodes the content as UTF-8 and then base64 before storing it; for example, "<a/>" is
	 * stored as "PGEvPg==". If any step throws, including encryption, the property keeps its old
	 * value and nothing is reported.
	 */
	public void setRuleXML(String ruleXML, ITenantInfoProvider contextOrSession) {
        try
        {
            byte[] bytes = StringUtilities.convertStringToUTF8(ruleXML);
            // encodeBase64 without chunking produces one line with no line breaks, which
            // getRuleXML decodes back directly.
            byte[] base64bytes = org.apache.commons.codec.binary.Base64.encodeBase64(bytes);

            setRawRuleXML(new String(base64bytes, 0, base64bytes.length), contextOrSession);
        } catch (Exception e)
        {
            // on error don't set the property
        }
		
	}

	/**
	 * Whether to encrypt is decided from the type column at the time of the call, so the type must
	 * be set before the content. createDuplicate relies on this by setting TYPE_CUSTOM before
	 * setRuleXML, so the copy is stored unencrypted.
	 */
	public void setRawRuleXML(String ruleXML, ITenantInfoProvider contextOrSession) throws Exception {
		if (!isAuthoritative())
			setProperty(RULEXML, ruleXML);
		else
			setProperty(RULEXML, Crypt.encrypt(ruleXML, ManagerGlobals.getPrivateKey(contextOrSession)));
	}

	/**
	 * Decodes like getRuleXML but never decrypts, because GDL is never encrypted.
	 */
	public String getGDL() {
        String raw = getPropertyAsString(GDL);

	    // decode base64 encoded gdl content, falling back to the raw value
	    try {
            byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(raw.getBytes());
            return new String(bytes,"UTF-8");
	    } catch (Exception ex) {
	        // not decodable, use the raw content
	    }

	    return raw;
	}

	/**
	 * Looks at the stored base64 text, not the decoded text. Base64 of an empty string is empty,
	 * so after setGDL("") this returns false.
	 */
	public boolean hasOptions() {
		String gdl = getPropertyAsString(GDL);
		if (gdl == null || gdl.trim().length() == 0)
			return false;
		return true;
	}

	/**
	 * Same encoding as setRuleXML but without encryption; if an exception is thrown, the old GDL
	 * stays in place.
	 */
	public void setGDL(String gdl) {
	    try
        {
            byte[] bytes = StringUtilities.convertStringToUTF8(gdl);
            byte[] base64bytes = org.apache.commons.codec.binary.Base64.encodeBase64(bytes);

            setProperty(GDL, new String(base64bytes, 0, base64bytes.length));
        } catch (Exception e)
        {
            // on error don't set the property
        }
	}
	
//  Sets the GDL as stored, without base64 encoding it
	public void setRawGDL(String gdl) {
		setProperty(GDL, gdl);
	}

	public Date getIssued() {
		return getPropertyAsDate(ISSUED);
	}

	public void setIssued(Date issued) {
		setProperty(ISSUED, issued);
	}

	public Date getOriginalIssue() {
		return getPropertyAsDate(ORIGINALISSUE);
	}

	public void setOriginalIssue(Date originalIssue) {
		setProperty(ORIGINALISSUE, originalIssue);
	}

	public int getSeverity() {
		return getPropertyAsInteger(SEVERITY);
	}

	public void setSeverity(int severity) {
		setProperty(SEVERITY, severity);
	}

	public boolean getAllowOnChange() {
		return getPropertyAsBoolean(ALLOWONCHANGE);
	}

	public void setAllowOnChange(boolean allowOnChange) {
		setProperty(ALLOWONCHANGE, allowOnChange);
	}

	public boolean getConfidential() {
		return getPropertyAsBoolean(CONFIDENTIAL);
	}

	public void setConfidential(boolean confidential) {
		setProperty(CONFIDENTIAL, confidential);
	}

	/**
	 * Returns the column value after BrandingUtilities.brandSource, so the result may differ from
	 * the text given to setSource.
	 */
	public String getSource() {
		return BrandingUtilities.brandSource(getPropertyAsString(SOURCE));
	}

	public void setSource(String source) {
		setProperty(SOURCE, source);
	}

	public boolean getAlertByDefault() {
		return getPropertyAsBoolean(ALERTBYDEFAULT);
	}

	public void setAlertByDefault(boolean alertByDefault) {
		setProperty(ALERTBYDEFAULT, alertByDefault);
	}

	public String getMinimumAgentVersion() {
		return getPropertyAsString(MINIMUMAGENTVERSION);
	}

	public void setMinimumAgentVersion(String minimumAgentVersion) {
		setProperty(MINIMUMAGENTVERSION, minimumAgentVersion);
	}
	
	public String getMinimumManagerVersion() {
		return getPropertyAsString(MINIMUMMANAGERVERSION);
	}

	public void setMinimumManagerVersion(String minimumManagerVersion) {
		setProperty(MINIMUMMANAGERVERSION, minimumManagerVersion);
	}

	public boolean getUserEdited() {
		return getPropertyAsBoolean(USEREDITED);
	}

	public void setUserEdited(boolean userEdited) {
		setProperty(USEREDITED, userEdited);
	}

	public boolean getRequiresConfiguration() {
		return getPropertyAsBoolean(REQUIRESCONFIGURATION);
	}

	public void setRequiresConfiguration(boolean requiresConfiguration) {
		setProperty(REQUIRESCONFIGURATION, requiresConfiguration);
	}

	public boolean getAlert() {
		return getPropertyAsBoolean(ALERT);
	}

	public void setAlert(boolean alert) {
		setProperty(ALERT, alert);
	}

	public String getTags() {
		return getPropertyAsString(TAGS);
	}

	/**
	 * Tags are sanitized before they are stored, so getTags returns the sanitized form rather than
	 * the text that was passed in.
	 */
	public void setTags(String tags) {
		setProperty(TAGS, TagUtilities.sanitizeTag(tags));
	}

	/**
	 * Names the column that holds tags, for code that handles tags generically through ITagable.
	 */
	public String getTagField() {
		return TAGS;
	}

	/**
	 * RuleXML is the only enhanced rule script field; getRuleScript returns its decoded content
	 * for that name and null for any other name.
	 */
	public String[] getEnhancedRuleScriptFields() {
		return new String[] { RULEXML };
	}

	public String getRuleScript(String field, ITenantInfoProvider contextOrSession) {
		if (RULEXML.equals(field))
			return getRuleXML(contextOrSession);

		return null;
	}

    /**
     * Metadata attached by callers; it is not a column, and it stays null until
     * setAssociatedMetadata is called.
     */
    List<Metadata> asociatedMetadata = null;

    public List<Metadata> getAssociatedMetadata() {
        return asociatedMetadata;
    }

    public void setAssociatedMetadata(List<Metadata> metadata) {
        asociatedMetadata = metadata;
    }

   /**
    * Takes the three flags from the current columns and returns the effective path of the chosen
    * icon.
    */
   public String getIcon()
   {
        return getIcon(getRequiresConfiguration(), hasOptions(), getUserEdited());
    }

   	/**
   	 * Picks the same icon as getIcon, then maps its asset path to the path used in reports.
   	 */
   	public String getReportIcon() {
		return ReportUtilities.mapReportIconAssetPathToPath(getIconAssetPath(getRequiresConfiguration(), hasOptions(), getUserEdited()));
	}
   
    /**
     * Static form for callers that hold only the flags, such as list rendering without a loaded
     * rule.
     */
    public static String getIcon(boolean requiresConfiguration, boolean hasOptions, boolean userEdited)
    {
    	return getIconAssetPath(requiresConfiguration, hasOptions, userEdited).getEffectivePath();
    }
    /**
     * return the icon to display for the rule
     * if true then display the warning icon, otherwise if false then
     * display the standard icon
     */
   private static AssetPath getIconAssetPath(boolean requiresConfiguration, boolean hasOptions, boolean userEdited)
   {
        // A user edit cancels the configuration warning. Precedence is warning, then options, then
        // standard: requiresConfiguration and hasOptions both true give the warning icon, but
        // adding userEdited gives the options icon.
        if(userEdited)
        {
            requiresConfiguration = false;
        }
        if(requiresConfiguration)
        {
            return PlatformAssetPaths.ICON_WARNING;
        }
        if(hasOptions)
        {
        	return new AssetPath(IntegrityPluginConstants.NAMESPACE, "images/icons/integrity_monitoring_rules_option.svg");
        }
        else {
        	return new AssetPath(IntegrityPluginConstants.NAMESPACE, "images/icons/integrity_monitoring.svg");
        }
    }

    /**
     * Uses getFullName, so a rule with identifier "ABC" and name "Watch" prints as "ABC - Watch".
     */
    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * Checks run in a fixed order and the first failure throws: name, description, type, severity,
     * stored size, decoded content, content structure, then versions. Any new rule has to fit into
     * this sequence.
     */
    public void validate(ITenantInfoProvider contextOrSession) throws ValidationException {
        if(getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.integrityRuleNameCanNotBeBlank"));
        }

        if(!ValidationUtilities.isValidName(getName()))
        {
            // 254 matches the length of the Name column in the schema.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        else if(!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
        else if(!IntegrityValidationUtilities.isValidIntegrityRuleType(getType()))
        {
            throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityRuleType"));
        }
        else if(!IntegrityValidationUtilities.isValidIntegrityRuleSeverity(getSeverity()))
        {
            throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityRuleSeverity"));
        }
        // The size limit is checked on the stored form, which is base64 and possibly encrypted.
        // Base64 alone adds about a third, so 300 characters of clear XML take roughly 400 stored
        // characters.
        String ruleXMLAsStoredInDB = this.getPropertyAsString(RULEXML);

        if(!ValidationUtilities.isValidRuleXMLSize(ruleXMLAsStoredInDB))
        {
            // A failure on null or empty stored text is reported as blank content; any other
            // failure is reported as too long.
            if (ruleXMLAsStoredInDB == null || ruleXMLAsStoredInDB.length() == 0) {
                throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityRuleContentBlank"));
            }
            else {
                throw new ValidationException(PlatformResources.ERROR_RULE_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_RULE_XML_LENGTH) }));
            }
        }

        // If decoding fails, getRuleXML returns the raw stored text, so the checks below then run
        // on that text.
        String clearRuleXML = getRuleXML(contextOrSession);
        if(clearRuleXML == null || clearRuleXML.length() == 0)
        {
            throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityRuleContentBlank"));
        }
        // Custom rules may not contain rule script and must parse as XML; for other types, XML
        // parsing is required only when no rule script is present.
        if (getType() == IntegrityRule.TYPE_CUSTOM) {
            // Make sure that custom rules do not reference any rulescripts
            if (RuleScriptReader.containsRuleScript(clearRuleXML)) {
                throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityRuleContainsRuleScript"));
            }
            // Make sure that the XML is valid
            try {
                // Wrapping the content in one root element lets content with several top-level
                // elements parse as a single document. validateRuleXML then looks at the children
                // of that wrapper.
                Document d = StringUtilities.parseXmlFile("<integrityrule>" + clearRuleXML + "</integrityrule>", false);
                validateRuleXML(d);
            }
            catch (ValidationException ex) {
                throw ex;
            }
            catch (Exception ex) {
                throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityRuleContentInvalid"));
            }
        }
        else {
            // for non-custom, user has the option of using rulescripts or not
            if (!RuleScriptReader.containsRuleScript(clearRuleXML)) {
                // Make sure that the XML is valid if not a rulescript
                try {
                    Document d = StringUtilities.parseXmlFile("<integrityrule>" + clearRuleXML + "</integrityrule>", false);
                    validateRuleXML(d);
                }
                catch (ValidationException ex) {
                    throw ex;
                }
                catch (Exception ex) {
                    throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityRuleContentInvalid"));
                }
            }
        }

        // An empty version is allowed and is shown as the default in summaries; a non-empty one
        // has to pass the version format check.
        if (getMinimumAgentVersion().length() > 0) {
        	if (!ValidationUtilities.isValidAgentVersion(getMinimumAgentVersion())) {
          	    throw new ValidationException(PlatformResources.ERROR_INVALID_MINIMUM_AGENT_VERSION);
	        }
        }
        
        if (getMinimumManagerVersion().length() > 0) {
        	if (!ValidationUtilities.isValidManagerVersion(getMinimumManagerVersion())) {
          	      throw new ValidationException(PlatformResources.ERROR_INVALID_MINIMUM_MANAGER_VERSION);
        	}
        }
    }

    /**
     * Requires at least one element directly under the wrapper. "<!-- x -->" or plain whitespace
     * gives child nodes but no element, so it fails as empty content. An empty wrapper with no
     * children fails as blank content.
     */
    private static void validateRuleXML(Document document) throws ValidationException {
        NodeList nodeList = document.getFirstChild().getChildNodes();
        if (nodeList.getLength() == 0) {
            throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityRuleContentBlank"));
        }
        boolean containsElement = false;
        int nodeListLength = nodeList.getLength();
        for (int i = 0; i < nodeListLength; i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                containsElement = true;
            }
        }
        if (!containsElement) {
            throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityRuleEmpty"));
        }
    }


    /**
     * Turns only ValidationException into false; any other exception from validate still reaches
     * the caller.
     */
    public boolean isValid(ITenantInfoProvider contextOrSession) {
        try {
            validate(contextOrSession);
            return true;
        }
        catch (ValidationException ex) {
            return false;
        }
    }

    /**
     * Runs the inherited checks first and then validate, passing null as the context for the key
     * lookup used when decrypting.
     */
    @Override
    public void validateProperties() throws Exception {
        super.validateProperties();
        validate(null);
    }

    /**
     * Fills every summary field for the context's locale. The history path calls this with null
     * for both the checked-out list and the recommendation container.
     */
    public void populateSummaryFields(List<CheckedOutObject> checkedOutObjects, HostRecommendationContainer hostRecommendationContainer, ILimitedContext context)
	{
	    Locale locale = context.getLocale();
		ResourceManager rm = ResourceManager.getInstance(locale, IntegrityPluginConstants.NAMESPACE);

		// description
		summaryDescription = getDescription().replaceAll("\n", " ");

		// type and severity
		summaryType = rm.getString("all.integrityRules.type." + String.valueOf(getType()));
		// The severity text is encoded once and used both as the image title and as the visible
		// text, so no localized text is inserted into the HTML unescaped.
		summarySeverity = rm.getString("all.integrityRules.severity." + String.valueOf(getSeverity()));
		String summaryHTMLEncoded = EncodingUtilities.encodeHTML(summarySeverity);
		// The image file name comes from the raw severity number; for example, severity 4 gives
		// i_control/severity_4.svg.
		summarySeverityImageHTML = "<img src=\"i_control/severity_" + String.valueOf(getSeverity()) + ".svg\" style=\"vertical-align:middle\" width=\"19\" height=\"16\" title=\"" + summaryHTMLEncoded + "\">";
		summarySeverityHTML = summarySeverityImageHTML + " " + summaryHTMLEncoded;

		// issued
		if (getIssued() == null)
			summaryIssued = PlatformResources.NA.getString(locale);
		else
	        summaryIssued = DateUtilities.getDate(context, getIssued());
		
		// A missing issue date is shown as the localized N/A text rather than an empty string.
		if (getOriginalIssue() == null)
			summaryOriginallyIssued = PlatformResources.NA.getString(locale);
		else
			summaryOriginallyIssued =  DateUtilities.getDate(context, getOriginalIssue());
		
		// the integrity rule icon tooltip
		boolean hasOptions = hasOptions();
		boolean requiresConfiguration = getRequiresConfiguration();
		// Uses the same precedence as getIconAssetPath so the tooltip matches the icon. When
		// neither case applies, the tooltip keeps its previous value, which starts as empty.
		if(getUserEdited())
		{
			requiresConfiguration = false;
		}
		if(requiresConfiguration)
		{
			summaryIconTooltip = PlatformResources.RULE_REQUIRES_CONFIGURATION.getString(locale);
		}
		else if(hasOptions)
		{
			summaryIconTooltip = PlatformResources.RULE_HAS_OPTIONS.getString(locale);
		}

		// version control summary fields
		populateSummaryFiledsForVersionControl(locale, checkedOutObjects);
		
		// recommendation summary fields
		populateSummaryFieldsForRecommendable(locale);
		// Recommendation summary values come from the container, which may be null on the history
		// path.
		populateSummaryFieldsForRecommendations(hostRecommendationContainer, context);

		// summary text
		StringBuilder summary = new StringBuilder();

		// The alert format takes one more label than the plain format, so it gets seven arguments
		// and the plain one gets six.
		if (getAlert()) {
			summary.append(rm.format("all.integrityRules.summaryWithAlert.format",
					new Object[] { summaryType, PlatformResources.RULE.getString(locale), summarySeverity,
							rm.getString("integrityRules.column.severity"),
							rm.getString("all.integrityRules.alert"),
							rm.getString("all.integrityRules.ignoreRecommendations"),
							getIgnoreRecommendationsString(locale) }));
		} else {
			summary.append(rm.format("all.integrityRules.summary.format",
					new Object[] { summaryType, PlatformResources.RULE.getString(locale), summarySeverity,
							rm.getString("integrityRules.column.severity"),
							rm.getString("all.integrityRules.ignoreRecommendations"),
							getIgnoreRecommendationsString(locale) }));
		}
		
		summarySummary = summary.toString();
	}
	
	/**
	 * Adds the identifier in front only when it is non-empty. A duplicated custom rule has an
	 * empty identifier, so its full name is just its name.
	 */
	public String getFullName()
	{
		String fullName = getName();

		if (getIdentifier().length() > 0 )
	        fullName = getIdentifier() + " - " + fullName;
		return fullName;
	}

	public String getSummaryDescription() {
		return summaryDescription;
	}

	/*
	 * the detection expressions can contain a confidential rule
	 */
	public boolean getSummaryConfidential(ITenantInfoProvider contextOrSession) {
		boolean summaryConfidential = getConfidential();
		if(!summaryConfidential)
		{
			try
			{
				summaryConfidential = EnhancedRuleScriptUtilities.callsDetectionExpressions(getRuleXML(contextOrSession));
			} catch (Exception ex)
			{
				/*
				 * there could be rulesyntax coding errors, or enhanced rulescript errors, in
				 * which case that's ok
				 */
			}
		}
		return summaryConfidential;
	}

	public String getSummaryIconTooltip() {
		return summaryIconTooltip;
	}

	public String getSummaryType() {
		return summaryType;
	}

	public String getSummarySeverity() {
		return summarySeverity;
	}

	public String getSummarySeverityImageHTML() {
		return summarySeverityImageHTML;
	}

	public String getSummarySeverityHTML() {
		return summarySeverityHTML;
	}

	public String getSummaryIssued() {
		return summaryIssued;
	}
	
	public String getSummaryOriginallyIssued() {
		return summaryOriginallyIssued;
	}
	
	/**
	 * Returns an img tag for the check icon when AllowOnChange is set, and an empty string
	 * otherwise.
	 */
	public String getAllowOnChangeIcon() {
		String assetPath = PlatformAssetPaths.ICON_CHECK.getEffectivePath(); 
        return getAllowOnChange()? "<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />" : "";
	}

	public String getSummaryMinimumAgentVersion() {
		if (summaryMinimumAgentVersion.length() == 0)
			summaryMinimumAgentVersion = getMinimumAgentVersion();
		if (summaryMinimumAgentVersion.length() == 0)
			summaryMinimumAgentVersion = MINIMUM_AGENT_VERSION_DEFAULT;
		return summaryMinimumAgentVersion;
	}

	public String getSummarySummary() {
		return summarySummary;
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

    /**
     * Only null or "0" counts as not assigned, so the initial empty string already counts as
     * assigned.
     */
    public boolean isAssigned() {
	   return controlChecked != null && !controlChecked.equals("0");
    }

	public void setControlChecked(String controlChecked) {
		this.controlChecked = controlChecked;
	}

	public String getAlertIcon() {
		String assetPath = PlatformAssetPaths.ICON_CHECK.getEffectivePath(); 
        return getAlert()? "<img alt=\"\" src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />" : "";
	}

	/**
	 * Accepts only a TNSession and always commits; any other session type gets an SQLException.
	 */
	@Override
	public <S extends IDBSession> EffectedIDs deleteObjectAndAllReferences(String tbuid, S session) throws SQLException {
		if (!(session instanceof TNSession)) throw new SQLException("Invalid session");
		return deleteObjectAndAllReferences(tbuid, true, (TNSession)session);
	}
	
	/**
	 * Finds the rule by TBUID, and if the lookup finds anything other than exactly one row,
	 * returns empty IDs without deleting anything. With commit false it only reports the affected
	 * profile and host IDs. With commit true it deletes assignments, then recommendations, then
	 * the rule row, in that order.
	 */
	public EffectedIDs deleteObjectAndAllReferences(String tbuid, boolean commit, TNSession session) throws SQLException 
	{
        EffectedIDs ids = new EffectedIDs();

	    List<IntegrityRule> rules = IntegrityRulePeer.doSelect(new Criteria().where(IntegrityRule.TBUID, tbuid), session);
	    if(rules == null || rules.size() != 1)
	    {
	        return ids;
	    }
        
        IntegrityRule ruleToDelete = rules.get(0);

        // find the security profiles and hosts with which this rule is associated
        Where securityProfileWhere = new Where(INTEGRITYRULEID, ruleToDelete.getIntegrityRuleID());
        Where hostWhere = new Where(INTEGRITYRULEID, ruleToDelete.getIntegrityRuleID());
        // Only the ID column is loaded, because the profile and host IDs are all that is collected
        // here.
        for (SecurityProfileIntegrityRule securityProfileRule : SecurityProfileIntegrityRulePeer.doSelect(new Criteria().setWhere(securityProfileWhere)
                .addPropertyToPopulate(SECURITYPROFILEID), session))
        {
            ids.addSecurityProfileID(securityProfileRule.getSecurityProfileID());
        }
        for (HostIntegrityRule hostRule : HostIntegrityRulePeer.doSelect(new Criteria().setWhere(securityProfileWhere)
                .addPropertyToPopulate(HOSTID), session))
        {
            ids.addHostID(hostRule.getHostID());
        }
        if(commit)
        {
            // delete assignments
            SecurityProfileIntegrityRulePeer.doDelete(securityProfileWhere, session);
            HostIntegrityRulePeer.doDelete(hostWhere, session);
            HostRecoMemQuery.deleteHostRecommendationOfObjID(IntegrityPluginConstants.INTEGRITYRULE, ruleToDelete.getIntegrityRuleID(), session);

            // delete rule
            IntegrityRulePeer.doDelete(ruleToDelete, session);
        }
        return ids;
	}

	/**
	 * Every non-custom type counts as authoritative; this decides whether RuleXML is encrypted and
	 * whether audits show its content.
	 */
	public boolean isAuthoritative() {
		return getType() != TYPE_CUSTOM;
	}

	public String getWebServiceValue() {
		return "IntegrityRule";
	}
	
	/**
	 * Returns an empty string when the integrity module is not visible. It fills the summary
	 * fields first, because the version and severity entries come from them.
	 */
	public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {
		if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {	
			Locale locale = session.getLocale();
	        this.populateSummaryFieldsFromHistory(date, session.getContext());
	        
	        AuditBuilder audit = new AuditBuilder(locale);
	        
	        audit.append(AuditBuilder.NAME, getFullName());
	        audit.append(AuditBuilder.DESCRIPTION, getDescription());
	        audit.append(AuditBuilder.MINIMUMAGENTVERSION, getSummaryMinimumAgentVersion());
	        audit.append(AuditBuilder.MINIMUMMANAGERVERSION, getSummaryMinimumManagerVersion());
	        audit.append(AuditBuilder.SEVERITY, getSummarySeverity());	        
	        audit.append(IntegrityAuditResources.ALLOWONCHANGE, getAllowOnChange());
	        audit.append(AuditBuilder.IGNORERECOMMENDATIONS, isIgnoreRecommendations());
	        audit.append(AuditBuilder.ALERT, getAlert());
	
	        return audit.toString();
		}
		
		return "";
	}
	
	public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate,
			                            Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException
	{
		// Returns no text unless the previous object is also an IntegrityRule and the module is
		// visible.
		if (!(lastObject instanceof IntegrityRule) || !ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext()))
			return "";
		
		Locale locale = session.getLocale();
        IntegrityRule lastRule = (IntegrityRule)lastObject;

        // Both rules have to fill their summary fields first, because several of the comparisons
        // below read summary values.
        this.populateSummaryFieldsFromHistory(date, session.getContext());
        lastRule.populateSummaryFieldsFromHistory(lastDate, session.getContext());
        
        AuditBuilder audit = new AuditBuilder(locale);
        
        audit.appendIfChanged(AuditBuilder.NAME, lastRule.getFullName(), this.getFullName());
        audit.appendIfChanged(AuditBuilder.DESCRIPTION, lastRule.getDescription(), this.getDescription());
        audit.appendIfChanged(AuditBuilder.MINIMUMAGENTVERSION, lastRule.getSummaryMinimumAgentVersion(), this.getSummaryMinimumAgentVersion());
        audit.appendIfChanged(AuditBuilder.MINIMUMMANAGERVERSION, lastRule.getSummaryMinimumManagerVersion(), this.getSummaryMinimumManagerVersion());
        
        audit.appendIfChanged(AuditBuilder.SEVERITY, lastRule.getSummarySeverity(), this.getSummarySeverity());
        audit.appendIfChanged(IntegrityAuditResources.ALLOWONCHANGE, lastRule.getAllowOnChange(), this.getAllowOnChange());
        // For authoritative rules, content changes are recorded without showing the content.
        // Custom rules get a multi-line comparison of the decoded XML.
        if (isAuthoritative()) {
            audit.appendIfChangedNoInfo(AuditBuilder.CONTENT, lastRule.getRawRuleXML(null), digestEncryptedXML(getRawRuleXML(null)));
        }
        else {
            audit.appendIfChangedMultiLine(AuditBuilder.CONTENT, lastRule.getRuleXML(null), this.getRuleXML(null));
        }
        audit.appendIfChanged(AuditBuilder.IGNORERECOMMENDATIONS, lastRule.getRecommendationsMode(), this.getRecommendationsMode());
        audit.appendIfChanged(AuditBuilder.ALERT, lastRule.getAlert(), this.getAlert());

        return audit.toString();
	}
	
	/**
	 * Each audit event includes the rule's metadata rows as related objects.
	 */
	public void auditCreated(TNSession session) throws SQLException {
		SystemEventPeer.savePersistentObjectEvent(IntegrityPluginConstants.INTEGRITY_RULE_CREATED, this, getFullName(), getRelatedForAudit(session), session);
	}

	public void auditUpdated(TNSession session) throws SQLException {
		SystemEventPeer.savePersistentObjectEvent(IntegrityPluginConstants.INTEGRITY_RULE_UPDATED, this, getFullName(), getRelatedForAudit(session), session);
	}

	public void auditDeleted(TNSession session) throws SQLException {
		SystemEventPeer.savePersistentObjectEvent(IntegrityPluginConstants.INTEGRITY_RULE_DELETED, this, getFullName(), getRelatedForAudit(session), session);
	}

	/**
	 * Collects the metadata rows whose IntegrityRuleID matches this rule's ID.
	 */
	private List<PersistentObject<ITNSession>> getRelatedForAudit(TNSession session) throws SQLException {
		List<PersistentObject<ITNSession>> objects = new ArrayList<PersistentObject<ITNSession>>();

		objects.addAll(IntegrityRuleMetadataPeer.doSelect(new Criteria().where(INTEGRITYRULEID, getIntegrityRuleID()), session));

		return objects;
	}
	
	/**
	 * Fills the summary fields with no checked-out list and no recommendation container.
	 */
	public void populateSummaryFieldsFromHistory(Date date, ILimitedContext context) throws SQLException {
        populateSummaryFields(null, null, context);
	}

    /**
     * This is used to read the additional parameters as well as the rule xml parameters passed
     * up from the UI
     * @param parameters
     * @param additionalParametersOut
     * @param contextOrSession
     * @throws ValidationException
     */
    public void readParameters(IParameters parameters, ParametersImpl additionalParametersOut, ITenantInfoProvider contextOrSession) throws ValidationException {
        // Problems with the input are recorded and thrown only at the end, so every setter below
        // has already run and this object stays modified even when validation fails.
        boolean validInputs = true;
        Resource error = PlatformResources.ERROR_INVALID_INPUT;

        // Defaults are written first so that later reads of additionalParametersOut find every key
        // set.
        populateDefaultAdditionalParameters(additionalParametersOut);

        // Authoritative status comes from the type already loaded on this object, because the form
        // never sets the type.
        boolean currentDranoTixRule = isAuthoritative();

        setIntegrityRuleID(parameters.getParameterAsInteger("integrityRuleID"));

        if(!currentDranoTixRule) {
            // these are ignored for authoritative rules
            setName(parameters.getParameterAsString("name"));
            setDescription(parameters.getParameterAsString("description"));
            setMinimumAgentVersion(parameters.getParameterAsString("minimumAgentVersion"));
            setMinimumManagerVersion(parameters.getParameterAsString("minimumManagerVersion"));
            setSeverity(parameters.getParameterAsInt("severity"));

            // these are only used when creating custom rules, originals are ignored
            additionalParametersOut.putInt("template", parameters.getParameterAsInt("template"));

            additionalParametersOut.put("baseDirectory", parameters.getParameterAsString("baseDirectory"));
            additionalParametersOut.putBool("includeSubDirectories", parameters.getParameterAsBoolean("includeSubDirectories"));
            additionalParametersOut.put("includePatterns", parameters.getParameterAsString("includePatterns"));
            additionalParametersOut.put("excludePatterns", parameters.getParameterAsString("excludePatterns"));
            additionalParametersOut.put("attributesToMonitor", parameters.getParameterAsString("attributesToMonitor"));

            additionalParametersOut.put("displayXML", parameters.getParameterAsString("ruleXML"));

            additionalParametersOut.put("baseKeyRoot", parameters.getParameterAsString("baseKeyRoot"));
            additionalParametersOut.put("baseKey", parameters.getParameterAsString("baseKey"));
            additionalParametersOut.putBool("includeSubKeys", parameters.getParameterAsBoolean("includeSubKeys"));
            additionalParametersOut.putBool("includeDefaultValue", parameters.getParameterAsBoolean("includeDefaultValue"));
            additionalParametersOut.put("registryIncludePatterns", parameters.getParameterAsString("registryIncludePatterns"));
            additionalParametersOut.put("registryExcludePatterns", parameters.getParameterAsString("registryExcludePatterns"));
            additionalParametersOut.put("registryAttributesToMonitor", parameters.getParameterAsString("registryAttributesToMonitor"));

            // A blank base directory marks the input invalid, but the XML is still generated and
            // stored before the exception is thrown.
            if (additionalParametersOut.getParameterAsInt("template") == 1) {
                // this is the base directory template
                if(additionalParametersOut.getParameterAsString("baseDirectory").length() == 0)
                {
                    validInputs = false;
                    error = new Resource(IntegrityPluginConstants.NAMESPACE, "error.baseDirectoryCanNotBeBlank");
                }
                String templatedXML = getBaseDirectoryRule(additionalParametersOut.getParameterAsString("baseDirectory"),
                                                           additionalParametersOut.getParameterAsBoolean("includeSubDirectories"),
                                                           additionalParametersOut.getParameterAsString("includePatterns"),
                                                           additionalParametersOut.getParameterAsString("excludePatterns"),
                                                           additionalParametersOut.getParameterAsString("attributesToMonitor"));
                setRuleXML(templatedXML, contextOrSession);
            }
            else if(additionalParametersOut.getParameterAsInt("template") == 2) {
                // this is the registry value template
                // if anything becomes mandatory, put in additional checks here and set validInputs to false

                String templatedXML = getRegistryValueRule(additionalParametersOut.getParameterAsString("baseKeyRoot"),
                                                           additionalParametersOut.getParameterAsString("baseKey"),
                                                           additionalParametersOut.getParameterAsBoolean("includeSubKeys"),
                                                           additionalParametersOut.getParameterAsBoolean("includeDefaultValue"),
                                                           additionalParametersOut.getParameterAsString("registryIncludePatterns"),
                                                           additionalParametersOut.getParameterAsString("registryExcludePatterns"),
                                                           additionalParametersOut.getParameterAsString("registryAttributesToMonitor"));
                setRuleXML(templatedXML, contextOrSession);
            } else {
                // this is the custom template
                setRuleXML(additionalParametersOut.getParameterAsString("displayXML"), contextOrSession);
            }
        }

        setAllowOnChange(parameters.getParameterAsBoolean("allowOnChange"));
        setAlert(parameters.getParameterAsBoolean("alert"));

        // The ignore-recommendations checkbox is applied only when the inherited check allows
        // ignoring recommendations.
        if (isRecommendationsIgnorable()) {
        	setRecommendationsMode(parameters.getParameterAsBoolean("ignoreRecommendations"));
        }

        if(!validInputs)
        {
            throw new ValidationException(error);
        }
    }

    /**
     * Used when switching from a template to custom editing: the previous template's values are
     * turned into XML and placed in displayXML. Any template other than 1 or 2 gives an empty
     * string.
     */
    public static void toCustomXML(ParametersImpl additionalParametersOut, int previousTemplate) {
        String templatedXML = "";
        if (previousTemplate == 1) {
            // this is the base directory template
            templatedXML = getBaseDirectoryRule(additionalParametersOut.getParameterAsString("baseDirectory"),
                                                       additionalParametersOut.getParameterAsBoolean("includeSubDirectories"),
                                                       additionalParametersOut.getParameterAsString("includePatterns"),
                                                       additionalParametersOut.getParameterAsString("excludePatterns"),
                                                       additionalParametersOut.getParameterAsString("attributesToMonitor"));
        }
        else if(previousTemplate == 2) {
            // this is the registry value template
            templatedXML = getRegistryValueRule(additionalParametersOut.getParameterAsString("baseKeyRoot"),
                                                       additionalParametersOut.getParameterAsString("baseKey"),
                                                       additionalParametersOut.getParameterAsBoolean("includeSubKeys"),
                                                       additionalParametersOut.getParameterAsBoolean("includeDefaultValue"),
                                                       additionalParametersOut.getParameterAsString("registryIncludePatterns"),
                                                       additionalParametersOut.getParameterAsString("registryExcludePatterns"),
                                                       additionalParametersOut.getParameterAsString("registryAttributesToMonitor"));
        }
        additionalParametersOut.put("displayXML", templatedXML);
    }

    public static String getBaseDirectoryRule(String baseDirectory, boolean includeSubDirectories, String includePatterns, String excludePatterns, String attributesToMonitor) {
    	StringBuilder returnBuilder = new StringBuilder();
        final String attributeStandard = "STANDARD";

        // readCommentVars reads this block back. Each variable must sit in its own comment as
        // name=value between the [VARS] and [/VARS] comments, so the two methods must change
        // together.
        final String commentTemplate = "<!-- TEMPLATE_BASEDIRECTORY -->\n" +
                                       "<!-- [VARS]-->\n" +
                                       "<!-- baseDirectory=BASE_DIR-->\n" +
                                       "<!-- includeSubDirectories=INCLUDE_SUB_DIRECTORIES-->\n" +
                                       "<!-- includePatterns=INCLUDE_PATTERNS-->\n" +
                                       "<!-- excludePatterns=EXCLUDE_PATTERNS-->\n" +
                                       "<!-- attributesToMonitor=ATTRIBUTES_TO_MONITOR-->\n" +
                                       "<!-- [/VARS]-->\n";

        final String openTemplate =                                               "<FileSet base=\"BASE_DIR\">\n";

        final String includeTemplate_noSubDir =                                   "<include key=\"INCLUDE_PATTERN\"/>\n";
        final String includeTemplate_withSubDir =                                 "<include key=\"**/INCLUDE_PATTERN\"/>\n";

        final String excludeTemplate_noSubDir =                                   "<exclude key=\"EXCLUDE_PATTERN\"/>\n";
        final String excludeTemplate_withSubDir =                                 "<exclude key=\"**/EXCLUDE_PATTERN\"/>\n";

        final String closeTemplate =                                              "</FileSet>\n";

        String comment = StringUtilities.replaceAllNoRegex(commentTemplate, "BASE_DIR", baseDirectory);
        comment = StringUtilities.replaceAllNoRegex(comment, "INCLUDE_SUB_DIRECTORIES", String.valueOf(includeSubDirectories));
        comment = StringUtilities.replaceAllNoRegex(comment, "INCLUDE_PATTERNS", String.valueOf(includePatterns));
        comment = StringUtilities.replaceAllNoRegex(comment, "EXCLUDE_PATTERNS", String.valueOf(excludePatterns));
        comment = StringUtilities.replaceAllNoRegex(comment, "ATTRIBUTES_TO_MONITOR", String.valueOf(attributesToMonitor));
        returnBuilder.append(comment);
        
        returnBuilder.append(StringUtilities.replaceAllNoRegex(openTemplate, "BASE_DIR", baseDirectory));

        String includeTemplate = includeTemplate_noSubDir;
        if(includeSubDirectories)
        {
            includeTemplate = includeTemplate_withSubDir;
        }

        // Removing carriage returns lets CRLF and LF input split the same way; blank or
        // whitespace-only lines are skipped.
        String[] includePatternList = includePatterns.replaceAll("\r", "").split("\n");
        boolean includePatternEmpty = true;
        for (String pattern : includePatternList) {
            pattern = pattern.trim();
            if (pattern.length() > 0) {
                includePatternEmpty = false;
                returnBuilder.append(StringUtilities.replaceAllNoRegex(includeTemplate, "INCLUDE_PATTERN", pattern));
            }
        }
        if(includePatternEmpty)
        {
            returnBuilder.append(StringUtilities.replaceAllNoRegex(includeTemplate, "INCLUDE_PATTERN", "*"));
        }

        String excludeTemplate = excludeTemplate_noSubDir;
        if(includeSubDirectories)
        {
            excludeTemplate = excludeTemplate_withSubDir;
        }

        String[] excludePatternList = excludePatterns.replaceAll("\r", "").split("\n");
        for (String pattern : excludePatternList) {
            pattern = pattern.trim();
            if (pattern.length() > 0) {
                returnBuilder.append(StringUtilities.replaceAllNoRegex(excludeTemplate, "EXCLUDE_PATTERN", pattern));
            }
        }

        // "STANDARD" in any case means no attributes element. Otherwise each line becomes an empty
        // element named after the line, so "size" on its own line produces <size/>.
        attributesToMonitor = attributesToMonitor.trim();
        if(!attributesToMonitor.equalsIgnoreCase(attributeStandard)) {
            returnBuilder.append("<attributes>\n");
            String[] attributeList = attributesToMonitor.replaceAll("\r", "").split("\n");
            for (String attribute : attributeList) {
                returnBuilder.append("<" + attribute + "/>\n");
            }
            returnBuilder.append("</attributes>\n");
        }

        returnBuilder.append(closeTemplate);
        return returnBuilder.toString();
    }

    /**
     * Same layout as getBaseDirectoryRule, but for a RegistryValueSet. It can add an include for
     * the default value, and it adds no "*" include when there are no patterns.
     */
    public static String getRegistryValueRule(String baseKeyRoot, String baseKey, boolean includeSubKeys, boolean includeDefaultValue, String includePatterns, String excludePatterns, String attributesToMonitor) {
    	StringBuilder returnBuilder = new StringBuilder();
        final String attributeStandard = "STANDARD";

        final String commentTemplate = "<!-- TEMPLATE_REGISTRY_VALUE -->\n" +
                                       "<!-- [VARS]-->\n" +
                                       "<!-- baseKeyRoot=BASE_KEY_ROOT-->\n" +
                                       "<!-- baseKey=BASE_KEY-->\n" +
                                       "<!-- includeSubKeys=INCLUDE_SUB_KEYS-->\n" +
                                       "<!-- includeDefaultValue=INCLUDE_DEFAULT_VALUE-->\n" +
                                       "<!-- registryIncludePatterns=INCLUDE_PATTERNS-->\n" +
                                       "<!-- registryExcludePatterns=EXCLUDE_PATTERNS-->\n" +
                                       "<!-- registryAttributesToMonitor=ATTRIBUTES_TO_MONITOR-->\n" +
                                       "<!-- [/VARS]-->\n";

        final String openTemplate =                                               "<RegistryValueSet base=\"FINAL_BASE\">\n";

        final String includeTemplate_noSubKey =                                   "<include key=\"INCLUDE_PATTERN\"/>\n";
        final String includeTemplate_withSubKey =                                 "<include key=\"**/INCLUDE_PATTERN\"/>\n";
        final String defaultValueTemplate = "<include key=\"\\\"/>\n";

        final String excludeTemplate_noSubKey =                                   "<exclude key=\"EXCLUDE_PATTERN\"/>\n";
        final String excludeTemplate_withSubKey =                                 "<exclude key=\"**/EXCLUDE_PATTERN\"/>\n";

        final String closeTemplate =                                              "</RegistryValueSet>\n";

        // BASE_KEY_ROOT must be replaced before BASE_KEY, because BASE_KEY is a prefix of it. In
        // the other order, "BASE_KEY_ROOT" would become the key followed by "_ROOT".
        String comment = StringUtilities.replaceAllNoRegex(commentTemplate, "BASE_KEY_ROOT", baseKeyRoot);
        comment = StringUtilities.replaceAllNoRegex(comment, "BASE_KEY", baseKey);
        comment = StringUtilities.replaceAllNoRegex(comment, "INCLUDE_SUB_KEYS", String.valueOf(includeSubKeys));
        comment = StringUtilities.replaceAllNoRegex(comment, "INCLUDE_DEFAULT_VALUE", String.valueOf(includeDefaultValue));
        comment = StringUtilities.replaceAllNoRegex(comment, "INCLUDE_PATTERNS", String.valueOf(includePatterns));
        comment = StringUtilities.replaceAllNoRegex(comment, "EXCLUDE_PATTERNS", String.valueOf(excludePatterns));
        comment = StringUtilities.replaceAllNoRegex(comment, "ATTRIBUTES_TO_MONITOR", String.valueOf(attributesToMonitor));
        returnBuilder.append(comment);

        // Adds exactly one backslash between root and key. For example, "HKEY_LOCAL_MACHINE" with
        // "Software" or "\Software" gives HKEY_LOCAL_MACHINE\Software, and the default key "\"
        // gives HKEY_CLASSES_ROOT\.
        String finalBase = baseKeyRoot;
        if(baseKey.startsWith("\\"))
        {
            finalBase += baseKey;
        } else
        {
            finalBase += "\\" + baseKey;
        }
        returnBuilder.append(StringUtilities.replaceAllNoRegex(openTemplate, "FINAL_BASE", finalBase));

        // The default-value include, whose key is a single backslash, comes before any pattern
        // includes.
        if(includeDefaultValue)
        {
            returnBuilder.append(defaultValueTemplate);
        }

        String includeTemplate = includeTemplate_noSubKey;
        if(includeSubKeys)
        {
            includeTemplate = includeTemplate_withSubKey;
        }

        String[] includePatternList = includePatterns.replaceAll("\r", "").split("\n");
        for (String pattern : includePatternList) {
            pattern = pattern.trim();
            if (pattern.length() > 0) {
                returnBuilder.append(StringUtilities.replaceAllNoRegex(includeTemplate, "INCLUDE_PATTERN", pattern));
            }
        }

        String excludeTemplate = excludeTemplate_noSubKey;
        if(includeSubKeys)
        {
            excludeTemplate = excludeTemplate_withSubKey;
        }

        String[] excludePatternList = excludePatterns.replaceAll("\r", "").split("\n");
        for (String pattern : excludePatternList) {
            pattern = pattern.trim();
            if (pattern.length() > 0) {
                returnBuilder.append(StringUtilities.replaceAllNoRegex(excludeTemplate, "EXCLUDE_PATTERN", pattern));
            }
        }

        attributesToMonitor = attributesToMonitor.trim();
        if(!attributesToMonitor.equalsIgnoreCase(attributeStandard)) {
            returnBuilder.append("<attributes>\n");
            String[] attributeList = attributesToMonitor.replaceAll("\r", "").split("\n");
            for (String attribute : attributeList) {
                returnBuilder.append("<" + attribute + "/>\n");
            }
            returnBuilder.append("</attributes>\n");
        }

        returnBuilder.append(closeTemplate);
        return returnBuilder.toString();
    }

    /**
     * Sets every form key to its initial value and returns the same object. Template 1 is the
     * default for a new rule.
     */
    public static ParametersImpl populateDefaultAdditionalParameters(ParametersImpl additionalParameters) {
        additionalParameters.putInt("template", 1);

        additionalParameters.put("baseDirectory", "");
        additionalParameters.putBool("includeSubDirectories", false);
        additionalParameters.put("includePatterns", "");
        additionalParameters.put("excludePatterns", "");
        additionalParameters.put("attributesToMonitor", "STANDARD");

        additionalParameters.put("baseKeyRoot", "HKEY_CLASSES_ROOT");
        additionalParameters.put("baseKey", "\\");
        additionalParameters.putBool("includeSubKeys", false);
        additionalParameters.putBool("includeDefaultValue", true);
        additionalParameters.put("registryIncludePatterns", "");
        additionalParameters.put("registryExcludePatterns", "");
        additionalParameters.put("registryAttributesToMonitor", "STANDARD");

        additionalParameters.put("displayXML", "");

        return additionalParameters;
    }

    /**
     * Chooses the template from the marker comments, checking base directory first. If the
     * template's main variable is missing, it falls back to custom editing of the full XML.
     */
    public static ParametersImpl getAdditionalParameters(String ruleXML) {
        ParametersImpl returnParameters = new ParametersImpl();
        populateDefaultAdditionalParameters(returnParameters);
        returnParameters.put("displayXML", ruleXML);
        returnParameters.putInt("template", 0);

        if(ruleXML.indexOf("<!-- TEMPLATE_BASEDIRECTORY -->") != -1) {
            returnParameters.put("displayXML", "");
            returnParameters.putInt("template", 1); // base directory template

            Map<String, String> commentVariables = readCommentVars(ruleXML);

            String baseDirectory = commentVariables.get("baseDirectory");
            if(baseDirectory == null)
            {
                // if there is no rule variable specified then skip the templating
                returnParameters.put("displayXML", ruleXML);
                returnParameters.putInt("template", 0);  // custom template
                return returnParameters;
            }
            returnParameters.put("baseDirectory", baseDirectory);

            String includeSubDirectories = commentVariables.get("includeSubDirectories");
            // The boolean settings keep their defaults when absent. The string settings are
            // replaced with whatever the map holds, which is null for an absent key.
            if(includeSubDirectories != null) {
                returnParameters.putBool("includeSubDirectories", Boolean.valueOf(includeSubDirectories));
            }
            returnParameters.put("includePatterns", commentVariables.get("includePatterns"));
            returnParameters.put("excludePatterns", commentVariables.get("excludePatterns"));
            returnParameters.put("attributesToMonitor", commentVariables.get("attributesToMonitor"));

        } else if(ruleXML.indexOf("<!-- TEMPLATE_REGISTRY_VALUE -->") != -1) {
            returnParameters.put("displayXML", "");
            returnParameters.putInt("template", 2);  // registry value template

            Map<String, String> commentVariables = readCommentVars(ruleXML);

            String baseKeyRoot = commentVariables.get("baseKeyRoot");
            if(baseKeyRoot == null)
            {
                // if there is no rule variable specified then skip the templating
                returnParameters.put("displayXML", ruleXML);
                returnParameters.putInt("template", 0);  // custom template
                return returnParameters;
            }
            returnParameters.put("baseKeyRoot", baseKeyRoot);

            String includeSubKeys = commentVariables.get("includeSubKeys");
            if(includeSubKeys != null) {
                returnParameters.putBool("includeSubKeys", Boolean.valueOf(includeSubKeys));
            }

            String includeDefaultValue = commentVariables.get("includeDefaultValue");
            if(includeDefaultValue != null) {
                returnParameters.putBool("includeDefaultValue", Boolean.valueOf(includeDefaultValue));
            }
            returnParameters.put("baseKey", commentVariables.get("baseKey"));
            returnParameters.put("registryIncludePatterns", commentVariables.get("registryIncludePatterns"));
            returnParameters.put("registryExcludePatterns", commentVariables.get("registryExcludePatterns"));
            returnParameters.put("registryAttributesToMonitor", commentVariables.get("registryAttributesToMonitor"));

        } else {
            returnParameters.put("displayXML", ruleXML);
            returnParameters.putInt("template", 0);  // custom template
        }

        return returnParameters;
    }

    /**
     * Returns an empty map when the start marker is missing or comes after the end marker, which
     * includes the case where the end marker is missing.
     */
    private static Map<String, String> readCommentVars(String ruleXML) {
        Map<String, String> returnMap = new HashMap<String, String>();
        final String varsStart = "<!-- [VARS]-->";
        final String varsEnd = "<!-- [/VARS]-->";
        final String commentStart = "<!--";
        final String commentEnd = "-->";
        int varsStartIndex = ruleXML.indexOf(varsStart);
        int varsEndIndex = ruleXML.indexOf(varsEnd);

        if(varsStartIndex < 0 || varsStartIndex > varsEndIndex)
        {
            return returnMap;
        }

        List<String> comments = new ArrayList<String>();
        int currentPosition = varsStartIndex + varsStart.length();
        // Each pass takes the next comment pair after the current position. The substring keeps
        // the opening marker but not the closing one; both are stripped later.
        while(currentPosition < varsEndIndex) {
            int commentStartIndex = ruleXML.indexOf(commentStart, currentPosition);
            currentPosition = commentStartIndex + commentStart.length();
            int commentEndIndex = ruleXML.indexOf(commentEnd, currentPosition);
            currentPosition = commentEndIndex + commentEnd.length();
            comments.add(ruleXML.substring(commentStartIndex, commentEndIndex));
        }

        for (String comment : comments) {
            // Neither marker contains a regex metacharacter, so replaceAll removes them literally.
            comment = comment.replaceAll(commentStart, "").replaceAll(commentEnd, "").trim();
            // Only entries that split into exactly two parts are kept. "includePatterns=" splits
            // into one part, because trailing empty strings are dropped, so empty values never
            // enter the map. A value that contains "=" is dropped as well.
            String[] commentParts = comment.split("=");
            if(commentParts.length != 2)
            {
                continue;
            }
            returnMap.put(commentParts[0].trim(), commentParts[1].trim());
        }

        return returnMap;        
    }

    /**
     * True if any local override flag or the inherited recommendable override flag is set.
     */
    public boolean isSummaryAnyOverride() {
		return summaryAllowOnChangeOverride || summaryAlertOverride || summaryMetadataOverride || summaryRecommendableOverride;
	}

	public String getSummaryAnyOverrideTooltip() {
		if (isSummaryAnyOverride()) {
			return summaryAnyOverrideTooltip;
		}
		else {
			return "";
		}
	}

	public void setSummaryAnyOverrideTooltip(String summaryAnyOverrideTooltip) {
		this.summaryAnyOverrideTooltip = summaryAnyOverrideTooltip;
	}

	public boolean isSummaryAllowOnChangeOverride() {
		return summaryAllowOnChangeOverride;
	}

	public void setSummaryAllowOnChangeOverride(boolean summaryAllowOnChangeOverride) {
		this.summaryAllowOnChangeOverride = summaryAllowOnChangeOverride;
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

    /**
     * Overrides are applied to the metadata list before filtering, and only entries whose rule ID
     * equals this rule's become name/value pairs for the parser. With throwExceptions false, any
     * parse failure returns an empty string.
     */
    public String getRuleXMLWithoutContext(boolean throwExceptions, List<IntegrityRuleMetadata> metadata, List<IntegrityRuleMetadataOverride> metadataOverrides, LinkedList<Integer> profileChain, ILimitedContext context) throws Exception {
        Integer id = getIntegrityRuleID();
        String clearRuleXML = "";

			List<Metadata> metadatas = new ArrayList<Metadata>();
			if (metadata != null) {
				if (metadataOverrides != null) {
					IntegrityRuleMetadataOverridePeer.apply(metadata, metadataOverrides, profileChain); 
				}
				for (IntegrityRuleMetadata m : metadata) {
					if (m.getIntegrityRuleID().equals(id))
						metadatas.add(new Metadata(m.getName(), m.getValue()));
				}
			}
			
			try
            {
                clearRuleXML = EnhancedRulescriptReader.parseWithoutContext(this.getClass(), 
                        this.getObjectID(), 
                        getRuleXML(context),
                        metadatas,
                        VSUVersion.getCurrentVSUVersion(context),
                        context);
            } catch(Exception ex)
            {
                if(throwExceptions)
                {
                    throw ex;
                }
                // otherwise return an empty string
            }
		return clearRuleXML;
	}

	/**
	 * Turns this instance into a new custom rule in place. Confidential rules are refused, with a
	 * different message for the flag and for content that calls detection expressions.
	 */
	public void createDuplicate(List<IntegrityRuleMetadata> metadata, List<IntegrityRuleMetadataOverride> metadataOverrides, LinkedList<Integer> profileChain, TNSession session) throws Exception {
		if (getConfidential()) {
			throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.integrityRuleNotAbleToDuplicateConfidential"));
		}
		if (getSummaryConfidential(session)) {
            throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.integrityRuleNotAbleToDuplicate"));
		}
		
		// The content must be resolved before setType below, because decryption in getRuleXML
		// depends on the current type. An empty result here would fail validate's check for blank
		// content.
		String ruleXML = getRuleXMLWithoutContext(false, metadata, metadataOverrides, profileChain, session.getContext());

		// The type is changed to custom before setRuleXML, so the copy's content is stored without
		// encryption.
		setType(TYPE_CUSTOM);
		setRuleXML(ruleXML, session);
		setGDL("");
		setIdentifier("");
		setVersion("");
		setSource("");
		setIssued(null);
		setOriginalIssue(null);
		setRequiresConfiguration(false);
		// Marks the object as a new row; the name is then made unique and the TBUID is cleared so
		// the copy does not match the original.
		setNew(true);

		setName(IntegrityRulePeer.getUniqueName(getName(), session));
		setTBUID("");
	}

	public SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
		return IntegrityPluginConstants.INTEGRITYRULE;
	}
	
	/**
	 * Localized display name for this kind of object, looked up in the integrity plugin's
	 * resources for the provider's locale.
	 */
	public String getObjectName(ITimeZoneAndLocaleProvider lp) {
		ResourceManager rm = ResourceManager.getInstance(lp.getLocale(), IntegrityPluginConstants.NAMESPACE);
		return rm.getString("all.objects.IntegrityRule");
	}
	
	/**
	 * Same lazy fill and fallback as the agent version; for example, an empty column gives
	 * "6.0.0".
	 */
	public String getSummaryMinimumManagerVersion() {
		if (summaryMinimumManagerVersion.length() == 0)
			summaryMinimumManagerVersion = getMinimumManagerVersion();
		if (summaryMinimumManagerVersion.length() == 0)
			summaryMinimumManagerVersion = MINIMUM_MANAGER_VERSION_DEFAULT;
		return summaryMinimumManagerVersion;
	}
	
	public Integer getID() {
		return getIntegrityRuleID();
	}

	/**
	 * Converts the decoded content with jspToJava and collects every detection expression it
	 * calls, directly or indirectly. A database error propagates; any other error is logged and
	 * gives an empty set.
	 */
	public Set<String> getReferencedDetectionExpressionNames(TNSession con) throws SQLException {
		try {
			DetectionExpressionRetriever retriever = new DetectionExpressionRetriever(con);
			String code = EnhancedRuleScriptUtilities.jspToJava(getRuleXML(con));
			return EnhancedRuleScriptUtilities.getCalledExpressionsDeep(code, null, retriever);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			log.warn("Exception caught finding referenced detection expressions, " +
					"ignoring and returning empty set.", e);
			return new HashSet<String>(0);
		}
	}
}
