/*
 * Lets the platform's get-events response parse and collect log inspection events. One digester
 * set is registered for the LogInspectionEvent element path, and handleEvent files matching
 * objects under a shared key.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.IGetEventsResponse;
import com.pelsavio.ds.platform.objects.protocol.IGetEventsResponseHelper;
import com.pelsavio.ds.platform.objects.protocol.ProtocolDigesterSet;

import java.util.ArrayList;
import java.util.List;

//Helper for digesting and handling log inspection events in get-events responses
public class LogInspectionGetEventsResponseHelper implements IGetEventsResponseHelper {
    /**
     * Key under which every accepted log inspection event is put into the response.
     */
    public static final String EVENT_KEY = "LogInspectionEvent";
    
    @Override
    public List<ProtocolDigesterSet> getProtocolDigesterSets() {
        final List<ProtocolDigesterSet> returnList = new ArrayList<ProtocolDigesterSet>();
        
        // Log Inspection Events
        final ProtocolDigesterSet liSet = new ProtocolDigesterSet();
        // All four patterns are the same path, so for each LogInspectionEvent element an object is
        // created, its properties are set from that element, it is passed on as the next object,
        // and validate is called on it.
        liSet.objectCreatePattern = "Message/Response/Events/LogInspectionEvents/LogInspectionEvent";
        liSet.objectCreateClass = LogInspectionEvent.class;
        liSet.setPropertiesPattern = "Message/Response/Events/LogInspectionEvents/LogInspectionEvent";
        liSet.setNextPattern = "Message/Response/Events/LogInspectionEvents/LogInspectionEvent";
        liSet.callMethodPattern = "Message/Response/Events/LogInspectionEvents/LogInspectionEvent";
        liSet.callMethodName = "validate";
        returnList.add(liSet);
        return returnList;
    }

    @Override
    public boolean handleEvent(final IGetEventsResponse response, final Object event) {
        // Any object that is not a LogInspectionEvent is left alone and false is returned, so the
        // caller can offer it to another helper.
        if (event instanceof LogInspectionEvent) {
            response.putEvent(LogInspectionGetEventsResponseHelper.EVENT_KEY, event);
            return true;
        }
        return false;
    }
}
