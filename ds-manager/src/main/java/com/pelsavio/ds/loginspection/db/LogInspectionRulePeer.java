package com.pelsavio.ds.loginspection.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.util.HostRecommendationContainer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for reading and writing rows of the loginspectionrules table.
 */
public class LogInspectionRulePeer extends PersistentPeer {

	protected static final Log log = LogFactory.getLog(LogInspectionRulePeer.class);	
	
	/**
	 * Return a LogInspectionRule object with primary key equal to primaryKeyID.
	 * 
	 * @param primaryKeyID Value of the primary key for the row to be retrieved.
	 * @param session Tenanted Session object.
	 */
	public static LogInspectionRule retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
		return  (LogInspectionRule) PersistentPeer.retrieveByPK(new LogInspectionRule(), primaryKeyID, session);		
	}
	
	/**
	 * Select LogInspectionRule objects out of the database from the corresponding table that match the criteria
	 * given in criteria.
	 * 
	 * @param criteria Criteria object that will be used to find matching objects
	 * @param session session object for tenanted database access
	 * 
	 * @return List of LogInspectionRule objects
	 * @throws SQLException 
	 */
	public static List<LogInspectionRule> doSelect(Criteria criteria, ITNSession session) throws SQLException {
		return PersistentPeer.doSelect(LogInspectionRule.class, criteria, session);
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
		return PersistentPeer.doCount(LogInspectionRule.class, criteria, session);
	}
	
	/**
	 * Update LogInspectionRule objects.
	 *
	 * @param values Names/values to be updated in the table
	 * @param where Matching parameters for each row that should be updated
	 * @param session Tenanted Session object.
	 */
	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
		// This table name must match the one LogInspectionRule maps to and the name that
		// LogInspectionRuleOverride's foreign key references.
		PersistentPeer.doUpdate("loginspectionrules", values, where, session);
	}
	
	/**
	 * Delete any LogInspectionRule objects that match the parameters in where.
	 * 
	 * @param where Matching parameters for each row that should be deleted
	 * @param session Tenanted Session object.
	 */
	public static void doDelete(Where where, TNSession session) throws SQLException {
		// Deletes every matching row. The cascading foreign key in loginspectionruleoverrides also
		// removes those rules' overrides.
		PersistentPeer.doDelete("loginspectionrules", where, session);
	}
	
	/**
	 * Delete a LogInspectionRule object.
	 * 
	 * @param toDelete LogInspectionRule to be deleted
	 * @param session Tenanted Session object.
	 */
	public static void doDelete(LogInspectionRule toDelete, TNSession session) throws SQLException {
		PersistentPeer.doDelete(toDelete, session);
	}
	
    /**
     * Create an XML node consisting of all of the LogInspectionRule objects in items.
     * 
     * @param items Objects to be serialized as XML nodes
     * @param writer XMLWriter that will be used to generate the XML node
     * @param session session object for tenanted database access
     */
    public static void toXML(Collection<LogInspectionRule> items, XMLWriter writer, ITNSession session) throws Exception {
        PersistentPeer.toXML(LogInspectionRule.class, items, writer, session);
    }
    
    /**
     * Retrieve a unique name for a LogInspectionRule.
     * 
     * @param defaultName Name to be used as the base name
     * @param session session object for tenanted database access
     * 
     * @return String -- Unique name
     */
    public static String getUniqueName(String defaultName, TNSession session) throws SQLException {
        // Uniqueness is checked against the Name column, using defaultName as the base.
        return PersistentPeer.getUniqueName(LogInspectionRule.class, "Name", defaultName, session);
    }

	/**
	 * Populate all of the summary fields for each LogInspectionRule in list.
	 * 
	 * @param logInspectionRules Collection of LogInspectionRule to populate
	 * @param checkedOutObjects List of checked-out objects for current context
	 * @param hostRecommendationContainer Collection of recommendations for the host owning logInspectionRules
	 * @param context context of object for retrieving required tables
	 */
	public static void populateSummaryFields(List<LogInspectionRule> logInspectionRules, List<CheckedOutObject> checkedOutObjects, HostRecommendationContainer hostRecommendationContainer, ILimitedContext context) throws SQLException {
		// Every rule shares the same checked-out list, recommendation container and context.
		for (LogInspectionRule ir : logInspectionRules) {
			ir.populateSummaryFields(checkedOutObjects, hostRecommendationContainer, context);
		}
	}
	
    /**
     * The "logInspectionRuleID" parameter must be present. A value of 0 means a new, unsaved rule.
     * Any other value is loaded by primary key.
     */
    public static LogInspectionRule createOrRetrieveLogInspectionRule(IParameters parameters, TNSession session) throws SQLException {
        Integer logInspectionRuleID = parameters.getParameterAsInteger("logInspectionRuleID");
        LogInspectionRule returnLogInspectionRule;
        // Compared with equals on the value, so the result does not depend on Integer instance
        // identity.
        if (logInspectionRuleID.equals(Integer.valueOf(0))) {
            returnLogInspectionRule = new LogInspectionRule();
        } else {
            returnLogInspectionRule = LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, session);
        }
        return returnLogInspectionRule;
    }


}
