package com.pelsavio.ds.platform.objects.mt;

/**
 * Whether the manager serves several tenants: stored by its type code in the
 * systemMultiTenantConfigurationType setting.
 */
public enum MultiTenantConfigurationType {
    NONE(0),
    ENTERPRISE(1);

    private final int typeCode;

    MultiTenantConfigurationType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    /**
     * @return the type with the code, or NONE for an unknown code
     */
    public static MultiTenantConfigurationType getType(int typeCode) {
        for (MultiTenantConfigurationType t : values()) {
            if (t.typeCode == typeCode) {
                return t;
            }
        }
        return NONE;
    }
}
