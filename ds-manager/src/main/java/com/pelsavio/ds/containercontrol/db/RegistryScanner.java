/*
 * Holds one registry scanner's connection settings as a row of the registryscanners table, with
 * each getter and setter reading or writing the column property of the same name. All instances
 * share one static SchemaTable that is built from the column constants. The scanner password and
 * the secret are encrypted with the tenant's private key when set and decrypted on demand, so the
 * stored properties always hold the encrypted text. validate checks names, lengths, the https URI,
 * the webhook UUID and the status range, and decrypts the password to do so. The audit hooks and
 * getDisconnectedDiscriptionResource turn the stored values into localized event descriptions.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Implementing ITNAuditable ties this record to the auditCreated, auditUpdated and auditDeleted
 * hooks and to the description builders further down.
 */
public class RegistryScanner extends TNPersistentObject implements ITNAuditable, Serializable {
    private static final long serialVersionUID = 1L;

    protected static final Log log = LogFactory.getLog(RegistryScanner.class);

    public static final String TABLE_NAME = "registryscanners";

    // scanner state
    public static final int REGISTRY_SCANNER_STATE_OK = 0;
    /**
     * OK (0) and CHECKING (1) have no case of their own in getDisconnectedDiscriptionResource.
     * They fall through to the generalFailure description, as FAILED_GENERAL (2) does.
     */
    public static final int REGISTRY_SCANNER_STATE_CHECKING = 1;
    public static final int REGISTRY_SCANNER_STATE_FAILED_GENERAL = 2;
    public static final int REGISTRY_SCANNER_STATE_FAILED_AUTHN = 3; // authentication failed
    public static final int REGISTRY_SCANNER_STATE_FAILED_AUTHZ = 4; // authorization failed
    public static final int REGISTRY_SCANNER_STATE_FAILED_NOT_FOUND = 5;
    public static final int REGISTRY_SCANNER_STATE_FAILED_CONNECT_UNKNOWN_HOST = 6;
    public static final int REGISTRY_SCANNER_STATE_FAILED_CONNECT_TIMEOUT = 7;
    public static final int REGISTRY_SCANNER_STATE_FAILED_CONNECT_REFUSED = 8;
    public static final int REGISTRY_SCANNER_STATE_FAILED_SCANNER_CERT = 9;
    public static final int REGISTRY_SCANNER_STATE_FAILED_DSM_CERT = 10;
    public static final int REGISTRY_SCANNER_STATE_FAILED_MOVED = 11;
    public static final int REGISTRY_SCANNER_STATE_FAILED_INVALID_API_VERSION = 12;
    /**
     * validate uses this constant as the upper bound of the allowed status range, so a state added
     * after it would be rejected until that check is moved.
     */
    public static final int REGISTRY_SCANNER_STATE_FAILED_SERVICE_UNAVAILABLE = 13;

    /**
     * validate enforces this limit on the user name, although the user column itself allows 254
     * characters; for example, a 65-character user passes the column but fails validate.
     */
    public static final int MAX_SCANNER_USERNAME_LEN = 64;
    /**
     * Checked in validate against the decrypted clear text, not against the stored value.
     */
    public static final int MAX_SCANNER_PASSWORD_LEN = 1024; // max length of raw password
    /**
     * Limits the stored encrypted text. It is used both as the password column's length and in
     * validate's length check.
     */
    public static final int MAX_ENCRYPTED_SCANNER_PASSWORD_LEN = 16384;

    // ===============================================================================
    // Columns
    // ===============================================================================

    public static final String REGISTRY_SCANNER_ID = "RegistryScannerID";
    /**
     * Only the column name is given here, and the class has no setter for it.
     * createOrRetrieveRegistryScanner treats a null or 0 ID parameter as a new, unsaved scanner.
     */
    public static final SchemaColumn<Integer> REGISTRY_SCANNER_ID_COLUMN = new SchemaColumn<>(REGISTRY_SCANNER_ID);

    public static final String SCANNER_NAME = "ScannerName";
    /**
     * The 254 here matches the limit that validate reports in ERROR_NAME_TOO_LONG.
     */
    public static final SchemaColumn<String> SCANNER_NAME_COLUMN = new SchemaColumn<>(SCANNER_NAME, Types.VARCHAR, "",
            false, 254);

    public static final String DESCRIPTION = "Description";
    public static final SchemaColumn<String> DESCRIPTION_COLUMN = new SchemaColumn<>(DESCRIPTION, Types.VARCHAR, "", false,
            ValidationUtilities.MAX_DESCRIPTION_LENGTH);

    public static final String SCANNER_URI = "ScannerURI";
    /**
     * Marked as a unique key. RegistryScannerPeer.retriveByURI relies on lookup by URI and returns
     * a scanner only when exactly one row matches.
     */
    public static final SchemaColumn<String> SCANNER_URI_COLUMN = new SchemaColumn<>(SCANNER_URI, Types.VARCHAR, "", false,
            254).uniqueKey();

    public static final String WEBHOOK_ID = "WebhookID";
    /**
     * This is the only text column that defaults to null and is nullable. validate checks the UUID
     * format only when a value is present.
     */
    public static final SchemaColumn<String> WEBHOOK_ID_COLUMN = new SchemaColumn<>(WEBHOOK_ID, Types.VARCHAR, null, true,
            254);

    public static final String SCANNER_USER = "ScannerUser";
    public static final SchemaColumn<String> SCANNER_USER_COLUMN = new SchemaColumn<>(SCANNER_USER, Types.VARCHAR, "", false,
            254);

    public static final String SCANNER_PWD = "ScannerPwd";
    /**
     * LONGVARCHAR holds the encrypted password, which is much longer than the 1024-character
     * clear-text limit.
     */
    public static final SchemaColumn<String> SCANNER_PWD_COLUMN = new SchemaColumn<>(SCANNER_PWD, Types.LONGVARCHAR, "",
            false, MAX_ENCRYPTED_SCANNER_PASSWORD_LEN);

    public static final String SECRET = "Secret";
    /**
     * Nullable and written only in encrypted form through setSecret. validate does not check it.
     */
    public static final SchemaColumn<String> SECRET_COLUMN = new SchemaColumn<>(SECRET, Types.VARCHAR, null, true, 2000);

    public static final String LAST_REPORT_RECEIVE_DATE = "LastReportReceiveDate";
    /**
     * Null until a report date is set.
     */
    public static final SchemaColumn<Date> LAST_REPORT_RECEIVE_DATE_COLUMN = new SchemaColumn<>(LAST_REPORT_RECEIVE_DATE,
            Types.TIMESTAMP, null, true);

    public static final String STATUS = "Status";
    /**
     * The default of 0 is REGISTRY_SCANNER_STATE_OK, so a new scanner passes validate's status
     * range check.
     */
    public static final SchemaColumn<Integer> STATUS_COLUMN = new SchemaColumn<>(STATUS, Types.INTEGER, Integer.valueOf(0),
            false);

    public static final String FIRST_REPORT_RECEIVED = "FirstReportReceived";
    /**
     * Starts as false for a new record.
     */
    public static final SchemaColumn<Boolean> FIRST_REPORT_RECEIVED_COLUMN = new SchemaColumn<>(FIRST_REPORT_RECEIVED,
            Types.BOOLEAN, false, false);
    
    public static final String WEBHOOK_URL_PREFIX = "WebhookUrlPrefix";
    public static final SchemaColumn<String> WEBHOOK_URL_PREFIX_COLUMN = new SchemaColumn<>(WEBHOOK_URL_PREFIX, Types.VARCHAR, "", false,
            254);
    
    public static final String VERIFY_CERT = "VerifyCert";
    /**
     * Defaults to false for a new record.
     */
    public static final SchemaColumn<Boolean> VERIFY_CERT_COLUMN = new SchemaColumn<>(VERIFY_CERT, Types.BOOLEAN, false, false);

    // ===============================================================================
    // fields for audit events
    // ===============================================================================

    public static final Resource PROPERTY_SCANNER_NAME = new Resource(ContainerControlPluginConstants.NAMESPACE,
            "all.audit.property.scannerName");
    public static final Resource PROPERTY_SCANNER_USER = new Resource(ContainerControlPluginConstants.NAMESPACE,
            "all.audit.property.scannerUser");
    /**
     * Used only through appendIfChangedNoInfo, so an audit entry records that the password changed
     * but never shows its value.
     */
    public static final Resource PROPERTY_SCANNER_PWD = new Resource(ContainerControlPluginConstants.NAMESPACE,
            "all.audit.property.scannerPwd");
    public static final Resource PROPERTY_SCANNER_URI = new Resource(ContainerControlPluginConstants.NAMESPACE,
            "all.audit.property.scannerUri");
    public static final Resource PROPERTY_DESCRIPTION = new Resource(ContainerControlPluginConstants.NAMESPACE,
            "all.audit.property.description");

    /**
     * Static, so every instance and the peer's queries share one table definition. reinitialize
     * replaces it for all of them.
     */
    private static SchemaTable schemaTable;

    static {
        // Static initializers run in textual order, so this runs after the column constants above
        // have been assigned. If it ran before them, the array would hold nulls.
        initSchemaTable();
    }

    /**
     * Sets the inherited resource key that is used as the object's display type name.
     */
    public RegistryScanner() {
        friendlyNameResourceKey = "all.databaseObjectNames.registryScanner";
    }

    @Override
    public SchemaTable getSchemaTable() {
        // Delegates to the static accessor, so instance and static callers see the same table
        // object.
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        // If the table is still null, it is built here on first use.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the shared static table, which affects every instance, not just this one.
     */
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // Lists all 13 column constants. A new column must be added to this array to become part
        // of the table definition.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] { REGISTRY_SCANNER_ID_COLUMN, SCANNER_NAME_COLUMN,
                DESCRIPTION_COLUMN, SCANNER_URI_COLUMN, WEBHOOK_ID_COLUMN, SCANNER_USER_COLUMN, SCANNER_PWD_COLUMN,
                SECRET_COLUMN,
                LAST_REPORT_RECEIVE_DATE_COLUMN, STATUS_COLUMN, FIRST_REPORT_RECEIVED_COLUMN, WEBHOOK_URL_PREFIX_COLUMN, VERIFY_CERT_COLUMN });
    }

    // ===============================================================================
    // accessors / mutators
    // ===============================================================================

    public Integer getRegistryScannerID() {
        return getProperty(REGISTRY_SCANNER_ID_COLUMN);
    }

    public String getScannerName() {
        return getProperty(SCANNER_NAME_COLUMN);
    }

    public void setScannerName(String scannerName) {
        setProperty(SCANNER_NAME_COLUMN, scannerName);
    }

    public String getDescription() {
        return getProperty(DESCRIPTION_COLUMN);
    }

    public void setDescription(String description) {
        setProperty(DESCRIPTION_COLUMN, description);
    }

    /**
     * Get the scanner URI.
     *
     * @return the scanner URI
     */
    public String getScannerUri() {
        return getProperty(SCANNER_URI_COLUMN);
    }

    /**
     * Set the scanner URI. Should only refer to the base URI of the scanner, e.g. https://scanner.example. Should not
     * refer to any particular resource within the scanner.
     * 
     * @param scannerUri
     *            the scanner URI
     */
    public void setScannerUri(String scannerUri) {
        setProperty(SCANNER_URI_COLUMN, scannerUri);
    }

    public String getWebhookID() {
        return getProperty(WEBHOOK_ID_COLUMN);
    }

    public void setWebhookID(String webhookId) {
        setProperty(WEBHOOK_ID_COLUMN, webhookId);
    }

    public String getScannerUser() {
        return getProperty(SCANNER_USER_COLUMN);
    }

    public void setScannerUser(String scannerUser) {
        setProperty(SCANNER_USER_COLUMN, scannerUser);
    }

    /**
     * Returns the stored encrypted text. Callers that need the clear text use
     * getDecryptedScannerPwd.
     */
    public String getScannerPwd() {
        return getProperty(SCANNER_PWD_COLUMN);
    }

    /**
     * setScannerPwd will encrypt password and store into database.
     * 
     * @param scannerPwdClearText
     * @param contextOrSession
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     */
    public void setScannerPwd(String scannerPwdClearText, ITenantInfoProvider contextOrSession)
            throws UnsupportedEncodingException, GeneralSecurityException {
        try {
            // Encrypts with the private key for the given tenant context. On failure the exception
            // is logged and rethrown before setProperty runs, so the stored password stays as it
            // was.
            String encryptedPwd = Crypt.encrypt(scannerPwdClearText, ManagerGlobals.getPrivateKey(contextOrSession));
            setProperty(SCANNER_PWD_COLUMN, encryptedPwd);
        } catch (UnsupportedEncodingException | GeneralSecurityException ex) {
            log.warn("Exception caught while encryting Scanner Password", ex);
            throw ex;
        }
    }

    /**
     * getDecryptedScannerPwd will decrypt and return the scanner password
     * 
     * @param contextOrSession
     * @return the decrypted scanner password if the stored one is encrypted, otherwise null.
     * @throws UnsupportedEncodingException
     * @throws DecoderException
     * @throws GeneralSecurityException
     */
    public String getDecryptedScannerPwd(ITenantInfoProvider contextOrSession)
            throws UnsupportedEncodingException, DecoderException, GeneralSecurityException {
        String scannerPwd = getProperty(SCANNER_PWD_COLUMN);
        // A value that Crypt does not recognise as encrypted, such as the column default, yields
        // null instead of an exception. validate then reports this as a blank password.
        if (Crypt.isEncrypted(scannerPwd)) {
            try {
                // A decryption failure is logged and rethrown; validate turns it into the
                // decryptfail error.
                return Crypt.decrypt(scannerPwd, ManagerGlobals.getPrivateKey(contextOrSession));
            } catch (UnsupportedEncodingException | DecoderException | GeneralSecurityException ex) {
                log.warn("Exception caught while decrypting Scanner Password", ex);
                throw ex;
            }
        } else {
            log.warn("The scanner password is not encrypted. Return null value.");
            return null;
        }
    }
    
    public String getSecret() {
        return getProperty(SECRET_COLUMN);
    }

    /**
     * Will store secret in encrypted form in the database.
     * 
     * @param secret
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     */
    public void setSecret(String secret, ITenantInfoProvider contextOrSession) throws UnsupportedEncodingException, GeneralSecurityException {
        try {
            // This follows the same pattern as setScannerPwd: if encryption fails, the property is
            // left unchanged and the exception is rethrown.
            String encryptedSecret = Crypt.encrypt(secret, ManagerGlobals.getPrivateKey(contextOrSession));
            setProperty(SECRET_COLUMN, encryptedSecret);
        } catch (UnsupportedEncodingException | GeneralSecurityException ex) {
            log.warn("Exception caught while encrypting Secret.", ex);
            throw ex;
        }        
    }
    
    /**
     * 
     * @param contextOrSession
     * @return Decrypted secret, or null if the secret is not encrypted.
     * @throws UnsupportedEncodingException
     * @throws DecoderException
     * @throws GeneralSecurityException
     */
    public String getDecryptedSecret(ITenantInfoProvider contextOrSession)
            throws UnsupportedEncodingException, DecoderException, GeneralSecurityException {
        String encryptedSecret = getProperty(SECRET_COLUMN);
        // A secret that was never set (null) or was not stored encrypted returns null here,
        // following the same rule as the password.
        if (Crypt.isEncrypted(encryptedSecret)) {
            try {
                return Crypt.decrypt(encryptedSecret, ManagerGlobals.getPrivateKey(contextOrSession));
            } catch (UnsupportedEncodingException | DecoderException | GeneralSecurityException ex) {
                log.warn("Exception caught while decrypting Secret.", ex);
                throw ex;
            }
        } else {
            log.warn("The scanner secret is not encrypted.  Return null value.");
            return null;
        }        
    }
    
    public Date getLastReportReceiveDate() {
        return getProperty(LAST_REPORT_RECEIVE_DATE_COLUMN);
    }

    public void setLastReportReceiveDate(Date date) {
        setProperty(LAST_REPORT_RECEIVE_DATE_COLUMN, date);
    }

    public Integer getStatus() {
        return getProperty(STATUS_COLUMN);
    }

    /**
     * Any Integer is accepted here. The 0 to 13 range is enforced only by validate.
     */
    public void setStatus(Integer status) {
        setProperty(STATUS_COLUMN, status);
    }

    public Boolean getFirstReportReceivedFlag() {
        return getProperty(FIRST_REPORT_RECEIVED_COLUMN);
    }

    public void setFirstReportReceivedFlag(Boolean received) {
        setProperty(FIRST_REPORT_RECEIVED_COLUMN, received);
    }
    
    public void setWebhookUrlPrefix(String urlPrefix) {
        setProperty(WEBHOOK_URL_PREFIX_COLUMN, urlPrefix);
    }
    
    public String getWebhookUrlPrefix() {
        return getProperty(WEBHOOK_URL_PREFIX_COLUMN);
    }
    
    public void setVerifyCert(Boolean verifyCert) {
        setProperty(VERIFY_CERT_COLUMN, verifyCert);
    }
    
    /**
     * Returns the column's Boolean value, which defaults to false for a new record.
     */
    public Boolean isVerifyCert() {
        return getProperty(VERIFY_CERT_COLUMN);
    }

    // ===============================================================================
    // other methods
    // ===============================================================================

    public void validate(ITenantInfoProvider contextOrSession) throws ValidationException {
        // The length check runs before the blank check. A failing name reports the too-long error
        // with 254 as its format argument.
        if (!ValidationUtilities.isValidName(getScannerName()))
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG
                    .setFormatObjects(new Object[] { Integer.valueOf(254) }));
        if (StringUtils.isBlank(getScannerName()))
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        // The description limit comes from ValidationUtilities and is the same one used as the
        // column's length.
        if (!ValidationUtilities.isValidDescription(getDescription()))
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG
                    .setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        // The user must be non-blank and at most 64 characters, checked in that order.
        if (StringUtils.isBlank(getScannerUser())) {
            throw new ValidationException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUser.blank"));
        }
        if (getScannerUser().length() > MAX_SCANNER_USERNAME_LEN) {
            throw new ValidationException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUser.toolong"));
        }
        try {
            // Decrypts the password to check it. A stored value that is not encrypted gives null,
            // which counts as blank here.
            if (StringUtils.isBlank(getDecryptedScannerPwd(contextOrSession))) {
                throw new ValidationException(
                        new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerPwd.blank"));
            }
            // Rejects an encrypted form over 16384 characters, or a clear text over 1024
            // characters. The password is decrypted a second time for the clear-text check.
            if (getScannerPwd().length() > MAX_ENCRYPTED_SCANNER_PASSWORD_LEN
                    || getDecryptedScannerPwd(contextOrSession).length() > MAX_SCANNER_PASSWORD_LEN) {
                throw new ValidationException(
                        new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerPwd.toolong"));
            }
        } catch (UnsupportedEncodingException | DecoderException | GeneralSecurityException e) {
            // Any encoding, decoding or crypto failure during either decryption becomes a single
            // decryptfail validation error, with the cause attached.
            throw new ValidationException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerPwd.decryptfail"), e);
        }
        if (StringUtils.isBlank(getScannerUri())) {
            throw new ValidationException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUri.blank"));
        }
        // The limit of 254 matches the URI column's length.
        if (getScannerUri().length() > 254) {
            throw new ValidationException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUri.toolong"));
        }
        // Only URLs with the https protocol are accepted, so an http scanner URI fails here even
        // though it is non-blank and short enough.
        if (!ValidationUtilities.isValidURLWithProtocol(getScannerUri(), "https")) {
            throw new ValidationException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUri.invalid"));
        }
        // A null webhook ID is allowed. A value that is present must be a valid UUID.
        if (getWebhookID() != null && !ValidationUtilities.isValidUUID(getWebhookID())) {
            throw new ValidationException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerWebhookID.invalid"));
        }
        // Accepts statuses from OK (0) through FAILED_SERVICE_UNAVAILABLE (13). For example, 14 or
        // -1 raises the state error.
        if (getStatus() < REGISTRY_SCANNER_STATE_OK || getStatus() > REGISTRY_SCANNER_STATE_FAILED_SERVICE_UNAVAILABLE) {
            throw new ValidationException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerState.invalid"));
        }
    }

    @Override
    public String toString() {
        // Uses the scanner name, the same value that getName and the audit events use.
        return getScannerName();
    }

    // ===============================================================================
    // Audit logging methods
    // ===============================================================================

    @Override
    public void auditCreated(TNSession session) throws SQLException {
        // Records the creation event for this object, with the scanner name as its name. The
        // update and delete hooks below work the same way with their own event constants.
        SystemEventPeer.savePersistentObjectEvent(ContainerControlPluginConstants.REGISTRY_SCANNER_CREATED, this,
                getName(), session);
    }

    @Override
    public void auditUpdated(TNSession session) throws SQLException {
        SystemEventPeer.savePersistentObjectEvent(ContainerControlPluginConstants.REGISTRY_SCANNER_UPDATED, this,
                getName(), session);
    }

    @Override
    public void auditDeleted(TNSession session) throws SQLException {
        SystemEventPeer.savePersistentObjectEvent(ContainerControlPluginConstants.REGISTRY_SCANNER_DELETED, this,
                getName(), session);
    }

    /**
     * Returns the scanner name.
     * 
     * @return the scanner name
     */
    @Override
    public String getName() {
        return getScannerName();
    }

    @Override
    public String getFullDescription(Date currentTime, Document workloadDetailAuditRecord,
            boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {
        // The full audit description shows name, description, URI and user. It leaves out the
        // password and the secret entirely.
        AuditBuilder builder = new AuditBuilder(session.getLocale());

        builder.append(PROPERTY_SCANNER_NAME, getName());
        builder.append(PROPERTY_DESCRIPTION, getDescription());
        builder.append(PROPERTY_SCANNER_URI, getScannerUri());
        builder.append(PROPERTY_SCANNER_USER, getScannerUser());

        return builder.toString();
    }

    @Override
    public String getChangedDescription(Date currentDate, Document auxData, PersistentObject<?> oldObject,
            Date oldDate, Document auxDataOld, boolean hideUnlicensedModulesAuditDesc, TNSession session)
            throws SQLException {
        // Changes are compared only against another RegistryScanner. Any other old object yields
        // an empty description.
        if (oldObject instanceof RegistryScanner) {
            RegistryScanner oldScanner = (RegistryScanner) oldObject;
            AuditBuilder builder = new AuditBuilder(session.getLocale());

            // Each appendIfChanged call compares the old value with the current one, so only the
            // fields that differ appear in the result.
            builder.appendIfChanged(PROPERTY_SCANNER_NAME, oldScanner.getName(), getName());
            builder.appendIfChanged(PROPERTY_DESCRIPTION, oldScanner.getDescription(), getDescription());
            builder.appendIfChanged(PROPERTY_SCANNER_URI, oldScanner.getScannerUri(), getScannerUri());
            builder.appendIfChanged(PROPERTY_SCANNER_USER, oldScanner.getScannerUser(), getScannerUser());
            // password is encrypted, so skip it, but display change.
            builder.appendIfChangedNoInfo(PROPERTY_SCANNER_PWD, oldScanner.getScannerPwd(), getScannerPwd());

            return builder.toString();
        } else {
            return "";
        }
    }

    public Resource getDisconnectedDiscriptionResource() {

        // This null check must come first: switching on a null Integer would throw a
        // NullPointerException when it is unboxed.
        if (this.getStatus() == null) {
            return new Resource(ContainerControlPluginConstants.NAMESPACE,
                    "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.generalFailure");
        }
        // Maps each failure status to its own description key. For example, status 7
        // (FAILED_CONNECT_TIMEOUT) gives the timeout description, and status 11 gives
        // scannerUrlMoved.
        switch (this.getStatus()) {
            case REGISTRY_SCANNER_STATE_FAILED_AUTHN: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.authenticationFailed");
            }
            case REGISTRY_SCANNER_STATE_FAILED_AUTHZ: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.notAuthorized");
            }
            case REGISTRY_SCANNER_STATE_FAILED_NOT_FOUND: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.notFound");
            }
            case REGISTRY_SCANNER_STATE_FAILED_CONNECT_UNKNOWN_HOST: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.unknownHost");
            }
            case REGISTRY_SCANNER_STATE_FAILED_CONNECT_TIMEOUT: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.timeout");
            }
            case REGISTRY_SCANNER_STATE_FAILED_CONNECT_REFUSED: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.connectionRefused");
            }
            case REGISTRY_SCANNER_STATE_FAILED_SCANNER_CERT: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.invalidScannerCert");
            }
            case REGISTRY_SCANNER_STATE_FAILED_DSM_CERT: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.invalidDsmCert");
            }
            case REGISTRY_SCANNER_STATE_FAILED_MOVED: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.scannerUrlMoved");
            }
            case REGISTRY_SCANNER_STATE_FAILED_INVALID_API_VERSION: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.incompatibleVersion");
            }
            case REGISTRY_SCANNER_STATE_FAILED_SERVICE_UNAVAILABLE: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.serviceUnavailable");
            }
            // Catches OK, CHECKING, FAILED_GENERAL and any value outside the defined codes, and
            // returns the same generalFailure key as a null status.
            default: {
                return new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "all.systemEvents.descriptions.cctrlRegistryScannerDisconnected.generalFailure");
            }
        }

    }
}
