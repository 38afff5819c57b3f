/*
 * Drives the list screen for time-scheduled and event-based tasks. processRequest checks the view
 * right, reads the mode parameters, and restores the administrator's saved sort, grouping and
 * search settings, saving any the request changed. It then runs whichever of DUPLICATE, DELETE,
 * ENABLE, DISABLE and EXECUTE the request names, each in its own transaction, and reports failures
 * as messages. Last, it loads the table through the shared search, sorting, paging and grouping
 * helpers. The private helpers copy event-based actions and conditions onto duplicated tasks and
 * flag hosts for component update tasks; the getters hand the results to the page.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.EventBasedTaskAction;
import com.dranotix.manager.core.db.EventBasedTaskActionPeer;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.EventBasedTaskConditionPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ReportTemplateMetadata;
import com.dranotix.manager.core.db.ReportTemplateMetadataPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskAdministrators;
import com.dranotix.manager.core.db.ScheduledTaskAdministratorsPeer;
import com.dranotix.manager.core.db.ScheduledTaskContacts;
import com.dranotix.manager.core.db.ScheduledTaskContactsPeer;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds per-request screen state: processRequest configures and fills the helper objects and the
 * list, and the page reads them back through the getters afterwards.
 */
public class ScheduledTasksBean extends ScreenBean implements IMultiColumnSearch {

    /**
     * Overwritten from the eventBased request parameter on every request; it picks the
     * settings-key prefix and whether rows with or without an Event are listed.
     */
    private boolean eventBased = true;
    /**
     * Prefix for every administrator setting of this screen, so the two modes keep separate
     * preferences: in scheduled mode the sort column is stored under
     * scheduledTasks.sortColumnName, in event mode under eventBasedTasks.sortColumnName.
     */
    private String screenSettingKey = null;
    /**
     * Null until processRequest reaches its load step; after that it holds only tasks that passed
     * isCanDisplay, with summary fields populated.
     */
    private List<ScheduledTask> list = null;

    /**
     * The bean passes itself as the IMultiColumnSearch the search helper works with.
     */
    private AdvancedSearch2<ScheduledTask> search = new AdvancedSearch2<ScheduledTask>(this);
    private Sorting2<ScheduledTask> sorting = new Sorting2<ScheduledTask>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    /**
     * Changed only when the request carries the parameter; when true the listing is limited to
     * report tasks.
     */
    private boolean embeddedForReport = false;

    /**
     * Throws AuthenticationException before anything else when TASK_VIEW is missing, so no
     * settings are read and no command runs for such users. Command failures are logged and turned
     * into messages rather than thrown, so the table still renders after a failed command; only a
     * failed load throws ModelException.
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        if (!can(Rights.Right.TASK_VIEW)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        // Without the parameter the field keeps its current value, false for a new bean.
        if (!isParameterNull("embeddedForReport")) {
            this.embeddedForReport = getParameterAsBoolean("embeddedForReport");
        }
        this.eventBased = getParameterAsBoolean("eventBased");
        log.debug("eventBased = " + this.eventBased);
        this.screenSettingKey = this.eventBased ? "eventBasedTasks." : "scheduledTasks.";

        // name is searched as a VARCHAR column of the scheduledtasks table; summaryType gets its
        // own mapping.
        search.addSearchColumnMap("name", "scheduledtasks", "Name", Types.VARCHAR);
        search.addSearchColumnMap("summaryType", "summaryType");
        search.setNumberOfAdvancedSearchBars(1);
        SortingDefinitions.setSortingForScheduledTasks(sorting);
        grouping.setLocale(this.locale);

        // Stays empty unless searches are persisted, so Helpers2 then starts without a restored
        // search.
        String lastSearch = "";
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, this.screenSettingKey + "search"));
        }

        // The stored settings act only as defaults (sort by name ascending, platform page size, no
        // grouping); the request may override them, and the helpers record whether it did.
        Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable",
                getAdministratorSettingAsString(new AdminSettingKey(namespace, this.screenSettingKey + "sortColumnName"), "name"),
                getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, this.screenSettingKey + "sortAsc"), true),
                getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
                getAdministratorSettingAsString(new AdminSettingKey(namespace, this.screenSettingKey + "groupByColumnName"), ""),
                lastSearch);

        // Only changes made by this request are written back, so the next visit restores them.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, this.screenSettingKey + "sortColumnName"), sorting
                    .getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, this.screenSettingKey + "sortAsc"), sorting.isAsc());
        }
        if (grouping.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, this.screenSettingKey + "groupByColumnName"), grouping
                    .getColumnNameWithEmptyForNull());
        }
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            saveSearch(search, new AdminSettingKey(namespace, this.screenSettingKey + "search"));
        }

        // Each selected ID is copied inside one transaction, so any failure discards all the
        // copies of this request.
        if (isCommand("DUPLICATE")) {
            if (can(Rights.Right.TASK_CREATE)) {
                TNTransaction transaction = null;
                try {
                    transaction = context.beginTransaction();
                    Integer[] ids = getArgumentsAsIntegers();

                    String selected = ""; // ids of the new copies, selected
                                          // in the table afterwards
                    for (Integer id : ids) {
                        // Marking the loaded object new makes save insert a fresh row. The name is
                        // made unique and the last run time cleared. After save,
                        // getScheduledTaskID returns the copy's ID, while id still holds the
                        // source's.
                        ScheduledTask task = ScheduledTaskPeer.retrieveByPK(id, transaction);
                        task.setNew(true);
                        task.setName(ScheduledTaskPeer.getUniqueName(task.getName(), transaction));
                        task.setLastRunTime(null);
                        task.save(transaction);

                        int taskType = task.getType();
                        Integer newScheduledTaskID = task.getScheduledTaskID();

                        // Only core report and alert summary tasks have administrator and contact
                        // rows; each row is read by the source ID and reinserted under the new ID.
                        if (task.isCoreTaskType()
                                && (taskType == CoreScheduledTaskType.Type.REPORT.intValue() || taskType == CoreScheduledTaskType.Type.ALERT_SUMMARY
                                        .intValue())) {

                            // copy Admins
                            List<ScheduledTaskAdministrators> taskAdmins = ScheduledTaskAdministratorsPeer.doSelect(new Criteria()
                                    .where("ScheduledTaskID", id), transaction);
                            for (ScheduledTaskAdministrators taskAdmin : taskAdmins) {
                                taskAdmin.setNew(true);
                                taskAdmin.setScheduledTaskID(newScheduledTaskID);
                                taskAdmin.save(transaction);
                            }

                            // copy contacts
                            List<ScheduledTaskContacts> taskContacts = ScheduledTaskContactsPeer.doSelect(new Criteria().where(
                                    "ScheduledTaskID", id), transaction);
                            for (ScheduledTaskContacts taskContact : taskContacts) {
                                taskContact.setNew(true);
                                taskContact.setScheduledTaskID(newScheduledTaskID);
                                taskContact.save(transaction);
                            }
                        }

                        // Event-based copies get the source's actions and conditions; the helpers'
                        // return values are not used here.
                        if (task.isEventBasedTaskType()) {
                            // copy event based task actions
                            duplicateTaskActions(id, task, transaction);
                            // copy event based task conditions
                            duplicateTaskConditions(id, task, transaction);
                        }

                        task.auditCreated(transaction);

                        // Builds a comma list of new IDs: copies 41 and 42 give "41,42".
                        if (!selected.isEmpty()) {
                            selected += ",";
                        }

                        selected += task.getScheduledTaskID();
                    }

                    // Queues client script that selects the copies once the page loads, e.g.
                    // mainTableSelectItems([41,42]).
                    this.onloadCustom("mainTableSelectItems([" + selected + "])");
                    context.commit(transaction);
                    // Triggers and the scheduler are refreshed only after commit, so they act on
                    // the committed copies.
                    Triggers.reloadTriggers(true, context);
                    pokeScheduler(JobScheduler.Type.SCHEDULEDTASK);
                } catch (Exception e) {
                    log.error("Error unable to create new item: ", e);
                    setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                } finally {
                    // Runs on every exit, success or failure, after the commit on the success
                    // path.
                    context.rollback(transaction);
                }
            } else {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
        }

        // Tasks are loaded with one IN query; IDs that match no row are simply absent from the
        // list.
        if (isCommand("DELETE")) {
            if (can(Rights.Right.TASK_DELETE)) {
                TNTransaction transaction = null;
                try {
                    transaction = context.beginTransaction();
                    Integer[] ids = getArgumentsAsIntegers();

                    List<ScheduledTask> scheduledTasks = ScheduledTaskPeer.doSelect(new Criteria().where(
                            "ScheduledTaskID", Where.IN, Types.INTEGER, ids), transaction);

                    // Triggers need reloading only if at least one removed task was event-based.
                    boolean anyEBTs = false;
                    for (ScheduledTask scheduledTask : scheduledTasks) {
                        if (scheduledTask.isEventBasedTaskType()) {
                            anyEBTs = true;
                        }
                        scheduledTask.auditDeleted(transaction);
                    }
                    // Hosts are flagged before the rows are deleted and in the same transaction,
                    // so a failed delete leaves no flags behind.
                    requireUpdateOnHosts(scheduledTasks, transaction);

                    for (ScheduledTask scheduledTask : scheduledTasks) {
                        scheduledTask.delete(transaction);
                    }
                    context.commit(transaction);
                    pokeScheduler(JobScheduler.Type.SCHEDULEDTASK);
                    if (anyEBTs) {
                        Triggers.reloadTriggers(true, context);
                    }
                } catch (Exception e) {
                    // A constraint violation means another record still refers to the task, so the
                    // user gets an in-use warning instead of the generic error.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(Severity.WARNING, rm.getString("error.scheduledTaskInUse"));
                    } else {
                        log.error("Error unable to delete: ", e);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                    }
                } finally {
                    context.rollback(transaction);
                }
            } else {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
        }

        // Unlike DUPLICATE, DELETE and EXECUTE, a missing TASK_UPDATE right skips this command
        // with no message.
        if (isCommand("ENABLE") && can(Rights.Right.TASK_UPDATE)) {
            TNTransaction transaction = null;
            try {
                transaction = context.beginTransaction();
                Integer[] ids = getArgumentsAsIntegers();
                List<ScheduledTask> scheduledTasks = ScheduledTaskPeer.doSelect(new Criteria().where(
                        "ScheduledTaskID", Where.IN, Types.INTEGER, ids), transaction);

                for (ScheduledTask task : scheduledTasks) {
                    // The next run time is reset through setNextRunTime before the task is enabled
                    // and saved.
                    task.setNextRunTime();
                    task.setEnabled(true);
                    task.save(transaction);
                    task.auditUpdated(transaction);
                }
                // Component update tasks flag their hosts in the same transaction as the state
                // change.
                requireUpdateOnHosts(scheduledTasks, transaction);
                context.commit(transaction);
                Triggers.reloadTriggers(true, context);
            } catch (Exception ex) {
                log.error("Error unable to enable task(s): ", ex);
                setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
            } finally {
                context.rollback(transaction);
            }
        }

        if (isCommand("DISABLE") && can(Rights.Right.TASK_UPDATE)) {
            TNTransaction transaction = null;
            try {
                transaction = context.beginTransaction();
                Integer[] ids = getArgumentsAsIntegers();
                List<ScheduledTask> scheduledTasks = ScheduledTaskPeer.doSelect(new Criteria().where(
                        "ScheduledTaskID", Where.IN, Types.INTEGER, ids), transaction);

                // Only the enabled flag changes; the next run time is left as stored.
                for (ScheduledTask task : scheduledTasks) {
                    task.setEnabled(false);
                    task.save(transaction);
                    task.auditUpdated(transaction);
                }
                requireUpdateOnHosts(scheduledTasks, transaction);
                context.commit(transaction);
                Triggers.reloadTriggers(true, context);
            } catch (Exception ex) {
                log.error("Error unable to disable task(s): ", ex);
                setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
            } finally {
                context.rollback(transaction);
            }
        }

        // Takes one task ID, not a list.
        if (isCommand("EXECUTE")) {
            if (can(Rights.Right.TASK_EXECUTE)) {
                TNTransaction transaction = null;
                try {
                    transaction = context.beginTransaction();
                    Integer id = getArgumentsAsInteger();
                    ScheduledTask task = ScheduledTaskPeer.retrieveByPK(id, transaction);
                    // The run does not happen in this request: the scheduler, poked after commit,
                    // picks up the task whose next run time is now. The SystemEvent records the
                    // manual start.
                    task.setNextRunTime(new Date()); // due now, picked up by the scheduler
                    task.save(transaction);
                    SystemEventPeer.saveEvent(SystemEvent.Type.SCHEDULED_TASK_EXECUTED, ScheduledTask.class, task.getScheduledTaskID(),
                            task.getName(), transaction);
                    context.commit(transaction);
                    pokeScheduler(JobScheduler.Type.SCHEDULEDTASK);
                    setMessage(Severity.CHECK, rm.getString("scheduledTasks.runningTask") + " " + task.getName());
                } catch (Exception e) {
                    log.error("Error unable to update item: ", e);
                    setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
                } finally {
                    context.rollback(transaction);
                }
            } else {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
        }

        // Tasks and lookup tables are read over the TN connection, report template metadata over
        // the T0 connection; both are closed in finally.
        TNConnection tnConnection = null;
        T0Connection t0Connection = null;
        try {
            tnConnection = context.beginConnection();
            t0Connection = context.beginT0Connection();

            Criteria crit = new Criteria();

            // Rows with an Event belong to the event-based screen, rows without one to the
            // time-scheduled screen.
            if (eventBased) {
                crit.setWhere(new Where("Event", Where.IS_NOT_NULL));
            } else {
                crit.setWhere(new Where("Event", Where.IS_NULL));
            }

            if (this.embeddedForReport) {
                crit.and(new Where("Type", CoreScheduledTaskType.Type.REPORT.getValue()));
            }

            // Java-side paging is forced, which lets postSelect page the list after the rows the
            // user may not see have been removed.
            paging.setForceJavaPaging(true);

            Helpers2.preSelect(crit, sorting, paging, search, grouping);

            // retrieve the tasks for this screen, dropping the ones the user may not see
            list = ScheduledTaskPeer.doSelect(crit, tnConnection);

            // Removing through the iterator avoids ConcurrentModificationException; setContext
            // comes first because isCanDisplay runs on the task itself.
            Iterator<ScheduledTask> it = list.iterator();
            while (it.hasNext()) {
                ScheduledTask task = it.next();
                task.setContext(context);
                if (!task.isCanDisplay(tnConnection)) {
                    it.remove();
                }
            }

            // retrieve the possible targets used to fill the summary fields

            // get target hosts
            List<LightHost> hosts = LightHostPeer.doSelectNoHidden(new Criteria(), tnConnection);

            // get target smart folders
            List<SmartFolder> smartFolders = SmartFolderPeer.doSelect(new Criteria(), tnConnection);

            List<HostGroup> hostGroups = HostGroupUtilities.getHostGroupList(context, true, true, true, true, 0, tnConnection);

            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), tnConnection);

            List<ReportTemplateMetadata> metadatas = ReportTemplateMetadataPeer.doSelect(new Criteria(), t0Connection);

            // The lookup lists are read in full once, not per task, and handed over so every
            // remaining task gets its summary fields filled from them.
            ScheduledTaskPeer.populateSummaryFields(list, hosts, smartFolders, hostGroups, securityProfiles, metadatas, tnConnection);
            // Applies the sorting, grouping and paging prepared by preSelect to the filtered list.
            Helpers2.postSelect(list, crit, sorting, paging, search, grouping, context);

        } catch (Exception ex) {
            // Any load failure, including in the visibility checks, is rethrown wrapped so the
            // caller sees the cause.
            throw new ModelException("Error loading data", ex);
        } finally {
            // Both connections are closed whether or not the load succeeded.
            context.close(tnConnection);
            context.close(t0Connection);
        }

        return true;
    }

    public boolean isEventBased() {
        return eventBased;
    }

    public List<ScheduledTask> getList() {
        return list;
    }

    public Sorting2<ScheduledTask> getSorting() {
        return sorting;
    }

    public AdvancedSearch2<ScheduledTask> getSearch() {
        return search;
    }

    public Paging2 getPaging() {
        return paging;
    }

    public Grouping2 getGrouping() {
        return grouping;
    }

    /**
     * Null until processRequest has set the mode.
     */
    public String getSettingKey() {
        return screenSettingKey;
    }

    /**
     * Any failure while reading the resource, including an Error, yields an empty title instead of
     * breaking the page.
     */
    @Override
    public String getTitle() {
        try {
            if (eventBased) {
                return getResource("eventBasedTasks.title").getString(locale);
            } else {
                return getResource("scheduledTasks.title").getString(locale);
            }
        } catch (Throwable t) {

            return "";
        }

    }

    /**
     * Always false: no search converter is supplied for this screen's search.
     */
    public boolean implementsASearchConverter() {
        return false;
    }

    /**
     * duplicateTaskActions - reads an event based task in the database and creates duplicate instances of the event based task actions associated to the specified id
     * 
     * @throws ModelException
     * @throws SQLException
     * @throws ValidationException
     */
    private boolean duplicateTaskActions(Integer oriScheduledTaskID, ScheduledTask scheduledTask, TNSession session)
            throws ModelException, SQLException, ValidationException {
        // Source actions are read by the original ID in ascending Type order, and the copies are
        // inserted in that same order.
        List<EventBasedTaskAction> actionList = EventBasedTaskActionPeer.doSelect(new Criteria().where(
                "ScheduledTaskID", oriScheduledTaskID).orderBy(
                EventBasedTaskAction.getSchemaTableStatic().get("Type"), true), session);

        // make sure that there are no event based task actions associated with
        // this task id
        EventBasedTaskActionPeer.doDelete(new Where("ScheduledTaskID", scheduledTask.getScheduledTaskID()),
                session);

        // True once at least one action is copied, false when the source had none.
        boolean foundSubscriber = false;
        for (EventBasedTaskAction action : actionList) {
            action.setNew(true);
            action.setScheduledTaskID(scheduledTask.getScheduledTaskID());
            // A ValidationException here aborts the caller's whole duplicate transaction, not just
            // this action.
            action.validate();
            action.save(session);
            foundSubscriber = true;
        }
        return foundSubscriber;
    }

    /**
     * duplicateTaskConditions - reads an event based task in the database and creates duplicate instances of the event based task conditions associated to the specified id
     * 
     * @throws ModelException
     * @throws SQLException
     * @throws ValidationException
     */
    private boolean duplicateTaskConditions(Integer oriScheduledTaskID, ScheduledTask scheduledTask, TNSession session)
            throws ValidationException, ModelException, SQLException {
        // Source conditions are read in ascending ID order, so the copies keep the source's order.
        List<EventBasedTaskCondition> conditionList = EventBasedTaskConditionPeer.doSelect(new Criteria().where(
                "ScheduledTaskID", oriScheduledTaskID).orderBy(
                EventBasedTaskCondition.getSchemaTableStatic().get("EventBasedTaskConditionID"), true), session);

        // make sure that there are no event based task conditions associated
        // with this task id
        EventBasedTaskConditionPeer.doDelete(new Where("ScheduledTaskID", scheduledTask
                .getScheduledTaskID()), session);

        // True once at least one condition is copied, false when the source had none.
        boolean foundSubscriber = false;
        for (EventBasedTaskCondition condition : conditionList) {
            condition.setNew(true);
            condition.setScheduledTaskID(scheduledTask.getScheduledTaskID());
            condition.validate();
            condition.save(session);
            foundSubscriber = true;
        }
        return foundSubscriber;
    }

    public boolean isEmbeddedForReport() {
        return embeddedForReport;
    }

    /**
     * Exposes the report task type as its int value for the page.
     */
    public int getScheduledReportType() {
        return CoreScheduledTaskType.Type.REPORT.intValue();
    }

    /**
     * requireUpdateOnHosts - sets flag on hosts affected by updating the component update task
     * 
     * @throws SQLException
     */
    private void requireUpdateOnHosts(List<ScheduledTask> scheduledTasks, TNTransaction transaction) throws SQLException {

        // Only COMPONENT_UPDATE tasks add a filter, built from the task's filter type, host group,
        // security profile and host; getHostFilterType is unboxed, so a null there throws into the
        // caller's catch.
        List<HostFilter> affectedHosts = new ArrayList<HostFilter>();

        for (ScheduledTask scheduledTask : scheduledTasks) {
            if (scheduledTask.getType().equals(CoreScheduledTaskType.Type.COMPONENT_UPDATE.getValue())) {
                affectedHosts.add(new HostFilter(scheduledTask.getHostFilterType().intValue(), scheduledTask.getHostGroupID(), scheduledTask
                        .getSecurityProfileID(), scheduledTask.getHostID(), this.context));
            }
        }

        // Each filter is applied in the caller's transaction, so the host flags commit or roll
        // back together with the task change.
        if (!affectedHosts.isEmpty()) {
            for (HostFilter hostFilter : affectedHosts) {
                HostPeer.requireUpdateOnHosts(hostFilter, transaction);
            }
        }

    }

}
