/*
 * Fetches names for a batch of payload filter IDs in one query and hands them to
 * SimpleNameProvider as an ID-to-name map.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.util.SimpleNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DPISimpleNameProvider extends SimpleNameProvider {
    private static final Log log = LogFactory.getLog(DPISimpleNameProvider.class);
    
    /**
     * Builds one IN query over all the given IDs, populating only the ID, name and identifier
     * columns. It maps each returned filter's ID to its full name.
     */
    protected Map<Integer,String> getReasonMap(Set<? extends Number> ids, ITNSession session) {
        List<PayloadFilter2> payloadFilters = new ArrayList<>();
        try {
            payloadFilters = PayloadFilter2Peer.doSelect(
                    new Criteria( 
                            new Where("PayloadFilter2ID", Where.Operator.IN, Types.INTEGER, ids.toArray(new Integer[ids.size()]))
                    ).addPropertiesToPopulate(new String[] {
                            "PayloadFilter2ID", "Name", "Identifier"
                    }),
                    session);
        } catch (Exception e) {
            // On failure only the message is logged and the empty list stays, so the method
            // returns an empty map rather than throwing.
            log.warn("Failed to retrieve payload filter names: " + e.getMessage());
        }
        
        return payloadFilters.stream().collect(Collectors.toMap(PayloadFilter2::getPayloadFilter2ID, PayloadFilter2::getFullName));
    }
    
    /**
     * Foreign-key name reported to the base class for the reason source.
     */
    protected String getReasonSourceFkName() {
        return "PayloadFilterID";
    }
}
