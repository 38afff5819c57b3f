/*
 * Lists the environment variables for a host, a security profile, or neither, and deletes the
 * selected ones. Each request resolves the scope (a host supplies its own security profile ID),
 * checks view rights and loads the list. On DELETE it builds a reduced list from the
 * comma-separated name hashes in the arguments and saves it with saveList, then reloads the list
 * so the page matches what is stored.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.configuration.EnvironmentVariable;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentVariablesBean extends ScreenBean
{
	public Integer hostID = null;
	public Integer securityProfileID = null;
	/**
	 * Filled by processRequest; after a delete, or a failed one, it is reloaded from storage.
	 */
	private List<EnvironmentVariable> list = null;

	/**
	 * Returned by getSettingKey; a prefix string for this screen's settings.
	 */
	public static final String SCREEN_SETTING_KEY = "environmentVariables.";

	public static final int DIALOG_DEFAULT_WIDTH = 700;
	public static final int DIALOG_DEFAULT_HEIGHT = 540;

	@Override
	public boolean processRequest() throws ModelException, AuthenticationException
	{
		hostID = getParameterAsInteger("hostID");
		securityProfileID = getParameterAsInteger("securityProfileID");

		//check hostID and security
		if (hostID != null)
		{
			// A host's own security profile ID replaces any passed in, so both view checks below
			// apply.
			TNConnection con = null;
			try
			{
				con = context.beginConnection();
				Host host = HostPeer.retrieveByPK(hostID, con);
				securityProfileID = host.getSecurityProfileID();
			}
			catch (Exception ex)
			{
				throw new ModelException("Error loading data", ex);
			}
			finally
			{
				context.close(con);
			}
		}
		else
		if (securityProfileID != null)
		{
			hostID = null;
		}
		if (hostID != null)
		{
			if (!canViewHost(hostID))
			{
				throw new AuthenticationException("Invalid access, not allowed to view host id: "+hostID);
			}
		}
		if (securityProfileID != null)
		{
			if (!canViewSecurityProfile(securityProfileID))
			{
				throw new AuthenticationException("Invalid access, not allowed to view security profile id: "+securityProfileID);
			}
		}

		// SETTINGS_VIEW is only demanded when no host or profile is given; scoped requests rely on
		// the host and profile view checks above.
		if ((hostID == null) && (securityProfileID == null))
		{
			if (can(Rights.Right.SETTINGS_VIEW) == false)
			{
				throw new AuthenticationException("Invalid access, not allowed to view this page.");
			}
		}

		//get the list
		try
		{
			list = EnvironmentVariable.getList(securityProfileID, hostID, context);
		}
		catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}

		// Checked on every request, not only postbacks.
		if (isCommand("DELETE"))
		{
			if (!canEdit())
			{
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				return true;
			}

			try
			{
				// Arguments are comma-separated name hashes, trimmed before comparison, so "h1,
				// h2" matches the hashes "h1" and "h2".
				String[] nameHashes = getArgumentsAsString().split(",");
				if (nameHashes.length > 0)
				{
					List<EnvironmentVariable> tmp = new ArrayList<>();
					for (EnvironmentVariable variable: list)
					{
						boolean match = false;
						for (String nameHash: nameHashes)
						{
							if (nameHash.trim().equals(variable.getNameHash()))
							{
								match = true;
							}
						}

						if (match)
						{
							// A selected variable with a parent is kept as REMOVED with an empty
							// value. A selected variable without a parent is left out of tmp and
							// so disappears when the list is saved.
							if (variable.getParent() != null)
							{
								variable.setState(EnvironmentVariable.State.REMOVED);
								variable.setValue("");
								tmp.add(variable);
							}
						}
						else
						{
							// Variables that were not selected are carried over unchanged.
							tmp.add(variable);
						}
					}
					// The reduced list tmp is saved in place of the scope's list.
					EnvironmentVariable.saveList(tmp, securityProfileID, hostID, context);

					//reload the list
					list = EnvironmentVariable.getList(securityProfileID, hostID, context);
				}
			}
			catch (Exception e)
			{
				// On failure the list is reloaded so it shows what is stored.
				log.error("Error unable to delete: ", e);
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(this.locale));
				try
				{
					list = EnvironmentVariable.getList(securityProfileID, hostID, context);
				}
				catch (Exception ex)
				{
					// If the reload after a failed delete also fails, the request ends with a
					// ModelException.
					throw new ModelException("Error loading data", ex);
				}
			}
		}

		return true;
	}

	public String getSettingKey()
	{
		return SCREEN_SETTING_KEY;
	}

	public Integer getSecurityProfileID()
	{
		return securityProfileID;
	}

	public Integer getHostID()
	{
		return hostID;
	}

	public List<EnvironmentVariable> getList()
	{
		return list;
	}

	/**
	 * Same rule as the properties dialog: SETTINGS_UPDATE plus host update if a host is set, else
	 * profile update if a profile is set.
	 */
	public boolean canEdit()
	{
		if (!can(Rights.Right.SETTINGS_UPDATE))
		{
			return false;
		}

		if (hostID != null)
		{
			return canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID);
		}
		if (securityProfileID != null)
		{
			return canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, securityProfileID);
		}
		return true;
	}
}
