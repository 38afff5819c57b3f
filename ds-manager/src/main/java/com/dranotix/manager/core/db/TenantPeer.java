/*
 * Reads and writes the tenants table through static wrappers over PersistentPeer, and fills each
 * Tenant's display-only summary fields for a tenants list. populateSummaryFields first loads, once
 * per call, the lookups that the requested bits need: database servers, manager nodes, creation
 * history and license mode. It then walks the tenants, setting the state and its icon every time
 * and every other field only when its bit is set. Totals, database size and manager nodes each run
 * one query per tenant. A plug-in registered through setSummaryFieldOverrideFactory runs last for
 * each tenant and may replace anything computed before it.
 */
package com.dranotix.manager.core.db;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import com.pelsavio.ds.platform.objects.mt.MultiTenantLicenseModeType;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantOperationType;
import com.pelsavio.ds.platform.objects.mt.TenantState;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Static access to the tenants table (primary tenant database) and the tenants' summary fields.
 */
public class TenantPeer extends PersistentPeer
{
    /**
     * Lets a plug-in change the summary fields of tenants after they are computed.
     */
    public interface TenantSummaryFieldOverrideFactory
    {
        /**
         * Called once per tenant after that tenant's requested summary fields are set; an
         * SQLException thrown here stops populateSummaryFields before the remaining tenants are
         * handled.
         */
        void overrideSummaryFields(Tenant tenant, T0Session session) throws SQLException;
    }

    /**
     * Volatile so a factory set on one thread is seen by threads building summaries; null means no
     * override runs.
     */
    private static volatile TenantSummaryFieldOverrideFactory summaryFieldOverrideFactory;

    /**
     * Replaces any earlier factory; passing null turns overrides off for later calls.
     */
    public static void setSummaryFieldOverrideFactory(TenantSummaryFieldOverrideFactory factory)
    {
        summaryFieldOverrideFactory = factory;
    }

    /**
     * A null key returns null without touching the database.
     */
    public static Tenant retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (Tenant)PersistentPeer.retrieveByPK(new Tenant(), primaryKeyID, session);
    }

    public static List<Tenant> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Tenant.class, criteria, session);
    }

    public static List<Tenant> doSelect(Where where, T0Session session)
        throws SQLException
    {
        return doSelect(new Criteria(where), session);
    }

    /**
     * The tenants other than those being deleted.
     */
    public static List<Tenant> doSelectNoHidden(Criteria criteria, T0Session session)
        throws SQLException
    {
        // A null criteria becomes an empty one, so the result is every tenant that is not pending
        // deletion.
        Criteria crit = criteria == null ? new Criteria() : criteria;
        // Only rows whose stored state code equals the pending-deletion code are excluded; every
        // other state, including suspended and failed ones, is kept.
        crit.where(Where.AND, Tenant.STATE.where(Where.NOT_EQUAL, TenantState.PENDING_DELETION.getStateCode()));
        return doSelect(crit, session);
    }

    public static List<Tenant> doSelectForUpdate(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelectForUpdate(Tenant.class, criteria, false, session);
    }

    public static Stream<Tenant> doStream(Criteria criteria, T0Session session)
        throws SQLException
    {
        // Runs the full query and builds the whole list before streaming it, so the stream does
        // not read rows lazily.
        return doSelect(criteria, session).stream();
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(Tenant.class, criteria, session);
    }

    public static int doCount(Where where, T0Session session)
        throws SQLException
    {
        return doCount(new Criteria(where), session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doUpdate(Tenant.TABLE_NAME, values, where, session);
    }

    /**
     * Unlike the other wrappers, the table here is chosen by the caller and is not fixed to the
     * tenants table.
     */
    public static void doDelete(String tableName, Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(tableName, where, session);
    }

    /**
     * The tenant of that name (in any case), or null.
     */
    public static Tenant getTenantByName(String name, T0Session session)
        throws SQLException
    {
        // Matching ignores case, so more than one row can match; the first row returned is the one
        // used.
        List<Tenant> found = doSelect(Tenant.NAME.where(Where.EQUAL_CASE_INSENSITIVE, name), session);
        return found.isEmpty() ? null : found.get(0);
    }

    public static String getPrimaryTenantName()
    {
        // Read from the TenantInfo returned by getT0, not from the tenants table.
        return TenantInfo.getT0().getTenantName();
    }

    /**
     * Computes the tenants' summary fields: the database server's name, the creation time (from
     * their history) and the license mode of the manager; then the plug-in's changes.
     *
     * @param from the start of the period activity is summed over (with to)
     * @param fields which fields are wanted (all are computed)
     */
    public static void populateSummaryFields(List<Tenant> tenants, Date from, Date to, int fields, T0Session session)
        throws SQLException
    {
        // Uses the session's locale and passes null maps, so the overload loads database servers
        // and manager nodes itself when their bits are set.
        populateSummaryFields(tenants, session.getLocale(), from, to, null, fields, null, session);
    }

    /** Bits of the fields argument of populateSummaryFields (TenantsBean sets them by visible column). */
    public static final int SUMMARY_LOCALE = 0x2;
    public static final int SUMMARY_TOTAL_JOBS = 0x10;
    public static final int SUMMARY_TOTAL_LOGINS = 0x20;
    public static final int SUMMARY_TOTAL_SECURITY_EVENTS = 0x40;
    public static final int SUMMARY_TOTAL_SYSTEM_EVENTS = 0x80;
    public static final int SUMMARY_CREATED_TIME = 0x100;
    public static final int SUMMARY_DATABASE_SIZE = 0x200;
    public static final int SUMMARY_DATABASE = 0x400;
    public static final int SUMMARY_MODULES_VISIBLE = 0x800;
    public static final int SUMMARY_MANAGER_NODE = 0x2000;
    public static final int SUMMARY_TIME_ZONE = 0x4000;
    public static final int SUMMARY_LICENSE_MODE = 0x8000;

    /**
     * Computes the tenants' summary fields in the locale: the state (with its icon) always, the
     * others as the bits of fields ask for. Totals are the sums of the tenant statistics that lie
     * between from and to; the database size is the newest sample since from; the manager node
     * is the node (or nodes) that own the tenant's unfinished jobs.
     */
    static void populateSummaryFields(List<Tenant> tenants, Locale locale, Date from, Date to, Map<Integer, ManagerNode> managerNodes,
        int fields, Map<Integer, TenantDatabaseServer> databaseServers, T0Session session)
        throws SQLException
    {
        // A null locale falls back to the JVM default for all localized text.
        Locale l = locale == null ? Locale.getDefault() : locale;
        Map<Integer, TenantDatabaseServer> servers = databaseServers;
        // A server map supplied by the caller is used as given; otherwise every database server is
        // loaded once, keyed by its ID, and only when SUMMARY_DATABASE is set.
        if (servers == null && (fields & SUMMARY_DATABASE) != 0)
        {
            servers = new HashMap<Integer, TenantDatabaseServer>();
            for (TenantDatabaseServer server : TenantDatabaseServerPeer.doSelect(new Criteria(), session))
            {
                servers.put(server.getTenantDatabaseServerID(), server);
            }
        }
        Map<Integer, ManagerNode> nodes = managerNodes;
        // Manager nodes are loaded once for the whole call, only when the manager node bit is set
        // and no map was passed.
        if (nodes == null && (fields & SUMMARY_MANAGER_NODE) != 0)
        {
            nodes = ManagerNodePeer.doSelectManagerMap(new Criteria(), session);
        }
        Map<Integer, Date> created = new HashMap<Integer, Date>();
        if ((fields & SUMMARY_CREATED_TIME) != 0)
        {
            // Only CREATE history rows are read; if a tenant has several, the one put last in
            // query order overwrites the earlier ones.
            for (TenantHistory history : TenantHistoryPeer.doSelect(new Criteria(new Where(TenantHistory.TYPE, TenantOperationType.CREATE.getTypeCode())), session))
            {
                created.put(history.getTenantID(), history.getTime());
            }
        }
        String licenseMode = "";
        if ((fields & SUMMARY_LICENSE_MODE) != 0)
        {
            // The license mode is one system-wide setting, so it is read once and the same text
            // goes to every tenant.
            licenseMode = licenseModeName(Settings.loadSystemSettingAsInt(SystemSettingEditable.systemMultiTenantLicenseModeType, session));
        }
        // Read once into a local so every tenant in this call uses the same factory, even if
        // another thread replaces it midway.
        TenantSummaryFieldOverrideFactory factory = summaryFieldOverrideFactory;
        for (Tenant tenant : tenants)
        {
            Integer tenantID = tenant.getTenantID();
            TenantState state = tenant.getStateAsTenantState();
            // The state label comes from the resource key tenantProperties.state followed by the
            // numeric state code, looked up in the chosen locale.
            tenant.setSummaryState(new Resource(CoreNamespace.CNS, "tenantProperties.state." + state.getStateCode()).getString(l));
            tenant.setSummaryStateIcon(stateIcon(state).getEffectivePath());
            if ((fields & SUMMARY_LOCALE) != 0)
            {
                tenant.setSummaryLocale(tenant.getLocale().getDisplayName(l));
            }
            if ((fields & SUMMARY_TIME_ZONE) != 0)
            {
                tenant.setSummaryTimeZone(tenant.getTimeZone().getID());
            }
            if ((fields & SUMMARY_CREATED_TIME) != 0)
            {
                tenant.setSummaryCreatedTime(created.get(tenantID));
            }
            if ((fields & SUMMARY_LICENSE_MODE) != 0)
            {
                tenant.setSummaryLicenseMode(licenseMode);
            }
            if ((fields & SUMMARY_DATABASE) != 0)
            {
                Integer serverID = tenant.getDatabaseServerID();
                // A null server ID, an ID with no entry or a map that was never loaded all lead to
                // the branch below.
                TenantDatabaseServer server = serverID == null || servers == null ? null : servers.get(serverID);
                if (server == null)
                {
                    // Such tenants are shown with the database name and type of the TenantInfo
                    // from getT0; a null type gives an empty string.
                    TenantInfo t0 = TenantInfo.getT0();
                    tenant.setSummaryDatabaseServer(t0.getDatabaseName());
                    tenant.setSummaryDatabaseInstanceType(t0.getDatabaseType() == null ? "" : t0.getDatabaseType().toString());
                }
                else
                {
                    tenant.setSummaryDatabaseServer(server.getName());
                    tenant.setSummaryDatabaseInstanceType(server.getDatabaseServerType() == null ? "" : server.getDatabaseServerType().convertToString());
                }
            }
            if ((fields & SUMMARY_MODULES_VISIBLE) != 0)
            {
                tenant.setSummaryModulesVisible(modulesVisible(tenant, l));
            }
            // populateTotals sets all four totals together, so asking for any one of them fills
            // the other three as well; a tenant without an ID gets none.
            if (tenantID != null && (fields & (SUMMARY_TOTAL_JOBS | SUMMARY_TOTAL_LOGINS | SUMMARY_TOTAL_SECURITY_EVENTS | SUMMARY_TOTAL_SYSTEM_EVENTS)) != 0)
            {
                populateTotals(tenant, from, to, session);
            }
            if (tenantID != null && (fields & SUMMARY_DATABASE_SIZE) != 0)
            {
                Criteria criteria = new Criteria(new Where(TenantDatabaseUsage.TENANTID, tenantID));
                // Only a lower bound applies here, because to is not used: the size is the newest
                // sample at or after from, or the newest sample overall when from is null.
                if (from != null)
                {
                    criteria.and(new Where(TenantDatabaseUsage.TIME, Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from));
                }
                // Ordered by time descending and cut to one row, so the first row is the newest
                // sample; with no sample the field is set to empty text.
                criteria.orderBy(TenantDatabaseUsage.TIME, Types.TIMESTAMP, false);
                criteria.setMaxRows(1);
                List<TenantDatabaseUsage> usages = TenantDatabaseUsagePeer.doSelect(criteria, session);
                Long size = usages.isEmpty() ? null : usages.get(0).getDatabaseSize();
                tenant.setSummaryDatabaseSize(size == null ? "" : formatSize(size.longValue(), l));
            }
            // Runs one manager job query for each tenant.
            if (tenantID != null && (fields & SUMMARY_MANAGER_NODE) != 0)
            {
                tenant.setSummaryManagerNode(managerNodeNames(tenantID, nodes, session));
            }
            if (factory != null)
            {
                // Runs after every other field, so the plug-in sees, and can overwrite, all the
                // values set above.
                factory.overrideSummaryFields(tenant, session);
            }
        }
    }

    /**
     * Active maps to green, both suspended states to grey, and upgrade failure and undefined to
     * red; every other state, such as pending deletion, falls through to orange.
     */
    private static AssetPath stateIcon(TenantState state)
    {
        switch (state)
        {
            case ACTIVE:
                return PlatformAssetPaths.ICON_GREEN;
            case SUSPENDED:
            case SUSPENDED_DB_LOCKED:
                return PlatformAssetPaths.ICON_GREY;
            case DB_UPGRADE_FAILURE:
            case UNDEFINED:
                return PlatformAssetPaths.ICON_RED;
            default:
                return PlatformAssetPaths.ICON_ORANGE;
        }
    }

    /**
     * Builds a comma-separated list of the visible modules' localized names, or the single
     * localized all text when every module is visible; an empty module list gives empty text.
     */
    private static String modulesVisible(Tenant tenant, Locale locale)
    {
        if (tenant.isAllModulesVisible())
        {
            return new Resource(CoreNamespace.CNS, "tenants.modulesVisible.all").getString(locale);
        }
        StringBuilder names = new StringBuilder();
        for (String code : tenant.getModulesVisible())
        {
            String name = code;
            // Searches all module codes without stopping early, so the last match that has a
            // resource wins; a code with no match is shown as stored.
            for (ModuleCode moduleCode : ModuleCode.getAll())
            {
                if (code.equals(moduleCode.getModuleCodeString()) && moduleCode.getResource() != null)
                {
                    name = moduleCode.getResource().getString(locale);
                }
            }
            if (names.length() > 0)
            {
                names.append(", ");
            }
            names.append(name);
        }
        return names.toString();
    }

    /**
     * Sums the tenant's stats rows that lie wholly inside the period, with start at or after from
     * and end at or before to; a null bound drops that side. For example, rows of 3 and 4 jobs
     * give "7", and no rows give "0" for every total.
     */
    private static void populateTotals(Tenant tenant, Date from, Date to, T0Session session)
        throws SQLException
    {
        Criteria criteria = new Criteria(new Where(TenantStats.TENANTID, tenant.getTenantID()));
        if (from != null)
        {
            criteria.and(new Where(TenantStats.STARTDATE, Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from));
        }
        if (to != null)
        {
            criteria.and(new Where(TenantStats.ENDDATE, Where.LESS_THAN_OR_EQUAL_TO, Types.TIMESTAMP, to));
        }
        // Totals are kept as long so that summing many Integer counts cannot overflow an int.
        long jobs = 0;
        long logins = 0;
        long securityEvents = 0;
        long systemEvents = 0;
        for (TenantStats stats : TenantStatsPeer.doSelect(criteria, session))
        {
            jobs += value(stats.getTotalJobCount());
            logins += value(stats.getTotalLoginCount());
            securityEvents += value(stats.getTotalSecurityEventCount());
            systemEvents += value(stats.getTotalSystemEventCount());
        }
        tenant.setSummaryTotalJobs(String.valueOf(jobs));
        tenant.setSummaryTotalLogins(String.valueOf(logins));
        tenant.setSummaryTotalSecurityEvents(String.valueOf(securityEvents));
        tenant.setSummaryTotalSystemEvents(String.valueOf(systemEvents));
    }

    /**
     * A null count adds nothing to the sum.
     */
    private static long value(Integer count)
    {
        return count == null ? 0 : count.longValue();
    }

    /**
     * A size in bytes as text with its unit ("512 KB", "1.5 GB").
     */
    static String formatSize(long bytes, Locale locale)
    {
        // Divides by 1024 until the size is below 1024 or the unit reaches TB, so anything larger
        // stays in TB; for example, 2048 TB shows as "2048.0 TB".
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1)
        {
            size /= 1024;
            unit++;
        }
        // Plain bytes print as the whole number; larger units get one decimal in the locale's
        // format, so 1536 bytes gives "1.5 KB" in English and "1,5 KB" in German. A negative size
        // never enters the loop and prints in bytes.
        return unit == 0 ? bytes + " " + units[0] : String.format(locale, "%.1f %s", size, units[unit]);
    }

    /**
     * Names the manager nodes that own the tenant's jobs which have an owner but no completed
     * date.
     */
    private static String managerNodeNames(Integer tenantID, Map<Integer, ManagerNode> nodes, T0Session session)
        throws SQLException
    {
        Criteria criteria = new Criteria(new Where(ManagerJob.TENANTID, tenantID));
        criteria.and(new Where(ManagerJob.OWNERMANAGERNODEID, Where.IS_NOT_NULL));
        criteria.and(new Where(ManagerJob.COMPLETEDDATE, Where.IS_NULL));
        // A TreeSet drops repeats and sorts the names, so three jobs spread over two nodes list
        // each node once, in string order.
        Set<String> names = new TreeSet<String>();
        for (ManagerJob job : ManagerJobPeer.doSelect(criteria, session))
        {
            // An owner ID with no entry in the map is shown as the bare number and is sorted among
            // the node names as text.
            ManagerNode node = nodes == null ? null : nodes.get(job.getOwnerManagerNodeID());
            names.add(node == null ? String.valueOf(job.getOwnerManagerNodeID()) : node.toString());
        }
        return String.join(", ", names);
    }

    /**
     * Returns the name of the license mode constant whose type code matches, or the code as text
     * when none does.
     */
    private static String licenseModeName(int code)
    {
        for (MultiTenantLicenseModeType type : MultiTenantLicenseModeType.values())
        {
            if (type.getTypeCode() == code)
            {
                return type.name();
            }
        }
        return String.valueOf(code);
    }
}
