/*
 * Reads, deletes and maintains awsglobalcrossaccountroles rows in the primary database through T0
 * sessions. updateAwsGlobalCrossAccountRole replaces the row for one tenant account inside its own
 * transaction. isUsedByAnotherAccount checks a role ARN against the stored rows of all tenants.
 * Used together, they let callers detect a role that two accounts share.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.manager.core.cloud.amazon.AwsCredentialData;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static access to the awsglobalcrossaccountroles table.
 */
public class AwsGlobalCrossAccountRolePeer extends PersistentPeer
{
    private static final Log log = LogFactory.getLog(AwsGlobalCrossAccountRolePeer.class);

    public static List<AwsGlobalCrossAccountRole> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AwsGlobalCrossAccountRole.class, criteria, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(AwsGlobalCrossAccountRole.TABLE_NAME, where, session);
    }

    /**
     * Records the role the tenant's account now uses: the account's old row goes, and a new one
     * is kept when the account is added with a cross-account role. The account is already saved
     * when this runs, so a failure is logged, not thrown.
     */
    public static void updateAwsGlobalCrossAccountRole(Integer amazonAccountID, AwsCredentialData credentialData, ILimitedContext context)
    {
        // The tenant comes from the context, so the row always belongs to the caller's tenant.
        Integer tenantID = context.getTenantInfo().getID();
        T0Transaction transaction = null;
        try
        {
            transaction = context.beginT0Transaction();
            // The row for this tenant and account is deleted first. A switch to another credential
            // type therefore leaves no old row behind, and a new ARN replaces the previous one.
            doDelete(new Where(new Where(AwsGlobalCrossAccountRole.TENANTID, tenantID), Where.AND,
                new Where(AwsGlobalCrossAccountRole.AMAZONACCOUNTID, amazonAccountID)), transaction);
            String arn = credentialData.getCrossAccountRoleArn();
            // Only a cross-account-role credential with a non-empty ARN is recorded. For example,
            // a null or empty ARN leaves the account with no row after the delete.
            if (credentialData.getType() == AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE && arn != null && arn.length() > 0)
            {
                AwsGlobalCrossAccountRole role = new AwsGlobalCrossAccountRole();
                role.setTenantID(tenantID);
                role.setAmazonAccountID(amazonAccountID);
                role.setCrossAccountRoleArn(arn);
                role.save(transaction);
            }
            context.commit(transaction);
        }
        catch (SQLException e)
        {
            // Only SQLException is caught here; any other exception still propagates once the
            // finally block has run.
            log.error("Unable to record the cross-account role of AWS account " + amazonAccountID, e);
        }
        finally
        {
            // This runs on every exit, so work in the transaction is not left pending when an
            // exception skips the commit.
            context.rollback(transaction);
        }
    }

    /**
     * True when another account (of any tenant) already uses the role.
     */
    public static boolean isUsedByAnotherAccount(String crossAccountRoleArn, Integer tenantID, Integer amazonAccountID, T0Session session)
        throws SQLException
    {
        // Rows are fetched by ARN alone, across all tenants. Example: with one row for tenant 5
        // and account 12, asking for tenant 5 and account 12 gives false, while asking for account
        // 13 gives true. No matching rows gives false.
        for (AwsGlobalCrossAccountRole role : doSelect(new Criteria(new Where(AwsGlobalCrossAccountRole.CROSSACCOUNTROLEARN, crossAccountRoleArn)), session))
        {
            if (!role.getTenantID().equals(tenantID) || !role.getAmazonAccountID().equals(amazonAccountID))
            {
                return true;
            }
        }
        return false;
    }
}
