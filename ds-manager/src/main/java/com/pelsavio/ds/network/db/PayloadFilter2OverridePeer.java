/*
 * Static data access and audit helpers for payload filter rule overrides. Select, count, update,
 * delete and XML export pass the override class or its table name to PersistentPeer, and lookups
 * by host and profile chain go to RuleOverrideUtils. The three apply overloads wrap a single rule
 * or a single override into one-element lists and all end in the collection form, which changes
 * the rules in memory. The two audit methods read overrides from stored snapshot documents and
 * load each overridden rule from history. They then describe it through
 * getSummaryFromPayloadFilter2WithOverride, which applies the override to that rule object before
 * reading its summary text.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.RuleOverrideUtils;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.AuditBuilder;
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
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class PayloadFilter2OverridePeer extends PersistentPeer
{
    /**
     * Used only when getChangedDescription cannot find, in history, the rule of a newly created
     * override.
     */
    private static final Log log = LogFactory.getLog(PayloadFilter2OverridePeer.class);

    public static PayloadFilter2Override retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return (PayloadFilter2Override)PersistentPeer.retrieveByPK(new PayloadFilter2Override(), primaryKeyID, session);
    }

    public static List<PayloadFilter2Override> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(PayloadFilter2Override.class, criteria, session);
    }
    
    public static int doCount(Criteria criteria, TNSession session)
            throws SQLException
    {
        return PersistentPeer.doCount(PayloadFilter2Override.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(PayloadFilter2Override.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(PayloadFilter2Override.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<PayloadFilter2Override> items, XMLWriter writer, ITNSession session)
            throws Exception
    {
        PersistentPeer.toXML(PayloadFilter2Override.class, items, writer, session);
    }

    /**
     * Returns the overrides that apply to the host through the given ordered chain of profile IDs;
     * the matching is done entirely by RuleOverrideUtils.
     */
    public static List<PayloadFilter2Override> getPayloadFilter2OverridesFor(Integer hostID, LinkedList<Integer> profileChain, TNSession session)
            throws SQLException
    {
        return RuleOverrideUtils.getRuleOverridesFor(hostID, profileChain, new PayloadFilter2Override(), session);
    }

    /**
     * Same lookup as the overload above, narrowed to the overrides of the one rule identified by
     * payloadFilter2ID.
     */
    public static List<PayloadFilter2Override> getPayloadFilter2OverridesFor(Integer hostID, LinkedList<Integer> profileChain, Integer payloadFilter2ID, TNSession session)
            throws SQLException
    {
        return RuleOverrideUtils.getRuleOverridesFor(hostID, profileChain, payloadFilter2ID, new PayloadFilter2Override(), session);
    }

    /**
     * Apply changes from the given overrides to the given rule, without saving the change to the
     * database.
     */
    public static void apply(PayloadFilter2 payloadFilter2, 
                             PayloadFilter2Override payloadFilter2Override, 
                             boolean indicateProfileOverrides, 
                             LinkedList<Integer> profileChain)
    {
        // The rule and the override are each wrapped in a one-element list so that every overload
        // reaches the collection form; a null argument becomes a null element rather than an empty
        // list.
        Collection<PayloadFilter2> payloadFilter2s = new ArrayList<PayloadFilter2>();
        payloadFilter2s.add(payloadFilter2);
        Collection<PayloadFilter2Override> payloadFilter2Overrides = new ArrayList<PayloadFilter2Override>();
        payloadFilter2Overrides.add(payloadFilter2Override);
        apply(payloadFilter2s, payloadFilter2Overrides, indicateProfileOverrides, profileChain);
    }
    
    /**
     * Apply changes from the given overrides to the given rule, without saving the change to the
     * database.
     */
    public static void apply(PayloadFilter2 payloadFilter2, Collection<PayloadFilter2Override> payloadFilter2Overrides, boolean indicateProfileOverrides, LinkedList<Integer> profileChain)
    {
        Collection<PayloadFilter2> payloadFilter2s = new ArrayList<PayloadFilter2>();
        payloadFilter2s.add(payloadFilter2);
        apply(payloadFilter2s, payloadFilter2Overrides, indicateProfileOverrides, profileChain);
    }    
    
    /**
     * Apply changes from the given overrides to the given rules, without saving the change to the
     * database.
     */
    public static void apply(Collection<PayloadFilter2> payloadFilter2s, Collection<PayloadFilter2Override> payloadFilter2Overrides, boolean indicateProfileOverrides, LinkedList<Integer> profileChain)
    {
        // The rule objects passed in are changed in place, so a caller that goes on to save them
        // stores the overridden values.
        RuleOverrideUtils.apply(payloadFilter2s, payloadFilter2Overrides, indicateProfileOverrides, profileChain);        
    }

    /**
     * Writes a heading followed by one line per override in the snapshot, pairing the rule's name
     * as it stood at the given date with its summary after the override. If the snapshot holds no
     * overrides, nothing at all is appended, not even the heading.
     */
    public static void getFullDescription(AuditBuilder audit, ResourceManager rm, Date date, Document snapshot, TNSession session) throws Exception
    {
        List<PayloadFilter2Override> payloadFilter2Overrides = SystemEventPeer.getPersistentObjectsFromSnapshot(PayloadFilter2Override.class, snapshot);
        
        if (payloadFilter2Overrides.size() > 0)
        {
            audit.append(rm.getString("all.audit.payloadFilter2Overrides"));
            for (PayloadFilter2Override payloadFilter2Override: payloadFilter2Overrides)
            {               
                // Depth is set to 1 on every pass so that each entry is indented under the
                // heading; it is reset to 0 only once, after the loop.
                audit.setDepth(1);
                PayloadFilter2 payloadFilter2 = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, payloadFilter2Override.getPayloadFilter2ID(), date, session);
                // An override whose rule is absent from history at this date is skipped without a
                // log entry, unlike the created case in getChangedDescription.
                if (payloadFilter2 != null)
                {
                    String summary = PayloadFilter2OverridePeer.getSummaryFromPayloadFilter2WithOverride(payloadFilter2, payloadFilter2Override, date, session);
                    audit.append(rm.format("all.audit.payloadFilter2Override", new Object[] { payloadFilter2.getName(), summary }));
                }
            }
            audit.setDepth(0);
            // A trailing empty entry separates this section from whatever the audit appends next.
            audit.append(""); // blank line
        }
    }

    /**
     * Compares the overrides in the previous snapshot with those in the current one, matched by
     * rule ID. It appends created, updated and removed entries, and a rule whose summary text did
     * not change produces no entry.
     */
    public static void getChangedDescription(AuditBuilder audit, ResourceManager rm, Date date, Document snapshot, Date lastDate, Document lastSnapshot, TNSession session) throws Exception
    {
        List<PayloadFilter2Override> wasPayloadFilter2Overrides = SystemEventPeer.getPersistentObjectsFromSnapshot(PayloadFilter2Override.class, lastSnapshot);
        List<PayloadFilter2Override> isPayloadFilter2Overrides = SystemEventPeer.getPersistentObjectsFromSnapshot(PayloadFilter2Override.class, snapshot);
        
        // Both maps are keyed by rule ID, so each rule is compared once; if one snapshot holds two
        // overrides for the same rule, the later one in the list replaces the earlier.
        HashMap<Integer, PayloadFilter2Override> wasPayloadFilter2PortOverrideIDs = new HashMap<Integer, PayloadFilter2Override>();
        HashMap<Integer, PayloadFilter2Override> isPayloadFilter2PortOverrideIDs = new HashMap<Integer, PayloadFilter2Override>();

        for (PayloadFilter2Override override : wasPayloadFilter2Overrides)
        {
            wasPayloadFilter2PortOverrideIDs.put(override.getPayloadFilter2ID(), override);
        }
        
        for (PayloadFilter2Override override : isPayloadFilter2Overrides)
        {
            isPayloadFilter2PortOverrideIDs.put(override.getPayloadFilter2ID(), override);
        }
        
        // see what was added and what was changed
        for (Integer id : isPayloadFilter2PortOverrideIDs.keySet())
        {
            if (!wasPayloadFilter2PortOverrideIDs.containsKey(id))
            {
                // An ID only in the current snapshot counts as a created override.
                PayloadFilter2Override override = isPayloadFilter2PortOverrideIDs.get(id);
                PayloadFilter2 payloadFilter2 = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, override.getPayloadFilter2ID(), date, session);
                if (payloadFilter2 != null)
                {
                    String summary = PayloadFilter2OverridePeer.getSummaryFromPayloadFilter2WithOverride(payloadFilter2, override, date, session);
                    audit.append(rm.format("all.audit.payloadFilter2OverrideCreated", new Object[] { payloadFilter2.getName(), summary }));
                }
                else
                {
                    log.warn("Unable to retrieve payload filter2 from history for audit logs: id=" + override.getPayloadFilter2ID() + ", timestamp=" + date.getTime());
                }
            }
            else
            {
                PayloadFilter2Override wasOverride = wasPayloadFilter2PortOverrideIDs.get(id);
                PayloadFilter2Override isOverride = isPayloadFilter2PortOverrideIDs.get(id);

                // Both lookups use the same rule ID and the current date; the two summaries differ
                // only through their override and the date later passed to the summary, which is
                // lastDate for the earlier one.
                PayloadFilter2 wasPayloadFilter2 = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, wasOverride.getPayloadFilter2ID(), date, session);
                PayloadFilter2 isPayloadFilter2 = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, isOverride.getPayloadFilter2ID(), date, session);
                
                if (wasPayloadFilter2 != null)
                {
                    String summaryWas = PayloadFilter2OverridePeer.getSummaryFromPayloadFilter2WithOverride(wasPayloadFilter2, wasOverride, lastDate, session);
                    String summaryIs = PayloadFilter2OverridePeer.getSummaryFromPayloadFilter2WithOverride(isPayloadFilter2, isOverride, date, session);

                    // Because only the summary strings are compared, an override edit that leaves
                    // the summary unchanged is not reported; for example, rule 7 with equal before
                    // and after summaries writes nothing.
                    if (! summaryWas.equals(summaryIs))
                    {
                        audit.append(rm.format("all.audit.payloadFilter2OverrideUpdated", new Object[] { isPayloadFilter2.getName(), summaryWas, summaryIs }));
                    }
                }
            }
        }
        
        // see what was deleted
        for (Integer id : wasPayloadFilter2PortOverrideIDs.keySet())
        {
            // An ID only in the previous snapshot is reported as removed, by rule name alone; the
            // rule is looked up at the current date, and nothing is written if it is not found.
            if (!isPayloadFilter2PortOverrideIDs.containsKey(id))
            {
                PayloadFilter2Override override = wasPayloadFilter2PortOverrideIDs.get(id);
                PayloadFilter2 payloadFilter2 = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, override.getPayloadFilter2ID(), date, session);
                if (payloadFilter2 != null)
                {
                    audit.append(rm.format("all.audit.payloadFilter2OverrideRemoved", new Object[] { payloadFilter2.getName() }));
                }
            }
        }
    }

    /**
     * Builds a profile chain holding just the override's security profile ID, or an empty chain
     * when that ID is null. It applies the override with indicateProfileOverrides set to true and
     * fills the summary fields from history at the given date. The rule object passed in is
     * modified, so callers hand it a copy loaded from history.
     */
    private static String getSummaryFromPayloadFilter2WithOverride(PayloadFilter2 payloadFilter2, PayloadFilter2Override payloadFilter2Override, Date date, TNSession session) throws SQLException
    {
        LinkedList<Integer> tempChain = new LinkedList<Integer>();
        if(payloadFilter2Override.getSecurityProfileID() != null)
        {
            tempChain.add(payloadFilter2Override.getSecurityProfileID());
        }
        // The override is applied before the summary fields are filled, so the summary that is
        // read next describes the overridden rule.
        apply(payloadFilter2, payloadFilter2Override, true, tempChain);
        payloadFilter2.populateSummaryFieldsFromHistory(date, session);
        return payloadFilter2.getSummarySummary();
    }
}
