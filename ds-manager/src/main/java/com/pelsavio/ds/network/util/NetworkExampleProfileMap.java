package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.configuration.ExampleProfileMapCreator;
import com.dranotix.manager.core.configuration.ExampleProfileMapPlugin;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.PersistentPeerUtilities;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.view.LightConnectionType;
import com.pelsavio.ds.network.db.view.LightConnectionTypePeer;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bridges example security profiles for connection types and payload filters by TBUID. createMaps
 * must run before updateSecurityProfileBridges, which reads only the cached maps.
 */
public class NetworkExampleProfileMap extends ExampleProfileMapPlugin {

    /**
     * Keyed by connection type TBUID.
     */
    private Map<String, LightConnectionType> connectionTypeMap = new HashMap<>();
    /**
     * Each list holds every payload filter that shares one ConnectionTypeID.
     */
    private Map<Integer, List<LightPayloadFilter2>> payloadFilter2Map = new HashMap<>(); //Group by connection types
    private Map<String, LightPayloadFilter2> payloadFilter2RuleMap = new HashMap<>(); //Map by tbuid

    /**
     * Writes an assign line for each connection type linked to the profile, then an exclude line
     * for each of its filters that is not assigned, then an assign line for each assigned filter
     * whose connection type is not linked or that is not flagged assign-by-default.
     */
    @Override
    public void writeAssignments(CsvWriter writer, String securityProfileTBUID, Integer securityProfileID, TNSession con) throws IOException, SQLException {
        // DPI
        List<PayloadFilter2> allPayloadFilters = PayloadFilter2Peer.doSelect(new Criteria(), con);
        // Holds each TBUID once, even if the join returns it more than once.
        Set<String> payloadFilterTBUIDsAssigned = new HashSet<>();

        //get payloadfilters assigned to this security profile
        List<PayloadFilter2> assignedPayloadFilter2s = PayloadFilter2Peer.doSelect(new Criteria().join(Joins.Type.LEFT, SecurityProfilePayloadFilter2.class, "PayloadFilter2ID", "payloadfilter2s", "PayloadFilter2ID").where("securityprofilepayloadfilter2s", "SecurityProfileID", Where.EQUAL, Types.Type.INTEGER, securityProfileID), con);
        for (PayloadFilter2 p : assignedPayloadFilter2s) {
            payloadFilterTBUIDsAssigned.add(p.getTBUID());
        }

        writer.writeLine(new String[] { "#DPI Assignments", "", "" });
        for (ConnectionType connectionType : ConnectionTypePeer.doSelect(new Criteria().join(Joins.Type.LEFT, SecurityProfileConnectionType.class, "ConnectionTypeID", "connectiontypes", "ConnectionTypeID").where("securityprofileconnectiontypes", "SecurityProfileID", Where.EQUAL, Types.Type.INTEGER, securityProfileID), con)) {
            ExampleProfileMapCreator.assign(writer, connectionType.getTBUID(), securityProfileTBUID);
            //PayloadFilters Excluded
            for (PayloadFilter2 payloadFilter2 : allPayloadFilters) {
                if (payloadFilter2.getConnectionTypeID().equals(connectionType.getConnectionTypeID())) {
                    if (payloadFilterTBUIDsAssigned.contains(payloadFilter2.getTBUID())) {
                        // Removing an assign-by-default TBUID here keeps the closing loop from writing
                        // it again, because the connection type assignment already covers it. This loop
                        // must therefore finish before that loop runs.
                        if (payloadFilter2.getAssignByDefault()) {
                            payloadFilterTBUIDsAssigned.remove(payloadFilter2.getTBUID()); //Remove from a set at first.  We'll assign the remaining later
                        }
                    } else {
                        ExampleProfileMapCreator.exclude(writer, payloadFilter2.getTBUID(), securityProfileTBUID);
                    }
                }
            }
        }

        //PayloadFilters Assigned Directly
        for (String tbuid : payloadFilterTBUIDsAssigned) { //Whatever is left is directly assigned.
            // Only assigned filters whose connection type is not linked to this profile, or that
            // are not flagged assign-by-default, are left in the set.
            ExampleProfileMapCreator.assign(writer, tbuid, securityProfileTBUID);
        }
    }

    /**
     * All three maps are cleared before reloading, so entries from an earlier call never survive a
     * reload.
     */
    @Override
    public void createMaps(TNSession con) throws SQLException {
        connectionTypeMap.clear();
        payloadFilter2Map.clear();
        payloadFilter2RuleMap.clear();

        for (LightConnectionType connectionType : LightConnectionTypePeer.doSelect(new Criteria(), con)) {
            connectionTypeMap.put(connectionType.getTBUID(), connectionType);
        }

        for (LightPayloadFilter2 payloadFilter2 : LightPayloadFilter2Peer.doSelect(new Criteria(), con)) {
            // Filters with the same ConnectionTypeID go into one list, created on first sight.
            List<LightPayloadFilter2> payloadFilter2s = payloadFilter2Map.get(payloadFilter2.getConnectionTypeID());
            if (payloadFilter2s == null) {
                payloadFilter2s = new ArrayList<>();
                payloadFilter2Map.put(payloadFilter2.getConnectionTypeID(), payloadFilter2s);
            }
            payloadFilter2s.add(payloadFilter2);

            // If two filters have the same TBUID, the later row replaces the earlier one.
            payloadFilter2RuleMap.put(payloadFilter2.getTBUID(), payloadFilter2);
        }
    }

    /**
     * The TBUID is looked up first as a connection type, then as a payload filter rule. An unknown
     * TBUID writes nothing.
     */
    @Override
    public void updateSecurityProfileBridges(String itemTBUID, Integer securityProfileID, HashSet<String> payloadFiltersToExclude, TNSession con)
            throws SQLException {
        if (connectionTypeMap.get(itemTBUID) != null) { // Is it a Connection Type?
            //Check if ConnectionType is assigned
            Integer connectionTypeID = connectionTypeMap.get(itemTBUID).getConnectionTypeID();
            Criteria criteria = new Criteria(new Where("SecurityProfileID", securityProfileID));
            criteria.where(Where.AND, new Where("ConnectionTypeID", connectionTypeID));

            List<SecurityProfilePayloadFilter2> sppfs = new ArrayList<>();
            // If the connection type is already linked to the profile, nothing is written, not
            // even its filters.
            if (SecurityProfileConnectionTypePeer.doCount(criteria, con) <= 0) {
                //Assign it and PayloadFilters assigned to them too
                SecurityProfileConnectionType spct = new SecurityProfileConnectionType();
                spct.setSecurityProfileID(securityProfileID);
                spct.setConnectionTypeID(connectionTypeID);
                spct.setAllInterfaceTypes(true);
                spct.save(con);

                List<LightPayloadFilter2> payloadFilter2s = payloadFilter2Map.get(connectionTypeID);
                if (payloadFilter2s != null) {
                    for (LightPayloadFilter2 payloadFilter2 : payloadFilter2s) {
                        // Filters in the exclude set are skipped, and only filters flagged
                        // assign-by-default are queued.
                        if (!payloadFiltersToExclude.contains(payloadFilter2.getTBUID())) {
                            if (payloadFilter2.getAssignByDefault()) {
                                SecurityProfilePayloadFilter2 sppf = new SecurityProfilePayloadFilter2();
                                sppf.setSecurityProfileID(securityProfileID);
                                sppf.setPayloadFilter2ID(payloadFilter2.getPayloadFilter2ID());
                                sppf.setAllInterfaceTypes(true);
                                sppfs.add(sppf);
                            }
                            // The queue is flushed when it reaches 501 rows, then emptied so no
                            // row is inserted twice.
                            if (sppfs.size() > 500) { //perform a batch insert once more than 500 entries are queued
                                PersistentPeerUtilities.doBatchInsert(sppfs, con);
                                sppfs.clear();
                            }
                        }
                    }
                    // This flushes the last partial batch, for example 120 rows left after one
                    // flush of 501.
                    if (sppfs.size() > 0) { //Whatever is left
                        PersistentPeerUtilities.doBatchInsert(sppfs, con);
                        sppfs.clear();
                    }
                }
            }
        } else if (payloadFilter2RuleMap.containsKey(itemTBUID)) { // Is it a PayloadFilter Rule?
            LightPayloadFilter2 payloadFilter2 = payloadFilter2RuleMap.get(itemTBUID);
            // A single filter rule is saved as its own row for all interface types.
            SecurityProfilePayloadFilter2 sppf = new SecurityProfilePayloadFilter2();
            sppf.setSecurityProfileID(securityProfileID);
            sppf.setPayloadFilter2ID(payloadFilter2.getPayloadFilter2ID());
            sppf.setAllInterfaceTypes(true);
            sppf.save(con);
        }
    }
}
