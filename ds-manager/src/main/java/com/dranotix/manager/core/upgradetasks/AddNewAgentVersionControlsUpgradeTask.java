package com.dranotix.manager.core.upgradetasks;

import com.dranotix.manager.core.db.AgentVersionControl;
import com.dranotix.manager.core.db.AgentVersionControlPeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

/**
 * Sets up agent version control for the tenant: when it has no agent version control yet, one
 * entry for all platforms that follows the latest agent. Once done, agent downloads and upgrades
 * follow the tenant's version controls.
 */
public class AddNewAgentVersionControlsUpgradeTask extends BaseUpgradeTask<ILimitedContext>
{
    public AddNewAgentVersionControlsUpgradeTask()
    {
        super(AddNewAgentVersionControlsUpgradeTask.class.getName(), CoreNamespace.CNS.getNamespace(), "1.0.0",
                "Add the default agent version control of the tenant.");
    }

    @Override
    public void doModify(ILimitedContext context) throws Exception
    {
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            if (AgentVersionControlPeer.doCount(new Criteria(), transaction) == 0)
            {
                AgentVersionControl control = new AgentVersionControl();
                control.setVersionControlType(AgentVersionControl.TYPE_LATEST);
                control.setAgentVersion("");
                control.save(transaction);
            }
            context.commit(transaction);
        }
        finally
        {
            context.rollback(transaction);
        }
    }
}
