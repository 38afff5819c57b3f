package com.dranotix.manager.core.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the trusted server certificates.
 */
public class SSLCertificatePeer extends PersistentPeer
{
    public static SSLCertificate retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (SSLCertificate)PersistentPeer.retrieveByPK(new SSLCertificate(), primaryKeyID, session);
    }

    public static List<SSLCertificate> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SSLCertificate.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(SSLCertificate.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(SSLCertificate.TABLE_NAME, where, session);
    }

    public static void populateSummaryFields(List<SSLCertificate> certificates, TNSession session)
    {
        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS);
        for (SSLCertificate certificate : certificates)
        {
            certificate.populateSummaryFields(rm, session);
        }
    }
}
