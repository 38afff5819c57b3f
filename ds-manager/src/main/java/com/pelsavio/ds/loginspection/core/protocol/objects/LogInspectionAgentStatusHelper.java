/*
 * Lets agent status parsing pick up the LiStatus element. The digester set turns each
 * Message/Response/AgentStatus/LiStatus node into a LogInspectionStatus, handleStatus stores it in
 * the agent status under "LiStatus", and getLogInspectionStatus reads it back by that key. The key
 * strings must therefore stay identical in both methods.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.IAgentStatus;
import com.pelsavio.ds.platform.objects.protocol.IAgentStatusHelper;
import com.pelsavio.ds.platform.objects.protocol.ProtocolDigesterSet;

import java.util.Collections;
import java.util.List;

/**
 * Agent status helper.
 *
 */

public class LogInspectionAgentStatusHelper implements IAgentStatusHelper {
	
	@Override
	public List<ProtocolDigesterSet> getProtocolDigesterSets() {
        ProtocolDigesterSet protocolDigesterSet = new ProtocolDigesterSet();
        protocolDigesterSet.objectCreatePattern = "Message/Response/AgentStatus/LiStatus";
        protocolDigesterSet.objectCreateClass = LogInspectionStatus.class;
        protocolDigesterSet.setPropertiesPattern = "Message/Response/AgentStatus/LiStatus";
        protocolDigesterSet.setNextPattern = "Message/Response/AgentStatus/LiStatus";
        return Collections.singletonList(protocolDigesterSet);
	}	
	
	@Override
	public boolean handleStatus(IAgentStatus agentStatus, Object statusPart) {
		// Any other part type is not stored, and false is returned for it.
		if (statusPart instanceof LogInspectionStatus) {
			agentStatus.putStatusPart("LiStatus", statusPart);
			return true;
		}
		return false;
	}

	public static LogInspectionStatus getLogInspectionStatus(IAgentStatus s) {
		Object statusPart = s.getStatusPart("LiStatus");
		// Returns null when no part was stored; a part of another type under this key would throw
		// ClassCastException at the cast.
		if (statusPart != null) {
			return (LogInspectionStatus) statusPart;
		}
		return null;
	}
}
