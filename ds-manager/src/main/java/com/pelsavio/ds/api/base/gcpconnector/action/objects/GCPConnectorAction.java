/*
 * Describes, for JSON and Swagger, one action run against a GCP connector: an ID that is only
 * written in responses, an action type, a status and a submitted time. The two nested enums give
 * each constant a JSON name and a fixed integer code. getValue reads the code and forValue maps a
 * code back to its constant. Plain setters and fluent with-methods write the same four fields, so
 * a caller can build an action in one chained expression.
 */
package com.pelsavio.ds.api.base.gcpconnector.action.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Jackson uses "action" as the wrapper key only when the mapper is set to wrap root values.
 */
@JsonRootName("action")
@ApiModel(
        description = "The supported action of a gcp connector."
)
public class GCPConnectorAction {
    /**
     * SYNCHRONIZE is the only action type, written in JSON as lowercase "synchronize" and stored
     * as code 10.
     */
    public static enum GCPConnectorActionType implements APIEnum {
        @JsonProperty("synchronize")
        SYNCHRONIZE(10);

        private final int value;

        GCPConnectorActionType(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Scans values() in order and returns the first constant whose code matches. forValue(10)
         * returns SYNCHRONIZE, and any other code throws IllegalArgumentException with the code as
         * its message.
         */
        public static GCPConnectorActionType forValue(int value) {
            for (GCPConnectorActionType t : GCPConnectorActionType.values()) {
                if (t.value == value)
                    return t;
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Codes rise in steps of 10 in declaration order: SUBMITTED 10, RUNNING 20, SUCCESS 30, FAILED
     * 40. Each JSON name equals its constant name.
     */
    public static enum GCPConnectorActionStatus implements APIEnum {
        @JsonProperty("SUBMITTED")
        SUBMITTED(10),
        @JsonProperty("RUNNING")
        RUNNING(20),
        @JsonProperty("SUCCESS")
        SUCCESS(30),
        @JsonProperty("FAILED")
        FAILED(40);

        private final int value;

        GCPConnectorActionStatus(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Lookup is by exact code, so forValue(30) returns SUCCESS, while a code between steps
         * such as 25 throws IllegalArgumentException.
         */
        public static GCPConnectorActionStatus forValue(int value) {
            for (GCPConnectorActionStatus t : GCPConnectorActionStatus.values()) {
                if (t.value == value)
                    return t;
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Because access is READ_ONLY, Jackson writes "ID" into responses but ignores it when reading
     * a request body. Only server code can set the ID, through setId or withID.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "ID of the GCPConnectorAction.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY
    )
    private Long id;

    @ApiModelProperty(
            value = "Type of the GCPConnectorAction."
    )
    private GCPConnectorActionType type;

    @ApiModelProperty(
            value = "Status of the GCPConnectorAction."
    )
    private GCPConnectorActionStatus status;

    @ApiModelProperty(
            value = "Submitted time of the GCPConnectorAction."
    )
    private Long submittedTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Writes the same field as setId and returns this, so it can be chained with the other
     * with-methods.
     */
    public GCPConnectorAction withID(Long actionID) {
        this.id = actionID;
        return this;
    }

    public GCPConnectorActionType getType() {
        return type;
    }

    public void setType(GCPConnectorActionType type) {
        this.type = type;
    }

    public GCPConnectorAction withType(GCPConnectorActionType type) {
        this.type = type;
        return this;
    }

    public GCPConnectorActionStatus getStatus() {
        return status;
    }

    public void setStatus(GCPConnectorActionStatus status) {
        this.status = status;
    }

    public GCPConnectorAction withStatus(GCPConnectorActionStatus status) {
        this.status = status;
        return this;
    }

    public Long getSubmittedTime() {
        return submittedTime;
    }

    public void setSubmittedTime(Long submittedTime) {
        this.submittedTime = submittedTime;
    }

    public GCPConnectorAction withSubmittedTime(Long submittedTime) {
        this.submittedTime = submittedTime;
        return this;
    }
}
