/*
 * Drives a port-list properties dialog. Static registries let other code register finders, grouped
 * by namespace, that report what refers to a port list. processRequest loads the port list; on a
 * postback it reads the form and, for a SAVE command, runs PortListSaveCommand and turns each kind
 * of failure into a screen message. On a first load of a new list it picks a unique default name.
 * For an existing list that is not closing, it then queries every registered finder for referring
 * objects, hosts and security profiles, and looks up settings by the value PORTLISTID plus the
 * list ID.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.PortListSaveCommand;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.PersistentReadableObject;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.AbstractReferenceFinder;

import java.util.ArrayList;
import java.util.List;

public class PortListPropertiesBean extends ScreenBean
{
	// Registration of lookups for port lists.
	private static final ThingsByNamespace<AbstractReferenceFinder<? extends PersistentReadableObject, PortList>> registeredPortListLookups = new ThingsByNamespace<AbstractReferenceFinder<? extends PersistentReadableObject, PortList>>();
	/**
	 * Hosts found by these finders are merged into the single hosts list by processRequest.
	 */
	private static final ThingsByNamespace<AbstractReferenceFinder<LightHost, PortList>> registeredHostLookups = new ThingsByNamespace<AbstractReferenceFinder<LightHost, PortList>>();
	/**
	 * Security profiles found by these finders are merged into the single securityProfiles list.
	 */
	private static final ThingsByNamespace<AbstractReferenceFinder<LightSecurityProfile, PortList>> registeredSecurityProfileLookups = new ThingsByNamespace<AbstractReferenceFinder<LightSecurityProfile, PortList>>();
	@SuppressWarnings({"CovariantEquals", "equalsAndHashcode"})
	public static void registerPortListLookup(Namespace namespace, AbstractReferenceFinder<? extends PersistentReadableObject, PortList> lookup)
	{
		// Registrations are grouped by namespace; deregisterAllPortListLookups removes a
		// namespace's whole group at once.
		registeredPortListLookups.addTo(namespace, lookup);
	}

	public static void deregisterAllPortListLookups(Namespace namespace)
	{
		registeredPortListLookups.removeAllFrom(namespace);
	}

	public static void registerHostLookup(Namespace namespace, AbstractReferenceFinder<LightHost, PortList> lookup)
	{
		registeredHostLookups.addTo(namespace, lookup);
	}

	public static void deregisterAllHostLookups(Namespace namespace)
	{
		registeredHostLookups.removeAllFrom(namespace);
	}

	@SuppressWarnings({"CovariantEquals", "equalsAndHashcode"})
	public static void registerSecurityProfileLookup(Namespace namespace, AbstractReferenceFinder<LightSecurityProfile, PortList> lookup)
	{
		registeredSecurityProfileLookups.addTo(namespace, lookup);
	}

	public static void deregisterAllSecurityProfileLookups(Namespace namespace)
	{
		registeredSecurityProfileLookups.removeAllFrom(namespace);
	}



	/**
	 * Set by processRequest; every getter that reads it, including isNew and canEdit, needs
	 * processRequest to have run first.
	 */
	private PortList thePortList = null;
	/**
	 * Holds one list per port-list finder that found something, unlike hosts and securityProfiles,
	 * which are flattened.
	 */
	private List<List<? extends PersistentReadableObject>> referringObjects = null;
	private List<LightHost> hosts = null;
	private List<LightSecurityProfile> securityProfiles = null;
 	private List<String> settingsList = null;

	public static final int DIALOG_DEFAULT_WIDTH = 460;
	public static final int DIALOG_DEFAULT_HEIGHT = 610;

	public PortListPropertiesBean()
	{
		super();
	}

	public boolean processRequest() throws ModelException
	{
		TNConnection con = null;
		try
		{
			con = context.beginConnection();
			// The port list is loaded on its own connection, which is released before postback
			// handling starts.
			thePortList = PortListPeer.createOrRetrievePortList(this, con);
		}
		catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			context.close(con);
		}

		if (isPostback())
		{
			// Form values are applied to the loaded object on every postback, but only the SAVE
			// command persists them.
			thePortList.readParameters(this);
			if (isCommand("SAVE"))
			{
				thePortList.setUserEdited(Boolean.TRUE);
				PortListSaveCommand saveCommand = new PortListSaveCommand(thePortList, isEditorMode(),this.context);
				try
				{
					saveCommand.execute();
					onloadRefreshStatus();
					// Tells the opening window the ID of the saved list, taken from the command's
					// saved object rather than from thePortList.
					onloadPostOpener("PORT_LIST_CREATED", String.valueOf(saveCommand.getSaved().getPortListID()));
					// An argument of CLOSE closes the dialog after saving; otherwise the dialog
					// stays open with its changed flag cleared.
					if ("CLOSE".equals(getArgumentsAsString()))
					{
						onloadClose();
					}
					else
					{
						setChanged(false);
					}
				}
				catch (ValidationException ex)
				{
					setMessage(Severity.ERROR, ex.getMessage(locale));
				}
				catch (AuthorizationException ae)
				{
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(this.locale));
				}
				catch (Exception e)
				{
					// An integrity-constraint violation is reported as a name-in-use warning; any
					// other failure gives an error chosen by whether the command was creating or
					// updating.
					if (ExceptionUtilities.isIntegrityConstraintViolation(e))
					{
						setMessage(Severity.WARNING, rm.getString("error.portListNameInUse"));
					}
					else
					{
						if (saveCommand.isNew() == true)
						{
							setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(this.locale));
						}
						else
						{
							setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(this.locale));
						}
					}
				}
			}
		}
		else
		{
			try
			{
				// Only the first load of a new list gets a default name: getUniqueName receives
				// the localized base name and runs on a separate short-lived connection.
				if (this.isNew())
				{
					TNConnection nameConnection = null;
					try
					{
						nameConnection = context.beginConnection();
						thePortList.setName(PortListPeer.getUniqueName(rm.getString("portListProperties.new.name"), nameConnection));
					}
					catch(Exception ex)
					{
						throw new ModelException("Error loading data", ex);
					}
					finally
					{
						context.close(nameConnection);
					}
					thePortList.setItems("");
				}
			}
			catch(Exception ex)
			{
				throw new ModelException("Error loading data", ex);
			}
		}

		TNConnection connection = null;
		try
		{
			// Lookups are skipped for a closing dialog or a new list, which leaves
			// referringObjects, hosts, securityProfiles and settingsList null.
			if (!isClosing())
			{
				if (!isNew())
				{
					connection = context.beginConnection();
					referringObjects = new ArrayList<List<? extends PersistentReadableObject>>();
					List<? extends PersistentReadableObject> foundObjects = null;
					for (AbstractReferenceFinder<? extends PersistentReadableObject, PortList> finder : registeredPortListLookups.getAll())
					{
						// Finders that return null or an empty list are skipped, so
						// referringObjects holds only non-empty groups.
						foundObjects = finder.getObjectsReferringTo(thePortList, locale, connection);
						if (foundObjects != null && !foundObjects.isEmpty())
						{
							referringObjects.add(foundObjects);
						}
					}

					hosts = new ArrayList<LightHost>();
					List<LightHost> foundHosts = null;
					for (AbstractReferenceFinder<LightHost, PortList> finder : registeredHostLookups.getAll())
					{
						foundHosts = finder.getObjectsReferringTo(thePortList, locale, connection);
						if (null != foundHosts && !foundHosts.isEmpty())
						{
							hosts.addAll(foundHosts);
						}
					}

					securityProfiles = new ArrayList<LightSecurityProfile>();
					List<LightSecurityProfile> foundSecurityProfiles = null;
					for (AbstractReferenceFinder<LightSecurityProfile, PortList> finder : registeredSecurityProfileLookups.getAll())
					{
						foundSecurityProfiles = finder.getObjectsReferringTo(thePortList, locale, connection);
						if (null != foundSecurityProfiles && !foundSecurityProfiles.isEmpty())
						{
							securityProfiles.addAll(foundSecurityProfiles);
						}
					}
					if (can(Rights.Right.PORT_LIST_UPDATE))
					{
						// The searched value is PORTLISTID: followed by the ID, for example
						// PORTLISTID:12. Users with PORT_LIST_UPDATE pass true for the first two
						// flags and others pass false, while the third flag is true in both cases.
						settingsList = Settings.settingUsingValue("PORTLISTID:" + String.valueOf(thePortList.getPortListID()), true, true, true, connection);
					}
					else
					{
						settingsList = Settings.settingUsingValue("PORTLISTID:" + String.valueOf(thePortList.getPortListID()), false, false, true, connection);
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			if (connection != null)
				if (!connection.isConnectionClear())
					context.close(connection);
		}
		return true;

	}

	public Integer getPortListID()
	{
		return thePortList.getPortListID();
	}

	public String getName()
	{
		return thePortList.getName();
	}

	public String getDescription()
	{
		return thePortList.getDescription();
	}

	public String getItems()
	{
		return thePortList.getItems();
	}

	public String getTitle()
	{
		return rm.format("portListProperties.title", new Object[]{thePortList.getName()});
	}

	public boolean isNew()
	{
		return thePortList.isNew();
	}

	/**
	 * A new list needs PORT_LIST_CREATE and an existing one needs PORT_LIST_UPDATE.
	 */
	public boolean canEdit()
	{
		if (isNew())
			return can(Rights.Right.PORT_LIST_CREATE);
		else
			return can(Rights.Right.PORT_LIST_UPDATE);
	}

	public List<List<? extends PersistentReadableObject>> getReferringObjects()
	{
		return referringObjects;
	}

	public List<String> getSettingsList()
	{
		return this.settingsList;
	}

	public List<LightHost> getHosts()
	{
		return hosts;
	}

	public List<LightSecurityProfile> getSecurityProfiles()
	{
		return securityProfiles;
	}
}
