/*
 * Carries the data part of a provisioning reply: customer and device identity, endpoint addresses,
 * credentials and capability lists. Plain getters and setters sit beside with-methods that set a
 * field and return the same object for chaining. toString renders the object as JSON through Gson
 * but replaces the client certificate, requester key and API key with a fixed mask, so printing it
 * does not reveal those three values.
 */
package com.pelsavio.ds.xdr.provision.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

/**
 * provision result data from UIC
 *
 */
public class ProvisionResponseDataObject implements Serializable {

	private static final long serialVersionUID = 2779836141812501992L;
	
    private String customerId;
    /**
     * Masked as **** by toString whenever it is non-null.
     */
    private String clientCertificate;

    private String logReceiverUrl;
    private String apiUrl;
    /**
     * Deprecated fields are still written by toString whenever they are non-null, and
     * etdlRequesterKey is masked like the other credentials.
     */
    @Deprecated // obsolete field
    private String etdlCallingUser;
    @Deprecated // obsolete field
    private String etdlRequesterKey;

    @Deprecated // obsolete field
    private String dataLakeUrl;
    @Deprecated // obsolete field
    private String dataLakeApiUrl;

    /**
     * Result code and message carried inside the data block; here both are strings, unlike the
     * Integer code on ProvisionResponseObject.
     */
    private String code;
    private String message;

    private String deviceProductId;
    private String deviceId;
    /**
     * setIp and withIp store the given list itself, so later changes the caller makes to that list
     * show through here.
     */
    private List<String> ip;
    private String hostName;
    private String ac;

    // api key
    private String apiKey;

    // device version
    private String deviceVersion;

    // capability
    private List<String> capability;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getClientCertificate() {
        return clientCertificate;
    }

    public void setClientCertificate(String clientCertificate) {
        this.clientCertificate = clientCertificate;
    }

    public String getLogReceiverUrl() {
        return logReceiverUrl;
    }

    public void setLogReceiverUrl(String logReceiverUrl) {
        this.logReceiverUrl = logReceiverUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getEtdlCallingUser() {
        return etdlCallingUser;
    }

    public void setEtdlCallingUser(String etdlCallingUser) {
        this.etdlCallingUser = etdlCallingUser;
    }

    public String getEtdlRequesterKey() {
        return etdlRequesterKey;
    }

    public void setEtdlRequesterKey(String etdlRequesterKey) {
        this.etdlRequesterKey = etdlRequesterKey;
    }

    public String getDataLakeUrl() {
        return dataLakeUrl;
    }

    public void setDataLakeUrl(String dataLakeUrl) {
        this.dataLakeUrl = dataLakeUrl;
    }

    public String getDataLakeApiUrl() {
        return dataLakeApiUrl;
    }

    public void setDataLakeApiUrl(String dataLakeApiUrl) {
        this.dataLakeApiUrl = dataLakeApiUrl;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDeviceProductId() {
        return deviceProductId;
    }

    public void setDeviceProductId(String deviceProductId) {
        this.deviceProductId = deviceProductId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<String> getIp() {
        return ip;
    }

    public void setIp(List<String> ip) {
        this.ip = ip;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getAc() {
        return ac;
    }

    public void setAc(String ac) {
        this.ac = ac;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object.
     */
    public List<String> getCapability() {
        return capability;
    }

    public void setCapability(List<String> capability) {
        this.capability = capability;
    }

    /**
     * Each with-method assigns the same field as its setter and returns this, so calls chain, e.g.
     * new ProvisionResponseDataObject().withCustomerId(c).withDeviceId(d).
     */
    public ProvisionResponseDataObject withCustomerId(String customerId) {
        this.customerId = customerId;
        return this;
    }

    public ProvisionResponseDataObject withClientCertificate(String clientCertificate) {
        this.clientCertificate = clientCertificate;
        return this;
    }

    public ProvisionResponseDataObject withLogReceiverUrl(String logReceiverUrl) {
        this.logReceiverUrl = logReceiverUrl;
        return this;
    }

    public ProvisionResponseDataObject withApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
        return this;
    }

    public ProvisionResponseDataObject withEtdlCallingUser(String etdlCallingUser) {
        this.etdlCallingUser = etdlCallingUser;
        return this;
    }

    public ProvisionResponseDataObject withEtdlRequesterKey(String etdlRequesterKey) {
        this.etdlRequesterKey = etdlRequesterKey;
        return this;
    }

    public ProvisionResponseDataObject withDataLakeUrl(String dataLakeUrl) {
        this.dataLakeUrl = dataLakeUrl;
        return this;
    }

    public ProvisionResponseDataObject withDataLakeApiUrl(String dataLakeApiUrl) {
        this.dataLakeApiUrl = dataLakeApiUrl;
        return this;
    }

    public ProvisionResponseDataObject withCode(String code) {
        this.code = code;
        return this;
    }

    public ProvisionResponseDataObject withMessage(String message) {
        this.message = message;
        return this;
    }

    public ProvisionResponseDataObject withDeviceProductId(String deviceProductId) {
        this.deviceProductId = deviceProductId;
        return this;
    }

    public ProvisionResponseDataObject withDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public ProvisionResponseDataObject withIp(List<String> ip) {
        this.ip = ip;
        return this;
    }

    public ProvisionResponseDataObject withHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public ProvisionResponseDataObject withAc(String ac) {
        this.ac = ac;
        return this;
    }

    public ProvisionResponseDataObject withApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public ProvisionResponseDataObject withDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
        return this;
    }

    public ProvisionResponseDataObject withCapability(List<String> capability) {
        this.capability = capability;
        return this;
    }

    @Override
    public String toString() {
        // These keys match the Java field names because Gson names members after fields by
        // default, so the literals must change if a field is renamed.
        final String keyClientCert = "clientCertificate";
        final String keyEtdlRequesterKey = "etdlRequesterKey";
        final String keyApiKey = "apiKey";
        // Registered below only for this exact type, so it handles the top-level object passed to
        // toJson.
        JsonSerializer<ProvisionResponseDataObject> ser = new JsonSerializer<ProvisionResponseDataObject>() {
            @Override
            public JsonElement serialize(ProvisionResponseDataObject src, Type typeOfSrc, JsonSerializationContext context) {
                // A plain Gson without the adapter is used here, because the Gson holding this
                // adapter would call this serializer again and recurse without end. Gson leaves
                // out null fields by default, so has() is true only for keys that carry a value.
                JsonObject dataObj = new Gson().toJsonTree(src).getAsJsonObject();
                if (dataObj != null) {
                    if (dataObj.has(keyClientCert)) {
                        // Removing before adding moves the key to the end of the JSON object. With
                        // all three set, the output ends with clientCertificate, etdlRequesterKey
                        // and apiKey, in that order, each shown as ****.
                        dataObj.remove(keyClientCert);
                        dataObj.add(keyClientCert, new JsonPrimitive("****"));
                    }
                    if (dataObj.has(keyEtdlRequesterKey)) {
                        dataObj.remove(keyEtdlRequesterKey);
                        dataObj.add(keyEtdlRequesterKey, new JsonPrimitive("****"));
                    }
                    if (dataObj.has(keyApiKey)) {
                        dataObj.remove(keyApiKey);
                        dataObj.add(keyApiKey, new JsonPrimitive("****"));
                    }
                }

                return dataObj;
            }
        };

        // A new Gson with the masking adapter is built on every call. Passing the class explicitly
        // on the next line makes Gson pick the adapter by that type.
        Gson gson = new GsonBuilder().registerTypeAdapter(ProvisionResponseDataObject.class, ser).create();
        return gson.toJson(this, ProvisionResponseDataObject.class);
    }

}
