/*
 * Holds one payload filter's settings as a protocol object and orders filters for sorting. Most
 * fields pair a value with a presence flag: each setter stores the value and sets the flag, each
 * delete method only clears the flag, and the has methods report it, while name, rules and
 * severity carry no flag. validate requires a non-blank name and a priority accepted by
 * NetworkValidationUtilities. compareTo puts non-confidential filters before confidential ones and
 * higher severity first within each group, then breaks ties by name, or for confidential filters
 * by identifier in reverse.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.commoncore.util.StringUtilities;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

public class PayloadFilter2 extends ProtocolObject implements Comparable<PayloadFilter2> {

    /**
     * Each m_has_ flag records whether its paired value was set; the flags start false, so a new
     * object reports no field present even though its ints read 0.
     */
    private int m_id;
    private boolean m_has_id;
    private String m_name;
    private int m_type;
    private boolean m_has_type;
    private int m_mode;
    private boolean m_has_mode;
    private int m_priority;
    private boolean m_has_priority;
    /**
     * The connection type, schedule and rule context IDs start at 0 explicitly, the same value an
     * int field gets by default.
     */
    private int m_connectionTypeId = 0;
    private boolean m_has_connectionTypeId;
    private int m_scheduleId = 0;
    private int m_ruleContextId = 0;
    private boolean m_has_scheduleId;
    private boolean m_has_ruleContextId;
    private boolean m_disableLog;
    private boolean m_has_disableLog;
    private boolean m_logPacketDrop;
    private boolean m_has_logPacketDrop;
    private boolean m_logPacketModify;
    private boolean m_has_logPacketModify;
    private boolean m_includePacketData;
    private boolean m_has_includePacketData;
    private boolean m_debugMode;
    private boolean m_has_debugMode;
    private int m_logFirstPduTimeout;
    private boolean m_has_logFirstPduTimeout;
    private String m_rules;

    private boolean m_confidential;
    private boolean m_has_confidential;

    /**
     * Severity has no presence flag; within this class it drives the ordering in compareTo.
     */
    private int m_severity;

    private String m_identifier;
    private boolean m_has_identifier;

    public PayloadFilter2() {
    }


    /**
     * Delete methods clear only the flag; the old value stays in the field and its getter still
     * returns it, so callers must check the has method first.
     */
    public void deleteId() {
        this.m_has_id = false;
    }

    public void deleteType() {
        this.m_has_type = false;
    }

    public void deleteMode() {
        this.m_has_mode = false;
    }

    public void deletePriority() {
        this.m_has_priority = false;
    }

    public void deleteConnectionTypeId() {
        m_has_connectionTypeId = false;
    }

    public void deleteScheduleId() {
        m_has_scheduleId = false;
    }

    public void deleteRuleContextId() {
        m_has_ruleContextId = false;
    }

    public void deleteDisableLog() {
        m_has_disableLog = false;
    }

    public void deleteLogPacketDrop() {
        m_has_logPacketDrop = false;
    }

    public void deleteLogPacketModify() {
        m_has_logPacketModify = false;
    }

    public void deleteIncludePacketData() {
        m_has_includePacketData = false;
    }

    public void deleteDebugMode() {
        m_has_debugMode = false;
    }

    public void deleteLogFirstPduTimeout() {
        m_has_logFirstPduTimeout = false;
    }

    public void deleteConfidential() {
        m_has_confidential = false;
    }

    public void deleteIdentifier() {
        m_has_identifier = false;
    }

    /**
     * Getters return the stored value whether or not its presence flag is set.
     */
    public int getId() {
        return this.m_id;
    }


    public String getName() {
        return this.m_name;
    }


    public int getType() {
        return this.m_type;
    }


    public int getMode() {
        return this.m_mode;
    }


    public int getPriority() {
        return this.m_priority;
    }
    
    public int getConnectionTypeId() {
        return this.m_connectionTypeId;
    }

    public int getScheduleId() {
        return this.m_scheduleId;
    }
    
    public int getRuleContextId() {
        return this.m_ruleContextId;
    }

    public boolean getDisableLog() {
        return this.m_disableLog;
    }

    public boolean getLogPacketDrop() {
        return this.m_logPacketDrop;
    }

    public boolean getLogPacketModify() {
        return this.m_logPacketModify;
    }

    public boolean getIncludePacketData() {
        return this.m_includePacketData;
    }

    public boolean getDebugMode() {
        return this.m_debugMode;
    }

    public int getLogFirstPduTimeout() {
        return this.m_logFirstPduTimeout;
    }

    public int getSeverity() {
        return this.m_severity;
    }

    public String getIdentifier() {
        return this.m_identifier;
    }
    
    public String getRules() {
        return this.m_rules;
    }
    
    public boolean getConfidential() {
        return this.m_confidential;
    }

    public boolean hasId() {
        return this.m_has_id;
    }


    public boolean hasType() {
        return this.m_has_type;
    }


    public boolean hasMode() {
        return this.m_has_mode;
    }


    public boolean hasPriority() {
        return this.m_has_priority;
    }
    
    public boolean hasConnectionTypeId() {
        return m_has_connectionTypeId;
    }

    public boolean hasScheduleId() {
        return m_has_scheduleId;
    }

    public boolean hasRuleContextId() {
        return m_has_ruleContextId;
    }

    public boolean hasDisableLog() {
        return m_has_disableLog;
    }

    public boolean hasLogPacketDrop() {
        return m_has_logPacketDrop;
    }

    public boolean hasLogPacketModify() {
        return m_has_logPacketModify;
    }

    public boolean hasIncludePacketData() {
        return m_has_includePacketData;
    }

    public boolean hasDebugMode() {
        return m_has_debugMode;
    }

    public boolean hasLogFirstPduTimeout() {
        return m_has_logFirstPduTimeout;
    }

    public boolean hasConfidential() {
        return m_has_confidential;
    }

    public boolean hasIdentifier() {
        return m_has_identifier;
    }

    /**
     * Setting a value always marks it present, even when the value equals the default.
     */
    public void setId(int value) {
        this.m_id = value;
        this.m_has_id = true;
    }


    /**
     * Name has no presence flag; null means unset, and validate rejects null or whitespace-only
     * names.
     */
    public void setName(String value) {
        this.m_name = value;
    }


    public void setType(int value) {
        this.m_type = value;
        this.m_has_type = true;
    }


    public void setMode(int value) {
        this.m_mode = value;
        this.m_has_mode = true;
    }


    public void setPriority(int value) {
        this.m_priority = value;
        this.m_has_priority = true;
    }
    
    public void setConnectionTypeId(int value) {
        this.m_connectionTypeId = value;
        this.m_has_connectionTypeId = true;
    }

    public void setScheduleId(int value) {
        this.m_scheduleId = value;
        this.m_has_scheduleId = true;
    }
    
    public void setRuleContextId(int value) {
        this.m_ruleContextId = value;
        this.m_has_ruleContextId = true;
    }

    public void setDisableLog(boolean value) {
        this.m_disableLog = value;
        this.m_has_disableLog = true;
    }

    public void setLogPacketDrop(boolean value) {
        this.m_logPacketDrop = value;
        this.m_has_logPacketDrop = true;
    }

    public void setLogPacketModify(boolean value) {
        this.m_logPacketModify = value;
        this.m_has_logPacketModify = true;
    }

    public void setIncludePacketData(boolean value) {
        this.m_includePacketData = value;
        this.m_has_includePacketData = true;
    }

    public void setDebugMode(boolean value) {
        this.m_debugMode = value;
        this.m_has_debugMode = true;
    }

    public void setLogFirstPduTimeout(int value) {
        this.m_logFirstPduTimeout = value;
        this.m_has_logFirstPduTimeout = true;
    }

    /**
     * Severity, like name and rules, is set without any flag.
     */
    public void setSeverity(int value) {
        this.m_severity = value;
    }

    public void setIdentifier(String value) {
        this.m_identifier = value;
        this.m_has_identifier = true;
    }
    
    public void setRules(String value) {
        this.m_rules = value;
    }
    
    public void setConfidential(boolean value) {
        this.m_confidential = value;
        this.m_has_confidential = true;        
    }

    /**
     * Checks only name and priority; the other fields, flagged or not, are not checked. The name
     * is trimmed before the length test, so "  " fails just like "".
     */
    public void validate() throws ProtocolValidationException {
        if (getName() == null || getName().trim().length() == 0) {
            throw new ProtocolValidationException("PayloadFilter.validate() - filter name can not be blank.");
        }

        // The priority check reads m_priority even when hasPriority is false, in which case it
        // tests the default or the last value set.
        if (!NetworkValidationUtilities.isValidPayloadFilter2Priority(m_priority)) {
            throw new ProtocolValidationException("PayloadFilter.validate() - invalid filter priority : " + m_priority);
        }
    }

    /**
     * Returns a positive number when this sorts after that. Example: a confidential filter
     * compared with a non-confidential one returns 1, so it sorts later; two non-confidential
     * filters with severities 5 and 3 give -1 for the 5, so higher severity comes first.
     */
    @Override
    public int compareTo(PayloadFilter2 that) {
        if (this.m_confidential && !that.m_confidential) {
            return 1;
        } else if (!this.m_confidential && that.m_confidential) {
            return -1;
        } else if(!this.m_confidential) {
            if (this.m_severity < that.m_severity) {
                return 1;
            } else if (this.m_severity > that.m_severity){
                return -1;
            } else {
                return StringUtilities.compare(this.m_name, that.m_name, true);
            }
        } else {
            if (this.m_severity < that.m_severity) {
                return 1;
            } else if (this.m_severity > that.m_severity){
                return -1;
            } else {
                // For confidential filters the identifier comparison is negated, so ties at equal
                // severity sort by identifier in the reverse of the order names use.
                return -StringUtilities.compare(this.m_identifier, that.m_identifier, true);
            }
        }
    }
}
