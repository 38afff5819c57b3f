/*
 * Static data-access helpers for the link rows between security profiles and integrity rules,
 * stored in the securityprofileintegrityrules table. Each method hands the work to the generic
 * PersistentPeer, passing either the SecurityProfileIntegrityRule class or the table name, so the
 * rows come back as typed objects. getIntegrityRuleIds builds on doSelect to reduce the matching
 * rows to a set of rule IDs.
 */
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
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SecurityProfileIntegrityRulePeer extends PersistentPeer {

	public static SecurityProfileIntegrityRule retrieveByPK(Integer primaryKeyID, TNSession tnSession) throws SQLException {

		// A new empty instance is passed as the template that the base peer fills from the row,
		// and the result is cast back to the concrete type.
		return (SecurityProfileIntegrityRule)PersistentPeer.retrieveByPK(new SecurityProfileIntegrityRule(), primaryKeyID, tnSession);
		
	}
	
	public static List<SecurityProfileIntegrityRule> doSelect(Criteria criteria, TNSession tnSession) throws SQLException {

	    return PersistentPeer.doSelect(SecurityProfileIntegrityRule.class, criteria, tnSession);
	    
	}

	public static int doCount(Criteria criteria, TNSession tnSession) throws SQLException {

	    return PersistentPeer.doCount(SecurityProfileIntegrityRule.class, criteria, tnSession);
	}
	
	public static List<SecurityProfileIntegrityRule> doCountPerSecurityProfile(Criteria criteria, TNSession session) throws SQLException {
	    // These settings are applied to the caller's Criteria before it reaches doSelect, so
	    // reusing that Criteria afterwards carries the SecurityProfileID population and count
	    // along with it.
	    criteria.addPropertiesToPopulate(new String[] {"SecurityProfileID"})
	        .withCount("securityprofileintegrityrules", "SecurityProfileID");

	    return PersistentPeer.doSelect(SecurityProfileIntegrityRule.class, criteria, session);
	}
	
	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
	    PersistentPeer.doUpdate("securityprofileintegrityrules", values, where, session);
	}
	
    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete("securityprofileintegrityrules", where, session);
    }
	
	public static void toXML(Collection<SecurityProfileIntegrityRule> items, XMLWriter writer, ITNSession session) throws Exception {
	    PersistentPeer.toXML(SecurityProfileIntegrityRule.class, items, writer, session);
	}
		
	/**
	 * Returns the rule IDs of the matching rows, in select order, each once; an empty set comes
	 * back when nothing matches.
	 */
	public static Set<Integer> getIntegrityRuleIds(Where where, TNSession session) throws SQLException{
		Set <Integer> ret = new LinkedHashSet<Integer>();
		// The Where is wrapped in a plain Criteria so that the typed doSelect above can be reused.
		Criteria crit = new Criteria (where);
		List<SecurityProfileIntegrityRule> recordset = SecurityProfileIntegrityRulePeer.doSelect(crit, session);

		// For example, rows carrying rule IDs 5, 3 and 5 yield the set {5, 3}.
		for (SecurityProfileIntegrityRule record : recordset) {
			ret.add(record.getIntegrityRuleID());
		}
		
		return ret;
	}
	
}
