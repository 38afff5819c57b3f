package com.pelsavio.ds.api.base.sns.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Status of a SNS forward attempt
 */
@JsonRootName("snsstatus")
@ApiModel(description = "{\"description\":\"Status of a SNS forward attempt\","
        + "\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
public class SNSStatus {

    /**
     * Milliseconds since the epoch. SNSStatusAPI converts it to a Date when it records the
     * attempt.
     */
    @ApiModelProperty("Last time when an attempt to forward to the tenant designated SNS topic was made.")
    private Long lastAttemptTime;

    /**
     * Passed on as received to the recorded forwarding attempt.
     */
    @ApiModelProperty("Failed event message to reflect in the DSM alert.")
    private String message;

    /**
     * Null when absent from the request, and SNSStatusAPI then treats the attempt as failed.
     */
    @ApiModelProperty("Result of last attemp to forward to the tenant designated SNS topic.")
    private Status status;

    @ApiModelProperty("Reported reason for forwarding failure.")
    private String failureReason;

    /**
     * Passed on as received. It is not compared with the configured topic in this class.
     */
    @ApiModelProperty("ARN of SNS topic that the event was intended to.")
    private String topicArn;

    /**
     * Possible values for SNSStatus .
     */
    public static enum Status implements APIEnum{
        /**
         * On the wire the JSON names are the lowercase "failure" and "success". The integer codes
         * are separate and only used by getValue and forValue.
         */
        @JsonProperty("failure")
        FAILURE(0),
        @JsonProperty("success")
        SUCCESS(1);

        /**
         * Each code must be unique, because forValue returns the first constant whose code
         * matches.
         */
        private final int value;

        private Status(int value) {
            this.value = value;
        }

        /**
         * Return the integer value of this status code.
         */
        @Override
        public int getValue() {
            return value;
        }

        /**
         * Convert an integer value to a type SNSStatus
         * @param v value
         * @return type corresponding to the provided integer value
         */
        public static Status forValue(int v) {
            // Scans the constants in declaration order. For example, forValue(1) returns SUCCESS
            // and forValue(0) returns FAILURE.
            for (Status t : values()) {
                if (t.value == v) {
                    return t;
                }
            }
            // Any other code, such as 2 or -1, is rejected, with the number itself as the
            // exception message.
            throw new IllegalArgumentException(String.valueOf(v));
        }
    }

    /**
     * Get SNSStatus .
     *
     * @return The SNSStatus
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Set SNSStatus .
     *
     * @param status The SNSStatus
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Set SNSStatus .
     *
     * @param status The SNSStatus
     * @return The SNSStatus object for method chaining
     */
    public SNSStatus withStatus(Status status) {
        this.status = status;
        return this;
    }

    /**
     * Get message Failed event message to reflect in the DSM alert.
     *
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Failed event message to reflect in the DSM alert.
     *
     * @param message The message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Failed event message to reflect in the DSM alert.
     *
     * @param message The message
     * @return The SNSStatus object for method chaining
     */
    public SNSStatus withMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Get lastAttemptTime Last time when an attempt to forward to the tenant designated SNS topic was made.
     *
     * @return The lastAttemptTime
     */
    public Long getLastAttemptTime() {
        return lastAttemptTime;
    }

    /**
     * Last time when an attempt to forward to the tenant designated SNS topic was made.
     *
     * @param lastAttemptTime The lastAttemptTime
     */
    public void setLastAttemptTime(Long lastAttemptTime) {
        this.lastAttemptTime = lastAttemptTime;
    }

    /**
     * Last time when an attempt to forward to the tenant designated SNS topic was made.
     *
     * @param lastAttemptTime The lastAttemptTime
     * @return The SNSStatus object for method chaining
     */
    public SNSStatus withLastAttemptTime(Long lastAttemptTime) {
        this.lastAttemptTime = lastAttemptTime;
        return this;
    }

    /**
     * Get failureReason
     * Reported reason for forwarding failure.
     *
     * @return The failureReason
     */
    public String getFailureReason() {
        return failureReason;
    }

    /**
     * Reported reason for forwarding failure.
     *
     * @param failureReason The failureReason
     */
    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    /**
     * Reported reason for forwarding failure.
     *
     * @param failureReason The failureReason
     * @return The SNSStatus object for method chaining
     */
    public SNSStatus withStatus(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    /**
     * Get topicARN.
     *
     * @return The topicARN
     */
    public String getTopicArn() {
        return topicArn;
    }

    /**
     * ARN of SNS topic that the event was intended to.
     *
     * @param topicArn The topicARN
     */
    public void setTopicArn(String topicArn) {
        this.topicArn = topicArn;
    }

    /**
     * ARN of SNS topic that the event was intended to.
     *
     * @param topicArn The topicARN
     * @return The SNSStatus object for method chaining
     */
    public SNSStatus withTopicArn(String topicArn) {
        this.topicArn = topicArn;
        return this;
    }
}
