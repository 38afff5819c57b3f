/*
 * Static data-access helpers for log inspection rule overrides. The select, count, update, delete
 * and XML methods are thin wrappers that bind PersistentPeer to this class or its table. The two
 * lookup methods gather host-level and profile-chain overrides into one list, and the apply
 * overloads wrap single items in collections before handing them to RuleOverrideUtils. The audit
 * methods read override rows from snapshot documents, load each rule as it was at the given date,
 * apply the override to that rule and append the resulting summary text to an AuditBuilder.
 * Building a summary changes the rule object it is given.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.RuleOverrideUtils;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class LogInspectionRuleOverridePeer extends PersistentPeer {
    
    /**
     * Used only for the warning in getChangedDescription; getFullDescription declares a local
     * named log that hides this logger.
     */
    private static final Log log = LogFactory.getLog(LogInspectionRuleOverridePeer.class);

	/**
	 * Return a LogInspectionRuleOverride object with primary key equal to primaryKeyID.
	 * 
	 * @param primaryKeyID Value of the primary key for the row to be retrieved.
	 * @param session Tenanted Session object.
	 */
	public static LogInspectionRuleOverride retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
		return  (LogInspectionRuleOverride) PersistentPeer.retrieveByPK(new LogInspectionRuleOverride(), primaryKeyID, session);		
	}
	
	/**
	 * Select LogInspectionRuleOverride objects out of the database from the corresponding table that match the criteria
	 * given in criteria.
	 * 
	 * @param criteria Criteria object that will be used to find matching objects
	 * @param session Tenanted Session object.
	 * @return List of matching LogInspectionRuleOverride objects
	 * @throws SQLException 
	 */
	public static List<LogInspectionRuleOverride> doSelect(Criteria criteria, TNSession session) throws SQLException {
		return PersistentPeer.doSelect(LogInspectionRuleOverride.class, criteria, session);
	}
	
	/**
	 * Return a count of all rows matching criteria
	 * 
	 * @param criteria Criteria object that will be used to count matching objects
	 * @param session Tenanted Session object.
	 * @return count of matching objects or 0 if none match
	 * @throws SQLException 
	 */
	public static int doCount (Criteria criteria, TNSession session) throws SQLException {
		return PersistentPeer.doCount(LogInspectionRuleOverride.class, criteria, session);
	}
	
	/**
	 * Update LogInspectionRuleOverride objects.
	 *
	 * @param values Names/values to be updated in the table
	 * @param where Matching parameters for each row that should be updated
	 * @param session Tenanted Session object.
	 */
	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
		// Update and delete work on the table name directly, so they act on raw rows without
		// loading objects.
		PersistentPeer.doUpdate(LogInspectionRuleOverride.TABLE_NAME, values, where, session);
	}
	
	/**
	 * Delete any LogInspectionRuleOverride objects that match the parameters in where.
	 * 
	 * @param where Matching parameters for each row that should be deleted
	 * @param session Tenanted Session object.
	 */
	public static void doDelete(Where where, TNSession session) throws SQLException {
		PersistentPeer.doDelete(LogInspectionRuleOverride.TABLE_NAME, where, session);
	}
    
    /**
     * Create an XML node consisting of all of the LogInspectionRuleOverride objects in items.
     * 
     * @param items Objects to be serialized as XML nodes
     * @param writer XMLWriter that will be used to generate the XML node
     * @param itemsRetrievalSession session object for tenanted database access
     * @throws Exception
     */
    public static void toXML(Collection<LogInspectionRuleOverride> items, XMLWriter writer, ITNSession itemsRetrievalSession) throws Exception {
        PersistentPeer.toXML(LogInspectionRuleOverride.class, items, writer, itemsRetrievalSession);
    }
    
    /**
     * Host overrides are added first, then profile overrides, with no de-duplication. A null host
     * or an empty or null chain skips that query, so both absent gives an empty list. Example:
     * hostID 7 and chain [3, 1] return the rows with HostID=7 followed by the rows whose
     * SecurityProfileID is 3 or 1.
     */
    public static List<LogInspectionRuleOverride> getLogInspectionRuleOverridesFor(Integer hostID, LinkedList<Integer> profileChain, TNSession session) throws SQLException {
    	
    	List<LogInspectionRuleOverride> overrides = new ArrayList<LogInspectionRuleOverride> ();
    	
    	if (hostID != null) {
	    	Criteria c = new Criteria();
	    	c.where(LogInspectionRuleOverride.HOSTID, hostID);
	    	overrides.addAll(doSelect(c, session));
    	}
    	
    	if (profileChain != null && profileChain.size()>0) {
    		// An IN filter over the chain's IDs; the chain's order does not set the order of the
    		// rows returned.
    		overrides.addAll (doSelect(new Criteria(new Where (LogInspectionRuleOverride.TABLE_NAME, LogInspectionRuleOverride.SECURITYPROFILEID, Where.IN, Types.INTEGER, profileChain.toArray())), session));
    	}

    	return overrides;
    	
    }
    
    /**
     * Same as the lookup above, but each query is also limited to the given rule ID.
     */
    public static List<LogInspectionRuleOverride> getLogInspectionRuleOverridesFor(Integer hostID, LinkedList<Integer> profileChain, Integer logInspectionRuleID, TNSession session) throws SQLException {
    	
    	List<LogInspectionRuleOverride> l = new ArrayList<LogInspectionRuleOverride> ();
    	
    	if (hostID != null) {
	    	Criteria c = new Criteria();
	    	Where w1 = new Where(LogInspectionRuleOverride.HOSTID, hostID);
	    	Where w2 = new Where(LogInspectionRuleOverride.LOGINSPECTIONRULEID, logInspectionRuleID);
	    	c.where(w1, Where.AND, w2);
	    	l.addAll(doSelect(c, session));
    	}
    	
    	if (profileChain != null && profileChain.size()>0) {
    		Where w1 = new Where (LogInspectionRuleOverride.TABLE_NAME, LogInspectionRuleOverride.SECURITYPROFILEID, Where.IN, Types.INTEGER, profileChain.toArray());
    		Where w2 = new Where (LogInspectionRuleOverride.LOGINSPECTIONRULEID, logInspectionRuleID);
    		Where w = new Where (w1, Where.AND, w2);
    		l.addAll(doSelect(new Criteria(w), session));
    	}

    	return l;
    }

	/**
	 * Both single items are wrapped in one-element lists so that every overload ends in the same
	 * collection-based apply.
	 */
	public static void apply(LogInspectionRule logInspectionRule, LogInspectionRuleOverride logInspectionRuleOverride, boolean indicateProfileOverrides, LinkedList<Integer> profileChain) {

        Collection<LogInspectionRule> l1 = new ArrayList<LogInspectionRule> ();
        l1.add(logInspectionRule);
        Collection<LogInspectionRuleOverride> l2 = new ArrayList<LogInspectionRuleOverride> ();
        l2.add(logInspectionRuleOverride);
        
        apply(l1, l2, indicateProfileOverrides, profileChain);
    
    }

	
	public static void apply(LogInspectionRule logInspectionRule, Collection<LogInspectionRuleOverride> logInspectionRuleOverrides, boolean indicateProfileOverrides, LinkedList<Integer> profileChain) {
		Collection<LogInspectionRule> onePortCollection = new ArrayList<LogInspectionRule> ();
		onePortCollection.add(logInspectionRule);
        apply(onePortCollection, logInspectionRuleOverrides, indicateProfileOverrides, profileChain);
	}
	
    public static void apply(Collection<LogInspectionRule> logInspectionRules, Collection<LogInspectionRuleOverride> logInspectionRuleOverrides, boolean indicateProfileOverrides, LinkedList<Integer> profileChain) {
    	// How overrides are matched to rules and how the profile chain is used is decided in
    	// RuleOverrideUtils; this overload only passes its arguments through.
    	RuleOverrideUtils.apply(logInspectionRules, logInspectionRuleOverrides, indicateProfileOverrides, profileChain);
    }
    
	/**
	 * Un-Relative Descriptions (Full Descriptions)
	 */
    
    public static void getFullDescription(AuditBuilder auditBuilder, ResourceManager resourceManager, Date date, Document snapshot, TNSession session) throws Exception {
        // The override rows are rebuilt from the snapshot document, not read from the live table.
        List<LogInspectionRuleOverride> log = SystemEventPeer.getPersistentObjectsFromSnapshot(LogInspectionRuleOverride.class, snapshot);
    	
        // The heading is written only when the snapshot holds overrides. Entries are written at
        // depth 1, and afterwards depth is reset to 0 and a blank line ends the block.
        if (log.size()>0) {
            auditBuilder.append(resourceManager.getString("all.audit.logInspectionRuleOverrides"));
        	for (LogInspectionRuleOverride logInspectionRuleOverride : log) {
        		auditBuilder.setDepth(1);
        		// The rule is loaded as it was at date; if none is found, that override is skipped
        		// without a message.
        		LogInspectionRule logInspectionRule = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, logInspectionRuleOverride.getLogInspectionRuleID(), date, session);
        		if (logInspectionRule!=null) {
        			String summary = LogInspectionRuleOverridePeer.getSummaryFromLogInspectionRuleWithOverride(logInspectionRule, logInspectionRuleOverride, date, session);
        			auditBuilder.append(resourceManager.format("all.audit.logInspectionRuleOverride", new Object[] {logInspectionRule.getName(), summary}));
        		}
        	}
        	auditBuilder.setDepth(0);
        	auditBuilder.append("");
        }
        
    }

	/**
	 * Relative Descriptions (Changed Descriptions)
	 */
	public static void getChangedDescription(AuditBuilder auditBuilder, ResourceManager resourceManager, Date date, Document snapshot, Date lastDate, Document lastSnapshot, TNSession session) throws Exception {
        
        // Compares the overrides in the previous snapshot with those in the current one, keyed by
        // rule ID. If two overrides in a snapshot share a rule ID, for example one for a host and
        // one for a profile, the later one in the list replaces the earlier in the map.
        List<LogInspectionRuleOverride> wasLogInspectionRuleOverrides = SystemEventPeer.getPersistentObjectsFromSnapshot(LogInspectionRuleOverride.class, lastSnapshot);
        List<LogInspectionRuleOverride> isLogInspectionRuleOverrides = SystemEventPeer.getPersistentObjectsFromSnapshot(LogInspectionRuleOverride.class, snapshot);
		
        HashMap<Integer, LogInspectionRuleOverride> wasLogInspectionRulePortOverrideIDs = new HashMap<Integer, LogInspectionRuleOverride> ();
        HashMap<Integer, LogInspectionRuleOverride> isLogInspectionRulePortOverrideIDs = new HashMap<Integer, LogInspectionRuleOverride> ();
        
        for (LogInspectionRuleOverride logInspectionRuleOverride : wasLogInspectionRuleOverrides) {
            wasLogInspectionRulePortOverrideIDs.put(logInspectionRuleOverride.getLogInspectionRuleID(), logInspectionRuleOverride);
        }
        for (LogInspectionRuleOverride logInspectionRuleOverride : isLogInspectionRuleOverrides) {
            isLogInspectionRulePortOverrideIDs.put(logInspectionRuleOverride.getLogInspectionRuleID(), logInspectionRuleOverride);
        }

        // A rule ID only in the new snapshot is reported as created; one in both is reported as
        // updated only if its summary text changed. IDs only in the old snapshot are handled by
        // the loop further down.
        for (Integer logInspectionRuleID : isLogInspectionRulePortOverrideIDs.keySet()) {
            if (!wasLogInspectionRulePortOverrideIDs.containsKey(logInspectionRuleID)) {
                LogInspectionRuleOverride logInspectionRuleOverride = isLogInspectionRulePortOverrideIDs.get(logInspectionRuleID);
                LogInspectionRule logInspectionRule = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, logInspectionRuleOverride.getLogInspectionRuleID(), date, session);
                if (logInspectionRule!=null) {
                	String summary = LogInspectionRuleOverridePeer.getSummaryFromLogInspectionRuleWithOverride(logInspectionRule, logInspectionRuleOverride, date, session);
                    auditBuilder.append(resourceManager.format("all.audit.logInspectionRuleOverrideCreated", new Object[] {logInspectionRule.getName(), summary}));
                } else {
                    // Only the created case logs a missing rule; the updated and removed cases
                    // skip it without a message.
                    log.warn("Unable to retrieve log inspection rule from history for audit logs: id=" + logInspectionRuleOverride.getLogInspectionRuleID() + ", timestamp=" + date.getTime());
                }
            } else {
                LogInspectionRuleOverride wasLogInspectionRuleOverride = wasLogInspectionRulePortOverrideIDs.get(logInspectionRuleID);
                LogInspectionRuleOverride isLogInspectionRuleOverride = isLogInspectionRulePortOverrideIDs.get(logInspectionRuleID);
                
                // Both rules are read from history as of date, so the two summaries differ only by
                // their overrides. The old summary is populated as of lastDate, the new one as of
                // date.
                LogInspectionRule wasLogInspectionRule = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, wasLogInspectionRuleOverride.getLogInspectionRuleID(), date, session);
                // The same rule ID and date are loaded a second time, so the two summaries do not
                // share one rule object, which the summary helper modifies.
                LogInspectionRule isLogInspectionRule = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, isLogInspectionRuleOverride.getLogInspectionRuleID(), date, session);
                
                // Only the first load is null-checked, since the second used the same rule ID and
                // date.
                if (wasLogInspectionRule != null) {
                	String summaryWas = LogInspectionRuleOverridePeer.getSummaryFromLogInspectionRuleWithOverride(wasLogInspectionRule, wasLogInspectionRuleOverride, lastDate, session);
                	String summaryIs = LogInspectionRuleOverridePeer.getSummaryFromLogInspectionRuleWithOverride(isLogInspectionRule, isLogInspectionRuleOverride, date, session);
                	// Nothing is written when the summary text is unchanged, even if stored
                	// override values differ.
                	if (!summaryWas.equals(summaryIs)) {
                		auditBuilder.append(resourceManager.format("all.audit.logInspectionRuleOverrideUpdated", new Object[] {isLogInspectionRule.getName(), summaryWas, summaryIs}));
                	}
                }
            }
        }
            
        for (Integer logInspectionRuleID : wasLogInspectionRulePortOverrideIDs.keySet()) {
            if (!isLogInspectionRulePortOverrideIDs.containsKey(logInspectionRuleID)) {
                LogInspectionRuleOverride logInspectionRuleOverride = wasLogInspectionRulePortOverrideIDs.get(logInspectionRuleID);
                // The removal message names the rule as it was at date, the time of the current
                // snapshot.
                LogInspectionRule logInspectionRule = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, logInspectionRuleOverride.getLogInspectionRuleID(), date, session);
                if (logInspectionRule != null) {
                    auditBuilder.append(resourceManager.format("all.audit.logInspectionRuleOverrideRemoved", new Object[] {logInspectionRule.getName()}));
                }
            }
        }
        
	}

    /**
     * Builds a one-element profile chain from the override's profile ID, or an empty chain for a
     * host override. It applies the override with summary flags on, fills the summary fields from
     * history as of date and returns the summary text; the passed rule is left modified.
     */
    private static String getSummaryFromLogInspectionRuleWithOverride(LogInspectionRule logInspectionRule, LogInspectionRuleOverride logInspectionRuleOverride, Date date, TNSession session) throws SQLException {
        LinkedList<Integer> tempChain = new LinkedList<Integer> ();
        if (logInspectionRuleOverride.getSecurityProfileID() != null) {
        	tempChain.add(logInspectionRuleOverride.getSecurityProfileID());
        }
        LogInspectionRuleOverridePeer.apply(logInspectionRule, logInspectionRuleOverride, true, tempChain);
        logInspectionRule.populateSummaryFieldsFromHistory(date, session.getContext());
        return logInspectionRule.getSummarySummary();
    }

}
