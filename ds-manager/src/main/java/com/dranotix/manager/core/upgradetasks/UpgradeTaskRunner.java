package com.dranotix.manager.core.upgradetasks;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.Version;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the upgrade tasks of a registry in a tenant's database and answers whether a task has
 * run there. Each task runs in its own turn; a task that throws is logged, left unrecorded (so
 * it runs again at the next start) and stops the tasks after it.
 */
public class UpgradeTaskRunner
{
    private static final Log log = LogFactory.getLog(UpgradeTaskRunner.class);

    /**
     * Whether the task of this class has run (or was recorded as not needed) for the tenant. For
     * the screens: a database that cannot be read is logged and answers false.
     *
     * @param tenantID the tenant asked about; the context must be able to read its database
     */
    public static boolean hasTaskRun(UpgradeTaskRegistries.UpgradeTaskRegistry registry, ILimitedContext context,
            Integer tenantID, Class<?> taskClass)
    {
        return hasTaskRunOnce(registry, context, tenantID, taskClass.getName());
    }

    /**
     * Whether the task of this name has run (or was recorded) for the tenant at least once. For
     * the screens: a database that cannot be read is logged and answers false.
     */
    public static boolean hasTaskRunOnce(UpgradeTaskRegistries.UpgradeTaskRegistry registry, ILimitedContext context,
            Integer tenantID, String taskName)
    {
        try
        {
            return isTaskRecorded(registry, context, tenantID, taskName);
        }
        catch (SQLException e)
        {
            log.error("Unable to read whether upgrade task " + taskName + " has run for tenant " + tenantID, e);
            return false;
        }
    }

    /**
     * Whether the task of this name has run (or was recorded) for the tenant at least once, asked
     * with a system context (the servlets, the jobs): they get the database failure.
     */
    public static boolean hasTaskRunOnce(UpgradeTaskRegistries.UpgradeTaskRegistry registry, SystemContext context,
            Integer tenantID, String taskName) throws SQLException
    {
        return isTaskRecorded(registry, context, tenantID, taskName);
    }

    private static boolean isTaskRecorded(UpgradeTaskRegistries.UpgradeTaskRegistry registry, ILimitedContext context,
            Integer tenantID, String taskName) throws SQLException
    {
        if (registry.isCompletedEverywhere(taskName))
        {
            return true;
        }
        ILimitedContext tenantContext = context;
        if (tenantID != null && (context.getTenantInfo() == null || !tenantID.equals(context.getTenantInfo().getID())))
        {
            tenantContext = Tenants.getTenantSystemContext(tenantID);
        }
        try (TNConnection connection = tenantContext.beginConnection())
        {
            return isRecorded(registry, taskName, connection);
        }
    }

    static boolean isRecorded(UpgradeTaskRegistries.UpgradeTaskRegistry registry, String taskName, TNSession session)
        throws SQLException
    {
        Criteria criteria = new Criteria(new Where(UpgradeTaskRecord.REGISTRY, registry.getName()))
                .where(Where.AND, new Where(UpgradeTaskRecord.TASKNAME, taskName));
        return UpgradeTaskRecordPeer.doCount(criteria, session) > 0;
    }

    static Set<String> recordedTaskNames(UpgradeTaskRegistries.UpgradeTaskRegistry registry, TNSession session)
        throws SQLException
    {
        Set<String> names = new HashSet<String>();
        List<UpgradeTaskRecord> records = UpgradeTaskRecordPeer.doSelect(
                new Criteria(new Where(UpgradeTaskRecord.REGISTRY, registry.getName())), session);
        for (UpgradeTaskRecord record : records)
        {
            names.add(record.getTaskName());
        }
        return names;
    }

    static void record(UpgradeTaskRegistries.UpgradeTaskRegistry registry, BaseUpgradeTask<?> task, boolean executed,
            String productVersion, TNSession session) throws SQLException
    {
        UpgradeTaskRecord record = new UpgradeTaskRecord();
        record.setRegistry(registry.getName());
        record.setTaskName(task.getName());
        record.setNamespace(task.getNamespace() == null ? "" : task.getNamespace());
        record.setTaskVersion(task.getVersion() == null ? "" : task.getVersion());
        record.setProductVersion(productVersion);
        record.setExecuted(executed);
        record.setRecordDate(new Date());
        record.save(session);
    }

    /**
     * Runs, in registration order, the registry's tasks of the namespace that have not run in the
     * context's database. With runTasks false (a new database) they are only recorded.
     *
     * @return the number of tasks run or recorded
     */
    public static <C extends ILimitedContext> int run(UpgradeTaskRegistries.UpgradeTaskRegistry registry, String namespace,
            boolean runTasks, C context) throws Exception
    {
        Set<String> done;
        try (TNConnection connection = context.beginConnection())
        {
            done = recordedTaskNames(registry, connection);
        }
        int count = 0;
        for (BaseUpgradeTask<ILimitedContext> task : registry.getTasks())
        {
            if (done.contains(task.getName()) || (namespace != null && !namespace.equals(task.getNamespace())))
            {
                continue;
            }
            if (runTasks)
            {
                log.info("Running upgrade task " + task + " (" + registry.getName() + "): " + task.getDescription());
                try
                {
                    task.doModify(context);
                }
                catch (Exception e)
                {
                    log.error("Upgrade task " + task + " failed; it runs again at the next start.", e);
                    throw e;
                }
            }
            TNTransaction transaction = null;
            try
            {
                transaction = context.beginTransaction();
                record(registry, task, runTasks, Version.productVersionString(), transaction);
                context.commit(transaction);
            }
            finally
            {
                context.rollback(transaction);
            }
            count++;
        }
        return count;
    }
}
