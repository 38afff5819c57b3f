/*
 * Describes one scheduled task for the REST API as a JAXB-bound object: its id, name, type, a
 * nested Schedule, an enabled flag, a time zone name, last and next run times in epoch
 * milliseconds, and one set of type-specific parameters. Each property has an annotated getter, a
 * setter, and a with* variant that sets the same field and returns this for chaining. All the
 * typed parameter accessors read and write the single taskParameters field, so only the object
 * last stored is returned. The other typed getters read as null and drop out of the XML. The
 * nested Type enum maps XML names and integer codes to task kinds and marks which kinds can take
 * recipients.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Feature Name: Scheduled Tasks
 */

@XmlRootElement(name = "ScheduledTaskObject")
public class ScheduledTask
{
    /**
     * Wrapper types throughout let every property be absent, and a null field produces no XML
     * element.
     */
    private Integer id;
    private String name;
    /**
     * Nothing here checks that type agrees with the class stored in taskParameters, so callers
     * must set both consistently.
     */
    private Type type;
    private Schedule schedule;
    private Boolean enabled;
    /**
     * Kept as a plain string; this class neither parses nor validates it.
     */
    private String timeZone;
    /**
     * Epoch milliseconds, the same unit the Date overloads of withLastRunTime and withNextRunTime
     * store.
     */
    private Long lastRunTime;
    private Long nextRunTime;
    /**
     * One slot shared by every typed parameter accessor; its runtime class picks which getter
     * returns it.
     */
    private ITaskParameters taskParameters;

    @XmlElement(required = false)
    public Integer getID() { return id; }

    public void setID(Integer id) { this.id = id; }

    public ScheduledTask withID(Integer id) {
        this.id = id;
        return this;
    }

    @XmlElement(required = false)
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public ScheduledTask withName(String name) {
        this.name = name;
        return this;
    }

    @XmlElement(required = false)
    public Type getType() { return type; }

    public void setType(Type type) { this.type = type; }

    public ScheduledTask withType(Type type) {
        this.type = type;
        return this;
    }

    @XmlElement(required = false)
    public Schedule getSchedule() { return schedule; }

    public void setSchedule(Schedule schedule) { this.schedule = schedule; }

    /**
     * Stores the reference given, so later changes made to that Schedule object show through this
     * task.
     */
    public ScheduledTask withSchedule(Schedule schedule) {
        this.schedule = schedule;
        return this;
    }

    /**
     * Returns the Boolean as stored, so it is null when the flag was never set. Unboxing it into a
     * boolean would then throw NullPointerException.
     */
    @XmlElement(required = false)
    public Boolean isEnabled() { return enabled; }

    public void setEnabled(Boolean enabled) { this.enabled = enabled; }

    public ScheduledTask withEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @XmlElement(required = false)
    public String getTimeZone() { return timeZone; }

    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

    public ScheduledTask withTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    @XmlElement(required = false)
    public Long getLastRunTime() { return lastRunTime; }

    public void setLastRunTime(Long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public ScheduledTask withLastRunTime(Long lastRunTime) {
        this.lastRunTime = lastRunTime;
        return this;
    }

    /**
     * Converts to epoch milliseconds via getTime, and null clears the field. A bare null argument
     * matches both overloads and needs a cast to compile.
     */
    public ScheduledTask withLastRunTime(Date lastRunTime) {
        if(lastRunTime == null) {
            this.lastRunTime = null;
        }
        else {
            this.lastRunTime = lastRunTime.getTime();
        }

        return this;
    }

    @XmlElement(required = false)
    public Long getNextRunTime() { return nextRunTime; }

    public void setNextRunTime(Long nextRunTime) { this.nextRunTime = nextRunTime; }

    public ScheduledTask withNextRunTime(Long nextRunTime) {
        this.nextRunTime = nextRunTime;
        return this;
    }

    /**
     * Same conversion as withLastRunTime(Date): a Date 60 seconds after the epoch stores 60000.
     */
    public ScheduledTask withNextRunTime(Date nextRunTime) {
        if(nextRunTime == null) {
            this.nextRunTime = null;
        }
        else {
            this.nextRunTime = nextRunTime.getTime();
        }

        return this;
    }


    @XmlElement(required = false)
    public BackupTaskParameters getBackupTaskParameters() {
        // instanceof decides the result, so a task holding another parameter class gets null here
        // instead of a failed cast.
        if(taskParameters != null && taskParameters instanceof BackupTaskParameters) {
            return (BackupTaskParameters)taskParameters;
        }
        return null;
    }

    public void setBackupTaskParameters(BackupTaskParameters taskParameters) {
        // Overwrites whatever parameters were stored, of any class, since every typed setter
        // writes taskParameters.
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withBackupTaskParameters(BackupTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public ScanForOpenPortsTaskParameters getScanForOpenPortsTaskParameters() {
        // After withBackupTaskParameters(b).withScanForOpenPortsTaskParameters(s), this returns s
        // and getBackupTaskParameters returns null.
        if(taskParameters != null && taskParameters instanceof ScanForOpenPortsTaskParameters) {
            return (ScanForOpenPortsTaskParameters)taskParameters;
        }
        return null;
    }

    public void setScanForOpenPortsTaskParameters(ScanForOpenPortsTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withScanForOpenPortsTaskParameters(ScanForOpenPortsTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }


    @XmlElement(required = false)
    public SendAlertSummaryTaskParameters getSendAlertSummaryTaskParameters() {
        // These parameters carry Recipients, and SEND_ALERT_SUMMARY is one of the two Type
        // constants whose canHaveRecipients is true.
        if(taskParameters != null && taskParameters instanceof SendAlertSummaryTaskParameters) {
            return (SendAlertSummaryTaskParameters)taskParameters;
        }
        return null;
    }

    public void setSendAlertSummaryTaskParameters(SendAlertSummaryTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withSendAlertSummaryTaskParameters(SendAlertSummaryTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }


    @XmlElement(required = false)
    public DiscoverComputersTaskParameters getDiscoverComputersTaskParameters() {
        // As with every typed getter, null here means either no parameters at all or parameters of
        // another class; a caller cannot tell these two cases apart from this method alone.
        if(taskParameters != null && taskParameters instanceof DiscoverComputersTaskParameters) {
            return (DiscoverComputersTaskParameters)taskParameters;
        }
        return null;
    }

    public void setDiscoverComputersTaskParameters(DiscoverComputersTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withDiscoverComputersTaskParameters(DiscoverComputersTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public RunScriptTaskParameters getRunScriptTaskParameters() {
        if(taskParameters != null && taskParameters instanceof RunScriptTaskParameters) {
            // RUN_SCRIPT has code 8, so Type.forValue(8) returns it. This getter still depends
            // only on the stored class, not on the type field.
            return (RunScriptTaskParameters)taskParameters;
        }
        return null;
    }

    public void setRunScriptTaskParameters(RunScriptTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withRunScriptTaskParameters(RunScriptTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public SendPolicyTaskParameters getSendPolicyTaskParameters() {
        if(taskParameters != null && taskParameters instanceof SendPolicyTaskParameters) {
            // These parameters hold a HostFilter. While such an object is stored, this is the only
            // typed getter that returns non-null.
            return (SendPolicyTaskParameters)taskParameters;
        }
        return null;
    }


    public void setSendPolicyTaskParameters(SendPolicyTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withSendPolicyTaskParameters(SendPolicyTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public GenerateReportTaskParameters getGenerateReportTaskParameters() {
        // GENERATE_REPORT also has canHaveRecipients true, but what this returns depends only on
        // the stored class, not on the enum.
        if(taskParameters != null && taskParameters instanceof GenerateReportTaskParameters) {
            return (GenerateReportTaskParameters)taskParameters;
        }
        return null;
    }

    public void setGenerateReportTaskParameters(GenerateReportTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withGenerateReportTaskParameters(GenerateReportTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public SynchronizeDirectoryTaskParameters getSynchronizeDirectoryTaskParameters() {
        if(taskParameters != null && taskParameters instanceof SynchronizeDirectoryTaskParameters) {
            return (SynchronizeDirectoryTaskParameters)taskParameters;
        }
        return null;
    }

    /**
     * Replaces any parameters already stored, so calling this after setSendPolicyTaskParameters
     * makes getSendPolicyTaskParameters return null.
     */
    public void setSynchronizeDirectoryTaskParameters(SynchronizeDirectoryTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withSynchronizeDirectoryTaskParameters(SynchronizeDirectoryTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public ScanForRecommendationsTaskParameters getScanForRecommendationsTaskParameters() {
        if(taskParameters != null && taskParameters instanceof ScanForRecommendationsTaskParameters) {
            return (ScanForRecommendationsTaskParameters)taskParameters;
        }
        return null;
    }

    public void setScanForRecommendationsTaskParameters(ScanForRecommendationsTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withScanForRecommendationsTaskParameters(ScanForRecommendationsTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public SynchronizeVCenterTaskParameters getSynchronizeVCenterTaskParameters() {
        // Returns null when nothing is stored, and also when, for example,
        // SynchronizeDirectoryTaskParameters are stored.
        if(taskParameters != null && taskParameters instanceof SynchronizeVCenterTaskParameters) {
            return (SynchronizeVCenterTaskParameters)taskParameters;
        }
        return null;
    }

    public void setSynchronizeVCenterTaskParameters(SynchronizeVCenterTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withSynchronizeVCenterTaskParameters(SynchronizeVCenterTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public ScanForIntegrityChangesTaskParameters getScanForIntegrityChangesTaskParameters() {
        if(taskParameters != null && taskParameters instanceof ScanForIntegrityChangesTaskParameters) {
            return (ScanForIntegrityChangesTaskParameters)taskParameters;
        }
        return null;
    }

    /**
     * Like every typed setter, this changes only taskParameters and leaves type as it was.
     */
    public void setScanForIntegrityChangesTaskParameters(ScanForIntegrityChangesTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withScanForIntegrityChangesTaskParameters(ScanForIntegrityChangesTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public ScanForMalwareTaskParameters getScanForMalwareTaskParameters() {
        if(taskParameters != null && taskParameters instanceof ScanForMalwareTaskParameters) {
            return (ScanForMalwareTaskParameters)taskParameters;
        }
        return null;
    }

    public void setScanForMalwareTaskParameters(ScanForMalwareTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withScanForMalwareTaskParameters(ScanForMalwareTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public CheckForSecurityUpdatesTaskParameters getCheckForSecurityUpdatesTaskParameters() {
        if(taskParameters != null && taskParameters instanceof CheckForSecurityUpdatesTaskParameters) {
            return (CheckForSecurityUpdatesTaskParameters)taskParameters;
        }
        return null;
    }

    public void setCheckForSecurityUpdatesTaskParameters(CheckForSecurityUpdatesTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withCheckForSecurityUpdatesTaskParameters(CheckForSecurityUpdatesTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public SynchronizeCloudAccountTaskParameters getSynchronizeCloudAccountTaskParameters() {
        // These parameters carry a hostGroupID and are returned only while the stored object is a
        // SynchronizeCloudAccountTaskParameters.
        if(taskParameters != null && taskParameters instanceof SynchronizeCloudAccountTaskParameters) {
            return (SynchronizeCloudAccountTaskParameters)taskParameters;
        }
        return null;
    }

    public void setSynchronizeCloudAccountTaskParameters(SynchronizeCloudAccountTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    public ScheduledTask withSynchronizeCloudAccountTaskParameters(SynchronizeCloudAccountTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @XmlElement(required = false)
    public UpdateSuspiciousObjectsListTaskParameters getUpdateSuspiciousObjectsListTaskParameters() {
        if(taskParameters != null && taskParameters instanceof UpdateSuspiciousObjectsListTaskParameters) {
            return (UpdateSuspiciousObjectsListTaskParameters)taskParameters;
        }
        return null;
    }

    public void setUpdateSuspiciousObjectsListTaskParameters(UpdateSuspiciousObjectsListTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
    }

    /**
     * Last of the chained typed setters; it returns this, so it can be followed by withType to
     * keep type in step.
     */
    public ScheduledTask withUpdateSuspiciousObjectsListTaskParameters(UpdateSuspiciousObjectsListTaskParameters taskParameters) {
        this.taskParameters = taskParameters;
        return this;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump with one name = value line per field. Nested objects print
        // through their own toString, or as the literal null when absent, and times print as raw
        // millisecond numbers.
        StringBuilder builder = new StringBuilder();
        builder.append("ScheduledTask\n");
        builder.append("name = "); builder.append(name); builder.append("\n");
        builder.append("type = "); builder.append(type); builder.append("\n");
        builder.append("schedule = "); builder.append(schedule == null ? "null" : schedule.toString()); builder.append("\n");
        builder.append("enabled = "); builder.append(enabled); builder.append("\n");
        builder.append("timeZone = "); builder.append(timeZone); builder.append("\n");
        builder.append("lastRunTime = "); builder.append(lastRunTime); builder.append("\n");
        builder.append("taskParameters = "); builder.append(taskParameters == null ? "null" : taskParameters.toString());

        return builder.toString();
    }

    /**
     * XML uses the hyphenated lowercase names. The integer codes are separate from declaration
     * order and skip some numbers, so look them up with forValue, not ordinal.
     */
    @XmlEnum
    public enum Type
    {
        @XmlEnumValue("backup") BACKUP(1, false),
        @XmlEnumValue("scan-for-open-ports") SCAN_FOR_OPEN_PORTS(2, false),
        @XmlEnumValue("send-alert-summary") SEND_ALERT_SUMMARY(3, true),
        @XmlEnumValue("discover-computers") DISCOVER_COMPUTERS(4, false),
        @XmlEnumValue("run-script") RUN_SCRIPT(8, false),
        @XmlEnumValue("send-policy") SEND_POLICY(9, false),
        @XmlEnumValue("generate-report") GENERATE_REPORT(10, true),
        @XmlEnumValue("synchronize-directory") SYNCHRONIZE_DIRECTORY(12, false),
        @XmlEnumValue("synchronize-users") SYNCHRONIZE_USERS(13, false),
        @XmlEnumValue("scan-for-recommendations") SCAN_FOR_RECOMMENDATIONS(14, false),
        @XmlEnumValue("synchronize-vcenter") SYNCHRONIZE_VCENTER(15, false),
        @XmlEnumValue("scan-for-integrity-changes") SCAN_FOR_INTEGRITY_CHANGES(17, false),
        @XmlEnumValue("scan-for-malware") SCAN_FOR_MALWARE(18, false),
        @XmlEnumValue("check-for-security-updates") CHECK_FOR_SECURITY_UPDATES(19, false),
        @XmlEnumValue("synchronize-cloud-account") SYNCHRONIZE_CLOUD_ACCOUNT(21, false),
        @XmlEnumValue("check-for-software-updates") CHECK_FOR_SOFTWARE_UPDATES(22, false),
        @XmlEnumValue("update-suspicious-objects-list") UPDATE_SUSPICIOUS_OBJECTS_LIST(23, false);


        private final int value;
        /**
         * True only for SEND_ALERT_SUMMARY and GENERATE_REPORT among the constants listed.
         */
        private final boolean canHaveRecipients;

        Type(int v, boolean canHaveRecipients) { value = v; this.canHaveRecipients = canHaveRecipients; }

        public int getValue() { return value; }

        public boolean canHaveRecipients() { return canHaveRecipients; }

        /**
         * Scans the constants linearly; the codes are unique, so forValue(10) returns
         * GENERATE_REPORT. A code with no constant, such as 5, throws IllegalArgumentException
         * whose message is just 5.
         */
        public static Type forValue(int v) {
            for (Type t : Type.values()) {
                if (t.value == v) return t;
            }
            throw new IllegalArgumentException(String.valueOf(v));
        }
    }
}
