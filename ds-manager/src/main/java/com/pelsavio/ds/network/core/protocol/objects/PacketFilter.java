/*
 * Protocol object describing one packet filter rule: id, name, type, action, priority, direction,
 * protocol and frame type with their negation flags, schedule and rule context ids, source and
 * destination info, flags and logging options. Most scalar fields pair with a has-flag that the
 * setter raises and the delete method lowers. This lets callers tell an unset field from a zero or
 * false value, and a deleted value stays readable through its getter. Name, source and destination
 * info and flags use null for absence, and validate checks a fixed sequence of required parts.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.util.ValidationUtilities;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

public class PacketFilter extends ProtocolObject {
    private int m_id;
    private boolean m_has_id;
    private String m_name;
    private boolean m_disableLog;
    private boolean m_has_disableLog;
    private int m_type;
    private boolean m_has_type;
    private int m_filterAction;
    private boolean m_has_filterAction;
    private int m_priority;
    private boolean m_has_priority;
    private int m_packetDirection;
    private boolean m_has_packetDirection;
    private int m_protocol;
    private boolean m_has_protocol;
    private boolean m_protocolNot;
    private boolean m_has_protocolNot;
    private int m_frameType;
    private boolean m_has_frameType;
    private boolean m_frameTypeNot;
    private boolean m_has_frameTypeNot;
    /**
     * Both start at 0, Java's default, and hasScheduleId and hasRuleContextId stay false until
     * their setters run.
     */
    private int m_scheduleId = 0;
    private int m_ruleContextId = 0;
    private boolean m_has_scheduleId;
    private boolean m_has_ruleContextId;
    private SourceDestInfo m_sourceInfo;
    private SourceDestInfo m_destInfo;
    private Flags m_flags;
    /**
     * The three logging fields have no has-flags or delete methods, so these defaults themselves
     * mean not set.
     */
    private boolean LogData = false ;
    private boolean LogPduFirst = false ;
    private int LogPduPeriod = -1 ; // -1 means no period set
	        
    /**
     * Like every delete method here, this only lowers the has-flag, and getDisableLog still
     * returns the last value set.
     */
    public void deleteDisableLog() {
        m_has_disableLog = false;
    }

    public void deleteFilterAction() {
        m_has_filterAction = false;
    }

    public void deleteId() {
        m_has_id = false;
    }

    public void deleteProtocolNot() {
        m_has_protocolNot = false;
    }

    public void deleteFrameType() {
        m_has_frameType = false;
    }

    public void deleteFrameTypeNot() {
        m_has_frameTypeNot = false;
    }

    public void deleteScheduleId() {
        m_has_scheduleId = false;
    }

    public void deleteRuleContextId() {
        m_has_ruleContextId = false;
    }

    public void deletePacketDirection() {
        m_has_packetDirection = false;
    }

    public void deletePriority() {
        m_has_priority = false;
    }

    public void deleteProtocol() {
        m_has_protocol = false;
    }

    public void deleteType() {
        m_has_type = false;
    }

    public SourceDestInfo getDestInfo() {
        return m_destInfo;
    }

    /**
     * Returns the stored value even when hasDisableLog is false, so callers need the has-flag to
     * tell whether it was set.
     */
    public boolean getDisableLog() {
        return m_disableLog;
    }

    public int getFilterAction() {
        return m_filterAction;
    }

    public Flags getFlags() {
        return m_flags;
    }

    public int getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public int getPacketDirection() {
        return m_packetDirection;
    }

    public int getPriority() {
        return m_priority;
    }

    public int getProtocol() {
        return m_protocol;
    }

    public boolean getProtocolNot() {
        return m_protocolNot;
    }

    public int getFrameType() {
        return m_frameType;
    }

    public boolean getFrameTypeNot() {
        return m_frameTypeNot;
    }

    public int getScheduleId() {
        return m_scheduleId;
    }

    public int getRuleContextId() {
        return m_ruleContextId;
    }

    public SourceDestInfo getSourceInfo() {
        return m_sourceInfo;
    }

    public int getType() {
        return m_type;
    }

    public boolean hasDisableLog() {
        return m_has_disableLog;
    }

    public boolean hasFilterAction() {
        return m_has_filterAction;
    }

    public boolean hasId() {
        return m_has_id;
    }

    public boolean hasPacketDirection() {
        return m_has_packetDirection;
    }

    public boolean hasPriority() {
        return m_has_priority;
    }

    public boolean hasProtocol() {
        return m_has_protocol;
    }

    public boolean hasProtocolNot() {
        return m_has_protocolNot;
    }

    public boolean hasFrameType() {
        return m_has_frameType;
    }

    public boolean hasFrameTypeNot() {
        return m_has_frameTypeNot;
    }

    public boolean hasScheduleId() {
        return m_has_scheduleId;
    }

    public boolean hasRuleContextId() {
        return m_has_ruleContextId;
    }

    public boolean hasType() {
        return m_has_type;
    }

    public void setDestInfo(SourceDestInfo destInfo) {
        m_destInfo = destInfo;
    }

    /**
     * Every scalar setter stores the value and raises its has-flag, and a later delete lowers only
     * the flag.
     */
    public void setDisableLog(boolean disableLog) {
        m_disableLog = disableLog;
        m_has_disableLog = true;
    }

    public void setFilterAction(int filterAction) {
        m_filterAction = filterAction;
        m_has_filterAction = true;
    }

    public void setFlags(Flags flags) {
        m_flags = flags;
    }

    public void setId(int id) {
        m_id = id;
        m_has_id = true;
    }

    public void setName(String name) {
        m_name = name;
    }

    public void setPacketDirection(int packetDirection) {
        m_packetDirection = packetDirection;
        m_has_packetDirection = true;
    }

    public void setPriority(int priority) {
        m_priority = priority;
        m_has_priority = true;
    }

    public void setProtocol(int protocol) {
        m_protocol = protocol;
        m_has_protocol = true;
    }

    public void setProtocolNot(boolean protocolNot) {
        m_protocolNot = protocolNot;
        m_has_protocolNot = true;
    }

    public void setFrameType(int frameType) {
        m_frameType = frameType;
        m_has_frameType = true;
    }

    public void setFrameTypeNot(boolean frameTypeNot) {
        m_frameTypeNot = frameTypeNot;
        m_has_frameTypeNot = true;
    }

    public void setScheduleId(int scheduleId) {
        m_scheduleId = scheduleId;
        m_has_scheduleId = true;
    }

    public void setRuleContextId(int ruleContextId) {
        m_ruleContextId = ruleContextId;
        m_has_ruleContextId = true;
    }

    public void setSourceInfo(SourceDestInfo sourceInfo) {
        m_sourceInfo = sourceInfo;
    }

    public void setType(int type) {
        m_type = type;
        m_has_type = true;
    }

    @Override
    public void validate() throws ProtocolValidationException {
        // The trim makes a name of spaces only count as blank; for example, "  " fails here.
        if (getName() == null || getName().trim().length()==0) {
            throw new ProtocolValidationException("PacketFilter.validate() - filter name can not be blank.");
        }
        // Destination info, source info and flags must all be set before validation, because a
        // null one throws NullPointerException on these calls.
        getDestInfo().validate();
        getSourceInfo().validate();
        getFlags().validate();
        if (!ValidationUtilities.isValidFrameNumber(m_frameType)) {
            throw new ProtocolValidationException("PacketFilter.validate() - invalid frame type : " + m_frameType);
        } else if (!NetworkValidationUtilities.isValidPacketFilterFilterType(m_type)) {
            throw new ProtocolValidationException("PacketFilter.validate() - invalid filter type : " + m_type);
        } else if (!ValidationUtilities.isValidFilterAction(m_filterAction)) {
            throw new ProtocolValidationException("PacketFilter.validate() - invalid filter action : " + m_filterAction);
        } else if (!NetworkValidationUtilities.isValidPacketFilterPriority(m_priority)) {
            throw new ProtocolValidationException("PacketFilter.validate() - invalid filter priority : " + m_priority);
        } else if (!NetworkValidationUtilities.isValidPacketFilterPacketDirection(m_packetDirection)) {
            throw new ProtocolValidationException("PacketFilter.validate() - invalid packet direction : " + m_packetDirection);
        } else if (!ValidationUtilities.isValidProtocolNumber(m_protocol) && !ValidationUtilities.isValidDoubleProtocolNumber(m_protocol)) {
            throw new ProtocolValidationException("PacketFilter.validate() - invalid protocol number : " + m_protocol);
        }
    }

	public boolean getLogData() {
		return LogData;
	}

	public void setLogData(boolean logData) {
		LogData = logData;
	}

	public boolean getLogPduFirst() {
		return LogPduFirst;
	}

	public void setLogPduFirst(boolean logPduFirst) {
		LogPduFirst = logPduFirst;
	}

	public int getLogPduPeriod() {
		return LogPduPeriod;
	}

	public void setLogPduPeriod(int logPduPeriod) {
		LogPduPeriod = logPduPeriod;
	}

	/**
	 * Only the sentinel -1 counts as unset; for example, setLogPduPeriod(0) or any other negative
	 * value makes this return true.
	 */
	public boolean hasLogPduPeriod() {
		return LogPduPeriod != -1;
	}

}
