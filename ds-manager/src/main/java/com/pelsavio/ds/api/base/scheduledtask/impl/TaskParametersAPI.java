/*
 * Checks an API scheduled task's per-type parameter blocks against its task type and copies the
 * supplied values onto the database ScheduledTask. The type is settled first. Then each of
 * fourteen optional blocks is checked in a fixed order: a block is required only when creating a
 * task of its own type, and it is rejected whenever the task has another type. Because of that
 * check, at most one block passes and writes per call, so columns shared by several blocks, such
 * as the host group and the timeout, never collide. Nested pieces go to the computer filter,
 * recipients, time range and tag filter helpers.
 */
package com.pelsavio.ds.api.base.scheduledtask.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.ScheduledTask;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.reporttemplate.objects.ReportTemplate.Format;
import com.pelsavio.ds.api.base.scheduledtask.objects.CheckForSecurityUpdatesTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.DiscoverComputersTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.GenerateReportTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.GenerateReportTaskParameters.Classification;
import com.pelsavio.ds.api.base.scheduledtask.objects.RunScriptTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScanForIntegrityChangesTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScanForIntegrityChangesTaskParameters.TrustedComputers;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScanForMalwareTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScanForMalwareTaskParameters.Timeout;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScanForOpenPortsTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScanForRecommendationsTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScheduledTask.Type;
import com.pelsavio.ds.api.base.scheduledtask.objects.SendAlertSummaryTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.SendPolicyTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.SynchronizeCloudAccountTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.SynchronizeDirectoryTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.SynchronizeVCenterTaskParameters;
import com.pelsavio.ds.api.base.scheduledtask.objects.UpdateSuspiciousObjectsListTaskParameters;
import com.pelsavio.ds.platform.objects.Resource;

public class TaskParametersAPI {

	/**
	 * Stops at the first failing check by throwing ValidationException. Anything written before
	 * that point, including a new type, stays on dbScheduledTask, so the object can be left partly
	 * updated when an exception escapes.
	 */
	@SuppressWarnings("deprecation")
	public static void apply(ScheduledTask dbScheduledTask, com.pelsavio.ds.api.base.scheduledtask.objects.ScheduledTask scheduledTask) throws ValidationException {

		// A null type keeps the stored one, so an update may leave it out. A non-null type
		// overwrites the stored one before any block is validated.
		if (scheduledTask.getType() != null) {
			dbScheduledTask.setType(scheduledTask.getType().getValue());
		}
		
		// Fails only when neither the request nor the stored task supplies a type, for example a
		// new task created without one.
		if (dbScheduledTask.getType() == null) {
			throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "type" }));
		}
		
		// All later checks use this resulting type. Changing the type of an existing task
		// therefore does not require the new type's parameters, because the missing-block check
		// applies only to new tasks.
		Type type = Type.forValue(dbScheduledTask.getType());
		// typeName is used only to fill in the notSupportedForType error messages below.
		String typeName = APIEnum.getAnnotation(Type.class, type.name());
		
		// SCAN_FOR_OPEN_PORTS -----------------------
		
		ScanForOpenPortsTaskParameters scanForOpenPortsTaskParameters = scheduledTask.getScanForOpenPortsTaskParameters();
		// Every block below follows this pattern. A null block is an error only for a new task of
		// the matching type. On an update, leaving the block out keeps the stored settings.
		if (scanForOpenPortsTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.SCAN_FOR_OPEN_PORTS) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "scanForOpenPortsTaskParameters" }));
			}
		}
		else {
			// A block sent for any other type is rejected, on creation and on update alike, before
			// anything from it is written.
			if (type != Type.SCAN_FOR_OPEN_PORTS) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "scanForOpenPortsTaskParameters", typeName }));
			}
			// Open port scans take only a computer filter. ComputerFilterAPI writes it, and that
			// helper decides what a null filter does.
			ComputerFilterAPI.apply(dbScheduledTask, scanForOpenPortsTaskParameters.getComputerFilter());
		}

		// SEND_ALERT_SUMMARY ------------------------

        SendAlertSummaryTaskParameters sendAlertSummaryTaskParameters = scheduledTask.getSendAlertSummaryTaskParameters();
		if (sendAlertSummaryTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.SEND_ALERT_SUMMARY) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "sendAlertSummaryTaskParameters" }));
			}
		}
		else {
			if (type != Type.SEND_ALERT_SUMMARY) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "sendAlertSummaryTaskParameters", typeName }));
			}
			// Alert summaries carry only recipients, which RecipientsAPI copies onto the task.
			RecipientsAPI.apply(dbScheduledTask, sendAlertSummaryTaskParameters.getRecipients());
		}

		// DISCOVER_COMPUTERS -------------------------
		
		DiscoverComputersTaskParameters discoverComputersTaskParameters = scheduledTask.getDiscoverComputersTaskParameters();
		if (discoverComputersTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.DISCOVER_COMPUTERS) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "discoverComputersTaskParameters" }));
			}
		}
		else {
			if (type != Type.DISCOVER_COMPUTERS) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "discoverComputersTaskParameters", typeName }));
			}

			DiscoverComputersTaskParameters.DiscoveryType searchType = discoverComputersTaskParameters.getDiscoveryType();
			// Without a discovery type the IP range is left as stored, even when address fields
			// are present.
			if (searchType != null) {
				// RANGE stores the low and high ends joined by a dash, so low A and high B give
				// "A-B". Any other discovery type stores address and mask joined by a slash, so
				// address A and mask M give "A/M".
				if (searchType.equals(DiscoverComputersTaskParameters.DiscoveryType.RANGE)) {
					String rangeLow = discoverComputersTaskParameters.getIPRangeLow();
					String rangeHigh = discoverComputersTaskParameters.getIPRangeHigh();
					dbScheduledTask.setIPRange(rangeLow + "-" + rangeHigh);
				}
				else {
					String ip = discoverComputersTaskParameters.getIP();
					String mask = discoverComputersTaskParameters.getIPMask();
					dbScheduledTask.setIPRange(ip + "/" + mask);
				}
			}

			// Both discovery flags follow the same rule: null leaves the stored flag alone, while
			// true or false overwrites it.
			Boolean isScanDiscoveredComputers = discoverComputersTaskParameters.isScanDiscoveredComputers();
			if (isScanDiscoveredComputers != null) {
				dbScheduledTask.setScanDiscoveredHosts(isScanDiscoveredComputers);
			}

			Boolean isResolveIPs = discoverComputersTaskParameters.isResolveIPs();
			if (isResolveIPs != null) {
				dbScheduledTask.setResolveIPs(isResolveIPs);
			}

			Integer computerGroupID = discoverComputersTaskParameters.getComputerGroupID();
			if (computerGroupID != null) {
				// Here zero means "no group" and clears the host group. The directory, vCenter and
				// cloud account blocks store zero as given.
				if (computerGroupID == 0) {
					dbScheduledTask.setHostGroupID(null);
				}
				else {
					dbScheduledTask.setHostGroupID(computerGroupID);
				}
			}
		}

		// RUN_SCRIPT ---------------------------------

		RunScriptTaskParameters runScriptTaskParameters = scheduledTask.getRunScriptTaskParameters();
		if (runScriptTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.RUN_SCRIPT) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "runScriptTaskParameters" }));
			}
		}
		else {
			if (type != Type.RUN_SCRIPT) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "runScriptTaskParameters", typeName }));
			}

			// Only a non-null file name replaces the stored one. The name is not checked here.
			String filename = runScriptTaskParameters.getFilename();
			if (filename != null) {
				dbScheduledTask.setFilename(filename);
			}
		}

		// SEND_POLICY --------------------------------

		SendPolicyTaskParameters sendPolicyTaskParameters = scheduledTask.getSendPolicyTaskParameters();
		if (sendPolicyTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.SEND_POLICY) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "sendPolicyTaskParameters" }));
			}
		}
		else {
			if (type != Type.SEND_POLICY) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "sendPolicyTaskParameters", typeName }));
			}
			// Policy sends take only a computer filter.
			ComputerFilterAPI.apply(dbScheduledTask, sendPolicyTaskParameters.getComputerFilter());
		}

		// GENERATE_REPORT ----------------------------

		GenerateReportTaskParameters generateReportTaskParameters = scheduledTask.getGenerateReportTaskParameters();
		if (generateReportTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.GENERATE_REPORT) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "generateReportTaskParameters" }));
			}
		}
		else {
			if (type != Type.GENERATE_REPORT) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "generateReportTaskParameters", typeName }));
			}

			// Each report field is copied only when it is supplied, so an update can change one
			// field without resending the rest. Format and classification are stored as their enum
			// values.
			Integer reporteTemplateID = generateReportTaskParameters.getReportTemplateID();
			if (reporteTemplateID != null) {
				dbScheduledTask.setReportTemplateMetadataID(reporteTemplateID);
			}

			Format format = generateReportTaskParameters.getFormat();
			if (format != null) {
				dbScheduledTask.setReportFormat(format.getValue());
			}

			Classification classification = generateReportTaskParameters.getClassification();
			if (classification != null) {
				dbScheduledTask.setReportClassification(classification.getValue());
			}

			// TimeRangeAPI and TagFilterAPI return without writing when given null, so an absent
			// time range or tag filter keeps the stored columns.
			RecipientsAPI.apply(dbScheduledTask, generateReportTaskParameters.getRecipients());
			TimeRangeAPI.apply(dbScheduledTask, generateReportTaskParameters.getTimeRange());
			TagFilterAPI.apply(dbScheduledTask, generateReportTaskParameters.getTagFilter());
			ComputerFilterAPI.apply(dbScheduledTask, generateReportTaskParameters.getComputerFilter());
		}
		
		// SYNCHRONIZE_DIRECTORY ----------------------------

		SynchronizeDirectoryTaskParameters synchronizeDirectoryTaskParameters = scheduledTask.getSynchronizeDirectoryTaskParameters();
		if (synchronizeDirectoryTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.SYNCHRONIZE_DIRECTORY) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "synchronizeDirectoryTaskParameters" }));
			}
		}
		else {
			if (type != Type.SYNCHRONIZE_DIRECTORY) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "synchronizeDirectoryTaskParameters", typeName }));
			}
			
			// The host group column is shared with the discovery, vCenter and cloud account
			// blocks. Only one block per call gets past its type check, so they never overwrite
			// each other.
			Integer computerGroupID = synchronizeDirectoryTaskParameters.getComputerGroupID();
			if (computerGroupID != null) {
				dbScheduledTask.setHostGroupID(computerGroupID);
			}
		}

		// SCAN_FOR_RECOMMENDATIONS -------------------

		ScanForRecommendationsTaskParameters scanForRecommendationsTaskParameters = scheduledTask.getScanForRecommendationsTaskParameters();
		if (scanForRecommendationsTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.SCAN_FOR_RECOMMENDATIONS) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "scanForRecommendationsTaskParameters" }));
			}
		}
		else {
			if (type != Type.SCAN_FOR_RECOMMENDATIONS) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "scanForRecommendationsTaskParameters", typeName }));
			}
			// Recommendation scans take only a computer filter.
			ComputerFilterAPI.apply(dbScheduledTask, scanForRecommendationsTaskParameters.getComputerFilter());
		}
		
		// SYNCHRONIZE_VCENTER -------------------

		SynchronizeVCenterTaskParameters synchronizeVCenterTaskParameters = scheduledTask.getSynchronizeVCenterTaskParameters();
		if (synchronizeVCenterTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.SYNCHRONIZE_VCENTER) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "synchronizeVCenterTaskParameters" }));
			}
		}
		else {
			if (type != Type.SYNCHRONIZE_VCENTER) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "synchronizeVCenterTaskParameters", typeName }));
			}
			
			Integer computerGroupID = synchronizeVCenterTaskParameters.getComputerGroupID();
			if (computerGroupID != null) {
				// A null group ID leaves the stored host group unchanged.
				dbScheduledTask.setHostGroupID(computerGroupID);
			}
		}

		// SCAN_FOR_INTEGRITY_CHANGES -------------------

		ScanForIntegrityChangesTaskParameters scanForIntegrityChangesTaskParameters = scheduledTask.getScanForIntegrityChangesTaskParameters();
		if (scanForIntegrityChangesTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.SCAN_FOR_INTEGRITY_CHANGES) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "scanForIntegrityChangesTaskParameters" }));
			}
		}
		else {
			if (type != Type.SCAN_FOR_INTEGRITY_CHANGES) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "scanForIntegrityChangesTaskParameters", typeName }));
			}
			// The filter is written first. The trusted computers choice is then stored as the TES
			// scan type value, and a null choice keeps the stored value.
			ComputerFilterAPI.apply(dbScheduledTask, scanForIntegrityChangesTaskParameters.getComputerFilter());

			TrustedComputers scanType = scanForIntegrityChangesTaskParameters.getTrustedComputers();
			if (scanType != null) {
				dbScheduledTask.setTESScanType(scanType.getValue());
			}
		}

		// SCAN_FOR_MALWARE -------------------

		ScanForMalwareTaskParameters scanForMalwareTaskParameters = scheduledTask.getScanForMalwareTaskParameters();
		if (scanForMalwareTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.SCAN_FOR_MALWARE) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "scanForMalwareTaskParameters" }));
			}
		}
		else {
			if (type != Type.SCAN_FOR_MALWARE) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "scanForMalwareTaskParameters", typeName }));
			}
			ComputerFilterAPI.apply(dbScheduledTask, scanForMalwareTaskParameters.getComputerFilter());

			Timeout timeout = scanForMalwareTaskParameters.getTimeout();
			if (timeout != null) {
				// The malware scan and security update blocks write the same timeout column. Only
				// the block matching the type can reach its write.
				dbScheduledTask.setTimeoutMinutes(timeout.getValue());
			}
		}
		
		// CHECK_FOR_SECURITY_UPDATES -------------------

		CheckForSecurityUpdatesTaskParameters checkForSecurityUpdatesTaskParameters = scheduledTask.getCheckForSecurityUpdatesTaskParameters();
		if (checkForSecurityUpdatesTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.CHECK_FOR_SECURITY_UPDATES) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "checkForSecurityUpdatesTaskParameters" }));
			}
		}
		else {
			if (type != Type.CHECK_FOR_SECURITY_UPDATES) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "checkForSecurityUpdatesTaskParameters", typeName }));
			}
			ComputerFilterAPI.apply(dbScheduledTask, checkForSecurityUpdatesTaskParameters.getComputerFilter());

			// This is fully qualified because the simple name Timeout already refers to the
			// malware scan enum imported above.
			com.pelsavio.ds.api.base.scheduledtask.objects.CheckForSecurityUpdatesTaskParameters.Timeout timeout = checkForSecurityUpdatesTaskParameters.getTimeout();
			if (timeout != null) {
				dbScheduledTask.setTimeoutMinutes(timeout.getValue());
			}
		}

		// SYNCHRONIZE_CLOUD_ACCOUNT		
		SynchronizeCloudAccountTaskParameters synchronizeCloudAccountTaskParameters = scheduledTask.getSynchronizeCloudAccountTaskParameters();
		if (synchronizeCloudAccountTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.SYNCHRONIZE_CLOUD_ACCOUNT) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "synchronizeCloudAccountTaskParameters" }));
			}
		}
		else {
			if (type != Type.SYNCHRONIZE_CLOUD_ACCOUNT) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "synchronizeCloudAccountTaskParameters", typeName }));
			}
			
			Integer computerGroupID = synchronizeCloudAccountTaskParameters.getComputerGroupID();
			if (computerGroupID != null) {
				// As with directory and vCenter sync, zero is stored as given and null keeps the
				// stored group.
				dbScheduledTask.setHostGroupID(computerGroupID);
			}
		}
		
		// UPDATE_SUSPICIOUS_OBJECTS_LIST
		UpdateSuspiciousObjectsListTaskParameters updateSuspiciousObjectsListTaskParameters = scheduledTask.getUpdateSuspiciousObjectsListTaskParameters();
		if (updateSuspiciousObjectsListTaskParameters == null) {
			if (dbScheduledTask.isNew() && type == Type.UPDATE_SUSPICIOUS_OBJECTS_LIST) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] { "updateSuspiciousObjectsListTaskParameters" }));
			}
		}
		else {
			if (type != Type.UPDATE_SUSPICIOUS_OBJECTS_LIST) {
				throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.notSupportedForType", new Object[] { "updateSuspiciousObjectsListTaskParameters", typeName }));
			}
			
			// This is the last block. Once it passes, every block has been validated and copied.
			ComputerFilterAPI.apply(dbScheduledTask, updateSuspiciousObjectsListTaskParameters.getComputerFilter());
		}				
		
	}

}
