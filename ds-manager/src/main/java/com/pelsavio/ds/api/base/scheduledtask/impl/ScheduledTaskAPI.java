/*
 * Exposes scheduled tasks through create, list, search, describe, modify and delete calls,
 * translating between the stored task rows and the API's ScheduledTask objects. Each call takes
 * the UserContext from a request attribute and uses it to open connections and run commands.
 * Create and modify both go through save, which copies the request's non-null fields onto a row
 * with apply, attaches save hooks and runs ScheduledTaskSaveCommand. Reads go through convert,
 * which fills in the type-specific parameters. Rows whose stored type has no ScheduledTask.Type
 * are skipped by search and reported as not found by describe.
 */
package com.pelsavio.ds.api.base.scheduledtask.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ScheduledTaskDeleteCommand;
import com.dranotix.manager.core.command.ScheduledTaskSaveCommand;
import com.dranotix.manager.core.db.DiscoveryJob;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ReportTemplateMetadata;
import com.dranotix.manager.core.db.ReportTemplateMetadataPeer;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.reporttemplate.objects.ReportTemplate;
import com.pelsavio.ds.api.base.scheduledtask.contract.IScheduledTaskAPI;
import com.pelsavio.ds.api.base.scheduledtask.objects.CheckForSecurityUpdatesTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.DiscoverComputersTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.GenerateReportTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.Recipients;
import com.pelsavio.ds.api.base.scheduledtask.objects.RunScriptTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScanForIntegrityChangesTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScanForMalwareTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScanForOpenPortsTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScanForRecommendationsTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScheduledTask;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScheduledTasks;
import com.pelsavio.ds.api.base.scheduledtask.objects.SendAlertSummaryTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.SendPolicyTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.SynchronizeCloudAccountTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.SynchronizeDirectoryTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.SynchronizeVCenterTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.TagFilter;
import com.pelsavio.ds.api.base.scheduledtask.objects.TimeRange;
import com.pelsavio.ds.api.base.scheduledtask.objects.UpdateSuspiciousObjectsListTaskParameters;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ScheduledTaskAPI extends API<Integer>
        implements IScheduledTaskAPI {

    // Call the base class's constructor
    // and configure the search parameters for this API
    public ScheduledTaskAPI() {
        // Binds the API to the scheduled task table. Each following call registers one searchable
        // field, pairing a name with a second name and a kind of comparison (string, choice,
        // boolean or date). The type field's allowed choices come from the ScheduledTask.Type
        // value map.
        super(com.dranotix.manager.core.db.ScheduledTask.getSchemaTableStatic());
        this.addStringSearchColumn("name", "Name");
        this.addChoiceSearchColumn("type", "Type", APIEnum.getValueMap(ScheduledTask.Type.class));
        this.addBooleanSearchColumn("enabled", "Enabled");
        this.addStringSearchColumn("timeZone", "TimeZoneID");
        this.addDateSearchColumn("lastRunTime", "LastRunTime");
        this.addDateSearchColumn("nextRunTime", "NextRunTime");
    }

    @Override
    public ScheduledTasks listScheduledTasks(HttpServletRequest request) throws Exception {
        // Listing is a search with a null filter, so what a null filter selects is decided by
        // getFilteredCriteria and filterPostProcess.
        return this.searchScheduledTasks(request, null);
    }

    @Override
    public ScheduledTasks searchScheduledTasks(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        List<com.dranotix.manager.core.db.ScheduledTask> dbScheduledTasksList = new ArrayList<>();
        // The connection is closed when this block ends, before conversion; convert opens any
        // further connections it needs through the context, such as the T0 connection for report
        // tasks.
        try (TNConnection connection = context.beginConnection()) {
            Criteria criteria = getFilteredCriteria(searchFilter, context);
            dbScheduledTasksList = ScheduledTaskPeer.doSelect(criteria, connection);
            // This count is taken before post-processing and type filtering, so it can exceed the
            // response count set below. For example, 10 rows pulled with 2 of unmapped type gives
            // 10 here and 8 there, if post-processing removes none.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", dbScheduledTasksList.size());
            // The same list object is passed here and iterated below, so any change
            // filterPostProcess makes to it is what the loop sees.
            filterPostProcess(searchFilter, (List) dbScheduledTasksList);
        }

        ScheduledTasks responseList = new ScheduledTasks();
        for (com.dranotix.manager.core.db.ScheduledTask dbScheduledTask : dbScheduledTasksList) {
            // Rows of a type the API does not model are dropped silently rather than failing the
            // whole listing.
            if (isValidType(dbScheduledTask)) {
                responseList.add(convert(dbScheduledTask, context));
            }
        }
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    @Override
    public ScheduledTask createScheduledTask(HttpServletRequest request, ScheduledTask requestScheduledTask) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A missing body is refused before any database work. The fresh row reports isNew, which
        // lets apply set the type and namespace.
        if (requestScheduledTask == null) {
            throw new BadRequestException();
        }

        return save(new com.dranotix.manager.core.db.ScheduledTask(),
                requestScheduledTask,
                context);
    }

    @Override
    public ScheduledTask describeScheduledTask(HttpServletRequest request, Integer scheduledTaskID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        com.dranotix.manager.core.db.ScheduledTask dbScheduledTask;
        try (TNConnection connection = context.beginConnection()) {
            dbScheduledTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, connection);
        }

        // A task of a type outside ScheduledTask.Type is answered as not found, which keeps such
        // tasks hidden from this API.
        if (isValidType(dbScheduledTask)) {
            return convert(dbScheduledTask, context);
        } else {
            throw new NotFoundException();
        }
    }

    @Override
    public ScheduledTask modifyScheduledTask(HttpServletRequest request, Integer scheduledTaskID, ScheduledTask requestScheduledTask) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        com.dranotix.manager.core.db.ScheduledTask dbScheduledTask;
        try (TNConnection connection = context.beginConnection()) {
            // The row is looked up before the body is checked, so a lookup failure surfaces ahead
            // of a missing body.
            dbScheduledTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, connection);
        }

        if (requestScheduledTask == null) {
            throw new BadRequestException();
        }

        // Passing the stored row makes apply treat this as an update: the type cannot change, and
        // absent fields keep their stored values.
        return save(dbScheduledTask, requestScheduledTask, context);
    }

    @Override
    public void deleteScheduledTask(HttpServletRequest request, Integer scheduledTaskID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A null ID is rejected here rather than passed to the delete command.
        if (scheduledTaskID == null) {
            throw new BadRequestException();
        }

        try {
            new ScheduledTaskDeleteCommand(scheduledTaskID,
                    context).execute();
        } catch (ObjectNotFoundSQLException e) {
            // The task no longer exists; nothing to delete
        }
    }

    /**
     * Copies the request onto the row field by field. A null request field leaves the stored value
     * alone, so a partial body only changes what it names. Throws ValidationException before
     * anything is saved when the type is changed or invalid. The request object is returned as
     * given.
     */
    private ScheduledTask apply(
            com.dranotix.manager.core.db.ScheduledTask dbScheduledTask,
            ScheduledTask scheduledTask) throws ValidationException {
        if (scheduledTask.getName() != null) {
            dbScheduledTask.setName(scheduledTask.getName());
        }

        if (scheduledTask.getType() != null) {
            // The type is written only while the row is unsaved. The namespace is the one whose
            // task manager knows this type; if none does, the namespace stays unset.
            if (dbScheduledTask.isNew()) {
                dbScheduledTask.setType(scheduledTask.getType().getValue());
                Map<ScheduledTask.Type, Namespace> namespaceMap = getNamespaceMap();
                Namespace namespace = namespaceMap.get(scheduledTask.getType());
                if (namespace != null) {
                    dbScheduledTask.setNameSpace(namespace.toString());
                }
            } else if (scheduledTask.getType().getValue() != dbScheduledTask.getType().intValue()) {
                throw new ValidationException(
                        new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.cannotChangeType"));
            }
        }
        // check if the type is valid
        if (!isValidType(dbScheduledTask)) {
            throw new ValidationException(
                    new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskType"));
        }

        // The isNew flag is passed so schedule details can be applied differently for tasks
        // that are not yet saved: a new task without schedule details is refused there, and an
        // update without them keeps the stored schedule.
        ScheduleDetailsAPI.apply(dbScheduledTask, scheduledTask.getScheduleDetails(), dbScheduledTask.isNew());

        // Only a non-null flag overwrites the stored one, so an update without it keeps the task
        // enabled or disabled as before.
        if (scheduledTask.isEnabled() != null) {
            dbScheduledTask.setEnabled(scheduledTask.isEnabled());
        }

        // Task parameters are applied last, after the type has been fixed and checked.
        TaskParametersAPI.apply(dbScheduledTask, scheduledTask);

        return scheduledTask;
    }

    private ScheduledTask save(
            com.dranotix.manager.core.db.ScheduledTask dbScheduledTask,
            ScheduledTask scheduledTask, UserContext context) throws Exception {
        // The target hosts are captured before apply changes the row, so the hook below can reach
        // hosts under both the old and the new filter.
        HostFilter oldHostFilter = new HostFilter(dbScheduledTask.getHostFilterType(),
                dbScheduledTask.getSmartFolderID(),
                dbScheduledTask.getHostGroupID(),
                dbScheduledTask.getSecurityProfileID(),
                dbScheduledTask.getHostID(),
                context);

        // The row is changed in place; a ValidationException from here aborts before the save
        // command is built.
        this.apply(dbScheduledTask, scheduledTask);

        HostFilter newHostFilter = new HostFilter(dbScheduledTask.getHostFilterType(),
                dbScheduledTask.getSmartFolderID(),
                dbScheduledTask.getHostGroupID(),
                dbScheduledTask.getSecurityProfileID(),
                dbScheduledTask.getHostID(),
                context);

        // The request's run-now flag is handed to the command.
        ScheduledTaskSaveCommand saveCommand = new ScheduledTaskSaveCommand(dbScheduledTask,
                scheduledTask.isRunNow(),
                context);

        SendAlertSummaryTaskParameters sendAlertSummaryTaskParameters = scheduledTask.getSendAlertSummaryTaskParameters();
        // Recipients are written through a save hook so they are stored as part of the command's
        // save. A recipients list absent from the request adds no hook.
        if (sendAlertSummaryTaskParameters != null) {
            Recipients recipients = sendAlertSummaryTaskParameters.getRecipients();
            if (recipients != null) {
                saveCommand.addSaveHook(new RecipientsAPI(recipients));
            }
        }

        GenerateReportTaskParameters generateReportTaskParameters = scheduledTask.getGenerateReportTaskParameters();
        // This check is independent of the one above, so a request carrying both parameter sets
        // adds two recipient hooks.
        if (generateReportTaskParameters != null) {
            Recipients recipients = generateReportTaskParameters.getRecipients();
            if (recipients != null) {
                saveCommand.addSaveHook(new RecipientsAPI(recipients));
            }
        }

        // For component update tasks the component selection is forced to -1 on every save, and
        // host update flags are raised through the hook.
        if (dbScheduledTask.getType().intValue() == CoreScheduledTaskType.Type.COMPONENT_UPDATE.intValue()) {
            dbScheduledTask.setComponentSelection(-1L);
            saveCommand.addSaveHook(new SecurityUpdateSaveHook(oldHostFilter, newHostFilter));
        }

        try {
            // An AuthorizationException becomes a 403; any other failure propagates unchanged.
            saveCommand.execute();
        } catch (AuthorizationException ex) {
            throw new ForbiddenException();
        }

        // The response is rebuilt from the saved row, not echoed from the request, so it shows
        // stored values, such as the forced component selection.
        return convert(dbScheduledTask, context);
    }

    /**
     * Save hook that flags the hosts covered by a task's host filter for an update, running inside
     * the save command's transaction.
     */
    private class SecurityUpdateSaveHook implements ScheduledTaskSaveCommand.SaveHook {
        private HostFilter oldHostFilter;
        private HostFilter newHostFilter;

        public SecurityUpdateSaveHook(HostFilter oldHostFilter, HostFilter newHostFilter) {
            this.oldHostFilter = oldHostFilter;
            this.newHostFilter = newHostFilter;
        }

        @Override
        public void saveCallback(
                com.dranotix.manager.core.db.ScheduledTask dbScheduledTask,
                TNTransaction transaction) throws SQLException {
            // Both filters are flagged so hosts that leave the filter and hosts that enter it are
            // both marked; when the filter is unchanged, the same hosts are flagged twice.
            HostPeer.requireUpdateOnHosts(oldHostFilter, transaction);
            HostPeer.requireUpdateOnHosts(newHostFilter, transaction);
        }
    }

    // Determine whether the database-representation of a scheduled task
    // from the database is one of the types that we allow through this API
    private boolean isValidType(
            com.dranotix.manager.core.db.ScheduledTask dbScheduledTask) {
        // The enum lookup serves as the test: any exception it throws, not only an unknown value,
        // counts as invalid.
        try {
            ScheduledTask.Type.forValue(dbScheduledTask.getType());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // Given an instance of a saved scheduled task, aggregate all of
    // the aspects of that ScheduledTask and return a specific scheduled task implementation
    private ScheduledTask convert(
            com.dranotix.manager.core.db.ScheduledTask dbScheduledTask, UserContext context)
            throws SQLException {
        // Fails for types that have no enum value, so callers check isValidType first; save relies
        // on apply having done that check. The next run time is reported only for enabled tasks
        // and is null otherwise.
        ScheduledTask.Type type = ScheduledTask.Type.forValue(dbScheduledTask.getType());
        ScheduledTask scheduledTask = new ScheduledTask()
                .withID(dbScheduledTask.getScheduledTaskID())
                .withName(dbScheduledTask.getName())
                .withType(type)
                .withScheduleDetails(
                        ScheduleDetailsAPI.convert(dbScheduledTask, context))
                .withEnabled(dbScheduledTask.isEnabled())
                .withLastRunTime(dbScheduledTask.getLastRunTime())
                .withNextRunTime(dbScheduledTask.isEnabled() ? dbScheduledTask.getNextRunTime() : null);
        switch (type) {
            case CHECK_FOR_SECURITY_UPDATES:
                CheckForSecurityUpdatesTaskParameters.Timeout checkForSecurityUpdatesTimeout = null;
                // A null stored timeout stays null rather than being mapped to a Timeout value.
                if (dbScheduledTask.getTimeoutMinutes() != null) {
                    checkForSecurityUpdatesTimeout = CheckForSecurityUpdatesTaskParameters.Timeout.forValue(dbScheduledTask.getTimeoutMinutes());
                }
                return scheduledTask.withCheckForSecurityUpdatesTaskParameters(
                        new CheckForSecurityUpdatesTaskParameters()
                                .withComputerFilter(ComputerFilterAPI.convert(dbScheduledTask))
                                .withTimeout(checkForSecurityUpdatesTimeout));
            case CHECK_FOR_SOFTWARE_UPDATES:
                // This type carries no parameters, so only the common fields are returned.
                return scheduledTask;
            case DISCOVER_COMPUTERS:
                // The discovery type is RANGE when the stored IP range is a range and MASKED_IP
                // otherwise. Empty stored strings are reported as null, and a missing group ID is
                // reported as 0.
                return scheduledTask.withDiscoverComputersTaskParameters(
                        new DiscoverComputersTaskParameters()
                                .withDiscoveryType(DiscoveryJob.isIPRange(dbScheduledTask.getIPRange()) ? DiscoverComputersTaskParameters.DiscoveryType.RANGE : DiscoverComputersTaskParameters.DiscoveryType.MASKED_IP)
                                .withIP(dbScheduledTask.getIP().isEmpty() ? null : dbScheduledTask.getIP())
                                .withIPMask(dbScheduledTask.getMask().isEmpty() ? null : dbScheduledTask.getMask())
                                .withIPRangeLow(dbScheduledTask.getIPRangeFrom().isEmpty() ? null : dbScheduledTask.getIPRangeFrom())
                                .withIPRangeHigh(dbScheduledTask.getIPRangeTo().isEmpty() ? null : dbScheduledTask.getIPRangeTo())
                                .withScanDiscoveredComputers(dbScheduledTask.getScanDiscoveredHosts())
                                .withResolveIPs(dbScheduledTask.getResolveIPs())
                                .withComputerGroupID(dbScheduledTask.getHostGroupID() == null ? Integer.valueOf(0) : dbScheduledTask.getHostGroupID()));
            case GENERATE_REPORT:
                TimeRange timeRange = null;
                TagFilter tagFilter = null;
                // The report template is read on a separate T0 connection; its period and tag
                // filter flags decide whether a time range and a tag filter are included at all. A
                // tag string is attached only for the SPECIFIC_TAGS filter type.
                try (T0Connection t0Connection = context.beginT0Connection(Context.suggestSecondaryConnectionName())) {
                    ReportTemplateMetadata template = ReportTemplateMetadataPeer.retrieveByPK(dbScheduledTask.getReportTemplateMetadataID(), t0Connection);
                    if (template.getPeriodFilter()) {
                        timeRange = new TimeRange()
                                .withUnits(TimeRange.Units.forValue(dbScheduledTask.getReportTimeRangeUnit()))
                                .withValue(dbScheduledTask.getReportTimeRangeValue());
                    }
                    if (template.getTagFilter()) {
                        tagFilter = new TagFilter()
                                .withType(TagFilter.Type.forValue(dbScheduledTask.getTagFilterType()));
                        if (tagFilter.getType() == TagFilter.Type.SPECIFIC_TAGS) {
                            tagFilter.withTagString(dbScheduledTask.getTagFilterTagString());
                        }
                    }
                }
                return scheduledTask.withGenerateReportTaskParameters(
                        new GenerateReportTaskParameters()
                                .withReportTemplateID(dbScheduledTask.getReportTemplateMetadataID())
                                .withFormat(ReportTemplate.Format.forValue(dbScheduledTask.getReportFormat()))
                                .withClassification(GenerateReportTaskParameters.Classification.forValue(dbScheduledTask.getReportClassification()))
                                .withTimeRange(timeRange)
                                .withTagFilter(tagFilter)
                                .withRecipients(RecipientsAPI.convert(dbScheduledTask, context))
                                .withComputerFilter(ComputerFilterAPI.convert(dbScheduledTask)));
            case RUN_SCRIPT:
                return scheduledTask.withRunScriptTaskParameters(
                        new RunScriptTaskParameters()
                                .withFilename(dbScheduledTask.getFilename()));
            case SCAN_FOR_INTEGRITY_CHANGES:
                return scheduledTask.withScanForIntegrityChangesTaskParameters(
                        new ScanForIntegrityChangesTaskParameters()
                                .withComputerFilter(ComputerFilterAPI.convert(dbScheduledTask))
                                .withTrustedComputers(ScanForIntegrityChangesTaskParameters.TrustedComputers.forValue(dbScheduledTask.getTESScanType())));
            case SCAN_FOR_MALWARE:
                ScanForMalwareTaskParameters.Timeout scanForMalwareTimeout = null;
                if (dbScheduledTask.getTimeoutMinutes() != null) {
                    scanForMalwareTimeout = ScanForMalwareTaskParameters.Timeout.forValue(dbScheduledTask.getTimeoutMinutes());
                }
                return scheduledTask.withScanForMalwareTaskParameters(
                        new ScanForMalwareTaskParameters()
                                .withComputerFilter(ComputerFilterAPI.convert(dbScheduledTask))
                                .withTimeout(scanForMalwareTimeout));
            case SCAN_FOR_OPEN_PORTS:
                return scheduledTask.withScanForOpenPortsTaskParameters(
                        new ScanForOpenPortsTaskParameters()
                                .withComputerFilter(ComputerFilterAPI.convert(dbScheduledTask)));
            case SCAN_FOR_RECOMMENDATIONS:
                return scheduledTask.withScanForRecommendationsTaskParameters(
                        new ScanForRecommendationsTaskParameters()
                                .withComputerFilter(ComputerFilterAPI.convert(dbScheduledTask)));
            case SEND_ALERT_SUMMARY:
                return scheduledTask.withSendAlertSummaryTaskParameters(
                        new SendAlertSummaryTaskParameters()
                                .withRecipients(RecipientsAPI.convert(dbScheduledTask, context)));
            case SEND_POLICY:
                return scheduledTask.withSendPolicyTaskParameters(
                        new SendPolicyTaskParameters()
                                .withComputerFilter(ComputerFilterAPI.convert(dbScheduledTask)));
            case SYNCHRONIZE_CLOUD_ACCOUNT:
                return scheduledTask.withSynchronizeCloudAccountTaskParameters(
                        new SynchronizeCloudAccountTaskParameters()
                                .withComputerGroupID(dbScheduledTask.getHostGroupID()));
            case SYNCHRONIZE_DIRECTORY:
                return scheduledTask.withSynchronizeDirectoryTaskParameters(
                        new SynchronizeDirectoryTaskParameters()
                                .withComputerGroupID(dbScheduledTask.getHostGroupID()));
            case SYNCHRONIZE_USERS:
                // This type carries no parameters, so only the common fields are returned.
                return scheduledTask;
            case SYNCHRONIZE_VCENTER:
                return scheduledTask.withSynchronizeVCenterTaskParameters(
                        new SynchronizeVCenterTaskParameters()
                                .withComputerGroupID(dbScheduledTask.getHostGroupID()));
            case UPDATE_SUSPICIOUS_OBJECTS_LIST:
                return scheduledTask.withUpdateSuspiciousObjectsListTaskParameters(
                        new UpdateSuspiciousObjectsListTaskParameters()
                                .withComputerFilter(ComputerFilterAPI.convert(dbScheduledTask)));
            default:
                // Types without a case here are returned with only the common fields filled in.
                return scheduledTask;
        }
    }

    // Retrieve the mapping of scheduled task types to their respective namespace values
    private static Map<ScheduledTask.Type, Namespace> getNamespaceMap() {
        Map<ScheduledTask.Type, Namespace> map = new HashMap<>();
        List<Namespace> namespaceList = Namespace.values();
        // Check every task type against the task managers of all namespaces to find the correct namespace
        for (Namespace namespace : namespaceList) {
            Platform platform = Platform.getPlatform(namespace);
            for (ScheduledTask.Type type :
                    ScheduledTask.Type.values()) {
                AbstractTaskType taskType = platform.getScheduledTaskManager().getTaskOfType(type.getValue());
                if (taskType != null) {
                    // If several namespaces know the same type, the last one visited replaces the
                    // earlier entry, so the result follows the order of Namespace.values().
                    map.put(type, namespace);
                }
            }
        }
        return map;
    }
}
