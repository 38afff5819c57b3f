/*
 * Deletes one trusted SSL certificate or several of them by ID, once the context holds
 * SSL_CERTIFICATE_DELETE. The array constructor wraps the IDs as a list for DeleteCommand.
 * getDeleteObject looks each ID up through SSLCertificatePeer. The base class skips IDs with no
 * certificate, and it audits only when the certificate object is ITNAuditable.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.SSLCertificatePeer;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Deletes trusted SSL certificates (SSL_CERTIFICATE_DELETE).
 */
public class CertificateDeleteCommand extends DeleteCommand<Integer> {

    public CertificateDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public CertificateDeleteCommand(Integer[] ids, ILimitedContext context) {
        super(Arrays.asList(ids), context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.SSL_CERTIFICATE_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return SSLCertificatePeer.retrieveByPK(id, transaction);
    }
}
