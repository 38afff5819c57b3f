/*
 * Stores one rule context as a row of the rulecontexts table and carries the logic for its
 * domain-connection condition, its rule XML and its audit text. The schema is built once into a
 * static SchemaTable, and every value is read and written through the inherited property accessors
 * under the column-name constants. The domain condition is kept in one of two forms: a single code
 * in OnDomainStatus, or, for flag combinations without a single code, a bitmask in
 * CompositeOnDomainStatus with OnDomainStatus set to -1. readParameters writes one of these forms;
 * the getAppliesFor methods, the summary text, the generated condition script and the
 * agent-version test read both forms. Rule XML is stored Base64-encoded, and is also encrypted
 * when TBUID is set. The audit methods fill the summary fields before they read them.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.ui1.Images;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.resources.NetworkAuditResources;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Persistent rule context that also implements ITNAuditable. Whether it is authoritative depends
 * only on TBUID, and that one test also decides whether rule XML is encrypted.
 */
public class RuleContext extends VCPersistentObject implements ITNAuditable, Serializable {
    private static final long	serialVersionUID = 1L;
    protected static final Log	log = LogFactory.getLog(RuleContext.class);

    /**
     * Display strings for audit output. populateSummaryFields fills the description and
     * domain-status strings, so they stay empty on a new object until it runs. The version string
     * is filled lazily by getSummaryMinimumAgentVersion.
     */
    private String summaryDescription = "";
    private String summaryOnDomainStatus = "";
    private String summaryMinimumAgentVersion = "";

    /**
     * Single-code values for OnDomainStatus. NA (-1) is stored only when the real condition lives
     * in the composite mask.
     */
    public static final int ON_DOMAIN_STATUS_NA = -1;
    public static final int ON_DOMAIN_STATUS_OFF = 0;
    public static final int ON_DOMAIN_STATUS_DIRECT_OR_REMOTE = 1;
    public static final int ON_DOMAIN_STATUS_DIRECT = 2;
    public static final int ON_DOMAIN_STATUS_REMOTE = 3;
    public static final int ON_DOMAIN_STATUS_NOT_CONNECTED = 4;

    public static final int DEFAULT_ON_DOMAIN_STATUS = ON_DOMAIN_STATUS_OFF;

    // Masks for the "composite domain" flag
    public static final int DOMAIN_MASK_NONE = 0;
    /**
     * Bit values that can be ORed together. For example, local plus not-connected gives 1 | 4 = 5,
     * and local plus remote gives 3 (DOMAIN_MASK_LOCAL_OR_REMOTE).
     */
    public static final int DOMAIN_MASK_LOCAL = 1;
    public static final int DOMAIN_MASK_REMOTE = 2;
    public static final int DOMAIN_MASK_NOT_CONNECTED = 4;
    public static final int DOMAIN_MASK_NOT_CONNECTED_NO_INTERNET = 8;
    public static final int DOMAIN_MASK_LOCAL_OR_REMOTE = DOMAIN_MASK_LOCAL | DOMAIN_MASK_REMOTE;

    /* If the combination of selected flags is found in this list,
     * we do not have to store the flags as a composite; we can use the
     * original mechanism.
     */
    public static final int[] DOMAIN_MASK_NOT_REQUIRED_LIST = new int[] {DOMAIN_MASK_LOCAL_OR_REMOTE, DOMAIN_MASK_LOCAL,
                                                                         DOMAIN_MASK_REMOTE, DOMAIN_MASK_NOT_CONNECTED};

    /**
     * Used as the column default in the schema, and by getMinimumAgentVersion when the stored
     * value is empty.
     */
    public static final String MINIMUM_AGENT_VERSION_DEFAULT = "6.0.0.0";

    public static final String TABLE_NAME = "rulecontexts";
    public static final String RULECONTEXTID = "RuleContextID";
    static public final String TBUID = "TBUID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String ONDOMAINSTATUS = "OnDomainStatus";
    public static final String COMPOSITEONDOMAINSTATUSMASK = "CompositeOnDomainStatus"; // bitmask
    /**
     * Private, so other code must go through the rule XML accessors. The column holds the Base64
     * form, which is encrypted when the context is authoritative.
     */
    private static final String RULEXML = "RuleXML";
    public static final String VERSION = "Version";
    public static final String USEREDITED = "UserEdited";
    public static final String MINIMUMAGENTVERSION = "MinimumAgentVersion";
    public static final String APPLYTOLOCKEDINTERFACES = "ApplyToLockedInterfaces";
    /**
     * Shared by all instances. It is built by the static initializer and rebuilt by reinitialize,
     * and getSchemaTableStatic rebuilds it if it is ever null.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public RuleContext() {
        super();
        // Resource key for the user-facing type name, set on the inherited field.
        friendlyNameResourceKey = "all.databaseObjectNames.ruleContext";
    }

    @Override
	public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        // Lazy guard, so a caller never gets a null table even if the static field was cleared.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the static table, which replaces the schema for every instance, not only this one.
     */
    public void reinitialize() {
        initSchemaTable();
    }

    /**
     * Initialize the table variable
     */
    private static void initSchemaTable() {
        // Name is the unique naming key. RuleXML is marked to be audited as a digest of its
        // encrypted value. CompositeOnDomainStatus is the only nullable column here, with a null
        // default, and null means the single-code form is in use.
        schemaTable = new SchemaTable(
                                      TABLE_NAME,
                                      new SchemaColumn[] {
            new SchemaColumn(RULECONTEXTID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254)
            , new SchemaColumn(RuleContext.VERSION, Types.VARCHAR, "", false, 32)
            , new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming()
            , new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH)
            , new SchemaColumn(ONDOMAINSTATUS, Types.INTEGER, new Integer(DEFAULT_ON_DOMAIN_STATUS), false)
            , new SchemaColumn(RULEXML, Types.LONGVARCHAR, "", false).auditEncryptedAsDigest()
            , new SchemaColumn(APPLYTOLOCKEDINTERFACES, Types.BOOLEAN, Boolean.FALSE, false)
            , new SchemaColumn(USEREDITED, Types.BOOLEAN, Boolean.FALSE, false)
            , new SchemaColumn(MINIMUMAGENTVERSION, Types.VARCHAR, MINIMUM_AGENT_VERSION_DEFAULT, false, 32)
            , new SchemaColumn(COMPOSITEONDOMAINSTATUSMASK, Types.INTEGER, null, true)
        }
                                      );
    }

    /**
     * Returns the ruleContext ID.
     *
     * @return Integer
     */
    public Integer getRuleContextID() {
        // Returns the key column value as an Integer. getObjectID returns the same value.
        return getPropertyAsInteger(RULECONTEXTID);
    }

    public Integer getObjectID() {
        return getRuleContextID();
    }

    /**
     * Sets the ruleContext ID.
     *
     * @param ruleContextID The ruleContextID to set
     */
    public void setRuleContextID(Integer ruleContextID) {
        setProperty(RULECONTEXTID, ruleContextID);
    }

    /**
     * Returns the ruleContexts description.
     *
     * @return String
     */
    public String getDescription() {
        return getPropertyAsString(DESCRIPTION);
    }

    /**
     * Sets the ruleContexts description.
     *
     * @param description The description to set
     */
    public void setDescription(String description) {
        setProperty(DESCRIPTION, description);
    }

    /**
     * Public read of the raw code. It can be -1 (NA) when the composite mask holds the real
     * condition, so callers must check the mask as well.
     */
    public int getOnDomainStatusForProtocol() {
        return getPropertyAsInteger(ONDOMAINSTATUS).intValue();
    }

    /**
     * Returns the ruleContexts onDomainStatus
     *
     * @return int
     */
    private int getOnDomainStatus() {
        return getPropertyAsInteger(ONDOMAINSTATUS).intValue();
    }

    /**
     * Sets the ruleContexts onDomainStatus.
     *
     * @param onDomainStatus The flag to set
     */
    private void setOnDomainStatus(int onDomainStatus) {
        setProperty(ONDOMAINSTATUS, onDomainStatus);
    }

    /**
     * Gets the composite domain mask, if any
     */
    private Integer getCompositeOnDomainStatusMask() {
        // Null means no composite is stored and OnDomainStatus alone describes the condition.
        return getPropertyAsInteger(COMPOSITEONDOMAINSTATUSMASK);
    }
    /**
     * Sets the composite domain mask
     */
    private void setCompositeOnDomainStatusMask(Integer compositeOnDomainStatusMask) {
        setProperty(COMPOSITEONDOMAINSTATUSMASK, compositeOnDomainStatusMask);
    }

    /**
     * Returns the raw rule XML, encrypted if part of the leader tenant schema
     *
     * @param contextOrSession
     * @return String
     */
    public String getRawRuleXML(ITenantInfoProvider contextOrSession) {
        // Reads the stored value, then tries decryption only for authoritative contexts. If
        // decryption throws, the catch leaves raw as the stored text, so the caller gets the
        // undecrypted string rather than an error.
        String raw = getPropertyAsString(RULEXML);
        //Do only if its in the leader tenant
        if (isAuthoritative()) { // just to save some CPU time by not calling the decrypt function
            try {
                raw = Crypt.decrypt(raw, ManagerGlobals.getPrivateKey(contextOrSession));
            } catch (Exception e) {
            }
        }
        return raw;
    }

    /**
     * Sets the raw rule XML. Will be encrypted if in the leader tenant.
     *
     * @param ruleXml The value to set
     * @param contextOrSession The current context or session
     * @throws Exception
     */
    public void setRawRuleXML(String ruleXml, ITenantInfoProvider contextOrSession) throws Exception {
        //Only if the uid is set we encrypt
        if (!isAuthoritative()) {
            // Non-authoritative contexts store the value as given. TBUID must already be set
            // before this call for encryption to happen, because the choice is made at write time,
            // while getRawRuleXML makes the same test again at read time.
            setProperty(RULEXML, ruleXml);
        } else {
            setProperty(RULEXML, Crypt.encrypt(ruleXml, ManagerGlobals.getPrivateKey(contextOrSession)));
        }
    }

    /**
     * Returns the ruleContexts ruleXML
     *
     * @param contextOrSession The current context or session
     * @return String
     */
    public String getRuleXML(ITenantInfoProvider contextOrSession) {
        // Undoes setRuleXML: the raw value, after any decryption, is Base64-decoded and read as
        // UTF-8. For example, stored "PGEvPg==" yields "<a/>". If anything throws, the raw value
        // is returned unchanged; a null raw value makes getBytes throw, so null comes back.
        final String raw = getRawRuleXML(contextOrSession);
        byte[] bytes;
        try {
            bytes = Base64.decodeBase64(raw.getBytes());
            return new String(bytes, "UTF-8");
        } catch (Exception ex) {
            return raw;
        }
    }

    /**
     * Sets the ruleContexts ruleXML.
     *
     * @param ruleXml The ruleXML to set
     * @param contextOrSession The current context or session
     */
    public void setRuleXML(String ruleXml, ITenantInfoProvider contextOrSession) {
        try {
            // Converts to UTF-8 bytes, Base64-encodes them, and stores the result through
            // setRawRuleXML so that encryption is applied when authoritative. For example, "<a/>"
            // becomes "PGEvPg==". Any exception on the way is caught, so nothing is stored and the
            // caller sees no error.
            final byte[] bytes = StringUtilities.convertStringToUTF8(ruleXml);
            final byte[] base64bytes = Base64.encodeBase64(bytes);
            setRawRuleXML(new String(base64bytes, 0, base64bytes.length), contextOrSession);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the ruleContexts applyToLockedInterfaces flag.
     *
     * @return boolean
     */
    public boolean getApplyToLockedInterfaces() {
        // getPropertyAsBoolean reads the flag; the column default is false.
        return getPropertyAsBoolean(APPLYTOLOCKEDINTERFACES);
    }

    /**
     * Sets the ruleContexts applyToLockedInterfaces flag.
     *
     * @param applyToLockedInterfaces The flag to set
     */
    public void setApplyToLockedInterfaces(boolean applyToLockedInterfaces) {
        setProperty(APPLYTOLOCKEDINTERFACES, applyToLockedInterfaces);
    }

    public boolean getUserEdited() {
        return getPropertyAsBoolean(USEREDITED);
    }

    public void setUserEdited(boolean _userEdite) {
        setProperty(USEREDITED, _userEdite);
    }

    /**
     * Special accessor
     *
     * @return the minimumAgentVersion
     */
    private String getMinimumAgentVersion() {
        // An empty stored string falls back to MINIMUM_AGENT_VERSION_DEFAULT, so callers always
        // get a version to parse or compare.
        String versionString = getPropertyAsString(MINIMUMAGENTVERSION);
        if (versionString.length() == 0) {
            versionString = MINIMUM_AGENT_VERSION_DEFAULT;
        }
        return versionString;
    }

    /**
     * Sets the minimum agent version.
     *
     * @param minimumAgentVersion The minimum agent version
     */
    public void setMinimumAgentVersion(String minimumAgentVersion) {
        setProperty(MINIMUMAGENTVERSION, minimumAgentVersion);
    }

    /**
     * Returns the summaryDescription.
     *
     * @return String
     */
    public String getSummaryDescription() {
        return summaryDescription;
    }

    /**
     * Returns the summaryOnDomainStatus.
     *
     * @return String
     */
    public String getSummaryOnDomainStatus() {
        return summaryOnDomainStatus;
    }

    /**
     * Implement ITNAuditable. Context objects need to be in the leader
     * tenant if the tenant uid is set.
     *
     * (non-Javadoc)
     *
     * @see com.pelsavio.ds.platform.objects.db.ITNAuditable#isAuthoritative()
     */
    public boolean isAuthoritative() {
        // Authoritative exactly when TBUID is non-null and non-empty. This same test controls
        // encryption, audit detail and whether readParameters accepts rule XML.
        return getTBUID() != null && getTBUID().length() > 0;
    }

    /**
     * Most things are in the leader tenant, so having individual info is
     * sometimes appropriate. This helps with import and export of objects to
     * make sure they appear in the main partners portal if needed
     */
    public boolean isExportableAuthoritative() {
        // Always true, whatever TBUID holds.
        return true;
    }

    public String getWebServiceValue() {
        return "";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dranotix.core.db.PersistentObject#getIcon()
     */
    public String getIcon() {
        // Icon path is resolved against the network plugin namespace.
        return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/contexts.svg").getEffectivePath();
    }

    @Override
    public String toString() {
        // Returns the name, so display and logging show whatever getName returns, which may be
        // null.
        return getName();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dranotix.core.db.PersistentObject#validate()
     */
    public void validate() throws ValidationException {
        // Checks run in order and stop at the first failure: blank name, name validity (reported
        // as too long with a 254 limit), description length, stored rule XML length, then minimum
        // agent version.
        if (getName() == null || getName().trim().length() == 0) {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.ruleContextNameCanNotBeBlank"));
        } else if (!ValidationUtilities.isValidName(getName())) {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] {
                            new Integer(254) }));
        } else if (!ValidationUtilities.isValidDescription(getDescription())) {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] {
                            new Integer(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        } else {
            final String customXMLAsStoredInDB = getPropertyAsString(RULEXML);
            // The length is measured on the stored form, which is Base64 and possibly encrypted,
            // not on the readable XML. Base64 alone makes it larger: 300 UTF-8 bytes become 400
            // characters.
            if (customXMLAsStoredInDB != null && customXMLAsStoredInDB.length() > ValidationUtilities.MAX_RULE_XML_LENGTH) {
                throw new ValidationException(PlatformResources.ERROR_RULE_TOO_LONG.setFormatObjects(new Object[] {
                                ValidationUtilities.MAX_RULE_XML_LENGTH }));
            }
            // Validate the version string, unless it's empty
            if (getMinimumAgentVersion().length() > 0 && !ValidationUtilities.isValidAgentVersion(getMinimumAgentVersion())) {
                throw new ValidationException(PlatformResources.ERROR_INVALID_MINIMUM_AGENT_VERSION);
            }
        }
    }

    /**
     * Turns validate into a boolean. A ValidationException becomes false; other exceptions are not
     * caught.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (final ValidationException ex) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.objects.database.PersistentObject#validateProperties()
     */
    @Override
    public void validateProperties() throws Exception {
        // Runs the inherited property checks first, then the rule context rules.
        super.validateProperties();
        validate();
    }

    /**
     * strip end of line so that it can show on one line. Also adding properties
     * reflect readable information to audit
     *
     * @param rm The resource manager
     */
    public void populateSummaryFields(ResourceManager rm) {
        // Only "\n" is replaced, so a "\r" from a CRLF description stays in the summary. The
        // domain-status summary is refreshed here as well.
        summaryDescription = getDescription().replaceAll("\n", " ");
        populateSummaryOnDomainStatus(rm);
    }

    /**
     * Builds summaryOnDomainStatus from a resource lookup for the single code, or by joining one
     * resource text per bit set in the composite mask.
     */
    private void populateSummaryOnDomainStatus(ResourceManager rm) {
        String or, includeString, status;
        int caseId;
        if(getCompositeOnDomainStatusMask()==null)
        {
        	// The key carries the code number; for example, code 2 looks up
        	// "all.ruleContexts.checkDCConnectivity.2".
        	status = rm.getString("all.ruleContexts.checkDCConnectivity."+getOnDomainStatus());
        	summaryOnDomainStatus = status;
        	return;
        }
    	// Unboxing is safe to rely on here because the null case returned above.
    	int bitmask = getCompositeOnDomainStatusMask();
    	// The separator text gets a leading space, and each later part adds its own leading space.
    	or = " " + rm.getString("all.ruleContexts.compositeDomain.or");
    	if ((bitmask & 1) == 1)
    	{
    		status = rm.getString("all.ruleContexts.compositeDomain."+(1));
    		includeString = status;
    		caseId = 1;
    	}else
    	{
    		caseId = 0;
    		includeString = "";
    	}
    	// Seeded with the bit-1 text, or with an empty string when bit 1 is clear.
    	StringBuilder sb = new StringBuilder(includeString);
    	if ((bitmask & 2) == 2)
    	{
    		// caseId is non-zero once a part has been appended, so the separator only goes between
    		// parts. For mask 5 the result is local text, separator, then not-connected text. For
    		// mask 6 the builder starts empty, so the output begins with the space before the
    		// remote text.
    		if(caseId == 1)
    		{
    			sb.append(or);
    		}
    		caseId = 2;
    		includeString = " "+rm.getString("all.ruleContexts.compositeDomain."+(2));
    		sb.append(includeString);
    	}
    	if ((bitmask & 4) == 4)
    	{
    		if(caseId !=0)
    		{
    			sb.append(or);
    		}
    		caseId = 4;
    		includeString = " "+rm.getString("all.ruleContexts.compositeDomain."+(4));
    		sb.append(includeString);
    	}
    	if ((bitmask & 8) == 8)
    	{
    		if(caseId !=0)
    		{
    			sb.append(or);
    		}
    		caseId = 8;
    		includeString = " "+rm.getString("all.ruleContexts.compositeDomain."+(8));
    		sb.append(includeString);
    	}
    	summaryOnDomainStatus = sb.toString();
    }

    /*
     * Generate a full description of the object (non-Javadoc)
     *
     * @see
     * com.dranotix.core.db.PersistentObject#getFullDescription(java.util
     * .Date, org.w3c.dom.Document)
     */
    public String getFullDescription(Date auditDate, Document data, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {
        final AuditBuilder auditBuilder;
        final ResourceManager rm;
        final Locale locale = session.getLocale();

        // Returns an empty description unless at least one of the FW or DPI modules is visible in
        // this context.
        if ((!ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()))
                        && (!ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))) {
            return "";
        }

        rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);
        // Must run before getSummaryOnDomainStatus is read below, otherwise the audit would show
        // an empty or stale string.
        populateSummaryFields(rm);
        auditBuilder = new AuditBuilder(locale);
        auditBuilder.append(AuditBuilder.NAME, getName());
        auditBuilder.append(AuditBuilder.DESCRIPTION, getDescription());
        auditBuilder.append(NetworkAuditResources.ONDOMAINSTATUS, getSummaryOnDomainStatus());
        // The audit records only name, description, domain status and the locked-interfaces flag.
        // Rule XML and minimum agent version are left out.
        auditBuilder.append(NetworkAuditResources.APPLYTOLOCKEDINTERFACES, getApplyToLockedInterfaces());

        return auditBuilder.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dranotix.manager.core.db.VCPersistentObject#getChangedDescription
     * (java.util.Date, org.w3c.dom.Document,
     * com.dranotix.core.db.PersistentObject, java.util.Date,
     * org.w3c.dom.Document, boolean,
     * com.pelsavio.ds.platform.objects.mt.TNSession)
     */
    public String getChangedDescription(
            Date auditDate,
            Document data,
            PersistentObject<?> lastObject,
            Date lastAuditDate,
            Document lastData,
            boolean hideUnlicensedModulesAuditDesc,
	    TNSession session) throws SQLException {
        RuleContext lastContext;
        final AuditBuilder auditBuilder;
        final Locale locale = session.getLocale();
        final ResourceManager rm;

        // Produces text only when the previous object is also a RuleContext and at least one of FW
        // or DPI is visible; otherwise it returns "".
        if ((lastObject instanceof RuleContext)
                && ((ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext())) || (ManagerGlobals.isVisible(
                        NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())))) {
            lastContext = (RuleContext) lastObject;
            rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);
            populateSummaryFields(rm);
            // Both objects are summarised with the same ResourceManager, so their domain-status
            // texts are compared in one locale.
            lastContext.populateSummaryFields(rm);
            auditBuilder = new AuditBuilder(locale);
            auditBuilder.appendIfChanged(AuditBuilder.NAME, lastContext.getName(), getName());
            auditBuilder.appendIfChanged(AuditBuilder.DESCRIPTION, lastContext.getDescription(), getDescription());
            auditBuilder.appendIfChanged(NetworkAuditResources.ONDOMAINSTATUS, lastContext.getSummaryOnDomainStatus(), getSummaryOnDomainStatus());
            if (isAuthoritative()) {
                // For authoritative contexts the rules are recorded as changed without showing
                // content: the previous raw value is compared with digestEncryptedXML of the
                // current one. Other contexts get a multi-line comparison of the decoded XML.
                auditBuilder.appendIfChangedNoInfo(NetworkAuditResources.RULES, lastContext.getRawRuleXML(null), digestEncryptedXML(getRawRuleXML(null)));
            } else {
                auditBuilder.appendIfChangedMultiLine(NetworkAuditResources.RULES, lastContext.getRuleXML(null), getRuleXML(null));
            }
            auditBuilder.appendIfChanged(NetworkAuditResources.APPLYTOLOCKEDINTERFACES, lastContext.getApplyToLockedInterfaces(), getApplyToLockedInterfaces());
            return auditBuilder.toString();
        } else {
            return "";
        }
    }

    public void auditCreated(TNSession tbSession) throws SQLException {
        // Create, update and delete each save one system event with their own event constant and
        // the context name.
        SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.RULE_CONTEXT_CREATED, this, getName(), tbSession);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.platform.objects.database.PersistentObject#auditUpdated
     * (com.pelsavio.ds.platform.objects.mt.TNSession)
     */
    public void auditUpdated(TNSession tbSession) throws SQLException {
        SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.RULE_CONTEXT_UPDATED, this, getName(), tbSession);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.platform.objects.database.PersistentObject#auditDeleted
     * (com.pelsavio.ds.platform.objects.mt.TNSession)
     */
    public void auditDeleted(TNSession tbSession) throws SQLException {
        SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.RULE_CONTEXT_DELETED, this, getName(), tbSession);
    }

    /**
     * Fill out the parameters for the rule context
     *
     * @param parameters The parameters we read
     * @param contextOrSession The current context or session
     */
    public void readParameters(IParameters parameters, ITenantInfoProvider contextOrSession) {
        // Copies the form values onto this object. The domain status is stored in one of its two
        // forms, and rule XML is taken only for non-authoritative contexts.
        setName(parameters.getParameterAsString("name"));
        setDescription(parameters.getParameterAsString("description"));
        if (parameters.getParameterAsBoolean("enableOnDomainStatus")) {
        	boolean local = parameters.getParameterAsBoolean("ON_DOMAIN_STATUS_DIRECT");
    		boolean remote = parameters.getParameterAsBoolean("ON_DOMAIN_STATUS_REMOTE");
    		boolean notConnected = parameters.getParameterAsBoolean("ON_DOMAIN_STATUS_NOT_CONNECTED");
    		boolean notConnectedNoInternet = parameters.getParameterAsBoolean("ON_DOMAIN_STATUS_NOT_CONNECTED_NO_INTERNET");
    		// Each checked box sets its bit; for example, direct plus not-connected gives 1 | 4 =
    		// 5.
    		int ourFlag = makeDomainMask(local,remote,notConnected,notConnectedNoInternet);
    		// Any mask that is not exactly 3, 1, 2 or 4 takes the composite form. That includes 5,
    		// any mask with bit 8 set, and 0 when the feature is enabled with no box checked.
    		if (requiresCompositeDomain(ourFlag))
    		{
    			// NA marks the single code as unused, so readers must take the condition from the
    			// mask.
    			setOnDomainStatus(ON_DOMAIN_STATUS_NA); // not applicable
    			setCompositeOnDomainStatusMask(new Integer(ourFlag));
    		} else
    		{
    			// We can safely map these to their smaller equivalents
    			setCompositeOnDomainStatusMask(null);
	            // Local and remote are tested together first, so mask 3 maps to DIRECT_OR_REMOTE
	            // (1) rather than to DIRECT.
	            if((ourFlag & (DOMAIN_MASK_LOCAL | DOMAIN_MASK_REMOTE)) == (DOMAIN_MASK_LOCAL | DOMAIN_MASK_REMOTE))
	            {
	            	setOnDomainStatus(ON_DOMAIN_STATUS_DIRECT_OR_REMOTE);
	            }
	            else if((ourFlag & DOMAIN_MASK_LOCAL) == DOMAIN_MASK_LOCAL)
	            {
	            	setOnDomainStatus(ON_DOMAIN_STATUS_DIRECT);
	            }
	            else if((ourFlag & DOMAIN_MASK_REMOTE) == DOMAIN_MASK_REMOTE)
	            {
	            	setOnDomainStatus(ON_DOMAIN_STATUS_REMOTE);
	            }
	            else if((ourFlag & DOMAIN_MASK_NOT_CONNECTED) == DOMAIN_MASK_NOT_CONNECTED)
	            {
	            	setOnDomainStatus(ON_DOMAIN_STATUS_NOT_CONNECTED);
	            }
	            else if((ourFlag & DOMAIN_MASK_NONE) == DOMAIN_MASK_NONE)
	            {
	            	setOnDomainStatus(ON_DOMAIN_STATUS_OFF);
	            }
	            else
	            {
	            	// We should never be here
	            	log.warn("Could not map domain status " + ourFlag + ", setting to off.");
	            	setOnDomainStatus(ON_DOMAIN_STATUS_OFF);
	            }
    		}
        } else {
            // When the feature is off, the code is reset to OFF and the mask is cleared, so no
            // earlier composite survives.
            setOnDomainStatus(ON_DOMAIN_STATUS_OFF);
            setCompositeOnDomainStatusMask(null);
        }
        // Authoritative contexts keep their stored rule XML and ignore any ruleXML parameter.
        if (!isAuthoritative()) {
            setRuleXML(parameters.getParameterAsString("ruleXML"), contextOrSession);
        }
        // Written last and independent of both the domain status and the rule XML branches.
        setApplyToLockedInterfaces(parameters.getParameterAsBoolean("applyToLockedInterfaces"));
    }


    public String getApplyToLockedInterfacesIcon() {
        final String assetPath = PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        // Returns an HTML img tag with the check icon at Images.ICON_SIZE when the flag is set, or
        // an empty string otherwise.
        return getApplyToLockedInterfaces() ? "<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />"
                : "";
    }

    /**
     * Return whether on domain is enabled or not. It does not check which flags are set
     */
    public boolean getEnableOnDomainStatus() {
        // True for any code other than OFF, including NA (-1) for composite contexts; the flags
        // themselves are not inspected.
        return getOnDomainStatus() != ON_DOMAIN_STATUS_OFF;
    }

    public boolean getAppliesForLocal() {
    	// Each getAppliesFor method checks both forms: the composite bit, or the single codes that
    	// include that condition.
    	return appliesFor(DOMAIN_MASK_LOCAL) || getOnDomainStatus() == ON_DOMAIN_STATUS_DIRECT || getOnDomainStatus() == ON_DOMAIN_STATUS_DIRECT_OR_REMOTE;
    }

    public boolean getAppliesForRemote() {
    	return appliesFor(DOMAIN_MASK_REMOTE) || getOnDomainStatus() == ON_DOMAIN_STATUS_REMOTE || getOnDomainStatus() == ON_DOMAIN_STATUS_DIRECT_OR_REMOTE;
    }

    public boolean getAppliesForNotConnected() {
    	return appliesFor(DOMAIN_MASK_NOT_CONNECTED) || getOnDomainStatus() == ON_DOMAIN_STATUS_NOT_CONNECTED;
    }

    public boolean getAppliesForNotConnectedNoInternet() {
    	// Only the composite form can express this condition, because there is no single code for
    	// it.
    	return appliesFor(DOMAIN_MASK_NOT_CONNECTED_NO_INTERNET);
    }

    private boolean appliesFor(int mask) {
    	Integer composite = getCompositeOnDomainStatusMask();
    	if (composite!=null)
    	{
    		// Every bit of mask must be set in the composite. When no composite is stored, the
    		// result is false.
    		return (composite.intValue() & mask) == mask;
    	}
    	return false;
    }


    public String getCompositeDomainStatusXML() {
        // Contexts in single-code form produce no script.
        if (getCompositeOnDomainStatusMask() == null)
            return "";

        final StringBuilder returnXML = new StringBuilder();
        // Emits a fixed sequence. Each flag either reads its named entry from the table into its
        // own register or loads 0 into it, so r4 to r7 are always written. The four or lines then
        // combine them into r3. For example, mask 5 reads dc_local into r4 and dc_disconnected
        // into r6, and loads 0 into r5 and r7.
        returnXML.append("<context cache=\"10\" >\n");

        returnXML.append("table_find t0 \"/sys/connect\" t1\n");

        if(getAppliesForLocal())
        {
            returnXML.append("table_get  t1 \"dc_local\" r4\n");
        }
        else
        {
            returnXML.append("load r4 0\n");
        }

        if(getAppliesForRemote())
        {
            returnXML.append("table_get  t1 \"dc_remote\" r5\n");
        }
        else
        {
            returnXML.append("load r5 0\n");
        }


        if(getAppliesForNotConnected())
        {
            returnXML.append("table_get  t1 \"dc_disconnected\" r6\n");
        }
        else
        {
            returnXML.append("load r6 0\n");
        }

        if(getAppliesForNotConnectedNoInternet())
        {
            returnXML.append("table_get  t1 \"in_disconnected\" r7\n");
        }
        else
        {
            returnXML.append("load r7 0\n");
        }

        // Now compose them using the OR statement
        returnXML.append("or r3 r4\n");
        returnXML.append("or r3 r5\n");
        returnXML.append("or r3 r6\n");
        returnXML.append("or r3 r7\n");
        returnXML.append("</context>");

        return returnXML.toString();
    }

	/**
	 * @return the summaryMinimumAgentVersion
	 */
	public String getSummaryMinimumAgentVersion() {
		// Caches the value on first call; a later setMinimumAgentVersion does not change what this
		// returns on the same object.
		if(summaryMinimumAgentVersion.length() == 0)
		{
			summaryMinimumAgentVersion = getMinimumAgentVersion();
		}
		if(summaryMinimumAgentVersion.length() == 0)
		{
			summaryMinimumAgentVersion = MINIMUM_AGENT_VERSION_DEFAULT;
		}
		return summaryMinimumAgentVersion;
	}

    /**
     * The leader rule context has a minimum agent version (set by admin), but
     * there are also special considerations based on the composite domains.
     * @param agentVersion The version to test
     * @return whether or not the agent version is valid for this context
     */
    public boolean passesSpecialAgentVersionTest(AgentVersion agentVersion) {
        // The stored minimum, or the default when empty, is checked first. A lower agent version
        // fails no matter what the domain flags are.
        final AgentVersion minimumAgentVersion = new AgentVersion(getMinimumAgentVersion());
        if (agentVersion.compareTo(minimumAgentVersion) < 0) {
            return false;
        }
        Integer ourFlag = getCompositeOnDomainStatusMask();
        // The extra check applies only when the composite mask has bit 8 (not connected, no
        // internet) set.
        boolean specialCheckRequired = ourFlag != null && (ourFlag & DOMAIN_MASK_NOT_CONNECTED_NO_INTERNET) == DOMAIN_MASK_NOT_CONNECTED_NO_INTERNET;
        // only supported from specific 6.0 and 7.0 agent versions on
        if (specialCheckRequired) {
            AgentVersion sevenZero = new AgentVersion("7.0.0.0");
            if (agentVersion.compareTo(sevenZero) < 0) {
                // 6.0
                return agentVersion.compareTo(NetworkPluginConstants.agentVersionSupportingContextNotConnectedNoInternet_6) >= 0;
            } else {
                // must be at least 7.0 something
                return agentVersion.compareTo(NetworkPluginConstants.agentVersionSupportingContextNotConnectedNoInternet_7) >= 0;
            }
        }
        // If there are no special requirements, and we pass the minimum version check, then we are good to go.
        return true;
    }

    private static boolean requiresCompositeDomain(int flags)
    {
    	// Exact match against the list, so only masks 3, 1, 2 and 4 return false. Every other
    	// value, including 0 and 12, returns true.
    	for (int mask : DOMAIN_MASK_NOT_REQUIRED_LIST)
    	{
    		if (flags == mask)
    			return false;
    	}
    	return true;
    }

    private static int makeDomainMask(boolean local, boolean remote, boolean notConnected, boolean notConnectedNoInternet) {
        // Starts from 0 and ORs in one bit per true argument. All four true gives 15.
        int returnFlag = DOMAIN_MASK_NONE;
        if (local)
            returnFlag |= DOMAIN_MASK_LOCAL;
        if (remote)
            returnFlag |= DOMAIN_MASK_REMOTE;
        if (notConnected)
            returnFlag |= DOMAIN_MASK_NOT_CONNECTED;
        if (notConnectedNoInternet)
            returnFlag |= DOMAIN_MASK_NOT_CONNECTED_NO_INTERNET;

        return returnFlag;
    }
}
