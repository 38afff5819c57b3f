/*
 * Looks up computer names by integer ID within a session. The constructor can seed names from
 * computers already read, through putName. getNameFromCache reads the current hosts row by primary
 * key, and getNameFromAudit reads the computer as kept in the system event history.
 */
package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.pelsavio.ds.platform.objects.hosts.IHostInformation;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Computer names by computer ID. Computers handed in already read are not read again.
 */
public class HostNameProvider extends NameProvider<Integer> {

    public HostNameProvider(TNSession session) {
        super(session);
    }

    /**
     * @param hosts computers (Host or LightHost) already read
     */
    public HostNameProvider(List<?> hosts, TNSession session) {
        super(session);
        if (hosts != null) {
            for (Object o : hosts) {
                // Elements that do not implement IHostInformation are skipped, and a null list
                // seeds nothing.
                if (o instanceof IHostInformation) {
                    IHostInformation host = (IHostInformation) o;
                    putName(host.getHostID(), host.getName());
                }
            }
        }
    }

    @Override
    protected String getNameFromCache(Integer id) throws SQLException {
        Host host = HostPeer.retrieveByPKNoExtensions(id, getSession());
        // Gives null when no hosts row has this ID.
        return host == null ? null : host.getName();
    }

    @Override
    protected String getNameFromAudit(Integer id) throws SQLException {
        // Passing new Date() asks the history for the computer as of the current time.
        Object o = SystemEventPeer.getPersistentObjectFromHistory(Host.class, id, new Date(), getSession());
        // Gives null when the history returns null or an object that is not a Host.
        return o instanceof Host ? ((Host) o).getName() : null;
    }
}
