/*
 * Reads, counts and purges stored packet payload rows through the shared PersistentPeer calls,
 * always typed as PacketLogData. purge reads a retention period in minutes from the firewall event
 * retention setting. It then hands the packetlogdatas table, its LogDate column, that period and
 * the batch size to PurgeUtilities.doPurge, with a callback whose count query routes back to
 * doCount.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.settings.EventRetentionSettings;
import com.dranotix.manager.core.util.AbstractPurgeCallback;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.util.PurgeUtilities;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

@SuppressWarnings({ "serial" })
public class PacketLogDataPeer extends PersistentPeer {
    public static List<PacketLogData> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(PacketLogData.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(PacketLogData.class, criteria, session);
    }

    public static void purge(TNSession session, final int maxPerBatch, final ICheckShutdown cb)
            throws SQLException {
        int retentionMinutes = EventRetentionSettings.getMaxEventRetentionInMin(FirewallSettingEditable.automaticallyDeleteFirewallEventsOlderThanMinutes,
                    session);
        PurgeUtilities.doPurge(
                "packetlogdatas",
                "LogDate",
                retentionMinutes,
                maxPerBatch,
                session,
                cb,
                new AbstractPurgeCallback<TNSession>(PacketLogData.class) {
                    @Override
                    public int doCount(Criteria criteria, TNSession purgeSession) throws SQLException {
                        return PacketLogDataPeer.doCount(criteria, purgeSession);
                    }
                });
    }
}
