package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Static table-level operations on integrityrulemetadatas rows.
 */
public class IntegrityRuleMetadataPeer extends PersistentPeer {

    /**
     * Retrieves the IntegrityRuleMetadata in the database given its primary key id.
     * If no IntegrityRuleMetadata is found, null is returned.
     *  @param primaryKeyID the primary key of the IntegrityRuleMetadata to be retrieved
     * @param session
     */
    public static IntegrityRuleMetadata retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        return (IntegrityRuleMetadata)PersistentPeer.retrieveByPK(new IntegrityRuleMetadata(),primaryKeyID,session);
    }
    
    /**
     * Retrieves the IntegrityRuleMetadata in the database given an arbitrary criteria query.
     * @param criteria
     * @param session
     */
    public static List<IntegrityRuleMetadata> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(IntegrityRuleMetadata.class, criteria, session);
    }

    /**
     * Returns a count of the IntegrityRuleMetadatas in the database that meet the given criteria.
     * @param criteria
     * @param session
     */
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(IntegrityRuleMetadata.class, criteria, session);
    }

    /**
     * Updates the IntegrityRuleMetadatas in the database given an Values and a Where.
     * @param values
     * @param where
     * @param session
     */
    public static void doUpdate( Values values, Where where, TNSession session ) throws SQLException {
    	PersistentPeer.doUpdate(IntegrityRuleMetadata.TABLE_NAME, values, where, session);
    }

    /**
     * Delete the IntegrityRuleMetadatas in the database given a where clause.
     * @param where
     * @param session
     */
    public static void doDelete(Where where, TNSession session) throws SQLException {
        // Override rows referencing deleted metadata go with them, through the cascade declared in
        // IntegrityRuleMetadataOverride's schema.
        PersistentPeer.doDelete(IntegrityRuleMetadata.TABLE_NAME, where, session);
    }
    
    /**
     * Delete the IntegrityRuleMetadata everything in the database.
     * @param session
     */
    public static void doDelete(TNSession session) throws SQLException {
        // A null where clause deletes every row in the table.
        PersistentPeer.doDelete(IntegrityRuleMetadata.TABLE_NAME, null, session);
    }

    /**
     * Creates an xml element from this object.
     */
    public static void toXML(Collection<IntegrityRuleMetadata> items,XMLWriter elem, ITNSession session) throws Exception {
        PersistentPeer.toXML(IntegrityRuleMetadata.class, items, elem, session);
    }
    
    /**
     * Retrieves the IntegrityRuleMetadatas in the database given their 'IntegrityRuleID' field.
     * @param IntegrityRuleID the database-assigned id used to identify the rule.
     * @param session 
     */
    public static List<IntegrityRuleMetadata> doSelectWhereIntegrityRuleID(Integer IntegrityRuleID, TNSession session) throws SQLException {
        // A null, zero or negative ID returns null rather than an empty list, and no query is run.
        // For example, 0 or -1 yields null, so callers must check for it.
        if ((IntegrityRuleID != null) && (IntegrityRuleID.intValue() > 0))
            return PersistentPeer.doSelect(IntegrityRuleMetadata.class,
                new Criteria().where(IntegrityRuleMetadata.INTEGRITYRULEID, IntegrityRuleID),
                    session
                );
        else
            return null;
    }

}
