/*
 * Edits the interface types of one security profile. The form has a fixed number of rows, each
 * holding a name and a match pattern, plus a flag that turns multiple interface types on or off.
 * On a first visit, loadFromDatabase fills the rows from the stored types. On a postback, the rows
 * are read from indexed request parameters. On SAVE, the rows are compared with the stored types
 * in one transaction: stored types with no matching row are deleted, changed ones are updated and
 * rows without an ID are inserted. Only when something changed is the profile audited and its
 * hosts flagged and re-assigned, and the alerts and host scheduler are poked only after commit.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterfaceTypesBean extends MultiLevelModelBean
{
	/**
	 * Number of form rows; request parameters are read with index suffixes 0 up to this value
	 * minus one.
	 */
	public static final int MAX_INTERFACE_TYPES = 10;

	private boolean multipleInterfaceTypes = false;
	/**
	 * Every slot is replaced by a fresh empty object at the start of each request and in
	 * loadFromDatabase, so the page never sees a null slot.
	 */
	private InterfaceTypeObject[] interfaceTypeStructs = new InterfaceTypeObject[MAX_INTERFACE_TYPES];

	public boolean processMultiLevelRequest()
		throws ModelException
	{
		// Precondition: the screen only works in a security profile context; otherwise the request
		// fails at once.
		if (!isForSecurityProfile()) throw new ModelException("This screen is only applicable for security profiles");

		// Fresh rows mean a postback with the flag off leaves every row empty rather than keeping
		// earlier values.
		for (int i=0;i<MAX_INTERFACE_TYPES;i++) interfaceTypeStructs[i] = new InterfaceTypeObject();

		if ( isPostback() )
		{
			this.multipleInterfaceTypes = getParameterAsBoolean("multipleInterfaceTypes");

			// Rows are read only when the flag is on; with it off all rows stay empty, so SAVE
			// finds no existing rows and deletes every stored type of the profile.
			if (this.multipleInterfaceTypes)
				for (int i=0;i<MAX_INTERFACE_TYPES;i++) this.interfaceTypeStructs[i].read(i);

			if ( isCommand("SAVE") )
			{
				if (isEditable())
				{
					TNTransaction connection = null;
					List<InterfaceTypeObject> newIT = new ArrayList<InterfaceTypeObject>();
					Map<Integer,InterfaceTypeObject> existingIT = new HashMap<Integer,InterfaceTypeObject>();
					boolean changes = false;

					for (int i=0;i<MAX_INTERFACE_TYPES;i++)
					{
						// A row whose name is blank loses its ID and pattern, so clearing the name
						// of an existing row makes it neither new nor existing, and its stored
						// type is deleted below.
						this.interfaceTypeStructs[i].clean();	// remove empty entries

						// Rows are split by ID: no ID means insert, an ID means update the stored
						// type with that ID, and blank rows are dropped.
						if (this.interfaceTypeStructs[i].isNew()) newIT.add(this.interfaceTypeStructs[i]);
						else if (this.interfaceTypeStructs[i].isExisting()) existingIT.put(this.interfaceTypeStructs[i].interfaceTypeID,this.interfaceTypeStructs[i]);
					}

					try
					{
						connection = this.context.beginTransaction();

						// work out which already known
						List<InterfaceType> interfaceTypes = InterfaceTypePeer.doSelect(new Criteria().where("SecurityProfileID",getSecurityProfileID()),connection);
						// With multiple types on, at least one named row is required; the check is
						// inside the try, so the transaction is rolled back and the localized
						// message is shown.
						if (this.multipleInterfaceTypes && newIT.isEmpty() && existingIT.isEmpty()) throw new ValidationException(new Resource(CoreNamespace.CNS,"interfaceTypes.mustDefineOneOrMoreNames"));
						for (InterfaceType i : interfaceTypes)
						{
							InterfaceTypeObject it = existingIT.get(i.getInterfaceTypeID());
							if (it==null)
							{
								// Host interfaces that use the type are detached by setting their
								// type to null before the type itself is deleted.
								List<HostInterface> hostInterfaces = HostInterfacePeer.doSelect(new Criteria().where("InterfaceTypeID",i.getInterfaceTypeID()),connection);
								for (HostInterface hi : hostInterfaces)
								{
									hi.setInterfaceTypeID(null);
									hi.save(connection);
								}
								i.delete(connection);
								changes = true;
							}
							else
							{
								// Only rows whose name or pattern differ from the stored values
								// are saved, so re-posting an unchanged form sets no change and
								// causes no audit or host update.
								if (!i.getName().equals(it.name) || !i.getMatches().equals(it.matches))
								{
									i.setName(it.name);
									i.setMatches(it.matches);
									i.validate();
									i.save(connection);
									changes = true;
								}
							}
						}

						// add the new ones
						for (InterfaceTypeObject it : newIT)
						{
							InterfaceType i = new InterfaceType();
							i.setSecurityProfileID(getSecurityProfileID());
							i.setName(it.name);
							i.setMatches(it.matches);
							i.validate();
							i.save(connection);
							changes = true;
						}

						// Toggle the security profile
						boolean wasMultipleInterfaceTypes = getCurrentSecurityProfile().getMultipleInterfaceTypes();
						boolean isMultipleInterfaceTypes = this.multipleInterfaceTypes;
						SecurityProfile securityProfile = getCurrentSecurityProfile();
						if (wasMultipleInterfaceTypes != isMultipleInterfaceTypes)
						{
							securityProfile.setMultipleInterfaceTypes(isMultipleInterfaceTypes);
							securityProfile.save(connection);
							changes = true;
						}
						// All follow-up work on hosts happens inside the same transaction, and
						// only when a type or the flag actually changed.
						if (changes)
						{
							securityProfile.auditUpdated(connection);
							HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(securityProfile.getSecurityProfileID(),connection);

							if (isMultipleInterfaceTypes)
							{
								// go through all hosts on this profile to allocate interface types
								List<Host> hostsUsingThisProfile = HostPeer.doSelectNoHidden(new Criteria().where("SecurityProfileID",securityProfile.getSecurityProfileID()),connection);
								for (Host h : hostsUsingThisProfile)
									h.autoDefineInterfaceTypes(connection);
							}
						}

						// External notifications come after commit, so the alert check and host
						// scheduler work on committed data.
						context.commit(connection);
						if (changes)
						{
							Alerts.poke(context);
							pokeScheduler(JobScheduler.Type.HOST);
						}

						setChanged(false);

						// re-load from database
						loadFromDatabase();

						onloadPostTopOpener();
						// The CLOSE_PARENT argument also closes the opening window after a
						// successful save.
						if ("CLOSE_PARENT".equals(getArgumentsAsString())) onloadCloseParent();
					}
					catch ( ValidationException ex ) { setMessage(ScreenBean.Severity.ERROR, ex.getMessage(this.locale)); }
					catch ( Exception ex )
					{
						this.log.error("Error unable to save: ", ex);
						setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(this.locale));
					}
					finally { context.rollback(connection); }
				}
				else
					setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(this.locale));
			}
		}
		else
		{
			loadFromDatabase();
		}
		return true;
	}

	private void loadFromDatabase()
		throws ModelException
	{
		for (int i=0;i<MAX_INTERFACE_TYPES;i++) this.interfaceTypeStructs[i] = new InterfaceTypeObject();

		// The stored flag decides whether any rows are shown; with it off all rows stay empty.
		this.multipleInterfaceTypes = getCurrentSecurityProfile().getMultipleInterfaceTypes();

		if (this.multipleInterfaceTypes)
		{
			TNConnection con = null;
			try
			{
				con = context.beginConnection();
				List<InterfaceType> interfaceTypes = InterfaceTypePeer.doSelect(new Criteria().where("SecurityProfileID",getSecurityProfileID()),con);
				int i=0;
				// Rows are filled in query order starting at index 0; slots after the last stored
				// type remain empty.
				for (InterfaceType it : interfaceTypes) this.interfaceTypeStructs[i++].read(it);
			}
			catch( Exception ex ) { throw new ModelException(ex); }
			finally { this.context.close(con); }
		}
	}

	public final class InterfaceTypeObject
	{
		protected Integer interfaceTypeID = null;
		protected String name = "";
		protected String matches = "";

		/**
		 * Reads row i from parameters suffixed with the index, for example name_3; carriage
		 * returns are removed so posted multi-line patterns use bare newlines, "a\r\nb" becoming
		 * "a\nb".
		 */
		protected void read(int i)
		{
			interfaceTypeID = getParameterAsInteger("interfaceTypeID_"+i);
			name = getParameterAsString("name_"+i);
			matches = getParameterAsString("matches_"+i).replaceAll("\r","");
		}

		protected void read(InterfaceType i)
		{
			interfaceTypeID = i.getInterfaceTypeID();
			name = i.getName();
			matches = i.getMatches().replaceAll("\r","");
		}

		/**
		 * A blank name marks an unused row; its ID and pattern are cleared so isNew and isExisting
		 * both return false.
		 */
		protected void clean()
		{
			if (name.length()==0)
			{
				interfaceTypeID = null;
				matches = "";
			}
		}

		protected boolean isNew()
		{
			return (name.length()>0) && (interfaceTypeID==null);
		}

		protected boolean isExisting()
		{
			return (name.length()>0) && (interfaceTypeID!=null);
		}

		public Integer getInterfaceTypeID()
		{
			return interfaceTypeID;
		}

		public String getInterfaceTypeIDAsString()
		{
			// A new or empty row renders an empty ID instead of "null".
			if (interfaceTypeID==null) return "";
			return String.valueOf(interfaceTypeID);
		}

		public String getName()
		{
			return name;
		}

		public String getMatches()
		{
			return matches;
		}
	}

	public boolean isMultipleInterfaceTypes()
    {
        return multipleInterfaceTypes;
    }

    public InterfaceTypeObject[] getInterfaceTypeStructs()
    {
        return interfaceTypeStructs;
    }
}
