package com.pelsavio.ds.connector.provider.google;

import com.dranotix.persistence1.ITNSession;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.connector.common.IConnectorObject;
import com.pelsavio.ds.connector.common.integration.ServiceIntegrator;
import com.pelsavio.ds.connector.provider.google.db.GoogleConnector;
import com.pelsavio.ds.connector.provider.google.db.GoogleConnectorPeer;

import org.apache.commons.lang3.StringUtils;

/**
 * A Google Cloud connector as the API and the provider handle it: its name and the service
 * account key (JSON, in clear) it signs in with, plus the identifying fields read from that key.
 * The stored {@link GoogleConnector} keeps the key encrypted under the tenant's key.
 */
public class GoogleConnectorObject implements IConnectorObject {
    static final String SERVICE_ACCOUNT_TYPE = "service_account";

    private Integer id;
    private String name;
    private String serviceAccount;
    private String clientEmail;
    private String privateKeyID;
    private String projectID;

    @Override
    public ConnectorProviderType getType() {
        return ConnectorProviderType.GOOGLE;
    }

    @Override
    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceAccount() {
        return serviceAccount;
    }

    public void setServiceAccount(String serviceAccount) {
        this.serviceAccount = serviceAccount;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public String getPrivateKeyID() {
        return privateKeyID;
    }

    public String getProjectID() {
        return projectID;
    }

    /**
     * True when the service account is a JSON service account key with the fields the connector
     * needs: type "service_account", project_id, private_key_id, private_key and client_email.
     */
    @Override
    public boolean validate() {
        JsonObject json = parseServiceAccount();
        if (json == null || !SERVICE_ACCOUNT_TYPE.equals(getString(json, "type"))) {
            return false;
        }
        return StringUtils.isNotBlank(getString(json, "project_id"))
                && StringUtils.isNotBlank(getString(json, "private_key_id"))
                && StringUtils.isNotBlank(getString(json, "private_key"))
                && StringUtils.isNotBlank(getString(json, "client_email"));
    }

    /**
     * Fills the client email, private key ID and owner project ID from the service account key.
     *
     * @throws ConnectorException GOOGLE_RETRIEVE_VALUE_FROM_SERVICE_ACCOUNT_FAILED when the key
     *         cannot be read
     */
    public void extractServiceAccount() throws ConnectorException {
        JsonObject json = parseServiceAccount();
        if (json == null) {
            throw new ConnectorException("Cannot read values from the service account.",
                    GoogleConnectorExceptionErrorCode.GOOGLE_RETRIEVE_VALUE_FROM_SERVICE_ACCOUNT_FAILED);
        }
        this.clientEmail = getString(json, "client_email");
        this.privateKeyID = getString(json, "private_key_id");
        this.projectID = getString(json, "project_id");
    }

    /**
     * The stored connector with this object's values: the existing row for an ID, else a new one.
     * The service account is encrypted for the session's tenant; an empty one keeps the stored
     * key.
     */
    public GoogleConnector toGoogleConnector(ITNSession session) throws Exception {
        GoogleConnector connector = id != null ? GoogleConnectorPeer.retrieveByPK(id, session) : new GoogleConnector();
        if (name != null) {
            connector.setName(name);
        }
        if (StringUtils.isNotEmpty(serviceAccount)) {
            extractServiceAccount();
            connector.setServiceAccount(ServiceIntegrator.getCryptoProvider()
                    .encrypt(serviceAccount, session.getTenantInfo().getID()));
            connector.setClientEmail(clientEmail);
            connector.setPrivateKeyID(privateKeyID);
            connector.setProjectID(projectID);
        }
        return connector;
    }

    /**
     * The object for a stored connector, with its service account decrypted.
     */
    public static GoogleConnectorObject fromGoogleConnector(GoogleConnector connector, ITNSession session) throws Exception {
        GoogleConnectorObject object = new GoogleConnectorObject();
        object.id = connector.getGoogleConnectorID();
        object.name = connector.getName();
        object.clientEmail = connector.getClientEmail();
        object.privateKeyID = connector.getPrivateKeyID();
        object.projectID = connector.getProjectID();
        if (StringUtils.isNotEmpty(connector.getServiceAccount())) {
            object.serviceAccount = ServiceIntegrator.getCryptoProvider()
                    .decrypt(connector.getServiceAccount(), session.getTenantInfo().getID());
        }
        return object;
    }

    private JsonObject parseServiceAccount() {
        if (StringUtils.isBlank(serviceAccount)) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(serviceAccount);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static String getString(JsonObject json, String member) {
        JsonElement value = json.get(member);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    @Override
    public String toString() {
        return "GoogleConnectorObject [id=" + id + ", name=" + name + ", clientEmail=" + clientEmail
                + ", privateKeyID=" + privateKeyID + ", projectID=" + projectID + "]";
    }
}
