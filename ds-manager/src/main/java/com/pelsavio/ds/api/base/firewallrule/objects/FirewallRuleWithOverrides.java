/*
 * Builds one effective view of a firewall rule by merging a stored packet filter with a per-target
 * override record, and also maintains and checks that override record. Each override field starts
 * null and its setter writes only once, so the first source applied to a field wins. Calling
 * applyOverride before applyRule therefore lets the flagged override groups take precedence, while
 * applyRule fills every field that is still null from the packet filter. The static update copies
 * non-null values from an incoming FirewallRule into a PacketFilterOverride and raises the
 * matching group flags, and reset lowers those flags again. validateOverride rejects, or quietly
 * drops, overrides that the filter's action, frame or protocol makes meaningless, and
 * validateReadOnlyFields compares fields that a request may not change; the static methods share
 * no state with instances.
 */
package com.pelsavio.ds.api.base.firewallrule.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.api.utils.ReadOnlyFieldUtility;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds the resolved values for one rule: the source packet filter plus one nullable field per
 * overridable setting. The settings fall into groups: logging, alert, schedule, context, source
 * IP, source port, destination IP and destination port. A null field means no source has supplied
 * it yet; a non-null one has been claimed and later setter calls leave it alone.
 */
@SuppressWarnings({"PMD.AvoidDuplicateLiterals"})
public class FirewallRuleWithOverrides {
    // The underlying filter. It changes only through setRule; applyRule and applyOverride never
    // set it, and hasOverrides ignores it.
    private PacketFilter rule = null;

    // Logging pair. applyOverride writes both only when the record's single log flag is set, so
    // they behave as one group.
    private Boolean loggingDisabled = null;
    private Boolean includePacketData = null;
    // A null alert is a usable state here: applyOverride passes the record's alert through even
    // when it is null, and the field then stays open for applyRule.
    private Boolean  alertEnabled = null;
    private Integer scheduleID = null;
    private Integer contextID = null;

    // Source IP group. The type decides which of value, mask, range, multiple or list ID
    // applyOverride copies, and the Not flag is copied for every type.
    private FirewallRule.IPType sourceIPType = null;
    private String sourceIPValue = null;
    private String sourceIPMask = null;
    private String sourceIPRangeFrom = null;
    private String sourceIPRangeTo = null;
    // Array form of the comma-joined list held on the filter or override record, produced by
    // splitting that string.
    private String[] sourceIPMultiple = null;
    private Integer sourceIPListID = null;
    private Boolean sourceIPNot = null;

    // Source port group. applyOverride only carries data for the MULTIPLE and PORT_LIST types; any
    // other type brings over just the type and the Not flag.
    private FirewallRule.PortType sourcePortType = null;
    private String[] sourcePortMultiple = null;
    private Integer sourcePortListID = null;
    private Boolean sourcePortNot = null;

    // Destination IP group, handled field by field like the source IP group but with its own flag
    // on the record.
    private FirewallRule.IPType destinationIPType = null;
    private String destinationIPValue = null;
    private String destinationIPMask = null;
    private String destinationIPRangeFrom = null;
    private String destinationIPRangeTo = null;
    private String[] destinationIPMultiple = null;
    private Integer destinationIPListID = null;
    private Boolean destinationIPNot = null;

    // Destination port group, handled like the source port group.
    private FirewallRule.PortType destinationPortType = null;
    private String[] destinationPortMultiple = null;
    private Integer destinationPortListID = null;
    private Boolean destinationPortNot = null;

    // Returns true as soon as any field other than rule is non-null, and false only when every one
    // of them is still null. applyRule turns each comma list into an array with split, which
    // always returns an array. After applyRule completes, this method therefore returns true, so
    // it only tells something useful before the rule is applied, for example after applyOverride
    // alone.
    public boolean hasOverrides() {

        if (loggingDisabled != null) {
            return true;
        }
        if (includePacketData != null) {
            return true;
        }
        if ( alertEnabled != null) {
            return true;
        }
        if (scheduleID != null) {
            return true;
        }
        if (contextID != null) {
            return true;
        }

        if (sourceIPType != null) {
            return true;
        }
        if (sourceIPValue != null) {
            return true;
        }
        if (sourceIPMask != null) {
            return true;
        }
        if (sourceIPRangeFrom != null) {
            return true;
        }
        if (sourceIPRangeTo != null) {
            return true;
        }
        if (sourceIPMultiple != null) {
            return true;
        }
        if (sourceIPListID != null) {
            return true;
        }
        if (sourceIPNot != null) {
            return true;
        }

        if (sourcePortType != null) {
            return true;
        }
        if (sourcePortMultiple != null) {
            return true;
        }
        if (sourcePortListID != null) {
            return true;
        }
        if (sourcePortNot != null) {
            return true;
        }

        if (destinationIPType != null) {
            return true;
        }
        if (destinationIPValue != null) {
            return true;
        }
        if (destinationIPMask != null) {
            return true;
        }
        if (destinationIPRangeFrom != null) {
            return true;
        }
        if (destinationIPRangeTo != null) {
            return true;
        }
        if (destinationIPMultiple != null) {
            return true;
        }
        if (destinationIPListID != null) {
            return true;
        }
        if (destinationIPNot != null) {
            return true;
        }

        if (destinationPortType != null) {
            return true;
        }
        if (destinationPortMultiple != null) {
            return true;
        }
        if (destinationPortListID != null) {
            return true;
        }
        if (destinationPortNot != null) {
            return true;
        }

        return false;
    }


    public PacketFilter getRule() {
        return rule;
    }

    // Unlike every other setter here, this one overwrites unconditionally.
    public void setRule(PacketFilter rule) {
        this.rule = rule;
    }

    public Boolean getLoggingDisabled() {
        return loggingDisabled;
    }

    // Write-once setter: the value is stored only while the field is still null, and any later
    // call is ignored. Passing null leaves the field open for a later source. Every setter below
    // follows the same rule.
    public void setLoggingDisabled(Boolean loggingDisabled) {
        if (this.loggingDisabled == null) {
            this.loggingDisabled = loggingDisabled;
        }
    }

    public Boolean getIncludePacketData() {
        return includePacketData;
    }

    public void setIncludePacketData(Boolean includePacketData) {
        if (this.includePacketData == null) {
            this.includePacketData = includePacketData;
        }
    }

    public Boolean  getAlertEnabled() {
        return alertEnabled;
    }

    public void setAlertEnabled(Boolean  alertEnabled) {
        if (this.alertEnabled == null) {
            this.alertEnabled = alertEnabled;
        }
    }

    public Integer getScheduleID() {
        return scheduleID;
    }

    public void setScheduleID(Integer scheduleID) {
        if (this.scheduleID == null) {
            this.scheduleID = scheduleID;
        }
    }

    public Integer getContextID() {
        return contextID;
    }

    public void setContextID(Integer contextID) {
        if (this.contextID == null) {
            this.contextID = contextID;
        }
    }

    public FirewallRule.IPType getSourceIPType() {
        return sourceIPType;
    }

    // Storing the type first matters: applyOverride reads the type back through the getter to
    // choose which values to copy, so an earlier type wins over the override's type.
    public void setSourceIPType(FirewallRule.IPType sourceIPType) {
        if (this.sourceIPType == null) {
            this.sourceIPType = sourceIPType;
        }
    }

    public String getSourceIPValue() {
        return sourceIPValue;
    }

    public void setSourceIPValue(String sourceIPValue) {
        if (this.sourceIPValue == null) {
            this.sourceIPValue = sourceIPValue;
        }
    }

    public String getSourceIPMask() {
        return sourceIPMask;
    }

    public void setSourceIPMask(String sourceIPMask) {
        if (this.sourceIPMask == null) {
            this.sourceIPMask = sourceIPMask;
        }
    }

    public String getSourceIPRangeFrom() {
        return sourceIPRangeFrom;
    }

    public void setSourceIPRangeFrom(String sourceIPRangeFrom) {
        if (this.sourceIPRangeFrom == null) {
            this.sourceIPRangeFrom = sourceIPRangeFrom;
        }
    }

    public String getSourceIPRangeTo() {
        return sourceIPRangeTo;
    }

    public void setSourceIPRangeTo(String sourceIPRangeTo) {
        if (this.sourceIPRangeTo == null) {
            this.sourceIPRangeTo = sourceIPRangeTo;
        }
    }

    // Returns the stored array reference itself, so the caller sees the same array that was set.
    public String[] getSourceIPMultiple() {
        return sourceIPMultiple;
    }

    public void setSourceIPMultiple(String[] sourceIPMultiple) {
        if (this.sourceIPMultiple == null) {
            this.sourceIPMultiple = sourceIPMultiple;
        }
    }

    public Integer getSourceIPListID() {
        return sourceIPListID;
    }

    public void setSourceIPListID(Integer sourceIPListID) {
        if (this.sourceIPListID == null) {
            this.sourceIPListID = sourceIPListID;
        }
    }

    public Boolean getSourceIPNot() {
        return sourceIPNot;
    }

    public void setSourceIPNot(Boolean sourceIPNot) {
        if (this.sourceIPNot == null) {
            this.sourceIPNot = sourceIPNot;
        }
    }

    public FirewallRule.PortType getSourcePortType() {
        return sourcePortType;
    }

    public void setSourcePortType(FirewallRule.PortType sourcePortType) {
        if (this.sourcePortType == null) {
            this.sourcePortType = sourcePortType;
        }
    }

    public String[] getSourcePortMultiple() {
        return sourcePortMultiple;
    }

    public void setSourcePortMultiple(String[] sourcePortMultiple) {
        if (this.sourcePortMultiple == null) {
            this.sourcePortMultiple = sourcePortMultiple;
        }
    }

    public Integer getSourcePortListID() {
        return sourcePortListID;
    }

    public void setSourcePortListID(Integer sourcePortListID) {
        if (this.sourcePortListID == null) {
            this.sourcePortListID = sourcePortListID;
        }
    }

    public Boolean getSourcePortNot() {
        return sourcePortNot;
    }

    public void setSourcePortNot(Boolean sourcePortNot) {
        if (this.sourcePortNot == null) {
            this.sourcePortNot = sourcePortNot;
        }
    }

    public FirewallRule.IPType getDestinationIPType() {
        return destinationIPType;
    }

    public void setDestinationIPType(FirewallRule.IPType destinationIPType) {
        if (this.destinationIPType == null) {
            this.destinationIPType = destinationIPType;
        }
    }

    public String getDestinationIPValue() {
        return destinationIPValue;
    }

    public void setDestinationIPValue(String destinationIPValue) {
        if (this.destinationIPValue == null) {
            this.destinationIPValue = destinationIPValue;
        }
    }

    public String getDestinationIPMask() {
        return destinationIPMask;
    }

    public void setDestinationIPMask(String destinationIPMask) {
        if (this.destinationIPMask == null) {
            this.destinationIPMask = destinationIPMask;
        }
    }

    public String getDestinationIPRangeFrom() {
        return destinationIPRangeFrom;
    }

    public void setDestinationIPRangeFrom(String destinationIPRangeFrom) {
        if (this.destinationIPRangeFrom == null) {
            this.destinationIPRangeFrom = destinationIPRangeFrom;
        }
    }

    public String getDestinationIPRangeTo() {
        return destinationIPRangeTo;
    }

    public void setDestinationIPRangeTo(String destinationIPRangeTo) {
        if (this.destinationIPRangeTo == null) {
            this.destinationIPRangeTo = destinationIPRangeTo;
        }
    }

    public String[] getDestinationIPMultiple() {
        return destinationIPMultiple;
    }

    public void setDestinationIPMultiple(String[] destinationIPMultiple) {
        if (this.destinationIPMultiple == null) {
            this.destinationIPMultiple = destinationIPMultiple;
        }
    }

    public Integer getDestinationIPListID() {
        return destinationIPListID;
    }

    public void setDestinationIPListID(Integer destinationIPListID) {
        if (this.destinationIPListID == null) {
            this.destinationIPListID = destinationIPListID;
        }
    }

    public Boolean getDestinationIPNot() {
        return destinationIPNot;
    }

    public void setDestinationIPNot(Boolean destinationIPNot) {
        if (this.destinationIPNot == null) {
            this.destinationIPNot = destinationIPNot;
        }
    }

    public FirewallRule.PortType getDestinationPortType() {
        return destinationPortType;
    }

    public void setDestinationPortType(FirewallRule.PortType destinationPortType) {
        if (this.destinationPortType == null) {
            this.destinationPortType = destinationPortType;
        }
    }

    public String[] getDestinationPortMultiple() {
        return destinationPortMultiple;
    }

    public void setDestinationPortMultiple(String[] destinationPortMultiple) {
        if (this.destinationPortMultiple == null) {
            this.destinationPortMultiple = destinationPortMultiple;
        }
    }

    public Integer getDestinationPortListID() {
        return destinationPortListID;
    }

    public void setDestinationPortListID(Integer destinationPortListID) {
        if (this.destinationPortListID == null) {
            this.destinationPortListID = destinationPortListID;
        }
    }

    public Boolean getDestinationPortNot() {
        return destinationPortNot;
    }

    public void setDestinationPortNot(Boolean destinationPortNot) {
        if (this.destinationPortNot == null) {
            this.destinationPortNot = destinationPortNot;
        }
    }

    // Copies each non-null setting of the incoming rule onto the override record and turns on the
    // override flag of its group; null settings leave the record untouched. Each value is written
    // only when it differs from what the record holds, and each flag only when it is off. The
    // return value is true when the record is new or when any value or flag actually changed.
    public static boolean update(PacketFilterOverride override, FirewallRule rule) {

        // Seeding the result with isNew makes a record that was never saved count as changed, even
        // when every rule field is null and nothing below runs.
        boolean updated = override.isNew();

        //Logging
        if (rule.isLogDisabled() != null) {
            // Logging and packet data share one log override flag: supplying either of them raises
            // it, and reset and applyOverride then treat the pair as a single group.
            if (rule.isLogDisabled() != override.getDisableLog()) {
                override.setDisableLog(rule.isLogDisabled());
                updated = true;
            }

            if (!override.getOverrideLog()) {
                override.setOverrideLog(true);
                updated = true;
            }
        }

        //Packet Data
        if (rule.isIncludePacketData() != null) {
            // Same pattern as logging, and it raises the same log flag, so sending only the
            // packet-data setting also activates the record's stored disable-log value.
            if (rule.isIncludePacketData() != override.getIncludePacketData()) {
                override.setIncludePacketData(rule.isIncludePacketData());
                updated = true;
            }

            if (!override.getOverrideLog()) {
                override.setOverrideLog(true);
                updated = true;
            }
        }

        //Alert
        if (rule.isAlertEnabled() != null && ObjectUtils.notEqual(rule.isAlertEnabled(), override.getAlert())) {
            // Alert has no separate flag: a non-null alert on the record is itself the override.
            // That is why reset clears it to null and applyOverride copies it without a check.
            override.setAlert(rule.isAlertEnabled());
            updated = true;
        }

        //Schedule
        if (rule.getScheduleID() != null) {
            // A schedule ID of 0 clears the override instead of storing 0. For example, rule 0
            // with record ID 7 sets the ID to null and the schedule flag to false, and marks the
            // record updated. If the record's ID is already null, nothing changes, and that
            // includes the flag.
            if (rule.getScheduleID() == 0) {
                if (override.getScheduleID() != null) {
                    override.setScheduleID(null);
                    override.setOverrideSchedule(false);
                    updated = true;
                }
            } else {

                // A non-zero ID is stored when it differs, for example rule 5 against a null
                // record ID, and the schedule flag is then raised.
                if (ObjectUtils.notEqual(rule.getScheduleID(), override.getScheduleID())) {
                    override.setScheduleID(rule.getScheduleID());
                    updated = true;
                }

                if (!override.getOverrideSchedule()) {
                    override.setOverrideSchedule(true);
                    updated = true;
                }
            }
        }

        //Context
        if (rule.getContextID() != null) {
            // Context uses the same rule as schedule: 0 clears the record's context ID and its
            // flag, and any other ID is stored and flags the context group.
            if (rule.getContextID() == 0) {
                if (override.getRuleContextID() != null) {
                    override.setRuleContextID(null);
                    override.setOverrideRuleContext(false);
                    updated = true;
                }
            } else {

                if (ObjectUtils.notEqual(rule.getContextID(), override.getRuleContextID())) {
                    override.setRuleContextID(rule.getContextID());
                    updated = true;
                }

                if (!override.getOverrideRuleContext()) {
                    override.setOverrideRuleContext(true);
                    updated = true;
                }
            }
        }

        //Source IP Type
        if (rule.getSourceIPType() != null) {
            // The record stores the IP type as a number, so the enum constant's numeric value is
            // what gets compared and written.
            if (rule.getSourceIPType().getValue() != override.getSourceIPType()) {
                override.setSourceIPType(rule.getSourceIPType().getValue());
                updated = true;
            }

            // Every source IP field raises the same source IP flag, so supplying any one of them
            // overrides the whole group. The group's other stored fields keep whatever values they
            // had before.
            if (!override.getOverrideSourceIP()) {
                override.setOverrideSourceIP(true);
                updated = true;
            }
        }

        //Source IP Value
        if (rule.getSourceIPValue() != null) {
            if (ObjectUtils.notEqual(rule.getSourceIPValue(),  override.getSourceIP())) {
                override.setSourceIP(rule.getSourceIPValue());
                updated = true;
            }

            if (!override.getOverrideSourceIP()) {
                override.setOverrideSourceIP(true);
                updated = true;
            }

        }

        //Source IP Multiple
        if (rule.getSourceIPMultiple() != null) {
            // Null and empty entries are dropped and the rest are joined with commas, for example
            // ["a", "", null, "b"] becomes "a,b". An array with no usable entries joins to an
            // empty string, which still differs from a null record value and is stored.
            String sourceIPMultiple = Stream.of(rule.getSourceIPMultiple()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining(","));
            if (ObjectUtils.notEqual(sourceIPMultiple, override.getSourceIPs())) {
                override.setSourceIPs(sourceIPMultiple);
                updated = true;
            }

            if (!override.getOverrideSourceIP()) {
                override.setOverrideSourceIP(true);
                updated = true;
            }
        }

        //Source IP Mask
        if (rule.getSourceIPMask() != null) {
            // Mask and range values are stored whatever the type. applyOverride later decides by
            // type which of them count.
            if (ObjectUtils.notEqual(rule.getSourceIPMask(),  override.getSourceIPMask())) {
                override.setSourceIPMask(rule.getSourceIPMask());
                updated = true;
            }

            if (!override.getOverrideSourceIP()) {
                override.setOverrideSourceIP(true);
                updated = true;
            }
        }

        //Source IP Range From
        if (rule.getSourceIPRangeFrom() != null) {
            if (ObjectUtils.notEqual(rule.getSourceIPRangeFrom(),  override.getSourceIPRangeFrom())) {
                override.setSourceIPRangeFrom(rule.getSourceIPRangeFrom());
                updated = true;
            }

            if (!override.getOverrideSourceIP()) {
                override.setOverrideSourceIP(true);
                updated = true;
            }
        }

        //Source IP Range To
        if (rule.getSourceIPRangeTo() != null) {
            if (ObjectUtils.notEqual(rule.getSourceIPRangeTo(),  override.getSourceIPRangeTo())) {
                override.setSourceIPRangeTo(rule.getSourceIPRangeTo());
                updated = true;
            }

            if (!override.getOverrideSourceIP()) {
                override.setOverrideSourceIP(true);
                updated = true;
            }
        }

        //Source IP List ID
        if (rule.getSourceIPListID() != null) {
            // A list ID of 0 only clears the stored list ID. Unlike schedule and context, it
            // leaves the source IP flag as it is, so the group can stay overridden.
            if (rule.getSourceIPListID() == 0) {
                if (override.getSourceIPListID() != null) {
                    override.setSourceIPListID(null);
                    updated = true;
                }
            } else {

                // A non-zero list ID is stored when it differs, and the source IP flag is raised.
                if (ObjectUtils.notEqual(rule.getSourceIPListID(), override.getSourceIPListID())) {
                    override.setSourceIPListID(rule.getSourceIPListID());
                    updated = true;
                }

                if (!override.getOverrideSourceIP()) {
                    override.setOverrideSourceIP(true);
                    updated = true;
                }
            }
        }

        //Source IP Not
        if (rule.isSourceIPNot() != null) {
            // The Not setting is kept independent of the type and raises the group flag like every
            // other source IP field.
            if (rule.isSourceIPNot() != override.getSourceIPNot()) {
                override.setSourceIPNot(rule.isSourceIPNot());
                updated = true;
            }

            if (!override.getOverrideSourceIP()) {
                override.setOverrideSourceIP(true);
                updated = true;
            }
        }

        //Source Port Type
        if (rule.getSourcePortType() != null) {
            // Source port fields raise their own source port flag, separate from the source IP
            // flag.
            if (rule.getSourcePortType().getValue() != override.getSourcePortType()) {
                override.setSourcePortType(rule.getSourcePortType().getValue());
                updated = true;
            }

            if (!override.getOverrideSourcePort()) {
                override.setOverrideSourcePort(true);
                updated = true;
            }
        }

        //Source Port Multiple
        if (rule.getSourcePortMultiple() != null) {
            // Port lists are cleaned the same way as IP lists, for example ["80", "", "443"] is
            // stored as "80,443".
            String sourcePortMultiple = Stream.of(rule.getSourcePortMultiple()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining(","));
            if (ObjectUtils.notEqual(sourcePortMultiple, override.getSourcePorts())) {
                override.setSourcePorts(sourcePortMultiple);
                updated = true;
            }

            if (!override.getOverrideSourcePort()) {
                override.setOverrideSourcePort(true);
                updated = true;
            }
        }

        //Source Port List ID
        if (rule.getSourcePortListID() != null) {
            // Port list ID 0 clears only the stored ID and leaves the source port flag unchanged.
            if (rule.getSourcePortListID() == 0) {
                if (override.getSourcePortListID() != null) {
                    override.setSourcePortListID(null);
                    updated = true;
                }
            } else {
                if (ObjectUtils.notEqual( rule.getSourcePortListID(),  override.getSourcePortListID())) {
                    override.setSourcePortListID(rule.getSourcePortListID());
                    updated = true;
                }

                if (!override.getOverrideSourcePort()) {
                    override.setOverrideSourcePort(true);
                    updated = true;
                }
            }
        }

        //Source Port Not
        if (rule.isSourcePortNot() != null) {
            if (rule.isSourcePortNot() != override.getSourcePortNot()) {
                override.setSourcePortNot(rule.isSourcePortNot());
                updated = true;
            }

            if (!override.getOverrideSourcePort()) {
                override.setOverrideSourcePort(true);
                updated = true;
            }
        }




        //Destination IP Type
        if (rule.getDestinationIPType() != null) {
            // Destination IP fields raise the destination IP flag, and each one follows the same
            // compare-then-store steps as the source side.
            if (rule.getDestinationIPType().getValue() != override.getDestinationIPType()) {
                override.setDestinationIPType(rule.getDestinationIPType().getValue());
                updated = true;
            }

            if (!override.getOverrideDestinationIP()) {
                override.setOverrideDestinationIP(true);
                updated = true;
            }
        }

        //Destination IP Value
        if (rule.getDestinationIPValue() != null) {
            if (ObjectUtils.notEqual(rule.getDestinationIPValue(), override.getDestinationIP())) {
                override.setDestinationIP(rule.getDestinationIPValue());
                updated = true;
            }

            if (!override.getOverrideDestinationIP()) {
                override.setOverrideDestinationIP(true);
                updated = true;
            }

        }

        //Destination IP Multiple
        if (rule.getDestinationIPMultiple() != null) {
            // Joined with the same null and empty filtering as the source IP list.
            String destinationIPs = Stream.of(rule.getDestinationIPMultiple()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining(","));
            if (ObjectUtils.notEqual(destinationIPs, override.getDestinationIPs())) {
                override.setDestinationIPs(destinationIPs);
                updated = true;
            }

            if (!override.getOverrideDestinationIP()) {
                override.setOverrideDestinationIP(true);
                updated = true;
            }
        }

        //Destination IP Mask
        if (rule.getDestinationIPMask() != null) {
            if (ObjectUtils.notEqual(rule.getDestinationIPMask(), override.getDestinationIPMask())) {
                override.setDestinationIPMask(rule.getDestinationIPMask());
                updated = true;
            }

            if (!override.getOverrideDestinationIP()) {
                override.setOverrideDestinationIP(true);
                updated = true;
            }
        }

        //Destination IP Range From
        if (rule.getDestinationIPRangeFrom() != null) {
            if (ObjectUtils.notEqual(rule.getDestinationIPRangeFrom(), override.getDestinationIPRangeFrom())) {
                override.setDestinationIPRangeFrom(rule.getDestinationIPRangeFrom());
                updated = true;
            }

            if (!override.getOverrideDestinationIP()) {
                override.setOverrideDestinationIP(true);
                updated = true;
            }
        }

        //Destination IP Range To
        if (rule.getDestinationIPRangeTo() != null) {
            if (ObjectUtils.notEqual(rule.getDestinationIPRangeTo(), override.getDestinationIPRangeTo())) {
                override.setDestinationIPRangeTo(rule.getDestinationIPRangeTo());
                updated = true;
            }

            if (!override.getOverrideDestinationIP()) {
                override.setOverrideDestinationIP(true);
                updated = true;
            }
        }

        //Destination IP List ID
        if (rule.getDestinationIPListID() != null) {
            // List ID 0 clears only the stored ID. A non-zero ID is stored and the destination IP
            // flag is raised.
            if (rule.getDestinationIPListID() == 0) {
                if (override.getDestinationIPListID() != null) {
                    override.setDestinationIPListID(null);
                    updated = true;
                }
            } else {
                if (ObjectUtils.notEqual(rule.getDestinationIPListID(), override.getDestinationIPListID())) {
                    override.setDestinationIPListID(rule.getDestinationIPListID());
                    override.setOverrideDestinationIP(true);
                    updated = true;
                }

                if (!override.getOverrideDestinationIP()) {
                    override.setOverrideDestinationIP(true);
                    updated = true;
                }
            }
        }

        //Destination IP Not
        if (rule.isDestinationIPNot() != null) {
            // The destination Not setting is compared and stored on its own, independent of the
            // type, like the source side.
            if (rule.isDestinationIPNot() != override.getDestinationIPNot()) {
                override.setDestinationIPNot(rule.isDestinationIPNot());
                override.setOverrideDestinationIP(true);
                updated = true;
            }

            if (!override.getOverrideDestinationIP()) {
                override.setOverrideDestinationIP(true);
                updated = true;
            }
        }

        //Destination Port Type
        if (rule.getDestinationPortType() != null) {
            // Destination port fields raise the destination port flag.
            if (rule.getDestinationPortType().getValue() != override.getDestinationPortType()) {
                override.setDestinationPortType(rule.getDestinationPortType().getValue());
                updated = true;
            }

            if (!override.getOverrideDestinationPort()) {
                override.setOverrideDestinationPort(true);
                updated = true;
            }
        }

        //Destination Port Multiple
        if (rule.getDestinationPortMultiple() != null) {
            // Same comma joining as the other lists, for example ["22", null] becomes "22".
            String destinationPortMultiple = Stream.of(rule.getDestinationPortMultiple()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining(","));
            if (ObjectUtils.notEqual(destinationPortMultiple, override.getDestinationPorts())) {
                override.setDestinationPorts(destinationPortMultiple);
                updated = true;
            }

            if (!override.getOverrideDestinationPort()) {
                override.setOverrideDestinationPort(true);
                updated = true;
            }
        }

        //Destination Port List ID
        if (rule.getDestinationPortListID() != null) {
            // Port list ID 0 clears the stored ID without touching the destination port flag.
            if (rule.getDestinationPortListID() == 0) {
                if (override.getDestinationPortListID() != null) {
                    override.setDestinationPortListID(null);
                    updated = true;
                }
            } else {
                if (ObjectUtils.notEqual(rule.getDestinationPortListID(), override.getDestinationPortListID())) {
                    override.setDestinationPortListID(rule.getDestinationPortListID());
                    updated = true;
                }

                if (!override.getOverrideDestinationPort()) {
                    override.setOverrideDestinationPort(true);
                    updated = true;
                }
            }
        }

        //Destination Port Not
        if (rule.isDestinationPortNot() != null) {
            if (rule.isDestinationPortNot() != override.getDestinationPortNot()) {
                override.setDestinationPortNot(rule.isDestinationPortNot());
                updated = true;
            }

            if (!override.getOverrideDestinationPort()) {
                override.setOverrideDestinationPort(true);
                updated = true;
            }
        }


        // True if the record is new or if any value or flag was written above.
        return updated;
    }


    // Lowers every group's override flag and clears the alert to null, returning true if any of
    // them was set. The stored values on the record stay in place. applyOverride ignores them
    // while the flags are down, and a later update that raises a flag brings the group's untouched
    // old values back into effect.
    public static boolean reset(PacketFilterOverride override) {


        boolean updated = false;

        //Logging
        if (override.getOverrideLog()) {
            // The log flag also governs packet data, so lowering it resets both.
            override.setOverrideLog(false);
            updated = true;
        }

        //Schedule
        if (override.getOverrideSchedule()) {
            override.setOverrideSchedule(false);
            updated = true;
        }

        //Context
        if (override.getOverrideRuleContext()) {
            override.setOverrideRuleContext(false);
            updated = true;
        }

        //Alert
        if (override.getAlert() != null) {
            // The alert has no flag, so clearing it to null is what removes that override.
            override.setAlert(null);
            updated = true;
        }

        //Source IP
        if (override.getOverrideSourceIP()) {
            override.setOverrideSourceIP(false);
            updated = true;
        }
        //Source Port
        if (override.getOverrideSourcePort()) {
            override.setOverrideSourcePort(false);
            updated = true;
        }

        //Destination IP
        if (override.getOverrideDestinationIP()) {
            override.setOverrideDestinationIP(false);
            updated = true;
        }
        //Destination Port
        if (override.getOverrideDestinationPort()) {
            override.setOverrideDestinationPort(false);
            updated = true;
        }

        return updated;
    }

    // Copies the values of each flagged group from the record into this object's write-once
    // fields, and leaves unflagged groups null so that applyRule can fill them. The alert is
    // copied without a flag check, and a null alert stays open. Fields that are already non-null,
    // for example after an earlier applyRule, keep their values.
    public void applyOverride(PacketFilterOverride override) {

        //Logging
        if (override.getOverrideLog()) {
            // Packet data has no flag of its own; it rides on the log flag.
            setLoggingDisabled(override.getDisableLog());
            setIncludePacketData(override.getIncludePacketData());
        }

        //Alert
        setAlertEnabled(override.getAlert());


        //Schedule
        if (override.getOverrideSchedule()) {
            // The record's ID is copied even if it is null, which simply leaves the field open for
            // applyRule.
            setScheduleID(override.getScheduleID());
        }

        //Context
        if (override.getOverrideRuleContext()) {
            setContextID(override.getRuleContextID());
        }

        //Source IP
        if (override.getOverrideSourceIP()) {

            // forValue turns the stored number back into an enum constant. The switch then reads
            // the type through the getter, so if a type was already set, that earlier type decides
            // which values are copied.
            setSourceIPType(FirewallRule.IPType.forValue(override.getSourceIPType()));

            switch (getSourceIPType()) {
                case SINGLE:
                    // A single address needs only the value; the mask, range, list and multiple
                    // fields stay null for applyRule to fill.
                    setSourceIPValue(override.getSourceIP());
                    break;

                // A masked address needs both the value and the mask.
                case MASKED_IP:
                    setSourceIPValue(override.getSourceIP());
                    setSourceIPMask(override.getSourceIPMask());
                    break;

                case RANGE:
                    // A range copies only its two ends.
                    setSourceIPRangeFrom(override.getSourceIPRangeFrom());
                    setSourceIPRangeTo(override.getSourceIPRangeTo());
                    break;

                case MULTIPLE:
                    // Splits on commas and trims surrounding whitespace, for example "a, b ,c"
                    // becomes ["a", "b", "c"].
                    setSourceIPMultiple(override.getSourceIPs().split("\\s*,\\s*"));
                    break;

                case IP_LIST:
                    // A list-based source copies only the list ID.
                    setSourceIPListID(override.getSourceIPListID());
                    break;
                // Any other type copies nothing beyond the type itself and the Not flag that
                // follows.
                default:
                    break;
            }

            //Not
            setSourceIPNot(override.getSourceIPNot());

        }

        //Source Port
        if (override.getOverrideSourcePort()) {

            // Port types are handled the same way as IP types; the type already held decides which
            // branch runs.
            setSourcePortType(FirewallRule.PortType.forValue(override.getSourcePortType()));

            switch (getSourcePortType()) {

                case MULTIPLE:
                    // The stored port list is split the same way as the IP lists.
                    setSourcePortMultiple(override.getSourcePorts().split("\\s*,\\s*"));
                    break;

                case PORT_LIST:
                    setSourcePortListID(override.getSourcePortListID());
                    break;
                // Other port types carry no data beyond the type and Not.
                default:
                    break;
            }

            //Not
            setSourcePortNot(override.getSourcePortNot());
        }


        //Destination IP
        if (override.getOverrideDestinationIP()) {

            // The destination IP type is resolved like the source type, and an earlier-set type
            // takes precedence.
            setDestinationIPType(FirewallRule.IPType.forValue(override.getDestinationIPType()));

            // Branches mirror the source IP switch: each type copies only the destination fields
            // that belong to it.
            switch (getDestinationIPType()) {
                case SINGLE:
                    setDestinationIPValue(override.getDestinationIP());
                    break;

                case MASKED_IP:
                    setDestinationIPValue(override.getDestinationIP());
                    setDestinationIPMask(override.getDestinationIPMask());
                    break;

                case RANGE:
                    setDestinationIPRangeFrom(override.getDestinationIPRangeFrom());
                    setDestinationIPRangeTo(override.getDestinationIPRangeTo());
                    break;

                case MULTIPLE:
                    // Same comma-and-whitespace split as for the source IPs.
                    setDestinationIPMultiple(override.getDestinationIPs().split("\\s*,\\s*"));
                    break;

                case IP_LIST:
                    setDestinationIPListID(override.getDestinationIPListID());
                    break;
                default:
                    break;
            }

            //Not
            setDestinationIPNot(override.getDestinationIPNot());

        }

        //Destination Port
        if (override.getOverrideDestinationPort()) {

            // The destination port type is resolved like the source port type.
            setDestinationPortType(FirewallRule.PortType.forValue(override.getDestinationPortType()));

            switch (getDestinationPortType()) {
                case MULTIPLE:
                    // The comma list is split into separate ports.
                    setDestinationPortMultiple(override.getDestinationPorts().split("\\s*,\\s*"));
                    break;

                case PORT_LIST:
                    // A list-based port copies only the list ID.
                    setDestinationPortListID(override.getDestinationPortListID());
                    break;
                default:
                    break;
            }

            //Not
            setDestinationPortNot(override.getDestinationPortNot());
        }
    }

    // Fills every field that is still null from the packet filter. Unlike applyOverride, it copies
    // value, mask, range, list ID and split list for every group regardless of type, so fields
    // that don't fit the chosen type get filled too. Values placed earlier by applyOverride are
    // kept, because the setters are write-once.
    public void applyRule(PacketFilter packetFilter) {
        setLoggingDisabled(packetFilter.getDisabledLog());
        setIncludePacketData(packetFilter.getIncludePacketData());
        setAlertEnabled(packetFilter.getAlert());
        setScheduleID(packetFilter.getScheduleID());
        setContextID(packetFilter.getRuleContextID());

        // The type comes from the filter only if applyOverride did not already set one.
        setSourceIPType(FirewallRule.IPType.forValue(packetFilter.getSourceIPType()));
        setSourceIPValue(packetFilter.getSourceIP());
        // Comma lists are split with the same pattern as in applyOverride. split always returns an
        // array, so the multiple fields are non-null once this call finishes.
        setSourceIPMultiple(packetFilter.getSourceIPs().split("\\s*,\\s*"));
        setSourceIPMask(packetFilter.getSourceIPMask());
        setSourceIPRangeFrom(packetFilter.getSourceIPRangeFrom());
        setSourceIPRangeTo(packetFilter.getSourceIPRangeTo());
        setSourceIPListID(packetFilter.getSourceIPListID());
        setSourceIPNot(packetFilter.getSourceIPNot());

        setSourcePortType(FirewallRule.PortType.forValue(packetFilter.getSourcePortType()));
        // The port lists of the filter are split the same way.
        setSourcePortMultiple(packetFilter.getSourcePorts().split("\\s*,\\s*"));
        setSourcePortListID(packetFilter.getSourcePortListID());
        setSourcePortNot(packetFilter.getSourcePortNot());

        setDestinationIPType(FirewallRule.IPType.forValue(packetFilter.getDestinationIPType()));
        setDestinationIPValue(packetFilter.getDestinationIP());
        setDestinationIPMultiple(packetFilter.getDestinationIPs().split("\\s*,\\s*"));
        setDestinationIPMask(packetFilter.getDestinationIPMask());
        setDestinationIPRangeFrom(packetFilter.getDestinationIPRangeFrom());
        setDestinationIPRangeTo(packetFilter.getDestinationIPRangeTo());
        setDestinationIPListID(packetFilter.getDestinationIPListID());
        setDestinationIPNot(packetFilter.getDestinationIPNot());

        setDestinationPortType(FirewallRule.PortType.forValue(packetFilter.getDestinationPortType()));
        setDestinationPortMultiple(packetFilter.getDestinationPorts().split("\\s*,\\s*"));
        setDestinationPortListID(packetFilter.getDestinationPortListID());
        setDestinationPortNot(packetFilter.getDestinationPortNot());
    }

    // Checks the override record against the filter it overrides and throws ValidationException,
    // carrying a resource key, on a conflict. It may also change the record: a group that the
    // action, frame or protocol does not allow is accepted only if it repeats the filter, and its
    // flag is then lowered or its alert cleared. The checks run in a fixed order, and each later
    // step reads the flags as the earlier steps left them.
    public static void validateOverride(PacketFilter packetFilter, PacketFilterOverride override) throws ValidationException {

        //Explanation:
        //If the packetFilter value equals the override value, then it is OK. It doesn't matter whether packetFilter
        //can be overriden; the packetFilter values will be preserved in derived packet filters

        //frame IP
        boolean frameUsingIP  = PacketFilter.isFrameIP(packetFilter.getFrame(), packetFilter.getFrameNot());

        //protocol using ports
        boolean protocolUsingPorts = PacketFilter.isProtocolUsingPorts(packetFilter.getProtocol(), packetFilter.getProtocolNot());

        //Action
        boolean actionCanNotControlLogSetting = (packetFilter.getFilterAction() == PacketFilter.FILTER_ACTION_LOG_ONLY)
            || (packetFilter.getFilterAction() == PacketFilter.FILTER_ACTION_FORCE_ALLOW)
            || (packetFilter.getFilterAction() == PacketFilter.FILTER_ACTION_ALLOW)
            || (packetFilter.getFilterAction() == PacketFilter.FILTER_ACTION_BYPASS);
        // Only log-only and deny count as actions that log, and only for them may the alert differ
        // from the filter.
        boolean actionLogs = (packetFilter.getFilterAction() == PacketFilter.FILTER_ACTION_LOG_ONLY)
            || (packetFilter.getFilterAction() == PacketFilter.FILTER_ACTION_DENY);

        //Logging
        if (override.getOverrideLog() && actionCanNotControlLogSetting) {
            // If the action cannot control logging, an override that differs from the filter's
            // disable-log value is an error. A matching value passes, and the flag is then
            // lowered.
            if (override.getDisableLog() != packetFilter.getDisabledLog()) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotOverrideLogging"));
            }

            //There is no point in setting the override
            override.setOverrideLog(false);
        }

        // The effective disable-log value is the filter's, replaced by the override's only if the
        // log flag survived the check above. For example, a filter that logs, with a flagged
        // override that disables the log, gives true.
        boolean logDisabled = packetFilter.getDisabledLog();
        if (override.getOverrideLog()) {
            logDisabled = override.getDisableLog();

            // Logging that is disabled but includes packet data is rejected.
            if (logDisabled && override.getIncludePacketData())  {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotIncludePacketData"));
            }
        }

        //Alert
        if (override.getAlert() != null && !actionLogs) {
            // For actions other than log-only and deny, the alert must equal the filter's and is
            // then cleared to null.
            if (override.getAlert() != packetFilter.getAlert()) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotEnableAlertsForAction"));
            }

            //There is no point in setting the override
            override.setAlert(null);
        }

        // This runs after the alert may have been cleared, so only a surviving alert set to true,
        // combined with disabled logging, fails. For example, a deny action where the override
        // disables the log and turns the alert on is rejected.
        if (override.getAlert() != null && logDisabled && override.getAlert()) {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotEnableAlertsWithoutLogging"));
        }

        //Source IP
        if (override.getOverrideSourceIP() ) {

            // For IP frames, the source IP override is kept as is. The else branch handles other
            // frames, where the override may only repeat the filter's values.
            if (frameUsingIP) {
                //N/A
            } else {

                // Every source IP field must equal the filter's, and ObjectUtils.equals counts two
                // nulls as equal; any difference throws.
                if (override.getSourceIPType() != packetFilter.getSourceIPType()
                    || override.getSourceIPNot() != packetFilter.getSourceIPNot()
                    || !ObjectUtils.equals(override.getSourceIP(), packetFilter.getSourceIP())
                    || !ObjectUtils.equals(override.getSourceIPListID(), packetFilter.getSourceIPListID())
                    || !ObjectUtils.equals(override.getSourceIPMask(), packetFilter.getSourceIPMask())
                    || !ObjectUtils.equals(override.getSourceIPRangeFrom(), packetFilter.getSourceIPRangeFrom())
                    || !ObjectUtils.equals(override.getSourceIPRangeTo(), packetFilter.getSourceIPRangeTo())
                    || !ObjectUtils.equals(override.getSourceIPs(), packetFilter.getSourceIPs())
                    ) {

                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotOverrideSourceIPForFrameType"));
                }

                //There is no point in setting the override
                override.setOverrideSourceIP(false);

            }

            // The flag is re-read, so a group dropped just above skips this check. A surviving
            // override with type value 0 and Not set is rejected.
            if (override.getOverrideSourceIP() && override.getSourceIPType() == 0 && override.getSourceIPNot()) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotSpecifyNotForSourceIPAny"));
            }
        }

        //Source Port
        if (override.getOverrideSourcePort()) {

            // For protocols that use ports, the source port override is kept. Otherwise it must
            // match the filter and is then dropped.
            if (protocolUsingPorts) {
                //N/A
            } else {

                // The type, Not flag, port list string and list ID must all equal the filter's
                // values.
                if (override.getSourcePortType() != packetFilter.getSourcePortType()
                    || override.getSourcePortNot() != packetFilter.getSourcePortNot()
                    || !ObjectUtils.equals(override.getSourcePorts(), packetFilter.getSourcePorts())
                    || !ObjectUtils.equals(override.getSourcePortListID(), packetFilter.getSourcePortListID())
                    )   {

                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotSpecifySourcePortforProtocol"));
                }

                //There is no point in setting the override
                override.setOverrideSourcePort(false);
            }

            // Runs only if the source port flag is still set: type value 0 combined with Not is
            // rejected.
            if (override.getOverrideSourcePort() && override.getSourcePortType() == 0 && override.getSourcePortNot()) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotSpecifyNotForSourcePortAny"));
            }
        }

        //Destination IP
        if (override.getOverrideDestinationIP()) {
            // Destination IP follows the same frame rule as source IP.
            if (frameUsingIP) {
                //N/A
            } else {

                // Every destination IP field must match the filter's when the frame is not IP.
                if (override.getDestinationIPType() != packetFilter.getDestinationIPType()
                    || override.getDestinationIPNot() != packetFilter.getDestinationIPNot()
                    || !ObjectUtils.equals(override.getDestinationIP(), packetFilter.getDestinationIP())
                    || !ObjectUtils.equals(override.getDestinationIPListID(), packetFilter.getDestinationIPListID())
                    || !ObjectUtils.equals(override.getDestinationIPMask(), packetFilter.getDestinationIPMask())
                    || !ObjectUtils.equals(override.getDestinationIPRangeFrom(), packetFilter.getDestinationIPRangeFrom())
                    || !ObjectUtils.equals(override.getDestinationIPRangeTo(), packetFilter.getDestinationIPRangeTo())
                    || !ObjectUtils.equals(override.getDestinationIPs(), packetFilter.getDestinationIPs())
                    ) {

                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotOverrideDestinationIPForFrameType"));
                }

                //There is no point in setting the override
                override.setOverrideDestinationIP(false);
            }

            // A surviving destination IP override with type value 0 and Not set is rejected.
            if (override.getOverrideDestinationIP() && override.getDestinationIPType() == 0 && override.getDestinationIPNot()) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotSpecifyNotForDestinationIPAny"));
            }

        }

        //Destination Port
        if (override.getOverrideDestinationPort()) {

            // Destination port follows the same protocol rule as source port.
            if (protocolUsingPorts) {
                //N/A
            } else {

                // The type, Not flag, port list string and list ID must equal the filter's values.
                if (override.getDestinationPortType() != packetFilter.getDestinationPortType()
                    || override.getDestinationPortNot() != packetFilter.getDestinationPortNot()
                    || !ObjectUtils.equals(override.getDestinationPorts(), packetFilter.getDestinationPorts())
                    || !ObjectUtils.equals(override.getDestinationPortListID(), packetFilter.getDestinationPortListID())
                    )   {

                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotSpecifyDestinationPortforProtocol"));
                }

                //There is no point in setting the override
                override.setOverrideDestinationPort(false);
            }

            // A surviving destination port override with type value 0 and Not set is rejected.
            if (override.getOverrideDestinationPort() && override.getDestinationPortType() == 0 && override.getDestinationPortNot()) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterOverride.cannotSpecifyNotForDestinationPortAny"));
            }

        }

    }

    // Passes each read-only value of the stored filter, the matching value from the request and
    // the request field's name to ReadOnlyFieldUtility, one field at a time in the order shown.
    // The method declares ValidationException.
    public static void validateReadOnlyFields(PacketFilter packetFilter, FirewallRule requestFirewallRule) throws ValidationException {
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getPacketFilterID(), requestFirewallRule.getID(), "ID");
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getName(), requestFirewallRule.getName(), "name");
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getDescription(), requestFirewallRule.getDescription(), "description");

        // The request's action and direction map onto the filter's filter action and packet
        // direction.
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getFilterAction(), requestFirewallRule.getAction(), "action");
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getPriority(), requestFirewallRule.getPriority(), "priority");
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getPacketDirection(), requestFirewallRule.getDirection(), "direction");

        // The request's frame number is compared with the filter's frame, and its Not flag is
        // reported under the name frameTypeNot.
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getFrameType(), requestFirewallRule.getFrameType(), "frameType");
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getFrame(), requestFirewallRule.getFrameNumber(), "frameNumber");
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getFrameNot(), requestFirewallRule.isFrameNot(), "frameTypeNot");

        // The request's protocol is compared with the filter's protocol type, not with the
        // protocol value that validateOverride uses.
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getProtocolType(), requestFirewallRule.getProtocol(), "protocol");
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getProtocolNot(), requestFirewallRule.isProtocolNot(), "protocolNot");

        // Only the MAC types and their Not flags are passed here; MAC values are not part of this
        // list.
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getSourceMACType(), requestFirewallRule.getSourceMACType(), "sourceMacType");
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getSourceMACNot(), requestFirewallRule.isSourceMACNot(), "sourceMACNot");

        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getDestinationMACType(), requestFirewallRule.getDestinationMACType(), "destinationMacType");
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getDestinationMACNot(), requestFirewallRule.isDestinationMACNot(), "destinationMACNot");

        // The any-flags setting is checked last, with the request's boolean form.
        ReadOnlyFieldUtility.validateReadOnlyField(packetFilter.getAnyFlags(), requestFirewallRule.isAnyFlags(), "anyFlags");
    }


}
