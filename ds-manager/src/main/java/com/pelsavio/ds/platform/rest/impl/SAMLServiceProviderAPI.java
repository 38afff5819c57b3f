/*
 * Reads and updates the system-wide SAML service provider settings: entity ID, service name and
 * certificate. Describe needs the settings view right and SAML visibility; it loads the three
 * settings and derives the certificate's expiry date. Modify needs the settings update right and a
 * context for which isT0 is true. It validates the request, hands all five values to the save
 * command, then reads the settings back on a new connection so the response shows what was stored.
 * The private key and passphrase go to the command but are never returned.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.SAMLServiceProviderSaveCommand;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.util.SAMLVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.ISAMLServiceProviderAPI;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.DescribeSAMLServiceProviderResponse;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.ModifySAMLServiceProviderRequest;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.ModifySAMLServiceProviderResponse;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.SAMLServiceProvider;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.StringUtils;

public class SAMLServiceProviderAPI extends AuthorizedAPI implements ISAMLServiceProviderAPI {
    @Override
    public DescribeSAMLServiceProviderResponse describeSAMLServiceProvider(String sessionID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SETTINGS_VIEW);

        // When SAML is not visible to this context, the answer is 404 rather than an authorization
        // error.
        if(!SAMLVisibilityTester.getInstance().isVisible(context)) throw new NotFoundException();

        try(TNConnection connection = context.beginConnection()) {
            String entityID = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderEntityID, connection);
            String serviceName= Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderServiceName, connection);
            String certificate = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderCertificate, connection);

            Date validUntil = null;

            // A blank certificate leaves validUntil null. Otherwise the Base64 text is decoded,
            // parsed as an X.509 certificate, and its notAfter date becomes validUntil.
            if(StringUtils.isNotBlank(certificate)){
                byte[] certBytes = Base64.getDecoder().decode(certificate);
                X509Certificate cert = KeyUtilities.certFromBytes(certBytes);
                validUntil = cert.getNotAfter();
            }

            // The certificate is returned as the stored Base64 string, not re-encoded.
            return new DescribeSAMLServiceProviderResponse().withSAMLServiceProvider(new com.pelsavio.ds.platform.rest.object.samlidentityproviders.SAMLServiceProvider()
                    .withEntityID(entityID)
                    .withServiceName(serviceName)
                    .withCertificate(certificate)
                    .withValidUntil(convert(validUntil)));
        }
    }

    @Override
    public ModifySAMLServiceProviderResponse modifySAMLServiceProvider(String sessionID, ModifySAMLServiceProviderRequest request) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SETTINGS_UPDATE);

        // Holding the update right is not enough: only a context whose isT0 returns true may
        // modify these settings.
        if(!context.isT0()) throw new AuthorizationException();

        if(request == null || request.getSAMLServiceProvider() == null) throw new BadRequestException();

        String entityID = request.getSAMLServiceProvider().getEntityID();
        String serviceName =  request.getSAMLServiceProvider().getServiceName();
        String certificateString = request.getSAMLServiceProvider().getCertificate();
        String privateKeyString = request.getSAMLServiceProvider().getPrivateKey();
        String passphrase = request.getSAMLServiceProvider().getPassphrase();

        // Before the service provider is configured, entity ID, service name, certificate and
        // private key must all be non-blank; a first setup without a private key gets 400. Once
        // configured, blank values pass through to the command unchanged. The passphrase is never
        // required.
        if(!SAMLVisibilityTester.getInstance().isServiceProviderConfigured() && (StringUtils.isBlank(entityID) || StringUtils.isBlank(serviceName) || StringUtils.isBlank(certificateString) || StringUtils.isBlank(privateKeyString)))
            throw new BadRequestException();

        // The save runs before this method opens a connection, so the read-back below sees what
        // the command committed.
        new SAMLServiceProviderSaveCommand(entityID, serviceName, certificateString, privateKeyString, passphrase, context).execute();

        try(TNConnection connection = context.beginConnection()) {
            // Values are reloaded instead of echoing the request, so the response reflects the
            // stored settings even where the request left fields blank.
            entityID = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderEntityID, connection);
            serviceName = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderServiceName, connection);
            certificateString = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderCertificate, connection);

            // Unlike describe, this response carries no validUntil, and it never includes the
            // private key or passphrase.
            return new ModifySAMLServiceProviderResponse().withSAMLServiceProvider(new SAMLServiceProvider()
                    .withEntityID(entityID)
                    .withServiceName(serviceName)
                    .withCertificate(certificateString));
        }
    }
}
