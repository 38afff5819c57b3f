/*
 * Plugs integrity scan status into agent status handling. getProtocolDigesterSets maps the
 * AgentStatus/ImScanStatus element to an ImScanStatus object, handleStatus stores such a part
 * under STATUS_KEY, and getImScanStatus reads it back. Storing and reading both use STATUS_KEY, so
 * the lookup only works while they share that one constant.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.pelsavio.ds.platform.objects.protocol.IAgentStatus;
import com.pelsavio.ds.platform.objects.protocol.IAgentStatusHelper;
import com.pelsavio.ds.platform.objects.protocol.ProtocolDigesterSet;

import java.util.ArrayList;
import java.util.List;

public class IntegrityAgentStatusHelper implements IAgentStatusHelper {

	public static final String STATUS_KEY = "ImScanStatus";
	
	public IntegrityAgentStatusHelper() {
		// noop
	}
	
	public List<ProtocolDigesterSet> getProtocolDigesterSets() {
		List<ProtocolDigesterSet> returnList = new ArrayList<ProtocolDigesterSet>();		
		ProtocolDigesterSet imSet = new ProtocolDigesterSet();		
		imSet.objectCreatePattern = "Message/Response/AgentStatus/ImScanStatus";
        imSet.objectCreateClass = ImScanStatus.class;
        imSet.setPropertiesPattern = "Message/Response/AgentStatus/ImScanStatus";
        imSet.setNextPattern = "Message/Response/AgentStatus/ImScanStatus";
        returnList.add(imSet);	 
        return returnList;
	}
	
	public boolean handleStatus(IAgentStatus status, Object statusPart) {		
		// Any other part type makes this return false, and nothing is stored.
		if( statusPart instanceof ImScanStatus ) {			
			status.putStatusPart(STATUS_KEY, statusPart);
			return true;
		}		
		return false;		
	}
	
	/**
	 * Returns null when nothing is stored under the key. A part of another type stored under that
	 * key would throw ClassCastException at the cast.
	 */
	public static ImScanStatus getImScanStatus( AgentStatus status ) {
		ImScanStatus returnStatus = null;
		Object o = status.getStatusPart(STATUS_KEY);
		if( o != null ) {
			returnStatus = (ImScanStatus) o;
		}
		return returnStatus;
	}
}
