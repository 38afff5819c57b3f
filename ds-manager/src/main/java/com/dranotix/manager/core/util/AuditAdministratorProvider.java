package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The user names of administrators that events name but that no longer exist, from their last
 * audit record. Each name is read once per provider.
 */
public class AuditAdministratorProvider {

    private final Map<Integer, String> names = new HashMap<>();

    public AuditAdministratorProvider() {
    }

    /**
     * The last audited user name of the administrator, or the ID when there is no record.
     */
    public String getName(Integer administratorID, TNSession session) throws SQLException {
        if (administratorID == null) {
            return "";
        }
        String name = names.get(administratorID);
        if (name == null) {
            Object o = SystemEventPeer.getPersistentObjectFromHistory(Administrator.class, administratorID, new Date(), session);
            name = o instanceof Administrator ? ((Administrator) o).getUsername() : String.valueOf(administratorID);
            names.put(administratorID, name);
        }
        return name;
    }
}
