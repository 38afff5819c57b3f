/*
 * Static queries and updates over the networkhosts table, plus cascades that flag hosts as needing
 * an update when a shared network object changes. Each cascade turns the changed object into a
 * Where over its own table. That Where is nested in subselects that follow the assignment tables
 * up to hosts or security profiles, and the result goes to HostPeer, which does the flagging.
 * Packet filter changes are traced through security profiles, hosts, host interfaces and interface
 * IPs; payload filter changes are traced through profiles, hosts and interfaces only. The nested
 * NetworkHostPeerPlugin extends HostPeer's plugin hook for IP lists, port lists, proxies, syslog
 * configurations and schedules.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Peer for NetworkHost objects in the database.
 *
 * @see PersistentPeer
 */

public class NetworkHostPeer extends PersistentPeer {

    public static final Log log = LogFactory.getLog(NetworkHostPeer.class);
    
	/**
     * Retrieve a NetworkHost from the database using its HostID
     */
    public static NetworkHost retrieveByHostID(Integer hostID, TNSession session)
        throws SQLException
    {
        // Matches on the HostID column, which the NetworkHost schema marks unique, so at most one
        // row is expected.
        List<NetworkHost> l = NetworkHostPeer.doSelect(new Criteria().where("HostID", hostID), session);
        // Zero rows, or more than one, yields null rather than an exception, so callers must
        // handle null.
        if ( l.size() == 1 )
            return l.get(0);

        return null;
    }

	public static List<NetworkHost> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(NetworkHost.class, criteria, session);
    }

    /**
     * Update all NetworkHost records, returns the number of records that were updated.
     */
    public static int doUpdate(Values values, Where where, ITNSession session)
        throws SQLException
    {
        // Returns the affected row count from the generic peer; a Where that matches nothing
        // updates no rows and gives 0.
        return PersistentPeer.doUpdate(NetworkHost.TABLE_NAME, values, where, session);
    }

    /**
     * Updates a NetworkHost's LastPacketLogFetchDate given a HostID
     * @param lastEventFetchDate Date to update to
     * @param hostId HostID of the NetworkHost to be updated
     * @param tenantId TenantID of the tenant the host belongs to
     */
	public static int updateLastPacketLogFetchDateForHostAndTenant(Date lastEventFetchDate, int hostId, int tenantId) throws SQLException {
        Values values = new Values();
        // Only the LastPacketLogFetch column is written; every other column of the matched row is
        // left as it was.
        values.add(NetworkHost.LASTPACKETLOGFETCH_COLUMN, lastEventFetchDate);
        // Example: hostId 12 updates the networkhosts row whose HostID is 12, at most one row
        // given the unique host key.
        Where where = new Where("HostID", hostId);
        
        // No session is passed in: a connection is opened from the tenant's system context with no
        // role, and try-with-resources closes it whether the update returns or throws.
        try (ITNConnection con = Tenants.getTenantSystemContextNoRole(tenantId).beginConnection()) {
            // The connection is cast to ITNSession, so the object from beginConnection must
            // implement that interface or the cast throws ClassCastException.
            return doUpdate(values, where, (ITNSession) con);        
        }
    }


    /**
     * Updates a NetworkHost's LastPayloadLogFetchDate given a HostID
     * @param lastEventFetchDate Date to update to
     * @param hostId HostID of the NetworkHost to be updated
     * @param tenantId TenantID of the tenant the host belongs to
     */    
	public static int updateLastPayloadLogFetchDateForHostAndTenant(Date lastEventFetchDate, int hostId, int tenantId) throws SQLException {
        Values values = new Values();
        // Same steps as the packet variant, but only LastPayloadLogFetch is written.
        values.add(NetworkHost.LASTPAYLOADLOGFETCH_COLUMN, lastEventFetchDate);
        Where where = new Where("HostID", hostId);

        try (ITNConnection con = Tenants.getTenantSystemContextNoRole(tenantId).beginConnection()) {
            return doUpdate(values, where, (ITNSession) con);        
        }
    }


 	/**
	 * Mark all Hosts using the given packet filter as needing update.
	 * @throws SQLException
	 */

	public static void requireUpdateOnAllHostsUsingPacketFilter(Integer packetFilterID, TNSession session) throws SQLException {
		// The predicate is applied to the packetfilters table inside the shared Where method, so
		// the PacketFilterID column is read there.
		Where rootWhere = new Where("PacketFilterID", packetFilterID);
		requireUpdateOnAllHostsUsingPacketFilterWhere(rootWhere, session);
	}
	
	public static void requireUpdateOnAllHostsUsingPacketFilter(Integer[] packetFilterIDs, TNSession session) throws SQLException {
		// The array form matches any of the IDs in one IN clause; for example, {3, 5} flags users
		// of filters 3 and 5 in a single pass.
		Where rootWhere = new Where("PacketFilterID", Where.IN, Types.Type.INTEGER, packetFilterIDs);
		requireUpdateOnAllHostsUsingPacketFilterWhere(rootWhere, session);
	}
    
    public static void requireUpdateOnAllHostsUsingStatefulFilter(Integer statefulFilterID, TNSession session) throws SQLException {
         
        // Hosts using this StatefulFilterID on one of their interfaces or directly
        Select subselect1 = Select.SelectHelper.create("hostinterfaces", "HostID", new Where("HostInterfaceID", Where.IN, Select.SelectHelper.create("hostinterfacestatefulfilters", "HostInterfaceID", new Where("StatefulFilterID", statefulFilterID))));
        // Direct assignment is the StatefulFilterID column of networkhosts, named here together
        // with its table.
        Select subselect2 = Select.SelectHelper.create(NetworkHost.TABLE_NAME, "HostID", new Where(NetworkHost.TABLE_NAME, NetworkHost.STATEFULFILTERID, Where.EQUAL, Types.INTEGER, statefulFilterID));
        Where where1 = new Where("HostID", Where.IN, subselect1);
        Where where2 = new Where("HostID", Where.IN, subselect2);
        
        // Both host paths, interface assignment and direct assignment, are combined with OR so a
        // single requireUpdateWhere call covers hosts matched either way.
        HostPeer.requireUpdateWhere(new Where(where1, Where.OR, where2), session);
        // Security profiles using this StatefulFilterID
        Select subselect3 = Select.SelectHelper.create("securityprofilestatefulfilters", "SecurityProfileID", new Where("StatefulFilterID", statefulFilterID));
        Where where3 = new Where("SecurityProfileID", Where.IN, subselect3);
        // Profiles can refer to the filter through the assignment table or through their own
        // StatefulFilterID column in networksecurityprofiles; the OR below catches both.
        Select subselect4 = Select.SelectHelper.create("networksecurityprofiles", "SecurityProfileID", new Where("StatefulFilterID", statefulFilterID));
        Where where4 = new Where("SecurityProfileID", Where.IN, subselect4);
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfiles(new Where(where3, Where.OR, where4), session);
    }
    
    public static void requireUpdateOnAllHostsUsingConnectionType(Integer connectionTypeID, TNSession session) throws SQLException {
		// Routed through the payload filter path: the ID is matched against the ConnectionTypeID
		// column of payloadfilter2s, not against the connectiontypes table.
		Where rootWhere = new Where("ConnectionTypeID", connectionTypeID);
		requireUpdateOnAllHostsUsingPayloadFilter2Where(rootWhere, session);
    }

    public static void requireUpdateOnAllHostsUsingPayloadFilter2(Integer payloadFilter2ID, TNSession session) throws SQLException {
		Where rootWhere = new Where("PayloadFilter2ID", payloadFilter2ID);
		requireUpdateOnAllHostsUsingPayloadFilter2Where(rootWhere, session);
    }

	public static void requireUpdateOnAllHostsUsingPayloadFilter2(Integer[] payloadFilter2IDs, TNSession session) throws SQLException {
		Where rootWhere = new Where("PayloadFilter2ID", Where.IN, Types.INTEGER, payloadFilter2IDs);
		requireUpdateOnAllHostsUsingPayloadFilter2Where(rootWhere, session);
	}

    public static void requireUpdateOnAllHostsUsingPayloadFilter2IssuedAfter(Date issued, TNSession session) throws SQLException {
        // Selects payload filters whose Issued timestamp is strictly later than the given date;
        // every profile, host and interface using any of them is flagged.
        Where rootWhere = new Where("Issued", Where.GREATER_THAN, Types.TIMESTAMP, issued);
        requireUpdateOnAllHostsUsingPayloadFilter2Where(rootWhere, session);
    }

    public static void requireUpdateOnAllHostsUsingMACList(Integer mACListID, TNSession session) throws SQLException {
		// A MAC list can be the source or the destination of a packet filter, so a match on either
		// column selects the filter.
		Where rootWhere = new Where(
				new Where("SourceMACListID", mACListID),
				Where.OR, 
				new Where("DestinationMACListID", mACListID)
				);
		requireUpdateOnAllHostsUsingPacketFilterWhere(rootWhere, session);
    }
	
	public static void requireUpdateOnAllHostsUsingRuleContext(Integer ruleContextID, TNSession session) throws SQLException {
		// Rule contexts can be referenced by packet filters, payload filters and both override
		// tables, so all four paths are flagged, each with its own Where instance.
		Where rootWhere = new Where("RuleContextID", ruleContextID);
		requireUpdateOnAllHostsUsingPacketFilterWhere(rootWhere, session);
		rootWhere = new Where("RuleContextID", ruleContextID);
		requireUpdateOnAllHostsUsingPayloadFilter2Where(rootWhere, session);
		requireUpdateOnPacketFilterOverrideWhere(new Where("RuleContextID", ruleContextID), session);
		requireUpdateOnPayloadFilter2OverrideWhere(new Where("RuleContextID", ruleContextID), session);
	}

	public static void requireUpdateOnPacketFilterOverrideWhere(Where where, TNSession session) throws SQLException {
		// An override can belong to a host or to a security profile; the first call flags hosts by
		// the override's HostID, the second flags hosts using the override's security profile.
		HostPeer.requireUpdateWhere(new Where("HostID", Where.IN, Select.SelectHelper.create(PacketFilterOverride.TABLE_NAME, "HostID", where)), session);
		HostPeer.requireUpdateOnAllHostsUsingSecurityProfiles(new Where("SecurityProfileID", Where.IN, Select.SelectHelper.create(PacketFilterOverride.TABLE_NAME, "SecurityProfileID", where)), session);
	}
	
	public static void requireUpdateOnPayloadFilter2OverrideWhere(Where where, TNSession session) throws SQLException {
		// Same two-way flagging as the packet filter override method, over the payload filter
		// override table.
		HostPeer.requireUpdateWhere(new Where("HostID", Where.IN, Select.SelectHelper.create(PayloadFilter2Override.TABLE_NAME, "HostID", where)), session);
		HostPeer.requireUpdateOnAllHostsUsingSecurityProfiles(new Where("SecurityProfileID", Where.IN, Select.SelectHelper.create(PayloadFilter2Override.TABLE_NAME, "SecurityProfileID", where)), session);
	}

	public static void requireUpdateOnAllHostsUsingPacketFilterWhere(Where rootWhere, TNSession session) throws SQLException {
		// Security profiles, hosts, host interfaces and host interface IPs using the matching packet filters

		Select subselect1 = Select.SelectHelper.create("securityprofilepacketfilters", "SecurityProfileID", new Where("PacketFilterID", Where.IN, Select.SelectHelper.create("packetfilters", "PacketFilterID", rootWhere)));
		// Profiles come first: hosts using a security profile that holds a matching filter are
		// flagged through the profile-based HostPeer call.
		Where where1 = new Where("SecurityProfileID", Where.IN, subselect1);
		HostPeer.requireUpdateOnAllHostsUsingSecurityProfiles(where1, session);
		
		// Direct host assignment through hostpacketfilters.
		Select subselect2 = Select.SelectHelper.create("hostpacketfilters", "HostID", new Where("PacketFilterID", Where.IN, Select.SelectHelper.create("packetfilters", "PacketFilterID", rootWhere)));
		Where where2 = new Where("HostID", Where.IN, subselect2);

		// Interface-level assignment: matching filter, then hostinterfacepacketfilters, then
		// hostinterfaces, yielding HostID.
		Select subselect3 = Select.SelectHelper.create("hostinterfaces", "HostID", new Where("HostInterfaceID", Where.IN, Select.SelectHelper.create("hostinterfacepacketfilters", "HostInterfaceID", new Where("PacketFilterID", Where.IN, Select.SelectHelper.create("packetfilters", "PacketFilterID", rootWhere)))));
		Where where3 = new Where("HostID", Where.IN, subselect3);
		
		// Interface-IP assignment, one level deeper: matching filter, then
		// hostinterfaceippacketfilters, then hostinterfaceips, then hostinterfaces, yielding
		// HostID.
		Select subselect4 = Select.SelectHelper.create(
				"hostinterfaces", 
				"HostID", 
				new Where("HostInterfaceID", Where.IN, 
						Select.SelectHelper.create(
								"hostinterfaceips", 
								"HostInterfaceID", 
								new Where("HostInterfaceIPID", Where.IN, 
										Select.SelectHelper.create(
												"hostinterfaceippacketfilters", 
												"HostInterfaceIPID", 
												new Where("PacketFilterID", Where.IN, 
														Select.SelectHelper.create(
																"packetfilters",
																"PacketFilterID", 
																rootWhere
																)
														)
												)
										)
								)
						)
				);
		Where where4 = new Where("HostID", Where.IN, subselect4);
		// The three host predicates are passed to HostPeer together with the flag true, rather
		// than being joined with OR here as the stateful filter method does.
		HostPeer.requireUpdateWhere(where2, where3, where4, true, session);
	}
    
    public static void requireUpdateOnAllHostsUsingConnectionTypeWhere(Where rootWhere, TNSession session) throws SQLException {
    	
        // Unlike the ID-based connection type method, this predicate is applied to the
        // connectiontypes table, and the selected IDs are then matched against the
        // ConnectionTypeID column of payload filters.
        Select subselect = Select.SelectHelper.create("connectiontypes", "ConnectionTypeID", rootWhere);
        Where where = new Where("ConnectionTypeID", Where.IN, subselect);
        requireUpdateOnAllHostsUsingPayloadFilter2Where(where, session);
    }
    
    public static void requireUpdateOnAllHostsUsingPayloadFilter2Where(Where rootWhere, TNSession session) throws SQLException {
        // Security profiles, hosts and host interfaces using the matching payload filters

        Select subselect = Select.SelectHelper.create("securityprofilepayloadfilter2s", "SecurityProfileID", new Where("PayloadFilter2ID", Where.IN, Select.SelectHelper.create("payloadfilter2s", "PayloadFilter2ID", rootWhere)));
        // As on the packet filter path, hosts using a security profile that holds a matching
        // payload filter are flagged first.
        Where where = new Where("SecurityProfileID", Where.IN, subselect);
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfiles(where, session);
        
        Select subselect2 = Select.SelectHelper.create("hostpayloadfilter2s", "HostID", new Where("PayloadFilter2ID", Where.IN, Select.SelectHelper.create("payloadfilter2s", "PayloadFilter2ID", rootWhere)));
        Where where2 = new Where("HostID", Where.IN, subselect2);

        // There is no interface-IP level for payload filters; only direct host and interface
        // assignments are followed.
        Select subselect3 = Select.SelectHelper.create("hostinterfaces", "HostID", new Where("HostInterfaceID", Where.IN, Select.SelectHelper.create("hostinterfacepayloadfilter2s", "HostInterfaceID", new Where("PayloadFilter2ID", Where.IN, Select.SelectHelper.create("payloadfilter2s", "PayloadFilter2ID", rootWhere)))));
        Where where3 = new Where("HostID", Where.IN, subselect3);
        // Two-predicate form of requireUpdateWhere, without the boolean flag passed on the packet
        // filter path.
        HostPeer.requireUpdateWhere(where2, where3, session);
    }

    /**
     * Each hook's boolean is the result of requireUpdateOnAllHostsUsingSettingValue where that
     * call is made, and false in every other case.
     */
    public static class NetworkHostPeerPlugin extends HostPeer.HostPeerPlugin {

        public boolean requireUpdateOnAllHostsUsingIPList(Integer iPListID, TNSession session) throws SQLException {
            boolean allHosts = false;
            
            // Packet filters using the list as source or destination are flagged before any
            // setting check, so they are covered even when the method returns early.
            Where rootWhere = new Where(new Where("SourceIPListID", iPListID), Where.OR, new Where("DestinationIPListID", iPListID));
            NetworkHostPeer.requireUpdateOnAllHostsUsingPacketFilterWhere(rootWhere, session);
            
            IHostSettingInfo[] settingsRequiringUpdate = FirewallSettingEditable.USING_IP_LISTS_REQUIRING_AGENT_UPDATE;
            // The setting value holds the reference as text; for example, list 7 gives IPLISTID:7,
            // which is checked against each setting in USING_IP_LISTS_REQUIRING_AGENT_UPDATE.
            String iPListSettingString = "IPLISTID:" + String.valueOf(iPListID);
            
            // Stops at the first setting whose update reports true; the override step below is
            // then skipped.
            for (ISettingInfo info : settingsRequiringUpdate) {
                allHosts = requireUpdateOnAllHostsUsingSettingValue(info, iPListSettingString, session);
                if (allHosts) {
                    // no point checking the rest
                    return true;
                }
            }
            Where where = new Where(new Where("SourceIPListID", iPListID), 
					Where.OR, new Where("DestinationIPListID", iPListID));
            // Packet filter overrides using the list as source or destination are flagged last.
            NetworkHostPeer.requireUpdateOnPacketFilterOverrideWhere(where, session);

            // Reached only when every setting call returned false, so this is always false.
            return allHosts;
        }

        public boolean requireUpdateOnAllHostsUsingPortList(Integer portListID, TNSession session) throws SQLException {
            // A port list reaches hosts two ways: directly through packet filter source or
            // destination ports, and through connection types whose PortListID matches, which lead
            // on to payload filters.
            Where rootWhere = new Where(new Where("SourcePortListID", portListID), Where.OR, new Where("DestinationPortListID", portListID));
            NetworkHostPeer.requireUpdateOnAllHostsUsingPacketFilterWhere(rootWhere, session);

			rootWhere = new Where("PortListID", portListID);
			NetworkHostPeer.requireUpdateOnAllHostsUsingConnectionTypeWhere(rootWhere, session);

			Where where = new Where(new Where("SourcePortListID", portListID), 
					Where.OR, new Where("DestinationPortListID", portListID));
			NetworkHostPeer.requireUpdateOnPacketFilterOverrideWhere(where, session );

			// No setting check is made for port lists, so this always reports false.
			return false;
        }

        public boolean requireUpdateOnAllHostsUsingProxy(Integer proxyID, TNSession session) throws SQLException {
			Where where = new Where(new Where("SourceIPListID", proxyID), 
					Where.OR, new Where("DestinationIPListID", proxyID));
			// Only packet filter overrides are followed here, and the result is always false.
			NetworkHostPeer.requireUpdateOnPacketFilterOverrideWhere(where, session);
			return false;
        }
        
		public boolean requireUpdateOnAllHostsUsingSyslogConfiguration(Integer syslogConfigurationID, TNSession session) throws SQLException {
        	
            // Passes the syslog configuration ID in its prefixed setting string form to the
            // setting-value update and returns that result unchanged.
            return requireUpdateOnAllHostsUsingSettingValue(NetworkSettingEditable.syslogConfigurationID, TNSettingInfo.TNSettingInfoSyslogConfiguration.getPrefixedSystemSettingString(syslogConfigurationID), session);
		}
        
        public boolean requireUpdateOnAllHostsUsingSchedule(Integer scheduleID, TNSession session) throws SQLException {
        	Where rootWhere = new Where("ScheduleID", scheduleID);
			// Schedules can govern packet filters, payload filters and both override kinds, so all
			// four are flagged, each call with its own Where instance.
			NetworkHostPeer.requireUpdateOnAllHostsUsingPacketFilterWhere(rootWhere, session);
			rootWhere = new Where("ScheduleID", scheduleID);
			NetworkHostPeer.requireUpdateOnAllHostsUsingPayloadFilter2Where(rootWhere, session);
			Where where = new Where("ScheduleID", scheduleID);
			NetworkHostPeer.requireUpdateOnPacketFilterOverrideWhere(where, session);
			where = new Where("ScheduleID", scheduleID);
			NetworkHostPeer.requireUpdateOnPayloadFilter2OverrideWhere(where, session);
            // Always false, since no setting-based check is made for schedules.
            return false;
        }

    }

}
