package com.dranotix.manager.core.db;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A module's part of usage recording: what its row of a protection period holds for a computer
 * now (getCurrentState), whether that differs from the stored row (isDifferent), and the
 * reading and storing of the rows. Registered with TenantHostUsagePeer.
 */
public abstract class TenantHostUsageExtensionUtil<T extends TenantHostUsageExtension>
{
    private static final Log log = LogFactory.getLog(TenantHostUsageExtensionUtil.class);

    private final ModuleCode moduleCode;
    private final Class<T> extensionClass;
    private final String tableName;
    private final int order;

    /**
     * @param order the module's place among the modules (in reports)
     */
    /**
     * An extension ordered after those that give an order.
     */
    protected TenantHostUsageExtensionUtil(ModuleCode moduleCode, Class<T> extensionClass, String tableName)
    {
        this(moduleCode, extensionClass, tableName, Integer.MAX_VALUE);
    }

    protected TenantHostUsageExtensionUtil(ModuleCode moduleCode, Class<T> extensionClass, String tableName, int order)
    {
        this.moduleCode = moduleCode;
        this.extensionClass = extensionClass;
        this.tableName = tableName;
        this.order = order;
    }

    public ModuleCode getModuleCode()
    {
        return moduleCode;
    }

    public Class<T> getExtensionClass()
    {
        return extensionClass;
    }

    public String getTableName()
    {
        return tableName;
    }

    public int getOrder()
    {
        return order;
    }

    protected abstract boolean isDifferent(T oldUsage, T newUsage);

    /**
     * The module's row for the computer as it is now, for the period; null when the module has
     * nothing to record.
     */
    protected abstract T getCurrentState(TenantHostUsage hostUsage, Host configurationHost, Host stateHost,
        SecurityProfileChainData securityProfileChainData, TNSession session) throws SQLException;

    /**
     * The module's stored row of the period, or null.
     */
    public T getExtension(TenantHostUsage hostUsage, T0Session session) throws SQLException
    {
        if (hostUsage == null || hostUsage.getTenantHostUsageID() == null)
        {
            return null;
        }
        List<T> found = PersistentPeer.doSelect(extensionClass, new Criteria(new Where(TenantHostUsageExtension.TENANTHOSTUSAGEID,
            Where.EQUAL, Types.BIGINT, hostUsage.getTenantHostUsageID())), session);
        return found.isEmpty() ? null : found.get(0);
    }

    public T getExtension(TenantHostUsage hostUsage) throws SQLException
    {
        try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection())
        {
            return getExtension(hostUsage, connection);
        }
    }

    /**
     * Whether the module's row of the computer differs from the stored row of its period (a new
     * period must be started then).
     */
    public boolean hasChanged(TenantHostUsage hostUsage, Host configurationHost, Host stateHost,
        SecurityProfileChainData securityProfileChainData, TNSession session, T0Session t0Session) throws SQLException
    {
        T current = getCurrentState(hostUsage, configurationHost, stateHost, securityProfileChainData, session);
        T stored = getExtension(hostUsage, t0Session);
        if (current == null || stored == null)
        {
            return (current == null) != (stored == null);
        }
        return isDifferent(stored, current);
    }

    /**
     * Stores the module's row of a (new) period.
     */
    public void saveCurrentState(TenantHostUsage hostUsage, Host configurationHost, Host stateHost,
        SecurityProfileChainData securityProfileChainData, TNSession session, T0Session t0Session) throws SQLException
    {
        T current = getCurrentState(hostUsage, configurationHost, stateHost, securityProfileChainData, session);
        if (current != null)
        {
            current.setTenantHostUsageID(hostUsage.getTenantHostUsageID());
            current.save(t0Session);
        }
        else if (log.isDebugEnabled())
        {
            log.debug(moduleCode + " has no usage to record for host " + hostUsage.getHostID());
        }
    }
}
