package com.pelsavio.ds.integrity.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.RuleOverrideUtils;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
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

/**
 * The <code>IntegrityRuleOverridePeer</code> class performs database actions for the IntegrityRuleOverride database object.
 */
public class IntegrityRuleOverridePeer extends PersistentPeer {
    /**
     * Written to only by getChangedDescription, when an added override's integrity rule cannot be
     * found in history.
     */
    private static final Log log = LogFactory.getLog(IntegrityRuleOverridePeer.class);

    /**
     * Retrieves an IntegrityRuleOverride by its primary key value.
     * @param primaryKeyID the Integer ID (primary key) for the IntegrityRuleOverride.
     * @param session the session initiating this request.
     * @return the IntegrityRuleOverride with the given ID, or null if there is none.
     */
    public static IntegrityRuleOverride retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        // The empty IntegrityRuleOverride tells the generic lookup which object type to fill. The
        // result is cast back, and null means no row has that key.
        return (IntegrityRuleOverride)retrieveByPK(new IntegrityRuleOverride(), primaryKeyID, session);
    }

    /**
     * Retrieves IntegrityRuleOverrides based on a given criteria.
     * @param criteria the criteria where clauses on which to filter the selection.
     * @param session the session initiating this request.
     * @return a <code>List</code> of the IntegrityRuleOverrides found with the given criteria.
     */
    public static List<IntegrityRuleOverride> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return doSelect(IntegrityRuleOverride.class, criteria, session);
    }

    /**
     * Retrieves a count of IntegrityRuleOverrides based on a given criteria.
     * @param criteria the criteria where clauses on which to filter the count.
     * @param session the session initiating this request.
     * @return the integer count of IntegrityRuleOverrides that match the given criteria.
     */
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return doCount(IntegrityRuleOverride.class, criteria, session);
    }

    /**
     * Updates IntegrityRuleOverride records with the given <code>Values</code> where the primary key matches/is in the
     * given <code>Where</code>.
     * @param values the <code>Values</code> to which to update the records.
     * @param where the <code>Where</code> to use to determine the key or keys to match for the update.
     * @param session the session initiating this request.
     */
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        // Uses the table name constant from IntegrityRuleOverride so that this peer and the object
        // always name the same table. The Where alone decides how many rows change.
        doUpdate(IntegrityRuleOverride.TABLE_NAME, values, where, session);
    }

    /**
     * Deletes an IntegrityRuleOverride from the database by primary key. More than one record can be deleted if multiple records
     * match the primary key field and value.
     * @param where the WHERE contains the field and value to match the primary key to determine the record(s) to delete.
     *              (This Where should only ever use the single field defined as the primary key.)
     * @param session the session initiating this request.
     */
    public static void doDelete(Where where, TNSession session) throws SQLException {
        // Like doUpdate, this deletes every row the Where matches, so a Where on a non-key field
        // can remove many overrides.
        doDelete(IntegrityRuleOverride.TABLE_NAME, where, session);
    }

    /**
     * Creates and outputs XML for the given <code>Collection</code> of IntegrityRuleOverrides and using the given
     * <code>XMLWriter</code>.
     * @param items the <code>Collection</code> of IntegrityRuleOverrides to convert to XML.
     * @param writer the object that will convert the return from this method into XML.
     * @param session the session initiating this request.
     * @throws Exception
     */
    public static void toXML(Collection<IntegrityRuleOverride> items, XMLWriter writer, ITNSession session) throws Exception {
        toXML(IntegrityRuleOverride.class, items, writer, session);
    }

    /**
     * Gets the IntegrityRuleOverrides that apply to the given host ID. This method assumes that if an override is set at the host
     * level, then no other overrides apply. If an override is not set at the host level, then this method searches at each level of
     * the security profile chain for a rule override.
     * <ul>
     * <li>See {@link #getIntegrityRuleOverridesFor(Integer, LinkedList, Integer, TNSession)} for a method that filters by Integrity Rule ID.</li>
     * <li>See {@link #apply(IntegrityRule, Collection, boolean, LinkedList)} for a method that applies the overrides to an Integrity Rule.</li>
     * </ul>
     * @param hostID the ID of the host to filter on when getting overrides. This is rarely null, but if it is, only overrides that apply
     *               to host groups will be returned.
     * @param profileChain the LinkedList of Security Profile IDs for the security profile chain that may be applied to the host.
     *                     The first Security Profile ID in the list will be the one that applies to the host. (Note: overrides at
     *                     higher levels, those that do not apply to the host, will not be returned.)
     * @param session the session initiating this request.
     * @return a <code>List</code> of IntegrityRuleOverrides.
     */
    public static List<IntegrityRuleOverride> getIntegrityRuleOverridesFor(Integer hostID, LinkedList<Integer> profileChain, TNSession session) throws SQLException {
        // Resolving host level against the profile chain happens in RuleOverrideUtils. The new
        // IntegrityRuleOverride only tells it which override type to build.
        return RuleOverrideUtils.getRuleOverridesFor(hostID, profileChain, new IntegrityRuleOverride(), session);
    }

    /**
     * Gets the IntegrityRuleOverrides that apply to the given host ID for a particular IntegrityRuleID. This method assumes that if an
     * override is set at the host level, then no other overrides apply. If an override is not set at the host level, then this method
     * searches at each level of the security profile chain for the rule ID override.
     * <ul>
     * <li>See {@link #getIntegrityRuleOverridesFor(Integer, LinkedList, TNSession)} for a method that doesn't filter by Integrity Rule ID.</li>
     * <li>See {@link #apply(IntegrityRule, Collection, boolean, LinkedList)} for a method that applies the overrides to an Integrity Rule.</li>
     * </ul>
     * @param hostID the ID of the host to filter on when getting overrides. This is rarely null, but if it is, only overrides that apply
     *               to host groups will be returned.
     * @param profileChain the LinkedList of Security Profile IDs for the security profile chain that may be applied to the host.
     *                     The first Security Profile ID in the list will be the one that applies to the host. (Note: overrides at
     *                     higher levels, those that do not apply to the host, will not be returned.)
     * @param integrityRuleID the id of the Integrity Rule to filter on for which to get overrides.
     * @param session the session initiating this request.
     * @return a <code>List</code> of IntegrityRuleOverrides.
     */
    public static List<IntegrityRuleOverride> getIntegrityRuleOverridesFor(Integer hostID, LinkedList<Integer> profileChain, Integer integrityRuleID, TNSession session) throws SQLException {
        // Same host and chain resolution as the overload above, narrowed to a single integrity
        // rule ID.
        return RuleOverrideUtils.getRuleOverridesFor(hostID, profileChain, integrityRuleID, new IntegrityRuleOverride(), session);
    }

    /**
     * This method applies one IntegrityRuleOverride to a given IntegrityRule.
     * <ul>
     * <li>See {@link IntegrityRule#getSummarySummary()} for short summaries.</li>
     * </ul>
     * @param integrityRule the IntegrityRule to which to apply the override.
     * @param integrityRuleOverride the IntegrityRuleOverride to apply to the integrityRule.
     * @param indicateProfileOverrides if true, overridden summaries and descriptions will be formatted to make them clearer when
     *                                 there are conflicting settings.
     * @param profileChain the LinkedList of Security Profile IDs for the security profile chain that may be applied to the host.
     *                     The first Security Profile ID (NULL for the root-level) in the list will be the one that applies to the
     *                     host. (Note: overrides at higher levels, those that do not apply to the host, will NOT be applied.)
     */
    public static void apply(IntegrityRule integrityRule, IntegrityRuleOverride integrityRuleOverride, boolean indicateProfileOverrides, LinkedList<Integer> profileChain) {
        // Wraps the single rule and the single override in one-element lists, so that every apply
        // variant runs the same RuleOverrideUtils logic.
        Collection<IntegrityRule> integrityRules = new ArrayList<IntegrityRule>();
        integrityRules.add(integrityRule);
        Collection<IntegrityRuleOverride> integrityRuleOverrides = new ArrayList<IntegrityRuleOverride>();
        integrityRuleOverrides.add(integrityRuleOverride);
        apply(integrityRules, integrityRuleOverrides, indicateProfileOverrides, profileChain);

    }

    /**
     * This method applies multiple IntegrityRuleOverrides to one Integrity Rule. The overrides are applied to the
     * Integrity Rule based on their order in the given list.
     * <ul>
     * <li>See {@link IntegrityRule#getSummarySummary()} for short summaries.</li>
     * </ul>
     * @param integrityRule the IntegrityRule to which to apply the override.
     * @param integrityRuleOverrides one IntegrityRuleOverride (or more) to apply to the integrityRule.
     * @param indicateProfileOverrides if true, overridden summaries and descriptions will be formatted to make them clearer when
     *                                 there are conflicting settings.
     * @param profileChain the LinkedList of Security Profile IDs for the security profile chain that may be applied to the host.
     *                     The first Security Profile ID (NULL for the root-level) in the list will be the one that applies to the
     *                     host. (Note: overrides at higher levels, those that do not apply to the host, will NOT be applied.)
     */
    public static void apply(IntegrityRule integrityRule, Collection<IntegrityRuleOverride> integrityRuleOverrides,
            boolean indicateProfileOverrides, LinkedList<Integer> profileChain) {
        // Only the rule is wrapped. The caller's override collection is passed through as given,
        // so its iteration order is the order the overrides are applied in.
        Collection<IntegrityRule> integrityRules = new ArrayList<IntegrityRule>();
        integrityRules.add(integrityRule);
        apply(integrityRules, integrityRuleOverrides, indicateProfileOverrides, profileChain);
    }


    /**
     * This method applies one IntegrityRuleOverride (or more) to a given Collection of Integrity Rules. The overrides are applied to all
     * of the given Integrity Rules based on their order in the given list.
     * <ul>
     * <li>See {@link IntegrityRule#getSummarySummary()} for short summaries.</li>
     * </ul>
     * @param integrityRules the Collection of IntegrityRules to which to apply the override.
     * @param integrityRuleOverrides one IntegrityRuleOverride (or more) to apply to the IntegrityRules in the integrityRules Collection.
     * @param indicateProfileOverrides if true, overridden summaries and descriptions will be formatted to make them clearer when
     *                                 there are conflicting settings.
     * @param profileChain the LinkedList of Security Profile IDs for the security profile chain that may be applied to the host.
     *                     The first Security Profile ID (NULL for the root-level) in the list will be the one that applies to the
     *                     host. (Note: overrides at higher levels, those that do not apply to the host, will NOT be applied.)
     */
    public static void apply(Collection<IntegrityRule> integrityRules, Collection<IntegrityRuleOverride> integrityRuleOverrides,
            boolean indicateProfileOverrides, LinkedList<Integer> profileChain) {
        // Every apply overload ends here. The rules in the collection are changed in place.
        RuleOverrideUtils.apply(integrityRules, integrityRuleOverrides, indicateProfileOverrides, profileChain);
    }

    /**
     * Finds IntegrityRuleOverride objects contained in a snapshot of the System Event and inserts a 'full' description
     * into the technical details of the audit message.
     * @param auditBuilder the object to use to construct the audit details.
     * @param date the timestamp of the event.
     * @param snapshot the content of every persistent object that changed or did not change as a result of the event.
     * @param session the session initiating this request.
     */
    public static void getFullDescription(AuditBuilder auditBuilder, Date date, Document snapshot, TNSession session) throws Exception {
        // Only overrides recorded in this event's snapshot are described. If there are none,
        // nothing is appended, not even the heading.
        List<IntegrityRuleOverride> integrityRuleOverrides = SystemEventPeer.getPersistentObjectsFromSnapshot(IntegrityRuleOverride.class, snapshot);
        if (integrityRuleOverrides.size() > 0) {
            ResourceManager rm = ResourceManager.getInstance(session.getLocale(), IntegrityPluginConstants.NAMESPACE);
            auditBuilder.append(rm.getString("all.audit.integrityRuleOverrides"));
            for (IntegrityRuleOverride integrityRuleOverride : integrityRuleOverrides) {
                // Each override line is indented one level under the heading. Depth is set back to
                // 0 after the loop so that later audit sections start at the top level.
                auditBuilder.setDepth(1);
                // The rule is read as it was at the event's timestamp, not as it is now. An
                // override whose rule is missing from history is skipped without a log entry.
                IntegrityRule integrityRule = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class,
                    integrityRuleOverride.getIntegrityRuleID(), date, session);
                if (integrityRule != null) {
                    // Generate the Summary string with the override content.
                    String summary = getSummaryFromIntegrityRuleWithOverride(
                        integrityRule, integrityRuleOverride, date, session);
                    auditBuilder.append(rm.format("all.audit.integrityRuleOverride",
                        new Object[] { integrityRule.getName(), summary }));
                }
            }
            auditBuilder.setDepth(0);
            // A blank line closes the override section of the audit text.
            auditBuilder.append("");
        }
    }

    /**
     * This method describes the changes in the state of the IntegrityRuleOverride object(s) contained in the
     * technical details of a system event. It describes the change from the old state to the new state of the objects.
     * @param auditBuilder the object to use to construct the audit details.
     * @param date the timestamp of the most recent event.
     * @param snapshot the content of every persistent object that changed or did not change as a result of the event.
     * @param lastDate the timestamp of the previous event.
     * @param lastSnapshot the content of every persistent object that changed or did not change prior to the most recent event.
     * @param session the session initiating this request.
     */
    public static void getChangedDescription(AuditBuilder auditBuilder, Date date, Document snapshot, Date lastDate,
        Document lastSnapshot, TNSession session) throws Exception {
        // Overrides are matched between the two snapshots by integrity rule ID, not by override
        // ID. If one snapshot holds two overrides for the same rule, the later one in the list
        // replaces the earlier in the map, and only that one is compared.
        List<IntegrityRuleOverride> wasIntegrityRuleOverrides = SystemEventPeer.getPersistentObjectsFromSnapshot(IntegrityRuleOverride.class, lastSnapshot);
        List<IntegrityRuleOverride> isIntegrityRuleOverrides = SystemEventPeer.getPersistentObjectsFromSnapshot(IntegrityRuleOverride.class, snapshot);
        HashMap<Integer, IntegrityRuleOverride> wasIntegrityRulePortOverrideIDs = new HashMap<Integer, IntegrityRuleOverride>();
        HashMap<Integer, IntegrityRuleOverride> isIntegrityRulePortOverrideIDs = new HashMap<Integer, IntegrityRuleOverride>();
        for (IntegrityRuleOverride override : wasIntegrityRuleOverrides) {
            wasIntegrityRulePortOverrideIDs.put(override.getIntegrityRuleID(), override);
        }
        for (IntegrityRuleOverride override : isIntegrityRuleOverrides) {
            isIntegrityRulePortOverrideIDs.put(override.getIntegrityRuleID(), override);
        }

        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), IntegrityPluginConstants.NAMESPACE);
        // Three cases are handled. A rule ID found only in the new snapshot is reported as
        // created. One found in both is reported as updated if its summary text differs. One found
        // only in the old snapshot is reported as removed by the second loop.
        for (Integer id : isIntegrityRulePortOverrideIDs.keySet()) {
            if (!wasIntegrityRulePortOverrideIDs.containsKey(id)) {
                // Integrity Rule Override that was added.
                IntegrityRuleOverride po = isIntegrityRulePortOverrideIDs.get(id);
                IntegrityRule rule = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class,
                    po.getIntegrityRuleID(), date, session);
                if (rule != null) {
                    // Generate the Summary string with the override content.
                    String summary = getSummaryFromIntegrityRuleWithOverride(
                        rule, po, date, session);
                    auditBuilder.append(rm.format("all.audit.integrityRuleOverrideCreated",
                        new Object[] { rule.getName(), summary }));
                } else {
                    // A missing rule is logged instead of thrown, so one lost history record does
                    // not stop the rest of the audit text.
                    log.warn("Unable to retrieve integrity rule from history for audit logs: id="
                        + po.getIntegrityRuleID() + ", timestamp=" + date.getTime());
                }
            } else {
                // Integrity Rule Override that may have been changed.
                IntegrityRuleOverride waspo = wasIntegrityRulePortOverrideIDs.get(id);
                IntegrityRuleOverride ispo = isIntegrityRulePortOverrideIDs.get(id);
                // Both lookups use the same rule ID, the map key, so the old and new summaries
                // describe one rule with different overrides.
                IntegrityRule wasct = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class,
                    waspo.getIntegrityRuleID(), date, session);
                IntegrityRule isct = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class,
                    ispo.getIntegrityRuleID(), date, session);
                // A change is detected only by comparing rendered summaries. An edit that leaves
                // the summary text the same produces no audit line.
                if (wasct != null) {
                    // Generate the Summary strings with the optional overrides.
                    String summaryWas = getSummaryFromIntegrityRuleWithOverride(
                        wasct, waspo, lastDate, session);
                    String summaryIs = getSummaryFromIntegrityRuleWithOverride(
                        isct, ispo, date, session);
                    if (!summaryWas.equals(summaryIs)) {
                        auditBuilder.append(rm.format("all.audit.integrityRuleOverrideUpdated",
                            new Object[] { isct.getName(), summaryWas, summaryIs }));
                    }
                }
            }
        }
        // Find Integrity Rule Overrides that were removed.
        for (Integer id : wasIntegrityRulePortOverrideIDs.keySet()) {
            // A removed override is reported by rule name only, with no summary.
            if (!isIntegrityRulePortOverrideIDs.containsKey(id)) {
                IntegrityRuleOverride po = wasIntegrityRulePortOverrideIDs.get(id);
                // If the rule cannot be found in history, nothing is appended and nothing is
                // logged.
                IntegrityRule rule = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class,
                    po.getIntegrityRuleID(), date, session);
                if (rule != null) {
                    auditBuilder.append(rm.format("all.audit.integrityRuleOverrideRemoved",
                        new Object[] { rule.getName() }));
                }
            }
        }
    }

    /**
     * Helper method to generate the summary string of an IntegrityRule with a single override applied.
     * @param integrityRule the IntegrityRule
     * @param integrityRuleOverride the IntegrityRuleOverride that is to be applied
     * @param date the timestamp of the event
     * @param session the session
     * @return a String version of the IntegrityRule after the Override has been applied.
     * @throws SQLException
     */
    private static String getSummaryFromIntegrityRuleWithOverride(IntegrityRule integrityRule,
        IntegrityRuleOverride integrityRuleOverride, Date date, TNSession session)
        throws SQLException {
        // The chain holds only the override's own security profile, or is empty when the override
        // has none. This makes the override's level count as the host's level, because apply skips
        // overrides from other levels of the chain.
        LinkedList<Integer> tempChain = new LinkedList<Integer>();
        if (integrityRuleOverride.getSecurityProfileID() != null) {
            tempChain.add(integrityRuleOverride.getSecurityProfileID());
        }
        // indicateProfileOverrides is true so that the summary marks overridden values. The passed
        // rule object is changed in place.
        IntegrityRuleOverridePeer.apply(integrityRule, integrityRuleOverride, true, tempChain);
        // Summary fields are filled only after the override is applied, so the summary shows the
        // overridden values.
        integrityRule.populateSummaryFieldsFromHistory(date, session.getContext());
        return integrityRule.getSummarySummary();
    }
}
