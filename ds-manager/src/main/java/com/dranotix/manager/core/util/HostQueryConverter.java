package com.dranotix.manager.core.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.manager.core.db.AbstractSearchConverter;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostAssetImportance;
import com.dranotix.manager.core.db.HostAssetImportancePeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.text.Collator;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The search and sort of the computers list in the database where it can: columns stored on the
 * hosts row are searched and sorted there directly (getColumnForProperty); the policy, group and
 * asset importance columns, shown by name, are turned into conditions on their IDs. The other
 * columns (the summaries) are searched and sorted in memory.
 */
public class HostQueryConverter extends AbstractSearchConverter<Host> {

    private static final Log log = LogFactory.getLog(HostQueryConverter.class);

    /**
     * The child computer (of a protected virtual machine) of each computer, as "j_child"; host
     * tasks add it before their joins on the child.
     */
    public static final Joins.Join CHILD_HOST_JOIN = new Joins.Join(Joins.Type.LEFT, Host.class, Host.PARENTHOSTID, Host.TABLE_NAME,
            Host.HOSTID, "j_child");

    /** Columns stored on the hosts row, by list column name. */
    private static final Map<String, SchemaColumn<?>> DIRECT_COLUMNS = new LinkedHashMap<>();

    /** Columns shown by the name of what an ID names, by list column name. */
    private static final Map<String, PropertyMapping> ID_COLUMNS = new LinkedHashMap<>();

    static {
        DIRECT_COLUMNS.put("name", hostsColumn(Host.HOSTNAME, Types.VARCHAR));
        DIRECT_COLUMNS.put("hostname", hostsColumn(Host.HOSTNAME, Types.VARCHAR));
        DIRECT_COLUMNS.put("displayname", hostsColumn(Host.DISPLAYNAME, Types.VARCHAR));
        DIRECT_COLUMNS.put("summaryDescription", hostsColumn(Host.DESCRIPTION, Types.VARCHAR));
        DIRECT_COLUMNS.put("hostGUID", hostsColumn(Host.HOSTGUID, Types.VARCHAR));
        DIRECT_COLUMNS.put("agentGUID", hostsColumn(Host.AGENTGUID, Types.VARCHAR));

        ID_COLUMNS.put("summarySecurityProfile", new PropertyMapping(Host.SECURITYPROFILEID));
        ID_COLUMNS.put("summaryHostGroup", new PropertyMapping(Host.HOSTGROUPID));
        ID_COLUMNS.put("summaryHostAssetImportance", new PropertyMapping(Host.HOSTASSETIMPORTANCEID));
    }

    private static SchemaColumn<?> hostsColumn(String name, Types.Type type) {
        return new SchemaColumn<Object>(Host.TABLE_NAME, name, type, null, true, 0, 0, 0, false, false, false);
    }

    private final Map<String, String> targetVersionMap;
    private final ResourceManager rm;
    private final ILimitedContext context;

    /**
     * @param search the list's search (null when only sorting or grouping is wanted)
     * @param targetVersionMap the agent version each platform should run (for the software
     *        status column), or null
     */
    public HostQueryConverter(Search2<Host> search, Map<String, String> targetVersionMap, ResourceManager rm, ILimitedContext context) {
        super(search);
        this.targetVersionMap = targetVersionMap == null ? Collections.<String, String>emptyMap() : targetVersionMap;
        this.rm = rm;
        this.context = context;
    }

    /** Whether the column is searched with a mapping (a stored column or an ID by name). */
    public static boolean mappingExistsForProperty(String columnName) {
        return columnName != null && (DIRECT_COLUMNS.containsKey(columnName) || ID_COLUMNS.containsKey(columnName));
    }

    /** The stored hosts column of a list column, or null when it has none. */
    public static SchemaColumn getColumnForProperty(String columnName) {
        return columnName == null ? null : DIRECT_COLUMNS.get(columnName);
    }

    public Map<String, String> getTargetVersionMap() {
        return targetVersionMap;
    }

    /**
     * The sort of the list: the stored columns in the database (the name by default), the others
     * in memory by the text shown, in the locale's order.
     */
    public void setSorting(Locale locale, Sorting2<Host> sorting) throws SQLException {
        sorting.setLocale(locale);
        sorting.addDefaultSortColumnMap("name", Host.TABLE_NAME, Host.HOSTNAME, Types.VARCHAR);
        for (Map.Entry<String, SchemaColumn<?>> entry : DIRECT_COLUMNS.entrySet()) {
            if (!"name".equals(entry.getKey())) {
                sorting.addSortColumnMap(entry.getKey(), Host.TABLE_NAME, entry.getValue().getName(), entry.getValue().getType());
            }
        }
        final Collator collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
        collator.setStrength(Collator.SECONDARY);
        sorting.addSortColumnMap("summaryMergedHostLightIcon",
                (a, b) -> Integer.compare(lightOrder(a.getSummaryMergedHostLight()), lightOrder(b.getSummaryMergedHostLight())));
        for (String column : new String[] { "summarySecurityProfile", "summaryHostGroup", "summaryHostAssetImportance", "summaryMergedHostStatus",
                "summaryMergedTasks", "summaryShortAgentReportedHostType", "summaryMergedAgentVersion", "lastIPUsed", "summaryMergedESXName",
                "summaryUpdateSource", "summaryPatternStatus", "summarySoftwareStatus", "summaryDeploymentModel", "summaryNSXGroupName",
                "summaryUserName", "summaryDirectoryID", "summaryCloudInstanceMetadata", "summaryGCPNetworkTags" }) {
            sorting.addSortColumnMap(column, (a, b) -> collator.compare(text(a, column), text(b, column)));
        }
    }

    /** Red first, then orange, green, grey and the others. */
    static int lightOrder(int light) {
        switch (light) {
            case Host.HOST_LIGHT_RED:
                return 0;
            case Host.HOST_LIGHT_ORANGE:
                return 1;
            case Host.HOST_LIGHT_GREEN:
                return 2;
            case Host.HOST_LIGHT_GREY:
                return 3;
            default:
                return 4;
        }
    }

    private static String text(Host host, String property) {
        return Search2.toSearchText(Search2.readProperty(host, property));
    }

    @Override
    protected void convertSearchToDatabaseSearch(Search2<Host> _search, IContext ctx) {
        PropertyMapping mapping = ID_COLUMNS.get(_search.getColumn());
        if (mapping == null) {
            return;
        }
        generalConvert(_search, Host.TABLE_NAME, Host.HOSTID, column -> Types.INTEGER, mapping);
        if (log.isDebugEnabled() && _search.getCustomWhere() != null) {
            log.debug("Computers search on " + _search.getColumn() + ": " + whereToSQL(_search.getCustomWhere(), ctx));
        }
    }

    /**
     * The names shown in the column, lower-cased, to the IDs they stand for ("" for none).
     */
    @Override
    protected TranslationMatrix getTranslationMatrix(Search2<Host> _search) {
        TranslationMatrix matrix = new TranslationMatrix();
        String column = _search.getColumn();
        Locale locale = rm != null ? rm.getLocale() : context.getLocale();
        try (TNConnection connection = context.beginConnection()) {
            if ("summarySecurityProfile".equals(column)) {
                matrix.put(PlatformResources.NONE.getString(locale).toLowerCase(locale), NULL_DB_VALUE);
                for (SecurityProfile profile : SecurityProfilePeer.doSelect(new Criteria().addPropertiesToPopulate(
                        new String[] { "SecurityProfileID", "Name" }), connection)) {
                    matrix.put(String.valueOf(profile.getName()).toLowerCase(locale), String.valueOf(profile.getSecurityProfileID()));
                }
            } else if ("summaryHostGroup".equals(column)) {
                for (HostGroup group : HostGroupPeer.doSelect(new Criteria().addPropertiesToPopulate(new String[] { "HostGroupID", "Name" }),
                        connection)) {
                    matrix.put(String.valueOf(group.getName()).toLowerCase(locale), String.valueOf(group.getHostGroupID()));
                }
            } else if ("summaryHostAssetImportance".equals(column)) {
                matrix.put(PlatformResources.NONE.getString(locale).toLowerCase(locale), NULL_DB_VALUE);
                for (HostAssetImportance importance : HostAssetImportancePeer.doSelect(new Criteria(), connection)) {
                    matrix.put(String.valueOf(importance.getName()).toLowerCase(locale), String.valueOf(importance.getHostAssetImportanceID()));
                }
            }
        } catch (SQLException e) {
            log.warn("Unable to read the names for the computers search on " + column, e);
            throw new IllegalStateException("Unable to read the names for the computers search on " + column, e);
        }
        return matrix;
    }
}
