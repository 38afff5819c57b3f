package com.pelsavio.manager.core.cloud.api.impl;

import java.util.Locale;

/**
 * The kinds of cloud account, with the code stored as a cloud's and a computer group's cloud type.
 */
public enum CloudProvider {
    AMAZON(0, "Amazon Web Services"),
    VCLOUD_PRIVATE_CLOUD(1, "VMware vCloud"),
    AZURE(2, "Microsoft Azure (Classic)"),
    AZURE_ARM(3, "Microsoft Azure"),
    DS_CONNECTOR(4, "Google Cloud Platform");

    private final Integer providerCode;
    private final String label;

    CloudProvider(int providerCode, String label) {
        this.providerCode = providerCode;
        this.label = label;
    }

    public Integer getProviderCode() {
        return providerCode;
    }

    /**
     * The provider's name; a product name, so the same in every locale.
     */
    public String getUserLabel(Locale locale) {
        return label;
    }

    /**
     * @throws IllegalArgumentException for a code no provider has
     */
    public static CloudProvider forProviderCode(Integer providerCode) {
        for (CloudProvider provider : values()) {
            if (provider.providerCode.equals(providerCode)) {
                return provider;
            }
        }
        throw new IllegalArgumentException("Unknown cloud provider " + providerCode);
    }
}
