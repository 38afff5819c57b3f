package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.ActiveHostErrorPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.general.ErrorCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Raises and resolves a computer's active errors (ActiveHostError rows) and makes the system
 * events that go with them, as the error type asks: a failure event when an error is raised (and,
 * for types that log every failure, each time it happens again), a success event when it is
 * resolved (and, for types that do not log only failures and resolutions, on every success).
 * <p>
 * The errors belong to the configuration host, the computer that administrators see; the state
 * host is the record that reported (an appliance's record of a virtual machine, or the same
 * computer). The ...NoSystemEventSave forms return the event unsaved, so that the caller can save
 * it together with the agent events it links to it.
 */
public class ActiveHostErrorUtilityObject
{
    private final Host stateHost;
    private final Host configurationHost;
    private final TNSession session;

    public ActiveHostErrorUtilityObject(Host host, TNSession session)
    {
        this(host, host, session);
    }

    public ActiveHostErrorUtilityObject(Host stateHost, Host configurationHost, TNSession session)
    {
        this.stateHost = stateHost;
        this.configurationHost = configurationHost == null ? stateHost : configurationHost;
        this.session = session;
    }

    // ------------------------------------------------------------------ errors

    /**
     * Raises the error (when it is not active yet) and saves the failure event, if one is due.
     *
     * @param description the event's description; null for the failure event type's own
     * @param forceSystemEvent make the event even when the error was already active
     * @param details debug details kept with the event
     * @return the saved event, or null when none was due
     */
    public SystemEvent updateActiveHostErrorsOnError(ActiveHostErrorType type, ErrorCode errorCode, Resource description,
            boolean forceSystemEvent, String details) throws SQLException
    {
        SystemEvent event = raise(type, errorCode, description, forceSystemEvent, details);
        return save(event, type);
    }

    /** As {@link #updateActiveHostErrorsOnError}, returning the event unsaved. */
    public SystemEvent updateActiveHostErrorsOnErrorNoSystemEventSave(ActiveHostErrorType type, ErrorCode errorCode,
            Resource description, boolean forceSystemEvent, String details) throws SQLException
    {
        return raise(type, errorCode, description, forceSystemEvent, details);
    }

    /**
     * As {@link #updateActiveHostErrorsOnErrorNoSystemEventSave}, describing the event with the
     * failure event type's description and these values.
     */
    public SystemEvent updateActiveHostErrorsOnErrorNoSystemEventSave(ActiveHostErrorType type, ErrorCode errorCode, Object[] data)
        throws SQLException
    {
        return raise(type, errorCode, describe(type.getFailureEvent(), data), false, "");
    }

    /** As {@link #updateActiveHostErrorsOnError}; then the state host is saved too. */
    public SystemEvent updateActiveHostErrorsOnErrorAndUpdateHost(ActiveHostErrorType type, ErrorCode errorCode, Resource description,
            boolean forceSystemEvent, String details) throws SQLException
    {
        SystemEvent event = updateActiveHostErrorsOnError(type, errorCode, description, forceSystemEvent, details);
        stateHost.save(session);
        return event;
    }

    private SystemEvent raise(ActiveHostErrorType type, ErrorCode errorCode, Resource description, boolean forceSystemEvent,
            String details) throws SQLException
    {
        Integer hostID = configurationHost.getHostID();
        List<ActiveHostError> active = ActiveHostErrorPeer.getCurrentActiveHostErrorsForErrorType(hostID, type.getTypeCode(), session);
        boolean raised = active.isEmpty();
        if (raised)
        {
            ActiveHostError error = new ActiveHostError();
            error.setHostID(hostID);
            error.setErrorType(Integer.valueOf(type.getTypeCode()));
            error.setStartTime(new Date());
            error.save(session);
        }
        if (type.getFailureEvent() == null || !(raised || forceSystemEvent || type.isLogEveryFailure()))
        {
            return null;
        }
        SystemEvent event = newEvent(type.getFailureEvent(), description);
        StringBuilder debug = new StringBuilder();
        if (errorCode != null)
        {
            debug.append("Error code: ").append(errorCode);
        }
        if (details != null && !details.isEmpty())
        {
            if (debug.length() > 0)
            {
                debug.append('\n');
            }
            debug.append(details);
        }
        event.setDebug(debug.toString());
        return event;
    }

    // ------------------------------------------------------------------ resolution

    /**
     * Resolves the error, if active, and saves the success event that is due, described by the
     * success event type's description with these values.
     */
    public SystemEvent updateActiveHostErrorsOnSuccess(ActiveHostErrorType type, Object[] parameters) throws SQLException
    {
        SystemEvent event = resolve(type, null, describe(type.getSuccessEvent(), parameters), false, false);
        return save(event, type);
    }

    /**
     * As updateActiveHostErrorsOnSuccessNoSystemEventSave with the same arguments, saving the
     * event (when one is made).
     */
    public SystemEvent updateActiveHostErrorsOnSuccess(ActiveHostErrorType type, SystemEventType successEvent, Resource description,
            boolean forceSystemEvent, boolean onlyIfResolved) throws SQLException
    {
        return save(resolve(type, successEvent, description, forceSystemEvent, onlyIfResolved), type);
    }

    /**
     * Resolves the error, if active, and returns the success event unsaved.
     *
     * @param successEvent the event type to log; null for the error type's success event
     * @param description the event's description
     * @param forceSystemEvent make the event even when the type logs only resolutions
     * @param onlyIfResolved with forceSystemEvent: make the forced event only when an error was
     *        resolved
     */
    public SystemEvent updateActiveHostErrorsOnSuccessNoSystemEventSave(ActiveHostErrorType type, SystemEventType successEvent,
            Resource description, boolean forceSystemEvent, boolean onlyIfResolved) throws SQLException
    {
        return resolve(type, successEvent, description, forceSystemEvent, onlyIfResolved);
    }

    /**
     * As the five-argument form, describing the event with the success event type's description
     * and these values.
     */
    public SystemEvent updateActiveHostErrorsOnSuccessNoSystemEventSave(ActiveHostErrorType type, Object[] data) throws SQLException
    {
        return resolve(type, null, describe(type.getSuccessEvent(), data), false, false);
    }

    /** As the five-argument ...NoSystemEventSave form, saving the event; then the state host is saved too. */
    public SystemEvent updateActiveHostErrorsOnSuccessAndUpdateHost(ActiveHostErrorType type, SystemEventType successEvent,
            Resource description, boolean forceSystemEvent, boolean onlyIfResolved) throws SQLException
    {
        SystemEvent event = save(resolve(type, successEvent, description, forceSystemEvent, onlyIfResolved), type);
        stateHost.save(session);
        return event;
    }

    private SystemEvent resolve(ActiveHostErrorType type, SystemEventType successEvent, Resource description, boolean forceSystemEvent,
            boolean onlyIfResolved) throws SQLException
    {
        List<ActiveHostError> active = ActiveHostErrorPeer.getCurrentActiveHostErrorsForErrorType(configurationHost.getHostID(),
                type.getTypeCode(), session);
        Date now = new Date();
        for (ActiveHostError error : active)
        {
            error.setEndTime(now);
            error.save(session);
        }
        boolean resolved = !active.isEmpty();
        SystemEventType eventType = successEvent != null ? successEvent : type.getSuccessEvent();
        if (eventType == null)
        {
            return null;
        }
        boolean due;
        if (forceSystemEvent)
        {
            due = resolved || !onlyIfResolved;
        }
        else
        {
            due = resolved || !type.isLogOnlyOnFailureAndResolution();
        }
        return due ? newEvent(eventType, description) : null;
    }

    // ------------------------------------------------------------------ events

    private SystemEvent newEvent(SystemEventType eventType, Resource description)
    {
        Resource text = description != null ? description : eventType.getDescriptionResource();
        return SystemEventPeer.buildEvent(eventType, Host.class, configurationHost.getHostID(), configurationHost.getName(), text,
                stateHost.getEventOrigin(), session);
    }

    private static Resource describe(SystemEventType eventType, Object[] data)
    {
        if (eventType == null || eventType.getDescriptionResource() == null)
        {
            return null;
        }
        return data == null || data.length == 0 ? eventType.getDescriptionResource() : eventType.getDescriptionResource().setFormatObjects(data);
    }

    /** Saves the event and links the error it was made for to it. */
    private SystemEvent save(SystemEvent event, ActiveHostErrorType type) throws SQLException
    {
        if (event == null)
        {
            return null;
        }
        event.save(session);
        for (ActiveHostError error : ActiveHostErrorPeer.getCurrentActiveHostErrorsForErrorType(configurationHost.getHostID(),
                type.getTypeCode(), session))
        {
            if (error.getSystemEventID() == null)
            {
                error.setSystemEventID(event.getSystemEventID());
                error.save(session);
            }
        }
        return event;
    }
}
