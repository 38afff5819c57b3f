/*
 * Drives a multi-step dialog that edits the SAML service provider entity ID and service name, and
 * lets the user keep, import or generate the certificate and private key stored with them. On each
 * postback it re-reads the form fields and restores the working certificate and key from a cache
 * keyed by the bean's GUID, falling back to the stored system settings. It then moves between
 * steps on BACK, CANCEL or NEXTORFINISH. The import and generate steps replace the working pair
 * and re-cache it so later requests see it. Only finishing on the summary step calls saveData. A
 * first, non-postback request seeds the fields from settings.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.util.Pair;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.SAMLServiceProviderSaveCommand;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.SAMLUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;

/**
 * The SAML Service Provider configuration dialog that handles importing or generating certificates,
 * and their corresponding private keys.
 */
public class SAMLServiceProviderWizardBean extends WizardModelBean
{

    public static final int DIALOG_DEFAULT_WIDTH = 750;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    /**
     * Step indices carried in the "step" form parameter: settings leads to the choice step, which
     * branches to import, generate or straight to the summary.
     */
    public static final int STEP_SETTINGS = 0;
    public static final int STEP_CERT_CHOICE = 1;
    public static final int STEP_CERT_IMPORT = 2;
    public static final int STEP_CERT_GENERATE = 3;
    public static final int STEP_CERT_SUMMARY = 4;

    /**
     * Values of the "certAction" form parameter; they decide where NEXT goes from the choice step
     * and where BACK goes from the summary.
     */
    public static final int CERT_ACTION_NO_CHANGE = 0;
    public static final int CERT_ACTION_IMPORT = 1;
    public static final int CERT_ACTION_GENERATE = 2;

    /**
     * Stays GENERATE until a postback supplies certAction.
     */
    private int certAction = CERT_ACTION_GENERATE;

    private String entityID;
    private String serviceName;

    /**
     * Empty rather than null so getCommonName's isEmpty check works on the first, non-postback
     * render.
     */
    private String commonName = "";
    private String email = "";
    private String organization = "";
    private String organizationalUnit = "";

    /**
     * Working pair, mirrored into the cache by cacheCertificateAndPrivateKey and restored by
     * fetchCertificate on every postback.
     */
    private X509Certificate certificate;
    private PrivateKey privateKey;

    /**
     * A single resource is reused, and setFormatObjects fills in the localized label of whichever
     * required field is empty.
     */
    private Resource missingInput = new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.missingInput");

    @Override
    public boolean processRequest() throws ModelException
    {

        // Without isT0 on the context, only an error is shown; no step, field or setting is
        // touched.
        if (!context.isT0()) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        if (isPostback()) {
            // get data from page
            setStep(getParameterAsInt("step"));

            // Every step's page must post these fields back, since they are read from the request
            // on each postback.
            entityID = getParameterAsString("entityID");
            serviceName = getParameterAsString("serviceName");
            commonName = entityID;
            commonName = getParameterAsString("commonName");
            email = getParameterAsString("email");
            organization = getParameterAsString("organization");
            organizationalUnit = getParameterAsString("organizationalUnit");

            certAction = getParameterAsInt("certAction");

            // The pair is restored before any command is handled, so BACK and the summary see what
            // an earlier request imported or generated.
            fetchCertificate();

            if (isCommand("BACK")) {
                switch (getStep()) {
                    case STEP_CERT_CHOICE:
                        setStep(STEP_SETTINGS);
                        break;
                    case STEP_CERT_IMPORT:
                        setStep(STEP_CERT_CHOICE);
                        break;
                    case STEP_CERT_GENERATE:
                        setStep(STEP_CERT_CHOICE);
                        break;
                    case STEP_CERT_SUMMARY:
                        // From the summary, BACK returns to the step that produced the current
                        // pair, chosen by certAction.
                        switch (getCertAction()) {
                            case CERT_ACTION_NO_CHANGE:
                                setStep(STEP_CERT_CHOICE);
                                break;
                            case CERT_ACTION_IMPORT:
                                setStep(STEP_CERT_IMPORT);
                                break;
                            case CERT_ACTION_GENERATE:
                                // The generation form is refilled from the already generated
                                // certificate; any attribute it lacks comes back as an empty
                                // string.
                                commonName = getValueFromCertificate(X509Name.CN);
                                email = getValueFromCertificate(X509Name.E);
                                organization = getValueFromCertificate(X509Name.O);
                                organizationalUnit = getValueFromCertificate(X509Name.OU);
                                setStep(STEP_CERT_GENERATE);
                                break;
                        }
                        break;
                }
            } else if (isCommand("CANCEL")) {
                // CANCEL closes the dialog without saving; the cached pair is left in place.
                onloadClose();
            }

            else if (isCommand("NEXTORFINISH")) {
                // A step advances only after its work returns; any exception leaves the step as
                // set so far and shows a message instead.
                try {
                    switch (getStep()) {
                        case STEP_SETTINGS:
                            // Both fields are required, and the error names the first empty one.
                            if (entityID.isEmpty()) {
                                throw new ValidationException(missingInput
                                        .setFormatObjects(new Object[] { SystemSettingEditable.samlServiceProviderEntityID.getLabel(locale) }));
                            }
                            if (serviceName.isEmpty()) {
                                throw new ValidationException(missingInput
                                        .setFormatObjects(new Object[] { SystemSettingEditable.samlServiceProviderServiceName.getLabel(locale) }));
                            }
                            setStep(STEP_CERT_CHOICE);
                            break;
                        case STEP_CERT_CHOICE:
                            switch (certAction) {
                                case CERT_ACTION_NO_CHANGE:
                                    // The step is set before loading, so if loading fails the
                                    // summary step is still shown, together with the error.
                                    setStep(STEP_CERT_SUMMARY);
                                    // Keeping the current credentials reloads them from settings,
                                    // discarding anything imported or generated earlier in this
                                    // dialog, and re-caches them.
                                    loadCertificateAndKeyFromSettings();
                                    break;
                                case CERT_ACTION_IMPORT:
                                    setStep(STEP_CERT_IMPORT);
                                    break;
                                case CERT_ACTION_GENERATE:
                                    setStep(STEP_CERT_GENERATE);
                                    break;
                            }
                            break;
                        case STEP_CERT_IMPORT:
                            importKeystore();
                            setStep(STEP_CERT_SUMMARY);
                            break;
                        case STEP_CERT_GENERATE:
                            // Generation uses trimmed values, unlike the untrimmed values read at
                            // the top of the postback.
                            commonName = getParameterAsString("commonName").trim();
                            email = getParameterAsString("email").trim();
                            organization = getParameterAsString("organization").trim();
                            organizationalUnit = getParameterAsString("organizationalUnit").trim();
                            generateCertificate();
                            setStep(STEP_CERT_SUMMARY);
                            break;
                        case STEP_CERT_SUMMARY:
                            // Settings are written first; the close and opener post are only
                            // registered if saveData returns without an exception.
                            saveData();
                            onloadClose();
                            onloadPostOpener();
                            break;
                    }
                } catch (ValidationException vex) {
                    // Validation errors carry a localized resource; any other exception shows its
                    // raw message.
                    setMessage(ScreenBean.Severity.ERROR, vex.getMessage(locale));
                } catch (Exception ex) {
                    setMessage(ScreenBean.Severity.ERROR, ex.getMessage());
                }
            }
        } else {
            try {
                // A first request shows the stored entity ID and service name and caches the
                // stored pair.
                entityID = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderEntityID, context);
                serviceName = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderServiceName, context);
                loadCertificateAndKeyFromSettings();
            } catch (Exception ex) {
                setMessage(ScreenBean.Severity.ERROR, ex.getMessage());
            }
        }

        // Buttons follow the step in effect after the command was handled, not the step that was
        // posted.
        if (getStep() == STEP_SETTINGS) {
            setButtonState(0, 1, 1);
        } else if (getStep() == STEP_CERT_CHOICE) {
            setButtonState(1, 1, 1);
        } else if (getStep() == STEP_CERT_IMPORT) {
            setButtonState(1, 1, 1);
        } else if (getStep() == STEP_CERT_GENERATE) {
            setButtonState(1, 1, 1);
        } else if (getStep() == STEP_CERT_SUMMARY) {
            setButtonState(1, 3, 1);
        }

        return true;
    }

    /**
     * The certificate setting holds Base64 of the encoded certificate. The key setting holds
     * Base64 of bytes encrypted for the manager's private key, which Crypt decrypts before parsing
     * them as RSA. An empty setting clears the field. The result always overwrites the cache.
     */
    private void loadCertificateAndKeyFromSettings() throws GeneralSecurityException, UnsupportedEncodingException
    {
        String certificateString = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderCertificate, context);
        if (!certificateString.isEmpty()) {
            byte[] decodedCertificate = Base64.getDecoder().decode(certificateString);
            certificate = KeyUtilities.certFromBytes(decodedCertificate);
        } else {
            certificate = null;
        }

        String privateKeyString = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderPrivateKey, context);
        if (!privateKeyString.isEmpty()) {
            byte[] decodedKey = Base64.getDecoder().decode(privateKeyString);
            byte[] decryptedKey = Crypt.decrypt(decodedKey, ManagerGlobals.getPrivateKey(context));
            privateKey = KeyUtilities.privateKeyFromBytes(decryptedKey, "RSA");
        } else {
            privateKey = null;
        }

        cacheCertificateAndPrivateKey();
    }

    private void generateCertificate() throws Exception
    {
        // SAMLUtilities builds a new certificate and key from the subject fields; the pair
        // replaces the working one and is cached.
        Pair<X509Certificate, PrivateKey> certificatePrivateKey =
                SAMLUtilities.generateCertificatePrivateKeyPair(context, commonName, organization, organizationalUnit, email);
        certificate = certificatePrivateKey.p1;
        privateKey = certificatePrivateKey.p2;

        cacheCertificateAndPrivateKey();
    }

    private void importKeystore() throws ValidationException
    {
        // Cleared first so that the final null check catches a keystore with no usable key entry.
        certificate = null;
        privateKey = null;

        List<FileItem> fileItemList = getFileItems();
        // A missing upload or one with an empty file name both report a missing keystore file.
        if (fileItemList.isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.missingKeystoreFile"));
        }

        FileItem fileItem = fileItemList.get(0);
        if (fileItem.getName().isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.missingKeystoreFile"));
        }

        // The same password opens the PKCS12 store and every key entry in it.
        String keystorePassword = request.getParameterAsString("keystorePassword");

        KeyStore keystore;
        try {
            keystore = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.invalidKeystoreFile"), e);
        }

        try {
            try (InputStream keystoreStream = fileItem.getInputStream()) {
                // A wrong store password surfaces here as an IOException from KeyStore.load, so it
                // is reported as an invalid file, not an invalid password.
                keystore.load(keystoreStream, keystorePassword.toCharArray());
            }
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.invalidKeystoreFile"), e);
        }

        Enumeration aliases;
        try {
            aliases = keystore.aliases();
        } catch (KeyStoreException e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.invalidKeystoreFile"), e);
        }

        try {
            // Each key entry overwrites the key, and the certificate is the first element of that
            // entry's chain when it has one, so with several key entries the later ones win.
            while (aliases.hasMoreElements()) {
                String alias = (String)aliases.nextElement();
                if (keystore.isKeyEntry(alias)) {
                    privateKey = (PrivateKey)keystore.getKey(alias, keystorePassword.toCharArray());
                    if (keystore.getCertificateChain(alias) != null) {
                        Certificate[] certificateChain = keystore.getCertificateChain(alias);
                        certificate = (X509Certificate)certificateChain[0];
                    }
                }
            }
        } catch (UnrecoverableKeyException e) {
            // Only a key that can't be recovered with the given password reports a wrong password.
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.invalidKeystorePassword"), e);
        } catch (KeyStoreException e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.invalidKeystoreFile"), e);
        } catch (NoSuchAlgorithmException e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.invalidKeystoreFile"), e);
        }

        // A keystore with no key entry, or whose key entries have no certificate chain, is
        // rejected.
        if (privateKey == null || certificate == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.invalidKeystoreFile"));
        }

        // Only expiry is checked: a certificate whose notAfter lies before the current time is
        // rejected.
        if (certificate.getNotAfter().before(new Date())) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.expiredCertificate"));
        }

        cacheCertificateAndPrivateKey();
    }

    private void cacheCertificateAndPrivateKey()
    {
        // Keys are the dialog GUID plus a fixed suffix, matching the keys fetchCertificate reads.
        Security.setCachedObject(context, getGuid() + ".certificate", certificate);
        Security.setCachedObject(context, getGuid() + ".privateKey", privateKey);
    }

    /**
     * Each part missing from the cache is loaded from settings on its own connection, decoded as
     * in loadCertificateAndKeyFromSettings. An empty setting leaves the field null, and any
     * failure is only logged. The result isn't written back to the cache.
     */
    private void fetchCertificate()
    {
        certificate = (X509Certificate)Security.getCachedObject(context, getGuid() + ".certificate");
        privateKey = (PrivateKey)Security.getCachedObject(context, getGuid() + ".privateKey");

        if (certificate == null || privateKey == null) {
            try (TNConnection connection = context.beginConnection()) {
                if (certificate == null) {
                    String encodedCertificateString = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderCertificate, connection);
                    if (!encodedCertificateString.isEmpty()) {
                        byte[] certificateBytes = Base64.getDecoder().decode(encodedCertificateString);
                        certificate = KeyUtilities.certFromBytes(certificateBytes);
                    }
                }
                if (privateKey == null) {
                    String encodedKeyString = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderPrivateKey, connection);
                    if (!encodedKeyString.isEmpty()) {
                        byte[] encryptedKey = Base64.getDecoder().decode(encodedKeyString);
                        byte[] encodedKey = Crypt.decrypt(encryptedKey, ManagerGlobals.getPrivateKey(context));
                        privateKey = KeyUtilities.privateKeyFromBytes(encodedKey, "RSA");
                    }
                }
            } catch (Exception ex) {
                log.error("Could not retrieve credentials", ex);
            }
        }
    }

    /**
     * Reads the first value of the given attribute from the certificate's issuer name. A missing
     * attribute, a null certificate or any other failure yields an empty string.
     */
    private String getValueFromCertificate(ASN1ObjectIdentifier oid)
    {
        try {
            return (String)PrincipalUtil.getIssuerX509Principal(certificate).getValues(oid).get(0);
        } catch (Exception ex) {
            return "";
        }
    }

    private void saveData() throws Exception
    {
        // A null certificate or key is passed to the save command as a null string; otherwise the
        // Base64 of its encoded bytes is passed.
        String certificateString = null;
        String privateKeyString = null;
        if (certificate != null) {
            byte[] encodedCertificate = certificate.getEncoded();
            certificateString = Base64.getEncoder().encodeToString(encodedCertificate);
        }
        if (privateKey != null) {
            byte[] keyBytes = privateKey.getEncoded();
            privateKeyString = Base64.getEncoder().encodeToString(keyBytes);
        }

        new SAMLServiceProviderSaveCommand(entityID, serviceName, certificateString, privateKeyString, null, context).execute();

    }

    // Property getters

    public String getEntityID()
    {
        return entityID;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public int getCertAction()
    {
        return certAction;
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    /**
     * Reads the stored setting on every call, independent of the working certificate.
     */
    public boolean hasOldCertificate()
    {
        return !Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderCertificate, context).isEmpty();
    }

    public String getCommonName()
    {
        // An empty common name defaults to the host part of the manager URL prefix, without
        // scheme, port or path, and is stored for later calls.
        if (commonName.isEmpty()) {
            String url = ManagerGlobals.getUrlPrefix();
            try {
                commonName = new URL(url).getHost();
            } catch (MalformedURLException ex) {
                // keep the empty common name
            }
        }

        return commonName;
    }

    public String getOrganization()
    {
        return organization;
    }

    public String getOrganizationalUnit()
    {
        return organizationalUnit;
    }

    public String getEmail()
    {
        return email;
    }

}
