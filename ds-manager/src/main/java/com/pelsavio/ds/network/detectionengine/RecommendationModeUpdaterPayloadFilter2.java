/*
 * Applies the shared recommendation-mode update logic to payload filters, adding two rules on top
 * of the base class. A filter not recommended by the rules is still recommended when its
 * connection type has recommendations mode 1. Any filter with its disable-recommendation flag set
 * is counted as disabled. The connection type map is needed for the first rule, so only the
 * constructor that takes it is public.
 */
package com.pelsavio.ds.network.detectionengine;

import com.dranotix.commoncore.detectionengine.Rule;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.detectionengine.RecommendationModeUpdater;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecommendationModeUpdaterPayloadFilter2 extends RecommendationModeUpdater<com.pelsavio.ds.network.db.PayloadFilter2> {

    /**
     * Connection types by ID, consulted for each updated filter's ConnectionTypeID.
     */
    private Map<Integer, com.pelsavio.ds.network.db.ConnectionType> connectionTypeIDMap;

    /**
     * Private so no instance can be built without the connection type map.
     */
    private RecommendationModeUpdaterPayloadFilter2(TNSession con) throws SQLException {
        super(con);
    }
    
    public RecommendationModeUpdaterPayloadFilter2(Map<Integer, com.pelsavio.ds.network.db.ConnectionType> connectionTypeIDMap, TNSession con) throws SQLException {
        this(con);
        this.connectionTypeIDMap = connectionTypeIDMap;
    }
        
    @Override
    protected SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
        return NetworkPluginConstants.PAYLOADFILTER;
    }
 
    @Override
    protected List<com.pelsavio.ds.network.db.PayloadFilter2> loadPersistentObjects(TNSession con) throws SQLException {
    	 // Only these columns are populated, which covers the ID, TBUID, connection type, mode and
    	 // flags read by this class and the base class.
    	 return com.pelsavio.ds.network.db.PayloadFilter2Peer.doSelect(new Criteria().addPropertiesToPopulate(new String[] {	
    	        "PayloadFilter2ID","TBUID","ConnectionTypeID","RecommendationsMode","Flags"
    	    }), con) ; 
    }

    @Override
    protected Set<com.pelsavio.ds.network.db.PayloadFilter2> getRecommendedObjectsFoundInRules(Collection<Rule> rules) {
        Set<com.pelsavio.ds.network.db.PayloadFilter2> recommendableBaseOnRules = super.getRecommendedObjectsFoundInRules(rules);
        // Filters already recommended by the rules are skipped; each remaining one is added when
        // its connection type's mode equals 1.
        for (com.pelsavio.ds.network.db.PayloadFilter2 pf : getUpdatedObjects()) {
            if (recommendableBaseOnRules.contains(pf)) {
                continue;
            }

            com.pelsavio.ds.network.db.ConnectionType ct = connectionTypeIDMap.get(pf.getConnectionTypeID());
            if (ct.getRecommendationsMode() == 1) {
                recommendableBaseOnRules.add(pf);
            }
        }
        return recommendableBaseOnRules;
    }
    
    protected Set<com.pelsavio.ds.network.db.PayloadFilter2> getObjectsDisabledForRecommendation(Collection<Rule> rules) {
    	    Set<com.pelsavio.ds.network.db.PayloadFilter2> recommendableBaseOnRulesDisabled = super.getObjectsDisabledForRecommendation(rules);
    	    // Adds every updated filter whose disable-recommendation flag is set to the set the
    	    // base class found from the rules.
    	    for (com.pelsavio.ds.network.db.PayloadFilter2 pf : getUpdatedObjects()) {
    	        if (pf.getFlagDisableRecommendation()) {
    	        	recommendableBaseOnRulesDisabled.add(pf);
    	        }
    	    }
    	    return recommendableBaseOnRulesDisabled;
    }
    
}
