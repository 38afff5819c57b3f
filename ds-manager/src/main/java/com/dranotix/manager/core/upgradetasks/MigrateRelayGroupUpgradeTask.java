package com.dranotix.manager.core.upgradetasks;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.RelayInfo;
import com.dranotix.manager.core.db.RelayInfoPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.List;

/**
 * Moves the tenant's relays into the relay group model: every relay gets its relay information
 * row, with its current relay list as both current and target group and no operation pending.
 * Once done, the relay screens of the console switch to the relay group pages.
 */
public class MigrateRelayGroupUpgradeTask extends BaseUpgradeTask<ILimitedContext>
{
    public MigrateRelayGroupUpgradeTask()
    {
        super(MigrateRelayGroupUpgradeTask.class.getName(), CoreNamespace.CNS.getNamespace(), "1.0.0",
                "Create the relay information of every relay for the relay groups.");
    }

    @Override
    public void doModify(ILimitedContext context) throws Exception
    {
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            for (Host host : HostPeer.doSelect(new Criteria(), transaction))
            {
                if (!host.isRelayServer())
                {
                    continue;
                }
                List<RelayInfo> existing = RelayInfoPeer.doSelectAll(new Criteria(new Where("HostID", host.getHostID())), transaction);
                if (!existing.isEmpty())
                {
                    continue;
                }
                RelayInfo relayInfo = new RelayInfo();
                relayInfo.setHostID(host.getHostID());
                relayInfo.setCurrentRelayListID(host.getRelayListID());
                relayInfo.setTargetRelayListID(host.getRelayListID());
                relayInfo.setProgressStatus((short) 0);
                relayInfo.save(transaction);
            }
            context.commit(transaction);
        }
        finally
        {
            context.rollback(transaction);
        }
    }
}
