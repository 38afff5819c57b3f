package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The PersistentPeer for the HostIntegrityRules table
 *
 */
public class HostIntegrityRulePeer
extends PersistentPeer
{

    /**
    * Ctor
    *
    */
   public HostIntegrityRulePeer()
   {
   }

   /**
    * Retrieves a single HostIntegrityRule.
    *
    * @param primaryKeyID
    * @return HostIntegrityRule
    * @throws SQLException
    */
    public static HostIntegrityRule retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException
    {
        return (HostIntegrityRule) PersistentPeer.retrieveByPK(new HostIntegrityRule(), primaryKeyID, session);
    }

   /**
    * @param criteria
    * @return
    * @throws SQLException
    */
    public static List<HostIntegrityRule> doSelect(Criteria criteria, TNSession session) throws SQLException
    {
        return  PersistentPeer.doSelect(HostIntegrityRule.class, criteria, session);
    }

   /**
    * @param criteria
    * @return
    * @throws SQLException
    */
    public static int doCount(Criteria criteria, TNSession session) throws SQLException
    {
        return  PersistentPeer.doCount(HostIntegrityRule.class, criteria, session);
    }

    /**
     * Do count by grouping on hostId. Populates hostId together with the count per hostId.
     * @param criteria
     * @return
     * @throws SQLException
     */
     public static List<HostIntegrityRule> doCountPerHost(Criteria criteria, TNSession session) throws SQLException
     {
         // Changes the caller's criteria in place. Only HostID and the per-host count are filled,
         // so other fields of the returned rows are left unset. The same criteria object carries
         // these settings if it is reused.
         criteria.addPropertiesToPopulate(new String[] { HostIntegrityRule.HOSTID })
             .withCount(HostIntegrityRule.TABLE_NAME, HostIntegrityRule.HOSTID);
         return PersistentPeer.doSelect(HostIntegrityRule.class, criteria, session);
     }


   /**
    * @param values
    * @param where
    * @throws SQLException
    */
   public static void doUpdate(Values values, Where where, TNSession session)
                         throws SQLException
   {
     PersistentPeer.doUpdate(HostIntegrityRule.TABLE_NAME, values, where, session);
   }

   /**
    * @param where
    * @throws SQLException
    */
   public static void doDelete(Where where, TNSession session)
                         throws SQLException
   {
     PersistentPeer.doDelete(HostIntegrityRule.TABLE_NAME, where, session);
   }

   /**
    * Retrieve all integrity rule ids that satisfying the provided where clause
    * @param where
    * @param session
    * @return
    * @throws SQLException
    */
   public static Set<Integer> getIntegrityRuleIds(Where where, TNSession session) throws SQLException {
       // The rule IDs of the matching rows, in doSelect order, each once; no match gives an empty
       // set.
       Set<Integer> ret = new LinkedHashSet<Integer>();
       // Whole rows are loaded even though only IntegrityRuleID is read from them.
       Criteria crit = new Criteria(where);
       List<HostIntegrityRule> recordset = doSelect(crit, session);
       for (HostIntegrityRule record : recordset) {
           ret.add(record.getIntegrityRuleID());
       }
       return ret;
   }
}
