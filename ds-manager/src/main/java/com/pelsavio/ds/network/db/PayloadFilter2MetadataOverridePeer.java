/*
 * Static data-access helpers for PayloadFilter2MetadataOverride rows, each passing the override
 * class or its TABLE_NAME to the matching inherited PersistentPeer method. Lookup and merging go
 * through RuleOverrideUtils. getPayloadFilter2MetadataOverridesFor fetches the overrides for a
 * host, a profile chain and a filter ID. apply then merges such overrides into metadata objects
 * using the same profile chain. The single-metadata apply wraps its argument in a list, so both
 * overloads end in one RuleOverrideUtils call.
 */
package com.pelsavio.ds.network.db;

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

public class PayloadFilter2MetadataOverridePeer extends PersistentPeer
{

    public static PayloadFilter2MetadataOverride retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException
    {
        // A new empty override is passed as the target to the inherited lookup, and the result is
        // cast back to the concrete type.
        return (PayloadFilter2MetadataOverride)retrieveByPK(new PayloadFilter2MetadataOverride(), primaryKeyID, session);
    }

    public static List<PayloadFilter2MetadataOverride> doSelect(Criteria criteria, TNSession session) throws SQLException
    {
        return doSelect(PayloadFilter2MetadataOverride.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException
    {
        return doCount(PayloadFilter2MetadataOverride.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException
    {
        doUpdate(PayloadFilter2MetadataOverride.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException
    {
        doDelete(PayloadFilter2MetadataOverride.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<PayloadFilter2MetadataOverride> items, XMLWriter writer, ITNSession session) throws Exception
    {
        toXML(PayloadFilter2MetadataOverride.class, items, writer, session);
    }

    public static List<PayloadFilter2MetadataOverride> getPayloadFilter2MetadataOverridesFor(Integer hostID, LinkedList<Integer> profileChain, Integer payloadFilter2ID, TNSession session) throws SQLException
    {
        // Fresh override and metadata instances go in alongside the IDs, and the profile chain is
        // passed through unchanged.
        return RuleOverrideUtils.getRuleMetadataOverridesFor(hostID, profileChain, payloadFilter2ID, new PayloadFilter2MetadataOverride(), new PayloadFilter2Metadata(), session);
    }

    public static void apply(PayloadFilter2Metadata payloadFilter2Metadata, Collection<PayloadFilter2MetadataOverride> payloadFilter2Overrides, LinkedList<Integer> profileChain)
    {
        // A mutable one-element list lets a single metadata object take the same path as a batch,
        // and the caller's object is the one handed on.
        Collection<PayloadFilter2Metadata> payloadFilter2Metadatas = new ArrayList<PayloadFilter2Metadata>();
        payloadFilter2Metadatas.add(payloadFilter2Metadata);

        apply(payloadFilter2Metadatas, payloadFilter2Overrides, profileChain);
    }

    public static void apply(Collection<PayloadFilter2Metadata> payloadFilter2Metadatas, Collection<PayloadFilter2MetadataOverride> payloadFilter2MetadataOverrides, LinkedList<Integer> profileChain)
    {
        // The flag is fixed to false here, so both apply overloads call RuleOverrideUtils with the
        // same setting.
        RuleOverrideUtils.apply(payloadFilter2Metadatas, payloadFilter2MetadataOverrides, false, profileChain);
    }
}
