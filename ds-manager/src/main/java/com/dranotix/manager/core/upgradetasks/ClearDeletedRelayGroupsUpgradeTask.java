package com.dranotix.manager.core.upgradetasks;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

/**
 * Before the schema gets the foreign keys of hosts.RelayListID and relaylists.ParentRelayListID:
 * a database where relay groups in use could be deleted may hold computers and relay groups that
 * name a group that is gone, which the keys would refuse. Those computers go back to the default
 * relay group and those groups to the primary security update source (null in both).
 */
public class ClearDeletedRelayGroupsUpgradeTask extends BaseUpgradeTask<ILimitedContext>
{
    public ClearDeletedRelayGroupsUpgradeTask()
    {
        super(ClearDeletedRelayGroupsUpgradeTask.class.getName(), CoreNamespace.CNS.getNamespace(), "1.0.0",
                "Clear the relay groups of computers and the update sources of relay groups that were deleted.");
    }

    @Override
    public void doModify(ILimitedContext context) throws Exception
    {
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            Select groups = Select.SelectHelper.create(RelayList.TABLE_NAME, RelayList.RELAYLISTID);
            HostPeer.doUpdate(new Values().add(Host.RELAYLISTID, Types.Type.INTEGER, null),
                    new Where(Host.RELAYLISTID, Where.NOT_IN, groups), transaction);
            PersistentPeer.doUpdate(RelayList.TABLE_NAME, new Values().add(RelayList.PARENTLISTID, Types.Type.INTEGER, null),
                    new Where(RelayList.PARENTLISTID, Where.NOT_IN, groups), transaction);
            context.commit(transaction);
        }
        finally
        {
            context.rollback(transaction);
        }
    }
}
