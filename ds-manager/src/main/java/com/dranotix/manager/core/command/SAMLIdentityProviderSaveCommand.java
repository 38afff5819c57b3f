package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.SAMLIdentityProvider;
import com.dranotix.manager.core.db.SAMLIdentityProviderCertificate;
import com.dranotix.manager.core.util.SAMLUtilities;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.Date;

/**
 * Stores a SAML identity provider (SAML_IDENTITY_PROVIDER_CREATE / _UPDATE): its metadata is
 * validated, its Valid Until becomes the latest expiry of the metadata's signing certificates, and
 * its created/updated times are set.
 */
public class SAMLIdentityProviderSaveCommand extends ObjectSaveCommand<SAMLIdentityProvider> {

    public SAMLIdentityProviderSaveCommand(SAMLIdentityProvider identityProvider, ILimitedContext context) {
        super(identityProvider, Rights.Right.SAML_IDENTITY_PROVIDER_CREATE, Rights.Right.SAML_IDENTITY_PROVIDER_UPDATE, context);
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate(context);
        Date validUntil = null;
        for (SAMLIdentityProviderCertificate certificate : SAMLUtilities.getCertificatesFromMetadata(object)) {
            Date expiry = certificate.getValidUntil();
            if (expiry != null && (validUntil == null || expiry.after(validUntil))) {
                validUntil = expiry;
            }
        }
        if (validUntil != null) {
            object.setValidUntil(validUntil);
        }
        Date now = new Date();
        if (object.isNew() && object.getCreated() == null) {
            object.setCreated(now);
        }
        object.setUpdated(now);
    }
}
