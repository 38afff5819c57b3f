/*
 * Tells the event-parsing framework to build an IntegrityEvent from each element at the
 * integrity-event path of a response and to call its validate method. handleEvent then stores each
 * such object in the response under a fixed key.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.IGetEventsResponse;
import com.pelsavio.ds.platform.objects.protocol.IGetEventsResponseHelper;
import com.pelsavio.ds.platform.objects.protocol.ProtocolDigesterSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides Digester that should be added to
 * Message/Response/Events/IntegrityEvents/IntegrityEvent
 */
public class IntegrityGetEventsResponseHelper implements IGetEventsResponseHelper {
	/**
	 * Key under which handleEvent files integrity events in the response.
	 */
	public static final String EVENT_KEY = "IntegrityEvent";
	
	public List<ProtocolDigesterSet> getProtocolDigesterSets() {
		List<ProtocolDigesterSet> returnList = new ArrayList<ProtocolDigesterSet>();
		ProtocolDigesterSet returnSet = new ProtocolDigesterSet();
		
		// All five patterns name the same element, so object creation, property setting, set-next
		// and the validate call all apply to each integrity event element.
		returnSet.objectCreatePattern = "Message/Response/Events/IntegrityEvents/IntegrityEvent";
		returnSet.objectCreateClass = IntegrityEvent.class;
		returnSet.setPropertiesPattern = "Message/Response/Events/IntegrityEvents/IntegrityEvent";
		returnSet.setNextPattern = "Message/Response/Events/IntegrityEvents/IntegrityEvent";
		returnSet.callMethodPattern = "Message/Response/Events/IntegrityEvents/IntegrityEvent";
		returnSet.callMethodName = "validate";
		
		returnList.add(returnSet);
		return returnList;
	}

	public boolean handleEvent(IGetEventsResponse response, Object event) {
		// Any other object is left unstored and reported with false.
		if (event instanceof IntegrityEvent) {
			response.putEvent(EVENT_KEY, event);
			return true;
		}
		return false;
	}

}
