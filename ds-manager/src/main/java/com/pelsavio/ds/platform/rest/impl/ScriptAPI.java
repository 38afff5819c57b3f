/*
 * Lists the available Bsh script names as numbered Script objects and filters them with an ID
 * cursor for paging. Authorization comes first. The full list is then built and numbered, the
 * cursor filter picks a slice, the row limit trims it, and fixPagingResultOrder receives the slice
 * last.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.scripts.Scripts;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.IScriptAPI;
import com.pelsavio.ds.platform.rest.object.ListScriptsResponse;
import com.pelsavio.ds.platform.rest.object.Script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@Deprecated
public class ScriptAPI extends AuthorizedAPI implements IScriptAPI {

    @Override
    public ListScriptsResponse listScripts(String sessionID, Integer id, String op, Integer maxItems) throws Exception {
        UserContext userContext = authorize(sessionID, Rights.Right.TASK_VIEW);
        // Users outside T0 pass only when the T0 setting allowRunScriptScheduledTask is true,
        // while T0 users skip this check.
        if (!userContext.isT0() && !Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowRunScriptScheduledTask)) {
            throw new AuthorizationException();
        }
        // IDs are not stored: each one is the 1-based position in this sorted list, so sorting
        // keeps them stable between calls. Adding or removing a script shifts the ID of every name
        // after it.
        List<String> nameList = Scripts.getAvailableBshScripts().stream().map(file -> file.getName()).collect(Collectors.toList());
        Collections.sort(nameList);
        List<Script> masterList = new ArrayList<>();
        for (int i = 0; i < nameList.size(); i++) {
            Script script = new Script();
            script.setID(i + 1);
            script.setName(nameList.get(i));
            masterList.add(script);
        }
        List<Script> scriptList = new ArrayList<>();
        // Without both a cursor and an operator, or with an operator not matched below, every
        // script is returned in ascending order.
        if (id == null || op == null) {
            scriptList = masterList;
        } else {
            int startIndex = id;
            switch (op) {
                case "gt":
                    for (Script script : masterList) {
                        if (script.getID() > startIndex)
                            scriptList.add(script);
                    }
                    break;
                case "ge":
                    for (Script script : masterList) {
                        if (script.getID() >= startIndex)
                            scriptList.add(script);
                    }
                    break;
                case "eq":
                    for (Script script : masterList) {
                        if (script.getID() == startIndex)
                            scriptList.add(script);
                    }
                    break;
                // For lt and le the list is reversed first, so results run from the highest ID
                // down. With four scripts, id 3 and op lt, the reversed list 4,3,2,1 keeps 2,1. An
                // id above the script count would keep every ID, so the reversed list is used as
                // it is.
                case "lt":
                    Collections.reverse(masterList);
                    if (startIndex <= masterList.size()) {
                        for (Script script : masterList) {
                            if (script.getID() < startIndex)
                                scriptList.add(script);
                        }
                    } else {
                        scriptList = masterList;
                    }
                    break;
                case "le":
                    Collections.reverse(masterList);
                    if (startIndex <= masterList.size()) {
                        for (Script script : masterList) {
                            if (script.getID() <= startIndex)
                                scriptList.add(script);
                        }
                    } else {
                        scriptList = masterList;
                    }
                    break;
                default:
                    scriptList = masterList;
                    break;
            }
        }
        // The limit is applied after filtering, so for lt and le it keeps the IDs nearest the
        // cursor. In the example above, a limit of 1 leaves only ID 2.
        int limit = getMaxDatabaseRows(userContext, maxItems);
        if (scriptList.size() > limit) {
            scriptList = scriptList.subList(0, limit);
        }
        fixPagingResultOrder(op, scriptList);
        return new ListScriptsResponse().withScripts(scriptList);
    }
}
