/*
 * Edits one environment variable for a host, a security profile, or neither. A given host first
 * replaces the security profile ID with the host's own, and view rights are checked before the
 * variable list for that scope is loaded. An existing variable is found in the list by its name
 * hash. On SAVE, a new variable is validated, checked for a duplicate hash and appended, or an
 * existing one switches between inheriting its parent's value and overriding it. The whole list is
 * then written back with saveList. A first load fills the form from the variable's effective value
 * and inherited state.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.configuration.EnvironmentVariable;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.List;

public class EnvironmentVariablePropertiesBean extends ScreenBean
{
	public Integer hostID = null;
	public Integer securityProfileID = null;
	public String name = null;
	/**
	 * Identifies the variable within variableList; for a new variable it is set from the built
	 * variable after SAVE.
	 */
	public String nameHash = null;
	public String value = null;
	public boolean newFlag = false;
	public boolean inheritedFlag = false;
	/**
	 * The variable this one inherits from; null when it has none.
	 */
	public EnvironmentVariable parent = null;
	/**
	 * The full list for the scope; saves always write this whole list, not just the edited
	 * variable.
	 */
	public List<EnvironmentVariable> variableList = null;
	public EnvironmentVariable variable = null;

	public static final int DIALOG_DEFAULT_WIDTH = 460;
	public static final int DIALOG_DEFAULT_HEIGHT = 400;

	@Override
	public boolean processRequest() throws ModelException, AuthenticationException
	{
		hostID = getParameterAsInteger("hostID");
		securityProfileID = getParameterAsInteger("securityProfileID");
		name = getParameterAsString("name");
		nameHash = getParameterAsString("nameHash");
		value = getParameterAsString("value");
		newFlag = getParameterAsBoolean("newFlag");
		inheritedFlag = getParameterAsBoolean("inheritedCheck");

		// Request values are sanitized before logging because they come straight from user input.
		log.trace("name = "+StringUtilities.sanitizeUserInputForLog(name));
		log.trace("nameHash = "+StringUtilities.sanitizeUserInputForLog(nameHash));
		//check hostID and security
		if (hostID != null)
		{
			// When a host is given, its security profile ID replaces any passed in, so the profile
			// check below applies to the host's profile as well.
			TNConnection connection = null;
			try
			{
				connection = context.beginConnection();
				Host host = HostPeer.retrieveByPK(hostID, connection);
				securityProfileID = host.getSecurityProfileID();
			}
			catch (Exception ex)
			{
				throw new ModelException("Error loading data", ex);
			}
			finally
			{
				// Runs even when the lookup fails, so the connection is always released.
				context.close(connection);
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
		// Unlike the list screen, this page requires SETTINGS_VIEW in every scope.
		if (can(Rights.Right.SETTINGS_VIEW) == false)
		{
			throw new AuthenticationException("Invalid access, not allowed to view this page.");
		}

		//get the list
		try
		{
			// Loaded before postback handling because the existing-variable lookup, the duplicate
			// check and the save all work on this list.
			variableList = EnvironmentVariable.getList(securityProfileID, hostID, context);

			//check if existing
			if (!newFlag && !nameHash.isEmpty())
			{
				variable = EnvironmentVariable.findVariable(variableList, nameHash);
				if (variable != null)
				{
					// For an existing variable, the stored name is used rather than the name from
					// the request.
					name = variable.getName();
					parent = variable.getParent();
				}
			}

			// Editing a hash that is not in the list fails the whole request as a ModelException.
			if (!newFlag && variable == null)
			{
				throw new Exception("environment variable not found");
			}
		}
		catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}

		if (isPostback())
		{
			try
			{
				if (isCommand("SAVE"))
				{
					if (canEdit())
					{
						if (newFlag)
						{
							variable = new EnvironmentVariable(name, value, context);
							// The hash is derived from the new variable, so the page gets the hash
							// of what was just built.
							nameHash = variable.getNameHash();
							variable.validate();

							//look for duplicates
							EnvironmentVariable test = EnvironmentVariable.findVariable(variableList, variable.getNameHash());
							// Duplicates are found by name hash against the list already loaded
							// for this scope.
							if (test != null)
							{
								throw new ValidationException(new Resource(CoreNamespace.CNS, "error.environmentVariableNameMustBeUnique"));
							}

							variableList.add(variable);
						}
						else
						{
							//switch between inherited and overridden value
							if (inheritedFlag)
							{
								// When inheriting, the submitted value is ignored.
								variable.setState(EnvironmentVariable.State.INHERITED);
							}
							else
							{
								variable.setState(EnvironmentVariable.State.NORMAL);
								variable.setValue(value);
							}
							variable.validate();
						}

						//save it
						EnvironmentVariable.saveList(variableList, securityProfileID, hostID, context);
						onloadPostOpener();
						onloadClose();
					}
					else
					{
						setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
					}
				}
			}
			catch (ValidationException ex)
			{
				setMessage(Severity.ERROR, ex.getMessage(locale));
			}
			catch (Throwable ex)
			{
				setMessage(Severity.ERROR, ex.getMessage());
			}
		}
		else
		{
			if (!newFlag && (variable != null))
			{
				// On a first load the form shows the effective value, which for an inherited
				// variable comes through its parent.
				value = variable.getEffectiveValue();
				inheritedFlag = variable.isInherited();
			}
		}

		return true;
	}

	public String getName()
	{
		return name;
	}

	public String getNameHash()
	{
		return nameHash;
	}

	public String getValue()
	{
		return value;
	}

	public boolean isNew()
	{
		return newFlag;
	}

	public boolean hasParent()
	{
		return parent != null;
	}

	public String getParentValue()
	{
		// Without a parent, an empty string is shown instead of null.
		if (parent == null)
		{
			return "";
		}

		return parent.getEffectiveValue();
	}

	public boolean isInherited()
	{
		return inheritedFlag;
	}

	public Integer getSecurityProfileID()
	{
		return securityProfileID;
	}

	public Integer getHostID()
	{
		return hostID;
	}

	/**
	 * Needs SETTINGS_UPDATE plus the update right for the most specific scope: the host if set,
	 * else the security profile. With neither, SETTINGS_UPDATE alone is enough.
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
