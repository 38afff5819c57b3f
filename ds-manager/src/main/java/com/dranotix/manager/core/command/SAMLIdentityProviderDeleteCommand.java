package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.SAMLIdentityProviderPeer;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes SAML identity providers (SAML_IDENTITY_PROVIDER_DELETE). Users can no longer sign in
 * through them; the accounts they signed in stay. A provider that does not exist gives
 * ObjectNotFoundSQLException.
 */
public class SAMLIdentityProviderDeleteCommand extends DeleteCommand<Long> {

    public SAMLIdentityProviderDeleteCommand(Long id, ILimitedContext context) {
        super(id, context);
    }

    public SAMLIdentityProviderDeleteCommand(List<Long> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.SAML_IDENTITY_PROVIDER_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Long id, TNTransaction transaction) throws SQLException {
        return SAMLIdentityProviderPeer.retrieveByPK(id, transaction);
    }
}
