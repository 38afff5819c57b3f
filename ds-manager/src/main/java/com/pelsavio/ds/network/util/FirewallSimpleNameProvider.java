/*
 * Fetches packet filter names for a batch of IDs in one query and returns them as an ID-to-name
 * map for SimpleNameProvider.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.util.SimpleNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterPeer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirewallSimpleNameProvider extends SimpleNameProvider {
    private static final Log log = LogFactory.getLog(FirewallSimpleNameProvider.class);
    
    /**
     * Selects with an IN condition over all the IDs and populates only the ID and name columns,
     * which are all the mapping needs.
     */
    protected Map<Integer,String> getReasonMap(Set<? extends Number> ids, ITNSession session) {
        List<PacketFilter> packetFilters = new ArrayList<>();
        try {
            packetFilters = PacketFilterPeer.doSelect(
                    new Criteria( 
                            new Where("PacketFilterID", Where.Operator.IN, Types.INTEGER, ids.toArray(new Integer[ids.size()]))
                    ).addPropertiesToPopulate(new String[] { "PacketFilterID", "Name" }),
                    session);
        } catch (Exception e) {
            // A failed query is logged by message only, and the empty list yields an empty map
            // instead of an exception.
            log.warn("Failed to retrieve packet filter names: " + e.getMessage());
        }
        
        return packetFilters.stream().collect(Collectors.toMap(PacketFilter::getPacketFilterID, PacketFilter::getName));
    }
    
    /**
     * Foreign-key name reported to the base class for the reason source.
     */
    protected String getReasonSourceFkName() {
        return "PacketFilterID";
    }
}
