package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.db.RuleOverrideUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Static table-level operations on integrityrulemetadataoverrides rows.
 */
public class IntegrityRuleMetadataOverridePeer extends PersistentPeer {

    /**
     * Retrieves the IntegrityRuleMetadataOverride in the database given its primary key id.
     * If no IntegrityRuleMetadataOverride is found, null is returned.
     *  @param primaryKeyID the primary key of the IntegrityRuleMetadataOverride to be retrieved
     */
    public static IntegrityRuleMetadataOverride retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        return (IntegrityRuleMetadataOverride)PersistentPeer.retrieveByPK(new IntegrityRuleMetadataOverride(),primaryKeyID,session);
    }
    
    /**
     * Retrieves the IntegrityRuleMetadataOverride in the database given an arbitrary criteria query.
     */
    public static List<IntegrityRuleMetadataOverride> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(IntegrityRuleMetadataOverride.class, criteria, session);
    }

    /**
     * Returns a count of the IntegrityRuleMetadataOverrides in the database that meet the given criteria.
     */
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(IntegrityRuleMetadataOverride.class, criteria, session);
    }

    /**
     * Updates the IntegrityRuleMetadataOverrides in the database given an Values and a Where.
     */
    public static void doUpdate( Values values, Where where, TNSession session ) throws SQLException {
    	PersistentPeer.doUpdate(IntegrityRuleMetadataOverride.TABLE_NAME, values, where, session);
    }

    /**
     * Delete the IntegrityRuleMetadataOverrides in the database given a where clause.
     */
    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(IntegrityRuleMetadataOverride.TABLE_NAME, where, session);
    }

    /**
     * Creates an xml element from this object.
     */
    public static void toXML(Collection<IntegrityRuleMetadataOverride> items,XMLWriter elem, ITNSession session) throws Exception {
        PersistentPeer.toXML(IntegrityRuleMetadataOverride.class, items, elem, session);
    }
    
    public static List<IntegrityRuleMetadataOverride> getIntegrityRuleMetadataOverridesFor(Integer hostID, LinkedList<Integer> securityProfileChain, Integer integrityRuleMetadataID, TNSession session) throws SQLException {
        // The two new objects carry no data. They only give the shared utility the override and
        // metadata types to work with.
        return RuleOverrideUtils.getRuleMetadataOverridesFor(hostID, securityProfileChain, integrityRuleMetadataID, new IntegrityRuleMetadataOverride(), new IntegrityRuleMetadata(), session);
    }

    /**
     * Wraps the single metadata in a one-element list so both forms share one code path. The
     * passed object is modified in place.
     */
    public static void apply(IntegrityRuleMetadata integrityRuleMetadata, Collection<IntegrityRuleMetadataOverride> integrityRuleOverrides, LinkedList<Integer> profileChain) {
        Collection<IntegrityRuleMetadata> integrityRuleMetadatas = new ArrayList<IntegrityRuleMetadata>();
        integrityRuleMetadatas.add(integrityRuleMetadata);
        apply(integrityRuleMetadatas, integrityRuleOverrides, profileChain);
    }

    public static void apply(Collection<IntegrityRuleMetadata> integrityRuleMetadatas, Collection<IntegrityRuleMetadataOverride> integrityRuleMetadataOverrides, LinkedList<Integer> profileChain) {
        // Passes false for the utility's boolean flag. The metadata objects in the collection are
        // updated in place.
        RuleOverrideUtils.apply(integrityRuleMetadatas, integrityRuleMetadataOverrides, false, profileChain);
    }
}
