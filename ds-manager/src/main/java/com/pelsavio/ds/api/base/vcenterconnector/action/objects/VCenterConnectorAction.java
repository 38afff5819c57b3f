/*
 * Holds the JSON body of a vCenter connector action, along with its two enums: the action type and
 * the lifecycle status. Each enum constant carries a fixed integer value and a JSON name, and
 * forValue maps an integer back to its constant.
 */
package com.pelsavio.ds.api.base.vcenterconnector.action.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("vCenterConnectorAction")
@ApiModel(description = "The supported action of a vCenter connector.")
public class VCenterConnectorAction {
    /**
     * READ_ONLY makes Jackson write the ID in responses but ignore it in request bodies, so a
     * client cannot choose an action's ID.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the VCenterConnectorAction.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long id;

    @ApiModelProperty(value = "Type of the VCenterConnectorAction.")
    private VCenterConnectorActionType type;

    @ApiModelProperty(value = "Status of the VCenterConnectorAction.")
    private VCenterConnectorActionStatus status;

    /**
     * This is filled from the getTime() value of the job's creation date, so it is a plain number
     * rather than a formatted date.
     */
    @ApiModelProperty(value = "Submitted time of the VCenterConnectorAction.")
    private Long submittedTime;

    public enum VCenterConnectorActionType implements APIEnum {
        /**
         * JSON carries the lowercase name synchronize, not the integer 10.
         */
        @JsonProperty("synchronize")
        SYNCHRONIZE(10);

        private final int value;

        private VCenterConnectorActionType(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Searches the constants in order. forValue(10) returns SYNCHRONIZE, and an unmatched
         * value such as 11 throws IllegalArgumentException with "11" as its message.
         */
        public static VCenterConnectorActionType forValue(int value) {
            for (VCenterConnectorActionType t : VCenterConnectorActionType
                    .values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * SUBMITTED is the default, RUNNING means the job has an own date, and SUCCESS or FAILED means
     * it has a completed date.
     */
    public enum VCenterConnectorActionStatus implements APIEnum {
        @JsonProperty("SUBMITTED")
        SUBMITTED(10),

        @JsonProperty("RUNNING")
        RUNNING(20),

        @JsonProperty("SUCCESS")
        SUCCESS(30),

        @JsonProperty("FAILED")
        FAILED(40);

        private final int value;

        private VCenterConnectorActionStatus(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Works the same as the type lookup: forValue(30) returns SUCCESS, and forValue(25) throws
         * IllegalArgumentException.
         */
        public static VCenterConnectorActionStatus forValue(int value) {
            for (VCenterConnectorActionStatus t : VCenterConnectorActionStatus
                    .values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public VCenterConnectorActionStatus getStatus() {
        return status;
    }

    public void setStatus(VCenterConnectorActionStatus status) {
        this.status = status;
    }

    public VCenterConnectorActionType getType() {
        return type;
    }

    public void setType(VCenterConnectorActionType type) {
        this.type = type;
    }

    public Long getSubmittedTime() {
        return submittedTime;
    }

    public void setSubmittedTime(Long submittedTime) {
        this.submittedTime = submittedTime;
    }
}
