/*
 * Resets event tables for one type code or, when the code is null, for all of them. Each code maps
 * to a set of names taken from ObjectCodeMapper. The persistence provider groups the chosen names
 * into event contexts. SchemaManager then runs once per context, using that context's persistence
 * instance and event classes.
 */
package com.pelsavio.ds.events.db;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.events.entities.utilities.ObjectCodeMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DsmCommands {
    private static Logger log = LoggerFactory.getLogger(DsmCommands.class);

    public static void resetEventTable(String type, IContext dsmContext, PersistenceProvider persistenceProvider) throws Exception{
        Set<String> toReset;

        if (type == null) {
            toReset = allTables();
        } else {
            // Input is lowercased before lookup, so "ABC" looks up the key "abc".
            type = type.toLowerCase();
            Map<String, Set<String>> codeToObjectsMap = getCodeToObjectsMap();
            if (!codeToObjectsMap.containsKey(type)) {
                // An unknown code only logs a warning and returns; nothing is reset and no
                // exception is raised.
                log.warn(type + " is an invalid type code");
                return;
            }
            // This set is the same object held in ObjectCodeMapper's map, so it is passed on
            // read-only.
            toReset = Collections.unmodifiableSet(codeToObjectsMap.get(type));
        }

        for(PersistenceProvider.EventContext evtCtxt : persistenceProvider.getEventContexts(dsmContext, toReset).getAll()) {
            SchemaManager.run(persistenceProvider.getPersistence1(evtCtxt.getContext()), EventStorageDB.getEventPersistentObjectArray(evtCtxt.getClasses()), new ArrayList<>(), true, false, true, evtCtxt.getContext());
        }
    }

    protected static Set<String> allTables() {
        // Takes the union of every code's set, so a name listed under two codes appears once.
        return getCodeToObjectsMap().values().stream().flatMap(tableSet -> tableSet.stream()).collect(Collectors.toSet());
    }

    protected static Map<String, Set<String>> getCodeToObjectsMap() {

        final Map<String, Set<String>> codeToObjectMap = ObjectCodeMapper.getCodeToObjectsMap();
        // We need a modifiable HashMap, so we copy over the entries.
        Map<String, Set<String>> moduleCodeMap = new HashMap<>();
        // Only the map is new; each value is the same set instance that ObjectCodeMapper holds.
        for (Map.Entry<String, Set<String>> entry : codeToObjectMap.entrySet()) {
            moduleCodeMap.put(entry.getKey(), entry.getValue());
        }
        return moduleCodeMap;

    }

}
