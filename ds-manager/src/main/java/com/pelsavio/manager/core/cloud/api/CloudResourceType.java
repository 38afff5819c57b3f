package com.pelsavio.manager.core.cloud.api;

/**
 * What a computer or computer group stands for in its cloud account. Computers carry the code as
 * their cloud object type and groups as their cloud host type. Only computer types have a name.
 */
public enum CloudResourceType {
    UNDEFINED(0, "Server"),
    TOP_LEVEL(1, null),
    PARTITION(2, null),
    AWS_EC2_INSTANCE(10, "Amazon EC2 Instance"),
    AWS_WORKSPACE(11, "Amazon WorkSpace"),
    VCLOUD_ORGANIZATION(20, null),
    VCLOUD_CATALOG(21, null),
    VCLOUD_NETWORKS(22, null),
    VCLOUD_VIRTUAL_DATA_CENTER(23, null),
    VCLOUD_VIRTUAL_APPLICATION(24, null),
    VCLOUD_VIRTUAL_APPLICATION_TEMPLATE(25, null),
    VCLOUD_VIRTUAL_MACHINE(26, "vCloud Virtual Machine"),
    AZURE_INSTANCE(30, "Azure Virtual Machine (Classic)"),
    AZURE_ARM_INSTANCE(31, "Azure Virtual Machine"),
    DS_CONNECTOR_INSTANCE(40, null);

    private final int typeCode;
    private final String name;

    CloudResourceType(int typeCode, String name) {
        this.typeCode = typeCode;
        this.name = name;
    }

    public int getTypeCode() {
        return typeCode;
    }

    /**
     * The name computers of this type are listed under, or null for group types.
     */
    public String getName() {
        return name;
    }

    /**
     * @throws IllegalArgumentException for a code no type has
     */
    public static CloudResourceType forTypeCode(int typeCode) {
        for (CloudResourceType type : values()) {
            if (type.typeCode == typeCode) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown cloud resource type " + typeCode);
    }
}
