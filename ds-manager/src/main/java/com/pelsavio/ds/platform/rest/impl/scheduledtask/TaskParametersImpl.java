/*
 * Merges the type-specific parameter block of a REST scheduled task into a database task record,
 * then checks that the merged record holds what its type needs. apply picks the block that matches
 * the record's type and copies only the non-null values, so stored values survive a partial
 * update. Host filters, recipients, time ranges and tag filters are handed to their own helpers.
 * apply always ends by calling validate, and validate reads only the record, so it checks stored
 * and incoming values together. A missing parameter block is an error only when create is true.
 */
package com.pelsavio.ds.platform.rest.impl.scheduledtask;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.rest.object.ReportTemplate;
import com.pelsavio.ds.platform.rest.object.scheduledtask.CheckForSecurityUpdatesTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.DiscoverComputersTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.GenerateReportTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.HostFilter;
import com.pelsavio.ds.platform.rest.object.scheduledtask.Recipients;
import com.pelsavio.ds.platform.rest.object.scheduledtask.RunScriptTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ScanForIntegrityChangesTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ScanForMalwareTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ScanForOpenPortsTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ScanForRecommendationsTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SendAlertSummaryTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SendPolicyTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SynchronizeCloudAccountTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SynchronizeDirectoryTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SynchronizeVCenterTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.TagFilter;
import com.pelsavio.ds.platform.rest.object.scheduledtask.TimeRange;
import com.pelsavio.ds.platform.rest.object.scheduledtask.UpdateSuspiciousObjectsListTaskParameters;

public class TaskParametersImpl {
    /**
     * Mutates dbTask in place; the parameter named ScheduledTask is the incoming REST object, not
     * the type. If a ValidationException is thrown partway through, dbTask may already hold some
     * of the new values, because fields are set before later checks run. With create false, a null
     * block for the type leaves all stored settings as they are, and only validate runs against
     * them.
     */
    public static void apply(com.dranotix.manager.core.db.ScheduledTask dbTask, com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask ScheduledTask, boolean create, TNSession tnSession) throws ValidationException, AuthorizationException {
        // The type is copied before the switch so that the switch follows the requested type. On
        // an update that omits Type, the stored type is kept and its matching block is read.
        if (ScheduledTask.getType() != null) {
            dbTask.setType(ScheduledTask.getType().getValue());
        }

        // This is reached when a create request gives no Type, or when an update omits Type and
        // the stored record has none.
        if (dbTask.getType() == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"Type", "ScheduledTask"}));
        }

        // The switch has no default branch, so a type with no case here changes nothing and goes
        // straight to validate.
        switch (com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type.forValue(dbTask.getType())) {
            case SCAN_FOR_OPEN_PORTS:
                ScanForOpenPortsTaskParameters taskParameters = ScheduledTask.getScanForOpenPortsTaskParameters();
                // The same pattern repeats for every type. On create a missing block is an error.
                // On update, break skips the copying and the stored settings stay in place.
                if (taskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"ScanForOpenPortsTaskParameters"}));
                    }
                    break;
                }

                // Once this block is sent, its host filter is mandatory even on update.
                // Generate-report, integrity and malware blocks treat the host filter as optional
                // instead.
                HostFilter hostFilter = taskParameters.getHostFilter();
                if (hostFilter == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"HostFilter", "ScanForOpenPortsTaskParameters"}));
                }

                // hostFilter is declared in this first case but is in scope for the whole switch
                // block. Later cases reassign it, so this declaration must stay here.
                HostFilterImpl.apply(dbTask, hostFilter, tnSession);
                break;

            case SEND_ALERT_SUMMARY:
                SendAlertSummaryTaskParameters sendAlertTaskParameters = ScheduledTask.getSendAlertSummaryTaskParameters();
                if (sendAlertTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"SendAlertSummaryTaskParameters"}));
                    }
                    break;
                }

                // Recipients are optional in the request. validate still checks the recipients
                // stored on the record through RecipientsImpl.validate, so an update may leave
                // them out.
                Recipients recipients = sendAlertTaskParameters.getRecipients();
                if (recipients != null) {
                    RecipientsImpl.apply(dbTask, recipients);
                }
                break;

            case DISCOVER_COMPUTERS:
                DiscoverComputersTaskParameters discoverComputersTaskParameters = ScheduledTask.getDiscoverComputersTaskParameters();
                if (discoverComputersTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"DiscoverComputersTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                DiscoverComputersTaskParameters.SearchType type = discoverComputersTaskParameters.getType();
                if (type != null) {
                    // Both range ends are required only for RANGE. The IP and mask pair is
                    // required for every other search type.
                    if (type.equals(DiscoverComputersTaskParameters.SearchType.RANGE)) {
                        String IPRangeLow = discoverComputersTaskParameters.getIPRangeLow();
                        if (IPRangeLow == null) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"IPRangeLow", "DiscoverComputersTaskParameters"}));
                        }

                        String IPRangeHigh = discoverComputersTaskParameters.getIPRangeHigh();
                        if (IPRangeHigh == null) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"IPRangeHigh", "DiscoverComputersTaskParameters"}));
                        }

                        dbTask.setIPRange(IPRangeLow + "-" + IPRangeHigh);
                    } else {
                        String IP = discoverComputersTaskParameters.getIP();
                        if (IP == null) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"IP", "DiscoverComputersTaskParameters"}));
                        }

                        String IPMask = discoverComputersTaskParameters.getIPMask();
                        if (IPMask == null) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"IPMask", "DiscoverComputersTaskParameters"}));
                        }

                        dbTask.setIPRange(IP + "/" + IPMask);
                    }
                }

                // The Boolean wrappers let null mean "keep the stored flag". This is why the
                // values are checked for null before they are unboxed into the setters.
                Boolean scanDiscoveredComputers = discoverComputersTaskParameters.isScanDiscoveredComputers();
                if (scanDiscoveredComputers != null) {
                    dbTask.setScanDiscoveredHosts(scanDiscoveredComputers);
                }

                Boolean resolveIPs = discoverComputersTaskParameters.isResolveIPs();
                if (resolveIPs != null) {
                    dbTask.setResolveIPs(resolveIPs);
                }
                break;

            case RUN_SCRIPT:
                RunScriptTaskParameters runScriptTaskParameters = ScheduledTask.getRunScriptTaskParameters();
                if (runScriptTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"RunScriptTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                // A null filename keeps the stored one. validate then rejects the record if the
                // stored filename is empty.
                String filename = runScriptTaskParameters.getFilename();
                if (filename != null) {
                    dbTask.setFilename(filename);
                }
                break;

            case SEND_POLICY:
                SendPolicyTaskParameters sendPolicyTaskParameters = ScheduledTask.getSendPolicyTaskParameters();
                if (sendPolicyTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"SendPolicyTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                // This reuses the hostFilter variable declared under SCAN_FOR_OPEN_PORTS. Here, as
                // there, a sent block must carry a host filter.
                hostFilter = sendPolicyTaskParameters.getHostFilter();
                if (hostFilter == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"HostFilter", "SendPolicyTaskParameters"}));
                }

                HostFilterImpl.apply(dbTask, hostFilter, tnSession);
                break;

            case GENERATE_REPORT:
                GenerateReportTaskParameters generateReportTaskParameters = ScheduledTask.getGenerateReportTaskParameters();
                if (generateReportTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"GenerateReportTaskParameters"}));
                    }
                    break;
                }

                // ID, format and classification are each optional here. validate requires all
                // three on the merged record, so a create request must supply them, while an
                // update may rely on stored values.
                Integer reportID = generateReportTaskParameters.getReportID();
                if (reportID != null) {
                    dbTask.setReportTemplateMetadataID(reportID);
                }

                ReportTemplate.Format format = generateReportTaskParameters.getFormat();
                if (format != null) {
                    dbTask.setReportFormat(format.getValue());
                }

                GenerateReportTaskParameters.Classification classification = generateReportTaskParameters.getClassification();
                if (classification != null) {
                    dbTask.setReportClassification(classification.getValue());
                }

                // This reuses the recipients variable from SEND_ALERT_SUMMARY and, as there,
                // copies the recipients only when they are present.
                recipients = generateReportTaskParameters.getRecipients();
                if (recipients != null) {
                    RecipientsImpl.apply(dbTask, recipients);
                }

                TimeRange timeRange = generateReportTaskParameters.getTimeRange();
                if (timeRange != null) {
                    TimeRangeImpl.apply(dbTask, timeRange);
                }

                TagFilter tagFilter = generateReportTaskParameters.getTagFilter();
                if (tagFilter != null) {
                    TagFilterImpl.apply(dbTask, tagFilter);
                }

                // Unlike the scan and policy types, a report's host filter is optional in the
                // request. HostFilterImpl.validate still runs on the record afterwards.
                hostFilter = generateReportTaskParameters.getHostFilter();
                if (hostFilter != null) {
                    HostFilterImpl.apply(dbTask, hostFilter, tnSession);
                }
                break;

            case SYNCHRONIZE_DIRECTORY:
                SynchronizeDirectoryTaskParameters synchronizeDirectoryTaskParameters = ScheduledTask.getSynchronizeDirectoryTaskParameters();
                if (synchronizeDirectoryTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"SynchronizeDirectoryTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                // hostGroupID is declared here and reused by SYNCHRONIZE_VCENTER and
                // SYNCHRONIZE_CLOUD_ACCOUNT. All three sync types need a host group ID on the
                // record once validate runs.
                Integer hostGroupID = synchronizeDirectoryTaskParameters.getHostGroupID();
                if (hostGroupID != null) {
                    dbTask.setHostGroupID(hostGroupID);
                }
                break;

            case SCAN_FOR_RECOMMENDATIONS:
                ScanForRecommendationsTaskParameters scanForRecommendationsTaskParameters = ScheduledTask.getScanForRecommendationsTaskParameters();
                if (scanForRecommendationsTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"ScanForRecommendationsTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                hostFilter = scanForRecommendationsTaskParameters.getHostFilter();
                if (hostFilter == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"HostFilter", "ScanForRecommendationsTaskParameters"}));
                }

                HostFilterImpl.apply(dbTask, hostFilter, tnSession);
                break;

            case SYNCHRONIZE_VCENTER:
                SynchronizeVCenterTaskParameters synchronizeVCenterTaskParameters = ScheduledTask.getSynchronizeVCenterTaskParameters();
                if (synchronizeVCenterTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"SynchronizeVCenterTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                hostGroupID = synchronizeVCenterTaskParameters.getHostGroupID();
                if (hostGroupID != null) {
                    dbTask.setHostGroupID(hostGroupID);
                }
                break;

            case SCAN_FOR_INTEGRITY_CHANGES:
                ScanForIntegrityChangesTaskParameters scanForIntegrityChangesTaskParameters = ScheduledTask.getScanForIntegrityChangesTaskParameters();
                if (scanForIntegrityChangesTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"ScanForIntegrityChangesTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                // For integrity scans the host filter is optional in the request, but validate
                // still checks the stored host filter.
                hostFilter = scanForIntegrityChangesTaskParameters.getHostFilter();
                if (hostFilter != null) {
                    HostFilterImpl.apply(dbTask, hostFilter, tnSession);
                }

                ScanForIntegrityChangesTaskParameters.TrustedComputers trustedComputers = scanForIntegrityChangesTaskParameters.getTrustedComputers();
                if (trustedComputers != null) {
                    // The trusted-computers choice is stored as the TES scan type. validate
                    // rejects the record if that field is still null after the merge.
                    dbTask.setTESScanType(trustedComputers.getValue());
                }
                break;

            case SCAN_FOR_MALWARE:
                ScanForMalwareTaskParameters scanForMalwareTaskParameters = ScheduledTask.getScanForMalwareTaskParameters();
                if (scanForMalwareTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"ScanForMalwareTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                hostFilter = scanForMalwareTaskParameters.getHostFilter();
                if (hostFilter != null) {
                    HostFilterImpl.apply(dbTask, hostFilter, tnSession);
                }

                // A null timeout keeps the stored timeout. No range check is made on the value
                // here or in validate.
                Integer timeoutMinutes = scanForMalwareTaskParameters.getTimeoutMinutes();
                if (timeoutMinutes != null) {
                    dbTask.setTimeoutMinutes(timeoutMinutes);
                }
                break;

            case CHECK_FOR_SECURITY_UPDATES:
                CheckForSecurityUpdatesTaskParameters checkForSecurityUpdatesTaskParameters = ScheduledTask.getCheckForSecurityUpdatesTaskParameters();
                if (checkForSecurityUpdatesTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"CheckForSecurityUpdatesTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                hostFilter = checkForSecurityUpdatesTaskParameters.getHostFilter();
                if (hostFilter == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"HostFilter", "CheckForSecurityUpdatesTaskParameters"}));
                }

                HostFilterImpl.apply(dbTask, hostFilter, tnSession);
                break;

            case SYNCHRONIZE_CLOUD_ACCOUNT:
                SynchronizeCloudAccountTaskParameters synchronizeCloudAccountTaskParameters = ScheduledTask.getSynchronizeCloudAccountTaskParameters();
                if (synchronizeCloudAccountTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"SynchronizeCloudAccountTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                hostGroupID = synchronizeCloudAccountTaskParameters.getHostGroupID();
                if (hostGroupID != null) {
                    dbTask.setHostGroupID(hostGroupID);
                }
                break;

            case UPDATE_SUSPICIOUS_OBJECTS_LIST:
                UpdateSuspiciousObjectsListTaskParameters updateSuspiciousObjectsListTaskParameters = ScheduledTask.getUpdateSuspiciousObjectsListTaskParameters();
                if (updateSuspiciousObjectsListTaskParameters == null) {
                    if (create) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"UpdateSuspiciousObjectsListTaskParameters", "ScheduledTask"}));
                    }
                    break;
                }

                hostFilter = updateSuspiciousObjectsListTaskParameters.getHostFilter();
                if (hostFilter == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"HostFilter", "UpdateSuspiciousObjectsListTaskParameters"}));
                }

                HostFilterImpl.apply(dbTask, hostFilter, tnSession);
                break;
        }

        // validation runs on every path, including an update whose block was null. This catches
        // stored records that lack fields their type requires.
        validate(dbTask, tnSession);
    }

    /**
     * Checks only what is stored on dbTask, so it can run apart from apply. It throws
     * ValidationException for missing data. For RUN_SCRIPT it can also throw
     * AuthorizationException. Each case stops at the first missing field.
     */
    public static void validate(com.dranotix.manager.core.db.ScheduledTask dbTask, TNSession tnSession) throws ValidationException, AuthorizationException {
        if (dbTask.getType() == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"Type", "ScheduledTask"}));
        }

        switch (com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type.forValue(dbTask.getType())) {
            case SCAN_FOR_OPEN_PORTS:
                HostFilterImpl.validate(dbTask);
                break;

            case SEND_ALERT_SUMMARY:
                RecipientsImpl.validate(dbTask, "SendAlertSummaryTaskParameters", tnSession);
                break;

            case DISCOVER_COMPUTERS:
                // apply sets the IP range only when a search type is given, so an empty stored
                // range is reported as a missing SearchType.
                if (dbTask.getIPRange().isEmpty()) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"SearchType", "DiscoverComputersTaskParameters"}));
                }
                break;

            case RUN_SCRIPT:
                if (dbTask.getFilename().isEmpty()) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"Filename", "RunScriptTaskParameters"}));
                }

                // Run-script tasks are allowed in a T0 context. Outside it they are allowed only
                // when the allowRunScriptScheduledTask setting, loaded from T0, is true. Otherwise
                // this is an authorization failure rather than a validation error, and the check
                // comes after the filename check.
                if (!tnSession.isT0Context() && !Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowRunScriptScheduledTask)) {
                    throw new AuthorizationException();
                }
                break;

            case SEND_POLICY:
                HostFilterImpl.validate(dbTask);
                break;

            case GENERATE_REPORT:
                // The three report fields are checked in this order, so a request missing both ID
                // and format reports only ReportID.
                if (dbTask.getReportTemplateMetadataID() == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"ReportID", "GenerateReportTaskParameters"}));
                }

                if (dbTask.getReportFormat() == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"Format", "GenerateReportTaskParameters"}));
                }

                if (dbTask.getReportClassification() == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"Classification", "GenerateReportTaskParameters"}));
                }

                // The block name is passed so that recipient errors name the right parameter
                // block. The delegated checks then run in order: recipients, time range, tag
                // filter, host filter.
                RecipientsImpl.validate(dbTask, "GenerateReportTaskParameters", tnSession);
                TimeRangeImpl.validate(dbTask);
                TagFilterImpl.validate(dbTask);
                HostFilterImpl.validate(dbTask);
                break;

            case SYNCHRONIZE_DIRECTORY:
                // SYNCHRONIZE_VCENTER and SYNCHRONIZE_CLOUD_ACCOUNT carry the same host group
                // check, each naming its own parameter block.
                if (dbTask.getHostGroupID() == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"HostGroupID", "SynchronizeDirectoryTaskParameters"}));
                }
                break;

            case SCAN_FOR_RECOMMENDATIONS:
                HostFilterImpl.validate(dbTask);
                break;

            case SYNCHRONIZE_VCENTER:
                if (dbTask.getHostGroupID() == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"HostGroupID", "SynchronizeVCenterTaskParameters"}));
                }
                break;

            case SCAN_FOR_INTEGRITY_CHANGES:
                // The host filter is checked before the trusted-computers setting, so a record
                // with both problems reports the host filter error.
                HostFilterImpl.validate(dbTask);

                if (dbTask.getTESScanType() == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"TrustedComputers", "ScanForIntegrityChangesTaskParameters"}));
                }
                break;

            case SCAN_FOR_MALWARE:
                HostFilterImpl.validate(dbTask);
                break;

            case CHECK_FOR_SECURITY_UPDATES:
                HostFilterImpl.validate(dbTask);
                break;

            case SYNCHRONIZE_CLOUD_ACCOUNT:
                if (dbTask.getHostGroupID() == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[]{"HostGroupID", "SynchronizeCloudAccountTaskParameters"}));
                }
                break;

            case UPDATE_SUSPICIOUS_OBJECTS_LIST:
                HostFilterImpl.validate(dbTask);
                break;
        }
    }
}
