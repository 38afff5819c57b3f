/*
 * Copies a security profile's network settings onto another profile within one transaction. Each
 * table is handled alike: the source profile's rows are selected, flagged new, pointed at the
 * target profile and saved, producing copies while the source rows remain. Packet filter, payload
 * filter and connection type rows not set to all interface types own per-interface-type child
 * rows, which are copied after their parent and re-keyed to the parent's new ID. Interface type
 * IDs on stateful filters and on those child rows are translated through oldInterfaceTypeToNew.
 */
package com.pelsavio.ds.network.core.callback;

import com.dranotix.manager.core.command.SecurityProfileDuplicateCommand;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataOverride;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverride;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilter;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilterPeer;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.HashMap;
import java.util.List;

/**
 * Holds no state, so the same instance can serve any number of duplications.
 */
public class NetworkSecurityProfileDuplicateCallback implements SecurityProfileDuplicateCommand.ISecurityProfileDuplicateCallback {

    /**
     * oldInterfaceTypeToNew maps source interface type IDs to target ones; an ID missing from the
     * map makes HashMap.get return null, and that null is written as the copy's interface type.
     * Any exception from a select or save propagates out of this method.
     */
    public void callback(Integer fromSecurityProfileID, Integer toSecurityProfileID, HashMap<Integer, Integer> oldInterfaceTypeToNew, TNTransaction connection) throws Exception {
        //Stateful Filters
        List<SecurityProfileStatefulFilter> securityProfileStatefulFilters = SecurityProfileStatefulFilterPeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (SecurityProfileStatefulFilter securityProfileStatefulFilter : securityProfileStatefulFilters) {
            // Flagging the loaded row as new is what makes the save below create a row for the
            // target profile instead of changing the source profile's row.
            securityProfileStatefulFilter.setNew(true);
            securityProfileStatefulFilter.setSecurityProfileID(toSecurityProfileID);
            // Stateful filters carry their interface type directly rather than through child rows,
            // so it is translated here.
            securityProfileStatefulFilter.setInterfaceTypeID(oldInterfaceTypeToNew.get(securityProfileStatefulFilter.getInterfaceTypeID()));
            // TBUID is cleared on every copied filter and child row; the override tables further
            // down keep the value they were read with.
            securityProfileStatefulFilter.setTBUID("");
            securityProfileStatefulFilter.save(connection);
        }
        //PacketFilters
        List<SecurityProfilePacketFilter> securityProfilePacketFilters = SecurityProfilePacketFilterPeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (SecurityProfilePacketFilter securityProfilePacketFilter : securityProfilePacketFilters) {
            // The source row's ID is captured before save because the code reads the same getter
            // after save as the copy's new ID; bridgeID is then the only handle for selecting the
            // source's child rows.
            Integer bridgeID = securityProfilePacketFilter.getSecurityProfilePacketFilterID().intValue();
            securityProfilePacketFilter.setNew(true);
            securityProfilePacketFilter.setSecurityProfileID(toSecurityProfileID);
            securityProfilePacketFilter.setTBUID("");
            securityProfilePacketFilter.save(connection);
            // A filter applying to all interface types has no child rows to copy, so the lookup is
            // skipped.
            if (!securityProfilePacketFilter.getAllInterfaceTypes()){
				List<SecurityProfilePacketFilterInterfaceType> securityProfilePacketFilterInterfaceTypes = SecurityProfilePacketFilterInterfaceTypePeer.doSelect(new Criteria().where("SecurityProfilePacketFilterID", bridgeID), connection);
				for (SecurityProfilePacketFilterInterfaceType securityProfilePacketFilterInterfaceType : securityProfilePacketFilterInterfaceTypes) {
					securityProfilePacketFilterInterfaceType.setNew(true);
					// Read after save, this is the copied parent's ID, so each child copy points
					// at the new filter and not the source one.
					securityProfilePacketFilterInterfaceType.setSecurityProfilePacketFilterID(securityProfilePacketFilter.getSecurityProfilePacketFilterID());
					// For example, with a map holding 4 to 9, a child row on interface type 4 is
					// saved on type 9.
					securityProfilePacketFilterInterfaceType.setInterfaceTypeID(oldInterfaceTypeToNew.get(securityProfilePacketFilterInterfaceType.getInterfaceTypeID()));
					securityProfilePacketFilterInterfaceType.setTBUID("");
					securityProfilePacketFilterInterfaceType.save(connection);
				}
            }
        }
        //PacketFilter overrides
        List<PacketFilterOverride> packetFilterOverrides = PacketFilterOverridePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (PacketFilterOverride packetFilterOverride : packetFilterOverrides) {
            // Overrides change only SecurityProfileID; they have no interface type to translate
            // and no child rows.
            packetFilterOverride.setNew(true);
            packetFilterOverride.setSecurityProfileID(toSecurityProfileID);
            packetFilterOverride.save(connection);
        }
        //Payload Filters
        List<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s = SecurityProfilePayloadFilter2Peer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (SecurityProfilePayloadFilter2 securityProfilePayloadFilter2 : securityProfilePayloadFilter2s) {
            // Same pattern as packet filters: keep the source ID for the child query, then save so
            // the getter yields the copy's ID.
            Integer bridgeID = securityProfilePayloadFilter2.getSecurityProfilePayloadFilter2ID().intValue();
            securityProfilePayloadFilter2.setNew(true);
            securityProfilePayloadFilter2.setSecurityProfileID(toSecurityProfileID);
            securityProfilePayloadFilter2.setTBUID("");
            securityProfilePayloadFilter2.save(connection);
            if (!securityProfilePayloadFilter2.getAllInterfaceTypes()) {
				// Children are matched on the SECURITYPROFILEPAYLOADFILTER2ID column constant,
				// against the source parent's ID held in bridgeID.
				List<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypes = SecurityProfilePayloadFilter2InterfaceTypePeer.doSelect(new Criteria().where(SecurityProfilePayloadFilter2InterfaceType.SECURITYPROFILEPAYLOADFILTER2ID, bridgeID), connection);
				for (SecurityProfilePayloadFilter2InterfaceType securityProfilePayloadFilter2InterfaceType : securityProfilePayloadFilter2InterfaceTypes) {
					securityProfilePayloadFilter2InterfaceType.setNew(true);
					// Re-keys the child to the copied payload filter row saved just above.
					securityProfilePayloadFilter2InterfaceType.setSecurityProfilePayloadFilter2ID(securityProfilePayloadFilter2.getSecurityProfilePayloadFilter2ID());
					// As with packet filter children, an interface type absent from the map
					// becomes null on the copy.
					securityProfilePayloadFilter2InterfaceType.setInterfaceTypeID(oldInterfaceTypeToNew.get(securityProfilePayloadFilter2InterfaceType.getInterfaceTypeID()));
					securityProfilePayloadFilter2InterfaceType.setTBUID("");
					securityProfilePayloadFilter2InterfaceType.save(connection);
				}
            }
        }
        //Payload Filter Overrides
        List<PayloadFilter2Override> payloadFilter2Overrides = PayloadFilter2OverridePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (PayloadFilter2Override payloadFilter2Override : payloadFilter2Overrides) {
            // Copied after the payload filter rows, but nothing here links overrides to the new
            // filter rows; only the profile ID is rewritten.
            payloadFilter2Override.setNew(true);
            payloadFilter2Override.setSecurityProfileID(toSecurityProfileID);
            payloadFilter2Override.save(connection);
        }
        //Payload Metadata Overrides
        List<PayloadFilter2MetadataOverride> payloadFilter2MetadataOverrides = PayloadFilter2MetadataOverridePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (PayloadFilter2MetadataOverride payloadFilter2MetadataOverride : payloadFilter2MetadataOverrides) {
            payloadFilter2MetadataOverride.setNew(true);
            payloadFilter2MetadataOverride.setSecurityProfileID(toSecurityProfileID);
            payloadFilter2MetadataOverride.save(connection);
        }
        //Connection Type Filters
        List<SecurityProfileConnectionType> securityProfileConnectionTypes = SecurityProfileConnectionTypePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (SecurityProfileConnectionType securityProfileConnectionType : securityProfileConnectionTypes) {
            // Connection types follow the same bridge pattern, with their own interface type child
            // table.
            Integer bridgeID = securityProfileConnectionType.getSecurityProfileConnectionTypeID().intValue();
            securityProfileConnectionType.setNew(true);
            securityProfileConnectionType.setSecurityProfileID(toSecurityProfileID);
            securityProfileConnectionType.setTBUID("");
            securityProfileConnectionType.save(connection);
            if (!securityProfileConnectionType.getAllInterfaceTypes()) {
				List<SecurityProfileConnectionTypeInterfaceType> securityProfileConnectionTypeInterfaceTypes = SecurityProfileConnectionTypeInterfaceTypePeer.doSelect(new Criteria().where(SecurityProfileConnectionTypeInterfaceType.SECURITYPROFILECONNECTIONTYPEID, bridgeID), connection);
				for (SecurityProfileConnectionTypeInterfaceType securityProfileConnectionTypeInterfaceType : securityProfileConnectionTypeInterfaceTypes) {
					securityProfileConnectionTypeInterfaceType.setNew(true);
					// Re-keys the child to the copied connection type's new ID.
					securityProfileConnectionTypeInterfaceType.setSecurityProfileConnectionTypeID(securityProfileConnectionType.getSecurityProfileConnectionTypeID());
					securityProfileConnectionTypeInterfaceType.setInterfaceTypeID(oldInterfaceTypeToNew.get(securityProfileConnectionTypeInterfaceType.getInterfaceTypeID()));
					securityProfileConnectionTypeInterfaceType.setTBUID("");
					securityProfileConnectionTypeInterfaceType.save(connection);
				}
            }
        }
        //Connection Type Overrides
        List<ConnectionTypeOverride> connectionTypeOverrides = ConnectionTypeOverridePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (ConnectionTypeOverride connectionTypeOverride : connectionTypeOverrides) {
            // Like the other override tables, only the profile ID changes and TBUID is kept.
            connectionTypeOverride.setNew(true);
            connectionTypeOverride.setSecurityProfileID(toSecurityProfileID);
            connectionTypeOverride.save(connection);
        }
        //Connection Type Metadata Overrides
        List<ConnectionTypeMetadataOverride> connectionTypeMetadataOverrides = ConnectionTypeMetadataOverridePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (ConnectionTypeMetadataOverride connectionTypeMetadataOverride : connectionTypeMetadataOverrides) {
            // Last table copied; once this loop ends every listed table has been duplicated for
            // the target profile.
            connectionTypeMetadataOverride.setNew(true);
            connectionTypeMetadataOverride.setSecurityProfileID(toSecurityProfileID);
            connectionTypeMetadataOverride.save(connection);
        }
    }
}
