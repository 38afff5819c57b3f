/*
 * Answers the scripts endpoint. It checks access using the UserContext stored on the request, then
 * collects the names of the available Bsh scripts, sorts them and wraps them in the API Scripts
 * list.
 */
package com.pelsavio.ds.api.base.script.impl;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.api.base.script.contract.IScriptAPI;
import com.pelsavio.ds.api.base.script.objects.Scripts;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class ScriptAPI implements IScriptAPI {
	/**
	 * List available scripts
	 */
	@Override
	public Scripts listScripts(HttpServletRequest request) throws Exception {
		UserContext uc = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		// Either condition is enough: the caller is T0, or the T0 system setting
		// allowRunScriptScheduledTask reads as true. Otherwise ForbiddenException is thrown before
		// any script is listed.
		if (!(uc.isT0() || Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowRunScriptScheduledTask))) {
			throw new ForbiddenException();
		}
		List<String> nameList = com.dranotix.manager.core.scripts.Scripts.getAvailableBshScripts().stream()
				.map(c -> c.getName())
				.collect(Collectors.toList());
		// Sorts into natural String order, so the response does not depend on the order in which
		// the core returns scripts.
		Collections.sort(nameList);
		return new Scripts(nameList);
	}
}
