/*
 * Fetches log inspection events from an agent over a command protocol session. It sends a
 * GetEventsRequest of type "loginspection" that carries the given last event ID and limit, then
 * takes the response entries listed under "LogInspectionEvent". When the response has no such
 * entries, the caller gets an empty list instead of null.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.GetEventsRequest;
import com.dranotix.manager.core.protocol.objects.GetEventsResponse;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionSessionUtilities
{
    //------------------------------------------------------------------
    //  Constants / Class member variables
    //------------------------------------------------------------------
    protected static final Log log = LogFactory.getLog(LogInspectionSessionUtilities.class);

    public static final String DATABASE_NAME_LOG_INSPECTION = "lca";

    //------------------------------------------------------------------
    //  Session utility methods
    //------------------------------------------------------------------
    public static Collection<LogInspectionEvent> getLogInspectionEvents( CommandProtocolSession session, long lastID, long max )
        throws ProtocolException
    {
        if ( log.isTraceEnabled() )
        {
            log.trace( "Entering getLogInspectionEvents()" );
        }
        //set up request and perform it
        GetEventsRequest request = new GetEventsRequest();
        request.setLastEventID( lastID );
        request.setLimit( max );
        request.setType( "loginspection" );

        // A ProtocolException from the session is passed straight to the caller.
        GetEventsResponse response = session.getEvents( request );

        List<? extends Object> events = response.getEvents( "LogInspectionEvent" );

        //pull LogInspectionEvents out of result
        if (events != null)
        {
            // The cast is unchecked, so the elements are not checked as LogInspectionEvent until a
            // caller uses them.
            return (Collection<LogInspectionEvent>) events;
        }
        else
        {
            // A new mutable list is returned on each call, so callers never receive null.
            return new ArrayList<LogInspectionEvent>();
        }
    }
}
