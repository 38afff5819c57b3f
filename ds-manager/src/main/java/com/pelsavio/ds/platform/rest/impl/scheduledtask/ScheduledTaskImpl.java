/*
 * Translates scheduled tasks between the stored database record and the REST object. convert reads
 * a stored row into a ScheduledTask: it sets the common fields, then adds the one parameters
 * object that matches the row's type. apply merges the non-null fields of a REST object onto a
 * stored row and resolves the row's namespace with getNamespaceMap. It then hands the schedule and
 * the type-specific parameters to their own helpers and ends by calling validate. validate checks
 * the finished row in a fixed order: name, type, whether the session may display it, schedule,
 * then parameters.
 */
package com.pelsavio.ds.platform.rest.impl.scheduledtask;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.DiscoveryJob;
import com.dranotix.manager.core.db.ReportTemplateMetadata;
import com.dranotix.manager.core.db.ReportTemplateMetadataPeer;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;
import com.pelsavio.ds.platform.rest.object.ReportTemplate;
import com.pelsavio.ds.platform.rest.object.scheduledtask.CheckForSecurityUpdatesTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.DiscoverComputersTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.GenerateReportTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.RunScriptTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ScanForIntegrityChangesTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ScanForMalwareTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ScanForOpenPortsTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ScanForRecommendationsTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SendAlertSummaryTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SendPolicyTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SynchronizeCloudAccountTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SynchronizeDirectoryTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SynchronizeVCenterTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.TagFilter;
import com.pelsavio.ds.platform.rest.object.scheduledtask.TimeRange;
import com.pelsavio.ds.platform.rest.object.scheduledtask.UpdateSuspiciousObjectsListTaskParameters;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduledTaskImpl {

    /**
     * Builds the REST view of a stored task, setting the common fields before the switch so every
     * type gets them. The session supplies the context for resolving the time zone and for
     * recipient conversion. The GENERATE_REPORT case also uses it to open a database connection,
     * which is where SQLException can come from.
     */
    public static ScheduledTask convert(com.dranotix.manager.core.db.ScheduledTask dbTask,
            TNSession session ) throws SQLException {

        ScheduledTask task = new ScheduledTask()
                .withID(dbTask.getScheduledTaskID())
                .withName(dbTask.getName())
                .withType(ScheduledTask.Type.forValue(dbTask.getType()))
                .withSchedule(ScheduleImpl.convert(dbTask))
                .withEnabled(dbTask.isEnabled())
                .withTimeZone(dbTask.getTimezoneID(session.getContext()))
                .withLastRunTime(dbTask.getLastRunTime())
                .withNextRunTime(dbTask.getNextRunTime());

        // Each case sets only the parameters object for its own type, so a returned task carries
        // at most one parameters object. A type with no case here comes back with the common
        // fields only.
        switch (ScheduledTask.Type.forValue(dbTask.getType())) {

            case SCAN_FOR_RECOMMENDATIONS:
                task.setScanForRecommendationsTaskParameters(new ScanForRecommendationsTaskParameters()
                        .withHostFilter(HostFilterImpl.convert(dbTask))
                );
                break;

            case SCAN_FOR_OPEN_PORTS:
                task.setScanForOpenPortsTaskParameters(new ScanForOpenPortsTaskParameters()
                        .withHostFilter(HostFilterImpl.convert(dbTask))
                );
                break;

            case SEND_POLICY:
                task.setSendPolicyTaskParameters(new SendPolicyTaskParameters()
                        .withHostFilter(HostFilterImpl.convert(dbTask))
                );
                break;

            case SEND_ALERT_SUMMARY:
                task.setSendAlertSummaryTaskParameters(new SendAlertSummaryTaskParameters()
                        .withRecipients(RecipientsImpl.convert(dbTask, session))
                );
                break;

            case SCAN_FOR_MALWARE:
                task.setScanForMalwareTaskParameters(new ScanForMalwareTaskParameters()
                        .withHostFilter(HostFilterImpl.convert(dbTask))
                        .withTimeoutMinutes(dbTask.getTimeoutMinutes())
                );
                break;

            case SCAN_FOR_INTEGRITY_CHANGES:
                task.setScanForIntegrityChangesTaskParameters(new ScanForIntegrityChangesTaskParameters()
                        .withHostFilter(HostFilterImpl.convert(dbTask))
                        .withTrustedComputers(ScanForIntegrityChangesTaskParameters.TrustedComputers.forValue(dbTask.getTESScanType()))
                );
                break;

            case DISCOVER_COMPUTERS:
                // The search type is RANGE when the stored IP range string passes
                // DiscoveryJob.isIPRange, and MASKED_IP otherwise. Each empty stored address
                // string is turned into null, so the fields the chosen search type does not use
                // are left out instead of being returned as empty strings.
                task.setDiscoverComputersTaskParameters(new DiscoverComputersTaskParameters()
                        .withSearchType(
                                DiscoveryJob.isIPRange(dbTask.getIPRange()) ?
                                        DiscoverComputersTaskParameters.SearchType.RANGE :
                                        DiscoverComputersTaskParameters.SearchType.MASKED_IP
                        )
                        .withIP(
                                dbTask.getIP().isEmpty() ? null: dbTask.getIP()
                        )
                        .withIPMask(
                                dbTask.getMask().isEmpty() ? null: dbTask.getMask()
                        )
                        .withIPRangeLow(
                                dbTask.getIPRangeFrom().isEmpty() ? null: dbTask.getIPRangeFrom()
                        )
                        .withIPRangeHigh(
                                dbTask.getIPRangeTo().isEmpty() ? null: dbTask.getIPRangeTo()
                        )
                        .withScanDiscoveredComputers(
                                dbTask.getScanDiscoveredHosts()

                        )
                        .withResolveIPs(
                                dbTask.getResolveIPs()
                        )
                        .withHostGroupID(
                                dbTask.getHostGroupID()
                        )
                );
                break;

            case CHECK_FOR_SECURITY_UPDATES:
                task.setCheckForSecurityUpdatesTaskParameters(new CheckForSecurityUpdatesTaskParameters()
                        .withHostFilter(HostFilterImpl.convert(dbTask))
                );
                break;

            case GENERATE_REPORT:
                // Both stay null unless the report template turns on the matching filter, so a
                // template without a period filter yields parameters with no time range.
                TimeRange timeRange = null;
                TagFilter tagFilter = null;
                // A secondary T0 connection is opened only to read the template metadata.
                // Try-with-resources closes it before the parameters are built, including when
                // retrieveByPK throws.
                try(T0Connection t0Connection = session.getContext().beginT0Connection(Context.suggestSecondaryConnectionName())) {
                    ReportTemplateMetadata reportTemplate = ReportTemplateMetadataPeer.retrieveByPK(dbTask.getReportTemplateMetadataID(), t0Connection);
                    if (reportTemplate.getPeriodFilter()) {
                        timeRange = new TimeRange()
                                .withUnit(TimeRange.Unit.forValue(dbTask.getReportTimeRangeUnit()))
                                .withValue(dbTask.getReportTimeRangeValue());
                    }
                    if (reportTemplate.getTagFilter()) {
                        tagFilter = new TagFilter().withType(TagFilter.Type.forValue(dbTask.getTagFilterType()));
                        // The tag string is copied only for the TAGS type. This matches
                        // TagFilterImpl.validate, which rejects a value for any other type.
                        if (tagFilter.getType() == TagFilter.Type.TAGS) {
                            tagFilter.setValue(dbTask.getTagFilterTagString());
                        }
                    }
                }
                // The report ID exposed through REST is the stored template metadata ID that was
                // used for the lookup above.
                task.setGenerateReportTaskParameters(new GenerateReportTaskParameters()
                        .withReportID(dbTask.getReportTemplateMetadataID())
                        .withFormat(ReportTemplate.Format.forValue(dbTask.getReportFormat()))
                        .withClassification(GenerateReportTaskParameters.Classification.forValue(dbTask.getReportClassification()))
                        .withTimeRange(timeRange)
                        .withTagFilter(tagFilter)
                        .withRecipients(RecipientsImpl.convert(dbTask, session))
                        .withHostFilter(HostFilterImpl.convert(dbTask))
                );

                break;

            case RUN_SCRIPT:
                task.setRunScriptTaskParameters(new RunScriptTaskParameters()
                        .withFilename(dbTask.getFilename())
                );
                break;

            case SYNCHRONIZE_DIRECTORY:
                task.setSynchronizeDirectoryTaskParameters(new SynchronizeDirectoryTaskParameters()
                        .withHostGroupID(dbTask.getHostGroupID())
                );
                break;

            case SYNCHRONIZE_VCENTER:
                task.setSynchronizeVCenterTaskParameters(new SynchronizeVCenterTaskParameters()
                            .withHostGroupID(dbTask.getHostGroupID())
                );
                break;

            case SYNCHRONIZE_CLOUD_ACCOUNT:
                task.setSynchronizeCloudAccountTaskParameters(new SynchronizeCloudAccountTaskParameters()
                            .withHostGroupID(dbTask.getHostGroupID())
                );
                break;

            case UPDATE_SUSPICIOUS_OBJECTS_LIST:
                task.setUpdateSuspiciousObjectsListTaskParameters(new UpdateSuspiciousObjectsListTaskParameters()
                    .withHostFilter(HostFilterImpl.convert(dbTask))
                );
                break;
        }

        return task;
    }

    /**
     * Each field left null in the REST object keeps the row's existing value, so the same method
     * serves both create and partial update. createOperation is passed to the schedule and
     * parameters helpers so they can tell the two cases apart. The final validate call checks the
     * merged row, not just the request.
     */
    public static void apply(com.dranotix.manager.core.db.ScheduledTask task, ScheduledTask scheduledTask,
                             boolean createOperation, TNSession session)
            throws ValidationException, AuthorizationException
    {

        // name
        if (scheduledTask.getName() != null) {
            task.setName(scheduledTask.getName());
        }

        // The name is checked after the merge. An update that omits the name therefore passes when
        // the row already has one, while a create with no name fails on the row's empty name.
        if (task.getName().isEmpty()) {
            throw new ValidationException(
            		new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", "Name", "ScheduledTask") );
        }

        // type, nameSpace
        if (scheduledTask.getType() != null) {
            task.setType(scheduledTask.getType().getValue());
            // The map is rebuilt on every call to apply, which queries each platform for each
            // type. The namespace is changed only when some platform knows the requested type;
            // otherwise the row keeps its previous namespace.
            final Map<ScheduledTask.Type, Namespace> taskNamespaceMap = getNamespaceMap();
            Namespace taskNamespace = taskNamespaceMap.get(scheduledTask.getType());
            if(taskNamespace != null) {
                task.setNameSpace(taskNamespace.toString());
            }
        }
        // A stored type of 0 counts as unset, the same as null.
        if (task.getType() == null || task.getType() == 0) {
            throw new ValidationException(
            		new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", "Type", "ScheduledTask") );
        }

        // schedule
        if (scheduledTask.getSchedule() != null) {
            ScheduleImpl.apply(task, scheduledTask.getSchedule(), createOperation);
        }

        // enabled
        if (scheduledTask.isEnabled() != null) {
            task.setEnabled(scheduledTask.isEnabled());
        }

        // timeZone
        if (scheduledTask.getTimeZone() != null) {
           task.setTimezoneID(scheduledTask.getTimeZone());
        }

        // parameters
        TaskParametersImpl.apply(task, scheduledTask, createOperation, session);

        // validate the resulting task
        validate(task, session);

    }

    /**
     * Repeats the name and type checks so it can be run on its own against any stored row, not
     * only after apply. Checks run in order, and the first failure throws, so a nameless task with
     * a bad schedule reports only the missing name.
     */
    public static void validate(com.dranotix.manager.core.db.ScheduledTask scheduledTask, TNSession session)
            throws ValidationException, AuthorizationException
    {

        // name
        if (scheduledTask.getName().isEmpty()) {
            throw new ValidationException(
                    new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", "Name", "ScheduledTask") );
        }

        // type
        if (scheduledTask.getType() == null || scheduledTask.getType() == 0) {
            throw new ValidationException(
                    new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", "Type", "ScheduledTask") );
        }
        // A task whose type this session may not display fails with AuthorizationException, not a
        // validation error. This happens before the schedule and parameters are checked.
        if ( ! scheduledTask.isCanDisplay(session) ) {
            throw new AuthorizationException(
                    new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.invalid.type") );
        }

        // schedule
        ScheduleImpl.validate(scheduledTask);

        // parameters
        TaskParametersImpl.validate(scheduledTask, session);
    }

    /**
     * Maps each REST task type to the namespace whose platform's scheduled task manager returns a
     * task for that type's numeric value. Types that no platform knows are absent, so lookups for
     * them return null.
     */
    public static Map<ScheduledTask.Type, Namespace> getNamespaceMap() {
        Map<ScheduledTask.Type, Namespace> taskNamespaceMap = new HashMap<>();
        final List<Namespace> namespaces = Namespace.values();
        for (Namespace namespace: namespaces) {
            Platform platform = Platform.getPlatform(namespace);
            for (ScheduledTask.Type taskType: ScheduledTask.Type.values()) {
                // When more than one namespace handles a type, put overwrites, so the namespace
                // that comes later in the Namespace.values() list wins. For example, if both the
                // first and the third namespace return a task for a type, the map holds the third.
                AbstractTaskType abstractTaskType =  platform.getScheduledTaskManager().getTaskOfType(taskType.getValue());
                if(abstractTaskType != null){
                    taskNamespaceMap.put(taskType, namespace);
                }
            }
        }
        return taskNamespaceMap;
    }


}
