/*
 * Defines the core scheduled task kinds and what running each one does. Type pairs each kind with
 * its stored number, and create builds the matching task type, using the REPORT and
 * COMPONENT_UPDATE subclasses for those two kinds. performTask switches on the kind. Host-based
 * kinds turn the task's host filter into a Where clause, select the non-hidden hosts with it, and
 * hand them to the host job scheduler or a scan command. The other kinds pass the task to
 * discovery, notifications, a script, the directory, virtual or cloud synchronization, user
 * synchronization or a command. SQL errors reach the caller; other failures are logged.
 */
package com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks;

import com.dranotix.manager.core.alerts.Notifications;
import com.dranotix.manager.core.command.HostScanForOpenPortsCommand;
import com.dranotix.manager.core.command.HostScanForRecommendationsCommand;
import com.dranotix.manager.core.command.ProcessSoftwareUpdateInventoryCommand;
import com.dranotix.manager.core.command.SuspiciousObjectsUpdateCommand;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DiscoveryJob;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SSOGroup;
import com.dranotix.manager.core.db.SSOGroupPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.HostJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.DirectorySynchronizeJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.scripts.Scripts;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;
import com.dranotix.manager.core.util.UserUtilities;
import com.dranotix.manager.core.virtual.VirtualSync;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.tasks.AbstractScheduledTaskType;
import com.pelsavio.ds.platform.objects.tasks.TaskContext;
import com.pelsavio.manager.core.cloud.CloudSync;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A scheduled task type of the core. Each {@link Type} is one kind of task; running a task hands it to the
 * part of the manager that does that work (the host updater, the directory and cloud synchronizations, the
 * commands of the host screens...).
 */
public class CoreScheduledTaskType extends AbstractScheduledTaskType {

    private static final long serialVersionUID = 1L;

    /**
     * Protected and static, so the subclasses log through this same logger under this class's
     * name.
     */
    protected static final Log log = LogFactory.getLog(CoreScheduledTaskType.class);

    /**
     * The kinds of core task, by their stored number.
     */
    public enum Type {
        /**
         * Declaration order is not numeric order: valueOf matches the numbers, not the ordinals.
         * Changing a number would make an existing number map to another kind or to none.
         */
        NONE(0),
        UPDATE_HOSTS(9),
        SCAN(2),
        DISCOVER_HOSTS(4),
        ALERT_SUMMARY(3),
        REPORT(10),
        COMPONENT_UPDATE(19),
        SCAN_FOR_RECOMMENDATIONS(14),
        RUN_SCRIPT(8),
        DIRECTORY_SYNCHRONIZATION(12),
        VIRTUAL_HOST_SYNCHRONIZATION(15),
        USER_SYNCHRONIZATION(13),
        CLOUD_HOST_SYNCHRONIZATION(21),
        SOFTWARE_INVENTORY(22),
        SUSPICIOUS_OBJECTS_UPDATE(23);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public Integer getValue() {
            return Integer.valueOf(value);
        }

        public int intValue() {
            return value;
        }

        /**
         * The kind of a number; null for a number that is none.
         */
        public static Type valueOf(Integer value) {
            // Overloads the enum's own valueOf(String) by parameter type. A linear scan of the
            // kinds: 19 gives COMPONENT_UPDATE, while null or an unlisted number such as 1 gives
            // null.
            if (value == null) {
                return null;
            }
            for (Type type : values()) {
                if (type.value == value.intValue()) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * hosts selected by a task's host filter type.
     */
    public static final int HOST_FILTER_ALL = 0;
    /**
     * The numbers getHostWhereClause compares with a task's host filter type. HOST and
     * SPECIFIC_HOST build the same clause, and a value with no constant here, such as 4, selects
     * every host.
     */
    public static final int HOST_FILTER_HOST_GROUP = 1;
    public static final int HOST_FILTER_SECURITY_PROFILE = 2;
    public static final int HOST_FILTER_HOST = 3;
    public static final int HOST_FILTER_HOST_GROUP_AND_CHILDREN = 5;
    public static final int HOST_FILTER_SPECIFIC_HOST = 6;
    public static final int HOST_FILTER_SECURITY_PROFILE_AND_CHILDREN = 7;
    public static final int HOST_FILTER_SMART_FOLDER = 8;

    /**
     * The kind; getType returns its number, which AllTaskTypes uses as the lookup key within a
     * namespace.
     */
    private final Type type;

    protected CoreScheduledTaskType(Type type) {
        // The name resource is keyed by the kind's number; for example, COMPONENT_UPDATE gives
        // "all.scheduledTasks.type.19".
        super(new Resource(CoreNamespace.CNS, "all.scheduledTasks.type." + type.intValue()));
        this.type = type;
    }

    /**
     * The task type of a kind.
     */
    static CoreScheduledTaskType create(Type type) {
        // AllTaskTypes calls this while loading; the constructor is protected, so kinds that need
        // their own behaviour are built here.
        switch (type) {
            case REPORT:
                return new ReportTaskType();
            case COMPONENT_UPDATE:
                return new ComponentUpdateTaskType();
            default:
                return new CoreScheduledTaskType(type);
        }
    }

    public Type getCoreType() {
        return type;
    }

    public int getType() {
        return type.intValue();
    }

    /**
     * Whether the wizard skips the details step: the kinds whose tasks have nothing to set but when they
     * run.
     */
    public boolean skipDetails() {
        switch (type) {
            case COMPONENT_UPDATE:
            case SOFTWARE_INVENTORY:
            case SUSPICIOUS_OBJECTS_UPDATE:
            case USER_SYNCHRONIZATION:
                return true;
            default:
                return false;
        }
    }

    /**
     * The task-level isVisible and canRun both defer to this method, so a subclass that overrides
     * it changes all three answers.
     */
    public boolean isVisible(TNSession session) {
        return true;
    }

    public boolean isVisible(ScheduledTask scheduledTask, TNSession session) {
        return isVisible(session);
    }

    public boolean canRun(TNSession session) {
        return isVisible(session);
    }

    public boolean usesHostFilter() {
        // Only these three kinds here; ReportTaskType overrides this to return true as well.
        switch (type) {
            case UPDATE_HOSTS:
            case SCAN:
            case SCAN_FOR_RECOMMENDATIONS:
                return true;
            default:
                return false;
        }
    }

    public Resource getHostFilterDetailTitle(boolean isWizard) {
        // The key ends in the kind's number; for example, the wizard title for SCAN is
        // "scheduledTaskWizard.step2.hosts.2".
        return new Resource(CoreNamespace.CNS, (isWizard ? "scheduledTaskWizard.step2.hosts." : "scheduledTaskProperties.tab.details.hosts.")
                + type.intValue());
    }

    public boolean usesTESScanType() {
        return false;
    }

    /**
     * The tasks that work on T0 data run only in T0.
     */
    public boolean isT0Only(ILimitedContext context) {
        // Decided by the kind alone; the context is not consulted.
        return type == Type.COMPONENT_UPDATE || type == Type.SOFTWARE_INVENTORY;
    }

    /**
     * The hosts a task's host filter selects.
     */
    public static Where getHostWhereClause(ScheduledTask task, TNSession session) throws SQLException {
        Integer filterType = task.getHostFilterType();
        // A null filter type counts as HOST_FILTER_ALL, and any value without a case falls to the
        // default, which matches each host whose HostID is not null.
        switch (filterType == null ? HOST_FILTER_ALL : filterType.intValue()) {
            case HOST_FILTER_HOST_GROUP:
                return new Where("hosts", "HostGroupID", Where.Operator.EQUAL, Types.INTEGER, task.getHostGroupID());
            case HOST_FILTER_HOST_GROUP_AND_CHILDREN:
                // The group and all its sub-groups are resolved to IDs now, so hosts in sub-groups
                // created later are left out until the clause is built again.
                return new Where("hosts", "HostGroupID", Where.Operator.IN, Types.INTEGER,
                        HostGroupPeer.getIDsForGroupAndSubGroupsOf(task.getHostGroupID(), session));
            case HOST_FILTER_SECURITY_PROFILE:
                return new Where("hosts", "SecurityProfileID", Where.Operator.EQUAL, Types.INTEGER, task.getSecurityProfileID());
            case HOST_FILTER_SECURITY_PROFILE_AND_CHILDREN: {
                // The descendant profile IDs are copied into an array for the IN list.
                Set<Integer> profileIDs = SecurityProfileChainUtils.getDescendants(task.getSecurityProfileID(), true, session);
                return new Where("hosts", "SecurityProfileID", Where.Operator.IN, Types.INTEGER, profileIDs.toArray(new Integer[0]));
            }
            case HOST_FILTER_HOST:
            case HOST_FILTER_SPECIFIC_HOST:
                return new Where("hosts", "HostID", Where.Operator.EQUAL, Types.INTEGER, task.getHostID());
            case HOST_FILTER_SMART_FOLDER: {
                // The smart folder's criteria are run at once and the clause lists the matching
                // host IDs, so the selection is a snapshot taken when the clause is built.
                SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(task.getSmartFolderID(), session);
                Criteria criteria = SmartFolderUtilities.getCriteriaForSmartFolder(smartFolder, session);
                List<Integer> hostIDs = new ArrayList<Integer>();
                for (Host host : HostPeer.doSelectNoHidden(criteria, session)) {
                    hostIDs.add(host.getHostID());
                }
                // No host matched, so HostID IS NULL stands for no hosts instead of an empty IN
                // list; it is the counterpart of the IS NOT NULL clause used for all hosts.
                if (hostIDs.isEmpty()) {
                    return new Where("hosts", "HostID", Where.Operator.IS_NULL);
                }
                return new Where("hosts", "HostID", Where.Operator.IN, Types.INTEGER, hostIDs.toArray(new Integer[0]));
            }
            default:
                return new Where("hosts", "HostID", Where.Operator.IS_NOT_NULL);
        }
    }

    /**
     * The hosts the task works on.
     */
    protected List<Host> selectHosts(ScheduledTask task, Context context) throws SQLException {
        // The connection closes when the list is returned; the criteria also ask for the host
        // properties the host job scheduler fills in for its selections.
        try (TNConnection connection = context.beginConnection()) {
            Criteria criteria = new Criteria(getHostWhereClause(task, connection));
            HostJobScheduler.addPropertiesToPopulateForHostSelectCriteria(criteria);
            return HostPeer.doSelectNoHidden(criteria, connection);
        }
    }

    /**
     * Keeps the order of the hosts, one ID per host.
     */
    private static List<Integer> hostIDs(List<Host> hosts) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Host host : hosts) {
            ids.add(host.getHostID());
        }
        return ids;
    }

    public void performTask(TaskContext taskContext, Context context) throws SQLException {
        // The cast comes before the try, so a task context of another class throws
        // ClassCastException to the caller instead of being logged.
        ScheduledTask task = ((CoreTaskContext) taskContext).scheduledTask;
        try {
            switch (type) {
                case UPDATE_HOSTS:
                    // The selected hosts are queued as UPDATE jobs, and the host scheduler is then
                    // poked to pick them up.
                    queueHostJobs(selectHosts(task, context), HostUpdaterJob.Action.UPDATE, context);
                    break;
                case SCAN_FOR_RECOMMENDATIONS:
                    new HostScanForRecommendationsCommand(hostIDs(selectHosts(task, context)), context).execute();
                    break;
                case SCAN:
                    new HostScanForOpenPortsCommand(hostIDs(selectHosts(task, context)), context).execute();
                    break;
                case DISCOVER_HOSTS:
                    queueDiscovery(task, context);
                    break;
                case ALERT_SUMMARY:
                    Notifications.sendAlertSummary(task, context);
                    break;
                case RUN_SCRIPT:
                    runScript(task.getFilename(), context);
                    break;
                case DIRECTORY_SYNCHRONIZATION: {
                    // The directory synchronization runs in this thread, so the task does not
                    // finish until the job has run.
                    DirectorySynchronizeJob job = new DirectorySynchronizeJob(task.getHostGroupID(), context);
                    job.run();
                    break;
                }
                case VIRTUAL_HOST_SYNCHRONIZATION:
                    VirtualSync.doLockedSync(task.getHostGroupID(), true, context);
                    break;
                case CLOUD_HOST_SYNCHRONIZATION:
                    CloudSync.getInstance().doLockedSync(context, task.getHostGroupID());
                    break;
                case USER_SYNCHRONIZATION:
                    synchronizeUsers(context);
                    break;
                case SOFTWARE_INVENTORY:
                    new ProcessSoftwareUpdateInventoryCommand(context, false).execute();
                    break;
                case SUSPICIOUS_OBJECTS_UPDATE:
                    new SuspiciousObjectsUpdateCommand(context).execute();
                    break;
                default:
                    // Reached for NONE, and for REPORT or COMPONENT_UPDATE only on a base
                    // instance, since create gives those kinds subclasses that override this
                    // method.
                    log.warn("Scheduled task " + task.getName() + " has no kind to run");
            }
        } catch (SQLException ex) {
            // SQLException is rethrown to the caller; every other exception, including those of
            // the script and command paths, is logged with the task's name and swallowed.
            throw ex;
        } catch (Exception ex) {
            log.error("Scheduled task " + task.getName() + " failed", ex);
        }
    }

    /**
     * Queues a discovery of the task's addresses, as the discover-computers screen does.
     */
    static void queueDiscovery(ScheduledTask task, Context context) throws Exception {
        DiscoveryJob discoveryJob = new DiscoveryJob();
        discoveryJob.setHostGroupID(task.getHostGroupID());
        discoveryJob.setIPRange(task.getIPRange());
        discoveryJob.setScanDiscoveredHosts(task.getScanDiscoveredHosts());
        discoveryJob.setResolveIPs(task.getResolveIPs());
        // Validation runs before a connection is opened, so a job that fails it leaves nothing
        // saved and no event recorded.
        discoveryJob.validate();
        // The job and its system event are saved on one connection, and the discovery scheduler is
        // poked only after that connection has closed.
        try (TNConnection connection = context.beginConnection()) {
            discoveryJob.save(connection);
            SystemEventPeer.saveEvent(SystemEvent.Type.DISCOVER_HOSTS_REQUESTED, connection);
        }
        Scheduler.poke(JobScheduler.Type.DISCOVERY, null, context.getTenantInfo());
    }

    protected static void queueHostJobs(List<Host> hosts, HostUpdaterJob.Action action, Context context) throws SQLException {
        // The cast assumes that the scheduler registered for the HOST type is a HostJobScheduler.
        // The poke follows the queueing so the scheduler finds the new jobs.
        HostJobScheduler scheduler = (HostJobScheduler) Scheduler.getJobScheduler(JobScheduler.Type.HOST);
        scheduler.queueHostJobs(hosts, false, action, context);
        Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
    }

    /**
     * Brings the administrators up to date with the groups of the user directory, as the directory wizard
     * does.
     */
    static void synchronizeUsers(Context context) throws Exception {
        Directory directory;
        List<SSOGroup> groups;
        try (TNConnection connection = context.beginConnection()) {
            // Only directories whose HostGroupID is 0 are considered; if there are several, the
            // first one returned is used.
            List<Directory> directories = DirectoryPeer.doSelect(new Criteria(new Where("HostGroupID", Integer.valueOf(0))), connection);
            if (directories.isEmpty()) {
                log.info("No user directory to synchronize for tenant " + context.getTenantInfo().getID());
                return;
            }
            directory = directories.get(0);
            groups = SSOGroupPeer.doSelect(new Criteria(), connection);
            // Every stored group is marked as selected, so the sync covers all of the directory's
            // groups.
            for (SSOGroup group : groups) {
                group.setSelected(true);
            }
        }
        // The work runs in three phases: the read on one connection, preSync on a second, and
        // doSync in a transaction, with the same UserUtilities instance used for both calls.
        UserUtilities userUtilities = new UserUtilities();
        try (TNConnection connection = context.beginConnection()) {
            userUtilities.preSync(groups, directory, connection);
        }
        TNTransaction transaction = null;
        try {
            // The finally block rolls back when beginTransaction, doSync or commit throws, and it
            // also runs after a successful commit.
            transaction = context.beginTransaction();
            userUtilities.doSync(transaction);
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Runs a BeanShell script of the scripts folder with the task's context in the variable "context".
     */
    static void runScript(String filename, Context context) throws Exception {
        // Each run gets a new interpreter, so no script variables carry over between runs. Besides
        // "context", the script also sees this class's logger as "log". A name that getScript
        // rejects throws an IOException, which performTask logs.
        bsh.Interpreter interpreter = new bsh.Interpreter();
        interpreter.set("context", context);
        interpreter.set("log", log);
        interpreter.eval(Scripts.getScript(filename));
    }
}
