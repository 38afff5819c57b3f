/*
 * Sender part of an IngestRequest; the fluent setters return this for chaining, the bean setters
 * write the same fields, and unset fields stay null, which ApiClient's default Gson omits.
 */
package com.pelsavio.ds.prism.model;

/**
 * The client connection that events come from, such as a manager node.
 */
public class Source {
    private String name;
    private String version;

    public Source name(String name) {
        this.name = name;
        return this;
    }

    public Source version(String version) {
        this.version = version;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
