/*
 * Builds the registration body by chaining: each with method sets one field and returns the same
 * object. For example, new RegisterRequestObject().withDeviceId(a).withHostName(b) yields one
 * object with those two fields set and the other six null. There is only the default constructor,
 * and nothing is checked or defaulted. The ip and capability lists are stored as the caller's
 * references, not copies, so later changes to those lists show up in the request.
 */
package com.pelsavio.ds.xdr.provision.model;

import java.io.Serializable;
import java.util.List;

/**
 * Body of the registration request sent to the XDR service platform.
 */
public class RegisterRequestObject implements Serializable {

    /**
     * Fixed at 1, so serialized forms stay readable between builds as long as this value is left
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String deviceProductId;
    private String deviceId;
    private String deviceVersion;
    private String ac;
    private String hostName;
    private List<String> ip;
    private String apiKey;
    private List<String> capability;

    public String getDeviceProductId() {
        return deviceProductId;
    }

    public RegisterRequestObject withDeviceProductId(String deviceProductId) {
        this.deviceProductId = deviceProductId;
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public RegisterRequestObject withDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public RegisterRequestObject withDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
        return this;
    }

    public String getAc() {
        return ac;
    }

    public RegisterRequestObject withAc(String ac) {
        this.ac = ac;
        return this;
    }

    public String getHostName() {
        return hostName;
    }

    public RegisterRequestObject withHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public List<String> getIp() {
        return ip;
    }

    public RegisterRequestObject withIp(List<String> ip) {
        this.ip = ip;
        return this;
    }

    public String getApiKey() {
        return apiKey;
    }

    public RegisterRequestObject withApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public List<String> getCapability() {
        return capability;
    }

    public RegisterRequestObject withCapability(List<String> capability) {
        this.capability = capability;
        return this;
    }
}
