package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

/**
 * Class SSLCredential.
 */
public class SSLCredential extends ProtocolObject {

    /**
     * Known credential type names. setCredentialType stores any string without checking it against
     * these.
     */
    public static final String CREDENTIALTYPE_PEM = "PEM";
    public static final String CREDENTIALTYPE_P12 = "P12";
    public static final String CREDENTIALTYPE_CAPI = "CAPI";

    private int m_id;
    private String m_credentialType;
    private String m_name;
    private String m_identifier;
    private String m_passphrase;
    /**
     * Each has-flag is raised only by its setter and cleared only by its delete method. The value
     * itself survives a delete.
     */
    private boolean m_has_passphrase;
    private String m_details;
    private boolean m_has_details;
    private String m_credential;
    private boolean m_has_credential;

    /**
     * Delete Credential.
     */
    public void deleteCredential() {
        // Only the flag is cleared. getCredential still returns the stored string.
        this.m_has_credential = false;
    }

    /**
     * Delete the details.
     */
    public void deleteDetails() {
        this.m_has_details = false;
    }

    /**
     * Delete Passphrase.
     */
    public void deletePassphrase() {
        this.m_has_passphrase = false;
    }

    /**
     * Get the value of Id.
     * 
     * @return The value of Id.
     */
    public int getId() {
        return m_id;
    }

    /**
     * Get the value of CredentialType.
     * 
     * @return The value of CredentialType.
     */
    public String getCredentialType() {
        return m_credentialType;
    }

    /**
     * Get the value of Name.
     * 
     * @return The value of Name.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Get the value of Identifier.
     * 
     * @return The value of Identifier.
     */
    public String getIdentifier() {
        return m_identifier;
    }

    /**
     * Get the value of Passphrase.
     * 
     * @return The value of Passphrase.
     */
    public String getPassphrase() {
        return m_passphrase;
    }

    /**
     * Get the value of Details.
     * 
     * @return The value of Details.
     */
    public String getDetails() {
        return m_details;
    }

    /**
     * Get the value of Credential.
     * 
     * @return The value of Credential.
     */
    public String getCredential() {
        return m_credential;
    }

    /**
     * Check if Credential is defined.
     * 
     * @return True if Credential is defined.
     */
    public boolean hasCredential() {
        return (m_has_credential);
    }

    /**
     * Check if Details is defined.
     * 
     * @return True if Details is defined.
     */
    public boolean hasDetails() {
        return (m_has_details);
    }

    /**
     * Check if Passphrase is defined.
     * 
     * @return True if Passphrase is defined.
     */
    public boolean hasPassphrase() {
        return (m_has_passphrase);
    }

    /**
     * Set the value of CredentialType.
     * 
     * @param type
     *            The value of the parameter.
     */
    public void setCredentialType(String type) {
        this.m_credentialType = type;
    }

    /**
     * Set the value of Id.
     * 
     * @param id
     *            The value of the parameter.
     */
    public void setId(int id) {
        // Id, type, name and identifier have no defined flags, so hasX methods exist only for
        // passphrase, details and credential.
        this.m_id = id;
    }

    /**
     * Set the value of Name.
     * 
     * @param name
     *            The value of the parameter.
     */
    public void setName(String name) {
        this.m_name = name;
    }

    /**
     * Set the value of Identifier.
     * 
     * @param identifier
     *            The value of the parameter.
     */
    public void setIdentifier(String identifier) {
        this.m_identifier = identifier;
    }

    /**
     * Set the value of Passphrase.
     * 
     * @param passphrase
     *            The value of the parameter.
     */
    public void setPassphrase(String passphrase) {
        this.m_passphrase = passphrase;
        // Marked defined even when the passphrase is null.
        this.m_has_passphrase = true;
    }

    /**
     * Set the value of Details.
     * 
     * @param details
     *            The value of the parameter.
     */
    public void setDetails(String details) {
        this.m_details = details;
        this.m_has_details = true;
    }

    /**
     * Set the value of Credential.
     * 
     * @param b64blob
     *            The value of the parameter.
     */
    public void setCredential(String b64blob) {
        // The string is stored exactly as given, with no decoding here.
        this.m_credential = b64blob;
        this.m_has_credential = true;
    }
}
