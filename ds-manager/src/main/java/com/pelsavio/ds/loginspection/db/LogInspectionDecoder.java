/*
 * Holds one log inspection decoder row and maps its columns onto the generic property store
 * inherited from VCPersistentObject, using a shared SchemaTable built once when the class loads.
 * Decoder XML and GDL are kept as Base64 of their UTF-8 bytes. For any non-custom (authoritative)
 * decoder, the Base64 decoder XML is also encrypted with the tenant private key through Crypt.
 * Form input arrives through readParameters and is then checked by validate; display strings come
 * from populateSummaryFields and the summary getters, and audit text is assembled with
 * AuditBuilder. The sort order has no column of its own and lives as a "sortorder" value inside
 * the Tags string.
 */
package com.pelsavio.ds.loginspection.db;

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
import com.dranotix.manager.core.db.IEnhancedRuleScript;
import com.dranotix.manager.core.db.ITagable;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.manager.core.db.general.EffectedIDs;
import com.dranotix.manager.core.enhancedrulescript.EnhancedRulescriptReader;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.core.vs.VSUVersion;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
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

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each getter and setter below is a thin wrapper that reads or writes the inherited property map,
 * keyed by the column-name constants, so the constants must match the names given to SchemaColumn
 * in initSchemaTable.
 */
public class LogInspectionDecoder extends VCPersistentObject implements ITNAuditable, IFullName, ITagable, IEnhancedRuleScript, Serializable {

	private static final long serialVersionUID = 1L;
	
	protected static final Log log = LogFactory.getLog(LogInspectionDecoder.class);
	
	// non-db fields

	private String summaryDescription = "";
	/**
	 * Display-only strings that are not stored. They start empty, so their getters return "" until
	 * populateSummaryFields has filled them.
	 */
	private String summarySummary = "";
	private String summaryIconTooltip = "";
	private String summarySeverity = "";
	private String summaryType = "";
	private String summarySeverityImageHTML = "";
	private String summarySeverityHTML = "";
	private String summaryIssued = "";
	private String summaryOriginallyIssued = "";
    private String summaryMinimumAgentVersion = "";
    private String summaryMinimumManagerVersion = "";
    /**
     * Starts as null, but getSummaryAnyOverrideTooltip only returns it while one of the two
     * override flags below is true and returns "" otherwise.
     */
    private String summaryAnyOverrideTooltip = null;
    private boolean summaryMetadataOverride = false;
    private boolean summaryAlertOverride = false;
    /**
     * Plain holders that are only read and written through their own getter and setter.
     */
    private String controlCheck = "";
    private String controlChecked = "";
	
    // decoder types
	
	public static final int TYPE_CUSTOM = 1;
	/**
	 * Any type other than TYPE_CUSTOM makes isAuthoritative true, which turns on encryption of the
	 * decoder XML, blocks field edits in readParameters and changes how content appears in audits.
	 */
	public static final int TYPE_DEFINED = 2;	
	/**
	 * The schema uses this as the Type column default, so a new row starts as a custom,
	 * non-authoritative decoder whose XML is stored unencrypted.
	 */
	public static final int TYPE_DEFAULT = TYPE_CUSTOM;
	public static final int[] TYPES_VALID = {TYPE_CUSTOM, TYPE_DEFINED};

	/**
	 * Used only for display by getSummaryMinimumAgentVersion and getSummaryMinimumManagerVersion
	 * when the column is blank; they are never written back to the row.
	 */
	public static final String MINIMUM_AGENT_VERSION_DEFAULT = "6.0.0.0";
	public static final String MINIMUM_MANAGER_VERSION_DEFAULT = "6.0.0";
	
	/**
	 * Midpoint of the 10000 to 20000 range that readParameters accepts. It is used when no
	 * sortOrder is submitted, or when the tag is missing or unparseable in getSortOrder.
	 */
	public static final int DEFAULT_SORTORDER = 15000;

	// DB Table & column names

	public static final String TABLE_NAME = "loginspectiondecoders";
	/**
	 * These names serve both as database column names and as the keys into the inherited property
	 * map.
	 */
	public static final String LOGINSPECTIONDECODERID = "LogInspectionDecoderID";
    public static final String TBUID = "TBUID";
	public static final String IDENTIFIER = "Identifier";
    public static final String VERSION = "Version";
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	public static final String TYPE = "Type";
	/**
	 * Private so callers go through getDecoderXML and setDecoderXML, which apply the Base64
	 * encoding and, for authoritative decoders, the encryption.
	 */
	private static final String DECODERXML = "DecoderXML";
    private static final String GDL = "GDL";
	public static final String ISSUED = "Issued";
    public static final String ORIGINALISSUE = "OriginalIssue";
    public static final String CONFIDENTIAL = "Confidential";
	public static final String SOURCE = "Source";
	public static final String MINIMUMAGENTVERSION = "MinimumAgentVersion";
	public static final String MINIMUMMANAGERVERSION = "MinimumManagerVersion";
	public static final String REQUIRESCONFIGURATION = "RequiresConfiguration";
	public static final String USEREDITED = "UserEdited";
	public static final String TAGS = "Tags";

	/**
	 * Shared by every instance. The static initializer builds it, and reinitialize replaces it for
	 * all instances at once.
	 */
	private static SchemaTable schemaTable;
	
	public LogInspectionDecoder() {
        super();
        // Resource key used to look up the localized object-type name.
        friendlyNameResourceKey = "all.databaseObjectNames.logInspectionDecoder";
    }

    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

	public static SchemaTable getSchemaTableStatic() {
		// A fallback only: the static initializer has normally built the table before any call
		// reaches this line.
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	public void reinitialize() {
		initSchemaTable();
	}

    private static void initSchemaTable() {
		// Name is limited to 254 characters and is the unique naming column, and Identifier is
		// limited to 15. DecoderXML is a CLOB flagged auditEncryptedAsDigest, which matches
		// getChangedDescription comparing authoritative content through a digest. Issued and
		// OriginalIssue are the only nullable columns.
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
				new SchemaColumn(LOGINSPECTIONDECODERID),
                new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
				new SchemaColumn(IDENTIFIER, Types.VARCHAR, "", false, 15).exportable(SchemaColumn.Exportable.LIMITED),
				new SchemaColumn(VERSION, Types.VARCHAR, "", false, 32).exportable(false),
				new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
				new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
				new SchemaColumn(TYPE, Types.INTEGER, TYPE_DEFAULT, false).exportable(SchemaColumn.LIMITED),
				new SchemaColumn(DECODERXML, Types.CLOB, "", false).auditEncryptedAsDigest().exportableNonAuthoritative(),
                new SchemaColumn(GDL, Types.LONGVARCHAR, "", false).exportable(false),
				new SchemaColumn(ISSUED, Types.TIMESTAMP, null, true).exportable(false),
				new SchemaColumn(CONFIDENTIAL, Types.BOOLEAN, Boolean.FALSE, false).exportable(SchemaColumn.LIMITED),
				new SchemaColumn(SOURCE, Types.VARCHAR, "", false, 254).exportable(false),
				new SchemaColumn(MINIMUMAGENTVERSION, Types.VARCHAR, "", false, 32),
				new SchemaColumn(MINIMUMMANAGERVERSION, Types.VARCHAR, "", false, 32),
				new SchemaColumn(REQUIRESCONFIGURATION, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(USEREDITED, Types.BOOLEAN, Boolean.FALSE, false),
                new SchemaColumn(TAGS, Types.VARCHAR, "", false, 2000).exportable(false),
                new SchemaColumn(ORIGINALISSUE, Types.TIMESTAMP, null, true).exportable(SchemaColumn.LIMITED),
        });
	}

    // accessors

	public Integer getLogInspectionDecoderID() {
		return getPropertyAsInteger(LOGINSPECTIONDECODERID);
	}

	/**
	 * Also used as the object ID handed to EnhancedRulescriptReader in
	 * getDecoderXMLWithoutContext.
	 */
	public Integer getObjectID() {
		return getLogInspectionDecoderID();
	}
	
	public void setLogInspectionDecoderID(Integer id) {
		setProperty(LOGINSPECTIONDECODERID, id);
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
		// Auto-unboxes the stored Integer. The column is non-null with the TYPE_CUSTOM default.
		return getPropertyAsInteger(TYPE);
	}

	public void setType(int type) {
		setProperty(TYPE, type);
	}

    /**
     * Gets the stored text, already decrypted if the decoder is authoritative, then Base64-decodes
     * it and reads the bytes as UTF-8. For example, stored "PGQvPg==" comes back as "<d/>". If raw
     * is null, getBytes throws and the catch returns null.
     */
    public String getDecoderXML(ITenantInfoProvider contextOrSession) {
        String raw = getRawDecoderXML(contextOrSession);
        try {
            byte[] bytes = Base64.decodeBase64(raw.getBytes());
            return new String(bytes, "UTF-8");
        } catch (Exception ex) {
            return raw;
        }
    }

    public void setDecoderXML(String decoderXML, ITenantInfoProvider contextOrSession) {
        // Stored as Base64 of the UTF-8 bytes
        try {
            // The clear text goes through the steps in order: UTF-8 bytes, then Base64, then
            // setRawDecoderXML, which also encrypts when isAuthoritative is true. The Type must
            // therefore be set before this call, because Type decides whether the value is
            // encrypted.
            byte[] bytes = StringUtilities.convertStringToUTF8(decoderXML);

            byte[] base64bytes = Base64.encodeBase64(bytes);

            // Base64 output is pure ASCII, so building the String with the platform default
            // charset keeps it unchanged. If encoding or encryption throws, the property keeps its
            // previous value.
            setRawDecoderXML(new String(base64bytes, 0, base64bytes.length), contextOrSession);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the column as stored. For authoritative decoders it first decrypts with the tenant
     * private key, and if decryption throws, the stored text is returned unchanged.
     */
    public String getRawDecoderXML(ITenantInfoProvider contextOrSession) {
        String raw = getPropertyAsString(DECODERXML);
        if (isAuthoritative()) {
            try {
                raw = Crypt.decrypt(raw, ManagerGlobals.getPrivateKey(contextOrSession));
            } catch (Exception ex) {
        	}
        }
        return raw;
    }

    public void setRawDecoderXML(String rawDecoderXML, ITenantInfoProvider contextOrSession) throws Exception {
        // Custom decoders store the Base64 text directly; authoritative ones store it encrypted,
        // and any failure from the key lookup or from Crypt reaches the caller.
        if (!isAuthoritative()) {
            setProperty(DECODERXML, rawDecoderXML);
        } else {
            setProperty(DECODERXML, Crypt.encrypt(rawDecoderXML, ManagerGlobals.getPrivateKey(contextOrSession)));
        }
    }
    
    /**
     * Decodes the same way as getDecoderXML, but GDL is never encrypted.
     */
    public String getGDL() {
        String raw = getPropertyAsString(GDL);
        try {
            byte[] bytes = Base64.decodeBase64(raw.getBytes());
            return new String(bytes, "UTF-8");
        } catch (Exception ex) {
            return raw;
        }
    }

    /**
     * Check if decoder has options (non-blank GDL).
     * 
     * @return Whether or not the decoder has options
     */
    public boolean hasOptions() {
    	// Tests the stored Base64 form rather than the decoded text. Base64 of "" is "", so an
    	// empty GDL means no options, but a GDL of a single space is stored as "IA==" and counts
    	// as having options.
    	String gdl =  getPropertyAsString(GDL);
    	if ((gdl != null) && (gdl.trim().length() != 0)) {
    		return true;
    	} else {
		    return false;
    	}
    }
    
    public void setGDL(String gdl) {
        try {
            // createDuplicate passes "" here, which stores "", so hasOptions becomes false for the
            // copy.
            byte[] bytes = StringUtilities.convertStringToUTF8(gdl);

            byte[] base64bytes = Base64.encodeBase64(bytes);

            setProperty(GDL, new String(base64bytes, 0, base64bytes.length));
        } catch (Exception ex) {
        }
    }

    public void setRawGDL(String gdl) {
            // Stores the value without encoding it. Because getGDL will Base64-decode whatever is
            // stored, the value is expected to be already encoded.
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

    public boolean getConfidential() {
		return getPropertyAsBoolean(CONFIDENTIAL);
	}

	public void setConfidential(boolean confidential) {
		setProperty(CONFIDENTIAL, confidential);
	}

	public String getSource() {
        // The branding is applied only when reading, and setSource stores its argument as given,
        // so reading a source and writing it back stores the branded form.
        return BrandingUtilities.brandSource(getPropertyAsString(SOURCE));
    }

    public void setSource(String source) {
		setProperty(SOURCE, source);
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

    public String getTags() {
		return getPropertyAsString(TAGS);
	}

	public void setTags(String tags) {
        // Every tag write is sanitized, including the sortorder value written by setSortOrder.
        setProperty(TAGS, TagUtilities.sanitizeTag(tags));
	}

    public String getTagField() {
        return TAGS;
    }

    public String[] getEnhancedRuleScriptFields() {
        // DecoderXML is the only field holding enhanced RuleScript. getRuleScript returns its
        // decoded clear text for that field name and null for any other name.
        return new String[]{DECODERXML};
    }

    public String getRuleScript(String field, ITenantInfoProvider contextOrSession) {
        if (DECODERXML.equals(field)){
            return getDecoderXML(contextOrSession);
        }
        return null;
    }
    /**
     * Held in memory only; it is not a schema column and is not saved with the row.
     */
    List<Metadata> asociatedMetadata = null;

    static {
        // Runs once when the class loads, so schemaTable exists before the first instance or
        // static lookup.
        initSchemaTable();
    }

    public List<Metadata> getAssociatedMetadata() {
        return asociatedMetadata;
    }

    public void setAssociatedMetadata(List<Metadata> associatedMetadata) {
        this.asociatedMetadata = associatedMetadata;
    }
    
	public String getIcon() {
		return getIcon(getRequiresConfiguration(), getUserEdited());
    }

    public static String getIcon(boolean requiresConfiguration, boolean userEdited) {
        // A user edit cancels the requires-configuration warning. For example, (true, false) gives
        // the warning icon, while (true, true) and (false, false) both give the plugin's decoder
        // icon.
        if (userEdited) {
            requiresConfiguration = false;
        }
        if (requiresConfiguration) {
		    return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
		} else {
			return new AssetPath(LogInspectionPluginConstants.NAMESPACE, "images/icons/log_inspection_decoders.svg").getEffectivePath();
		}
	}

	@Override
	public String toString() {
		return getFullName();
	}

    /**
     * @param contextOrSession for crypto
     * @throws ValidationException
     */
    public void validate(ITenantInfoProvider contextOrSession) throws ValidationException {
		if ((getName() == null) || (getName().trim().length() == 0)) {
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionDecoderNameCanNotBeBlank"));
		}

		if (!ValidationUtilities.isValidName(getName())) {
			// The 254 in the message matches the width of the Name column.
			throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[]{254}));
		}

		if (!ValidationUtilities.isValidDescription(getDescription())) {
			throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[]{ValidationUtilities.MAX_DESCRIPTION_LENGTH}));
		}

		if (!LogInspectionValidationUtilities.isValidLogInspectionDecoderType(getType())) {
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionDecoderType"));
		}

        // make sure not empty and not too long
        String decoderXMLAsStoredInDB = getPropertyAsString(DECODERXML);
        // The size limit applies to the stored form, which is Base64 and possibly encrypted, so it
        // is larger than the clear text. Base64 alone turns 300 bytes into 400 characters. An
        // empty stored value also fails this check, which is why it is reported as blank rather
        // than too long.
        if (!ValidationUtilities.isValidRuleXMLSize(decoderXMLAsStoredInDB)) {
            if ((decoderXMLAsStoredInDB == null) || (decoderXMLAsStoredInDB.length() == 0)) {
                throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionDecoderContentBlank"));
            }
            throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.decoderTooLong", new Object[]{ValidationUtilities.MAX_RULE_XML_LENGTH}));
        }
        {
            // The stored text can pass the size check and still decode to nothing, so the clear
            // text gets its own blank check.
            String clearDecoderXML = getDecoderXML(contextOrSession);
            if ((clearDecoderXML == null) || (clearDecoderXML.length() == 0)) {
                throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionDecoderContentBlank"));
            }
            if (getType() == TYPE_CUSTOM) {
                // Custom decoders must be plain XML; RuleScript is accepted only in non-custom
                // decoders.
                if (RuleScriptReader.containsRuleScript(clearDecoderXML)) {
                    throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionDecoderContainsRuleScript"));
                }

                try {
                    // Wrapping the content in one root element lets a decoder made of several
                    // top-level elements parse as a single document.
                    Document document = StringUtilities.parseXmlFile("<loginspectiondecoder>" + clearDecoderXML + "</loginspectiondecoder>", false);
                    validateDecoderXML(document);
                } catch (ValidationException ex) {
                    // Rethrown as is so the specific messages from validateDecoderXML reach the
                    // caller, instead of being replaced by the generic invalid-content message
                    // below.
                    throw ex;
                } catch (Exception ex) {
                    throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionDecoderContentInvalid"));
                }
            } else { // non-custom decoders may contain Rulescript, so they can't be parsed
                // When a defined decoder contains RuleScript, all structural checks are skipped.
                // Without RuleScript it gets the same parse and element check as a custom decoder.
                if (RuleScriptReader.containsRuleScript(clearDecoderXML)) {
                    // do nothing
                } else {
                    try {
                        Document document = StringUtilities.parseXmlFile("<loginspectiondecoder>" + clearDecoderXML + "</loginspectiondecoder>", false);
                        validateDecoderXML(document);
                    } catch (ValidationException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionDecoderContentInvalid"));
                    }
                }
            }
        }

		// A blank minimum version is allowed and means no minimum; only a non-blank value is
		// checked against the version format.
		if ((getMinimumAgentVersion().length() > 0) && !ValidationUtilities.isValidAgentVersion(getMinimumAgentVersion())) {
			throw new ValidationException(PlatformResources.ERROR_INVALID_MINIMUM_AGENT_VERSION);
		}

		if ((getMinimumManagerVersion().length() > 0) && !ValidationUtilities.isValidManagerVersion(getMinimumManagerVersion())) {
			throw new ValidationException(PlatformResources.ERROR_INVALID_MINIMUM_MANAGER_VERSION);
		}
	}

	/**
	 * Looks only at the children of the wrapper root, and at least one must be an element. Content
	 * such as "abc" or a lone XML comment has a child node but no element, so it fails with the
	 * empty-decoder message.
	 */
	private static void validateDecoderXML(Document document) throws ValidationException {
		NodeList nl = document.getFirstChild().getChildNodes();
		
		if (nl.getLength() == 0) {
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionDecoderContentBlank"));
		}

		boolean containsElement = false;
		
		for (int i = 0, nodeListLength = nl.getLength(); i < nodeListLength; i++) {
			Node node = nl.item(i);
	
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				containsElement = true;
			}
		}

		if (!containsElement) {
			throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionDecoderEmpty"));
		}
	}

	public String getFullName() {
		String fullName = getName();
		
		// Prefixes the identifier only when it is non-empty, so identifier "1000001" with name
		// "Default" gives "1000001 - Default".
		if (getIdentifier().length() > 0) {
			fullName = getIdentifier() + " - " + fullName;
		}
		return fullName;
	}	
	
	/**
	 * Rebuilds the display strings in the caller's locale. The type label comes from a key ending
	 * in the numeric type, for example "all.logInspectionDecoders.type.2". The icon tooltip is
	 * assigned only when a condition below matches, so otherwise it keeps its earlier value.
	 */
	public void populateSummaryFields(List<CheckedOutObject> checkedOutObjects, ITimeZoneAndLocaleProvider contextOrSession) {

        Locale locale = contextOrSession.getLocale();
		ResourceManager rm = ResourceManager.getInstance(locale, LogInspectionPluginConstants.NAMESPACE);
		// Newlines become spaces so the description displays on one line.
		summaryDescription = getDescription().replaceAll("\n", " ");
		summaryType = rm.getString("all.logInspectionDecoders.type." + getType());

        if (getIssued() == null) {
            summaryIssued = PlatformResources.NA.getString(locale);
        } else {
            summaryIssued = DateUtilities.getDate(contextOrSession, getIssued());
        }
        
        if (getOriginalIssue() == null) {
            summaryOriginallyIssued = PlatformResources.NA.getString(locale);
        } else {
            summaryOriginallyIssued = DateUtilities.getDate(contextOrSession, getOriginalIssue());
        }

        boolean hasOptions = hasOptions();
        boolean requiresConfiguration = getRequiresConfiguration();
        // Applies the same rule as getIcon: a user-edited decoder never shows the
        // requires-configuration tooltip, and the has-options tooltip can show instead.
        if (getUserEdited()) {
            requiresConfiguration = false;
        }

        if (requiresConfiguration) {
            summaryIconTooltip = rm.getString("all.decoderRequiresConfiguration");
        } else if (hasOptions) {
            summaryIconTooltip = rm.getString("all.decoderHasOptions");
        }
        
        // Version-control summary state comes from the inherited method. checkedOutObjects is null
        // when called through populateSummaryFieldsFromHistory.
        populateSummaryFiledsForVersionControl(locale, checkedOutObjects);
        StringBuilder summary = new StringBuilder();
        summary.append(rm.format("all.logInspection.summaryDecoder.format", new Object[] {summaryType, rm.getString("all.decoder")}));
        summarySummary = summary.toString();
	}

	/**
	 * Always reads the ID. The name, description, versions, decoder XML and sort order are read
	 * only for custom decoders, so an authoritative decoder keeps all its content whatever the
	 * form submits.
	 */
	public void readParameters(IParameters parameters, ParametersImpl additionalParametersOut, ITenantInfoProvider contextOrSession) throws ValidationException {
        boolean validInputs = true;
        Resource errorMessage = PlatformResources.ERROR_INVALID_INPUT;
        // Resets decoderXML to "" first, so the key is present in the output even when the branch
        // below is skipped.
        populateDefaultAdditionalParameters(additionalParametersOut);
        // Read before any setter runs. The type is never taken from the parameters, so it stays as
        // it was loaded.
        boolean currentDranoTixDecoder = isAuthoritative();
        setLogInspectionDecoderID(parameters.getParameterAsInteger("logInspectionDecoderID"));

        if (!currentDranoTixDecoder) {
            setName(parameters.getParameterAsString("name"));
            setDescription(parameters.getParameterAsString("description"));
            setMinimumAgentVersion(parameters.getParameterAsString("minimumAgentVersion"));
            setMinimumManagerVersion(parameters.getParameterAsString("minimumManagerVersion"));
            // Also copied into the output parameters, so the caller gets the submitted text back
            // as entered.
            additionalParametersOut.put("decoderXML", parameters.getParameterAsString("decoderXML"));
            setDecoderXML(additionalParametersOut.getParameterAsString("decoderXML"), contextOrSession);
            
            try {
                int sortOrder = parameters.isParameterNull("sortOrder") ? DEFAULT_SORTORDER : parameters.getParameterAsInt("sortOrder");
                // Out-of-range values are still stored by setSortOrder; the error is only raised
                // at the end. For example, 9999 is written to the tags and then rejected.
                if (sortOrder < 10000 || sortOrder > 20000) {
                    validInputs = false;
                    errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionDecoderSortOrder");
                }
                setSortOrder(sortOrder);
            } catch (NumberFormatException ex) {
                validInputs = false;
                errorMessage = new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionDecoderSortOrder");
            }
        }
        // The throw waits until every field has been assigned, and only the last error message set
        // is reported.
        if (!validInputs) {
            throw new ValidationException(errorMessage);
        }
	}

    public static ParametersImpl populateDefaultAdditionalParameters(ParametersImpl additionalParameters) {
		additionalParameters.put("decoderXML", "");
        return additionalParameters;
    }

	/**
	 * Builds a fresh parameter set whose decoderXML entry holds the given text.
	 */
	public static ParametersImpl getAdditionalParameters(String decoderXML) {
		ParametersImpl returnParameters = new ParametersImpl();

		populateDefaultAdditionalParameters(returnParameters);
		returnParameters.put("decoderXML", decoderXML);
        return returnParameters;
	}

	// accessors for non db fields
	
	public String getSummaryDescription() {
		return summaryDescription;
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

	public String getSummaryMinimumAgentVersion() {
		if (summaryMinimumAgentVersion.length() == 0) {
		  summaryMinimumAgentVersion = getMinimumAgentVersion();
		}
        if (summaryMinimumAgentVersion.length() == 0) {
            summaryMinimumAgentVersion = MINIMUM_AGENT_VERSION_DEFAULT;
		}
		return summaryMinimumAgentVersion;
	}

	public String getSummaryMinimumManagerVersion() {
		// Same two-step fallback as the agent version, ending at "6.0.0" when the column is blank.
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

	public String getControlCheck() {
		return controlCheck;
	}
    
    public void setControlCheck(String controlCheck) {
		this.controlCheck = controlCheck;
	}

	public String getControlChecked() {
		return controlChecked;
	}
    
    public void setControlChecked(String controlChecked) {
		this.controlChecked = controlChecked;
	}

    public boolean isAuthoritative() {
        // This single test drives encryption in the raw accessors, the edit rules in
        // readParameters, the RuleScript rules in validate and how content is audited.
        return (getType() != TYPE_CUSTOM);
    }

	public String getWebServiceValue() {
		return "LogInspectionDecoder";
	}

    public boolean isSummaryAnyOverride() {
        // True if either override flag is set, which is what makes getSummaryAnyOverrideTooltip
        // return its tooltip.
        return summaryAlertOverride || summaryMetadataOverride;
    }

    public String getSummaryAnyOverrideTooltip() {
        if (isSummaryAnyOverride()) {
            return summaryAnyOverrideTooltip;
        } else {
            return "";
        }
    }

    public void setSummaryAnyOverrideTooltip(String summaryAnyOverrideTooltip) {
        this.summaryAnyOverrideTooltip = summaryAnyOverrideTooltip;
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

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {
		// Returns "" unless the log inspection module is visible for the session. Otherwise it
		// refreshes the summary strings and lists the name, description, type and both minimum
		// versions.
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())) {
            Locale locale = session.getLocale();
            populateSummaryFieldsFromHistory(date, session);
            AuditBuilder audit = new AuditBuilder(locale);
            audit.append(AuditBuilder.NAME, getName());
            audit.append(AuditBuilder.DESCRIPTION, getSummaryDescription());
            audit.append(AuditBuilder.TYPE, getSummaryType());
            audit.append(AuditBuilder.MINIMUMAGENTVERSION, getSummaryMinimumAgentVersion());
            audit.append(AuditBuilder.MINIMUMMANAGERVERSION, getSummaryMinimumManagerVersion());
            return audit.toString();
        }
        return "";
	}

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
                                        boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {
		// Needs the previous state to be a decoder as well. Both objects are refreshed first, and
		// only the fields whose summary values differ are appended.
		if ((lastObject instanceof LogInspectionDecoder) && ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())) {
            Locale locale = session.getLocale();
            LogInspectionDecoder last = (LogInspectionDecoder) lastObject;
            populateSummaryFieldsFromHistory(date, session);
            last.populateSummaryFieldsFromHistory(date, session);
            AuditBuilder audit = new AuditBuilder(locale);
            audit.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
            audit.appendIfChanged(AuditBuilder.DESCRIPTION, last.getSummaryDescription(), getSummaryDescription());
            audit.appendIfChanged(AuditBuilder.TYPE, last.getSummaryType(), getSummaryType());
            audit.appendIfChanged(AuditBuilder.MINIMUMAGENTVERSION, last.getSummaryMinimumAgentVersion(), getSummaryMinimumAgentVersion());
            audit.appendIfChanged(AuditBuilder.MINIMUMMANAGERVERSION, last.getSummaryMinimumManagerVersion(), getSummaryMinimumManagerVersion());
            // Authoritative content is compared through a digest and appended without detail.
            // Custom content is shown as a multi-line difference of the clear text, and because
            // getRawDecoderXML skips decryption for custom decoders, the null context is never
            // used for a key lookup on that path.
            if (isAuthoritative()) {
                audit.appendIfChangedNoInfo(AuditBuilder.CONTENT, last.getRawDecoderXML(null), digestEncryptedXML(getRawDecoderXML(null)));
            } else {
                audit.appendIfChangedMultiLine(AuditBuilder.CONTENT, last.getDecoderXML(null), getDecoderXML(null));
            }
            return audit.toString();
        }
        return "";
    }

    public void auditCreated(TNSession  session) throws SQLException {
		// Each event records the decoder's full name, so the identifier prefix appears in the
		// event when present.
		SystemEventPeer.savePersistentObjectEvent(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_CREATED, this, getFullName(), session);
   }

    public void auditUpdated(TNSession  session) throws SQLException {
		SystemEventPeer.savePersistentObjectEvent(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_UPDATED, this, getFullName(), session);
    }

    public void auditDeleted(TNSession  session) throws SQLException {
		SystemEventPeer.savePersistentObjectEvent(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_DELETED, this, getFullName(), session);
    }

	public void populateSummaryFieldsFromHistory(Date date, ITimeZoneAndLocaleProvider contextOrSession) throws SQLException {
		// Passes null for the checked-out list.
		populateSummaryFields(null, contextOrSession);
	}

    /**
     * Keeps only the metadata entries whose decoder ID equals this decoder's ID; with entries for
     * IDs 5 and 7 and this ID 5, only the pairs for 5 are used. It then expands the enhanced
     * RuleScript against the current VSU version. On failure it returns "" unless throwExceptions
     * is true.
     */
    public String getDecoderXMLWithoutContext(boolean throwExceptions, List<LogInspectionDecoderMetadata> metadata, ILimitedContext context) throws Exception {
       Integer id = getLogInspectionDecoderID();
       String clearDecoderXML = "";
       List<Metadata> metadatas = new ArrayList<Metadata>();
       if (metadata != null) {
           for (LogInspectionDecoderMetadata m : metadata) {
               if (m.getLogInspectionDecoderID().equals(id)) {
                   metadatas.add(new Metadata(m.getName(), m.getValue()));
               }
           }
       }
       try {
           clearDecoderXML = EnhancedRulescriptReader.parseWithoutContext(getClass(), getObjectID(),
        		   getDecoderXML(context), metadatas, VSUVersion.getCurrentVSUVersion(context), context);
       } catch (Exception ex) {
           if (throwExceptions) {
               throw ex;
           }
       }
	   return clearDecoderXML;
    }

    /**
     * Turns this in-memory object into a new custom copy. It refuses when the decoder is
     * confidential or when its content calls detection expressions.
     */
    public void createDuplicate(List<LogInspectionDecoderMetadata> metadata, TNSession session) throws Exception {
        if (getConfidential()) {
            throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionDecoderNotAbleToDuplicateConfidential"));
        }

        if (getSummaryConfidential(session)) {
            throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionDecoderNotAbleToDuplicate"));            
        }

        // Expanded while the original type is still set, because reading the XML of an
        // authoritative decoder decrypts it based on the current type. Passing false means a
        // failed expansion leaves the copy with empty content.
        String decoderXML = getDecoderXMLWithoutContext(false, metadata, session.getContext());

        // The type must change before setDecoderXML so the copy's content is stored unencrypted.
        setType(TYPE_CUSTOM);
        setDecoderXML(decoderXML, session);
        setGDL("");
        
        setIdentifier("");
        setVersion("");
        setSource("");
        setIssued(null);
        setOriginalIssue(null);
        setRequiresConfiguration(false);
        setTags("");

        // Marked new so it is saved as an insert, and it is given a name the peer reports as
        // unique, since Name is a unique key.
        setNew(true);
        setName(LogInspectionDecoderPeer.getUniqueName(getName(), session));
        setTBUID("");
    }

    /**
     * Converts the decoder XML to Java and collects every detection expression it calls, following
     * nested calls. SQL errors are rethrown, while any other failure is logged and gives an empty
     * set.
     */
    public Set<String> getReferencedDetectionExpressionNames(TNSession con) throws SQLException {
		try {
			DetectionExpressionRetriever retriever = new DetectionExpressionRetriever(con);
	        String code = EnhancedRuleScriptUtilities.jspToJava(getDecoderXML(con));
			return EnhancedRuleScriptUtilities.getCalledExpressionsDeep(code, null, retriever);
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			log.warn("Exception caught finding referenced detection expressions, ignoring and returning empty set.", e);
			return new HashSet<String>(0);
		}
	}
    
    public boolean getSummaryConfidential(ITenantInfoProvider contextOrSession) {
    	// A decoder is treated as confidential if its flag is set or its content calls detection
    	// expressions. If that detection throws, the result is not confidential.
    	boolean summaryConfidential = getConfidential();
    	if (!summaryConfidential) {
    		try {
    	    	summaryConfidential = EnhancedRuleScriptUtilities.callsDetectionExpressions(getDecoderXML(contextOrSession));	
    		} catch (Exception e) {
    			summaryConfidential = false;
			}
    	}
    	return summaryConfidential;
    }

    @Override
    public <S extends IDBSession> EffectedIDs deleteObjectAndAllReferences(String tbuid, S session) throws SQLException {
        // The generic entry point accepts only a TNSession and always commits.
        if (!(session instanceof TNSession)) {
            throw new SQLException("Invalid session");
        }
        return deleteObjectAndAllReferences(tbuid, true, (TNSession) session);
    }

    public EffectedIDs deleteObjectAndAllReferences(String tbuid, boolean commit, TNSession con) throws SQLException {
		EffectedIDs ids = new EffectedIDs();
		
		// Looks the row up by TBUID and acts only when exactly one row matches. With commit false
		// nothing is deleted.
		List<LogInspectionDecoder> lids = LogInspectionDecoderPeer.doSelect(new Criteria().where(LogInspectionDecoder.TBUID, tbuid), con);
		if (lids == null || lids.size() != 1) {
			return ids;
		}
		LogInspectionDecoder lidToDelete = lids.get(0);
		if (commit) {
			LogInspectionDecoderPeer.doDelete(lidToDelete, con);
		}
		return ids;
	}

    public Integer getSortOrder() {
        try {
            // Reads the "sortorder" tag, so tags holding sortorder 12000 give 12000. A missing tag
            // gives 15000, and a non-numeric value logs a warning and also gives 15000.
            String sortOrderString = TagUtilities.getTagValue(getTags(), "sortorder");
            if (sortOrderString != null) {
                return Integer.valueOf(sortOrderString);
            }
        } catch (Exception e) {
            log.warn("Could not determine sort order for log inspection decoder, ignoring, tags: " + getTags(), e);
        }
        return new Integer(DEFAULT_SORTORDER);
    }

    public void setSortOrder(int sortOrder) {
        // Replaces or adds the sortorder value inside the tags string, which setTags then
        // sanitizes.
        setTags(TagUtilities.setTagValue(getTags(), "sortorder", String.valueOf(sortOrder)));
    }

}
