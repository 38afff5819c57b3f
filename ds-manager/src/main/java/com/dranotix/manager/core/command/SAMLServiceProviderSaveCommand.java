package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;


/**
 * Stores the manager's SAML service provider settings (primary tenant only, SETTINGS_UPDATE):
 * entity ID, service name, signing certificate and private key. A null argument keeps the stored
 * value. The certificate may be PEM or Base64 DER; the key PEM (PKCS#8, encrypted with the
 * passphrase or not, or an OpenSSL key pair) or Base64 PKCS#8 DER (encrypted with the passphrase
 * when one is given). The certificate is stored as Base64 DER, the key as Base64 of its PKCS#8 DER
 * encrypted with the tenant key. The key must be the certificate's.
 */
public class SAMLServiceProviderSaveCommand extends TransactionalCommand {

    private final String entityID;
    private final String serviceName;
    private final String certificate;
    private final String privateKey;
    private final String passphrase;

    public SAMLServiceProviderSaveCommand(String entityID, String serviceName, String certificate, String privateKey, String passphrase,
            ILimitedContext context) {
        super(context);
        this.entityID = entityID;
        this.serviceName = serviceName;
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!context.isT0() || !can(Rights.Right.SETTINGS_UPDATE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        String newEntityID = entityID != null ? entityID.trim()
                : Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderEntityID, transaction);
        if (newEntityID == null || newEntityID.isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.samlServiceProvider.entityIDRequired"));
        }

        X509Certificate newCertificate = null;
        if (certificate != null && !certificate.trim().isEmpty()) {
            newCertificate = parseCertificate(certificate);
        } else {
            String stored = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderCertificate, transaction);
            if (stored != null && !stored.trim().isEmpty()) {
                newCertificate = KeyUtilities.certFromBytes(Base64.getDecoder().decode(stored.trim()));
            }
        }

        PrivateKey newKey = null;
        if (privateKey != null && !privateKey.trim().isEmpty()) {
            newKey = parsePrivateKey(privateKey, passphrase);
        } else {
            String stored = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderPrivateKey, transaction);
            if (stored != null && !stored.trim().isEmpty()) {
                byte[] encoded = Crypt.decrypt(Base64.getDecoder().decode(stored.trim()), ManagerGlobals.getPrivateKey(transaction));
                newKey = KeyUtilities.privateKeyFromBytes(encoded, "RSA");
            }
        }
        if (newCertificate != null && newKey != null && !matches(newCertificate.getPublicKey(), newKey)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.samlServiceProvider.keyDoesNotMatchCertificate"));
        }

        Settings.saveSystemSetting(SystemSettingEditable.samlServiceProviderEntityID, newEntityID, null, transaction);
        if (serviceName != null) {
            Settings.saveSystemSetting(SystemSettingEditable.samlServiceProviderServiceName, serviceName.trim(), null, transaction);
        }
        if (certificate != null && newCertificate != null) {
            Settings.saveSystemSetting(SystemSettingEditable.samlServiceProviderCertificate,
                    Base64.getEncoder().encodeToString(newCertificate.getEncoded()), null, transaction);
        }
        if (privateKey != null && newKey != null) {
            byte[] encrypted = Crypt.encrypt(newKey.getEncoded(), ManagerGlobals.getPrivateKey(transaction));
            Settings.saveSystemSetting(SystemSettingEditable.samlServiceProviderPrivateKey, Base64.getEncoder().encodeToString(encrypted),
                    null, transaction);
        }
    }

    static X509Certificate parseCertificate(String text) throws ValidationException {
        try {
            String trimmed = text.trim();
            if (trimmed.contains("-----BEGIN")) {
                return KeyUtilities.certFromPEM(trimmed);
            }
            return KeyUtilities.certFromBytes(Base64.getMimeDecoder().decode(trimmed));
        } catch (RuntimeException e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.samlServiceProvider.invalidCertificate"));
        }
    }

    static PrivateKey parsePrivateKey(String text, String passphrase) throws ValidationException {
        try {
            String trimmed = text.trim();
            if (trimmed.contains("-----BEGIN")) {
                return KeyUtilities.privateKeyFromPEM(trimmed, passphrase);
            }
            byte[] der = Base64.getMimeDecoder().decode(trimmed);
            if (passphrase != null && !passphrase.isEmpty()) {
                // an encrypted PKCS#8 key: the PEM reader decrypts it
                String pem = "-----BEGIN ENCRYPTED PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(der)
                        + "\n-----END ENCRYPTED PRIVATE KEY-----\n";
                return KeyUtilities.privateKeyFromPEM(pem, passphrase);
            }
            return KeyUtilities.privateKeyFromBytes(der, "RSA");
        } catch (Exception e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.samlServiceProvider.invalidPrivateKey"));
        }
    }

    /**
     * Whether a signature made with the private key verifies with the public key.
     */
    static boolean matches(PublicKey publicKey, PrivateKey key) {
        try {
            byte[] data = "saml-service-provider".getBytes("UTF-8");
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(data);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
