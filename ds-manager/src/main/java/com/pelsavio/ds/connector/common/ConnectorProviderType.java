/*
 * Connector provider types, each with an integer type code and a display name, plus static maps
 * that resolve either one back to the constant.
 */
package com.pelsavio.ds.connector.common;

import java.util.HashMap;
import java.util.Map;

/**
 * This class defines all connection provider types.
 */
public enum ConnectorProviderType {
    GOOGLE(100, "Google"), ;

    private final static Map<Integer, ConnectorProviderType> typeCodelookup =
            new HashMap<Integer, ConnectorProviderType>();
    private final static Map<String, ConnectorProviderType> nameLookup =
            new HashMap<String, ConnectorProviderType>();

    static {
        // This runs after the constants exist and fills both maps: getType(100) and
        // getType("Google") both return GOOGLE, while an unknown code or a name with different
        // case returns null.
        for (ConnectorProviderType type : ConnectorProviderType.values()) {
            typeCodelookup.put(type.getTypeCode(), type);
            nameLookup.put(type.getName(), type);
        }
    }

    private final Integer typeCode;
    private final String name;

    private ConnectorProviderType(int typeCode, String name) {
        this.typeCode = typeCode;
        this.name = name;
    }

    public Integer getTypeCode() {
        return typeCode;
    }

    public String getName() {
        return name;
    }

    public static ConnectorProviderType getType(Integer typeCode) {
        return typeCodelookup.get(typeCode);
    }

    public static ConnectorProviderType getType(String name) {
        return nameLookup.get(name);
    }
}
