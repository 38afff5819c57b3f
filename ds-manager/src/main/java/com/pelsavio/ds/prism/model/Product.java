/*
 * Product part of an IngestRequest; each field has a fluent setter that returns this for chaining
 * and a bean setter, both writing the same field, and Gson uses the field names as the JSON keys.
 */
package com.pelsavio.ds.prism.model;

/**
 * The product that sends telemetry: its OS, type, installation UUID and version.
 */
public class Product {
    /**
     * Fields stay null until set, and the default Gson in ApiClient leaves null fields out of the
     * JSON.
     */
    private String os;
    private String type;
    private String uuid;
    private String version;

    public Product os(String os) {
        this.os = os;
        return this;
    }

    public Product type(String type) {
        this.type = type;
        return this;
    }

    public Product uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Product version(String version) {
        this.version = version;
        return this;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
