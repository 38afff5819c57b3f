/*
 * Builds the network part of a security profile taken from a host: it gathers the packet filters,
 * payload filters and connection types that apply to the host, keeps them in name-sorted lists,
 * and writes them as rows of the new profile. The three copy flags and the three lists are state
 * shared across calls. copyProperties fills the lists from the database, getHiddenList writes them
 * into hidden form fields, and parsePostback rebuilds the flags and lists from those fields on the
 * next request. generateSummary renders the lists as text, while save and saveSettings persist the
 * lists, the network settings and part of the host's network state for the given profile.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.BaseCommonBean;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.SecurityProfileSaveCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileSystemSetting;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.HostConnectionType;
import com.pelsavio.ds.network.db.HostConnectionTypePeer;
import com.pelsavio.ds.network.db.HostPacketFilter;
import com.pelsavio.ds.network.db.HostPacketFilterPeer;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.detectionengine.NetworkRecommendationUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides the security profile wizard plugin functionality for the network module
 */
public class NetworkSecurityProfileWizardPlugin extends SecurityProfileSaveCommand.SecurityProfileWizardPlugin
{
	/**
	 * Each flag starts true, so getCheckboxList shows every box checked before any postback.
	 * parsePostback then overwrites all three from the request. copyProperties, generateSummary
	 * and getHiddenList read the flags to decide which lists to fill or show.
	 */
	private boolean copyPacketFilters = true;
	private boolean copyAssignedIPSFilters = true;
	private boolean copyRecommendedIPSFilters = true;
	
	// For use in postback
	private List<PacketFilter> packetFilters = new ArrayList<PacketFilter>();
	/**
	 * The lists are what save, generateSummary and getHiddenList iterate. Each is refilled from
	 * its matching TreeSet, so its order is always name order.
	 */
	private List<PayloadFilter2> payloadFilters = new ArrayList<PayloadFilter2>();
	private List<ConnectionType> connectionTypes = new ArrayList<ConnectionType>();
	/**
	 * The comparator is the only equality test these sets use. Two entries with the same name but
	 * different IDs count as one, and only the first added is kept.
	 */
	private TreeSet<PacketFilter> sortPacketFilters = new TreeSet<PacketFilter>((o1, o2) -> o1.getName().compareTo(o2.getName()));
	private TreeSet<PayloadFilter2> sortPayloadFilters = new TreeSet<PayloadFilter2>((o1, o2) -> o1.getName().compareTo(o2.getName()));
	private TreeSet<ConnectionType> sortConnectionTypes = new TreeSet<ConnectionType>((o1, o2) -> o1.getName().compareTo(o2.getName()));

	public NetworkSecurityProfileWizardPlugin()
	{
	}

	public void init(boolean userChooseToHideUnlicensedModules, ILimitedContext context)
	{
	}
	
	public void parsePostback(BaseCommonBean bean)
	{
		// The parameter names match the checkbox names built in getCheckboxList, so each flag
		// follows the box as it was submitted.
		this.copyPacketFilters = bean.getParameterAsBoolean("copypacketfilters");
		this.copyRecommendedIPSFilters = bean.getParameterAsBoolean("copyrecommendedipsfilters");
		this.copyAssignedIPSFilters = bean.getParameterAsBoolean("copyassignedipsfilters");

		// Create the temporary packet and ips filters from the hidden fields
		String[] packetfilterids = bean.getParameterValues("packetfilterids");
		// getParameterValues returns every value of the repeated packetfilterids field that
		// getHiddenList emitted, one per filter. It is null when none were sent, and then this
		// list is left as it was.
		if(packetfilterids != null)
		{
			for(int x = 0; x < packetfilterids.length; x++)
			{
				PacketFilter packetFilter = new PacketFilter();
				// IDs are parsed with new Integer, so a non-numeric value throws
				// NumberFormatException. The name is read under a key built from the same ID, so
				// ID 7 reads packetfiltername_7. Only the ID and name are set, which is all that
				// save and generateSummary use.
				packetFilter.setPacketFilterID(new Integer(packetfilterids[x]));
				packetFilter.setName(bean.getParameterAsString("packetfiltername_" + packetfilterids[x]));
				sortPacketFilters.add(packetFilter);
			}
			// Adding from the sorted set puts the list in name order.
			packetFilters.addAll(sortPacketFilters);
		}
		String[] payloadfilterids = bean.getParameterValues("payloadfilterids");
		if(payloadfilterids != null)
		{
			for(int x = 0; x < payloadfilterids.length; x++)
			{
				PayloadFilter2 payloadFilter = new PayloadFilter2();
				// Same ID and name round trip as for packet filters, using the payloadfiltername_
				// prefix.
				payloadFilter.setPayloadFilter2ID(new Integer(payloadfilterids[x]));
				payloadFilter.setName(bean.getParameterAsString("payloadfiltername_" + payloadfilterids[x]));
				sortPayloadFilters.add(payloadFilter);
			}
			payloadFilters.addAll(sortPayloadFilters);
		}
		String[] connectiontypeids = bean.getParameterValues("connectiontypeids");
		if(connectiontypeids != null)
		{
			for(int x = 0; x < connectiontypeids.length; x++)
			{
				ConnectionType connectionType = new ConnectionType();
				// Same round trip again, using the connectiontypename_ prefix.
				connectionType.setConnectionTypeID(new Integer(connectiontypeids[x]));
				connectionType.setName(bean.getParameterAsString("connectiontypename_" + connectiontypeids[x]));
				sortConnectionTypes.add(connectionType);
			}
			connectionTypes.addAll(sortConnectionTypes);
		}
	}

	public void copyProperties(Integer hostID, TNSession session) throws SQLException 
	{
		// One Criteria serves every query below. Each later query first calls clear, so the
		// conditions and join of the previous query don't leak into it.
		Criteria crit = new Criteria();
		// All five maps are keyed by ID, so an item reached both directly from the host and
		// through its current profile is kept once. The later put replaces the earlier object.
		HashMap<Integer, PacketFilter> packetFiltersMap = new HashMap<Integer, PacketFilter>(); 
		HashMap<Integer, PayloadFilter2> assignedPayloadFiltersMap = new HashMap<Integer, PayloadFilter2>(); 
		HashMap<Integer, PayloadFilter2> recommendedPayloadFiltersMap = new HashMap<Integer, PayloadFilter2>(); 
		HashMap<Integer, ConnectionType> assignedConnectionTypeMap = new HashMap<Integer, ConnectionType>(); 
		HashMap<Integer, ConnectionType> recommendedConnectionTypeMap = new HashMap<Integer, ConnectionType>(); 
		
		if(copyPacketFilters)
		{
			// Packet Filters
			crit.where("hostpacketfilters", "HostID", Where.Operator.EQUAL, Types.INTEGER, hostID);
			// The join loads the matching PacketFilter with each link row. It is exposed in
			// getProperties under "packetfilters", which the loop below casts back.
			crit.join(PacketFilter.class);
			List<HostPacketFilter> hostPacketFilters = HostPacketFilterPeer.doSelect(crit, session);
			for(HostPacketFilter hostPacketFilter : hostPacketFilters)
			{
				PacketFilter packetFilter = (PacketFilter)hostPacketFilter.getProperties().get("packetfilters");
				packetFiltersMap.put(packetFilter.getPacketFilterID(), packetFilter);
			}
			// Security Profile Packet Filters
			Host host = HostPeer.retrieveByPK(hostID, session);
			if(host.getSecurityProfileID() != null)
			{
				// clear is required here because crit still holds the hostpacketfilters condition
				// and join from the query above.
				crit.clear();
				crit.where("securityprofilepacketfilters", "SecurityProfileID", Where.EQUAL, Types.INTEGER, host.getSecurityProfileID());
				crit.join(PacketFilter.class);
				List<SecurityProfilePacketFilter> securityProfilePacketFilters = SecurityProfilePacketFilterPeer.doSelect(crit, session);
				for(SecurityProfilePacketFilter securityProfilePacketFilter : securityProfilePacketFilters)
				{
					PacketFilter packetFilter = (PacketFilter)securityProfilePacketFilter.getProperties().get("packetfilters");
					// The key is the link row's packet filter ID, which names the same filter as
					// the joined object's ID, so matching entries from the host query are
					// overwritten, not duplicated.
					packetFiltersMap.put(securityProfilePacketFilter.getPacketFilterID(), packetFilter);
				}
			}
		}

		// Assigned payload filters and connection types are gathered the same way: first those
		// linked to the host, then those linked to its current profile.
		if(copyAssignedIPSFilters)
		{
			// Payload Filters
			crit.clear();
			crit.where("hostpayloadfilter2s", "HostID", Where.Operator.EQUAL, Types.INTEGER, hostID);
			crit.join(PayloadFilter2.class);
			List<HostPayloadFilter2> hostPayloadFilters = HostPayloadFilter2Peer.doSelect(crit, session);
			for(HostPayloadFilter2 hostPayloadFilter : hostPayloadFilters)
			{
				PayloadFilter2 payloadFilter = (PayloadFilter2)hostPayloadFilter.getProperties().get("payloadfilter2s");
				assignedPayloadFiltersMap.put(payloadFilter.getPayloadFilter2ID(), payloadFilter);
			}
			crit.clear();
			// Connection Types
			crit.where("hostconnectiontypes", "HostID", Where.Operator.EQUAL, Types.INTEGER, hostID);
			crit.join(ConnectionType.class);
			List<HostConnectionType> hostConnectionTypes = HostConnectionTypePeer.doSelect(crit, session);
			for(HostConnectionType hostConnectionType : hostConnectionTypes)
			{
				ConnectionType connectionType = (ConnectionType)hostConnectionType.getProperties().get("connectiontypes");
				assignedConnectionTypeMap.put(connectionType.getConnectionTypeID(), connectionType);
			}
			
			// Security Profile 
			Host host = HostPeer.retrieveByPK(hostID, session);
			if(host.getSecurityProfileID() != null)
			{
				// Payload Filters
				crit.clear();
				crit.where("securityprofilepayloadfilter2s", "SecurityProfileID", Where.EQUAL, Types.INTEGER, host.getSecurityProfileID());
				crit.join(PayloadFilter2.class);
				List<SecurityProfilePayloadFilter2> securityProfilePayloadFilters = SecurityProfilePayloadFilter2Peer.doSelect(crit, session);
				for(SecurityProfilePayloadFilter2 securityProfilePayloadFilter : securityProfilePayloadFilters)
				{
					PayloadFilter2 payloadFilter = (PayloadFilter2)securityProfilePayloadFilter.getProperties().get("payloadfilter2s");
					assignedPayloadFiltersMap.put(securityProfilePayloadFilter.getPayloadFilter2ID(), payloadFilter);
				}
				crit.clear();
				// Connection Types
				crit.where("securityprofileconnectiontypes", "SecurityProfileID", Where.EQUAL, Types.INTEGER, host.getSecurityProfileID());
				crit.join(ConnectionType.class);
				List<SecurityProfileConnectionType> securityProfileConnectionTypes = SecurityProfileConnectionTypePeer.doSelect(crit, session);
				for(SecurityProfileConnectionType securityProfileConnectionType : securityProfileConnectionTypes)
				{
					ConnectionType connectionType = (ConnectionType)securityProfileConnectionType.getProperties().get("connectiontypes");
					assignedConnectionTypeMap.put(securityProfileConnectionType.getConnectionTypeID(), connectionType);
				}
			}
		} 

		if(copyRecommendedIPSFilters)
		{
			// Get all recommendations that apply to this computer
			Set<SecurityConfigurationElementAssignmentAction.ElementType> ets = new HashSet<SecurityConfigurationElementAssignmentAction.ElementType>();
			ets.add(NetworkPluginConstants.APPLICATIONTYPE);
			ets.add(NetworkPluginConstants.PAYLOADFILTER);
			Set<Integer> hostIDs = new HashSet<Integer>();
			hostIDs.add(hostID);
			Collection<HostRecoMemQuery.RecommendationSummary> hostRecommendations = HostRecoMemQuery.getRecommendationSummarysForDirectAssignedSet(hostIDs, ets, session);

			crit.clear();
			// crit was just cleared, so both selects return every connection type and payload
			// filter. The two maps built from them give lookup by ID for the recommendations.
			List<ConnectionType> allConnectionTypes = ConnectionTypePeer.doSelect(crit, session);
			List<PayloadFilter2> allPayloadFilters = PayloadFilter2Peer.doSelect(crit, session);
			HashMap<Integer, ConnectionType> connectionTypeMap = new HashMap<Integer, ConnectionType>();
			HashMap<Integer, PayloadFilter2> payloadFiltersMap = new HashMap<Integer, PayloadFilter2>();
			for(ConnectionType connectionType : allConnectionTypes)
				connectionTypeMap.put(connectionType.getConnectionTypeID(), connectionType);
			for(PayloadFilter2 payloadFilter : allPayloadFilters)
				payloadFiltersMap.put(payloadFilter.getPayloadFilter2ID(), payloadFilter);

			// Create the recommended connection type map
			for(HostRecoMemQuery.RecommendationSummary hostRecommendation : hostRecommendations)
			{
				// Only application-type recommendations become connection types. Their assign
				// object ID is resolved through connectionTypeMap.
				if(hostRecommendation.getElementType().equals(NetworkPluginConstants.APPLICATIONTYPE))
				{
					ConnectionType connectionType = connectionTypeMap.get(hostRecommendation.getAssignObjectID());
					recommendedConnectionTypeMap.put(connectionType.getConnectionTypeID(), connectionType);
				}
			}
			
			// Recommended IPS Filters
			Set<Integer> filterids = NetworkRecommendationUtilities.getEffectiveIPSFilterIDsRecommendedForAssignment((Collection)hostRecommendations, allConnectionTypes, allPayloadFilters);
			// The utility turns the recommendations and the full lists into the set of payload
			// filter IDs to assign. Each ID is then resolved through payloadFiltersMap.
			Iterator<Integer> i = filterids.iterator();
			while(i.hasNext())
			{
				PayloadFilter2 payloadFilter = payloadFiltersMap.get(i.next());
				recommendedPayloadFiltersMap.put(payloadFilter.getPayloadFilter2ID(), payloadFilter);
			}
		}
		
		// Populate the internal arrays
		if(copyPacketFilters)
		{
			// The packet filter list is replaced only when its flag is set. Otherwise it keeps
			// whatever parsePostback built.
			sortPacketFilters.clear();
			sortPacketFilters.addAll(packetFiltersMap.values());
			packetFilters.clear();
			packetFilters.addAll(sortPacketFilters);
		}

		// Payload filters and connection types are always cleared, then refilled with the union of
		// the enabled sources, so both lists end empty when both IPS flags are false. With
		// assigned A and B and recommended B and C, the sorted set ends as A, B, C, with B once.
		sortPayloadFilters.clear();
		sortConnectionTypes.clear();
		if(copyAssignedIPSFilters)
		{
			sortPayloadFilters.addAll(assignedPayloadFiltersMap.values());
			sortConnectionTypes.addAll(assignedConnectionTypeMap.values());
		}
		if(copyRecommendedIPSFilters)
		{
			sortPayloadFilters.addAll(recommendedPayloadFiltersMap.values());
			sortConnectionTypes.addAll(recommendedConnectionTypeMap.values());
		}
		payloadFilters.clear();
		payloadFilters.addAll(sortPayloadFilters);
		connectionTypes.clear();
		connectionTypes.addAll(sortConnectionTypes);
	}

	public void save(SecurityProfile profile, Integer hostID, TNSession session) throws SQLException
	{
		// save writes one link row per list entry without checking the flags, which were applied
		// when the lists were filled. Each row is marked for all interface types, and every row
		// takes the profile's current ID.
		for(PacketFilter packetFilter : packetFilters)
		{
			SecurityProfilePacketFilter securityProfilePacketFilter = new SecurityProfilePacketFilter();
			securityProfilePacketFilter.setSecurityProfileID(profile.getSecurityProfileID());
			securityProfilePacketFilter.setPacketFilterID(packetFilter.getPacketFilterID());
			securityProfilePacketFilter.setAllInterfaceTypes(true);
			securityProfilePacketFilter.save(session);
		}
		for(PayloadFilter2 payloadFilter : payloadFilters)
		{
			SecurityProfilePayloadFilter2 securityProfilePayloadFilter = new SecurityProfilePayloadFilter2();
			securityProfilePayloadFilter.setSecurityProfileID(profile.getSecurityProfileID());
			securityProfilePayloadFilter.setPayloadFilter2ID(payloadFilter.getPayloadFilter2ID());
			securityProfilePayloadFilter.setAllInterfaceTypes(true);
			securityProfilePayloadFilter.save(session);
		}
		for(ConnectionType connectionType : connectionTypes)
		{
			SecurityProfileConnectionType securityProfileConnectionType = new SecurityProfileConnectionType();
			securityProfileConnectionType.setSecurityProfileID(profile.getSecurityProfileID());
			securityProfileConnectionType.setConnectionTypeID(connectionType.getConnectionTypeID());
			securityProfileConnectionType.setAllInterfaceTypes(true);
			securityProfileConnectionType.save(session);
		}
	}
	
	public void saveSettings(SecurityProfile profile, Integer hostID, Map<SystemSetting,String> settingValueMap, TNSession session) throws SQLException
	{
		// Only settings whose unique key begins with the network namespace string are stored on
		// the profile. All other keys in the map are skipped.
		for(SystemSetting setting : settingValueMap.keySet())
		{
			if(setting.getUniqueKey().startsWith(NetworkPluginConstants.NAMESPACE.getNamespace()))
			{
				SecurityProfileSystemSetting policyBridge = new SecurityProfileSystemSetting();
				policyBridge.setSecurityProfileID(profile.getSecurityProfileID());
				policyBridge.setSystemSettingID(setting.getSystemSettingID());
				policyBridge.setValue(settingValueMap.get(setting));
				policyBridge.save(session);
			}
		}

		// Check the current status of the IDS filter
		NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile)profile.getExtension(NetworkPluginConstants.NAMESPACE);
		NetworkHost networkHost = NetworkHostPeer.retrieveByHostID(hostID, session);
		// A host with no network record leaves the extension untouched.
		if(networkHost != null)
		{
			// Copy over the IDS filter state from the host
			if(networkSecurityProfile.getVulnerabilityShieldState() == 0 && 
				networkHost.getVulnerabilityShieldState() == 1)
			{
				// This step can only raise the state from 0 to 1. A profile already set to another
				// value, or a host whose value isn't 1, leaves the profile as it is.
				networkSecurityProfile.setVulnerabilityShieldState(1);
				networkSecurityProfile.save(session);
			}
			// Will use the stateful firewall ID
			if(networkHost.getStatefulFilterID() != null)
			{
				// Whenever the host has a stateful filter ID, it replaces the profile's value,
				// whatever the shield-state step did.
				networkSecurityProfile.setStatefulFilterID(networkHost.getStatefulFilterID());
				networkSecurityProfile.save(session);
			}
		}
	}

	public void generateSummary(StringBuilder summary, Locale locale)
	{
		// The section headings come from the network namespace resources for the requested locale.
		ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);
		
		if(copyPacketFilters)
		{
			// Each section is a heading line, then one line per name indented with three
			// non-breaking spaces (or the localized "none" when the list is empty), then two blank
			// lines. All lines end in CRLF.
			summary.append(rm.getString("securityProfileWizard.packetFilters") + "\r\n");
			if(packetFilters.size() > 0)
			{
				for(PacketFilter packetFilter : packetFilters)
					summary.append("\u00a0\u00a0\u00a0" + packetFilter.getName() + "\r\n");
			}
			else
				summary.append("\u00a0\u00a0\u00a0" + PlatformResources.NONE.getString(locale) + "\r\n");
			summary.append("\r\n\r\n");
		}

		// Connection types and payload filters appear under either IPS flag, matching how
		// copyProperties fills those two lists from both sources.
		if(copyAssignedIPSFilters || copyRecommendedIPSFilters)
		{
			summary.append(rm.getString("securityProfileWizard.connectionTypes") + "\r\n");
			if(connectionTypes.size() > 0)
			{
				for(ConnectionType connectionType : connectionTypes)
					summary.append("\u00a0\u00a0\u00a0" + connectionType.getName() + "\r\n");
			}
			else
				summary.append("\u00a0\u00a0\u00a0" + PlatformResources.NONE.getString(locale) + "\r\n");
			summary.append("\r\n\r\n");
			summary.append(rm.getString("securityProfileWizard.ipsFilters") + "\r\n");
			if(payloadFilters.size() > 0)
			{
				for(PayloadFilter2 payloadFilter : payloadFilters)
					summary.append("\u00a0\u00a0\u00a0" + payloadFilter.getName() + "\r\n");
			}
			else
				summary.append("\u00a0\u00a0\u00a0" + PlatformResources.NONE.getString(locale) + "\r\n");
			summary.append("\r\n\r\n");
		}
	}
	
	/**
	 * Used by the security profile wizard
	 * @param userChooseToHideUnlicensedModules
	 * @param context
	 * @return list containing the options shown in the wizard options
	 */	
	public List<SecurityProfileSaveCommand.SecurityProfileCheckbox> getCheckboxList(boolean userChooseToHideUnlicensedModules, ILimitedContext context)
	{
		List<SecurityProfileSaveCommand.SecurityProfileCheckbox> list = new ArrayList<SecurityProfileSaveCommand.SecurityProfileCheckbox>();
		// Each checkbox name is a parameter that parsePostback reads back. The packet filter box's
		// visibility depends on the FW constant and the two IPS boxes on DPI. Each box's checked
		// state is the current flag.
		list.add(new SecurityProfileSaveCommand.SecurityProfileCheckbox("copypacketfilters", new Resource(NetworkPluginConstants.NAMESPACE, "securityProfileWizard.copyAssignedPacketFilters"), ManagerGlobals.isVisible(NetworkPluginConstants.FW, userChooseToHideUnlicensedModules, context), copyPacketFilters, false));
		list.add(new SecurityProfileSaveCommand.SecurityProfileCheckbox("copyassignedipsfilters", new Resource(NetworkPluginConstants.NAMESPACE, "securityProfileWizard.copyAssignedIPSFilters"), ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, context), copyAssignedIPSFilters, false));
		list.add(new SecurityProfileSaveCommand.SecurityProfileCheckbox("copyrecommendedipsfilters", new Resource(NetworkPluginConstants.NAMESPACE, "securityProfileWizard.copyRecommendedIPSFilters"), ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, context), copyRecommendedIPSFilters, false));
		return list;
	}
	
	/**
	 * Used by the security profile wizard
	 * @param userChooseToHideUnlicensedModules
	 * @param context
	 * @return list containing the hidden fields set for each type of object being managed
	 */
	public List<SecurityProfileSaveCommand.SecurityProfileHidden> getHiddenList(boolean userChooseToHideUnlicensedModules, ILimitedContext context)
	{
		// Every entry yields two hidden fields: its ID under a repeated shared name, and its name
		// under a key suffixed with that ID. Packet filter 7 named Web gives packetfilterids=7 and
		// packetfiltername_7=Web, the pair parsePostback parses.
		List<SecurityProfileSaveCommand.SecurityProfileHidden> list = new ArrayList<SecurityProfileSaveCommand.SecurityProfileHidden>();
		if(copyPacketFilters)
		{
			for(PacketFilter packetFilter : packetFilters)
			{
				list.add(new SecurityProfileSaveCommand.SecurityProfileHidden("packetfilterids", packetFilter.getPacketFilterID().toString()));
				list.add(new SecurityProfileSaveCommand.SecurityProfileHidden("packetfiltername_" + packetFilter.getPacketFilterID(), packetFilter.getName()));
			}
		}
		// Connection types and payload filters are emitted under the same either-flag condition
		// that generateSummary uses.
		if(copyRecommendedIPSFilters || copyAssignedIPSFilters)
		{
			for(ConnectionType connectionType : connectionTypes)
			{
				list.add(new SecurityProfileSaveCommand.SecurityProfileHidden("connectiontypeids", connectionType.getConnectionTypeID().toString()));
				list.add(new SecurityProfileSaveCommand.SecurityProfileHidden("connectiontypename_" + connectionType.getConnectionTypeID(), connectionType.getName()));
			}
			for(PayloadFilter2 payloadFilter : payloadFilters)
			{
				list.add(new SecurityProfileSaveCommand.SecurityProfileHidden("payloadfilterids", payloadFilter.getPayloadFilter2ID().toString()));
				list.add(new SecurityProfileSaveCommand.SecurityProfileHidden("payloadfiltername_" + payloadFilter.getPayloadFilter2ID(), payloadFilter.getName()));
			}
		}
		return list;
	}
	
}
