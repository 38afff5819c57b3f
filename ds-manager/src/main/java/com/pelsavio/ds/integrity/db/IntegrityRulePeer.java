package com.pelsavio.ds.integrity.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.util.HostRecommendationContainer;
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
 * The <code>IntegrityRulePeer</code> class performs database actions for the IntegrityRule
 * database object.
 */
public class IntegrityRulePeer extends PersistentPeer {
    /**
     * Retrieves an IntegrityRule by its primary key value.
     * @param primaryKeyID the Integer ID (primary key) for the IntegrityRule.
     * @param session the session initiating this request.
     * @return the IntegrityRule with the given ID, or null if there is none.
     */
    public static IntegrityRule retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        // The empty IntegrityRule gives the generic lookup the type to fill. The result is null
        // when no row has the key.
        return (IntegrityRule) PersistentPeer.retrieveByPK(new IntegrityRule(), primaryKeyID, session);
    }

    /**
     * Retrieves IntegrityRules based on a given criteria.
     * @param criteria the criteria where clauses on which to filter the selection.
     * @param session the session initiating this request.
     * @return a <code>List</code> of the IntegrityRules found with the given criteria.
     */
    public static List<IntegrityRule> doSelect(Criteria criteria, ITNSession session) throws SQLException {
        // Unlike the other methods here, this takes an ITNSession, so callers without a TNSession
        // can still select rules.
        return doSelect(IntegrityRule.class, criteria, session);
    }

    /**
     * Retrieves a count of IntegrityRules based on a given criteria.
     * @param criteria the criteria where clauses on which to filter the count.
     * @param session the session initiating this request.
     * @return the integer count of IntegrityRules that match the given criteria.
     */
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return doCount(IntegrityRule.class, criteria, session);
    }

    /**
     * Updates IntegrityRule records with the given <code>Values</code> where the primary key matches/is in the
     * given <code>Where</code>.
     * @param values the <code>Values</code> to which to update the records.
     * @param where the <code>Where</code> to use to determine the key or keys to match for the update.
     * @param session the session initiating this request.
     */
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        // The table name is a literal here and must match the table behind IntegrityRule. The
        // Where alone decides which rows change.
        doUpdate("integrityrules", values, where, session);
    }

    /**
     * Deletes an IntegrityRule from the database by primary key.
     * @param toDelete the <code>IntegrityRule</code> object to delete. The row in the database with the same
     * primary key as this integrity rule will be deleted.
     * @param session the session initiating this request.
     */
    public static void doDelete(IntegrityRule toDelete, TNSession session) throws SQLException {
        // Deletes the row whose primary key equals the object's. Other fields of toDelete do not
        // take part in the match.
        PersistentPeer.doDelete(toDelete, session);
    }

    /**
     * Deletes an IntegrityRule from the database by primary key. More than one record can be deleted if multiple records
     * match the primary key field and value.
     * @param where the WHERE contains the field and value to match the primary key to determine the record(s) to delete.
     *              (This Where should only ever use the single field defined as the primary key.)
     * @param session the session initiating this request.
     */
    public static void doDelete(Where where, TNSession session) throws SQLException {
        // The same literal table name as doUpdate. Every row the Where matches is deleted.
        doDelete("integrityrules", where, session);
    }

    /**
     * Creates and outputs XML for the given <code>Collection</code> of IntegrityRules and using the given
     * <code>XMLWriter</code>.
     * @param items the <code>Collection</code> of IntegrityRules to convert to XML.
     * @param writer the object that will convert the return from this method into XML.
     * @param session the session initiating this request.
     * @throws Exception
     */
    public static void toXML(Collection<IntegrityRule> items, XMLWriter writer, ITNSession session) throws Exception {
        toXML(IntegrityRule.class, items, writer, session);
    }

    /**
     * Converts a given proposed name into a name that is unique in the integrity rules table.
     * Following creation or update of a name with the return from this method, it is possible, due to a
     * race condition in this design, that duplicate names still exist in the table and that no SQL Exceptions will occur.
     * This one-to-one mapping has the possibility for two requests to create/update the same name
     * at the same time and check this method for a similar unique name. Both will succeed in the creation/update of this
     * name and then potentially no error will be thrown. However, if the database enforces uniqueness in this table's
     * Name column then this method will throw a SQLException that should propagated to the UI for the user to retry the
     * operation.
     * @param defaultName the first choice name to use if it is not being used by another object.
     * @param tnSession the TNSession initiating this request.
     * @return a unique name based on the given defaultName, or null if a unique name was not resolved.
     * @throws SQLException if there is an error accessing the data to determine if the proposed name is unique.
     */
    public static String getUniqueName(String defaultName, TNSession tnSession) throws SQLException {
        // Uniqueness is checked against the Name column of IntegrityRule only. The result may be
        // null, and callers must handle that case.
        return getUniqueName(IntegrityRule.class, "Name", defaultName, tnSession);
    }

    /**
     * This method populates the Summary and Description and Default Summary fields of Integrity Rules.
     * See {@link IntegrityRule#populateSummaryFields(List, HostRecommendationContainer, ILimitedContext)} for details of this method.
     * @param integrityRules the Integrity Rules to populate with data.
     * @param checkedOutObjects a List of checked out objects that override a Integrity Rule. This is required to set the Is
     *            Overridden and Modified flags if a rule is checked out for a particular security profile. If null,
     *            the calculation is skipped and the data will simply not be populated.
     * @param hostRecommendationContainer the HostRecommendationContainer for which to display Integrity Rules.  If null, these
     *            rules do not have a default state.
     * @param tnSession the TNSession initiating this request.
     * @throws SQLException
     */
    public static void populateSummaryFields(List<IntegrityRule> integrityRules,
            List<CheckedOutObject> checkedOutObjects, HostRecommendationContainer hostRecommendationContainer, TNSession tnSession) throws SQLException {
        // Rules are populated one by one. An SQLException stops the loop, so earlier rules keep
        // their populated fields and later ones get none.
        for (IntegrityRule ir : integrityRules) {
            ir.populateSummaryFields(checkedOutObjects, hostRecommendationContainer, tnSession.getContext());
        }
    }

    /**
     * When creating a new Integrity Rule, the user will be creating a parameter list and this method will be called
     * to take that list and create a new Integrity Rule in the servlet code and may call it something like:
     * <pre>
     * integrityRule = ictPeer.createOrRetrieveIntegrityRule(parameters, tnSession);
     * integrityRule.update(parameters);
     * </pre>
     * In the case of an existing Integrity Rule the returned integrity rule will be retrieved from the database
     * and additional processing will happen in the 2-step update code.
     * @param parameters the list of parameters the object is going to use to create itself.
     * @param tnSession the tnSession this method call is using
     * @return an IntegrityRule object that was either newly created on or retrieved based on the parameters passed in 
     * @throws SQLException if the Integrity Rule retrieval fails
     */
    public static IntegrityRule createOrRetrieveIntegrityRule(IParameters parameters, TNSession tnSession) throws SQLException {
        // The integrityRuleID parameter must be present. The equals call below is made on it
        // directly, so a null value throws NullPointerException.
        Integer integrityRuleID = parameters.getParameterAsInteger("integrityRuleID");

        IntegrityRule returnIntegrityRule;
        // 0 marks a new rule. equals compares values, so any Integer holding 0 matches.
        if (integrityRuleID.equals(new Integer(0))) {
            returnIntegrityRule = new IntegrityRule();
        } else {
            // retrieveByPK returns null when no rule has this ID, so the caller can receive null.
            returnIntegrityRule = IntegrityRulePeer.retrieveByPK(integrityRuleID,tnSession);
        }
        return returnIntegrityRule;
    }

    /**
     * Makes no changes to the given criteria.
     * @param crit the filter used for log collection
     */
    public static void populateIntegrityRuleCriteriaForLogCollection(Criteria crit) {}
}
