package com.pelsavio.ds.platform.objects.mt;

/**
 * How tenants are licensed: each by its own activation codes, or by the primary tenant's. Stored
 * by its type code in the systemMultiTenantLicenseModeType setting.
 */
public enum MultiTenantLicenseModeType {
    NONE(0),
    PER_TENANT(1),
    PRIMARY_TENANT_INHERITANCE(2);

    private final int typeCode;

    MultiTenantLicenseModeType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    /**
     * @return the mode with the code, or NONE for an unknown code
     */
    public static MultiTenantLicenseModeType getType(int typeCode) {
        for (MultiTenantLicenseModeType t : values()) {
            if (t.typeCode == typeCode) {
                return t;
            }
        }
        return NONE;
    }
}
