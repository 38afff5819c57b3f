/*
 * Rewrites each stored agent installer version into its comparable form, and only when the context
 * is the primary (T0) one. It selects just the ID and version of every installer, converts each
 * version with StringUtilities.toComparableVersion, and updates only the rows whose version would
 * change. All updates share one transaction that commits at the end; if any step throws before the
 * commit, the rollback in the finally block undoes the updates.
 */
package com.dranotix.manager.core.upgradetasks;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;

import java.util.List;

/**
 * Stores the version of every software package in the comparable form (zero-padded parts), so
 * that versions compare correctly in SQL. Until it has run, lookups use the plain form
 * (StringUtilities.toComparableVersionForInServiceUpgrade).
 */
public class AgentInstallerVersionUpgradeTask extends BaseUpgradeTask<ILimitedContext>
{
    public AgentInstallerVersionUpgradeTask()
    {
        super(AgentInstallerVersionUpgradeTask.class.getName(), CoreNamespace.CNS.getNamespace(), "1.0.0",
                "Store software package versions in comparable form.");
    }

    @Override
    public void doModify(ILimitedContext context) throws Exception
    {
        // Tenant contexts return at once without touching any installer rows.
        if (!context.isT0())
        {
            return;
        }
        T0Transaction transaction = null;
        try
        {
            transaction = context.beginT0Transaction();
            // Only the ID and version are populated, since the loop reads nothing else.
            Criteria criteria = new Criteria().addPropertiesToPopulate(new String[] { AgentInstaller.AGENTINSTALLERID, AgentInstaller.VERSION });
            List<AgentInstaller> installers = PersistentPeer.doSelect(AgentInstaller.class, criteria, transaction);
            for (AgentInstaller installer : installers)
            {
                String version = installer.getPropertyAsString(AgentInstaller.VERSION);
                String comparable = StringUtilities.toComparableVersion(version);
                // Null versions, null conversions and versions already in comparable form are
                // skipped, so those rows get no update.
                if (version != null && comparable != null && !comparable.equals(version))
                {
                    // The update is by installer ID and sets only the version column, instead of
                    // saving the partly populated object.
                    PersistentPeer.doUpdate(AgentInstaller.TABLE_NAME,
                            new Values().add(AgentInstaller.VERSION, Types.VARCHAR, comparable),
                            new Where(AgentInstaller.AGENTINSTALLERID, installer.getPropertyAsInteger(AgentInstaller.AGENTINSTALLERID)),
                            transaction);
                }
            }
            context.commit(transaction);
        }
        finally
        {
            context.rollback(transaction);
        }
    }
}
