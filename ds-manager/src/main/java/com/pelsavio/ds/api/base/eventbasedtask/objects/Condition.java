/*
 * Describes one condition an event based task matches against: which event field, an optional key
 * for key/value fields, and the value to match. Each Field constant carries three names: the JSON
 * name from its annotation, a fieldValue string, and an integer. forValue looks constants up by
 * fieldValue, not by the JSON name or the integer. The two names often differ.
 * EventBasedTask.validateConditions decides, per field, whether key and value must be present; for
 * most fields neither is required there.
 */
package com.pelsavio.ds.api.base.eventbasedtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("EventBasedTaskCondition")
@ApiModel(
        description = "Defines a condition that must be met in order for an event based task to run its actions."
)
public class Condition {

    @ApiModelProperty("The event field to match against when evaluating this " +
            "condition. Use `tag` enum to specify \"Cloud Instance Metadata\" which " +
            "correspond to \"AWS Tags\" or \"GCP Labels\".")
    private Field field;

    /**
     * Required only for TAG conditions, where validation rejects a null or empty key; other fields
     * leave it unchecked.
     */
    @ApiModelProperty("If matching against a key/value field, then the key to " +
            "match when evaluating this condition.")
    private String key;

    /**
     * Must be non-empty for TAG and GCP_NETWORK_TAG, and must name a known cloud vendor for
     * CLOUD_VENDOR.
     */
    @ApiModelProperty("The value to match when evaluating this condition.")
    private String value;

    public static enum Field implements com.pelsavio.ds.api.APIEnum {
        @com.fasterxml.jackson.annotation.JsonProperty("hostname")
        HOSTNAME("hostname", 1),
        @com.fasterxml.jackson.annotation.JsonProperty("vcenter")
        VCENTER("vcenter", 2),
        @com.fasterxml.jackson.annotation.JsonProperty("cloudProvider")
        CLOUD_PROVIDER("cloudProvider", 3),
        /**
         * The JSON name and the fieldValue differ here: clients send "securityGroup", while
         * forValue only accepts "cloudInstanceSecurityGroup".
         */
        @com.fasterxml.jackson.annotation.JsonProperty("securityGroup")
        SECURITY_GROUP("cloudInstanceSecurityGroup", 4),
        @com.fasterxml.jackson.annotation.JsonProperty("imageId")
        IMAGE_ID("cloudInstanceImageId", 5),
        @com.fasterxml.jackson.annotation.JsonProperty("esx")
        ESX("esx", 6),
        @com.fasterxml.jackson.annotation.JsonProperty("folder")
        FOLDER("folder", 7),
        @com.fasterxml.jackson.annotation.JsonProperty("platform")
        PLATFORM("platform", 8),
        @com.fasterxml.jackson.annotation.JsonProperty("applianceProtectionAvailable")
        APPLIANCE_PROTECTION_AVAILABLE("applianceProtectionAvailable", 9),
        @com.fasterxml.jackson.annotation.JsonProperty("applianceProtectionActivated")
        APPLIANCE_PROTECTION_ACTIVATED("applianceProtectionActivated", 10),
        @com.fasterxml.jackson.annotation.JsonProperty("lastUsedIP")
        IP("lastUsedIP", 11),
        @com.fasterxml.jackson.annotation.JsonProperty("tag") // value correspond to "AWS Tags" or "GCP Labels" on the UI
        TAG("cloudInstanceMetadata", 12),
        @com.fasterxml.jackson.annotation.JsonProperty("nsxSecurityGroup")
        NSX_SECURITY_GROUP("nsxSecurityGroup", 13),
        @com.fasterxml.jackson.annotation.JsonProperty("cloudVendor")
        CLOUD_VENDOR("cloudVendor", 14),
        @com.fasterxml.jackson.annotation.JsonProperty("gcpNetworkTag")
        GCP_NETWORK_TAG("gcpNetworkTag", 15);


        /**
         * Every constant has a distinct fieldValue, so a lookup or comparison by this string picks
         * out exactly one constant.
         */
        private final String fieldValue;
        private final int value;

        Field(String fieldValue, int value) {
            this.fieldValue = fieldValue;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getFieldValue() {
            return fieldValue;
        }
        /**
         * The match is a case-sensitive equals on the stored string. For example,
         * forValue("cloudInstanceMetadata") returns TAG, while forValue("tag") throws
         * IllegalArgumentException. A null argument matches no constant, so it also throws, with a
         * null message.
         */
        public static Field forValue(String fieldValue) {
            for(Field t: values()) {
                if( t.fieldValue.equals(fieldValue) ) {
                    return t;
                }
            }
            throw new IllegalArgumentException(fieldValue);
        }
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /**
     * Returns this same instance after setting the field; withKey and withValue follow the same
     * pattern.
     */
    public Condition withField(Field field) {
        this.field = field;
        return this;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Condition withKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Condition withValue(String value) {
        this.value = value;
        return this;
    }
}
