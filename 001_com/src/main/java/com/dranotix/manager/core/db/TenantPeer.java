package com.dranotix.manager.core.db;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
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
        void overrideSummaryFields(Tenant tenant, T0Session session) throws SQLException;
    }

    private static volatile TenantSummaryFieldOverrideFactory summaryFieldOverrideFactory;

    public static void setSummaryFieldOverrideFactory(TenantSummaryFieldOverrideFactory factory)
    {
        summaryFieldOverrideFactory = factory;
    }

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
        Criteria crit = criteria == null ? new Criteria() : criteria;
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
        List<Tenant> found = doSelect(Tenant.NAME.where(Where.EQUAL_CASE_INSENSITIVE, name), session);
        return found.isEmpty() ? null : found.get(0);
    }

    public static String getPrimaryTenantName()
    {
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
        Map<Integer, String> serverNames = new HashMap<Integer, String>();
        for (TenantDatabaseServer server : TenantDatabaseServerPeer.doSelect(new Criteria(), session))
        {
            serverNames.put(server.getTenantDatabaseServerID(), server.getName());
        }
        Map<Integer, Date> created = new HashMap<Integer, Date>();
        for (TenantHistory history : TenantHistoryPeer.doSelect(new Criteria(new Where(TenantHistory.TYPE, TenantOperationType.CREATE.getTypeCode())), session))
        {
            created.put(history.getTenantID(), history.getTime());
        }
        int licenseModeCode = Settings.loadSystemSettingAsInt(SystemSettingEditable.systemMultiTenantLicenseModeType, session);
        String licenseMode = licenseModeName(licenseModeCode);
        TenantSummaryFieldOverrideFactory factory = summaryFieldOverrideFactory;
        for (Tenant tenant : tenants)
        {
            Integer serverID = tenant.getDatabaseServerID();
            tenant.setSummaryDatabaseServer(serverID == null ? TenantInfo.getT0().getDatabaseName() : serverNames.get(serverID));
            tenant.setSummaryCreatedTime(created.get(tenant.getTenantID()));
            tenant.setSummaryLicenseMode(licenseMode);
            tenant.setSummaryDatabaseInstanceType(tenant.getDatabaseName());
            if (factory != null)
            {
                factory.overrideSummaryFields(tenant, session);
            }
        }
    }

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
