/*
 * Rewrites each computer summary's agent version into the form that
 * StringUtilities.toComparableVersion gives, in one transaction of the tenant's database. It first
 * reads every row with a non-empty version and keeps only the rows whose value would change. It
 * then writes those rows in one batch update and commits. If the table is missing, it does
 * nothing.
 */
package com.dranotix.manager.core.upgradetasks;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores the agent version of every computer's summary (hostsummaries2.AgentVersion) in the
 * comparable form, so that smart folders and searches can compare agent versions in SQL.
 */
public class HostSummaryAgentVersionUpgradeTask extends BaseUpgradeTask<ILimitedContext>
{
    static final String TABLE = "hostsummaries2";

    public HostSummaryAgentVersionUpgradeTask()
    {
        super(HostSummaryAgentVersionUpgradeTask.class.getName(), CoreNamespace.CNS.getNamespace(), "1.0.0",
                "Store the agent versions of the computer summaries in comparable form.");
    }

    @Override
    public void doModify(ILimitedContext context) throws Exception
    {
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            // A database without the table returns at once. The runner still records the task as
            // run, because doModify returns normally.
            if (!PersistentPeer.tableExists(TABLE, transaction, false))
            {
                return;
            }
            // Keyed by HostID in read order. All changes are gathered while the result set is open
            // and are written only after it is closed.
            Map<Integer, String> changes = new LinkedHashMap<Integer, String>();
            try (PreparedStatement select = transaction.getConnection().prepareStatement(
                    "SELECT HostID, AgentVersion FROM " + TABLE + " WHERE AgentVersion <> ?"))
            {
                select.setString(1, "");
                try (ResultSet rs = select.executeQuery())
                {
                    while (rs.next())
                    {
                        String version = rs.getString(2);
                        String comparable = StringUtilities.toComparableVersion(version);
                        // A null result (a version the conversion does not accept) is skipped, as
                        // is one already equal to the stored text, so a second run finds nothing
                        // to write.
                        if (comparable != null && !comparable.equals(version))
                        {
                            changes.put(Integer.valueOf(rs.getInt(1)), comparable);
                        }
                    }
                }
            }
            try (PreparedStatement update = transaction.getConnection().prepareStatement(
                    "UPDATE " + TABLE + " SET AgentVersion = ? WHERE HostID = ?"))
            {
                for (Map.Entry<Integer, String> change : changes.entrySet())
                {
                    update.setString(1, change.getValue());
                    update.setInt(2, change.getKey().intValue());
                    update.addBatch();
                }
                if (!changes.isEmpty())
                {
                    update.executeBatch();
                }
            }
            context.commit(transaction);
        }
        finally
        {
            // This runs on every exit, including the early return, so a failure before the commit
            // leaves nothing written.
            context.rollback(transaction);
        }
    }
}
