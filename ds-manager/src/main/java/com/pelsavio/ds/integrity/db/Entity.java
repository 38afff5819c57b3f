/*
 * Maps one row of the entitys table to a persistent object: static SchemaColumn constants describe
 * each column, a single static SchemaTable built from them is shared by every instance, and typed
 * getters and setters read and write the row through the inherited property store by column name.
 * Beside the stored columns it holds display-only summary strings. populateSummaryFields fills
 * them from the stored fingerprint date, type and rule ID, plus an attribute list that must be
 * supplied beforehand through setSummaryAttributeList, and renders those attributes as an HTML
 * table.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The PersistentObject for the Entitys table
 * 
 */
public class Entity extends TNPersistentObject {

    /**
     * Logger
     */
    protected static final Log log = LogFactory.getLog(Entity.class);
    
    
        /**
         * Each name constant is the key the getters and setters pass to the property store. Each
         * SchemaColumn pairs one of these names with its SQL type for the schema table.
         */
        public static final String ENTITYID = "EntityID";
        public static final SchemaColumn<Long> ENTITYID_COLUMN = new SchemaColumn<Long>(ENTITYID, Types.BIGINT,
                        PersistentObject.long0, false, 0, 0, 0, true, true,
                        false);
        public static final String AGENTENTITYID = "AgentEntityID";
        public static final SchemaColumn<Long> AGENTENTITYID_COLUMN = new SchemaColumn<Long>(AGENTENTITYID, Types.BIGINT, null, true);
        public static final String HOSTID = "HostID";
        public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn<Integer>(HOSTID, Types.INTEGER, null, false);
        public static final String FINGERPRINTED = "FingerPrinted";
        public static final SchemaColumn<Date> FINGERPRINTED_COLUMN = new SchemaColumn<Date>(FINGERPRINTED,
                        Types.TIMESTAMP, null, true);
        public static final String INTEGRITYRULEID = "IntegrityRuleID";
        public static final SchemaColumn<Integer> INTEGRITYRULEID_COLUMN = new SchemaColumn<Integer>(INTEGRITYRULEID,
                        Types.INTEGER, null, false);
        public static final String TYPE = "Type";
        public static final SchemaColumn<String> TYPE_COLUMN = new SchemaColumn<String>(TYPE,
                Types.VARCHAR, "", false, 254);
        /**
         * The column is named Keyy as written; getKey, setKey and the key search mapping in
         * EntityPeer all go through this constant, so changing the string changes the column they
         * address.
         */
        public static final String KEY = "Keyy";
        /**
         * Unlike the other string columns, this one is given a TrimOption of false.
         */
        public static final SchemaColumn<String> KEY_COLUMN = new SchemaColumn<String>(KEY,
                Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(
                        false));
        public static final String FASTHASH = "FastHash";
        public static final SchemaColumn<String> FASTHASH_COLUMN = new SchemaColumn<String>(FASTHASH,
                Types.VARCHAR, "", false, 254);
        /**
         * Although deprecated, the column is still listed in initSchemaTable, so it remains part
         * of the table's schema.
         */
        @Deprecated public static final String VIEWABLEBASELINE = "ViewableBaseline";
        @Deprecated public static final SchemaColumn<Boolean> VIEWABLEBASELINE_COLUMN = new SchemaColumn<Boolean>(VIEWABLEBASELINE,
                Types.BOOLEAN, Boolean.FALSE, false);
        public static final String CMK = "Cmk";
        public static final SchemaColumn<byte[]> CMK_COLUMN = new SchemaColumn<byte[]>(CMK,
                Types.VARBINARY, null, true, 20);
        public static final String ISHASH = "IsHash";
        public static final SchemaColumn<String> ISHASH_COLUMN = new SchemaColumn<String>(ISHASH,
                Types.VARCHAR, null, true, 40);

    public static final String INDEX_AGENTENTITYID = "entity_agententityid";
    public static final String INDEX_HOSTID = "entity_hostid";

    /**
     * The same name is used by EntityPeer for updates, deletes, search mappings and its
     * attribute-deletion subquery.
     */
    public static final String TABLE_NAME = "entitys";

    /**
     * These are values for the Type column. getLocalizedType lower-cases them for resource lookup,
     * so RegistryKey is looked up under all.integrity.entity.type.registrykey.
     */
    public static final String TYPE_DIRECTORY = "Directory";
    public static final String TYPE_FILE = "File";
    public static final String TYPE_GROUP = "Group";
    public static final String TYPE_INSTALLED_SOFTWARE = "InstalledSoftware";
    public static final String TYPE_PORT = "Port";
    public static final String TYPE_PROCESS = "Process";
    public static final String TYPE_REGISTRY_KEY = "RegistryKey";
    public static final String TYPE_REGISTRY_VALUE = "RegistryValue";
    public static final String TYPE_SERVICE = "Service";
    public static final String TYPE_USER = "User";
    public static final String TYPE_WQL = "Wql";

    /**
     * Holds all eleven type constants, in the order they are declared above.
     */
    public static final String[] KNOWN_TYPES = { TYPE_DIRECTORY, TYPE_FILE,
            TYPE_GROUP, TYPE_INSTALLED_SOFTWARE, TYPE_PORT, TYPE_PROCESS,
            TYPE_REGISTRY_KEY, TYPE_REGISTRY_VALUE, TYPE_SERVICE, TYPE_USER,
            TYPE_WQL };

    // GUI columns only. Not in schema tables.
    private String summaryFingerPrinted = "";

    private String summaryType = "";

    /**
     * Stays empty if populateSummaryFields runs with no attribute list set; otherwise it is
     * replaced by the rendered table.
     */
    private String summaryAttributeHTML = "";

    private String summaryIMRuleName = "";

    /**
     * Null until setSummaryAttributeList is called; while it is null, populateSummaryFields leaves
     * summaryAttributeHTML untouched.
     */
    private List<Attribute2> summaryAttributeList = null;
    
    
    /**
     * One table is shared by all Entity instances; it is built when the class loads and replaced
     * by any reinitialize call.
     */
    private static SchemaTable schemaTable;
    static {
        initSchemaTable();
    }

    public Entity() {
        // Sets the inherited resource key used for the object's friendly name.
        friendlyNameResourceKey = "all.databaseObjectNames.entity";
    }

    public SchemaTable getSchemaTable() {
        // Delegates to the static accessor, so every instance returns the same shared table.
        return getSchemaTableStatic();
    }
    
    /**
     * @return the schemaTable
     */
    public static SchemaTable getSchemaTableStatic() {
        // The static block normally sets the table at class load; this check rebuilds it only if
        // it is ever null.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }


    /**
     * 
     * Wipe out all cached schema information and reload it.
     * 
     */
    public void reinitialize() {
        // Although this is an instance method, it replaces the static table seen by all instances.
        // The new table is built from the same static column constants, so its columns and indexes
        // do not change.
        initSchemaTable();
    }
    
    /**
     * Reinitialize all uses of the schema table.
     */
    private static void initSchemaTable() {
        // Columns are listed in declaration order. Two indexes are declared: one on AgentEntityID
        // with optimizeForNullSearches applied, and one on HostID without it.
        schemaTable = new SchemaTable(TABLE_NAME, 
                new SchemaColumn[] {
                ENTITYID_COLUMN,
                AGENTENTITYID_COLUMN,
                HOSTID_COLUMN,
                FINGERPRINTED_COLUMN,
                INTEGRITYRULEID_COLUMN,
                TYPE_COLUMN,
                KEY_COLUMN,
                FASTHASH_COLUMN,
                VIEWABLEBASELINE_COLUMN,
                CMK_COLUMN,
                ISHASH_COLUMN
                },
                new SchemaIndex[] { 
                        new SchemaIndex(INDEX_AGENTENTITYID,
                                false, new SchemaIndex.Column[] { new SchemaIndex.Column(
                                        AGENTENTITYID, true) }).optimizeForNullSearches(),
                        new SchemaIndex(INDEX_HOSTID, false, new SchemaIndex.Column[] { 
                                       new SchemaIndex.Column(HOSTID, true) }) });
    } 

    /**
     * Get entityId
     * 
     * @return entityId as a Long
     */
    public Long getEntityID() {
        return getPropertyAsLong(ENTITYID);
    }

    /**
     * Set entityId
     * 
     * @param id
     *            Long
     */
    public void setEntityID(Long id) {
        setProperty(ENTITYID, id);
    }

    /**
     * Get agentEntityId
     * 
     * @return agentEntityId as a Long
     */
    public Long getAgentEntityID() {
        return getPropertyAsLong(AGENTENTITYID);
    }

    /**
     * Set agentEntityId
     * 
     * @param id
     *            Long
     */
    public void setAgentEntityID(Long id) {
        setProperty(AGENTENTITYID, id);
    }

    /**
     * Get hostId
     * 
     * @return hostId as a Integer
     */
    public Integer getHostID() {
        return getPropertyAsInteger(HOSTID);
    }

    /**
     * Set hostId
     * 
     * @param id
     *            Integer
     */
    public void setHostID(Integer id) {
        setProperty(HOSTID, id);
    }

    /**
     * Get fingerPrinted
     * 
     * @return fingerPrinted as a Date
     */
    public Date getFingerPrinted() {
        return getPropertyAsDate(FINGERPRINTED);
    }

    /**
     * Set fingerPrinted
     * 
     * @param fingerPrinted
     *            Date
     */
    public void setFingerPrinted(Date fingerPrinted) {
        setProperty(FINGERPRINTED, fingerPrinted);
    }

    /**
     * Get integrityRuleId
     * 
     * @return integrityRuleId as a Integer
     */
    public Integer getIntegrityRuleID() {
        return getPropertyAsInteger(INTEGRITYRULEID);
    }

    /**
     * Set integrityRuleId
     * 
     * @param id
     *            Integer
     */
    public void setIntegrityRuleID(Integer id) {
        setProperty(INTEGRITYRULEID, id);
    }

    public String getType() {
        return getPropertyAsString(TYPE);
    }

    /**
     * Get the localized type, looked up under "all.integrity.entity.type." plus the lower-cased type,
     * or the non-translated type eg. "RegistryKey" if no translation exists.
     * 
     * @param rm
     * @return localized type or non-translated type eg. "RegistryKey"
     */
    public String getLocalizedType(ResourceManager rm) {
        String type = getPropertyAsString(TYPE);
        // Example: the type RegistryKey is looked up as all.integrity.entity.type.registrykey. A
        // zero-length result counts as no translation, and the raw type is returned. The stored
        // type must be non-null for toLowerCase to run.
        String localized = rm.getString("all.integrity.entity.type." + type.toLowerCase(), false);
        if (localized.length() > 0) {
            return localized;
        }
        // Use type as is
        return type;
    }
    
    public void setType(String type) {
        setProperty(TYPE, type);
    }

    public String getKey() {
        return getPropertyAsString(KEY);
    }

    public void setKey(String key) {
        // This is the only setter here that passes the column object rather than the column name
        // to setProperty.
        setProperty(KEY_COLUMN, key);
    }

    public String getFastHash() {
        return getPropertyAsString(FASTHASH);
    }

    public void setFastHash(String fastHash) {
        setProperty(FASTHASH, fastHash);
    }

    @Deprecated
    public boolean getViewableBaseline() {
        return getPropertyAsBoolean(VIEWABLEBASELINE);
    }

    /**
     * @param viewableBaseline
     *            boolean
     */
    @Deprecated
    public void setViewableBaseline(boolean viewableBaseline) {
        setProperty(VIEWABLEBASELINE, viewableBaseline);
    }

    /**
     * @return Returns the cmk.
     */
    public byte[] getCmk() {
        return getPropertyAsByteArray(CMK);
    }

    public void setCmk(byte[] cmk) {
        setProperty(CMK, cmk);
    }
    
    public String getIsHash() {
        return getPropertyAsString(ISHASH);
    }

    /**
     * @param isHash
     *            the isHash to set.
     */
    public void setIsHash(String isHash) {
        setProperty(ISHASH, isHash);
    }

    // Summary Fields for display only
    /**
     * @return Returns the summaryAttributeList.
     */
    public List<Attribute2> getSummaryAttributeList() {
        // Returns the stored list reference itself, which is the same list that
        // populateSummaryFields iterates.
        return summaryAttributeList;
    }

    /**
     * @param summaryAttributeList
     *            The summaryAttributeList to set.
     */
    public void setSummaryAttributeList(List<Attribute2> summaryAttributeList) {
        this.summaryAttributeList = summaryAttributeList;
    }

    /**
     * @return Returns the summaryFingerPrinted.
     */
    public String getSummaryFingerPrinted() {
        return summaryFingerPrinted;
    }

    /**
     * @return Returns the summaryType.
     */
    public String getSummaryType() {
        return summaryType;
    }

    /**
     * @return Returns the summaryAttributeHTML.
     */
    public String getSummaryAttributeHTML() {
        return summaryAttributeHTML;
    }

    /**
     * @return Returns the summaryIMRuleName.
     */
    public String getSummaryIMRuleName() {
        return summaryIMRuleName;
    }

    // HTML fragments for the attribute summary table
    private static final String tr = "<tr>";

    private static final String endTr = "</tr>";

    private static final String td = "<td>";

    private static final String colon = ":";

    private static final String endTd = "</td>";

    /**
     * Fill the display-only summary fields, rendering the attribute list as an HTML table.
     */
    public void populateSummaryFields(ResourceManager rm, IntegrityMonitoringNameProvider np, ITimeZoneAndLocaleProvider contextOrSession) throws SQLException {

        // The fingerprint date is formatted with seconds through the provider the caller passes;
        // EntityPeer passes its session here.
        summaryFingerPrinted = DateUtilities.getDatetimeWithSeconds(contextOrSession, getFingerPrinted());

        summaryType = getLocalizedType(rm);

        // With no attribute list, the previous HTML (initially empty) is kept rather than cleared.
        if (summaryAttributeList != null) {
            StringBuilder sb = new StringBuilder();

            sb.append("<table>");
            Iterator<Attribute2> it = summaryAttributeList.iterator();
            // Each attribute becomes one row with two cells: its localized name followed by a
            // colon, then its value. Example: the name Size with the friendly value 12 KB gives
            // <tr><td>Size:</td><td>12 KB</td></tr>.
            while (it.hasNext()) {
                Attribute2 attribute = it.next();
                sb.append(tr);
                sb.append(td);
                sb.append(attribute.getLocalizedName(rm));
                sb.append(colon);
                sb.append(endTd);
                sb.append(td);
                // The friendly value is preferred when it is present; otherwise the raw value is
                // shown. String.valueOf turns a null raw value into the text null before
                // escapeHtml runs.
                if (attribute.getFriendlyValue() != null) {
                    sb.append(escapeHtml(String.valueOf(attribute.getFriendlyValue())));
                } 
                else {
                    sb.append(escapeHtml(String.valueOf(attribute.getValue())));
                }
                sb.append(endTd);

                sb.append(endTr);
            }
            sb.append("</table>");

            summaryAttributeHTML = sb.toString();
        }

        // Runs even when no attribute list is set. The rule name comes from the provider, using
        // the stored rule ID and the resource manager's locale.
        summaryIMRuleName = np.getName(getIntegrityRuleID(), rm.getLocale());
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<"b" becomes
     * a&lt;&quot;b&quot;. Other characters pass through unchanged. The text must not be null;
     * callers pass it through String.valueOf first.
     */
    private static String escapeHtml(String text) {
        // The builder starts at the input length; each replaced character makes the output longer,
        // and the builder grows as needed.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
