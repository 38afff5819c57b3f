/*
 * Body that PrismApi.ingest sends; Gson serializes these fields, so their names become the JSON
 * keys, and the fluent setters return this for chaining.
 */
package com.pelsavio.ds.prism.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of telemetry events with the product and source that sent them.
 */
public class IngestRequest {
    private Product product;
    private Source source;
    /**
     * Starts empty, so a batch built without data() sends an empty list.
     */
    private List<Object> data = new ArrayList<>();

    public IngestRequest product(Product product) {
        this.product = product;
        return this;
    }

    public IngestRequest source(Source source) {
        this.source = source;
        return this;
    }

    public IngestRequest data(List<Object> data) {
        this.data = data;
        return this;
    }

    public Product getProduct() {
        return product;
    }

    public Source getSource() {
        return source;
    }

    public List<Object> getData() {
        return data;
    }
}
