/*
 * Static data-access helpers for packet filter rows, built on the inherited PersistentPeer
 * operations, plus a few routines that callers use around those rows. They can fill the summary
 * fields of many filters at once, querying any lookup list the caller did not supply. They can
 * turn request parameters into either a new unsaved filter or a stored one, refusing a tenant
 * request that would start including packet data when a hidden system setting restricts it. They
 * also build a small map from three action keys to firewall rank settings.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PacketFilterPeer extends PersistentPeer {

    public static PacketFilter retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        return (PacketFilter) retrieveByPK(new PacketFilter(), primaryKeyID, session);
    }

    public static List<PacketFilter> doSelect(Criteria criteria, ITNSession session) throws SQLException {
        return doSelect(PacketFilter.class, criteria, session);
    }
    
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return doCount(PacketFilter.class, criteria, session);
    }

    /**
     * Updates and deletes name the table by the literal "packetfilters" rather than a class
     * constant, so this string must match the table the PacketFilter schema declares.
     */
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        doUpdate("packetfilters", values, where, session);
    }
    
    public static void doDelete(Where where, TNSession session) throws SQLException {
        doDelete("packetfilters", where, session);
    }
    
    public static void toXML(Collection<PacketFilter> items, XMLWriter writer, ITNSession session) throws Exception {
        toXML(PacketFilter.class, items, writer, session);
    }
   
    /**
     * Delegates to the inherited unique-name routine, checking candidates against the Name column
     * of packet filters.
     */
    public static String getUniqueName(String defaultName, TNSession session) throws SQLException {
        return getUniqueName(PacketFilter.class, "Name", defaultName, session);
    }
    
    /**
     * Each lookup list passed as null is replaced by every row of that type, queried with an empty
     * Criteria; an empty list is not null and is used as it is. Callers that fill many batches can
     * pass preloaded lists to avoid five queries per call. The lists reach
     * PacketFilter.populateSummaryFields with port lists before IP lists, the reverse of the
     * parameter order here.
     */
    public static void populateSummaryFields(List<PacketFilter> packetFilters, List<IPList> ipLists, List<PortList> portLists, 
            List<MACList> macLists, List<Schedule> schedules, List<RuleContext> contexts, TNSession session) throws SQLException {
        if (ipLists == null) {
            ipLists = IPListPeer.doSelect(new Criteria(), session);
        }
        if (portLists == null) {
            portLists = PortListPeer.doSelect(new Criteria(), session);
        }
        if (macLists == null) {
            macLists = MACListPeer.doSelect(new Criteria(), session);
        }
        if (schedules == null) {
            schedules = SchedulePeer.doSelect(new Criteria(), session);
        }
        if (contexts == null) {
            contexts = RuleContextPeer.doSelect(new Criteria(), session);
        }

        for (PacketFilter packetFilter : packetFilters) {
            packetFilter.populateSummaryFields(portLists, ipLists, macLists, schedules, contexts, session);
        }
    }

    //Return the existing packetfilter, or a new unsaved one when the id is 0
    public static PacketFilter createOrRetrievePacketFilter(IParameters parameters, TNSession session) throws SQLException, ValidationException{
        // An id of 0 selects a new, unsaved PacketFilter; any other id is loaded by primary key.
        Integer packetFilterID = parameters.getParameterAsInteger("packetFilterID");
        
        PacketFilter returnPacketFilter;
        if (packetFilterID.equals(new Integer(0))) {
        	returnPacketFilter = new PacketFilter();
        } else {
        	returnPacketFilter = PacketFilterPeer.retrieveByPK(packetFilterID,session);
        }

        // The check is skipped in the T0 context. Elsewhere it throws a ValidationException only
        // when all three hold: restrictTenantLogging is true, the filter does not already include
        // packet data, and the request asks for it. For example, a stored filter with
        // includePacketData false and a request of true fails, while a filter already set to true
        // passes unchanged.
        if (!session.isT0Context()) {
        	boolean isSystemSettingRestrictTenantLogging = Settings.loadSystemSettingAsBoolean(SystemSettingHidden.restrictTenantLogging, session);

            if (isSystemSettingRestrictTenantLogging && 
            		!returnPacketFilter.getIncludePacketData() && 
            		parameters.getParameterAsBoolean("includePacketData")) {                    
                String key = "error.invalidPacketFilterIncludePacketData";
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, key));
            }
        }
        
        return returnPacketFilter;        
    }  
    
    /**
     * Each call loads the three firewall settings afresh and stores their integer values under the
     * keys 0, 2 and null; HashMap accepts the null key, so lookups with a null action still find a
     * rank.
     */
    public static HashMap<Integer,Integer> getActionToRankMap(TNSession session) throws SQLException {
    	HashMap<Integer,Integer> map = new HashMap<Integer,Integer>();
    	map.put(0, Settings.loadSystemSetting(FirewallSettingEditable.packetFilterLogOnlyRank, session).getValueAsInt());
    	map.put(2, Settings.loadSystemSetting(FirewallSettingEditable.packetFilterDenyRank, session).getValueAsInt());
    	map.put(null, Settings.loadSystemSetting(FirewallSettingEditable.packetFilterRejectionRank, session).getValueAsInt());	    	
    	return map;
    }

}
