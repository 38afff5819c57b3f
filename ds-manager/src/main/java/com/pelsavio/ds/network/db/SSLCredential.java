/*
 * Maps one row of the sslcredentials table to a property-backed persistent object and adds
 * credential rules and display text. A static schema table, built when the class loads and rebuilt
 * on demand, lists the seven columns and their types, and each getter and setter reads or writes
 * the property named after its column. validate checks the type and CAPI identifier,
 * generateSummary and generateName turn a credential into localized text, and parseCAPIIdentifier
 * splits CAPI identifiers for the summary.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

public class SSLCredential extends TNPersistentObject {

    public static final String TABLE_NAME = "sslcredentials";

    /**
     * These three are the only type values validate accepts, and the comparison is exact and
     * case-sensitive.
     */
    public static final String TYPE_PEM = "PEM";
    public static final String TYPE_P12 = "P12";
    public static final String TYPE_CAPI = "CAPI";

    /**
     * Used as the Type column width; every accepted type name fits well within it.
     */
    public static final int MAX_TYPE_LENGTH = 16;

    public static final String SSLCREDENTIALID = "SSLCredentialID";
    public static final String TYPE = "Type";
    public static final String NAME = "Name";
    public static final String IDENTIFIER = "Identifier";
    public static final String PASSPHRASE = "Passphrase";
    public static final String DETAILS = "Details";
    public static final String CREDENTIAL = "Credential";
    
	/**
	 * Shared by all instances, since the schema is the same for every row.
	 */
	private static SchemaTable schemaTable;

	static {
		initSchemaTable();
	}

	public SchemaTable getSchemaTable() {
		// Rebuilds the schema if it has been cleared, so callers never get null back.
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	} // End getSchemaTable()

	/**
	 * Replaces the shared schema for every instance, not just this one.
	 */
	public void reinitialize() {
		initSchemaTable();

	}
    
	/**
	 * Initialize schema information, set up objects for consistent
	 * transfer between the database and application.
	 */
	private static void initSchemaTable() {
		// Type and name are required with an empty-string default; identifier, passphrase, details
		// and credential allow null with no default, and the passphrase and credential columns are
		// marked not exportable.
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] { 
				new SchemaColumn(SSLCREDENTIALID), 
				new SchemaColumn(TYPE, Types.VARCHAR, "", false, MAX_TYPE_LENGTH),
				new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
				new SchemaColumn(IDENTIFIER, Types.LONGVARCHAR, null, true),
				new SchemaColumn(PASSPHRASE, Types.LONGVARCHAR, null, true).exportable(false),
				new SchemaColumn(DETAILS, Types.LONGVARCHAR, null, true),
                new SchemaColumn(CREDENTIAL, Types.LONGVARCHAR, null, true).exportable(false)
				}
			);
	}

    public Integer getSSLCredentialID() {
        return getPropertyAsInteger(SSLCREDENTIALID);
    }
    public void setSSLCredentialID(Integer id) {
        setProperty(SSLCREDENTIALID, id);
    }

    public String getType() {
        return getPropertyAsString(TYPE);
    }
    public void setType(String val) {
        setProperty(TYPE, val);
    }

    public String getName() {
        return getPropertyAsString(NAME);
    }
    public void setName(String name) {
        setProperty(NAME, name);
    }

    public String getPassphrase() {
        return getPropertyAsString(PASSPHRASE);
    }
    public void setPassphrase(String val) {
        setProperty(PASSPHRASE, val);
    }

    public String getIdentifier() {
        return getPropertyAsString(IDENTIFIER);
    }
    public void setIdentifier(String val) {
        setProperty(IDENTIFIER, val);
    }

    public String getDetails() {
        return getPropertyAsString(DETAILS);
    }
    public void setDetails(String val) {
        setProperty(DETAILS, val);
    }

    public String getCredential() {
        return getPropertyAsString(CREDENTIAL);
    }
    public void setCredential(String credential) {
        setProperty(CREDENTIAL, credential);
    }

	/**
	 * Validates the credential type, and that CAPI credentials have an identifier.
	 */
	public void validate() throws ValidationException {
	    // Example: a Type of "pem" fails here because the check is case-sensitive, and a null type
	    // fails too.
	    if (getType() == null
                || (!TYPE_PEM.equals(getType()) && !TYPE_P12.equals(getType()) && !TYPE_CAPI
                        .equals(getType()))) {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
                    "error.invalidSSLCredentialType"));
	    }
	    
	    // Only CAPI needs an identifier; a PEM or P12 credential with none still passes.
	    if (TYPE_CAPI.equals(getType()) && (getIdentifier() == null || getIdentifier().isEmpty())) {
	        throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
	                "error.missingCAPIIdentifier"));
	    }
	}

    public static String generateSummary(SSLCredential credential, ResourceManager rm) {
        StringBuilder result = new StringBuilder();
        // Each optional part adds a label, a space, the value and a newline, and is skipped when
        // the value is null or empty.
        if (credential.getName() != null && credential.getName().length() > 0) {
            result.append(rm.getString("sslCredential.name") + " ");
            result.append(credential.getName() + "\n");
        }
        if (credential.getIdentifier() != null && credential.getIdentifier().length() > 0) {
            // Example: for the CAPI identifier "My;AB12" the summary shows store My and thumbprint
            // AB12; without a ';' both labels still appear with empty values.
            if (TYPE_CAPI.equals(credential.getType())) {
                StringBuilder certStore = new StringBuilder();
                StringBuilder thumbprint = new StringBuilder();
                parseCAPIIdentifier(credential.getIdentifier(), certStore, thumbprint);
                result.append(rm.getString("sslCredential.capi.certStore") + " " + certStore.toString() + "\n");
                result.append(rm.getString("sslCredential.capi.thumbprint") + " " + thumbprint.toString() + "\n");
            } else {
                result.append(rm.getString("sslCredential.identifier") + " ");
                result.append(credential.getIdentifier() + "\n");
            }
        }
        // The type line is written unconditionally, whatever the type holds.
        result.append(rm.getString("sslCredential.type") + " ");
        result.append(credential.getType() + "\n");
        // The passphrase value is never shown; any non-null passphrase, even an empty one, prints
        // a fixed mask.
        if (credential.getPassphrase() != null) {
            result.append(rm.getString("sslCredential.passphrase") + " ********\n");
        }
        if (credential.getDetails() != null && credential.getDetails().length() > 0) {
            result.append(rm.getString("sslCredential.details") + " ");
            result.append(credential.getDetails() + "\n");
        }
        if (credential.getCredential() != null) {
            result.append(rm.getString("sslCredential.size") + " ");
            // The size reported is the length of the stored string.
            result.append(credential.getCredential().length() + " ");
            result.append(rm.getString("sslCredential.bytes"));
        }
        // This ends the size line, which has no newline of its own; when there is no size line it
        // leaves an empty line at the end.
        result.append("\n");

        return result.toString();
    }
    
    public static String generateName(SSLCredential credential, Locale locale) {
        // no name can be generated without a type
        if (credential.getType() == null) {
            return null;
        }
        // Which pattern is used depends only on whether credential content is stored; the type is
        // filled into either one.
        ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);
        if (credential.getCredential() != null) { // dsm sourced
            return rm.format("sslCredential.name.dsmSourcedWithType",
                    new Object[] { credential.getType() });
        }
        // agent sourced
        return rm.format("sslCredential.name.agentSourcedWithType",
                new Object[] { credential.getType() });
    }

    /**
     * The identifier for CAPI type credentials is composed as:
     * 
     * <pre>
     * [store name];[thumbprint]
     * </pre>
     * 
     * This method appends the component parts of the identifier; nothing is
     * appended if the identifier has no ';'.
     * 
     * @param certStore
     *            store name, may be null
     * @param thumbprint
     *            thumbprint, may be null
     */
    public static void parseCAPIIdentifier(String identifier, StringBuilder certStore,
            StringBuilder thumbprint) {
        // Only the first ';' splits the text, so "Root;A;B" gives store Root and thumbprint "A;B";
        // identifier must not be null.
        final int semi = identifier.indexOf(';');
        if (semi == -1) {
            return;
        }
        // Results are appended, not assigned, so builders passed in should start empty; a null
        // builder just skips its part.
        if (certStore != null) {
            certStore.append(identifier.substring(0, semi));
        }
        if (thumbprint != null) {
            thumbprint.append(identifier.substring(semi + 1));
        }
    }
	
    
}//SSLCredential
