/*
 * Holds the settings for signing in to an AWS account: the credential type, the access and secret
 * key, the external ID and role ARN for a cross-account role, and a region. It is a mutable bean
 * with plain getters and setters. withRegion produces a separate object with the same settings and
 * a different region. The enum gives each credential type a fixed integer, and forValue turns such
 * an integer back into the type.
 */
package com.pelsavio.manager.core.cloud.amazon;

import java.io.Serializable;

/**
 * How the manager signs in to an AWS account: with an access key, by assuming a cross-account
 * role (with the tenant's external ID), or with the role of the instance the manager runs on;
 * and the region to start from.
 */
public class AwsCredentialData implements Serializable {
    /**
     * Fixed value, so serialized copies keep matching this class until its fields change
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    public enum AwsCredentialType {
        /**
         * These integers are what forValue matches on, so renumbering a constant would make an
         * earlier integer map to a different type.
         */
        ACCESS_KEY(0), CROSS_ACCOUNT_ROLE(1), INSTANCE_ROLE(2);

        private final int intValue;

        AwsCredentialType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * @throws IllegalArgumentException for an unknown value
         */
        public static AwsCredentialType forValue(int value) {
            // Linear search over the constants: for example, 1 returns CROSS_ACCOUNT_ROLE, while 3
            // or -1 falls through to the throw.
            for (AwsCredentialType type : values()) {
                if (type.intValue == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown AWS credential type " + value);
        }

        public static AwsCredentialType fromIntValue(int value) {
            // Same lookup as forValue, including the IllegalArgumentException for an unknown
            // value.
            return forValue(value);
        }
    }

    /**
     * A new object defaults to key-based sign-in; setType can still set any type, including null.
     */
    private AwsCredentialType type = AwsCredentialType.ACCESS_KEY;
    private String accessKey;
    private String secretKey;
    private String region;
    private String externalId;
    private String crossAccountRoleArn;

    public AwsCredentialType getType() {
        return type;
    }

    public void setType(AwsCredentialType type) {
        this.type = type;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getCrossAccountRoleArn() {
        return crossAccountRoleArn;
    }

    public void setCrossAccountRoleArn(String crossAccountRoleArn) {
        this.crossAccountRoleArn = crossAccountRoleArn;
    }

    /**
     * A copy in another region.
     */
    public AwsCredentialData withRegion(String region) {
        // Copies field by field, so a field added to this class must also be copied here or the
        // copy loses it; the original object is left unchanged.
        AwsCredentialData copy = new AwsCredentialData();
        copy.type = type;
        copy.accessKey = accessKey;
        copy.secretKey = secretKey;
        // Uses the parameter, not this.region; this is the only field that differs from the
        // original.
        copy.region = region;
        copy.externalId = externalId;
        copy.crossAccountRoleArn = crossAccountRoleArn;
        return copy;
    }
}
