/*
 * Starts or stops a plugin extension for an authenticated caller through the internal REST API.
 * updatePlugin checks the request fields, authenticates the session and requires the
 * MANAGE_EXTENSIONS right, then sends the command to enablePlugin or disablePlugin. Each of those
 * scans all extensions for the matching ID and acts on the first match. It turns plugin-state
 * failures and unknown IDs into BadRequestException.
 */
package com.pelsavio.ds.platform.rest.internalimpl;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.extensions.AbstractExtension;
import com.dranotix.manager.core.extensions.ExtensionUtilities;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.plugin.InvalidPluginStateRequestException;
import com.pelsavio.ds.platform.plugin.UnknownPluginException;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.internal.api.ISystemSettingAPI;
import com.pelsavio.ds.platform.rest.internalobject.host.UpdateSystemRequest;

import java.util.List;

public class SystemSettingAPI implements ISystemSettingAPI {

	@Override
	public String updatePlugin(UpdateSystemRequest req) throws Exception, BadRequestException {

		String pluginid = "";
		UserContext context = null;
		// A missing request, session ID or plugin ID is rejected before any authentication work.
		if (req == null || req.getSessionId() == null || req.getPluginId() == null) {
			throw BadRequestException.createRestAPIInvalidArgumentsException();
		} else {
			// Authorization runs before the command is checked, so an unauthorized caller gets
			// AuthorizationException even when the command is invalid.
			context = validateUser(req.getSessionId());
			pluginid = req.getPluginId();
			// start or stop
			if (req.getCommand() == null) {
				// A switch on a null String would throw NullPointerException, so a null command is
				// turned into a bad-request error first.
				throw BadRequestException.createRestAPIInvalidArgumentsException();
			}
			// Matching is exact and case-sensitive: "Start" or "STOP" falls to the default branch
			// and is rejected.
			switch (req.getCommand()) {
			case "start":
				enablePlugin(pluginid, context);
				break;
			case "stop":
				disablePlugin(pluginid, context);
				break;
			default:
				throw BadRequestException.createRestAPIInvalidArgumentsException();
			}
			// The fixed string is returned only after the plugin call finished without throwing.
			return "Success";
		}
	}

	/**
	 * Only the first extension whose ID equals pid is handled. Either it is stopped and the loop
	 * ends, or it refuses to stop and a BadRequestException ends the method.
	 */
	private void disablePlugin(String pid, UserContext context) throws Exception {
		try {
			List<AbstractExtension> exs = ExtensionUtilities.getAllExtensions(context);
			boolean isIDExist = false;
			for (AbstractExtension ex : exs) {
				if (ex.getId().equals(pid)) {
					isIDExist = true;
					if (ex.canStop()) {
						ex.stop(context);
						break;
					} else {
						throw new BadRequestException("Disable plugin fail.");
					}
				}
			}
			// isIDExist is still false here only when no extension had the ID.
			if (!isIDExist) {
				throw new BadRequestException("Plugin ID does not exist.");
			}
		} catch (InvalidPluginStateRequestException e) {
			// Plugin-layer exceptions are rethrown as BadRequestException, so callers see one
			// exception type for plugin failures.
			throw new BadRequestException("Invalid Plugin State Request Exception.");
		} catch (UnknownPluginException e) {
			throw new BadRequestException("Unknown Plugin Exception.");
		}
	}

	/**
	 * Mirrors disablePlugin but uses canStart and start. For example, an ID that matches an
	 * extension whose canStart is false yields "Enable plugin fail." rather than "Plugin ID does
	 * not exist.".
	 */
	private void enablePlugin(String pid, UserContext context) throws Exception {
		try {
			List<AbstractExtension> exs = ExtensionUtilities.getAllExtensions(context);
			boolean isIDExist = false;
			for (AbstractExtension ex : exs) {
				if (ex.getId().equals(pid)) {
					isIDExist = true;
					if (ex.canStart()) {
						ex.start(context);
						break;
					} else {
						throw new BadRequestException("Enable plugin fail.");
					}
				}
			}
			if (!isIDExist) {
				throw new BadRequestException("Plugin ID does not exist.");
			}
		} catch (InvalidPluginStateRequestException e) {
			throw new BadRequestException("Invalid Plugin State Request Exception.");
		} catch (UnknownPluginException e) {
			throw new BadRequestException("Unknown Plugin Exception.");
		}
	}

	private UserContext validateUser(String sID) throws Exception {
		UserContext result = null;
		// AllowType.ANY accepts any session kind here, unlike the GUI_ONLY sessions that
		// UIUtilitiesAPI requires. A user without MANAGE_EXTENSIONS gets AuthorizationException.
		result = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		if (!Security.can(result, Rights.Right.MANAGE_EXTENSIONS))
			throw new AuthorizationException();
		return result;
	}
}
