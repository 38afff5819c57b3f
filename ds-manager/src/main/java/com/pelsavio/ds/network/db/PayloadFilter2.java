/*
 * Maps one deep packet inspection rule to a row of the payloadfilter2s table, using a column
 * layout that a static initializer builds once and all instances share. The rule XML is stored
 * Base64 encoded, and for every type other than TYPE_CUSTOM it is also encrypted with a key from
 * ManagerGlobals. Callers validate and save the record, or build rule XML from form parameters
 * through the two template builders, whose output getAdditionalParameters can parse back.
 * populateSummaryFields must run before the summary getters, which return empty strings until it
 * does. optimizeCache keeps the plain XML in memory, and save writes it back in encoded form.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.rulescript.Metadata;
import com.dranotix.commoncore.rulescript.RuleScriptException;
import com.dranotix.commoncore.rulescript.RuleScriptReader;
import com.dranotix.commoncore.util.BrandingUtilities;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.FlagUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.util.TagUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.HostRecoMemQuery.IRecommendation;
import com.dranotix.manager.core.db.HostRecoMemQuery.Recommendation;
import com.dranotix.manager.core.db.HostRecoMemQuery.RecommendationSummary;
import com.dranotix.manager.core.db.IAssignable;
import com.dranotix.manager.core.db.IDependency;
import com.dranotix.manager.core.db.IOverrideable;
import com.dranotix.manager.core.db.IRuleOverrideable;
import com.dranotix.manager.core.db.ITagable;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.general.EffectedIDs;
import com.dranotix.manager.core.detectionengine.DetectionEngineFactory;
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
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.resources.NetworkAuditResources;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.IFullName;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.utils.io.XMLWriter;
import com.pelsavio.ds.utils.io.XPathHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * This persistent object holds the info for:
 * <p>
 * - Deep Packet Inspection data
 */
public class PayloadFilter2 extends RecommendableVCPersistentObject implements ITNAuditable, IAssignable, IOverrideable, IRuleOverrideable, ITagable, IDependency, IFullName, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The only use in this class is a warning in populateSummaryFieldsForComplexRecommendations
     * when the causal info for recommendations cannot be loaded.
     */
    protected static final Log log = LogFactory.getLog(PayloadFilter2.class);
    
    // Summary fields.  They're populated by populateSummaryFields().
    private String summaryDescription = "";
    private String summaryPriority = "";
    private String summarySchedule = "";
    private String summaryConnectionType = "";
    private String summaryIconTooltip = "";
    private String summaryType = "";
    private String summarySeverity = "";
    private String summarySeverityImageHTML = "";
    private String summarySeverityHTML = "";
    private String summaryMode = "";
    private String summaryIssued = "";
    private String summaryOriginallyIssued = "";
    private String summaryCVE = "";
    private String summaryTippingPoint = "";
    private String summaryBUGTRAQ = "";
    private String summaryMS = "";
    private String summaryMinimumAgentVersion = "";
    private String summaryRuleCategory = "";
    private String summaryRuleContext = "";
    private String summarySummary = "";
    /**
     * Starts as null. getSummaryAnyOverrideTooltip hands it back only when isSummaryAnyOverride is
     * true and otherwise returns an empty string, so callers never see the null unless an override
     * flag has been set.
     */
    private String summaryAnyOverrideTooltip = null;
    /**
     * These override flags are set only through their setters. The one exception is
     * populateSummaryFields, which clears summaryModeOverride when it switches the displayed mode
     * to forced.
     */
    private boolean summaryModeOverride = false;
    private boolean summaryLogOverride = false;
    private boolean summaryAlertOverride = false;
    private boolean summaryScheduleOverride = false;
    private boolean summaryMetadataOverride = false;
    private boolean summaryRuleContextOverride = false;
    
    /**
     * Holds the CVSS score as display text. populateSummaryFields sets it to the localized N/A
     * text and replaces it only when the stored score is zero or more, so the column default of
     * -1.0 shows as N/A.
     */
    private String summaryCvssScore = "";
    
    // Control (checkbox) fields.
    private String controlCheck = "";
    /**
     * isAssigned treats null and the exact string "0" as not assigned, and any other string,
     * including an empty one, as assigned.
     */
    private String controlChecked = "";
    
    /**
     * isAuthoritative treats TYPE_CUSTOM as the only non-authoritative type. Every other type has
     * its rule XML encrypted, is read-only in readParameters and has its metadata applied in
     * getFinalRuleXML.
     */
    public static final int TYPE_CUSTOM = 1;
    public static final int TYPE_SMART = 2;
    public static final int TYPE_VULNERABILITY = 3;
    public static final int TYPE_EXPLOIT = 4;
    public static final int TYPE_HIDDEN = 5;
    public static final int TYPE_POLICY = 6;
    public static final int TYPE_INFO = 7;
    public static final int TYPE_DEFAULT = TYPE_CUSTOM;
    
    /**
     * populateSummaryFields turns the priority into the resource key
     * "all.payloadFilter2s.priority." plus the number, so a value of 2 looks up
     * "all.payloadFilter2s.priority.2". Each valid priority therefore needs a matching resource
     * entry.
     */
    public static final int PRIORITY_0 = 0;
    public static final int PRIORITY_1 = 1;
    public static final int PRIORITY_2 = 2;
    public static final int PRIORITY_3 = 3;
    public static final int PRIORITY_4 = 4;
    public static final int PRIORITY_DEFAULT = PRIORITY_2;
    
    /**
     * RULETYPE only has deprecated accessors. Whether a rule is read as script or XML is decided
     * by RuleScriptReader.containsRuleScript on the rule text, not by this value.
     */
    public static final int RULETYPE_XML = 1;
    public static final int RULETYPE_SCRIPT = 2;
    public static final int RULETYPE_DEFAULT = RULETYPE_XML;
    
    /**
     * The severity number is also part of an image file name in populateSummaryFields, so severity
     * 3 gives i_control/severity_3.svg.
     */
    public static final int SEVERITY_LOW = 1;
    public static final int SEVERITY_MEDIUM = 2;
    public static final int SEVERITY_HIGH = 3;
    public static final int SEVERITY_CRITICAL = 4;
    public static final int SEVERITY_DEFAULT = SEVERITY_MEDIUM;
    
    /**
     * MODE_PASSIVE is reported as detect-only in the audit text. validate rejects a filter that
     * has both DisableLog set and this mode.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_PASSIVE = 1;
    public static final int MODE_DEFAULT = MODE_NORMAL;
    
    /**
     * Only shown in summaries and audit text when the MinimumAgentVersion column is blank. It is
     * never written back to the column.
     */
    public static final String MINIMUM_AGENT_VERSION_DEFAULT = "4.0.0.0";
    
    /**
     * Indicates that this filter requires at least one other dependent filter
     * to be assigned to the same host or security profile.
     */
    public static final String FLAG_REQDEPENDENTFORASSIGNMENT = "REQDEPENDENTFORASSIGNMENT";
    
    /**
     * Indicates that this filter does not produce recommendations.
     */
    public static final String FLAG_DISABLERECOMMENDATION = "DISABLERECOMMENDATION";
    
    /**
     * Like the two flags above, this is stored inside the Flags string through FlagUtilities
     * rather than in a column of its own.
     */
    public static final String FLAG_NOIPS = "NOIPS";
    
    /**
     * Column name constants. The private ones are only reached through the deprecated accessors or
     * through the rule XML and GDL methods, which add encoding on top.
     */
    public static final String TABLE_NAME = "payloadfilter2s";
    public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";
    public static final String TBUID = "TBUID";
    public static final String IDENTIFIER = "Identifier";
    public static final String VERSION = "Version";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String TYPE = "Type";
    public static final String PRIORITY = "Priority";
    public static final String CONNECTIONTYPEID = "ConnectionTypeID";
    public static final String SCHEDULEID = "ScheduleID";
    public static final String DISABLELOG = "DisableLog";
    public static final String LOGPACKETDROP = "LogPacketDrop";
    public static final String LOGPACKETMODIFY = "LogPacketModify";
    public static final String INCLUDEPACKETDATA = "IncludePacketData";
    public static final String RULETYPE = "RuleType";
    /**
     * RULEXML is the older rule column. getRawRuleXML reads it only when the CLOB column is null,
     * setRawRuleXML never writes it, and optimizeCache empties it.
     */
    private static final String RULEXML = "RuleXML";
    private static final String RULESCRIPT = "RuleScript";
    private static final String GDL = "GDL";
    public static final String SEVERITY = "Severity";
    public static final String ISSUED = "Issued";
    public static final String ORIGINALISSUE = "OriginalIssue";
    public static final String MODE = "Mode";
    public static final String CONFIDENTIAL = "Confidential";
    public static final String SOURCE = "Source";
    public static final String ASSIGNBYDEFAULT = "AssignByDefault";
    public static final String ALERTBYDEFAULT = "AlertByDefault";
    public static final String MINIMUMAGENTVERSION = "MinimumAgentVersion";
    public static final String USEREDITED = "UserEdited";
    public static final String LOGFIRSTPDUTIMEOUT = "LogFirstPduTimeout";
    public static final String REQUIRESCONFIGURATION = "RequiresConfiguration";
    /**
     * Holds a comma-separated list of TBUIDs. getRequiresTBUIDArray splits it after removing
     * spaces.
     */
    public static final String REQUIRESTBUIDS = "RequiresTBUIDs";
    /**
     * CVECACHE and CVECACHE2 hold the same data in a VARCHAR and a CLOB column. setCVECache writes
     * both, and getCVECache prefers the CLOB, falling back to the VARCHAR when the CLOB is null or
     * empty.
     */
    public static final String CVECACHE = "CVECache";
    public static final String CVECACHE2 = "CVECacheClob";
    public static final String ALERT = "Alert";
    public static final String DEPENDEDON = "DependedOn";
    private static final String SECURITYPROFILEID = "SecurityProfileID";
    private static final String HOSTID = "HostID";
    private static final String SCOPED = "Scoped";
    public static final String RECOMMENDATIONSMODE = "RecommendationsMode";
    public static final String CVSSSCORE = "CvssScore";
    public static final String FLAGS = "Flags";
    public static final String TAGS = "Tags";
    /**
     * This is the main storage for the rule XML. Its content is Base64 text, encrypted for
     * authoritative rules, except while xmlCacheOptimized is set, when it holds plain XML in
     * memory.
     */
    static final String RULEXMLCLOB = "RuleXMLCLOB";
    public static final String DEBUGMODE = "DebugMode";
    public static final String RULECONTEXTID = "RuleContextID";
    /**
     * The stored column name differs from the constant's name, so queries must use the constant
     * rather than a literal built from it.
     */
    public static final String TIPPINGPOINTCACHE = "SECUNIACache"; // TIPPING POINT CVE info
    public static final String BUGTRAQCACHE = "BUGTRAQCache";
    public static final String MSCACHE = "MSCache";
    
    /**
     * The only index declared for the table is a non-unique one on the Scoped column.
     */
    public static final String INDEX_SCOPED = "payloadfilter2s_scoped";

    /**
     * Shared by every instance. The static initializer fills it, getSchemaTableStatic rebuilds it
     * if it is still null, and reinitialize replaces it together with smallColumnNames.
     */
    private static SchemaTable schemaTable;
    /**
     * Lists every column name except RULEXML, RULESCRIPT and RULEXMLCLOB, in schema order and as a
     * read-only set. It suits queries that should leave out the large rule text.
     */
    private static Set<String> smallColumnNames;
    
    static
    {
        // Runs once when the class loads, so getSmallColumnNames never returns null after that.
        initSchemaTable();
    }
    
    @Override
    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }
    
    public static SchemaTable getSchemaTableStatic()
    {
        // Rebuilds lazily if the table is null, which also rebuilds smallColumnNames as a side
        // effect.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }
    
    public static Set<String> getSmallColumnNames()
    {
        return smallColumnNames;
    }
    
    /**
     * Although this is an instance method, it replaces the static schema and column set that every
     * PayloadFilter2 instance shares.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    
    private static void initSchemaTable() {
        // The defaults here are what a new row gets. Name is the unique key and the naming column.
        // Most VARCHAR columns are non-null with an empty default, while ScheduleID,
        // RuleContextID, Issued and OriginalIssue may be null. RecommendationsMode defaults to -1,
        // and CvssScore to -1.0 with precision 4 and scale 2, so a score such as 10.00 fits.
        // ConnectionTypeID is non-null and defaults to the inherited integer0.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
                new SchemaColumn(PAYLOADFILTER2ID),
                new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                new SchemaColumn(IDENTIFIER, Types.VARCHAR, "", false, 15).exportable(SchemaColumn.Exportable.LIMITED),
                new SchemaColumn(VERSION, Types.VARCHAR, "", false, 32).exportable(false),
                new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
                new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
                new SchemaColumn(TYPE, Types.INTEGER, TYPE_DEFAULT, false).exportable(SchemaColumn.LIMITED),
                new SchemaColumn(PRIORITY, Types.INTEGER, PRIORITY_DEFAULT, false),
                new SchemaColumn(CONNECTIONTYPEID, Types.INTEGER, integer0, false).foreignKey("connectiontypes",
                        "ConnectionTypeID", SchemaColumn.NO_ACTION),
                new SchemaColumn(SCHEDULEID, Types.INTEGER, null, true).foreignKey("schedules", "ScheduleID",
                        SchemaColumn.NO_ACTION),
                new SchemaColumn(DISABLELOG, Types.BOOLEAN, Boolean.FALSE, false),
                new SchemaColumn(LOGPACKETDROP, Types.BOOLEAN, Boolean.TRUE, false),
                new SchemaColumn(LOGPACKETMODIFY, Types.BOOLEAN, Boolean.TRUE, false),
                new SchemaColumn(INCLUDEPACKETDATA, Types.BOOLEAN, Boolean.FALSE, false),
                new SchemaColumn(RULETYPE, Types.INTEGER, RULETYPE_DEFAULT, false).exportable(SchemaColumn.LIMITED),
                new SchemaColumn(RULEXML, Types.LONGVARCHAR, "", false).auditEncryptedAsDigest().exportableNonAuthoritative(),
                new SchemaColumn(RULESCRIPT, Types.LONGVARCHAR, "", false).exportable(false),
                new SchemaColumn(GDL, Types.LONGVARCHAR, "", false).exportable(false),
                new SchemaColumn(SEVERITY, Types.INTEGER, SEVERITY_DEFAULT, false),
                new SchemaColumn(ISSUED, Types.TIMESTAMP, null, true).exportable(SchemaColumn.LIMITED),
                new SchemaColumn(MODE, Types.INTEGER, MODE_DEFAULT, false),
                new SchemaColumn(CONFIDENTIAL, Types.BOOLEAN, Boolean.FALSE, false).exportable(SchemaColumn.LIMITED),
                new SchemaColumn(SOURCE, Types.VARCHAR, "", false, 254).exportable(false),
                new SchemaColumn(ASSIGNBYDEFAULT, Types.BOOLEAN, Boolean.TRUE, false).exportable(false),
                new SchemaColumn(ALERTBYDEFAULT, Types.BOOLEAN, Boolean.FALSE, false).exportable(false),
                new SchemaColumn(MINIMUMAGENTVERSION, Types.VARCHAR, "", false, 32),
                new SchemaColumn(USEREDITED, Types.BOOLEAN, Boolean.FALSE, false),
                new SchemaColumn(LOGFIRSTPDUTIMEOUT, Types.INTEGER, 300, false),
                new SchemaColumn(REQUIRESCONFIGURATION, Types.BOOLEAN, Boolean.FALSE, false),
                new SchemaColumn(REQUIRESTBUIDS, Types.VARCHAR, "", false, 2000),
                new SchemaColumn(CVECACHE, Types.VARCHAR, "", false, -1, new SchemaColumn.TrimOption(true)).exportable(SchemaColumn.Exportable.LIMITED),
                new SchemaColumn(ALERT, Types.BOOLEAN, Boolean.FALSE, false),
                new SchemaColumn(DEPENDEDON, Types.BOOLEAN, Boolean.FALSE, false),
                new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).exportable(false),
                new SchemaColumn(HOSTID, Types.INTEGER, null, true).exportable(false),
                new SchemaColumn(SCOPED, Types.BOOLEAN, Boolean.FALSE, false).exportable(false),
                new SchemaColumn(RECOMMENDATIONSMODE, Types.INTEGER, -1, false),
                new SchemaColumn(CVSSSCORE, Types.DECIMAL, BigDecimal.valueOf(-1.0), false, 4, 2),
                new SchemaColumn(FLAGS, Types.VARCHAR, "", false, 2000).exportable(false),
                new SchemaColumn(TAGS, Types.VARCHAR, "", false, 2000).exportable(false),
                new SchemaColumn(RULEXMLCLOB, Types.CLOB, null, true).auditEncryptedAsDigest().exportableNonAuthoritative(),
                new SchemaColumn(DEBUGMODE, Types.BOOLEAN, Boolean.FALSE, false),
                new SchemaColumn(RULECONTEXTID, Types.INTEGER, null, true).foreignKey("rulecontexts", "RuleContextID",
                        SchemaColumn.NO_ACTION),
                new SchemaColumn(TIPPINGPOINTCACHE, Types.VARCHAR, "", false, -1, new SchemaColumn.TrimOption(false)).exportable(SchemaColumn.Exportable.LIMITED),
                new SchemaColumn(BUGTRAQCACHE, Types.VARCHAR, "", false, -1, new SchemaColumn.TrimOption(false)).exportable(SchemaColumn.Exportable.LIMITED),
                new SchemaColumn(MSCACHE, Types.VARCHAR, "", false, -1, new SchemaColumn.TrimOption(false)).exportable(SchemaColumn.Exportable.LIMITED),
                new SchemaColumn(ORIGINALISSUE, Types.TIMESTAMP, null, true).exportable(SchemaColumn.LIMITED),
                new SchemaColumn(CVECACHE2, Types.CLOB, "", false).exportable(SchemaColumn.Exportable.LIMITED)
        }, new SchemaIndex[] {
                new SchemaIndex(INDEX_SCOPED, false, new SchemaIndex.Column[] {
                        new SchemaIndex.Column(SCOPED, true)
                })
        });
        
        // All columns except the large rule content columns
        Set<String> smallColumnNameSet = new LinkedHashSet<String>();
        // A LinkedHashSet keeps the columns in schema order, so the resulting column list follows
        // the table definition.
        for (SchemaColumn<?> schemaColumn : schemaTable.getSchemaColumns())
        {
            smallColumnNameSet.add(schemaColumn.getName());
        }
        // Only these three rule columns are removed. GDL and the CVECacheClob CLOB column stay in
        // the set even though they can also be large.
        smallColumnNameSet.remove(PayloadFilter2.RULEXML);
        smallColumnNameSet.remove(PayloadFilter2.RULESCRIPT);
        smallColumnNameSet.remove(PayloadFilter2.RULEXMLCLOB);
        // Wrapped as unmodifiable because the same set object is handed to every caller of
        // getSmallColumnNames.
        smallColumnNames = Collections.unmodifiableSet(smallColumnNameSet);

    }
    
    public PayloadFilter2()
    {
        // friendlyNameResourceKey is inherited and names the resource that gives this object
        // type's display name.
        friendlyNameResourceKey = "all.databaseObjectNames.payloadFilter2";
    }
    
    @Override
    public Integer getObjectID()
    {
        // getObjectID and getID both return the PayloadFilter2ID primary key.
        return getPayloadFilter2ID();
    }
    
    // --------------------------- getters/setters ---------------------------
    
    public Integer getPayloadFilter2ID()
    {
        return getPropertyAsInteger(PAYLOADFILTER2ID);
    }
    
    public void setPayloadFilter2ID(Integer payloadFilter2ID)
    {
        setProperty(PAYLOADFILTER2ID, payloadFilter2ID);
    }
    
    public String getIdentifier()
    {
        return getPropertyAsString(IDENTIFIER);
    }
    
    public void setIdentifier(String identifier)
    {
        setProperty(IDENTIFIER, identifier);
    }
    
    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }
    
    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }
    
    public int getType()
    {
        return getPropertyAsInteger(TYPE);
    }
    
    public void setType(int type)
    {
        setProperty(TYPE, type);
    }
    
    public int getPriority()
    {
        return getPropertyAsInteger(PRIORITY);
    }
    
    public void setPriority(int priority)
    {
        setProperty(PRIORITY, priority);
    }
    
    public Integer getConnectionTypeID()
    {
        return getPropertyAsInteger(CONNECTIONTYPEID);
    }
    
    public void setConnectionTypeID(Integer connectionTypeID)
    {
        setProperty(CONNECTIONTYPEID, connectionTypeID);
    }
    
    public Integer getScheduleID()
    {
        return getPropertyAsInteger(SCHEDULEID);
    }
    
    /**
     * Only checks whether a schedule ID is set. It returns true even when that schedule cannot be
     * resolved, which is the case populateSummaryFields reports as unknown.
     */
    public boolean hasSchedule()
    {
        if (getScheduleID() == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public void setScheduleID(Integer scheduleID)
    {
        setProperty(SCHEDULEID, scheduleID);
    }
    
    public boolean getDisableLog()
    {
        return getPropertyAsBoolean(DISABLELOG);
    }
    
    public void setDisableLog(boolean disableLog)
    {
        setProperty(DISABLELOG, disableLog);
    }
    
    public boolean getLogPacketDrop()
    {
        return getPropertyAsBoolean(LOGPACKETDROP);
    }
    
    public void setLogPacketDrop(boolean logPacketDrop)
    {
        setProperty(LOGPACKETDROP, logPacketDrop);
    }
    
    public boolean getLogPacketModify()
    {
        return getPropertyAsBoolean(LOGPACKETMODIFY);
    }
    
    public void setLogPacketModify(boolean logPacketModify)
    {
        setProperty(LOGPACKETMODIFY, logPacketModify);
    }
    
    public boolean getIncludePacketData()
    {
        return getPropertyAsBoolean(INCLUDEPACKETDATA);
    }
    
    public void setIncludePacketData(boolean includePacketData)
    {
        setProperty(INCLUDEPACKETDATA, includePacketData);
    }
    
    public boolean getDebugMode()
    {
        return getPropertyAsBoolean(DEBUGMODE);
    }
    
    public void setDebugMode(boolean debugMode)
    {
        setProperty(DEBUGMODE, debugMode);
    }
    
    /**
     * RuleType and RuleScript are still columns but are deprecated in favour of RULEXMLCLOB, which
     * can carry either plain rule XML or rule script.
     */
    @Deprecated
    public int getRuleType()
    {
        return getPropertyAsInteger(RULETYPE);
    }
    
    @Deprecated
    public void setRuleType(int ruleType)
    {
        setProperty(RULETYPE, ruleType);
    }
    
    /**
     * Returns the plain text rule xml.  The stored value is Base64 encoded and,
     * for authoritative rules, encrypted; if it can't be decoded the raw value is returned.
     */
    public String getRuleXML(ITenantInfoProvider contextOrSession)
    {
        // While the cache is optimized the CLOB already holds the plain text, so it is returned
        // without decoding or decrypting.
        if (xmlCacheOptimized)
        {
            return getPropertyAsString(RULEXMLCLOB);
        }
        else
        {
            // getRawRuleXML has already decrypted authoritative rules, so only the Base64 step is
            // left here. For example, the stored text "YWJj" decodes to "abc".
            String raw = getRawRuleXML(contextOrSession);
            try
            {
                // If raw is null, raw.getBytes throws a NullPointerException, the catch below
                // handles it, and the method returns null.
                byte[] bytes = Base64.decodeBase64(raw.getBytes());
                return new String(bytes, "UTF-8");
            }
            catch (Exception ex)
            {
                // Any decoding failure falls back to the raw stored text, so callers get the
                // Base64 or still-encrypted string instead of an exception.
                return raw;
            }
        }    
    }
    
    @Deprecated
    public String getRuleScript()
    {
        return getPropertyAsString(RULESCRIPT);
    }
    
    @Deprecated
    public void setRuleScript(String ruleScript)
    {
        setProperty(RULESCRIPT, ruleScript);
    }

    @Deprecated
    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }
    
    @Deprecated
    public void setSecurityProfileID(Integer securityProfileID)
    {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    @Deprecated
    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }
    
    @Deprecated
    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }
    
    @Deprecated
    public void setScoped(boolean scoped)
    {
        setProperty(SCOPED, scoped);
    }
    
    @Deprecated
    public boolean getScoped()
    {
        return getPropertyAsBoolean(SCOPED);
    }
    
    /**
     * Returns the GDL decoded from Base64, or the raw value if it can't be decoded.
     */
    public String getGDL()
    {
        // Unlike the rule XML, GDL is only Base64 encoded and never encrypted, whatever the
        // filter's type.
        String raw = getPropertyAsString(GDL);
        try
        {
            byte[] bytes = Base64.decodeBase64(raw.getBytes());
            return new String(bytes, "UTF-8");
        }
        catch (Exception ex)
        {
            return raw;
        }
    }
    
    public boolean hasOptions()
    {
        // Checks the stored Base64 text rather than the decoded value. Any non-blank stored GDL
        // counts as options, while null, empty or whitespace-only text does not.
        String gdl = getPropertyAsString(PayloadFilter2.GDL);
        if ((gdl == null) || (gdl.trim().length() == 0))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns the Base64 encoded rule xml as stored, decrypted for authoritative rules.
     */
    public String getRawRuleXML(ITenantInfoProvider contextOrSession)
    {
        // While optimized, this rebuilds the Base64 form from the plain CLOB without encrypting
        // it, even for authoritative rules. This differs from the stored form, which is encrypted
        // for those rules.
        if (xmlCacheOptimized)
        {
            // getBytes uses the platform default charset here, while setRuleXML encodes with
            // StringUtilities.convertStringToUTF8.
            byte[] base64bytes = Base64.encodeBase64(getPropertyAsString(RULEXMLCLOB).getBytes());
            return new String(base64bytes, 0, base64bytes.length);
        }
        else
        {
            // The CLOB column is preferred. The older RULEXML column is used only when the CLOB is
            // null, not when it is an empty string.
            String raw = getPropertyAsString(RULEXMLCLOB);
            if (raw == null)
            {
                raw = getPropertyAsString(RULEXML);
            }
            
            // Only authoritative rules are stored encrypted, so custom rules are returned exactly
            // as stored.
            if (isAuthoritative())
            {
                try
                {
                    // If decryption throws, raw keeps the encrypted value and that value is
                    // returned.
                    raw = Crypt.decrypt(raw, ManagerGlobals.getPrivateKey(contextOrSession));
                }
                catch (Exception ex)
                {
                }
            }
            
            return raw;
        }    
    }
    
    /**
     * Takes plain XML, encodes it as UTF-8 and then Base64, and passes it on to setRawRuleXML. Set
     * the type first, because isAuthoritative decides whether the value is encrypted;
     * createDuplicate calls setType before this for that reason. Any exception is caught here, so
     * a failed encoding or encryption leaves the earlier value and the cache flag unchanged.
     */
    public void setRuleXML(String ruleXML, ITenantInfoProvider contextOrSession)
    {
        try
        {
            byte[] bytes = StringUtilities.convertStringToUTF8(ruleXML);
            byte[] base64bytes = Base64.encodeBase64(bytes);
            setRawRuleXML(new String(base64bytes, 0, base64bytes.length), contextOrSession);
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Expects text that is already Base64. Custom rules store it as is, and authoritative rules
     * store it encrypted with the key for contextOrSession. It writes only the CLOB column.
     */
    public void setRawRuleXML(String rawRuleXML, ITenantInfoProvider contextOrSession) throws Exception
    {
        if (!isAuthoritative())
        {
            setProperty(RULEXMLCLOB, rawRuleXML);
        }
        else
        {
            setProperty(RULEXMLCLOB, Crypt.encrypt(rawRuleXML, ManagerGlobals.getPrivateKey(contextOrSession)));
        }
        // setting the rule xml resets the optimization
        xmlCacheOptimized = false;
    }
    
    /**
     * The same Base64 step as setRuleXML but with no encryption. Exceptions are caught, so a
     * failure leaves the GDL unchanged.
     */
    public void setGDL(String gdl)
    {
        try {
            byte[] bytes = StringUtilities.convertStringToUTF8(gdl);
            byte[] base64bytes = Base64.encodeBase64(bytes);
            setProperty(GDL, new String(base64bytes, 0, base64bytes.length));
        } catch (Exception ex) {
        }
    }
    
    /**
     * Stores the GDL content as given, without Base64 encoding.
     */
    public void setRawGDL(String gdl)
    {
        // Use this when the value is already Base64 text, such as one copied from another record.
        // setGDL would encode it a second time.
        setProperty(GDL, gdl);
    }
    
    public Date getIssued()
    {
        return getPropertyAsDate(ISSUED);
    }
    
    public void setIssued(Date issued)
    {
        setProperty(ISSUED, issued);
    }
    
    public Date getOriginalIssue()
    {
        return getPropertyAsDate(ORIGINALISSUE);
    }
    
    public void setOriginalIssue(Date originalIssue)
    {
        setProperty(ORIGINALISSUE, originalIssue);
    }
    
    public int getSeverity()
    {
        return getPropertyAsInteger(SEVERITY);
    }
    
    public void setSeverity(int severity)
    {
        setProperty(SEVERITY, severity);
    }
    
    public int getMode()
    {
        return getPropertyAsInteger(MODE);
    }
    
    public void setMode(int mode)
    {
        setProperty(MODE, mode);
    }
    
    public boolean getConfidential()
    {
        return getPropertyAsBoolean(CONFIDENTIAL);
    }
    
    public void setConfidential(boolean confidential)
    {
        setProperty(CONFIDENTIAL, confidential);
    }
    
    public String getSource()
    {
        // Returns the branded form of the stored source, so getSource after setSource may not
        // return the same string that was passed in.
        return BrandingUtilities.brandSource(getPropertyAsString(SOURCE));
    }

    public void setSource(String source)
    {
        setProperty(SOURCE, source);
    }
    
    public boolean getAssignByDefault()
    {
        return getPropertyAsBoolean(ASSIGNBYDEFAULT);
    }
    
    public void setAssignByDefault(boolean assignByDefault)
    {
        setProperty(ASSIGNBYDEFAULT, assignByDefault);
    }
    
    public boolean getAlertByDefault()
    {
        return getPropertyAsBoolean(ALERTBYDEFAULT);
    }
    
    public void setAlertByDefault(boolean alertByDefault)
    {
        setProperty(ALERTBYDEFAULT, alertByDefault);
    }
    
    public String getMinimumAgentVersion()
    {
        return getPropertyAsString(MINIMUMAGENTVERSION);
    }
    
    public void setMinimumAgentVersion(String minimumAgentVersion)
    {
        setProperty(MINIMUMAGENTVERSION, minimumAgentVersion);
    }
    
    public boolean getUserEdited()
    {
        return getPropertyAsBoolean(USEREDITED);
    }
    
    public void setUserEdited(boolean userEdited)
    {
        setProperty(USEREDITED, userEdited);
    }
    
    public int getLogFirstPduTimeout()
    {
        return getPropertyAsInteger(LOGFIRSTPDUTIMEOUT);
    }
    
    public void setLogFirstPduTimeout(int logFirstPduTimeout)
    {
        setProperty(LOGFIRSTPDUTIMEOUT, logFirstPduTimeout);
    }
    
    public boolean getRequiresConfiguration()
    {
        return getPropertyAsBoolean(REQUIRESCONFIGURATION);
    }
    
    public void setRequiresConfiguration(boolean requiresConfiguration)
    {
        setProperty(REQUIRESCONFIGURATION, requiresConfiguration);
    }

    public BigDecimal getCvssScore()
    {
        return getPropertyAsBigDecimal(CVSSSCORE);
    }

    public void setCvssScore(BigDecimal cvssScore)
    {
        setProperty(CVSSSCORE, cvssScore);
    }

    public String getRequiresTBUIDs()
    {
        return getPropertyAsString(REQUIRESTBUIDS);
    }

    /**
     * Returns an empty array for blank input. Otherwise it removes every space and splits on
     * commas, so " A, B ,C" gives ["A","B","C"]. Java's split drops trailing empty parts, so "A,"
     * gives ["A"], but "A,,B" keeps an empty middle entry.
     */
    public String[] getRequiresTBUIDArray()
    {
        String tbuids = getRequiresTBUIDs();
        if (tbuids.trim().length() == 0)
        {
            return new String[0];
        }
        else
        {
            return tbuids.replaceAll(" ", "").split(",");
        }
    }

    public void setRequiresTBUIDs(String requiresTBUIDs)
    {
        setProperty(REQUIRESTBUIDS, requiresTBUIDs);
    }
    
    public String getCveCache()
    {
        return getCVECache();
    }

    /**
     * Reads the CLOB column first and falls back to the VARCHAR column, so rows written before the
     * CLOB existed still return their CVE list.
     */
    public String getCVECache()
    {
        String result = getPropertyAsString(CVECACHE2);
        if (result == null || result.isEmpty()) {
            // Fall back to the legacy column
            result = getPropertyAsString(CVECACHE);
        }
        return result;
    }

    public String getCVECache2()
    {
        return getPropertyAsString(CVECACHE2);
    }

    /**
     * Writes both columns, so readers of either column see the same list.
     */
    public void setCVECache(String cveCache)
    {
        setProperty(CVECACHE2, cveCache);
        setProperty(CVECACHE, cveCache);
    }

    /**
     * getTippingPointCache and getTIPPINGPOINTCache read the same column. The same holds for the
     * BUGTRAQ and MS getter pairs below.
     */
    public String getTippingPointCache()
    {
        return getPropertyAsString(TIPPINGPOINTCACHE);
    }
    
    public String getTIPPINGPOINTCache()
    {
        return getPropertyAsString(TIPPINGPOINTCACHE);
    }
    
    public void setTIPPINGPOINTCache(String tippingPointCache)
    {
        setProperty(TIPPINGPOINTCACHE, tippingPointCache);
    }
    
    public String getBugtraqCache()
    {
        return getPropertyAsString(BUGTRAQCACHE);
    }
    
    public String getBUGTRAQCache()
    {
        return getPropertyAsString(BUGTRAQCACHE);
    }
    
    public void setBUGTRAQCache(String bugtraqCache)
    {
        setProperty(BUGTRAQCACHE, bugtraqCache);
    }
    
    public String getMsCache()
    {
        return getPropertyAsString(MSCACHE);
    }
    
    public String getMSCache()
    {
        return getPropertyAsString(MSCACHE);
    }
    
    public void setMSCache(String msCache)
    {
        setProperty(MSCACHE, msCache);
    }

    public boolean getAlert()
    {
        return getPropertyAsBoolean(ALERT);
    }

    public void setAlert(boolean alert)
    {
        setProperty(ALERT, alert);
    }

    public boolean getDependedOn()
    {
        return getPropertyAsBoolean(DEPENDEDON);
    }

    public void setDependedOn(boolean dependedOn)
    {
        setProperty(DEPENDEDON, dependedOn);
    }

    public String getFlags()
    {
        return getPropertyAsString(FLAGS);
    }
    
    public void setFlags(String flags)
    {
        setProperty(FLAGS, flags);
    }

    @Override
    public String getTags()
    {
        return getPropertyAsString(TAGS);
    }

    @Override
    public void setTags(String tags)
    {
        // The tag is sanitized by TagUtilities before it is stored, so getTags may not return
        // exactly what was passed in.
        setProperty(TAGS, TagUtilities.sanitizeTag(tags));
    }

    @Override
    public String getTagField()
    {
        return TAGS;
    }

    public Integer getRuleContextID()
    {
        return getPropertyAsInteger(RULECONTEXTID);
    }

    public void setRuleContextID(Integer ruleContextID)
    {
        setProperty(RULECONTEXTID, ruleContextID);
    }
    
    public void setFlagRequiresDependentFilterForAssignment(boolean flagRequiresDependentFilterForAssignment)
    {
        // FlagUtilities.setFlag returns a new flags string with just this flag set or cleared, and
        // the result replaces the whole Flags column.
        setFlags(FlagUtilities.setFlag(getFlags(), FLAG_REQDEPENDENTFORASSIGNMENT, flagRequiresDependentFilterForAssignment));
    }

    public boolean getFlagRequiresDependentFilterForAssignment()
    {
        return FlagUtilities.getFlag(getFlags(), FLAG_REQDEPENDENTFORASSIGNMENT);
    }

    public void setFlagDisableRecommendation(boolean flagRecommendation)
    {
        setFlags(FlagUtilities.setFlag(getFlags(), FLAG_DISABLERECOMMENDATION, flagRecommendation));
    }

    public boolean getFlagDisableRecommendation()
    {
        return FlagUtilities.getFlag(getFlags(), FLAG_DISABLERECOMMENDATION);
    }
    
    public void setFlagNoIPS(boolean flag)
    {
        setFlags(FlagUtilities.setFlag(getFlags(), FLAG_NOIPS, flag));
    }
    
    public boolean getFlagNoIPS()
    {
        return FlagUtilities.getFlag(getFlags(), FLAG_NOIPS);
    }

    public String getIcon()
    {
        // Same choice as getIconAssetPath for this record's own state, returned as the path
        // string.
        return getIcon(
                getRequiresConfiguration(), 
                hasOptions(), 
                hasSchedule(),
                getUserEdited());
    }

    public String getReportIcon()
    {
        // Uses the same icon choice as getIcon, but maps the asset path to the path that reports
        // use.
        return ReportUtilities.mapReportIconAssetPathToPath(getIconAssetPath(
            getRequiresConfiguration(), 
            hasOptions(), 
            hasSchedule(),
            getUserEdited()));
    }
    
    public static String getIcon(
        boolean requiresConfiguration, 
        boolean hasOptions, 
        boolean hasSchedule,
        boolean userEdited)
    {
        return getIconAssetPath( 
            requiresConfiguration, 
            hasOptions, 
            hasSchedule,
            userEdited).getEffectivePath();
    }
    
    public static AssetPath getIconAssetPath(
        boolean requiresConfiguration, 
        boolean hasOptions, 
        boolean hasSchedule,
        boolean userEdited) 
    {
        // A user-edited filter never shows the configuration warning, even if
        // RequiresConfiguration is still set. populateSummaryFields applies the same rule to its
        // tooltip.
        if(userEdited) {
            requiresConfiguration = false;
        }
        
        // Checked in order: warning, options with schedule, schedule only, options only, then the
        // plain icon. For example, requiresConfiguration true, userEdited true and hasSchedule
        // true gives the schedule icon.
        if (requiresConfiguration)
        {
            return PlatformAssetPaths.ICON_WARNING;
        }
        else if (hasOptions && hasSchedule)
        {
            return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/dpi_rules_options_schedule.svg");
        }
        else if (hasSchedule)
        {
            return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/dpi_rules_schedule.svg");
        }
        else if (hasOptions)
        {
            return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/dpi_rules_option.svg");
        }
        else
        {
            return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/dpi.svg");
        }
    }

    @Override
    public String toString()
    {
        // Uses the full name, so the identifier prefix appears whenever one is set.
        return getFullName();
    }

    /**
     * Set by optimizeCache(): the rule xml clob then holds the interned plain text
     * rule xml and the rule xml column is emptied.  While set, getRuleXML(ITenantInfoProvider)
     * returns the clob as is and getRawRuleXML(ITenantInfoProvider) returns it Base64 encoded.
     * Setting the rule xml clears this again.
     */
    private boolean xmlCacheOptimized = false;
    /**
     * Replaces the stored CLOB with the decrypted, decoded plain XML in memory and sets the flag.
     * Identical rule texts across many instances then share one interned String. Because the flag
     * is set last, getRuleXML still decodes normally on the line below. Calling this again is
     * harmless, since getRuleXML then returns the CLOB as is.
     */
    public void optimizeCache(IDBSession session)
    {
        // Decrypt the xml with the session's tenant
        String xml = getRuleXML(()->(TenantInfo)session.getTenantInfo());
        // After this line the CLOB holds plain text that must not be written to the database as
        // is. save re-encodes it first.
        setProperty(RULEXMLCLOB, xml.intern());
        // RULEXML is emptied, so only the CLOB holds rule text while optimized.
        setProperty(RULEXML, "");
        
        xmlCacheOptimized = true;
    }
  
    @Override
    public int save(ITNSession session) throws SQLException
    {
        // The flag is copied into a local because setRuleXML below clears xmlCacheOptimized.
        // Without the copy, the finally block could not tell that the cache has to be restored.
        boolean optimized = xmlCacheOptimized;
        if (optimized)
        {
            // Turns the in-memory plain text back into the stored form, Base64 and encrypted for
            // authoritative rules, using the saving session's tenant. The database therefore never
            // receives the optimized plain value.
            setRuleXML(getPropertyAsString(RULEXMLCLOB),()->(TenantInfo)session.getTenantInfo());
        }
        
        int returnValue = 0;
        try
        {
            // The finally block restores the optimized form even when the save throws, so the
            // object stays usable from memory.
            returnValue = super.save(session);
        }
        finally
        {
            // optimizeCache re-reads and decrypts the value that was just encoded, so the session
            // must still resolve the same tenant key.
            if (optimized)
            {
                // restore the optimized cache
                optimizeCache(session);
            }
        }
        
        return returnValue;
    }

    /**
     * Checks run in a fixed order and the first failure is thrown, so a filter with a blank name
     * and bad rules reports only the name error. validateProperties calls this with a null
     * provider.
     */
    public void validate(ITenantInfoProvider contextOrSession) throws ValidationException
    {
        if ((getName() == null) || (getName().trim().length() == 0))
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilterNameCanNotBeBlank"));
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(254));
        }

        // Don't let anyone save a description longer than what the database allows
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(ValidationUtilities.MAX_DESCRIPTION_LENGTH));
        }
        if (!NetworkValidationUtilities.isValidPayloadFilter2Type(getType()))
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterType"));
        }
        if (!NetworkValidationUtilities.isValidPayloadFilter2Priority(getPriority()))
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterPriority"));
        }
        if (!NetworkValidationUtilities.isValidPayloadFilter2Severity(getSeverity()))
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterSeverity"));
        }
        if (getConnectionTypeID() == null)
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidConnectionTypeNull"));
        }
        if ((getDisableLog()) && (getMode() == MODE_PASSIVE))
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterDisabledAndPassive"));
        }

        // Checks the size of the stored form, which is Base64 and possibly encrypted text, not the
        // plain XML. The limit therefore applies to the encoded length, which is longer than the
        // plain text.
        String ruleXMLAsStoredInDB = getPropertyAsString(RULEXMLCLOB);
        if (!ValidationUtilities.isValidRuleXMLSize(ruleXMLAsStoredInDB))
        {
            // When the size check fails, a non-empty value is reported as too long. A null or
            // empty value is reported as blank rules.
            if ((ruleXMLAsStoredInDB != null) && (ruleXMLAsStoredInDB.length() != 0))
            {
                throw new ValidationException(PlatformResources.ERROR_RULE_TOO_LONG.setFormatObjects(ValidationUtilities.MAX_RULE_XML_LENGTH));
            }
            else
            {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterRulesBlank"));
            }
        }

        // Decoded again here so that a stored value that decodes to nothing is still caught as
        // blank.
        String clearRuleXML = getRuleXML(contextOrSession);
        if ((clearRuleXML == null) || (clearRuleXML.length() == 0))
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterRulesBlank"));
        }

        // Custom rules may not contain rule script; plain xml rules must parse and contain an element
        if (getType() == TYPE_CUSTOM)
        {
            // Custom rules must be plain XML. Any rule script found in them is rejected before
            // parsing.
            if (RuleScriptReader.containsRuleScript(clearRuleXML))
            {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterRulesContainsRuleScript"));
            }
            try
            {
                // Wrapping the text in <filter> lets several top-level rule elements and comments
                // parse as one document. validateRuleXML then looks at the children of that
                // wrapper.
                Document doc = StringUtilities.parseXmlFile("<filter>" + clearRuleXML + "</filter>", false);
                validateRuleXML(doc);
            }
            catch (ValidationException ex)
            {
                // Rethrown as is, so the specific message from validateRuleXML is not replaced by
                // the generic invalid-rules message below.
                throw ex;
            }
            catch (Exception ex)
            {
                // Parse failures and any other exception become the generic invalid-rules error.
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterRulesInvalid"));
            }
        }
        else if (!RuleScriptReader.containsRuleScript(clearRuleXML))
        {
            try
            {
                Document doc = StringUtilities.parseXmlFile("<filter>" + clearRuleXML + "</filter>", false);
                validateRuleXML(doc);
            }
            catch (ValidationException ex)
            {
                throw ex;
            }
            catch (Exception ex)
            {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterRulesInvalid"));
            }
        }

        // A blank minimum agent version is allowed; only a non-blank value has to match the agent
        // version format.
        if (getMinimumAgentVersion().length() > 0)
        {
            if (!ValidationUtilities.isValidAgentVersion(getMinimumAgentVersion()))
            {
                throw new ValidationException(PlatformResources.ERROR_INVALID_MINIMUM_AGENT_VERSION);
            }
        }
    }

    /**
     * The document's first child is the <filter> wrapper added by the caller. Plain text such as "
     * " gives one text node and fails the element check, a comment alone fails it the same way,
     * and an empty wrapper fails the first check.
     */
    private static void validateRuleXML(Document doc) throws ValidationException
    {
        // Validate that there is at least one rule, and that there is at least one XML element
        NodeList nodes = doc.getFirstChild().getChildNodes();
        if (nodes.getLength() == 0)
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterRulesEmpty"));
        }
        
        // Now make sure one of those nodes is an XML element.
        boolean containsElement = false;
        int nodeListLength = nodes.getLength();
        // The loop runs to the end without breaking, but the result only depends on whether any
        // child is an element.
        for (int i = 0; i < nodeListLength; i++)
        {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {				    				
                containsElement = true;
            }
        }
        
        if (!containsElement)
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterRulesNoElements"));
        }
    }

    /**
     * @return Returns whether validate passes without a ValidationException.
     */
    public boolean isValid(ITenantInfoProvider contextOrSession)
    {
        // Only ValidationException becomes false. Any other runtime exception from validate still
        // reaches the caller.
        try
        {
            validate(contextOrSession);
            return true;
        }
        catch (ValidationException ex)
        {
            return false;
        }
    }
    
    /**
     * Also applies the payload filter specific validation.
     */
    @Override
    public void validateProperties() throws Exception
    {
        // The base class checks run first. validate then gets a null provider, so any tenant key
        // lookup for authoritative rule XML uses null.
        super.validateProperties();
        validate(null);
    }

    // ----------------------- summary information -----------------------

    public void populateSummaryFields(
        List<Schedule> schedules, // or null
        List<ConnectionType> connectionTypes, // or null
        Map<Integer, ConnectionType> connectionTypeMap, // or null
        List<CheckedOutObject> checkedOutObjects, // or null
        Date detectOnlyAfterDate, // or null
        List<RuleContext> ruleContexts, // or null
        HostRecommendationContainer hostRecommendationContainer,
        TNSession session)
    {
        // Computes the display strings that the summary getters return, from this record and the
        // lookup lists passed in. When a list is null, the matching field shows none or unknown
        // instead of a name. Each call resets most fields from scratch.
        Locale locale = session.getLocale();
        ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);
        String nA = PlatformResources.NA.getString(locale);
        ConnectionType connectionType = null;
        String none = PlatformResources.NONE.getString(locale);
        String unknown = PlatformResources.UNKNOWN.getString(locale);

        // Newlines become spaces so the description fits on one line in list views.
        summaryDescription = getDescription().replaceAll("\n", " ");
        summaryPriority = rm.getString("all.payloadFilter2s.priority." + getPriority());
        summaryType = rm.getString("all.payloadFilter2s.type." + getType());
        summarySeverity = rm.getString("all.payloadFilter2s.severity." + getSeverity());
        // The severity text is HTML-encoded once and used both in the image title attribute and as
        // the visible text after the image.
        String summaryHTMLEncoded = EncodingUtilities.encodeHTML(summarySeverity);
        summarySeverityImageHTML = "<img src=\"i_control/severity_" + getSeverity() + ".svg\" align=\"absmiddle\" width=\"19\" height=\"16\" "
            + "title=\"" + summaryHTMLEncoded + "\">";
        summarySeverityHTML = summarySeverityImageHTML + " " + summaryHTMLEncoded;
        summaryMode = rm.getString("all.payloadFilter2s.mode." + getMode());
	    // Reset on every call, so a filter whose score was cleared no longer shows the old number.
	    summaryCvssScore = nA;
        
        // A stored score of 7.5 shows as "7.5". The default of -1.0 fails this test and stays N/A.
        if (getCvssScore().doubleValue() >= 0)
        {
        	summaryCvssScore = String.valueOf(getCvssScore().doubleValue());
        }
        
        // A filter that nothing depends on and that was issued after the detect-only date
        // is shown in the forced mode
        if (!getDependedOn() && (detectOnlyAfterDate != null)) {
          // Both times are cut to whole seconds before comparing. For example, an issued time of
          // 12:00:00.900 and a cutoff of 12:00:00.100 count as equal, so the mode is not forced.
          // Only a later second switches the display to forced.
          if (getIssued() != null && getIssued().getTime() / 1000 > detectOnlyAfterDate.getTime() / 1000)
            {
                // The forced mode replaces the stored mode text, and the mode override flag is
                // cleared so it does not show as an override.
                summaryMode = rm.getString("all.payloadFilter2s.mode.forced");
            summaryModeOverride = false;
        }
        }
        // Missing dates show the localized N/A text; otherwise the date is formatted for the
        // session's locale and time zone.
        if (getIssued() == null)
        {
            summaryIssued = nA;
        }
        else
        {
            summaryIssued = DateUtilities.getDate(session, getIssued());
        }
        
        if (getOriginalIssue() == null)
        {
            summaryOriginallyIssued = nA;
        }
        else
        {
            summaryOriginallyIssued = DateUtilities.getDate(session, getOriginalIssue());
        }
        
        // Populate TBUI caches
        summaryCVE = nA;
        summaryTippingPoint = nA;
        summaryBUGTRAQ = nA;
        summaryMS = nA;
        if (getCveCache().length() > 0)
        {
            summaryCVE = getCveCache();
        }

        if (getTippingPointCache().length() > 0)
        {
            summaryTippingPoint = getTippingPointCache();
        }
        if (getBugtraqCache().length() > 0)
        {
            summaryBUGTRAQ = getBugtraqCache();
        }
        if (getMsCache().length() > 0)
        {
            summaryMS = getMsCache();
        }

        // Now try to populate the schedule info
        summarySchedule = none;
        if ((schedules != null) && (getScheduleID() != null))
        {
            summarySchedule = unknown;
            for (int i = 0; i < schedules.size(); i++)
            {
                Schedule schedule = schedules.get(i);
                if (getScheduleID().equals(schedule.getScheduleID()))
                {
                    // The schedule's own summary has to be filled before getSummarySchedule is
                    // read for the text in brackets.
                    schedule.populateSummaryFields(session);
                    summarySchedule = schedule.getName() + " (" + schedule.getSummarySchedule() + ")";
                    break;
                }
            }
        }

        // Now flag any schedule or configuration icons
        boolean hasOptions = hasOptions();
        boolean hasSchedule = hasSchedule();
        boolean requiresConfiguration = getRequiresConfiguration();
        if (getUserEdited())
        {
            requiresConfiguration = false;
        }

        if (requiresConfiguration)
        {
            summaryIconTooltip = rm.getString("all.filterRequiresConfiguration");
        }
        else
        {
            if (hasOptions && hasSchedule)
            {
                summaryIconTooltip = rm.getString("all.filterHasOptionsAndSchedule");
            }
            else if (hasSchedule)
            {
                summaryIconTooltip = rm.getString("all.filterHasSchedule");
            }
            else if (hasOptions)
            {
                summaryIconTooltip = rm.getString("all.filterHasOptions");
            }
        }

        // Try to populate the application type information
        summaryConnectionType = unknown;
        
        // The map is used whenever one is given. If it has no entry for this ID the result stays
        // unknown, and the list is not searched as a fallback.
        if (connectionTypeMap != null)
        {
            connectionType = connectionTypeMap.get(getConnectionTypeID());
            // connectionType stays null when nothing matches, which later makes
            // populateSummaryFieldsForComplexRecommendations return without setting a
            // recommendation icon.
            if (connectionType != null)
                summaryConnectionType = connectionType.getName();            
        }
        else if (connectionTypes != null)
        {
            // Linear search when no map is given
            for (ConnectionType ct : connectionTypes)
            {
                if (ct.getConnectionTypeID().equals(getConnectionTypeID()))
                {
                    connectionType = ct;
                    summaryConnectionType = ct.getName();
                    break;
                }
            }
        }
        // Blank versions are shown as the default, matching getSummaryMinimumAgentVersion.
        summaryMinimumAgentVersion = getMinimumAgentVersion();
        if (summaryMinimumAgentVersion.length() == 0)
        {
            summaryMinimumAgentVersion = MINIMUM_AGENT_VERSION_DEFAULT;
        }

        // Attempt to populate the rule context name
        summaryRuleContext = none;
        if (getRuleContextID() != null)
        {
            summaryRuleContext = unknown;
            if (ruleContexts != null)
            {
                for (RuleContext ruleContext : ruleContexts)
                {
                    if (getRuleContextID().equals(ruleContext.getRuleContextID()))
                    {
                        summaryRuleContext = ruleContext.getName();
                        break;
                    }
                }
            }
        }

        // The rule category is defined in the tags field in the format |group:category|
        String tag = getTags();
        String ruleCategory = "";

        // If the filter had no tag, look up the associated application type
        if (tag.isEmpty())
        {
            if (connectionTypes != null)
            {
                for (ConnectionType ct : connectionTypes)
                {
                    if (ct.getConnectionTypeID().equals(getConnectionTypeID()))
                    {
                        tag = ct.getTags();
                        ruleCategory = getRuleCategoryFromTag(tag);                        
                        break;
                    }
                }
            }
        }
        else
        {
            ruleCategory = getRuleCategoryFromTag(tag);
        }
        
        // If we didn't get a category, set the display message to N/A, else look up the
        // category in the resource file.
        if (!ruleCategory.isEmpty())
        {
            // Categories with no resource entry, and tags with no category, both show the packet
            // filter N/A text.
            try
            {
                summaryRuleCategory = rm.getString("all.payloadFilter2s.category." + ruleCategory);
            }
            catch (MissingResourceException ex)
            {
            	summaryRuleCategory = rm.getString("all.packetFilters.nA");
            }
        }
        else 
        {
            summaryRuleCategory = rm.getString("all.packetFilters.nA");
        }        

        // These helpers come from the base classes. The complex recommendation step needs the
        // connectionType resolved above, and its result feeds the recommendation icon rather than
        // the summary text.
        populateSummaryFiledsForVersionControl( locale, checkedOutObjects);

        populateSummaryFieldsForRecommendable(locale);
        
        populateSummaryFieldsForComplexRecommendations(connectionType, hostRecommendationContainer, session);
        // Try to populate the summary
        StringBuilder summary = new StringBuilder(256);
        // The summary text starts from one resource pattern filled with the connection type, type,
        // priority, severity and mode texts computed above. The optional parts are then appended
        // in order.
        summary.append(rm.format("all.payloadFilter2s.summary.format", new Object[] {summaryConnectionType, summaryType, PlatformResources.RULE.getString(locale),
            rm.getString("all.payloadFilters.priority"), summaryPriority, summarySeverity, rm.getString("payloadFilter2s.column.severity"), summaryMode,
            rm.getString("all.mode")}));

        // When logging is disabled only that fact is shown, and the individual logging options are
        // left out even if they are still set.
        if (getDisableLog())
        {
            summary.append(rm.format("all.payloadFilter2s.summary.disableLog.format", new Object[] {rm.getString("all.payloadFilters.disableLog")}));
        }
        else
        {
            if (getLogPacketDrop())
            {
                summary.append(rm.format("all.payloadFilter2s.summary.summaryLog.format", new Object[] {rm.getString("all.payloadFilters.logPacketDrop")}));
            }

            if (getLogPacketModify())
            {
                summary.append(rm.format("all.payloadFilter2s.summary.summaryLog.format", new Object[] {rm.getString("all.payloadFilters.logPacketModify")}));
            }

            if (getIncludePacketData())
            {
                summary.append(rm.format("all.payloadFilter2s.summary.summaryLog.format", new Object[] {rm.getString("all.payloadFilters.includePacketData")}));
            }

            if (getDebugMode())
            {
                summary.append(rm.format("all.payloadFilter2s.summary.summaryLog.format", new Object[] {rm.getString("all.payloadFilters.debugMode")}));
            }
        }  

        if (getAlert())
        {
            summary.append(rm.format("all.payloadFilter2s.summary.alert.format", new Object[] {rm.getString("all.payloadFilters.alert")}));
        }

        // A schedule or rule context is mentioned in the summary only when it was resolved to a
        // name, not when it is none or unknown.
        if (!summarySchedule.equals(none) && !summarySchedule.equals(unknown))
        {
            summary.append(rm.format("all.payloadFilter2s.summary.schedule.format", new Object[] {rm.getString("all.payloadFilters.conditions"), summarySchedule}));
        }
        if (!summaryRuleContext.equals(none) && !summaryRuleContext.equals(unknown))
        {
            summary.append(rm.format("all.payloadFilter2s.summary.ruleContext.format", new Object[] {rm.getString("all.payloadFilters.ruleContext"), summaryRuleContext}));
        }
        // The ignore-recommendations setting is always appended last, whatever its value.
        summary.append(rm.format("all.payloadFilter2s.summary.ignoreRecommendations.format", new Object[] {rm.getString("all.payloadFilters.ignoreRecommendations"), getIgnoreRecommendationsString(locale)}));
        summarySummary = summary.toString();
    }

    public void populateSummaryFieldsForComplexRecommendations(
        ConnectionType connectionType,
        HostRecommendationContainer hostRecommendationContainer,
        TNSession session)
    {
        // Nothing is set when recommendations are off for this filter or its connection type, or
        // when no connection type was resolved.
        if(isRecommendationsOff() || connectionType == null || connectionType.isRecommendationsOff())
        {
            return; 
        }

        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE);

        // Needs a container with host recommendations and a saved filter with a positive ID.
        // Otherwise the recommendation icon and tooltip are left as they are.
        if (hostRecommendationContainer != null && 
            hostRecommendationContainer.getHostRecommendations() != null &&
            getPayloadFilter2ID().intValue() > 0)
        {
	    
            // Custom rules get no recommendation status
            if (getType() == TYPE_CUSTOM)
            {
                // Custom rules return before any lookup, so they never get a recommendation icon.
                return;
            }

            // Get recommended to be assigned and unassigned hosts
            Set<Integer> hostsRecommendedToBeAssigned = new HashSet<Integer>();
            String recommendedToBeAssignedCausalInfo = "";
            Set<Integer> hostsRecommendedToBeAssignedByAppType = new HashSet<Integer>();
            String recommendedToBeAssignedByAppTypeCausalInfo = "";
            Set<Integer> hostsRecommendedToBeUnassigned = new HashSet<Integer>();

            Map<Integer, String> ruleIDToCausalInfo = null;
            try
            {
                // Maps detection rule IDs to cause text for the current VSU version. If the lookup
                // fails, an empty map is used and the tooltips fall back to their no-cause
                // wording.
                ruleIDToCausalInfo = DetectionEngineFactory.getRuleIDToCausalInfo(
                    VSUVersion.getCurrentVSUVersion(session), session);
            }
            catch(Exception e)
            {
                log.warn("Error getting causal info", e);
                ruleIDToCausalInfo = new HashMap<Integer, String>();
            }

            Collection<? extends IRecommendation> hostRecommendationsPayloadFilter =
                hostRecommendationContainer.getHostRecommendations(NetworkPluginConstants.PAYLOADFILTER, getPayloadFilter2ID());

            // The filter-level recommendations are walked twice: first to collect hosts to assign,
            // then to collect hosts to unassign.
            if (hostRecommendationsPayloadFilter != null)
            {
                // Get "Assign at PayloadFilter" hostIDs
                for (IRecommendation recommendation : hostRecommendationsPayloadFilter)
                {
                    if (recommendation.isAssign() == true)
                    {
                        // A single Recommendation adds one host, while a RecommendationSummary
                        // adds all of its host IDs through addHostIDs with the session.
                        if (recommendation instanceof Recommendation)
                        {
                            hostsRecommendedToBeAssigned.add(((Recommendation)recommendation).getHostID());
                        }
                        else if (recommendation instanceof RecommendationSummary)
                        {
                            RecommendationSummary recommendationSummary = (RecommendationSummary)recommendation;
                            recommendationSummary.addHostIDs(recommendationSummary.getHostIDs(), hostsRecommendedToBeAssigned, session);
                        }
                        
                        // An auto-applied Recommendation always replaces the cause text, so the
                        // last one seen wins. Others only fill an empty cause. For example, R1 not
                        // auto with cause A, R2 auto with cause B, R3 auto with cause C gives C. A
                        // missing map entry yields null, which the next check treats as empty.
                        if (recommendation instanceof Recommendation)
                        {
                            // If we do not have causal info, or it is from an automatically applied rule, then which rule found it will take precedence
                            if (recommendedToBeAssignedCausalInfo == null 
                                || recommendedToBeAssignedCausalInfo.length() == 0
                                || ((Recommendation)recommendation).isAutoApplied())
                            {
                                recommendedToBeAssignedCausalInfo = ruleIDToCausalInfo.get(recommendation.getDetectionRuleID());
                            }
                        }
                        else
                        {
                            // For recommendation summaries, if we do not have causal info, then the first one found will take precedence
                            if (recommendedToBeAssignedCausalInfo == null || recommendedToBeAssignedCausalInfo.length() == 0)
                            {
                                recommendedToBeAssignedCausalInfo = ruleIDToCausalInfo.get(recommendation.getDetectionRuleID());
                            }
                        }
                    }
                }
            
                
                // Get "Unassign at PayloadFilter" hostIDs
                for(IRecommendation recommendation : hostRecommendationsPayloadFilter)
                {
                    if (recommendation.isAssign() == false)
                    {
                        if (recommendation instanceof Recommendation)
                        {
                            hostsRecommendedToBeUnassigned.add(((Recommendation)recommendation).getHostID());
                        }
                        else if (recommendation instanceof RecommendationSummary)
                        {
                            RecommendationSummary recommendationSummary = (RecommendationSummary)recommendation;
                            recommendationSummary.addHostIDs(recommendationSummary.getHostIDs(), hostsRecommendedToBeUnassigned, session);            
                        }
                    }
                }
            }
            
            // Get "Assign at Application Type" hostIDs
            Collection<? extends IRecommendation> hostRecommendationsConnectionTypeAssign = 
                hostRecommendationContainer.getHostRecommendations(NetworkPluginConstants.APPLICATIONTYPE, getConnectionTypeID());

            if (hostRecommendationsConnectionTypeAssign != null)
            {
                // Unlike the filter-level pass, this loop does not look at isAssign, so every
                // recommendation returned for the connection type adds its hosts to the
                // application-type set.
                for(IRecommendation recommendation : hostRecommendationsConnectionTypeAssign)
                {
                    if (recommendation instanceof Recommendation)
                    {
                        hostsRecommendedToBeAssignedByAppType.add(((Recommendation)recommendation).getHostID());
                    }
                    else if (recommendation instanceof RecommendationSummary)
                    {
                        RecommendationSummary recommendationSummary = (RecommendationSummary)recommendation;
                        recommendationSummary.addHostIDs(recommendationSummary.getHostIDs(), hostsRecommendedToBeAssignedByAppType, session);            
                    }
                    
                    if (recommendation instanceof Recommendation)
                    {
                        // If we do not have causal info, or it is from an automatically applied rule, then which rule found it will take precedence
                        if (recommendedToBeAssignedByAppTypeCausalInfo == null 
                            || recommendedToBeAssignedByAppTypeCausalInfo.length() == 0
                            || ((Recommendation)recommendation).isAutoApplied())
                        {
                            recommendedToBeAssignedByAppTypeCausalInfo = ruleIDToCausalInfo.get(recommendation.getDetectionRuleID());
                        }
                    }
                    else
                    {
                        // For recommendation summaries, if we do not have causal info, then the first one found will take precedence
                        if (recommendedToBeAssignedByAppTypeCausalInfo == null || recommendedToBeAssignedByAppTypeCausalInfo.length() == 0)
                        {
                            recommendedToBeAssignedByAppTypeCausalInfo = ruleIDToCausalInfo.get(recommendation.getDetectionRuleID());
                        }
                    }
                    
                }
            }

            // A host that the filter itself recommends unassigning is removed from the
            // application-type set. For example, application-type hosts {1,2,3} with {2} to
            // unassign leaves {1,3}.
            hostsRecommendedToBeAssignedByAppType.removeAll(hostsRecommendedToBeUnassigned);
            
            /* Logic for determining the recommendation status icon
             * 
             * 1. hosts may or may not be under a security profile
             * 2. Order of business logic
             *    a. If there is any host recommended to be assigned, show assign icon
             *       Including: assigned at Application Type, assigned at DPI filter level
             *    b. Otherwise nothing is shown.
             */              
            if (hostsRecommendedToBeAssigned.size() > 0)
            {
                summaryRecommendationStatusIcon = PlatformAssetPaths.ICON_RECOMMENDATION_ASSIGN.getEffectivePath();
                
                // The count tooltip uses the union of both host sets. For example, filter-level
                // {1,2} and application-type {2,3} give 3 hosts out of the profile's directly
                // assigned hosts.
                if (hostRecommendationContainer.getNumberOfHostsDirectlyAssignedToProfile() != null &&
                    hostRecommendationContainer.getNumberOfHostsDirectlyAssignedToProfile() > 0)
                {
                    // Get union of hosts assigned at the filter level and by application type 
                    hostsRecommendedToBeAssigned.addAll(hostsRecommendedToBeAssignedByAppType);
                    summaryRecommendationStatusIconTooltip = rm.format(
                        "all.recommend.securityProfile.payloadFilter2s.recommendationStatus.assign", new Object[] { 
                        hostsRecommendedToBeAssigned.size(), 
                        hostRecommendationContainer.getNumberOfHostsDirectlyAssignedToProfile()});
                }
                else if (hostRecommendationContainer.getSecurityProfileIDsUsingSecurityProfile() != null &&
                         hostRecommendationContainer.getSecurityProfileIDsUsingSecurityProfile().size() > 0)
                {
                    summaryRecommendationStatusIconTooltip = 
                        rm.getString("all.recommend.securityProfile.payloadFilter2s.recommendationStatus.assign.childSecurityProfiles");                
                }
                else
                {
                    if (recommendedToBeAssignedCausalInfo != null && recommendedToBeAssignedCausalInfo.length() > 0)
                    {
                        summaryRecommendationStatusIconTooltip = 
                            rm.format("all.recommend.host.payloadFilter2s.recommendationStatus.assign", new Object[] { recommendedToBeAssignedCausalInfo });
                    }
                    else
                    {
                        summaryRecommendationStatusIconTooltip = 
                            rm.getString("all.recommend.host.payloadFilter2s.recommendationStatus.assign.nocause");
                    }
                }
            }
            else if (hostsRecommendedToBeAssignedByAppType.size() > 0)
            {
                summaryRecommendationStatusIcon = PlatformAssetPaths.ICON_RECOMMENDATION_ASSIGN.getEffectivePath();
                
                if (hostRecommendationContainer.getNumberOfHostsDirectlyAssignedToProfile() != null &&
                    hostRecommendationContainer.getNumberOfHostsDirectlyAssignedToProfile() > 0)
                {
                    // Get union of hosts assigned at the filter level and by application type 
                    hostsRecommendedToBeAssigned.addAll(hostsRecommendedToBeAssignedByAppType);
                    summaryRecommendationStatusIconTooltip = rm.format(
                        "all.recommend.securityProfile.payloadFilter2s.recommendationStatus.assign", new Object[] { 
                        hostsRecommendedToBeAssigned.size(), 
                        hostRecommendationContainer.getNumberOfHostsDirectlyAssignedToProfile()});
                }
                else if (hostRecommendationContainer.getSecurityProfileIDsUsingSecurityProfile() != null && 
                    hostRecommendationContainer.getSecurityProfileIDsUsingSecurityProfile().size() > 0)
                {
                	summaryRecommendationStatusIconTooltip = 
                		rm.getString("all.recommend.securityProfile.payloadFilter2s.recommendationStatus.assign.childSecurityProfiles");
                
                } 
                else
                {
                    if (recommendedToBeAssignedByAppTypeCausalInfo != null && recommendedToBeAssignedByAppTypeCausalInfo.length() > 0)
                    {
                        summaryRecommendationStatusIconTooltip = 
                            rm.format("all.recommend.host.payloadFilter2s.recommendationStatus.assignByApplicationType", 
                                new Object[] { recommendedToBeAssignedByAppTypeCausalInfo });
                    }
                    else
                    {
                        summaryRecommendationStatusIconTooltip = 
                            rm.getString("all.recommend.host.payloadFilter2s.recommendationStatus.assignByApplicationType.nocause");
                    }
                }
            }
            else if (hostsRecommendedToBeUnassigned.size() > 0)
            {
            }
        } 
    }
    
    @Override
    public String getFullName()
    {
        // An identifier such as "X1" gives "X1 - name"; a blank identifier returns the name alone.
        String fullName = getName();
        if (getIdentifier().length() > 0)
        {
            fullName = getIdentifier() + " - " + fullName;
        }
        return fullName;
    }

    public String getSummaryDescription()
    {
        return summaryDescription;
    }

    public String getSummaryPriority()
    {
        return summaryPriority;
    }

    public String getSummarySchedule()
    {
        return summarySchedule;
    }

    public String getSummaryConnectionType()
    {
        return summaryConnectionType;
    }

    public String getSummaryIconTooltip()
    {
        return summaryIconTooltip;
    }

    public String getSummaryType()
    {
        return summaryType;
    }

    public String getSummarySeverity()
    {
        return summarySeverity;
    }

    public String getSummaryCvssScore()
    {
        return summaryCvssScore;
    }

    public void setSummaryCvssScore(String summaryCvssScore)
    {
        this.summaryCvssScore = summaryCvssScore;
    }

    
    public String getSummarySeverityImageHTML()
    {
        return summarySeverityImageHTML;
    }
    
    public String getSummarySeverityHTML()
    {
        return summarySeverityHTML;
    }
    
    public String getSummaryMode()
    {
        return summaryMode;
    }
    
    public String getSummaryIssued()
    {
        return summaryIssued;
    }
    
    public String getSummaryOriginallyIssued()
    {
        return summaryOriginallyIssued;
    }
    
    public String getSummaryCVE()
    {
        return summaryCVE;
    }
    
    public String getSummaryTIPPINGPOINT()
    {
        return summaryTippingPoint;
    }
    
    public String getSummaryBUGTRAQ()
    {
        return summaryBUGTRAQ;
    }

    public String getSummaryMS()
    {
        return summaryMS;
    }

    public String getSummaryRuleContext()
    {
        return summaryRuleContext;
    }
    
    /**
     * Works even if populateSummaryFields never ran. It fills the field from the column or the
     * default on first use and keeps that value in the field.
     */
    public String getSummaryMinimumAgentVersion()
    {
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

    public String getSummaryRuleCategory()
    {
        return summaryRuleCategory;
    }
    
    public String getSummarySummary()
    {
        return summarySummary;
    }

    // ----------------------- Checkbox information -----------------------

    public String getControlCheck()
    {
        return controlCheck;
    }

    public void setControlCheck(String controlCheck)
    {
        this.controlCheck = controlCheck;
    }

    public String getControlChecked()
    {
        return controlChecked;
    }

    public boolean isAssigned()
    {
        // Depends on the checkbox value set from outside through setControlChecked, not on any
        // stored assignment.
        return ((controlChecked != null) && (!controlChecked.equals("0")));
    }

    public void setControlChecked(String controlChecked)
    {
        this.controlChecked = controlChecked;
    }
    
    // ----------------------- alert information -----------------------

    public String getAlertIcon()
    {
        // Each icon getter returns an HTML img tag with the check icon at Images.ICON_SIZE when
        // its flag is true, and an empty string otherwise.
        String assetPath =  PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        return (getAlert() ? ("<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />") : "");
    }
    
    public String getDisableLogIcon()
    {
        String assetPath =  PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        return (getDisableLog() ? ("<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />"): "");
    }
    
    public String getLogPacketDropIcon()
    {
        String assetPath =  PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        return (getLogPacketDrop() ? ("<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />"): "");
    }

    public String getLogPacketModifyIcon()
    {
        String assetPath =  PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        return (getLogPacketModify() ? ("<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />"): "");
    }

    public String getIncludePacketDataIcon()
    {
        String assetPath =  PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        return (getIncludePacketData() ? ("<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />"): "");
    }

    // ----------------------------------------- helper methods and classes -----------------------------------------
    
    @Override
    public <S extends IDBSession> EffectedIDs deleteObjectAndAllReferences(String tbuid, S session) throws SQLException
    {
        // Needs a TNSession because the overload below does; any other session type is rejected.
        // This entry point always commits the deletes.
        if (!(session instanceof TNSession))
        {
            throw new SQLException("Invalid session");
        }
        
        return deleteObjectAndAllReferences(tbuid, true, (TNSession)session);
    }
    
    public EffectedIDs deleteObjectAndAllReferences(String tbuid, boolean commit, TNSession session) throws SQLException
    {
        EffectedIDs ids = new EffectedIDs();
        // Looks the filter up by TBUID. Only an exact single match is handled; zero or several
        // matches return an empty EffectedIDs and delete nothing.
        List<PayloadFilter2> filters = PayloadFilter2Peer.doSelect(new Criteria().where(PayloadFilter2.TBUID, tbuid), session);
        if ((filters != null) && (filters.size() == 1))
        {
            PayloadFilter2 filter = filters.get(0);
            // One Where object per delete call, all matching this filter's ID.
            Where where = new Where(PayloadFilter2.PAYLOADFILTER2ID, filter.getPayloadFilter2ID());
            Where where2 = new Where(PayloadFilter2.PAYLOADFILTER2ID, filter.getPayloadFilter2ID());
            Where where3 = new Where(PayloadFilter2.PAYLOADFILTER2ID, filter.getPayloadFilter2ID());
            
            // Affected security profile and host IDs are collected before anything is deleted,
            // because the link rows that hold them are removed below. Only the needed ID column is
            // loaded.
            for(SecurityProfilePayloadFilter2 spf : SecurityProfilePayloadFilter2Peer.doSelect(new Criteria().setWhere(where).addPropertyToPopulate(SECURITYPROFILEID), session))
            {
                ids.addSecurityProfileID(spf.getSecurityProfileID());
            }
            
            for(HostPayloadFilter2 hf : HostPayloadFilter2Peer.doSelect(new Criteria().setWhere(where).addPropertyToPopulate(HOSTID), session))
            {
                ids.addHostID(hf.getHostID());
            }
            
            for(HostInterfacePayloadFilter2 hif : HostInterfacePayloadFilter2Peer.doSelect(new Criteria().setWhere(where).addPropertyToPopulate("HostInterfaceID"), session))
            {
                
                // Interface links are turned into host IDs by loading each interface, so hosts
                // affected through an interface are reported as hosts.
                ids.addHostID(HostInterfacePeer.retrieveByPK(hif.getHostInterfaceID(), session).getHostID());
            }

            // With commit false this only reports which profiles and hosts would be affected. With
            // true, the link rows and recommendations go first and the filter row goes last.
            if (commit)
            {
                SecurityProfilePayloadFilter2Peer.doDelete(where, session);
                HostPayloadFilter2Peer.doDelete(where2, session);
                HostInterfacePayloadFilter2Peer.doDelete(where3, session);
                HostRecoMemQuery.deleteHostRecommendationOfObjID(NetworkPluginConstants.PAYLOADFILTER, filter.getPayloadFilter2ID(), session);
                PayloadFilter2Peer.doDelete(filter, session);
            }
        }
        return ids;
    }

	/**
	 * Gets the final rule XML for a given list of metadata and their override values.
	 */
	public String getFinalRuleXML(AgentVersion agentVersion,
			Map<Integer, Collection<PayloadFilter2Metadata>> payloadFilter2MetadataMap, 
			Map<Integer, Collection<PayloadFilter2MetadataOverride>> payloadFilter2MetadataOverridesMap, 
			LinkedList<Integer> profileChain, ITenantInfoProvider contextOrSession) throws Exception
	{
		// Metadata and overrides are only gathered for authoritative filters with a TBUID whose
		// rule text contains rule script. Every other filter gets its plain rule XML back
		// unchanged from the private overload.
		List<PayloadFilter2Metadata> payloadFilter2Metadatas = new ArrayList<PayloadFilter2Metadata>();
		String clearRuleXML = getRuleXML(contextOrSession);
		if (isAuthoritative() && 
		    getTBUID().length() > 0 && 
		    RuleScriptReader.containsRuleScript(clearRuleXML))
		{
			if (payloadFilter2MetadataMap != null && 
				payloadFilter2MetadataMap.containsKey(getPayloadFilter2ID()))
			{
				payloadFilter2Metadatas.addAll(payloadFilter2MetadataMap.get(getPayloadFilter2ID()));
			}
			
			if (payloadFilter2MetadataOverridesMap != null )
			{
				Collection<PayloadFilter2MetadataOverride> applicableOverrides = new ArrayList<PayloadFilter2MetadataOverride>();
				for (PayloadFilter2Metadata payloadFilter2Metadata: payloadFilter2Metadatas)
				{
					// The overrides map is keyed by metadata ID, not filter ID, so overrides are
					// collected for each of this filter's metadata entries before they are
					// applied.
					if (payloadFilter2MetadataOverridesMap.containsKey(payloadFilter2Metadata.getPayloadFilter2MetadataID()))
					{
						applicableOverrides.addAll(payloadFilter2MetadataOverridesMap.get(payloadFilter2Metadata.getPayloadFilter2MetadataID()));
					}
				}
				// The profile chain passed in here is what
				// PayloadFilter2MetadataOverridePeer.apply uses when applying the collected
				// overrides to the metadata list.
				PayloadFilter2MetadataOverridePeer.apply(payloadFilter2Metadatas, applicableOverrides, profileChain);
			}
		}
		return getFinalRuleXML(clearRuleXML, payloadFilter2Metadatas, agentVersion);
	}
	
	/**
	 * Gets the final rule XML for the given metadata.
	 */
	public String getFinalRuleXML(List<PayloadFilter2Metadata> payloadFilter2Metadatas, AgentVersion agentVersion, ITenantInfoProvider contextOrSession) throws ValidationException
	{
		// The caller supplies the metadata list directly, so no overrides are applied here.
		String clearRuleXML = getRuleXML(contextOrSession);
		return getFinalRuleXML(clearRuleXML, payloadFilter2Metadatas, agentVersion);		
	}

	private String getFinalRuleXML(String clearRuleXML, List<PayloadFilter2Metadata> payloadFilter2Metadatas, AgentVersion agentVersion) throws ValidationException
	{
		try
		{
			// The same three conditions as the public overload: custom rules, a blank TBUID or
			// text without rule script return the plain XML unchanged.
			if (!isAuthoritative() || 
			    getTBUID().length() <= 0 || 
			    !RuleScriptReader.containsRuleScript(clearRuleXML))
			{
				return clearRuleXML;
			}
			
			// Each PayloadFilter2Metadata becomes a name and value pair, and
			// RuleScriptReader.parse turns the script into final rule text for the given agent
			// version.
			List<Metadata> metadatas = new ArrayList<Metadata>();
			for (PayloadFilter2Metadata p : payloadFilter2Metadatas)
			{
				metadatas.add(new Metadata(p.getName(), p.getValue()));
			}
			return RuleScriptReader.parse(clearRuleXML, metadatas, true, agentVersion);
		}
		catch (RuleScriptException ex)
		{
			// Script errors become a ValidationException carrying the line number, the message and
			// the cause's message, or an empty string when there is no cause.
			throw new ValidationException(PlatformResources.ERROR_INVALID_RULE_SCRIPT.setFormatObjects(
					ex.getLineNumber(), 
					ex.getMessage(),
					(ex.getCause() != null ? ex.getCause().getMessage() : "")));
		}
	}
	
    // This function returns category name of payload filter if the 
    // rule category passed in the tag field is valid, else an empty string.
	// Tag format: |key:value|
    private String getRuleCategoryFromTag(String tag) {
      // Takes the text between the first and last '|' and splits it on ':'. It returns the value
      // only when there are exactly two parts and the first is "group". For example "|group:web|"
      // gives "web", while "|group:a:b|" and "|other:x|" give "". Null or text without '|' gives
      // "".
      String retString = "";	  	  	            
      
      String innerTagString = (tag != null && (tag.indexOf('|') != -1) ? 
      tag.substring(tag.indexOf('|') + 1, tag.lastIndexOf('|'))  :
      "");
      
      String[] tagTokens = innerTagString.split(":");
      
      if (tagTokens.length == 2 && tagTokens[0].equals("group"))
      {          
         retString = tagTokens[1];
      }      

      return retString;
    }

    public boolean isAuthoritative() {
        // Every type except TYPE_CUSTOM is authoritative, which controls encryption, read-only
        // editing, metadata use and how content changes are audited.
        return getType() != TYPE_CUSTOM;
    }
    
	@Override
    public String getWebServiceValue() 
	{
		// The name this object type is known by in web service calls.
		return "PayloadFilter2";
	}

	// ================================================================================================================
    // Implementation of ITNAuditable
    // ================================================================================================================
	@Override
	public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException 
	{
	    // Returns an empty description when the DPI module is hidden for this session. Otherwise
	    // the summary fields are rebuilt from history at the given date before any summary getter
	    // is read.
	    if (!ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))
	    {
	        return "";
	    }
	    else
	    {
    		populateSummaryFieldsFromHistory(date, session);
    		AuditBuilder builder = new AuditBuilder(session.getLocale());
    		
    		builder.append(AuditBuilder.NAME, getFullName());
    		builder.append(AuditBuilder.DESCRIPTION, getDescription());
    		builder.append(AuditBuilder.MINIMUMAGENTVERSION, getSummaryMinimumAgentVersion());
    		builder.append(NetworkAuditResources.CONNECTIONTYPE, getSummaryConnectionType());
    		builder.append(AuditBuilder.PRIORITY, getSummaryPriority());
    		builder.append(AuditBuilder.SEVERITY, getSummarySeverity());
    		builder.append(NetworkAuditResources.DETECTONLY, getMode() == PayloadFilter2.MODE_PASSIVE);
    		
    		builder.append(NetworkAuditResources.DISABLELOG, getDisableLog());
    		builder.append(NetworkAuditResources.LOGPACKETDROP, getLogPacketDrop());
    		builder.append(NetworkAuditResources.LOGPACKETMODIFY, getLogPacketModify());
    		builder.append(NetworkAuditResources.INCLUDEPACKETDATA, getIncludePacketData());
    		builder.append(NetworkAuditResources.DEBUGMODE, getDebugMode());
    		
    		builder.append(AuditBuilder.IGNORERECOMMENDATIONS, isIgnoreRecommendations());
    		builder.append(AuditBuilder.SCHEDULE, getSummarySchedule());
    		builder.append(AuditBuilder.ALERT, getAlert());
    		builder.append(NetworkAuditResources.RULECONTEXT, getSummaryRuleContext());
    		
    		return builder.toString();
	    }
	}
	
	@Override
	public String getChangedDescription(
		Date date, 
		Document snapshotNew, 
		PersistentObject<?> lastObject, 
		Date lastDate, 
		Document snapshotOld, 
		boolean hideUnlicensedModulesAuditDesc, 
		TNSession session) 
	throws SQLException 
	{
	    // Only a previous PayloadFilter2 can be compared. Any other object, or a hidden DPI
	    // module, gives an empty description.
	    if (!(lastObject instanceof PayloadFilter2) || 
	            !ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))
        {
            return "";
        }
	    else
	    {
	        PayloadFilter2 previous = (PayloadFilter2)lastObject;
    	    // Both versions rebuild their summaries from history at their own dates, so resolved
    	    // names such as schedule and connection type reflect each point in time.
    	    populateSummaryFieldsFromHistory(date, session);
    	    previous.populateSummaryFieldsFromHistory(lastDate, session);
    	    AuditBuilder builder = new AuditBuilder(session.getLocale());
    	    
    	    builder.appendIfChanged(AuditBuilder.NAME, previous.getFullName(), getFullName());
    	    builder.appendIfChanged(AuditBuilder.DESCRIPTION, previous.getDescription(), getDescription());
    	    builder.appendIfChanged(AuditBuilder.MINIMUMAGENTVERSION, previous.getSummaryMinimumAgentVersion(), getSummaryMinimumAgentVersion());
            
    	    builder.appendIfChanged(NetworkAuditResources.CONNECTIONTYPE, previous.getSummaryConnectionType(), getSummaryConnectionType());
    	    builder.appendIfChanged(AuditBuilder.PRIORITY, previous.getSummaryPriority(), getSummaryPriority());
    	    builder.appendIfChanged(AuditBuilder.SEVERITY, previous.getSummarySeverity(), getSummarySeverity());
    	    builder.appendIfChanged(NetworkAuditResources.DETECTONLY, previous.getMode() == PayloadFilter2.MODE_PASSIVE, getMode() == PayloadFilter2.MODE_PASSIVE);
            
    	    builder.appendIfChanged(NetworkAuditResources.DISABLELOG, previous.getDisableLog(), getDisableLog());
    	    builder.appendIfChanged(NetworkAuditResources.LOGPACKETDROP, previous.getLogPacketDrop(), getLogPacketDrop());
    	    builder.appendIfChanged(NetworkAuditResources.LOGPACKETMODIFY, previous.getLogPacketModify(), getLogPacketModify());
    	    builder.appendIfChanged(NetworkAuditResources.INCLUDEPACKETDATA, previous.getIncludePacketData(), getIncludePacketData());
    	    builder.appendIfChanged(NetworkAuditResources.DEBUGMODE, previous.getDebugMode(), getDebugMode());
            
    	    builder.appendIfChanged(AuditBuilder.IGNORERECOMMENDATIONS, previous.isIgnoreRecommendations(), isIgnoreRecommendations());
    	    
    	    // For authoritative rules a content change is reported only as changed, without the
    	    // text, by comparing the previous raw value with a digest of the current raw value.
    	    // Custom rules show a multi-line diff of the plain XML.
    	    if (isAuthoritative())
    	    {
    	        builder.appendIfChangedNoInfo(AuditBuilder.CONTENT, previous.getRawRuleXML(null), digestEncryptedXML(getRawRuleXML(null)));
    	    }
    	    else
    	    {
                builder.appendIfChangedMultiLine(NetworkAuditResources.RULES, previous.getRuleXML(null), getRuleXML(null));
    	    }
    		
    	    builder.appendIfChanged(AuditBuilder.SCHEDULE, previous.getSummarySchedule(), getSummarySchedule());
    	    builder.appendIfChanged(AuditBuilder.ALERT, previous.getAlert(), getAlert());
    	    builder.appendIfChanged(NetworkAuditResources.RULECONTEXT, previous.getSummaryRuleContext(), getSummaryRuleContext());
    		
    		return builder.toString();
	    }
	}
	
	@Override
    public void auditCreated(TNSession session) throws SQLException
    {
        // Each audit event lists this filter's metadata records as related objects, loaded by
        // getRelatedForAudit.
        SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.PAYLOAD_FILTER_CREATED, this, getFullName(), getRelatedForAudit(session), session);
    }

    @Override
    public void auditUpdated(TNSession session) throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.PAYLOAD_FILTER_UPDATED, this, getFullName(), getRelatedForAudit(session), session);
    }

    @Override
    public void auditDeleted(TNSession session) throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.PAYLOAD_FILTER_DELETED, this, getFullName(), getRelatedForAudit(session), session);
    }
    
    private List<PersistentObject<ITNSession>> getRelatedForAudit(TNSession session) throws SQLException
    {
        List<PersistentObject<ITNSession>> objects = new ArrayList<PersistentObject<ITNSession>>();
        // Loads the PayloadFilter2Metadata rows that belong to this filter's ID.
        objects.addAll(PayloadFilter2MetadataPeer.doSelect(
            new Criteria().where(PAYLOADFILTER2ID, getPayloadFilter2ID()), session));
        return objects;
    }

    @Override
    public void populateSummaryFieldsFromHistory(Date date, TNSession session) throws SQLException
    {
        // Loads the schedule, connection type and rule context as they were at the given date,
        // each only when its ID is set and a history record exists. They are passed as lists with
        // no map, checked-out objects, detect-only date or recommendation container. Forced mode
        // and recommendation icons therefore never apply here.
        List<Schedule> schedules = new ArrayList<Schedule>();
        List<ConnectionType> connectionTypes = new ArrayList<ConnectionType>();
        List<RuleContext> ruleContexts = new ArrayList<RuleContext>();
        
        if (getScheduleID() != null)
        {
            Object o = SystemEventPeer.getPersistentObjectFromHistory(Schedule.class, getScheduleID(), date, session);
            if (o != null)
            {
                schedules.add((Schedule)o);
            }
        }
        if (getConnectionTypeID() != null)
        {
            Object o = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, getConnectionTypeID(), date, session);
            if (o != null)
            {
                connectionTypes.add((ConnectionType)o);
            }
        }
        if (getRuleContextID() != null)
        {
            Object o = SystemEventPeer.getPersistentObjectFromHistory(RuleContext.class, getRuleContextID(), date, session);
            if (o != null)
            {
                ruleContexts.add((RuleContext)o);
            }
        }
        
        populateSummaryFields(schedules, connectionTypes, null, null, null, ruleContexts, null, session);
    }
	
	// =================================================================================================================
    // Related to creating/editing PayloadFilter2s
    // =================================================================================================================

	public void readParameters(IParameters parameters, ParametersImpl additionalParametersOut, ITenantInfoProvider contextOrSession) throws ValidationException
	{
		// Reads the edit form into this object. Validation errors from the template builders are
		// kept and thrown only at the end, so every other field is still read.
		// additionalParametersOut gets the template inputs so the form can be shown again.
		boolean validInputs = true;
		Resource errorMessage = PlatformResources.ERROR_INVALID_INPUT;

		populateDefaultAdditionalParameters(additionalParametersOut);

		// isAuthoritative is checked on the current type. The form never changes the type, so
		// authoritative filters keep their name, description, rule XML and reference caches.
		boolean currentDranoTixFilter = isAuthoritative();
		setPayloadFilter2ID(parameters.getParameterAsInteger("payloadFilter2ID"));
		
		if (currentDranoTixFilter)
		{
			// No values should be read from the parameters for show-only filters
		}
		else
		{
			setName(parameters.getParameterAsString("name"));
			setDescription(parameters.getParameterAsString("description"));

			setConnectionTypeID(parameters.getParameterAsInteger("connectionTypeID"));
			setPriority(parameters.getParameterAsInt("priority"));
			setSeverity(parameters.getParameterAsInt("severity"));
			
			// setCVECache writes both CVE columns. There is no form field for the
			// TIPPINGPOINTCACHE or BUGTRAQCACHE caches here.
			setCVECache(parameters.getParameterAsString("cveNumbers"));
			setMSCache(parameters.getParameterAsString("msNumbers"));
			
			// Read in the additional input fields
			additionalParametersOut.putInt("template", parameters.getParameterAsInt("template"));
			
			additionalParametersOut.put("template1Signature", parameters.getParameterAsString("template1Signature"));
			additionalParametersOut.putBool("template1CaseSensitive", parameters.getParameterAsBoolean("template1CaseSensitive"));
			additionalParametersOut.put("template1Action", parameters.getParameterAsString("template1Action"));
			
			additionalParametersOut.put("template2Start", parameters.getParameterAsString("template2Start"));
			additionalParametersOut.put("template2Patterns", parameters.getParameterAsString("template2Patterns"));
			additionalParametersOut.put("template2End", parameters.getParameterAsString("template2End"));
			additionalParametersOut.putBool("template2CaseSensitive", parameters.getParameterAsBoolean("template2CaseSensitive"));
			additionalParametersOut.put("template2If", parameters.getParameterAsString("template2If"));
			additionalParametersOut.put("template2Action", parameters.getParameterAsString("template2Action"));
			
			additionalParametersOut.put("displayXML", parameters.getParameterAsString("ruleXML"));
			
			// Template 1 builds the XML from the signature fields and template 2 from the start,
			// patterns and end fields. Any other value stores the displayXML text as is.
			if (additionalParametersOut.getParameterAsInt("template") == 1)
			{
				// Read in values from the signature template
				try
				{
					setRuleXML(getSignatureXML(	
						additionalParametersOut.getParameterAsString("template1Signature"), 
						additionalParametersOut.getParameterAsBoolean("template1CaseSensitive"), 
						additionalParametersOut.getParameterAsString("template1Action")), contextOrSession);
				}
				catch (ValidationException ex)
				{
					// Only the last template error is kept. The rule XML stays unchanged because
					// setRuleXML is not reached when the builder throws.
					validInputs = false;
					errorMessage = ex.getResource();
				}
			}
			else if (additionalParametersOut.getParameterAsInt("template") == 2)
			{
				// Read in values from the start-pattern(s)-end template
				try
				{
					setRuleXML(getStartEndPatternXML(
						additionalParametersOut.getParameterAsString("template2Start"), 
						additionalParametersOut.getParameterAsString("template2Patterns"), 
						additionalParametersOut.getParameterAsString("template2End"), 
						additionalParametersOut.getParameterAsBoolean("template2CaseSensitive"), 
						additionalParametersOut.getParameterAsString("template2If"), 
						additionalParametersOut.getParameterAsString("template2Action")), contextOrSession);
				}
				catch (ValidationException ex)
				{
					validInputs = false;
					errorMessage = ex.getResource();
				}
			}
			else
			{
				setRuleXML(additionalParametersOut.getParameterAsString("displayXML"), contextOrSession);
			}
		}
		
		// Mode and the fields below are read for authoritative filters too, so these are the
		// settings a user can change on read-only rules.
		setMode(PayloadFilter2.MODE_NORMAL);
		if (parameters.getParameterAsBoolean("passive"))
		{
			setMode(PayloadFilter2.MODE_PASSIVE);
		}
		
		// With logging disabled, all logging options are forced off regardless of the form, in
		// line with the summary hiding them.
		setDisableLog(parameters.getParameterAsBoolean("disableLog"));
		if (!getDisableLog())
		{
			setLogPacketDrop(parameters.getParameterAsBoolean("logPacketDrop"));
			setLogPacketModify(parameters.getParameterAsBoolean("logPacketDrop"));
			setIncludePacketData(parameters.getParameterAsBoolean("includePacketData"));
			setDebugMode(parameters.getParameterAsBoolean("debugMode"));
		}
		else
		{
			setLogPacketDrop(false);
			setLogPacketModify(false);
			setIncludePacketData(false);
			setDebugMode(false);
		}
		
		setScheduleID(parameters.getParameterAsInteger("scheduleID"));
		setAlert(parameters.getParameterAsBoolean("alert"));
		
		// The ignore-recommendations checkbox is only read when isRecommendationsIgnorable allows
		// it; otherwise the stored mode stays.
		if(isRecommendationsIgnorable())
		{
			setRecommendationsMode(parameters.getParameterAsBoolean("ignoreRecommendations"));
		}
		
		setRuleContextID(parameters.getParameterAsInteger("ruleContextID"));
		
		// Thrown after all fields are set, so the object still holds the user's input for
		// redisplay.
		if (!validInputs)
		{
			throw new ValidationException(errorMessage);
		}
	}
	
	/**
	 * Returns the xml for a signature template
	 * @throws ValidationException 
	 */
	public static String getSignatureXML(String signature, boolean caseSensitive, String action) throws ValidationException
	{
		// For example, signature "abc", caseSensitive true and action "drop" give a
		// TEMPLATE_SIGNATURE comment line followed by <rule pat="abc" case="1">drop</rule>. The
		// comment marker is what getAdditionalParameters looks for to reopen the template.
		if (signature.length() == 0)
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.signatureCanNotBeBlank"));
		}
		if (action.length() == 0)
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.signatureActionCanNotBeBlank"));
		}
		
		StringBuilder builder = new StringBuilder();
		// The marker is assembled from "TEMPLATE_" and "SIGNATURE" and has to match the literal
		// string that getAdditionalParameters searches for.
		builder.append("<!-- TEMPLATE_").append("SIGNATURE").append(" -->\n");
		builder.append("<rule pat=\"").append(XMLWriter.escapeXML(signature)).append("\"");
		builder.append(caseSensitive ? " case=\"1\"" : "");
		builder.append(">").append(XMLWriter.escapeXML(action)).append("</rule>");
		return builder.toString();
	}

	
	/**
	 * Returns the xml for a start-pattern(s)-end template
	 * @throws ValidationException 
	 */
	public static String getStartEndPatternXML(String start, String patternsString, String end, boolean caseSensitive, String condition, String action) throws ValidationException
	{
		// Builds a start rule that sets state 1, one rule per pattern that is active only in state
		// 1 and emits pg, and an end rule in state 1 that runs the condition and the action, then
		// resets state and pattern groups. Blank start, patterns or end are rejected.
		if (start.length() == 0)
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.startCanNotBeBlank"));
		}
		if (patternsString.length() == 0)
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.patternsCanNotBeBlank"));
		}
		// Carriage returns are removed before splitting on newlines, so "a\r\nb" gives two
		// patterns. A trailing newline adds no empty pattern, but a blank line in the middle does.
		String[] patterns = patternsString.replaceAll("\r", "").split("\n");
		// At most 32 patterns are allowed; 33 lines are rejected.
		if (patterns.length > 32)
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.patternsTooMany"));	
		}
		if (end.length() == 0)
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.endCanNotBeBlank"));
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("<!-- TEMPLATE_").append("START_END_PATTERNS").append(" -->\n");
		builder.append("<rule pat=\"").append(XMLWriter.escapeXML(start)).append("\"");
		builder.append(caseSensitive ? " case=\"1\"" : "");
		builder.append(">stateset 1</rule>\n");
		
		for (String pattern : patterns)
		{
			builder.append("<rule pat=\"").append(XMLWriter.escapeXML(pattern)).append("\" state=\"1\"");
			builder.append(caseSensitive ? " case=\"1\"" : "");
			builder.append(">pg</rule>\n");
		}
		
		builder.append("<rule pat=\"").append(XMLWriter.escapeXML(end)).append("\" state=\"1\"");
		builder.append(caseSensitive ? " case=\"1\"" : "");
		builder.append(">\n");
		// The condition and action are escaped and each ends with ';'. getAdditionalParameters
		// later finds them again by searching this body text.
		builder.append(XMLWriter.escapeXML(condition)).append(";\n");
		builder.append(XMLWriter.escapeXML(action)).append(";\n");
		builder.append("stateset 0;\n");
		builder.append("pgreset;\n");
		builder.append("</rule>");
		
		return builder.toString();
	}

	/**
	 * Fills in what a new filter's form shows: the signature template with action "drop", and for
	 * the start-end template the condition "pgall" and action "drop". The same object is returned
	 * so calls can be chained.
	 */
	public static ParametersImpl populateDefaultAdditionalParameters(ParametersImpl additionalParameters)
	{
		// Defaults for the signature template
		additionalParameters.putInt("template", 1);
		additionalParameters.put("template1Signature", "");
		additionalParameters.putBool("template1CaseSensitive", false);
		additionalParameters.put("template1Action", "drop");
		
		// Defaults for the start-pattern(s)-end template
		additionalParameters.put("template2Start", "");
		additionalParameters.put("template2Patterns", "");
		additionalParameters.put("template2End", "");
		additionalParameters.putBool("template2CaseSensitive", false);
		additionalParameters.put("template2If", "pgall");
		additionalParameters.put("template2Action", "drop");
		
		// Defaults for displaying the rule xml
		additionalParameters.put("displayXML", "");
		
		return additionalParameters;
	}
	
	public static ParametersImpl getAdditionalParameters(String ruleXML)
	{
		// Turns stored rule XML back into form inputs. It starts with template 0 and the raw XML,
		// and switches to a template only when its marker comment is found and the rules parse
		// into the expected shape.
		ParametersImpl returnParameters = new ParametersImpl();

		populateDefaultAdditionalParameters(returnParameters);

		// First just assume that the XML is simple.  If we find the template subcomments then we'll use them instead
		returnParameters.put("displayXML", ruleXML);
		returnParameters.putInt("template", 0);
		
		// Check for the signature template subcomment
		if (ruleXML.indexOf("<!-- TEMPLATE_SIGNATURE -->") != -1)
		{
			returnParameters.put("displayXML", "");
			returnParameters.putInt("template", 1);
			
			try
			{
				// Parse out the signature template
				Document doc = StringUtilities.parseXmlFile("<filter>" + ruleXML + "</filter>", false);
				NodeList nodeList = XPathHelper.selectNodeList(doc, "*//rule");
				// The signature template must hold exactly one rule element. Any other count falls
				// back to showing the raw XML.
				if (nodeList.getLength() == 1)
				{
					Element element = (Element)nodeList.item(0);
					NamedNodeMap nodeNameMap = element.getAttributes();
					returnParameters.put("template1Signature", nodeNameMap.getNamedItem("pat").getNodeValue());
					returnParameters.putBool("template1CaseSensitive", false);
					if (nodeNameMap.getNamedItem("case") != null)
					{
						if ("1".equals(nodeNameMap.getNamedItem("case").getNodeValue()))
						{
							returnParameters.putBool("template1CaseSensitive", true);
						}
					}
					// The action is the rule's first child text. A rule with no content throws
					// here, and the catch below falls back to the raw XML.
					returnParameters.put("template1Action", element.getFirstChild().getNodeValue());
				}
				else
				{
					// Can't figure out the signature template, so just display the xml
					returnParameters.put("displayXML", ruleXML);
					returnParameters.putInt("template", 0);
				}
			}
			catch (Exception ex)
			{
				// Problem with signature template (invalid rule xml), so just display the xml
				returnParameters.put("displayXML", ruleXML);
				returnParameters.putInt("template", 0);
			}
		}
		// Check for the start-end-pattern(s) template subcomment
		else if (ruleXML.indexOf("<!-- TEMPLATE_START_END_PATTERNS -->") != -1)
		{
			returnParameters.put("displayXML", "");
			returnParameters.putInt("template", 2);

			try
			{
				// Parse out the start-end-pattern(s) template
				returnParameters.put("template2Start", "");
				returnParameters.put("template2Patterns", "");
				returnParameters.put("template2End", "");
				returnParameters.putBool("template2CaseSensitive", false);
				returnParameters.put("template2If", "pgall");
				returnParameters.put("template2Action", "drop");
				
				Document doc = StringUtilities.parseXmlFile("<filter>" + ruleXML + "</filter>", false);
				NodeList nodeList = XPathHelper.selectNodeList(doc, "*//rule");
				if (nodeList.getLength() > 0)
				{
					int nodeListLength = nodeList.getLength();
					for (int i = 0; i < nodeListLength; i++)
					{
						Element element = (Element)nodeList.item(i);
						NamedNodeMap nodeNameMap = element.getAttributes();

						// The first rule gives the start and case setting, the last gives the end,
						// and the ones in between are the patterns. With only two rules there are
						// no patterns, and with one rule there is no end.
						if (i == 0)
						{
							// First rule is the start
							returnParameters.put("template2Start", nodeNameMap.getNamedItem("pat").getNodeValue());
							returnParameters.putBool("template2CaseSensitive", false);
							if (nodeNameMap.getNamedItem("case") != null)
							{
								if ("1".equals(nodeNameMap.getNamedItem("case").getNodeValue()))
								{
									returnParameters.putBool("template2CaseSensitive", true);
								}
							}
						}
						else if (i == nodeListLength - 1)
						{
							// Last rule is the end
							returnParameters.put("template2End", nodeNameMap.getNamedItem("pat").getNodeValue());
							String action = element.getFirstChild().getNodeValue();
							// "pgnone" is checked before "pgany", and if neither appears the
							// condition stays "pgall". The action becomes "log" when "log" appears
							// anywhere in the end rule's text, and otherwise stays "drop".
							if (action.indexOf("pgnone") != -1)
							{
								returnParameters.put("template2If", "pgnone");
							}
							else if (action.indexOf("pgany") != -1)
							{
								returnParameters.put("template2If", "pgany");
							}
							
							if (action.indexOf("log") != -1)
							{
								returnParameters.put("template2Action", "log");
							}
						}
						else
						{
							// The middle ones are the patterns
							String tempTemplate2Patterns = returnParameters.getParameterAsString("template2Patterns");
							// Patterns are joined with newlines, the reverse of the split in
							// getStartEndPatternXML.
							if (tempTemplate2Patterns.length() > 0)
							{
								tempTemplate2Patterns += "\n";
							}
							
							tempTemplate2Patterns += nodeNameMap.getNamedItem("pat").getNodeValue();
							returnParameters.put("template2Patterns", tempTemplate2Patterns);
						}
					}
				}
				else
				{
					// Can't figure out the start-end-pattern(s) template, so just display the xml
					returnParameters.put("displayXML", ruleXML);
					returnParameters.putInt("template", 0);
				}
			}
			catch (Exception ex)
			{
				// Problem with start-end-pattern(s) template (invalid rule xml), so just display the xml
				returnParameters.put("displayXML", ruleXML);
				returnParameters.putInt("template", 0);
			}
		}

		return returnParameters;
	}

    // --------------- Summary any changed support ---------------

    public boolean isSummaryAnyOverride()
    {
        // summaryRecommendableOverride comes from the base class. The other flags are only changed
        // through their setters, apart from the mode flag that populateSummaryFields clears.
        return summaryModeOverride ||
               summaryLogOverride ||
               summaryAlertOverride ||
               summaryScheduleOverride ||
               summaryMetadataOverride ||
               summaryRecommendableOverride ||
               summaryRuleContextOverride;
    }

    // --------------- Summary any changed tooltip ---------------

    public String getSummaryAnyOverrideTooltip()
    {
        // The tooltip is hidden unless at least one override flag is set, even if a tooltip text
        // was stored.
        if (isSummaryAnyOverride())
        {
            return summaryAnyOverrideTooltip;
        }
        else
        {
            return "";
        }
    }
    
    public void setSummaryAnyOverrideTooltip(String summaryAnyOverrideTooltip)
    {
        this.summaryAnyOverrideTooltip = summaryAnyOverrideTooltip;
    }

    // --------------- mode ---------------

    public boolean isSummaryModeOverride()
    {
        return summaryModeOverride;
    }

    public void setSummaryModeOverride(boolean summaryModeOverride)
    {
        this.summaryModeOverride = summaryModeOverride;
    }

    // --------------- log ---------------

    public boolean isSummaryLogOverride()
    {
        return summaryLogOverride;
    }
    
    public void setSummaryLogOverride(boolean summaryLogOverride)
    {
        this.summaryLogOverride = summaryLogOverride;
    }

    // --------------- alert ---------------
    
    public boolean isSummaryAlertOverride()
    {
        return summaryAlertOverride;
    }

    public void setSummaryAlertOverride(boolean summaryAlertOverride)
    {
        this.summaryAlertOverride = summaryAlertOverride;
    }

    // --------------- schedule ---------------

    public boolean isSummaryScheduleOverride()
    {
        return summaryScheduleOverride;
    }

    public void setSummaryScheduleOverride(boolean summaryScheduleOverride)
    {
        this.summaryScheduleOverride = summaryScheduleOverride;
    }

    // --------------- metadata ---------------

    public boolean isSummaryMetadataOverride()
    {
        return summaryMetadataOverride;
    }

    public void setSummaryMetadataOverride(boolean summaryMetadataOverride)
    {
        this.summaryMetadataOverride = summaryMetadataOverride;
    }

    public boolean isSummaryRuleContextOverride()
    {
        return summaryRuleContextOverride;
    }

    public void setSummaryRuleContextOverride(boolean summaryRuleContextOverride)
    {
        this.summaryRuleContextOverride = summaryRuleContextOverride;
    }
    
    
    /**
     * Turns this object itself into an unsaved custom copy: the rule XML with metadata applied, a
     * unique name and cleared authoritative fields. The caller then saves it. Confidential filters
     * are refused before anything changes.
     */
    public void createDuplicate(
    		List<PayloadFilter2Metadata> metadata, 
    		List<PayloadFilter2MetadataOverride> metadataOverrides,
    		LinkedList<Integer> profileChain, 
    		TNSession session) throws Exception
    {
    	
    	if (getConfidential())
    	{
    		throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilter2NotAbleToDuplicateConfidential"));
    	}
    	
    	Map<Integer, Collection<PayloadFilter2Metadata>> metaMap = null;
		// Keyed by this filter's ID because getFinalRuleXML looks the metadata up by
		// getPayloadFilter2ID.
		if (metadata != null)
        {
            metaMap = new HashMap<Integer, Collection<PayloadFilter2Metadata>>();
            metaMap.put(getPayloadFilter2ID(), metadata);
        }
        Map<Integer, Collection<PayloadFilter2MetadataOverride>> metaOverrideMap = null;
        if (metadataOverrides != null)
        {
            metaOverrideMap = new HashMap<Integer, Collection<PayloadFilter2MetadataOverride>>();

            // Organize them by the PayloadFilter2MetadataID
            for (PayloadFilter2MetadataOverride override : metadataOverrides)
            {
                Collection<PayloadFilter2MetadataOverride> overrideCollection = 
                	metaOverrideMap.get(override.getPayloadFilter2MetadataID());
                if (overrideCollection == null)
                {
                	overrideCollection = new ArrayList<PayloadFilter2MetadataOverride>();
                    metaOverrideMap.put(override.getPayloadFilter2MetadataID(), overrideCollection);
                }
                overrideCollection.add(override);
            }
        }

        // Called with a null agent version and with the session as tenant provider while the
        // filter is still authoritative, so the XML is decrypted and its script resolved before
        // the type changes.
        String clearRuleXML = getFinalRuleXML(null, 
        	metaMap, metaOverrideMap, 
        	profileChain, session);

        // Turn the copy into a custom rule and blank the authoritative data
    	setType(TYPE_CUSTOM);
    	setRuleXML(clearRuleXML, session);
    	setGDL("");
    	setIdentifier("");
    	setVersion("");
    	setSource("");
		setIssued(null);
		setOriginalIssue(null);
		setRequiresConfiguration(false);
    	
    	// reset the rest of the data for a newly created persistent object
    	setNew(true);
    	// setNew(true) makes the next save insert a new row, and getUniqueName picks a name that
    	// does not clash with the original on the unique Name column.
    	setName(PayloadFilter2Peer.getUniqueName(getName(), session));

    	// Reset fields that make no sense for this object.
    	setTBUID("");
    	

    }
    
	@Override
	public SecurityConfigurationElementAssignmentAction.ElementType getElementType() 
	{
		// Identifies this object as a payload filter in assignment actions and recommendation
		// lookups.
		return NetworkPluginConstants.PAYLOADFILTER;
	}

	@Override
	public String getObjectName(ITimeZoneAndLocaleProvider localeProvider) 
	{
		ResourceManager rm = ResourceManager.getInstance(localeProvider.getLocale(), NetworkPluginConstants.NAMESPACE);
		// Returns the localized name of this object type, not the name of this filter.
		return rm.getString("all.objects.PayloadFilter2");
	}

	@Override
	public boolean canAutoApplyDuringRecommendation() 
	{
		// A filter may be applied automatically during recommendation exactly when AssignByDefault
		// is set.
		return getAssignByDefault();
	}

	@Override
	public Integer getID() 
	{
		// Same value as getObjectID, the PayloadFilter2ID primary key.
		return getPayloadFilter2ID();
	}
}
