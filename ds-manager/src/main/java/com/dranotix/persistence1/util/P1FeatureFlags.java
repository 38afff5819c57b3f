package com.dranotix.persistence1.util;

/**
 * Defines a set of feature flags used to toggle between old and new code paths.
 */
public enum P1FeatureFlags {

    // feature is using the refactored DBInstance code
    USE_REFACTORED_DBINSTANCE_CODE("use-refactored-dbinstance-code");

    /**
     * The string form of the flag, returned by getKey instead of the constant name.
     */
    private final String key;

    P1FeatureFlags(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

}
