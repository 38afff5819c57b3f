/*
 * Resolves manager node host names by ID and remembers each result per instance. On a miss it
 * reads the node through a T0 connection from the session's context, then falls back to the node
 * from the system event history, and finally to the ID as text. The ID fallback is also stored, so
 * later calls for that ID do no lookup.
 */
package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The host names of manager nodes that events name: the node's current name, else its last
 * audited name, else the ID. Each name is read once per provider.
 */
public class AuditManagerNodeProvider {

    private final Map<Integer, String> names = new HashMap<>();

    public AuditManagerNodeProvider() {
    }

    public String getName(Integer managerNodeID, TNSession session) throws SQLException {
        if (managerNodeID == null) {
            return "";
        }
        String name = names.get(managerNodeID);
        if (name == null) {
            ManagerNode node;
            // The T0 connection is closed by try-with-resources before the history lookup, which
            // runs on the tenant session instead.
            try (T0Connection t0Connection = session.getContext().beginT0Connection()) {
                node = ManagerNodePeer.retrieveByPK(managerNodeID, t0Connection);
            }
            if (node == null) {
                Object o = SystemEventPeer.getPersistentObjectFromHistory(ManagerNode.class, managerNodeID, new Date(), session);
                node = o instanceof ManagerNode ? (ManagerNode) o : null;
            }
            // An ID with neither a row nor history, e.g. 7, becomes "7". A node whose host name is
            // null stores null, so that ID is looked up again on the next call.
            name = node == null ? String.valueOf(managerNodeID) : node.getManagerHostname();
            names.put(managerNodeID, name);
        }
        return name;
    }
}
