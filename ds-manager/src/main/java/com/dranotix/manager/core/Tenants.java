package com.dranotix.manager.core;

import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.TenantDatabaseServerPeer;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1Interface;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TenantDatabaseState;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The tenants of this manager as TenantInfos, read from the primary tenant's tenants table and
 * kept in memory until the next reload, and the system contexts the manager acts in for each.
 * The primary tenant (T0, ID 0) is always known, also before the table can be read.
 */
public class Tenants {

    private static final Log log = LogFactory.getLog(Tenants.class);

    /**
     * The role system contexts act under. Security gives it every right.
     */
    public static final RoleInfo SYSTEM_ROLE = new RoleInfo(0);

    /**
     * States in which a tenant's database exists and may be used.
     */
    private static final Set<TenantState> DATABASE_READY_STATES = EnumSet.of(TenantState.ACTIVE, TenantState.SUSPENDED,
            TenantState.CONFIRMATION_REQUIRED);

    /**
     * States in which a tenant's database exists, whether or not it may be used now.
     */
    private static final Set<TenantState> DATABASE_EXISTS_STATES = EnumSet.of(TenantState.ACTIVE, TenantState.SUSPENDED,
            TenantState.SUSPENDED_DB_LOCKED, TenantState.CONFIRMATION_REQUIRED, TenantState.DB_UPGRADE_FAILURE);

    /** Tenant ID to tenant, T0 first; replaced as a whole on reload. */
    private static volatile Map<Integer, TenantInfo> tenantsByID = null;

    private static volatile SystemContext t0SystemContext = null;

    private static volatile SystemContext t0NoRoleSystemContext = null;

    /**
     * Work to do in the system context of each tenant. handleOperationFailure is told of a tenant
     * whose go() threw.
     */
    public abstract static class TenantCallback {

        public TenantCallback() {
        }

        public abstract void go(SystemContext c) throws Exception;

        public void handleOperationFailure(SystemContext c) {
        }
    }

    private Tenants() {
    }

    // ------------------------------------------------------------------ system contexts

    /**
     * The primary tenant's system context (all rights). Declared with SQLException as its
     * callers expect; it does not reach the database. Code that cannot pass the exception on uses
     * {@link #t0SystemContext()}.
     */
    public static SystemContext getT0SystemContext() throws SQLException {
        return t0SystemContext();
    }

    /** As {@link #getT0SystemContext()}, without a checked exception. */
    public static SystemContext t0SystemContext() {
        SystemContext c = t0SystemContext;
        if (c == null || !c.getTenantInfo().equals(TenantInfo.getT0())) {
            c = new SystemContext(TenantInfo.getT0(), SYSTEM_ROLE);
            t0SystemContext = c;
        }
        return c;
    }

    /**
     * The T0 system context without a role: it reaches the database but holds no rights.
     */
    public static SystemContext getT0NoRoleSystemContext() {
        SystemContext c = t0NoRoleSystemContext;
        if (c == null) {
            c = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
            t0NoRoleSystemContext = c;
        }
        return c;
    }

    public static SystemContext getTenantSystemContext(TenantInfo tenantInfo) {
        if (tenantInfo == null) {
            return null;
        }
        if (tenantInfo.isT0()) {
            return t0SystemContext();
        }
        return new SystemContext(tenantInfo, SYSTEM_ROLE);
    }

    /**
     * @return the system context of the tenant with the ID, or null when there is no such tenant
     */
    public static SystemContext getTenantSystemContext(Integer tenantID) throws SQLException {
        return getTenantSystemContext(getTenantInfo(tenantID));
    }

    public static SystemContext getTenantSystemContextNoRole(Integer tenantID) throws SQLException {
        TenantInfo tenantInfo = getTenantInfo(tenantID);
        return tenantInfo == null ? null : new SystemContext(tenantInfo, RoleInfo.NO_ROLE);
    }

    /**
     * A null GUID names the primary tenant.
     *
     * @return the system context, or null when no tenant has the GUID
     */
    public static SystemContext getTenantSystemContextByGUID(String tenantGUID) throws SQLException {
        if (tenantGUID == null) {
            return getT0SystemContext();
        }
        return getTenantSystemContext(findTenant(tenantGUID, true));
    }

    /**
     * A null or empty name names the primary tenant. Names match without regard to case.
     *
     * @return the system context, or null when no tenant has the name
     */
    public static SystemContext getTenantSystemContextByName(String tenantName) throws SQLException {
        if (tenantName == null || tenantName.trim().isEmpty()) {
            return getT0SystemContext();
        }
        return getTenantSystemContext(findTenant(tenantName.trim(), false));
    }

    // ------------------------------------------------------------------ tenant infos

    /**
     * @return the tenant with the ID in any state, or null
     */
    public static TenantInfo getTenantInfo(Integer tenantID) throws SQLException {
        if (tenantID == null) {
            return null;
        }
        if (tenantID.intValue() == TenantInfo.T0_ID) {
            return TenantInfo.getT0();
        }
        TenantInfo tenantInfo = getTenants().get(tenantID);
        if (tenantInfo == null) {
            // A tenant created since the last load
            reload();
            tenantInfo = getTenants().get(tenantID);
        }
        return tenantInfo;
    }

    /**
     * @param tenantIdentifier the GUID or the name of a tenant
     * @return the tenant, or null
     */
    public static TenantInfo getTenantInfo(String tenantIdentifier) throws SQLException {
        if (tenantIdentifier == null) {
            return null;
        }
        TenantInfo tenantInfo = findTenant(tenantIdentifier, true);
        return tenantInfo != null ? tenantInfo : findTenant(tenantIdentifier, false);
    }

    public static List<TenantInfo> getAllTenantInfoAllStates() throws SQLException {
        return new ArrayList<>(getTenants().values());
    }

    /**
     * T0 and the tenants whose state is ACTIVE.
     */
    public static List<TenantInfo> getAllActiveTenantInfo() throws SQLException {
        List<TenantInfo> result = new ArrayList<>();
        for (TenantInfo tenantInfo : getTenants().values()) {
            if (tenantInfo.isT0() || tenantInfo.getTenantState() == TenantState.ACTIVE) {
                result.add(tenantInfo);
            }
        }
        return result;
    }

    /**
     * T0 and the tenants whose database can be used (active, suspended or waiting for
     * confirmation).
     */
    public static List<TenantInfo> getAllTenantInfoDatabaseReady() throws SQLException {
        List<TenantInfo> result = new ArrayList<>();
        for (TenantInfo tenantInfo : getTenants().values()) {
            if (tenantInfo.isT0() || DATABASE_READY_STATES.contains(tenantInfo.getTenantState())) {
                result.add(tenantInfo);
            }
        }
        return result;
    }

    /**
     * @return the number of active tenants, T0 included
     */
    public static int countAllActiveTenants() throws SQLException {
        return getAllActiveTenantInfo().size();
    }

    /**
     * The system contexts of the tenants whose database schema an upgrade must bring up to date:
     * T0 and every tenant with a database ready for use; with includeUpgradeFailures, also the
     * tenants whose database exists but is locked or failed an earlier upgrade.
     */
    public static Map<Integer, SystemContext> getTenantContextsToUpgradeMap(boolean includeUpgradeFailures) throws SQLException {
        Map<Integer, SystemContext> result = new LinkedHashMap<>();
        Set<TenantState> states = includeUpgradeFailures ? DATABASE_EXISTS_STATES : DATABASE_READY_STATES;
        for (TenantInfo tenantInfo : getTenants().values()) {
            if (tenantInfo.isT0() || states.contains(tenantInfo.getTenantState())) {
                result.put(tenantInfo.getID(), getTenantSystemContext(tenantInfo));
            }
        }
        return result;
    }

    /**
     * Runs the callback in the system context of T0 (when includeT0) and of every tenant whose
     * database is ready. A tenant whose callback throws is handed to handleOperationFailure;
     * with throwOnFailure the first such exception then ends the run and is thrown, else the
     * others still run.
     */
    public static void callbackForAllTenants(TenantCallback callback, boolean includeT0, boolean throwOnFailure) throws Exception {
        for (TenantInfo tenantInfo : getAllTenantInfoDatabaseReady()) {
            if (tenantInfo.isT0() && !includeT0) {
                continue;
            }
            SystemContext context = getTenantSystemContext(tenantInfo);
            try {
                callback.go(context);
            } catch (Exception ex) {
                log.error("Tenant callback failed for tenant " + tenantInfo, ex);
                callback.handleOperationFailure(context);
                if (throwOnFailure) {
                    throw ex;
                }
            }
        }
    }

    // ------------------------------------------------------------------ loading

    /**
     * Reads the tenants table again. rebalance also spreads the tenants' scheduled work over
     * the manager nodes again, which a reload of this node's view brings about: each node only
     * takes work for the tenants it knows.
     */
    public static void reloadAndRebalanceIfNeeded(boolean rebalance) throws SQLException {
        reload();
        if (rebalance && log.isDebugEnabled()) {
            log.debug("Tenants reloaded: " + tenantsByID.keySet());
        }
    }

    /**
     * Multi-tenancy needs a database server that can create the tenants' databases: PostgreSQL.
     */
    public static boolean isSupportedDB() {
        return TenantInfo.getT0().getDatabaseType() == Persistence1Interface.DatabaseType.PostgreSQL;
    }

    /**
     * The tenant database server new tenants should go on: the accepting server with the fewest
     * tenants, or the primary database server (Core.getDefaultTenantDatabaseServer) when there is
     * no accepting server or it has no more tenants than the busiest other.
     */
    public static TenantDatabaseServer getSuggestedTenantDatabaseServer() throws SQLException {
        List<TenantDatabaseServer> servers;
        try (T0Connection t0Connection = getT0SystemContext().beginT0Connection()) {
            servers = TenantDatabaseServerPeer.doSelect(new Criteria(), t0Connection);
        }
        Map<Integer, Integer> tenantsPerServer = new HashMap<>();
        for (TenantInfo tenantInfo : getTenants().values()) {
            if (!tenantInfo.isT0() && tenantInfo.getTenantState() != TenantState.PENDING_DELETION) {
                tenantsPerServer.merge(tenantInfo.getDatabaseServerID() < 0 ? 0 : tenantInfo.getDatabaseServerID(), 1, Integer::sum);
            }
        }
        TenantDatabaseServer best = Core.getDefaultTenantDatabaseServer();
        int bestCount = Integer.valueOf(TenantDatabaseState.NO_LONGER_ACCEPTING_TENANT.getStateCode()).equals(best.getState())
                ? Integer.MAX_VALUE : tenantsPerServer.getOrDefault(0, 0);
        for (TenantDatabaseServer server : servers) {
            if (Integer.valueOf(TenantDatabaseState.NO_LONGER_ACCEPTING_TENANT.getStateCode()).equals(server.getState())) {
                continue;
            }
            int count = tenantsPerServer.getOrDefault(server.getTenantDatabaseServerID(), 0);
            if (count < bestCount) {
                best = server;
                bestCount = count;
            }
        }
        return best;
    }

    private static TenantInfo findTenant(String identifier, boolean byGUID) throws SQLException {
        for (int attempt = 0; attempt < 2; attempt++) {
            for (TenantInfo tenantInfo : getTenants().values()) {
                String value = byGUID ? tenantInfo.getTenantGUID() : tenantInfo.getTenantName();
                if (value != null && value.equalsIgnoreCase(identifier)) {
                    return tenantInfo;
                }
            }
            if (attempt == 0) {
                reload();
            }
        }
        return null;
    }

    private static Map<Integer, TenantInfo> getTenants() throws SQLException {
        Map<Integer, TenantInfo> tenants = tenantsByID;
        if (tenants == null) {
            reload();
            tenants = tenantsByID;
        }
        return tenants;
    }

    private static synchronized void reload() throws SQLException {
        Map<Integer, TenantInfo> tenants = new LinkedHashMap<>();
        TenantInfo t0 = TenantInfo.getT0();
        tenants.put(t0.getID(), t0);
        // Without multi-tenancy the table holds no rows.
        List<Tenant> rows;
        try (T0Connection t0Connection = getT0SystemContext().beginT0Connection()) {
            rows = TenantPeer.doSelect(new Criteria(), t0Connection);
        }
        for (Tenant tenant : rows) {
            if (tenant.getTenantID() != null && tenant.getTenantID().intValue() != TenantInfo.T0_ID) {
                tenants.put(tenant.getTenantID(), tenant.getTenantInfo());
            }
        }
        tenantsByID = Collections.unmodifiableMap(tenants);
    }

    /**
     * Forgets the loaded tenants; the next lookup reads the table again.
     */
    public static void clear() {
        tenantsByID = null;
    }
}
