package com.pelsavio.ds.api.base.awsconnectors.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

/**
 * A JSON list wrapper for AWS connectors. Entries are appended in call order, and duplicates are
 * not filtered.
 */
public class AWSConnectors extends APIArrayList<AWSConnector> {

    /**
     * Adds an AWS connector to the list.
     * @param connector An AWS connector. 
     * @return The AWSConnectors object.
     */
    public AWSConnectors withAWSConnector(AWSConnector connector) {
        add(connector);
        return this;
    }

    /**
     * Serialized as the "awsConnectors" array. This returns the inherited list itself, not a copy.
     */
    @JsonProperty("awsConnectors")
    public List<AWSConnector> list() {
        return objectList;
    }

}
