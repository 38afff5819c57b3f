/*
 * Static table operations for metadata overrides, built on PersistentPeer, plus lookup and
 * application helpers that delegate to RuleOverrideUtils. The lookup passes new, empty override
 * and metadata objects as prototypes, so the shared code can take table and column names from
 * them. Both apply overloads end in one RuleOverrideUtils.apply call; the single-item overload
 * wraps its argument in a list first.
 */
package com.pelsavio.ds.loginspection.db;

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
 * Peer for <code>LogInspectionRuleMetadataOverride</code>.
 */
public class LogInspectionRuleMetadataOverridePeer extends PersistentPeer
{

    public static LogInspectionRuleMetadataOverride retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // The generic retrieveByPK fills the blank prototype, and the result is cast back to the
        // override type.
        return (LogInspectionRuleMetadataOverride) PersistentPeer.retrieveByPK(new LogInspectionRuleMetadataOverride(),
                primaryKeyID, session);
    }

    public static List<LogInspectionRuleMetadataOverride> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer
                .doSelect(LogInspectionRuleMetadataOverride.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException
    {
        return PersistentPeer.doCount(LogInspectionRuleMetadataOverride.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException
    {
        PersistentPeer.doUpdate(LogInspectionRuleMetadataOverride.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException
    {
        PersistentPeer.doDelete(LogInspectionRuleMetadataOverride.TABLE_NAME, where, session);
    }

    public static void doDelete(TNSession session) throws SQLException
    {
        // Unlike the other overload, this passes a null Where, so no row filter is supplied.
        PersistentPeer.doDelete(LogInspectionRuleMetadataOverride.TABLE_NAME, null, session);
    }

    /**
     * Write a list of LogInspectionRuleMetadataOverride objects to XML.
     * @param items the collection of LogInspectionRuleMetadataOverride  objects to be written
     * @param writer the XMLWriter to which items are to be written
     * @throws Exception
     */
    public static void toXML(Collection<LogInspectionRuleMetadataOverride> items, XMLWriter writer,
            ITNSession session) throws Exception
    {
        PersistentPeer.toXML(LogInspectionRuleMetadataOverride.class, items, writer, session);
    }
    
    public static List<LogInspectionRuleMetadataOverride> getLogInspectionRuleMetadataOverridesFor(Integer hostID, LinkedList<Integer> securityProfileChain, Integer logInspectionRuleID, TNSession session) throws SQLException
    {
        // The new instances are prototypes only; they are not saved or returned.
        return RuleOverrideUtils.getRuleMetadataOverridesFor(hostID, securityProfileChain, logInspectionRuleID, new LogInspectionRuleMetadataOverride(), new LogInspectionRuleMetadata(), session);
    }

    public static void apply(LogInspectionRuleMetadata logInspectionRuleMetadata, Collection<LogInspectionRuleMetadataOverride> logInspectionRuleOverrides, LinkedList<Integer> profileChain)
    {
        // Wraps the single metadata in a one-element list so the collection overload does all the
        // work.
        Collection<LogInspectionRuleMetadata> logInspectionRuleMetadatas = new ArrayList<LogInspectionRuleMetadata>();
        logInspectionRuleMetadatas.add(logInspectionRuleMetadata);
        apply(logInspectionRuleMetadatas, logInspectionRuleOverrides, profileChain);
    }

    public static void apply(Collection<LogInspectionRuleMetadata> logInspectionRuleMetadatas, Collection<LogInspectionRuleMetadataOverride> logInspectionRuleMetadataOverrides, LinkedList<Integer> profileChain)
    {
        RuleOverrideUtils.apply(logInspectionRuleMetadatas, logInspectionRuleMetadataOverrides, false, profileChain);
    }
}
