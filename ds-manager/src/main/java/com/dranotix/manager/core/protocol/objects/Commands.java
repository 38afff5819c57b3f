/*
 * Names the agent protocol commands and answers whether a name is known and which namespace owns
 * it, checking the fixed core list before the plug-in registry.
 */
package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The commands of the agent protocol: the core's, and those plug-ins register. A command belongs to one
 * namespace.
 */
public class Commands {

    public static final String GET_AGENT_STATUS = "GetAgentStatus";
    /**
     * Taken from GetEventsRequest so the request and this list cannot disagree on the name.
     */
    public static final String GET_EVENTS = GetEventsRequest.COMMAND_GET_EVENTS;
    public static final String GET_DATABASES = "GetDatabases";
    public static final String SET_SECURITY_CONFIGURATION = "SetSecurityConfiguration";
    public static final String ACTIVATE = "Activate";
    public static final String DEACTIVATE = "Deactivate";
    public static final String CLEAR_WARNINGS_ERRORS = "ClearWarningsErrors";
    public static final String GET_BINDINGS = "GetBindings";

    /**
     * Unmodifiable, so the core list cannot grow at run time; plug-in commands go into
     * knownCommands instead.
     */
    public static final List<String> CORE_COMMANDS = Collections.unmodifiableList(Arrays.asList(
            GET_AGENT_STATUS, GET_EVENTS, GET_DATABASES, SET_SECURITY_CONFIGURATION, ACTIVATE, DEACTIVATE,
            CLEAR_WARNINGS_ERRORS, GET_BINDINGS));

    public static final ThingsByNamespace<String> knownCommands = new ThingsByNamespace<String>();

    public static boolean isKnownCommand(String command) {
        return CORE_COMMANDS.contains(command) || knownCommands.getAll().contains(command);
    }

    /**
     * The namespace that registered the command: the core namespace for a core command, null for an unknown
     * one.
     */
    public static Namespace getNamespaceFor(String command) {
        // The core list is checked first, so a name that a plug-in also registers still resolves
        // to the core namespace. Among plug-ins, the first namespace in getNamespaces order that
        // holds the name wins.
        if (CORE_COMMANDS.contains(command)) {
            return CoreNamespace.CNS;
        }
        for (Namespace namespace : knownCommands.getNamespaces()) {
            if (knownCommands.getAllFrom(namespace).contains(command)) {
                return namespace;
            }
        }
        return null;
    }
}
