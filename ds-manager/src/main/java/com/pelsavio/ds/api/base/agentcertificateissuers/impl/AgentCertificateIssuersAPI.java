/*
 * Serves the agent certificate issuer list by combining two sources from an
 * X509CredentialSupplier. The first is bootstrap CA certificates, sent as certificate only. The
 * second is the tenant's X509 credentials, sent as a certificate plus a private key. Before
 * anything else it loads a shared secret from a hidden system setting and refuses the request if
 * that secret is empty, because the secret is the key used to encrypt each private key.
 * Certificates and encrypted keys are Base64 text, bootstrap entries come first, and the total is
 * recorded on the request as the response item count.
 */
package com.pelsavio.ds.api.base.agentcertificateissuers.impl;

import com.dranotix.manager.core.db.DSMCredential;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.base.agentcertificateissuers.contract.IAgentCertificateIssuersAPI;
import com.pelsavio.ds.api.base.agentcertificateissuers.object.AgentCertificateIssuer;
import com.pelsavio.ds.api.base.agentcertificateissuers.object.AgentCertificateIssuers;
import com.pelsavio.ds.api.exceptions.InternalServerErrorException;
import com.pelsavio.ds.comms.X509Credential;
import com.pelsavio.ds.comms.X509CredentialRetrievalFailureException;
import com.pelsavio.ds.comms.ssl.X509CredentialSupplier;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.crypto.PrivateKey;
import com.pelsavio.ds.platform.objects.NonLocalizableResource;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for {@link IAgentCertificateIssuersAPI}
 */
public class AgentCertificateIssuersAPI extends API<Integer> implements IAgentCertificateIssuersAPI{
    /**
     * Namespace used to look up the hidden shared-secret system setting.
     */
    public static final String DSM_COMMS_NAMESPACE = "dsm-comms";

    static final Log log = LogFactory.getLog(AgentCertificateIssuersAPI.class);

    /**
     * Fixed text sent back to clients, so the details of a retrieval exception appear only in the
     * log.
     */
    private static final String RETRIEVAL_FAILURE_ERR_MSG =
            "Failed to retreive agent certificate issuers";
    /**
     * Built in the constructor and kept for the life of this API instance.
     */
    private final X509CredentialSupplier credentialSupplier;

    /**
     * Binds the API base class to the DSMCredential schema table.
     */
    public AgentCertificateIssuersAPI(){
        this(DSMCredential.getSchemaTableStatic());
    }

    public AgentCertificateIssuersAPI(SchemaTable table) {
        super(table);
        credentialSupplier = new X509CredentialSupplier();
    }

    @Override
    public AgentCertificateIssuers listAgentCertificateIssuersCredentials(
            HttpServletRequest request) throws Exception {
        // Reads the caller's UserContext from a request attribute; getX509Credential uses it below
        // to choose which tenant credentials to fetch.
        final UserContext context = (UserContext) request.getAttribute(
                "com.pelsavio.ds.api.UserContext");

        final AgentCertificateIssuers credentials =
                new AgentCertificateIssuers();

        // The shared secret becomes the encryption key for every private key, so it is loaded and
        // checked before any credential is fetched.
        final String sharedSecret = Settings
                .loadT0SystemSettingFromT0AsString(
                        SystemSettingHidden.createSharedSecretSetting(
                                DSM_COMMS_NAMESPACE));

        // An empty secret stops the request with a generic configuration error; the log records
        // which namespace is missing the secret.
        if(sharedSecret.isEmpty()) {
            log.warn(String.format(
                    "No shared-secret configured in namespace=%s to encrypt private key",
                    DSM_COMMS_NAMESPACE));
            throw new InternalServerErrorException(new NonLocalizableResource(
                    "Incorrect or incomplete configuration"));
        }

        // Any exception from this call is not caught here and passes straight to the caller.
        final Set<X509Certificate> bootstrapCredentials =
                credentialSupplier.getAgentBootstrapCerts();

        Set<X509Credential> tenantCredentials =null;
        // Only a retrieval failure is converted: the original exception is logged, and the client
        // receives an InternalServerErrorException carrying the sanitized message.
        try {
            tenantCredentials = credentialSupplier.getX509Credential(context);
        } catch (X509CredentialRetrievalFailureException ex) {
            // Log the error but return a sanitized message
            log.warn(RETRIEVAL_FAILURE_ERR_MSG, ex);
            throw new InternalServerErrorException(new NonLocalizableResource(
                    RETRIEVAL_FAILURE_ERR_MSG));
        }
        log.trace("Adding bootstrap certificates");
        // Each bootstrap certificate is added with only its DER encoding as Base64 text; no
        // private key is set.
        for (X509Certificate certificate : bootstrapCredentials) {
            final String b64Cert = new String(
                    Base64.getEncoder().encode(certificate.getEncoded()),
                    StandardCharsets.UTF_8);

            final AgentCertificateIssuer agentCertificateIssuer =
                    new AgentCertificateIssuer();
            agentCertificateIssuer.setCertificate(b64Cert);
            credentials.add(agentCertificateIssuer);
        }

        log.trace("Adding DSM credentials");
        // Each tenant credential yields one entry holding both its certificate and its private
        // key, added after all bootstrap entries.
        for (X509Credential credential : tenantCredentials) {
            final AgentCertificateIssuer agentCertificateIssuer =
                    new AgentCertificateIssuer();
            final String b64Cert = new String(Base64.getEncoder().encode(
                    credential.getCertificate().getEncoded()),
                    StandardCharsets.UTF_8);

            agentCertificateIssuer.setCertificate(b64Cert);
            // The encoded private key bytes are encrypted with a key built from the shared secret,
            // and the result is Base64-encoded before it leaves the server.
            final byte[] encryptedPrivateKey = Crypt.encrypt(
                    credential.getPrivateKey().getEncoded(),
                    new PrivateKey(sharedSecret));
            final String b64EncodedEncryptedPrivateKey = new String(
                    Base64.getEncoder().encode(encryptedPrivateKey),
                    StandardCharsets.UTF_8);
            agentCertificateIssuer.setPrivateKey(b64EncodedEncryptedPrivateKey);

            credentials.add(agentCertificateIssuer);
        }

        // The count includes both kinds of entry, so 2 bootstrap certificates plus 1 tenant
        // credential give 3.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount",
                credentials.size());

        return credentials;
    }

}
