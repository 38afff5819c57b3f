package com.pelsavio.ds.connector.provider.google;

import java.util.HashMap;
import java.util.Map;

/**
 * The Google Cloud resources a connector reports to the manager: the service account the
 * connector signs in with, the projects it sees and their compute instances.
 */
public enum GoogleResourceType {
    SERVICE_ACCOUNT(1, "Service Account"),
    PROJECT(2, "Project"),
    COMPUTE_INSTANCE(3, "Compute Instance");

    private static final Map<Integer, GoogleResourceType> typeCodeLookup = new HashMap<>();

    static {
        for (GoogleResourceType type : values()) {
            typeCodeLookup.put(type.getTypeCode(), type);
        }
    }

    private final Integer typeCode;
    private final String name;

    GoogleResourceType(int typeCode, String name) {
        this.typeCode = typeCode;
        this.name = name;
    }

    public Integer getTypeCode() {
        return typeCode;
    }

    public String getName() {
        return name;
    }

    public static GoogleResourceType getType(Integer typeCode) {
        return typeCodeLookup.get(typeCode);
    }
}
