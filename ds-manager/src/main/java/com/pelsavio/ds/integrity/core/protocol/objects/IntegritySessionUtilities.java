/*
 * Static helpers that run integrity commands over a CommandProtocolSession: reading integrity
 * events, reading agent entities, starting a scan for changes and rebuilding the baseline. The
 * entity and scan calls follow one sequence. They clear the session's last error, wrap one request
 * in a Message, send its XML as the body of an HttpRequest, then check the first response's
 * command name and code. A non-zero code is copied into the session's error fields before an
 * exception is thrown, and the command is removed from the session's requested commands only on
 * success.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.dranotix.manager.core.protocol.exceptions.ProtocolAgentOperationException;
import com.dranotix.manager.core.protocol.objects.GetEventsRequest;
import com.dranotix.manager.core.protocol.objects.GetEventsResponse;
import com.dranotix.manager.core.protocol.objects.Message;
import com.dranotix.manager.core.protocol.objects.Response;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.pelsavio.ds.comms.http.legacy.HttpRequest;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegritySessionUtilities
{

	protected static final Log log = LogFactory.getLog(IntegritySessionUtilities.class);

    public static final String DATABASE_NAME_SYSTEM_INTEGRITY = "si";

	public static final String COMMAND_SCAN_FOR_CHANGES = "ScanForChanges";
	public static final String COMMAND_REBUILD_BASELINE = "RebuildBaseline";
	
	/**
	 * The scan name is also the cmd of ScanForChangesRequest and the name its response must carry;
	 * the rebuild name is passed to processSimpleRequest.
	 */
	public static String[] KNOWN_COMMANDS = new String[] {
					COMMAND_SCAN_FOR_CHANGES,
					COMMAND_REBUILD_BASELINE
	};

	/**
	 * Uses the session's event API rather than a hand-built message: lastID and lastEntityID go
	 * onto the request as the last event and entity IDs, max becomes its limit, and the type is
	 * fixed to integrity.
	 */
	public static Collection<IntegrityEvent> getIntegrityEvents(CommandProtocolSession session, long lastID, long lastEntityID, long max) throws ProtocolException
	{
		
		if (log.isTraceEnabled())
		{
			log.trace("Entering getIntegrityEvents()");
		}

		GetEventsRequest request = new GetEventsRequest();
		request.setLastEventID(lastID);
		request.setLastEntityID(lastEntityID);
		request.setLimit(max);
		request.setType("integrity");

		GetEventsResponse response = session.getEvents(request);

		List<? extends Object> events = response.getEvents("IntegrityEvent");
		
		// A null list is replaced by a new empty ArrayList, so this method never returns null.
		if (events != null) {
			return (Collection<IntegrityEvent>) events;
		} else {
			return new ArrayList<IntegrityEvent>();
		}
		
		
	}
		
    /**
     * Asks for up to max entities after lastAgentEntityID with a hand-built GetEntitys message and
     * returns the entities from the typed response.
     */
    public static Collection<AgentEntity> getAgentEntitys(CommandProtocolSession session, long lastAgentEntityID, int max) throws ProtocolException 
    {
		if (log.isTraceEnabled()) 
		{
			log.trace("Entering getIntegrityEntities()");
		}

		session.resetErrorCodeAndMessage();
        Message message = new Message();
        GetEntitysRequest request = new GetEntitysRequest();
        request.setLastEntityID(lastAgentEntityID);
        request.setLimit(max);
        message.addRequest(request);

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setContent(message.toXMLString());
        Message responseMessage = session.sendHttpMessage(httpRequest, 1);

        // Only the first response is examined; one carrying another command name is rejected as a
        // protocol error before its code is read.
        Collection responses = responseMessage.getResponses();
        Iterator it = responses.iterator();
        Response response = (Response) it.next();
        if (!"GetEntitys".equals(response.getCmd())) {
            throw new ProtocolException("Invalid Response name.");
        }
        // The code is stored on the session so callers can read it after catching the exception;
        // the message is copied only when present, so otherwise the value left by the reset stays.
        if (response.getCode() != 0)
        {
            session.m_lastErrorCode = response.getCode();
	        if (response.getMessage() != null)
	        {
               session.m_lastErrorMessage = response.getMessage();
	        }
            throw new ProtocolAgentOperationException("Unable to get integrity entities. " + response.getMessage());
        }

        // Reached only on success, so a failed command remains in the session's requested list.
        session.removeRequestedCommand("GetEntitys");
        return ((GetEntitysResponse)response).getEntitys();
    }

    
    /**
     * Sends one ScanForChanges request for the given rule IDs and returns normally only when the
     * first response is ScanForChanges with code zero.
     */
    public static void invokeScanForChanges(CommandProtocolSession session, Collection<Integer> integrityRuleIDs) throws ProtocolException 
    {
		if (log.isTraceEnabled()) {
			log.trace("Entering invokeScanForChanges()");
		}

		session.resetErrorCodeAndMessage();
        Iterator it = null;
        Message message = new Message();
        ScanForChangesRequest request = new ScanForChangesRequest();
        request.setIntegrityRuleIDs(integrityRuleIDs);

        message.addRequest(request);

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setContent(message.toXMLString());
        Message responseMessage = session.sendHttpMessage(httpRequest, 1);
        
        Collection responses = responseMessage.getResponses();
        it = responses.iterator();
        Response response = (Response) it.next();
        if (!"ScanForChanges".equals(response.getCmd()))
        {
            throw new ProtocolException("Invalid Response name.");
        }
        if (response.getCode() != 0)
        {
            session.m_lastErrorCode = response.getCode();
            if (response.getMessage() != null)
            {
                session.m_lastErrorMessage = response.getMessage();
            }
            throw new ProtocolAgentOperationException("Unable to invoke integrity scan. " + response.getMessage());
        }

        session.removeRequestedCommand("ScanForChanges");
    }
    
	public static void invokeRebuildBaseline(CommandProtocolSession session) throws ProtocolException
	{
		if (log.isTraceEnabled())
		{
			log.trace("Entering invokeRebuildBaseline()");
		}

		session.resetErrorCodeAndMessage();

		session.processSimpleRequest(COMMAND_REBUILD_BASELINE, false);
	}

	/**
	 * Passes null, so the request is written without an integrityRuleIDs attribute.
	 */
	public static void invokeIntegrityScanChanges(CommandProtocolSession session) throws ProtocolException
	{
		invokeScanForChanges(session, null);
	}
}
