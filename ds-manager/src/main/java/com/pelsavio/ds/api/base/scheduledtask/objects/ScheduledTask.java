/*
 * Models one scheduled task as it passes through the REST API: Jackson reads and writes it as
 * JSON, and the Swagger annotations describe each property. The nested Type enum pairs each JSON
 * task-type name with a numeric code, mostly taken from CoreScheduledTaskType, and with a flag
 * saying whether that type takes recipients. The rest of the state is plain mutable fields: ID and
 * name, type, schedule, the enabled and run-now flags, run times in epoch milliseconds, and one
 * optional parameters object per task kind. Every property has a getter, a setter and a
 * with-method that returns this, so a task can be built in one chained expression. The class does
 * not check that the parameters object that is filled in matches the type.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@JsonRootName("ScheduledTask")
@ApiModel(description = "Defines a scheduled task. Scheduled tasks automatically perform specific Deep Security Manager tasks on a schedule.")
public class ScheduledTask {

	public enum Type implements APIEnum {
		/**
		 * Most constants take their code from CoreScheduledTaskType.Type through intValue(), so
		 * those numbers follow that enum rather than being fixed here.
		 */
		@JsonProperty("scan-for-open-ports") SCAN_FOR_OPEN_PORTS(CoreScheduledTaskType.Type.SCAN.intValue(), false),
		@JsonProperty("send-alert-summary") SEND_ALERT_SUMMARY(CoreScheduledTaskType.Type.ALERT_SUMMARY.intValue(), true),
		@JsonProperty("discover-computers") DISCOVER_COMPUTERS(CoreScheduledTaskType.Type.DISCOVER_HOSTS.intValue(), false),
		@JsonProperty("run-script") RUN_SCRIPT(CoreScheduledTaskType.Type.RUN_SCRIPT.intValue(), false),
		@JsonProperty("send-policy") SEND_POLICY(CoreScheduledTaskType.Type.UPDATE_HOSTS.intValue(), false),
		@JsonProperty("generate-report") GENERATE_REPORT(CoreScheduledTaskType.Type.REPORT.intValue(), true),
		@JsonProperty("synchronize-directory") SYNCHRONIZE_DIRECTORY(CoreScheduledTaskType.Type.DIRECTORY_SYNCHRONIZATION.intValue(), false),
		@JsonProperty("synchronize-users") SYNCHRONIZE_USERS(CoreScheduledTaskType.Type.USER_SYNCHRONIZATION.intValue(), false),
		@JsonProperty("scan-for-recommendations") SCAN_FOR_RECOMMENDATIONS(CoreScheduledTaskType.Type.SCAN_FOR_RECOMMENDATIONS.intValue(), false),
		@JsonProperty("synchronize-vcenter") SYNCHRONIZE_VCENTER(CoreScheduledTaskType.Type.VIRTUAL_HOST_SYNCHRONIZATION.intValue(), false),
		/**
		 * SCAN_FOR_INTEGRITY_CHANGES and SCAN_FOR_MALWARE use literal codes rather than a
		 * CoreScheduledTaskType constant, and forValue treats them like any other code;
		 * SCAN_FOR_MALWARE.getValue() is 18.
		 */
		@JsonProperty("scan-for-integrity-changes") SCAN_FOR_INTEGRITY_CHANGES(17, false),
		@JsonProperty("scan-for-malware") SCAN_FOR_MALWARE(18, false),
		@JsonProperty("check-for-security-updates") CHECK_FOR_SECURITY_UPDATES(CoreScheduledTaskType.Type.COMPONENT_UPDATE.intValue(), false),
		@JsonProperty("synchronize-cloud-account") SYNCHRONIZE_CLOUD_ACCOUNT(CoreScheduledTaskType.Type.CLOUD_HOST_SYNCHRONIZATION.intValue(), false),
		@JsonProperty("check-for-software-updates") CHECK_FOR_SOFTWARE_UPDATES(CoreScheduledTaskType.Type.SOFTWARE_INVENTORY.intValue(), false),
		@JsonProperty("update-suspicious-objects-list") UPDATE_SUSPICIOUS_OBJECTS_LIST(CoreScheduledTaskType.Type.SUSPICIOUS_OBJECTS_UPDATE.intValue(), false);

		/**
		 * Numeric task-type code, fixed for each constant; getValue exposes it and forValue
		 * searches on it.
		 */
		private final int value;
		/**
		 * Of the constants listed above, only SEND_ALERT_SUMMARY and GENERATE_REPORT pass true;
		 * every other constant passes false.
		 */
		private final boolean canHaveRecipients;

		private Type(int value, boolean canHaveRecipients) {
			this.value = value;
			this.canHaveRecipients = canHaveRecipients;
		}

		/**
		 * Implements APIEnum with the explicit code, not the ordinal, so inserting or reordering
		 * constants leaves every existing code unchanged.
		 */
		@Override
		public int getValue() {
			return value;
		}

		/**
		 * Only reports the flag. Nothing in this class acts on it or rejects recipients for a type
		 * whose flag is false.
		 */
		public boolean canHaveRecipients() {
			return canHaveRecipients;
		}

		/**
		 * Scans values() in declaration order and returns the first constant whose code equals
		 * value, so if two constants ever shared a code, the earlier one would win. values()
		 * returns a fresh array on each call. A code that no constant carries throws
		 * IllegalArgumentException whose message is just the number, for example "99" for 99 if no
		 * constant uses it; the method never returns null.
		 */
		public static Type forValue(int value) {
			for (Type t : values())
				if (t.value == value)
					return t;
			throw new IllegalArgumentException(String.valueOf(value));
		}
	}

	/**
	 * READ_ONLY access makes Jackson write ID in output but ignore it when reading a request body,
	 * so a client cannot set the identifier through JSON. Server code can still set it through
	 * setID or withID.
	 */
	@JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "Scheduled task identifier. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private Integer id;

	@ApiModelProperty("Name of scheduled task. Searchable as String.")
	private String name;

	@ApiModelProperty("Type of scheduled task. Searchable as Choice.")
	private Type type;

	/**
	 * Kept as an object reference, so getScheduleDetails hands back the same instance, and
	 * changing that instance changes this task.
	 */
	private ScheduleDetails scheduleDetails;

	/**
	 * A wrapper Boolean, so it may be null; a caller that unboxes isEnabled() into a boolean gets
	 * a NullPointerException if the value was never set.
	 */
	@ApiModelProperty("Indicates whether or not the scheduled task is enabled. Searchable as Boolean.")
	private Boolean enabled;

	/**
	 * Epoch milliseconds as a Long, or null when absent; the Date overload of withLastRunTime
	 * converts to this form.
	 */
	@ApiModelProperty("The last time this scheduled task was run, or null if never run. Searchable as Date.")
	private Long lastRunTime;

	@ApiModelProperty("The next time this scheduled task is scheduled to run, or null if it not scheduled to run in the future. Searchable as Date.")
	private Long nextRunTime;

	@ApiModelProperty("Indicates that the scheduled task should execute immediately.")
	private Boolean runNow;

	/**
	 * Optional settings objects for each task kind follow, each named after the Type constant it
	 * serves, for example runScriptTaskParameters for RUN_SCRIPT. Any number of them may be
	 * non-null at once, since this class ties none of them to type. Getters and setters pass
	 * references through without copying, so changing a returned object changes this task.
	 */
	private ScanForOpenPortsTaskParameters scanForOpenPortsTaskParameters;

	private SendAlertSummaryTaskParameters sendAlertSummaryTaskParameters;

	private DiscoverComputersTaskParameters discoverComputersTaskParameters;

	private RunScriptTaskParameters runScriptTaskParameters;

	private SendPolicyTaskParameters sendPolicyTaskParameters;

	private GenerateReportTaskParameters generateReportTaskParameters;

	private SynchronizeDirectoryTaskParameters synchronizeDirectoryTaskParameters;

	private ScanForRecommendationsTaskParameters scanForRecommendationsTaskParameters;

	private SynchronizeVCenterTaskParameters synchronizeVCenterTaskParameters;

	private ScanForIntegrityChangesTaskParameters scanForIntegrityChangesTaskParameters;

	private ScanForMalwareTaskParameters scanForMalwareTaskParameters;

	private CheckForSecurityUpdatesTaskParameters checkForSecurityUpdatesTaskParameters;

	private SynchronizeCloudAccountTaskParameters synchronizeCloudAccountTaskParameters;

	private UpdateSuspiciousObjectsListTaskParameters updateSuspiciousObjectsListTaskParameters;

	public Integer getID() {
		return id;
	}

	public void setID(Integer id) {
		this.id = id;
	}

	/**
	 * Does the same as setID but returns this for chaining, as in new
	 * ScheduledTask().withName(n).withType(Type.RUN_SCRIPT); every with-method in this class
	 * follows the same pattern.
	 */
	public ScheduledTask withID(Integer id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ScheduledTask withName(String name) {
		this.name = name;
		return this;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public ScheduledTask withType(Type type) {
		this.type = type;
		return this;
	}

	public ScheduleDetails getScheduleDetails() {
		return scheduleDetails;
	}

	public void setScheduleDetails(ScheduleDetails scheduleDetails) {
		this.scheduleDetails = scheduleDetails;
	}

	public ScheduledTask withScheduleDetails(ScheduleDetails scheduleDetails) {
		this.scheduleDetails = scheduleDetails;
		return this;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public ScheduledTask withEnabled(Boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public Long getLastRunTime() {
		return lastRunTime;
	}

	public void setLastRunTime(Long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public ScheduledTask withLastRunTime(Long lastRunTime) {
		this.lastRunTime = lastRunTime;
		return this;
	}

	/**
	 * Converts a Date to epoch milliseconds with getTime(), and keeps null as null instead of
	 * throwing; a Date one second after the epoch becomes 1000L. A bare null literal is ambiguous
	 * between this overload and the Long one, so it will not compile without a cast.
	 */
	public ScheduledTask withLastRunTime(Date lastRunTime) {
		this.lastRunTime = lastRunTime == null ? null : lastRunTime.getTime();
		return this;
	}

	public Long getNextRunTime() {
		return nextRunTime;
	}

	public void setNextRunTime(Long nextRunTime) {
		this.nextRunTime = nextRunTime;
	}

	public ScheduledTask withNextRunTime(Long nextRunTime) {
		this.nextRunTime = nextRunTime;
		return this;
	}

	/**
	 * Uses the same null-preserving conversion from Date to milliseconds as the lastRunTime
	 * overload.
	 */
	public ScheduledTask withNextRunTime(Date nextRunTime) {
		this.nextRunTime = nextRunTime == null ? null : nextRunTime.getTime();
		return this;
	}

	/**
	 * Can return null, like isEnabled(), so unboxing the result without a check can throw
	 * NullPointerException.
	 */
	public Boolean isRunNow() {
		return runNow;
	}

	public void setRunNow(Boolean runNow) {
		this.runNow = runNow;
	}

	public ScheduledTask withRunNow(Boolean runNow) {
		this.runNow = runNow;
		return this;
	}

	public ScanForOpenPortsTaskParameters getScanForOpenPortsTaskParameters() {
		return scanForOpenPortsTaskParameters;
	}

	public void setScanForOpenPortsTaskParameters(ScanForOpenPortsTaskParameters scanForOpenPortsTaskParameters) {
		this.scanForOpenPortsTaskParameters = scanForOpenPortsTaskParameters;
	}

	public ScheduledTask withScanForOpenPortsTaskParameters(ScanForOpenPortsTaskParameters scanForOpenPortsTaskParameters) {
		this.scanForOpenPortsTaskParameters = scanForOpenPortsTaskParameters;
		return this;
	}

	public SendAlertSummaryTaskParameters getSendAlertSummaryTaskParameters() {
		return sendAlertSummaryTaskParameters;
	}

	public void setSendAlertSummaryTaskParameters(SendAlertSummaryTaskParameters sendAlertSummaryTaskParameters) {
		this.sendAlertSummaryTaskParameters = sendAlertSummaryTaskParameters;
	}

	public ScheduledTask withSendAlertSummaryTaskParameters(SendAlertSummaryTaskParameters sendAlertSummaryTaskParameters) {
		this.sendAlertSummaryTaskParameters = sendAlertSummaryTaskParameters;
		return this;
	}

	public DiscoverComputersTaskParameters getDiscoverComputersTaskParameters() {
		return discoverComputersTaskParameters;
	}

	public void setDiscoverComputersTaskParameters(DiscoverComputersTaskParameters discoverComputersTaskParameters) {
		this.discoverComputersTaskParameters = discoverComputersTaskParameters;
	}

	public ScheduledTask withDiscoverComputersTaskParameters(DiscoverComputersTaskParameters discoverComputersTaskParameters) {
		this.discoverComputersTaskParameters = discoverComputersTaskParameters;
		return this;
	}

	public RunScriptTaskParameters getRunScriptTaskParameters() {
		return runScriptTaskParameters;
	}

	public void setRunScriptTaskParameters(RunScriptTaskParameters runScriptTaskParameters) {
		this.runScriptTaskParameters = runScriptTaskParameters;
	}

	public ScheduledTask withRunScriptTaskParameters(RunScriptTaskParameters runScriptTaskParameters) {
		this.runScriptTaskParameters = runScriptTaskParameters;
		return this;
	}

	public SendPolicyTaskParameters getSendPolicyTaskParameters() {
		return sendPolicyTaskParameters;
	}

	public void setSendPolicyTaskParameters(SendPolicyTaskParameters sendPolicyTaskParameters) {
		this.sendPolicyTaskParameters = sendPolicyTaskParameters;
	}

	public ScheduledTask withSendPolicyTaskParameters(SendPolicyTaskParameters sendPolicyTaskParameters) {
		this.sendPolicyTaskParameters = sendPolicyTaskParameters;
		return this;
	}

	public GenerateReportTaskParameters getGenerateReportTaskParameters() {
		return generateReportTaskParameters;
	}

	public void setGenerateReportTaskParameters(GenerateReportTaskParameters generateReportTaskParameters) {
		this.generateReportTaskParameters = generateReportTaskParameters;
	}

	public ScheduledTask withGenerateReportTaskParameters(GenerateReportTaskParameters generateReportTaskParameters) {
		this.generateReportTaskParameters = generateReportTaskParameters;
		return this;
	}

	public SynchronizeDirectoryTaskParameters getSynchronizeDirectoryTaskParameters() {
		return synchronizeDirectoryTaskParameters;
	}

	public void setSynchronizeDirectoryTaskParameters(SynchronizeDirectoryTaskParameters synchronizeDirectoryTaskParameters) {
		this.synchronizeDirectoryTaskParameters = synchronizeDirectoryTaskParameters;
	}

	public ScheduledTask withSynchronizeDirectoryTaskParameters(SynchronizeDirectoryTaskParameters synchronizeDirectoryTaskParameters) {
		this.synchronizeDirectoryTaskParameters = synchronizeDirectoryTaskParameters;
		return this;
	}

	public ScanForRecommendationsTaskParameters getScanForRecommendationsTaskParameters() {
		return scanForRecommendationsTaskParameters;
	}

	public void setScanForRecommendationsTaskParameters(ScanForRecommendationsTaskParameters scanForRecommendationsTaskParameters) {
		this.scanForRecommendationsTaskParameters = scanForRecommendationsTaskParameters;
	}

	public ScheduledTask withScanForRecommendationsTaskParameters(ScanForRecommendationsTaskParameters scanForRecommendationsTaskParameters) {
		this.scanForRecommendationsTaskParameters = scanForRecommendationsTaskParameters;
		return this;
	}

	public SynchronizeVCenterTaskParameters getSynchronizeVCenterTaskParameters() {
		return synchronizeVCenterTaskParameters;
	}

	public void setSynchronizeVCenterTaskParameters(SynchronizeVCenterTaskParameters synchronizeVCenterTaskParameters) {
		this.synchronizeVCenterTaskParameters = synchronizeVCenterTaskParameters;
	}

	public ScheduledTask withSynchronizeVCenterTaskParameters(SynchronizeVCenterTaskParameters synchronizeVCenterTaskParameters) {
		this.synchronizeVCenterTaskParameters = synchronizeVCenterTaskParameters;
		return this;
	}

	public ScanForIntegrityChangesTaskParameters getScanForIntegrityChangesTaskParameters() {
		return scanForIntegrityChangesTaskParameters;
	}

	public void setScanForIntegrityChangesTaskParameters(ScanForIntegrityChangesTaskParameters scanForIntegrityChangesTaskParameters) {
		this.scanForIntegrityChangesTaskParameters = scanForIntegrityChangesTaskParameters;
	}

	public ScheduledTask withScanForIntegrityChangesTaskParameters(ScanForIntegrityChangesTaskParameters scanForIntegrityChangesTaskParameters) {
		this.scanForIntegrityChangesTaskParameters = scanForIntegrityChangesTaskParameters;
		return this;
	}

	public ScanForMalwareTaskParameters getScanForMalwareTaskParameters() {
		return scanForMalwareTaskParameters;
	}

	public void setScanForMalwareTaskParameters(ScanForMalwareTaskParameters scanForMalwareTaskParameters) {
		this.scanForMalwareTaskParameters = scanForMalwareTaskParameters;
	}

	public ScheduledTask withScanForMalwareTaskParameters(ScanForMalwareTaskParameters scanForMalwareTaskParameters) {
		this.scanForMalwareTaskParameters = scanForMalwareTaskParameters;
		return this;
	}

	public CheckForSecurityUpdatesTaskParameters getCheckForSecurityUpdatesTaskParameters() {
		return checkForSecurityUpdatesTaskParameters;
	}

	public void setCheckForSecurityUpdatesTaskParameters(CheckForSecurityUpdatesTaskParameters checkForSecurityUpdatesTaskParameters) {
		this.checkForSecurityUpdatesTaskParameters = checkForSecurityUpdatesTaskParameters;
	}

	public ScheduledTask withCheckForSecurityUpdatesTaskParameters(CheckForSecurityUpdatesTaskParameters checkForSecurityUpdatesTaskParameters) {
		this.checkForSecurityUpdatesTaskParameters = checkForSecurityUpdatesTaskParameters;
		return this;
	}

	public SynchronizeCloudAccountTaskParameters getSynchronizeCloudAccountTaskParameters() {
		return synchronizeCloudAccountTaskParameters;
	}

	public void setSynchronizeCloudAccountTaskParameters(SynchronizeCloudAccountTaskParameters synchronizeCloudAccountTaskParameters) {
		this.synchronizeCloudAccountTaskParameters = synchronizeCloudAccountTaskParameters;
	}

	public ScheduledTask withSynchronizeCloudAccountTaskParameters(SynchronizeCloudAccountTaskParameters synchronizeCloudAccountTaskParameters) {
		this.synchronizeCloudAccountTaskParameters = synchronizeCloudAccountTaskParameters;
		return this;
	}

	public UpdateSuspiciousObjectsListTaskParameters getUpdateSuspiciousObjectsListTaskParameters() {
		return updateSuspiciousObjectsListTaskParameters;
	}

	public void setUpdateSuspiciousObjectsListTaskParameters(UpdateSuspiciousObjectsListTaskParameters updateSuspiciousObjectsListTaskParameters) {
		this.updateSuspiciousObjectsListTaskParameters = updateSuspiciousObjectsListTaskParameters;
	}

	public ScheduledTask withUpdateSuspiciousObjectsListTaskParameters(UpdateSuspiciousObjectsListTaskParameters updateSuspiciousObjectsListTaskParameters) {
		this.updateSuspiciousObjectsListTaskParameters = updateSuspiciousObjectsListTaskParameters;
		return this;
	}

}
