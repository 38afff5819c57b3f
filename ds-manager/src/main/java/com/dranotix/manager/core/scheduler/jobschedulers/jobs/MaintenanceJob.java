package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Email;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.JobMetrics;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.IExceptionCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.db.AbstractDatabasePurger;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.ITenantPasswordExpiryEmailGenerator;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The daily upkeep of one tenant's database: every registered purger removes what is past its retention,
 * the computers marked for termination are deleted, the administrators whose password expires soon are
 * warned by e-mail, and then the listeners that run after maintenance are told.
 */
public class MaintenanceJob extends Job {

    /**
     * Rows a purger removes in one statement, and the fewest it goes down to when the database is busy.
     */
    public static final int MAX_ROWS_PER_LOOP = 10000;
    public static final int MAX_ROWS_PER_LOOP_MIN = 500;

    /**
     * Days before a password expires that its administrator is warned.
     */
    public static final int PASSWORD_EXPIRY_WARNING_DAYS = 7;

    /**
     * Told each time a maintenance job ran.
     */
    public interface MaintenanceJobRanListener {
        void maintenanceJobRan(Long jobID, ILimitedContext context) throws Exception;
    }

    private static final ThingsByNamespace<AbstractDatabasePurger> purgers = new ThingsByNamespace<AbstractDatabasePurger>();
    private static final List<MaintenanceJobRanListener> ranListeners = new CopyOnWriteArrayList<MaintenanceJobRanListener>();
    private static volatile ITenantPasswordExpiryEmailGenerator passwordExpiryEmailGenerator;

    public static void registerPurger(Namespace namespace, AbstractDatabasePurger purger) {
        purgers.addTo(namespace, purger);
    }

    public static void deregisterAllPurgers(Namespace namespace) {
        purgers.removeAllFrom(namespace);
    }

    public static void addMaintenanceJobRanListener(MaintenanceJobRanListener listener) {
        ranListeners.add(listener);
    }

    public static void removeMaintenanceJobRanListener(MaintenanceJobRanListener listener) {
        ranListeners.remove(listener);
    }

    public static void registerTenantPasswordExpiryEmailGenerator(ITenantPasswordExpiryEmailGenerator generator) {
        passwordExpiryEmailGenerator = generator;
    }

    /**
     * Records how long one item of maintenance took.
     *
     * @param startNanos - System.nanoTime() when the item started
     */
    public static void publishMaintenanceMetricEvent(String item, long startNanos, Context context) {
        long millis = startNanos > 0 ? (System.nanoTime() - startNanos) / 1000000L : 0;
        JobMetrics.getInstance().recordMaintenanceItem(item, millis);
        if (log.isDebugEnabled()) {
            log.debug("Maintenance item " + item + " for tenant " + context.getTenantInfo().getID() + " took " + millis + " ms");
        }
    }

    private static long nextJobID = 1;

    private final Long jobID;

    public MaintenanceJob(ILimitedContext context) {
        super(context);
        synchronized (MaintenanceJob.class) {
            jobID = Long.valueOf(nextJobID++);
        }
    }

    /**
     * Runs the purgers in turn until the scheduler stops. A purger that fails marks the job failed and the
     * next one runs.
     *
     * @return false when the scheduler stopped before all ran
     */
    static boolean runPurgers(List<AbstractDatabasePurger> purgersToRun, Job job) {
        ICheckShutdown checkShutdown = () -> !Scheduler.isStopping();
        IExceptionCallback exceptionCallback = ex -> {
            log.error("Maintenance of tenant " + job.context.getTenantInfo().getID() + " failed", ex);
            job.setFailed(true);
        };
        for (AbstractDatabasePurger purger : purgersToRun) {
            if (!checkShutdown.canContinue()) {
                return false;
            }
            long start = System.nanoTime();
            try {
                purger.doPurge(job.context, MAX_ROWS_PER_LOOP, MAX_ROWS_PER_LOOP_MIN, checkShutdown, exceptionCallback);
            } catch (RuntimeException ex) {
                exceptionCallback.exceptionOccurred(ex);
            }
            publishMaintenanceMetricEvent(purger.getClass().getSimpleName(), start, job.context);
        }
        return true;
    }

    @Override
    protected void onRun() {
        if (!runPurgers(purgers.getAll(), this)) {
            return;
        }
        deleteHostsMarkedForTermination();
        sendPasswordExpiryEmails();
        for (MaintenanceJobRanListener listener : ranListeners) {
            try {
                listener.maintenanceJobRan(jobID, context);
            } catch (Exception ex) {
                log.error("Maintenance listener failed for tenant " + context.getTenantInfo().getID(), ex);
            }
        }
    }

    /**
     * Deletes the computers marked for termination (those of a removed vCenter or directory).
     */
    void deleteHostsMarkedForTermination() {
        try (TNTransaction transaction = context.beginTransaction()) {
            List<Integer> hostIDs = new ArrayList<Integer>();
            for (Host host : HostPeer.doSelectWithHiddenNoExtensions(new Criteria(new Where(Host.MARKEDFORTERMINATION, true)), transaction)) {
                hostIDs.add(host.getHostID());
            }
            HostPeer.doDeleteWithoutConstraints(hostIDs, transaction);
            context.commit(transaction);
        } catch (SQLException ex) {
            log.error("Unable to delete the computers marked for termination of tenant " + context.getTenantInfo().getID(), ex);
            setFailed(true);
        }
    }

    /**
     * Warns the active administrators whose password expires within the warning days, once a day each.
     */
    void sendPasswordExpiryEmails() {
        ITenantPasswordExpiryEmailGenerator generator = passwordExpiryEmailGenerator;
        if (generator == null || !generator.shouldSendEmail()) {
            return;
        }
        try (TNConnection connection = context.beginConnection()) {
            if (!Settings.loadSystemSetting(SystemSettingEditable.passwordExpirySendEmail, connection).getValueAsBoolean()) {
                return;
            }
            int expiryDays = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordExpiry, connection).getValueAsInt();
            if (expiryDays <= 0) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Administrator administrator : AdministratorPeer.doSelect(new Criteria(), connection)) {
                Date expiryDate = getPasswordExpiryDate(administrator, expiryDays);
                if (expiryDate == null || !isDueForWarning(expiryDate, now)) {
                    continue;
                }
                Email email = generator.generatePasswordExpiryEmail(administrator.getLocale(), context.getTenantInfo().getTenantName(),
                        administrator.getUsername(), expiryDate, ManagerGlobals.getUrlPrefix());
                if (email != null) {
                    email.setEmailTo(administrator.getEmailAddress());
                    email.setDefaultRetryCount(connection);
                    EmailJob.sendEmail(email, null, connection);
                }
            }
        } catch (Exception ex) {
            log.error("Unable to send the password expiry e-mails of tenant " + context.getTenantInfo().getID(), ex);
        }
    }

    /**
     * When the administrator's password expires; null when it never does.
     */
    static Date getPasswordExpiryDate(Administrator administrator, int expiryDays) {
        if (!administrator.getActive() || administrator.getPasswordNeverExpires() || administrator.getLastPasswordChange() == null
                || administrator.getEmailAddress() == null || administrator.getEmailAddress().isEmpty()) {
            return null;
        }
        return new Date(administrator.getLastPasswordChange().getTime() + expiryDays * 86400000L);
    }

    /**
     * True on each of the warning days before the expiry, and not after it.
     */
    static boolean isDueForWarning(Date expiryDate, long now) {
        long left = expiryDate.getTime() - now;
        return left > 0 && left <= PASSWORD_EXPIRY_WARNING_DAYS * 86400000L;
    }

    @Override
    public String toString() {
        return "MaintenanceJob[tenant " + context.getTenantInfo().getID() + "]";
    }
}
