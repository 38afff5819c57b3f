/*
 * Stores one row of network settings per security profile: an optional stateful filter reference
 * and two integer states where -1 means not set on this profile. A static schema table describes
 * the row, and the getters and setters read and write named properties against it. The audit
 * methods read assignment rows from an XML snapshot and keep those bound to one interface type, or
 * the profile-wide ones when no type is given. Each kept row is resolved to its filter or
 * connection type as of the audit date, then written as indented text. Static helpers walk a
 * profile chain to find the effective states, falling back to global settings.
 */
package com.pelsavio.ds.network;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Extension used to attach Network Security policy settings to a SecurityProfile
 */
public class NetworkSecurityProfile extends SecurityProfileExtension {

    /** table name */
    public static final String TABLE_NAME = "networksecurityprofiles";

    /**
     * Primary key column of the table.
     */
    public static final String NETWORKSECURITYPROFILEID = "NetworkSecurityProfileID";
    
    /**
     * Nullable; a null value is reported in the audit as no stateful inspection.
     */
    public static final String STATEFULFILTERID = "StatefulFilterID";
    /**
     * This column and the next default to -1, which the effective-state methods treat as not
     * overridden on this profile.
     */
    public static final String NETWORKCONTROLSTATE = "NetworkControlState";
    public static final String VULNERABILITYSHIELDSTATE = "VulnerabilityShieldState";

    /**
     * Shared by every instance and replaced as a whole each time initSchemaTable runs.
     */
    private static SchemaTable schemaTable;
    
    static {
        // Builds the table when the class loads, so getSchemaTable normally returns it without
        // rebuilding.
        initSchemaTable();
    }
    
    /**
     * default constructor
     */
    public NetworkSecurityProfile() {
        super();
        this.friendlyNameResourceKey = "all.databaseObjectNames.networkSecurityProfile";
    }

    /**
     * 
     * @return a schema representation of this table to enable automatic database manipulation facilities.
     */
    public SchemaTable getSchemaTable() {
        // Rebuilds lazily only if the static field has been cleared.
        if (schemaTable == null) {
            initSchemaTable();
        }
        
        return schemaTable;
    }
    
    @Override
    public void reinitialize() {
    	// Rebuilds the shared static table, so the change applies to all instances and not just
    	// this one.
    	initSchemaTable();
    }

    private static void initSchemaTable() {
        // The security-profile foreign key is marked unique, which allows at most one row per
        // profile. The stateful filter reference may be null and uses NO_ACTION, and both state
        // columns are non-null with a default of -1.
        schemaTable = new SchemaTable (
                TABLE_NAME,
                new SchemaColumn[] {
                        new SchemaColumn(NETWORKSECURITYPROFILEID),
                        DatabaseManager.getSecurityProfileForeignKeyColumn().uniqueKey(),
                        new SchemaColumn(STATEFULFILTERID, Types.INTEGER, null, true)
                        	.foreignKey("statefulfilters", "StatefulFilterID", SchemaColumn.NO_ACTION),
                        new SchemaColumn(NETWORKCONTROLSTATE, Types.INTEGER, Integer.valueOf(-1), false),
                        new SchemaColumn(VULNERABILITYSHIELDSTATE, Types.INTEGER, Integer.valueOf(-1), false)
                }
        );
    }

    public Integer getNetworkSecurityProfileID() {
        return getPropertyAsInteger(NETWORKSECURITYPROFILEID);
    }

    public void setNetworkSecurityProfileID(Integer value) {
        setProperty(NETWORKSECURITYPROFILEID, value);
    }

    public Integer getSecurityProfileID() {
        return getPropertyAsInteger("SecurityProfileID");
    }

    public void setSecurityProfileID(Integer value) {
        setProperty("SecurityProfileID", value);
    }

    public Integer getStatefulFilterID() {
        return getPropertyAsInteger(STATEFULFILTERID);
    }

    public void setStatefulFilterID(Integer value) {
        setProperty(STATEFULFILTERID, value);
    }

    public int getNetworkControlState() {
        // Unboxes the stored Integer, so a null property would throw a NullPointerException; the
        // non-null column with its -1 default normally prevents that.
        return (int) getPropertyAsInteger(NETWORKCONTROLSTATE);
    }

    public void setNetworkControlState(int value) {
        setProperty(NETWORKCONTROLSTATE, value);
    }

    public int getVulnerabilityShieldState() {
        return (int) getPropertyAsInteger(VULNERABILITYSHIELDSTATE);
    }

    public void setVulnerabilityShieldState(int value) {
        setProperty(VULNERABILITYSHIELDSTATE, value);
    }

    /**
     * Writes three audit sections, for packet filters, the stateful filter and payload filters,
     * for one interface type, or for the profile-wide assignments when interfaceType is null.
     * Section headings go at depth 1, entries at depth 2 and payload filters nested under their
     * connection type at depth 3. Depth is set back to 0 at the end.
     */
    public void auditInterfaceType(AuditBuilder audit, ResourceManager rm, Document snapshot, Date date, InterfaceType interfaceType, TNSession session) throws Exception {
        Locale locale = rm.getLocale();
        
        // Null selects the profile-wide assignments in every lookup below.
        Integer interfaceTypeID = null;
        if (interfaceType != null)
        	interfaceTypeID = interfaceType.getInterfaceTypeID();
        
        audit.setDepth(0);
        if (interfaceType != null){
        	// A heading line is written only for a specific interface type; the blank line after
        	// it is written in both cases.
        	audit.append(rm.getString("all.audit.securityProfile.interfaceType") + " " + interfaceType.getName());
        }
        audit.append("");        
        audit.setDepth(1);
        audit.append(rm.getString("all.audit.securityProfile.packetFilters"));
        
        audit.setDepth(2);
        List<PacketFilter> packetFilters = getPacketFiltersFromAudit(snapshot, date, interfaceTypeID, session);
        
        for (PacketFilter p : packetFilters) {
            audit.append(p.getName());
        }
        
    	// Shows a placeholder so that the section is never empty.
    	if (packetFilters.isEmpty()) {
    		audit.append(PlatformResources.NONE.getString(locale));
    	}
        audit.append("");
        
        audit.setDepth(1);
        audit.append(rm.getString("all.audit.securityProfile.statefulFilter"));
        audit.setDepth(2);
    	// Per-interface stateful filters come from snapshot rows, while the profile-wide one is
    	// read from this object's own StatefulFilterID.
    	if (interfaceTypeID != null) {
    	    boolean found = false;
    	    List<SecurityProfileStatefulFilter> securityProfileStatefulFilters =
    	        SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileStatefulFilter.class, snapshot);
    	    
    	    for (SecurityProfileStatefulFilter spsf : securityProfileStatefulFilters) {
    	        // Only the first row matching the interface type is reported, because of the break
    	        // at the end of this loop body.
    	        if (!spsf.getInterfaceTypeID().equals(interfaceTypeID)) continue;
    	        
    	        found = true;

                StatefulFilter sf =
                    SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, spsf.getStatefulFilterID(), date, session);
                
                // The filter may have no history entry at the audit date, in which case UNKNOWN is
                // written.
                if (sf != null) {
                    audit.append(sf.getName());
                } else {
                    audit.append(PlatformResources.UNKNOWN.getString(locale));
                }
        
        		break;
    	    }
            
            // With no row for this interface type, a root profile (no parent) reports DEFAULT and
            // a child profile reports INHERITED.
            if (!found){
            	if (this.securityProfile.getParentSecurityProfileID() == null)
            		audit.append(PlatformResources.DEFAULT.getString(locale));
            	else 
            		audit.append(PlatformResources.INHERITED.getString(locale));
            }
    	} else {
    	     // A null ID is shown as no stateful inspection rather than as DEFAULT or INHERITED.
    	     if (getStatefulFilterID() == null) {
              	audit.append(rm.getString("all.noStatefulInspection"));
              } else {
                  StatefulFilter sf =
                      SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, getStatefulFilterID(), date, session);
                  
                  if (sf != null) {
                      audit.append(sf.getName());
                  } else {
                      audit.append(PlatformResources.UNKNOWN.getString(locale));
                  }
              }
    	}
        
        audit.append("");
        audit.setDepth(1);
        audit.append(rm.getString("all.audit.securityProfile.payloadFilters"));
        
        audit.setDepth(2);
        List<ConnectionType> connectionTypes = getConnectionTypesFromAudit(snapshot, date, interfaceTypeID, session);
        // Both lists come back sorted, so the nested output is alphabetical.
        List<PayloadFilter2> payloadFilter2s = getPayloadFilter2sFromAudit(snapshot, date, interfaceTypeID, session);
        
        for (ConnectionType c : connectionTypes) {
            Integer connectionTypeID = c.getConnectionTypeID();

            audit.setDepth(2);
            audit.append(c.getName());
            
            // Matches are collected here and removed after the inner loop, because removing from
            // the list while iterating over it would throw ConcurrentModificationException.
            List<PayloadFilter2> payloadFilter2sToRemove = new ArrayList<PayloadFilter2>();
            
            for (PayloadFilter2 p : payloadFilter2s) {
                if (p.getConnectionTypeID().equals(connectionTypeID)) {
                    audit.setDepth(3);
                    audit.append(p.getFullName());
                    
                    payloadFilter2sToRemove.add(p);
                }
            }
            
            // After all connection types are processed, only payload filters whose connection type
            // was not listed remain. For example, with connection type A and filters p1(A) and
            // p2(B), p1 is printed under A and p2 is left for the block below.
            payloadFilter2s.removeAll(payloadFilter2sToRemove);
        }
        
        // Leftover filters are printed under a separate heading, so that every resolved payload
        // filter appears once.
        if (payloadFilter2s.size() > 0) {
            audit.setDepth(2);
            audit.append(rm.getString("all.audit.securityProfile.assignedPayloadFiltersWithoutAssignedConnectionType"));
            
            for (PayloadFilter2 p : payloadFilter2s) {
                audit.setDepth(3);
                audit.append(p.getFullName());
            }
        }
        
        // NONE is written only when there are neither connection types nor payload filters.
        if (connectionTypes.isEmpty() && payloadFilter2s.isEmpty()) {
            audit.setDepth(2);
            audit.append(PlatformResources.NONE.getString(locale));
        }
        audit.append("");
        audit.setDepth(0);
	}
	
	/**
	 * Returns the packet filters assigned for the interface type, or the profile-wide ones for a
	 * null type, resolved as of the given date and sorted by name.
	 */
	public List<PacketFilter> getPacketFiltersFromAudit(Document snapshot, Date date, Integer interfaceTypeID, TNSession session) throws Exception {
	    List<SecurityProfilePacketFilter> securityProfilePacketFilters =
	        SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePacketFilter.class, snapshot);
	    
	    List<SecurityProfilePacketFilterInterfaceType> securityProfilePacketFilterInterfaceTypes =
	        SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePacketFilterInterfaceType.class, snapshot);
	    
	    List<PacketFilter> packetFilters = new ArrayList<PacketFilter>();
	        	    
	    for (SecurityProfilePacketFilter sppf : securityProfilePacketFilters) {
	        Integer securityProfilePacketFilterID = sppf.getSecurityProfilePacketFilterID();
	        
            boolean included = false;
            
            // The two cases do not overlap. With a null type, only rows flagged for all interface
            // types are kept. With type 5, only rows not flagged for all types and linked to type
            // 5 are kept. A row flagged for all types is therefore never listed under a specific
            // interface type.
            if (sppf.getAllInterfaceTypes() && interfaceTypeID == null) {
                included = true;
            } else if (!sppf.getAllInterfaceTypes() && interfaceTypeID != null) {
                for (SecurityProfilePacketFilterInterfaceType sppfit : securityProfilePacketFilterInterfaceTypes) {
                    if (sppfit.getSecurityProfilePacketFilterID().equals(securityProfilePacketFilterID) &&
                        sppfit.getInterfaceTypeID().equals(interfaceTypeID)) {
                        
                        included = true;
                        break;
                    }
                }
            }
	        
	        if (included) {
                PacketFilter p =
                    SystemEventPeer.getPersistentObjectFromHistory(PacketFilter.class, sppf.getPacketFilterID(), date, session);
                
                // Filters with no history entry at the date are dropped silently.
                if (p != null) packetFilters.add(p);
	        }
	    }
	    
	    // Sorting ignores case, so names such as "abc" and "ABD" sort together.
	    Collections.sort(packetFilters, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
	    
	    return packetFilters;
    }

    /**
     * Follows the same selection rule as getPacketFiltersFromAudit, applied to payload filter
     * assignments.
     */
    public List<PayloadFilter2> getPayloadFilter2sFromAudit(Document snapshot, Date date, Integer interfaceTypeID, TNSession session) throws Exception {
        List<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s =
            SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePayloadFilter2.class, snapshot);
        
        List<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypes =
            SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePayloadFilter2InterfaceType.class, snapshot);
                
        List<PayloadFilter2> payloadFilter2s = new ArrayList<PayloadFilter2>();
                
        for (SecurityProfilePayloadFilter2 sppf : securityProfilePayloadFilter2s) {
            Integer securityProfilePayloadFilter2ID = sppf.getSecurityProfilePayloadFilter2ID();
            
            boolean included = false;
            
            if (sppf.getAllInterfaceTypes() && interfaceTypeID == null) {
                included = true;
            } else if (!sppf.getAllInterfaceTypes() && interfaceTypeID != null) {
                for (SecurityProfilePayloadFilter2InterfaceType sppfit : securityProfilePayloadFilter2InterfaceTypes) {
                    if (sppfit.getSecurityProfilePayloadFilter2ID().equals(securityProfilePayloadFilter2ID) &&
                        sppfit.getInterfaceTypeID().equals(interfaceTypeID)) {
                        
                        included = true;
                        break;
                    }
                }
            }
            
            if (included) {
                PayloadFilter2 p =
                    SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, sppf.getPayloadFilter2ID(), date, session);
                
                if (p != null) payloadFilter2s.add(p);
            }
        }
        
        // Sorts by full name, which is the text the audit prints for each payload filter.
        Collections.sort(payloadFilter2s, (o1, o2) -> o1.getFullName().compareToIgnoreCase(o2.getFullName()));
        
        return payloadFilter2s;
    }

    /**
     * Follows the same selection rule as getPacketFiltersFromAudit, applied to connection type
     * assignments.
     */
    public List<ConnectionType> getConnectionTypesFromAudit(Document snapshot, Date date, Integer interfaceTypeID, TNSession session) throws Exception {
        List<SecurityProfileConnectionType> securityProfileConnectionTypes =
            SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileConnectionType.class, snapshot);
        
        List<SecurityProfileConnectionTypeInterfaceType> securityProfileConnectionTypeInterfaceTypes =
            SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileConnectionTypeInterfaceType.class, snapshot);
                
        List<ConnectionType> connectionTypes = new ArrayList<ConnectionType>();
                
        for (SecurityProfileConnectionType sppf : securityProfileConnectionTypes) {
            Integer securityProfileConnectionTypeID = sppf.getSecurityProfileConnectionTypeID();
            
            boolean included = false;
            
            if (sppf.getAllInterfaceTypes() && interfaceTypeID == null) {
                included = true;
            } else if (!sppf.getAllInterfaceTypes() && interfaceTypeID != null) {
                for (SecurityProfileConnectionTypeInterfaceType sppfit : securityProfileConnectionTypeInterfaceTypes) {
                    if (sppfit.getSecurityProfileConnectionTypeID().equals(securityProfileConnectionTypeID) &&
                        sppfit.getInterfaceTypeID().equals(interfaceTypeID)) {
                        
                        included = true;
                        break;
                    }
                }
            }
            
            if (included) {
                ConnectionType p =
                    SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, sppf.getConnectionTypeID(), date, session);
                
                // Connection types missing at the date are dropped, and any payload filters under
                // them then appear among the leftovers in auditInterfaceType.
                if (p != null) connectionTypes.add(p);
            }
        }
        
        Collections.sort(connectionTypes, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        
        return connectionTypes;
    }

    /**
     * Returns the localized global label for an assignment that applies to all interface types.
     * Otherwise it returns the names of the linked interface types in the order of the link list,
     * joined by commas. Links whose type is not in interfaceTypes are skipped, and the result is
     * empty if nothing matches. For example, links to types 2 and 7 named LAN and WAN give "LAN,
     * WAN".
     */
    public String getOnForPacketFilter(ResourceManager rm, List<InterfaceType> interfaceTypes, SecurityProfilePacketFilter item, List<SecurityProfilePacketFilterInterfaceType> list) {
        if (item.getAllInterfaceTypes()) return rm.getString("all.audit.securityProfile.global");
        
        String s = "";
        Integer securityProfilePacketFilterID = item.getSecurityProfilePacketFilterID();
        
        for (SecurityProfilePacketFilterInterfaceType itItem : list) {
            if (securityProfilePacketFilterID.equals(itItem.getSecurityProfilePacketFilterID())) {
                Integer interfaceTypeID = itItem.getInterfaceTypeID();
                
                for (InterfaceType it : interfaceTypes) {
                    if (interfaceTypeID.equals(it.getInterfaceTypeID())) {
                        // Adds the separator only before the second and later names, so there is
                        // no leading or trailing comma.
                        if (s.length() > 0) s += ", ";
                        s += it.getName();
                        break;
                    }
                }
            }
        }
        
        return s;
    }

    /**
     * Same as getOnForPacketFilter, for connection type assignments.
     */
    public String getOnForConnectionType(ResourceManager rm, List<InterfaceType> interfaceTypes, SecurityProfileConnectionType item, List<SecurityProfileConnectionTypeInterfaceType> list) {
        if (item.getAllInterfaceTypes()) return rm.getString("all.audit.securityProfile.global");
        
        String s = "";
        Integer securityProfileConnectionTypeID = item.getSecurityProfileConnectionTypeID();
        
        for (SecurityProfileConnectionTypeInterfaceType itItem : list) {
            if (securityProfileConnectionTypeID.equals(itItem.getSecurityProfileConnectionTypeID())) {
                Integer interfaceTypeID = itItem.getInterfaceTypeID();
                
                for (InterfaceType it : interfaceTypes) {
                    if (interfaceTypeID.equals(it.getInterfaceTypeID())) {
                        if (s.length() > 0) s += ", ";
                        s += it.getName();
                        break;
                    }
                }
            }
        }
        
        return s;
    }

    /**
     * Same as getOnForPacketFilter, for payload filter assignments.
     */
    public String getOnForPayloadFilter2(ResourceManager rm, List<InterfaceType> interfaceTypes, SecurityProfilePayloadFilter2 item, List<SecurityProfilePayloadFilter2InterfaceType> list) {
        if (item.getAllInterfaceTypes()) return rm.getString("all.audit.securityProfile.global");
        
        String s = "";
        Integer securityProfilePayloadFilter2ID = item.getSecurityProfilePayloadFilter2ID();
        
        for (SecurityProfilePayloadFilter2InterfaceType itItem : list) {
            if (securityProfilePayloadFilter2ID.equals(itItem.getSecurityProfilePayloadFilter2ID())) {
                Integer interfaceTypeID = itItem.getInterfaceTypeID();
                
                for (InterfaceType it : interfaceTypes) {
                    if (interfaceTypeID.equals(it.getInterfaceTypeID())) {
                        if (s.length() > 0) s += ", ";
                        s += it.getName();
                        break;
                    }
                }
            }
        }
        
        return s;
    }

	/**
	 * Counts 1 if the network control state is set on this profile (not -1), plus the
	 * firewall-filtered settings overridden at profile level. For example, a state of 0 and three
	 * overridden settings give 4.
	 */
	public int countSecurityProfileLevelFirewallOverrides(TNSession con) throws SQLException {
	    /* Network control state overridden on this profile */
        int overrideCount = (getNetworkControlState() == -1) ? 0 : 1;
        
        /* Firewall setting overrides on the security profile */
        SystemSettingManager manager = Platform.getPlatform(NetworkPluginConstants.NAMESPACE).getSystemSettingManager();
        // Relies on the securityProfile field of the base extension; the FW setting filter limits
        // the count to firewall settings.
        overrideCount += securityProfile.countSecurityProfileLevelSettingsNotIncludingObjectOverride(manager.getSettingFilter(NetworkPluginConstants.FW), con);

	    return overrideCount;
	}

    /**
     * Counts 1 if the vulnerability shield state is set on this profile (not -1), plus the
     * DPI-filtered settings overridden at profile level.
     */
    public int countSecurityProfileLevelDPIOverrides(TNSession con) throws SQLException {
        /* Vulnerability shield state overridden on this profile */
        int overrideCount = (getVulnerabilityShieldState() == -1) ? 0 : 1;
        
        /* DPI setting overrides on the security profile */
        SystemSettingManager manager = Platform.getPlatform(NetworkPluginConstants.NAMESPACE).getSystemSettingManager();
        overrideCount += securityProfile.countSecurityProfileLevelSettingsNotIncludingObjectOverride(manager.getSettingFilter(NetworkPluginConstants.DPI), con);

        return overrideCount;
    }

    /**
     * Keeps the input order and skips null profiles. The cast requires the extension registered
     * under the network namespace to be of this class.
     */
    public static List<NetworkSecurityProfile> getNetworkSecurityProfiles(List<SecurityProfile> profilesIn) {
		List<NetworkSecurityProfile> returnList = new ArrayList<NetworkSecurityProfile>();
		for (SecurityProfile profile : profilesIn) {
			if (profile != null) {
				returnList.add((NetworkSecurityProfile) profile.getExtension(NetworkPluginConstants.NAMESPACE));
			}
		}
		
	    return returnList;
	}

    /**
     * Returns 2 whenever the firewall is not licensed, whatever the chain holds. Otherwise it
     * returns the first state that is not -1, in chain order, or the global setting for a null
     * chain or when every state is -1. For example, the chain [child -1, parent 1] gives 1.
     */
    public static int getEffectiveNetworkControlState(List<NetworkSecurityProfile> networkSecurityProfileChain, ILimitedContext context) throws SQLException {
        if (!ManagerGlobals.isLicensed(NetworkPluginConstants.FW, context))
        	return 2;
    	
    	if (networkSecurityProfileChain == null) 
        	return Settings.loadGlobalSettingAsInt(FirewallSettingEditable.networkControlState, context);

        for (NetworkSecurityProfile profile : networkSecurityProfileChain) {
            if (profile.getNetworkControlState() != -1)
            	return profile.getNetworkControlState();
        }
        
        return Settings.loadGlobalSettingAsInt(FirewallSettingEditable.networkControlState, context);
    }

    /**
     * Mirrors getEffectiveNetworkControlState, using the DPI license check and the global
     * vulnerability shield setting.
     */
    public static int getEffectiveVulnerabilityShieldState(List<NetworkSecurityProfile> networkSecurityProfileChain, ILimitedContext context) throws SQLException {
        if (!ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, context))
        	return 2;
    	
        if (networkSecurityProfileChain == null) 
        	return Settings.loadGlobalSettingAsInt(DeepPacketInspectionSettingEditable.vulnerabilityShieldState, context);

        for (NetworkSecurityProfile profile : networkSecurityProfileChain) {
            if (profile.getVulnerabilityShieldState() != -1)
            	return profile.getVulnerabilityShieldState();
        }
        
        return Settings.loadGlobalSettingAsInt(DeepPacketInspectionSettingEditable.vulnerabilityShieldState, context);
    }

    /**
     * A null stateful filter ID passes. Otherwise any exception from the lookup, whatever its
     * cause, is turned into a ValidationException with the invalid-assignment message.
     */
    public void validate(TNSession session) throws ValidationException {
        if (getStatefulFilterID() != null) {
            try {
                StatefulFilterPeer.retrieveByPK(getStatefulFilterID(), session);
            } catch (Exception ex) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidStatefulConfigurationAssignment"));
            }
        }
    }
}
