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

/**
 * Persistence peer for packet filter overrides. It also writes audit text that compares override
 * snapshots through the summary of the overridden packet filter.
 */
public class PacketFilterOverridePeer extends PersistentPeer {
    
    private static final Log log = LogFactory.getLog(PacketFilterOverridePeer.class);  
    
    public static PacketFilterOverride retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        return (PacketFilterOverride) retrieveByPK(new PacketFilterOverride(), primaryKeyID, session);
    }

    public static List<PacketFilterOverride> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return doSelect(PacketFilterOverride.class, criteria, session);
    }
    
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return doCount(PacketFilterOverride.class, criteria, session);
    }
    
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        doUpdate(PacketFilterOverride.TABLE_NAME, values, where, session);
    }
    
    public static void doDelete(Where where, TNSession session) throws SQLException {
        doDelete(PacketFilterOverride.TABLE_NAME, where, session);
    }
    
    public static void toXML(Collection<PacketFilterOverride> items, XMLWriter writer, ITNSession session) {
        toXML(PacketFilterOverride.class, items, writer, session);
    }

    /**
     * This method returns the packet filter rule overrides for a given host id and profile chain.
     * 
     * @param hostID the host id
     * @param profileChain the profile chain of security profiles to consider
     * @param session
     * @return the list of packet filter overrides
     * @throws SQLException
     */
    public static List<PacketFilterOverride> getPacketFilterOverridesFor(Integer hostID, LinkedList<Integer> profileChain, 
            TNSession session) throws SQLException {
        return RuleOverrideUtils.getRuleOverridesFor(hostID, profileChain, new PacketFilterOverride(), session);
    }
    
    /**
     * This method returns the packet filter rule overrides for a given host id and profile chain,
     * restricted to the given packet filter id.
     * 
     * @param hostID the host id
     * @param profileChain the profile chain of security profiles to consider
     * @param packetFilterID the packet filter id to use to determine the override
     * @param session
     * @return the list of packet filter overrides
     * @throws SQLException
     */    
    public static List<PacketFilterOverride> getPacketFilterOverridesFor(Integer hostID, LinkedList<Integer> profileChain, 
            Integer packetFilterID, TNSession session) throws SQLException {
        return RuleOverrideUtils.getRuleOverridesFor(hostID, profileChain, packetFilterID, new PacketFilterOverride(), session);
    }

    /**
     * This method is used to apply the packet filter override to a single packet filter. The objects changed are only
     * in memory and are not persisted to the database.
     * @param packetPortFilter the packet filter that will be updated
     * @param packetPortFilterOverride the override to apply to the packet filter
     * @param indicateProfileOverrides if the policy override is made based in a host's profiles
     * @param profileChain profile chain that applies to the host that this override is being applied to
     */
    public static void apply(PacketFilter packetPortFilter, PacketFilterOverride packetPortFilterOverride, 
            boolean indicateProfileOverrides, LinkedList<Integer> profileChain) { 
        // Wraps the single filter and override in lists so every overload runs through the same
        // collection-based apply. The passed filter is changed in place.
        Collection<PacketFilter> packetPortFilters = new ArrayList<PacketFilter>();
        packetPortFilters.add(packetPortFilter);
        Collection<PacketFilterOverride> packetPortFilterOverrides = new ArrayList<PacketFilterOverride>();
        packetPortFilterOverrides.add(packetPortFilterOverride);
        apply(packetPortFilters, packetPortFilterOverrides, indicateProfileOverrides, profileChain);
    }
    
    /**
     * This method is used to apply the packet filter overrides to a single packet filter. The objects changed are only
     * in memory and are not persisted to the database.
     * @param packetPortFilter the packet filter that will be updated
     * @param packetPortFilterOverrides the overrides to apply to the packet filter
     * @param indicateProfileOverrides if the policy override is made based in a host's profiles
     * @param profileChain profile chain that applies to the host that this override is being applied to
     */
    public static void apply(PacketFilter packetPortFilter, Collection<PacketFilterOverride> packetPortFilterOverrides,
            boolean indicateProfileOverrides, LinkedList<Integer> profileChain) { 
        // Wraps the single filter in a list so it shares the collection-based path. The filter is
        // changed in place.
        Collection<PacketFilter> packetPortFilters = new ArrayList<PacketFilter>();
        packetPortFilters.add(packetPortFilter);
        apply(packetPortFilters, packetPortFilterOverrides, indicateProfileOverrides, profileChain);
    }

    /**
     * This method is used to apply the packet filter overrides to packet filters. The objects changed are only
     * in memory and are not persisted to the database.
     * @param packetPortFilters packet filters to update
     * @param packetPortFilterOverrides packet filter overrides that could apply to the packet filters
     * @param indicateProfileOverrides if overrides indicate that they were done via a profile
     * @param profileChain profiles to include in the inheritance chain for determining which values to apply
     */
    public static void apply(Collection<PacketFilter> packetPortFilters,
            Collection<PacketFilterOverride> packetPortFilterOverrides, boolean indicateProfileOverrides, 
            LinkedList<Integer> profileChain) {
        
        // Which override values land on each filter depends on the profile chain given to
        // RuleOverrideUtils. Nothing here writes to the database.
        RuleOverrideUtils.apply(packetPortFilters, packetPortFilterOverrides, indicateProfileOverrides, profileChain);
    } 
    
    public static void getFullDescription(AuditBuilder builder, ResourceManager resources, Date date, Document snapshot, TNSession session) throws Exception {
        List<PacketFilterOverride> packetFilterOverrideSnapshots = SystemEventPeer.getPersistentObjectsFromSnapshot(PacketFilterOverride.class, snapshot);
        // The heading and the trailing blank line are written only when the snapshot holds at
        // least one override.
        if (packetFilterOverrideSnapshots.size() > 0) {
            builder.append(resources.getString("all.audit.packetFilterOverrides"));
            for (PacketFilterOverride packetFilterOverrideSnapshot: packetFilterOverrideSnapshots) {
                // Each entry is indented one level. Depth goes back to 0 once the loop ends.
                builder.setDepth(1);
                PacketFilter packetFilterSnapshot = SystemEventPeer.getPersistentObjectFromHistory(
                    PacketFilter.class, packetFilterOverrideSnapshot.getPacketFilterID(), date, session);

                // packetFilter can be null if it is not found in the history.
                if (packetFilterSnapshot != null) {
                    // The override is applied to the history copy of the filter before
                    // summarizing, so the summary shows the overridden values.
                    String packetFilterSummary = getSummaryFromPacketFilterWithOverride(packetFilterSnapshot, packetFilterOverrideSnapshot, date, session); 
                    builder.append(resources.format("all.audit.packetFilterOverride", 
                        new Object[]{ packetFilterSnapshot.getName(), packetFilterSummary }));
                }
             }
             builder.setDepth(0);
             // The empty line separates this block from whatever the builder appends next.
             builder.append("");
        }
    }
    
    public static void getChangedDescription(AuditBuilder builder, ResourceManager resources, Date date, Document snapshot,
        Date lastDate, Document lastSnapshot, TNSession session) throws Exception {
        // Get system event packet port filter snapshots.
        List<PacketFilterOverride> lastPacketPortFilterOverrideSnapshots = SystemEventPeer.getPersistentObjectsFromSnapshot(PacketFilterOverride.class, lastSnapshot);
        List<PacketFilterOverride> packetPortFilterOverrideSnapshots = SystemEventPeer.getPersistentObjectsFromSnapshot(PacketFilterOverride.class, snapshot);
        
        // Build a map of packet filter id to override for each snapshot.
        HashMap<Integer, PacketFilterOverride> lastSnapshotPacketFilterOverrideMap = new HashMap<Integer, PacketFilterOverride>();
        // Both maps are keyed by packet filter ID. If a snapshot held two overrides for the same
        // filter, only the last one read is kept.
        HashMap<Integer, PacketFilterOverride> snapshotPacketFilterOverrideMap = new HashMap<Integer, PacketFilterOverride>();
        for (PacketFilterOverride lastPacketFilterOverrideSnapshot: lastPacketPortFilterOverrideSnapshots) {
            lastSnapshotPacketFilterOverrideMap.put(
                lastPacketFilterOverrideSnapshot.getPacketFilterID(),
                lastPacketFilterOverrideSnapshot
            );
        }
        for (PacketFilterOverride packetFilterOverrideSnapshot: packetPortFilterOverrideSnapshots) {
            snapshotPacketFilterOverrideMap.put(
                packetFilterOverrideSnapshot.getPacketFilterID(), 
                packetFilterOverrideSnapshot
            );
        }

        // Loop over the packet port filter overrides, if the override isn't found in the last
        // snapshot then it was created.  If the one in the last snapshot is different then its 
        // an update.
        for (Integer packetFilterOverrideID: snapshotPacketFilterOverrideMap.keySet()) {
            // Keys are packet filter IDs. A filter with an override now but none in the last
            // snapshot is reported as created.
            if (!lastSnapshotPacketFilterOverrideMap.containsKey(packetFilterOverrideID)) {
                PacketFilterOverride packetFilterOverrideSnapshot = snapshotPacketFilterOverrideMap.get( packetFilterOverrideID);  
                PacketFilter packetFilterSnapshot = SystemEventPeer.getPersistentObjectFromHistory(
                    PacketFilter.class, packetFilterOverrideSnapshot.getPacketFilterID(), date, session);
                if (packetFilterSnapshot != null) {
                    String packetFilterSummary = getSummaryFromPacketFilterWithOverride(packetFilterSnapshot, packetFilterOverrideSnapshot, date, session); 
                    builder.append(resources.format("all.audit.packetFilterOverrideCreated", 
                        new Object[]{ packetFilterSnapshot.getName(), packetFilterSummary }));
                } else {
                    // Here a created override whose filter can't be found is logged. The
                    // full-description and removed paths drop it without a log entry.
                    log.warn("Unable to retrieve packet filter from history for audit logs: id=" + packetFilterOverrideSnapshot.getPacketFilterID() + 
                        ", timestamp=" + date.getTime());
                }
            } else {
                PacketFilterOverride lastOverride = lastSnapshotPacketFilterOverrideMap.get(packetFilterOverrideID);
                PacketFilterOverride newOverride = snapshotPacketFilterOverrideMap.get( packetFilterOverrideID);  
                PacketFilter lastPacketFilter = SystemEventPeer.getPersistentObjectFromHistory(
                    PacketFilter.class, lastOverride.getPacketFilterID(), date, session);
                PacketFilter newPacketFilter = SystemEventPeer.getPersistentObjectFromHistory(
                    PacketFilter.class, newOverride.getPacketFilterID(), date, session);
                if (lastPacketFilter != null) {
                    String lastPacketFilterSummary = getSummaryFromPacketFilterWithOverride(lastPacketFilter, lastOverride, lastDate, session);
                    String newPacketFilterSummary = getSummaryFromPacketFilterWithOverride(newPacketFilter, newOverride, date, session);
                    // Overrides are compared only through their summary text. A change that leaves
                    // the summary the same produces no audit line.
                    if (!lastPacketFilterSummary.equals(newPacketFilterSummary) ) {
                        builder.append(resources.format("all.audit.packetFilterOverrideUpdated", 
                            new Object[] { newPacketFilter.getName(), lastPacketFilterSummary, newPacketFilterSummary }));
                    }
                }
            }
        }
    
        // Overrides only in the last snapshot have been removed
        for (Integer packetFilterOverrideID: lastSnapshotPacketFilterOverrideMap.keySet()) {
            // A filter ID present only in the last snapshot means its override was removed.
            if (!snapshotPacketFilterOverrideMap.containsKey(packetFilterOverrideID)) { 
                PacketFilterOverride packetFilterOverrideSnapshot = lastSnapshotPacketFilterOverrideMap.get( packetFilterOverrideID);  
                PacketFilter packetFilterSnapshot = SystemEventPeer.getPersistentObjectFromHistory(
                    PacketFilter.class, packetFilterOverrideSnapshot.getPacketFilterID(), date, session);
                // A removed override whose filter is missing from history is skipped without a log
                // entry.
                if (packetFilterSnapshot != null) {
                    builder.append(resources.format("all.audit.packetFilterOverrideRemoved", 
                        new Object[]{ packetFilterSnapshot.getName() }));
                }
            }
        }
    }
    
    /**
     * Returns the summary of the filter with one override applied. The passed filter object is
     * modified in place and keeps the override values afterwards.
     */
    private static String getSummaryFromPacketFilterWithOverride(PacketFilter packetPortFilter, PacketFilterOverride packetPortFilterOverride,
            Date date, TNSession session) throws SQLException {
        // Build a profile chain from the override's security profile
        LinkedList<Integer> tempChain = new LinkedList<Integer>();
        // An override without a security profile gets an empty chain. Otherwise the chain holds
        // just that one profile.
        if (packetPortFilterOverride.getSecurityProfileID() != null) {
            tempChain.add(packetPortFilterOverride.getSecurityProfileID());
        }
        
        // Apply the override to the packet port filter, don't populate summaries until applied.
        apply(packetPortFilter, packetPortFilterOverride, true, tempChain);
        
        // Now populate the summaries from history.
        packetPortFilter.populateSummaryFieldsFromHistory(date, session);
        
        // Return the summary fields
        return packetPortFilter.getSummarySummary();
    }

}
