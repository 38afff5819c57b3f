package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the SAML identity providers.
 */
public class SAMLIdentityProviderPeer extends PersistentPeer
{
    public static SAMLIdentityProvider retrieveByPK(Long primaryKeyID, TNSession session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (SAMLIdentityProvider)PersistentPeer.retrieveByPK(new SAMLIdentityProvider(), primaryKeyID, session);
    }

    public static List<SAMLIdentityProvider> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SAMLIdentityProvider.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(SAMLIdentityProvider.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(SAMLIdentityProvider.TABLE_NAME, where, session);
    }

    public static void populateSummaryFields(List<SAMLIdentityProvider> providers, TNSession session)
    {
        for (SAMLIdentityProvider provider : providers)
        {
            provider.populateSummaryFields(session);
        }
    }
}
