/*
 * Edits one host's interfaces, bridges and interface IPs. It covers display names, an interface
 * type for each interface, and delete ticks for interfaces and IPs. Each request starts with
 * loadFromDatabase, which loads the rows and resets the maps that hold form state keyed by row ID.
 * A postback then overlays the posted values onto those maps. SAVE writes every bridge and every
 * interface not ticked for deletion from the maps in one transaction, deletes the ticked
 * interfaces and IPs, then lets the host re-derive its interface types and flags it for update.
 * After commit, the alerts and host scheduler are poked and the data is reloaded.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.FeatureGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostBridge;
import com.dranotix.manager.core.db.HostBridgePeer;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.HostInterfaceIPPeer;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterfacesBean extends MultiLevelModelBean
{
	public static final int MAX_INTERFACE_TYPES = 10;

	private List<HostInterface> hostInterfaces = new ArrayList<HostInterface>();
	private List<HostBridge> hostBridges = new ArrayList<HostBridge>();
	private List<HostInterfaceIP> hostInterfaceIPs = new ArrayList<HostInterfaceIP>();

	protected List<InterfaceType> interfaceTypes = new ArrayList<InterfaceType>();
	/**
	 * These maps hold form state keyed by row ID; a missing key means a blank name, an unticked
	 * box or no type, and the getters below turn that into "" or false.
	 */
	protected Map<Integer,String> bridgeDisplayName = new HashMap<Integer,String>();
	protected Map<Integer,String> interfaceDisplayName = new HashMap<Integer,String>();
	protected Map<Integer,Boolean> interfaceDelete = new HashMap<Integer,Boolean>();
	protected Map<Integer,Boolean> ipDelete = new HashMap<Integer,Boolean>();
	protected Map<Integer,Integer> interfaceInterfaceTypes = new HashMap<Integer,Integer>();

	public boolean processMultiLevelRequest()
		throws ModelException
	{
		// Without a licence, only a message is set; the request still carries on.
		if (!FeatureGlobals.interfacesBeanIsLicensed(this.context)) {
			setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(this.locale));
		}
		// Precondition: the screen only works in a host context.
		if (!isForHost()) throw new ModelException("This screen is only applicable for hosts");

		// Loading first gives the row IDs used to build parameter names and gives stored values
		// that posted ones overlay; parameters for IDs not loaded for this host are never read.
		loadFromDatabase();

		if ( isPostback() )
		{
			for (HostBridge hb : hostBridges)
			{
				String s = getParameterAsString("bridge_"+hb.getHostBridgeID());
				// A blank field removes the entry, so on save the bridge gets "" and its display name
				// is cleared.
				if (s.length()>0) bridgeDisplayName.put(hb.getHostBridgeID(),s);
				else bridgeDisplayName.remove(hb.getHostBridgeID());
			}

			for (HostInterface hi : hostInterfaces)
			{
				String s = getParameterAsString("interface_"+hi.getHostInterfaceID());
				if (s.length()>0) interfaceDisplayName.put(hi.getHostInterfaceID(),s);
				else interfaceDisplayName.remove(hi.getHostInterfaceID());

				// Ticks only ever add entries; since loadFromDatabase has just reset the map, an
				// unticked box leaves the interface absent and so kept.
				if ( getParameterAsBoolean("interface_delete_"+hi.getHostInterfaceID()) )
					interfaceDelete.put(hi.getHostInterfaceID(),Boolean.TRUE);

				Integer i = getParameterAsInteger("interface_type_"+hi.getHostInterfaceID());
				// When the type field is posted without an integer type, there is no entry, so on
				// save the interface's type is set to null. Without the field the stored type stays.
				if (i!=null) interfaceInterfaceTypes.put(hi.getHostInterfaceID(),i);
				else if (!isParameterNull("interface_type_"+hi.getHostInterfaceID())) interfaceInterfaceTypes.remove(hi.getHostInterfaceID());
			}
			
			// IPs can only be deleted here; they have no editable fields.
			for (HostInterfaceIP hiip : hostInterfaceIPs)
			{
				if ( getParameterAsBoolean("ip_delete_"+hiip.getHostInterfaceIPID()) )
					ipDelete.put(hiip.getHostInterfaceIPID(),Boolean.TRUE);
			}

			if ( isCommand("SAVE") )
			{
				if (isEditable())
				{
					TNTransaction connection = null;

					try
					{
						connection = this.context.beginTransaction();

						// Every bridge is validated and saved, changed or not, with a missing map
						// entry stored as "".
						for (HostBridge hb : hostBridges)
						{
							String displayName = bridgeDisplayName.get(hb.getHostBridgeID());
							hb.setDisplayName(displayName==null ? "" : displayName);
							hb.validate();
							hb.save(connection);
						}
						
						for (HostInterface hi : hostInterfaces)
						{
							Integer hostInterfaceID = hi.getHostInterfaceID();
							
							Boolean delete = interfaceDelete.get(hostInterfaceID);
							// A ticked interface is deleted and none of its other posted fields
							// are applied.
							if (delete!=null && delete)
							{
								hi.delete(connection);
							}
							else
							{
								String displayName = interfaceDisplayName.get(hostInterfaceID);
								hi.setDisplayName(displayName==null ? "" : displayName);
								// A missing map entry yields null, which clears the interface's
								// type.
								hi.setInterfaceTypeID(interfaceInterfaceTypes.get(hostInterfaceID));
								hi.validate();
								hi.save(connection);
							}
						}

						for (HostInterfaceIP hiip : hostInterfaceIPs)
						{
							Integer hostInterfaceIPID = hiip.getHostInterfaceIPID();
							
							Boolean delete = ipDelete.get(hostInterfaceIPID);
							if (delete!=null && delete)
							{
								hiip.delete(connection);
							}
						}
						
						Host host = getCurrentHost();
						// The host re-derives interface types after the edits, so its own
						// assignments see the saved display names and types.
						host.autoDefineInterfaceTypes(connection);
						// The host is flagged for update, saved and audited inside the same
						// transaction as the edits.
						host.setRequiresUpdateIfPossible(connection);
						host.save(connection);
						host.auditUpdated(connection);

						// Pokes come after commit so the alert check and host scheduler see
						// committed rows.
						context.commit(connection);
						Alerts.poke(context);
						pokeScheduler(JobScheduler.Type.HOST);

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
		TNConnection connection = null;
		try
		{
			connection = this.context.beginConnection();

			// get list of hostInterfaces
			this.hostInterfaces = HostInterfacePeer.doSelect(new Criteria().where("HostID",getHostID()),connection);
			// fetch the IPs of these interfaces
			Integer[] ids = new Integer[hostInterfaces.size()];
			int i = 0;
			for (HostInterface h : hostInterfaces)
			{
				Integer id = h.getHostInterfaceID();
				ids[i++] = id;
			}
			this.hostInterfaceIPs = HostInterfaceIPPeer.doSelect(new Criteria().where("HostInterfaceID",Where.IN,Types.INTEGER,ids),connection);

			// get list of hostBridges
			this.hostBridges = HostBridgePeer.doSelect(new Criteria().where("HostID",getHostID()),connection);

			// get list of interfaceTypes (if any defined)
			Integer hostSecurityProfileID = getSecurityProfileID();
			// Types are loaded only when the host has a security profile; otherwise interfaceTypes
			// keeps its previous list, which is empty on a new bean.
			if (hostSecurityProfileID != null)
				this.interfaceTypes = InterfaceTypePeer.doSelect(new Criteria().where("SecurityProfileID",hostSecurityProfileID),connection);

			// populate interesting fields
			HostInterfacePeer.populateSummaryFields(this.hostInterfaces,this.interfaceTypes,connection);
			HostInterfaceIPPeer.populateSummaryFields(this.hostInterfaceIPs,connection);
			HostBridgePeer.populateSummaryFields(this.hostBridges,connection);

			// The maps are rebuilt on every load, so posted values or ticks from before a save do
			// not survive the reload.
			this.bridgeDisplayName = new HashMap<Integer,String>();
			this.interfaceDisplayName = new HashMap<Integer,String>();
			this.interfaceDelete = new HashMap<Integer,Boolean>();
			this.ipDelete = new HashMap<Integer,Boolean>();
			this.interfaceInterfaceTypes = new HashMap<Integer,Integer>();
			
			// Blank display names are left out of the map, matching how a blank posted field is
			// handled.
			for (HostBridge hb : hostBridges)
			{
				if (hb.getDisplayName().length()>0)
					this.bridgeDisplayName.put(hb.getHostBridgeID(),hb.getDisplayName());
			}
			
			for (HostInterface hi : hostInterfaces)
			{
				if (hi.getDisplayName().length()>0)
					this.interfaceDisplayName.put(hi.getHostInterfaceID(),hi.getDisplayName());

				if (hi.getInterfaceTypeID()!=null)
					this.interfaceInterfaceTypes.put(hi.getHostInterfaceID(),hi.getInterfaceTypeID());
			}
		}
		catch( Exception ex ) { throw new ModelException(ex); }
		finally { this.context.close(connection); }
	}

	/**
	 * True when the host's profile defines at least one interface type, which is also when the
	 * type field is meaningful.
	 */
	public boolean hasMultipleInterfaceTypes() { return interfaceTypes.size()>0; }

    public List<HostInterface> getHostInterfaces()
    {
        return hostInterfaces;
    }

    public List<HostBridge> getHostBridges()
    {
        return hostBridges;
    }

    public List<HostInterfaceIP> getHostInterfaceIPs()
    {
        return hostInterfaceIPs;
    }

    public List<InterfaceType> getInterfaceTypes()
    {
        return interfaceTypes;
    }

    public String getBridgeDisplayName(Integer hostBridgeID)
	{
		String s = this.bridgeDisplayName.get(hostBridgeID);
		return s==null ? "" : s; 
	}

	public String getInterfaceDisplayName(Integer hostInterfaceID)
	{
		String s = this.interfaceDisplayName.get(hostInterfaceID);
		return s==null ? "" : s; 
	}

	public boolean isInterfaceDeleteChecked(Integer hostInterfaceID)
	{
		Boolean b = this.interfaceDelete.get(hostInterfaceID);
		return b==null ? false : b.booleanValue(); 
	}

	public boolean isInterfaceIPDeleteChecked(Integer hostInterfaceIPID)
	{
		Boolean b = this.ipDelete.get(hostInterfaceIPID);
		return b==null ? false : b.booleanValue(); 
	}

	/**
	 * Returns the type ID as text, or "" when the interface has no type, so the form field gets an
	 * empty value.
	 */
	public String getInterfaceInterfaceType(Integer hostInterfaceID)
	{
		Integer i = this.interfaceInterfaceTypes.get(hostInterfaceID);
		return i==null ? "" : String.valueOf(i); 
	}
}
