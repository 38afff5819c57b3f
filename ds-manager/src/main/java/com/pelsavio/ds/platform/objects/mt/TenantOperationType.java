package com.pelsavio.ds.platform.objects.mt;

/**
 * What happened to a tenant, as its history rows record it (by type code).
 */
public enum TenantOperationType {
    CREATE(1),
    ACTIVATE(2);

    private final int typeCode;

    TenantOperationType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    /**
     * @return the operation with the code, or null for an unknown code
     */
    public static TenantOperationType getType(int typeCode) {
        for (TenantOperationType t : values()) {
            if (t.typeCode == typeCode) {
                return t;
            }
        }
        return null;
    }
}
