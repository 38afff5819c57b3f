package com.pelsavio.ds.network.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

/**
 * Looks up overrides assigned directly to a host or to a security profile.
 */
public class NetworkOverrideUtilities {

    /**
     * Returns the first ConnectionTypeOverride for the connection type, filtered
     * by the host if given, otherwise by the security profile if given; null if none.
     */
    public static ConnectionTypeOverride getDirectlyAssignedConnectionTypeOverride(Integer connectionTypeID, Integer securityProfileID, Integer hostID, TNSession con) throws Exception {
        Criteria crit = new Criteria();
        crit.where("ConnectionTypeID", connectionTypeID);
        // A host ID takes precedence over a profile ID. If both are null, only the rule ID
        // filters, so an override from any host or profile can match.
        if (hostID != null) {
            crit.where(Where.AND, new Where("HostID", hostID));
        } else if (securityProfileID != null) {
            crit.where(Where.AND, new Where("SecurityProfileID", securityProfileID));
        }
        List<ConnectionTypeOverride> list = ConnectionTypeOverridePeer.doSelect(crit, con);
        // When several rows match, the first one in doSelect order is returned.
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Returns the first PacketFilterOverride for the packet filter, filtered
     * by the host if given, otherwise by the security profile if given; null if none.
     */
    public static PacketFilterOverride getDirectlyAssignedPacketFilterOverride(Integer packetFilterID, Integer securityProfileID, Integer hostID, TNSession con) throws Exception {
        Criteria crit = new Criteria();
        crit.where("PacketFilterID", packetFilterID);
        // A host ID takes precedence over a profile ID. If both are null, any host or profile can
        // match.
        if (hostID != null) {
            crit.where(Where.AND, new Where("HostID", hostID));
        } else if (securityProfileID != null) {
            crit.where(Where.AND, new Where("SecurityProfileID", securityProfileID));
        }
        List<PacketFilterOverride> list = PacketFilterOverridePeer.doSelect(crit, con);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Returns the first PayloadFilter2Override for the payload filter, filtered
     * by the host if given, otherwise by the security profile if given; null if none.
     */
    public static PayloadFilter2Override getDirectlyAssignedPayloadFilter2Override(Integer payloadFilter2ID, Integer securityProfileID, Integer hostID, TNSession con) throws Exception {
        Criteria crit = new Criteria();
        crit.where("PayloadFilter2ID", payloadFilter2ID);
        // A host ID takes precedence over a profile ID. If both are null, any host or profile can
        // match.
        if (hostID != null) {
            crit.where(Where.AND, new Where("HostID", hostID));
        } else if (securityProfileID != null) {
            crit.where(Where.AND, new Where("SecurityProfileID", securityProfileID));
        }
        List<PayloadFilter2Override> list;
        if (con != null) {
            list = PayloadFilter2OverridePeer.doSelect(crit, con);
        } else {
            list = PayloadFilter2OverridePeer.doSelect(crit, con);
        }
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }
}
