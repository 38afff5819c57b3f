package com.pelsavio.ds.api.base.sns.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Details of SNS configuration
 */
@JsonRootName("snsConfiguration")
@ApiModel(description = "{\"description\":\"Details of SNS configuration\","
        + "\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
public class SNSConfiguration {

    /**
     * Returned exactly as stored, unlike secretKey.
     */
    @ApiModelProperty("AWS access key that has permissions to write to the SNS topic.")
    private String accessKey;

    /**
     * When built by SNSConfigurationAPI, this holds the key encrypted with the shared secret, or
     * an empty string when no key is stored.
     */
    @ApiModelProperty("AWS secret key.")
    private String secretKey;

    /**
     * Copied unchanged from the stored topic setting.
     */
    @ApiModelProperty("SNS topic to forward to. This should be provided by the customer/tenant.")
    private String topicARN;

    /**
     * Kept as raw JSON text and never parsed in this class.
     */
    @ApiModelProperty("JSON Configuration specifying customized forwarding rules.")
    private String advancedConfiguration;

    /**
     * Boxed, so it stays null until set. SNSConfigurationAPI always sets it from the enabled
     * setting combined with the T0 or showSNSSettings check.
     */
    @ApiModelProperty("Is SNS forwarding enabled for this tenant.")
    private Boolean forwardingEnabled;

    /**
     * Milliseconds since the epoch, 1970-01-01T00:00:00Z. For example, 1970-01-02T00:00:00Z is
     * 86400000.
     */
    @ApiModelProperty("Feature flag to tell the SNS forwarder service when (event date) "
            + "it should start event forwarding for the tenant. Time is in milliseconds since epoch")
    private Long forwarderSnsStartSendDate;

    /**
     * Uses the same unit as the start date, so a forwarder compares the two values directly as
     * numbers.
     */
    @ApiModelProperty("Feature flag to tell the SNS forwarder service when (event date) "
            + "it should stop event forwarding for the tenant. Time is in milliseconds since epoch")
    private Long forwarderSnsEndSendDate;

    /**
     * AWS access key that has permissions to write to the SNS topic.
     *
     * @return The accessKey
     */
    public String getAccessKey() {
        return accessKey;
    }

    /**
     * AWS access key that has permissions to write to the SNS topic.
     *
     * @param accessKey The accessKey
     */
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * AWS access key that has permissions to write to the SNS topic.
     *
     * @param accessKey The accessKey
     * @return The SNSConfiguration object for method chaining
     */
    public SNSConfiguration withAccessKey(String accessKey) {
        // The with* methods change this same instance and return it, so a chain of calls edits one
        // object rather than building copies.
        this.accessKey = accessKey;
        return this;
    }

    /**
     * AWS secret key.
     *
     * @return The secretKey
     */
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * AWS secret key.
     *
     * @param secretKey The secretKey
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * AWS secret key.
     *
     * @param secretKey The secretKey
     * @return The SNSConfiguration object for method chaining
     */
    public SNSConfiguration withSecretKey(String secretKey) {
        // This takes whatever string it is given. Encryption happens in SNSConfigurationAPI, not
        // here.
        this.secretKey = secretKey;
        return this;
    }

    /**
     * SNS topic to forward to. This should be provided by the customer/tenant.
     *
     * @return The topicARN
     */
    public String getTopicARN() {
        return topicARN;
    }

    /**
     * SNS topic to forward to. This should be provided by the customer/tenant.
     *
     * @param topicARN The topicARN
     */
    public void setTopicARN(String topicARN) {
        this.topicARN = topicARN;
    }

    /**
     * SNS topic to forward to. This should be provided by the customer/tenant.
     *
     * @param topicARN The topicARN
     * @return The SNSConfiguration object for method chaining
     */
    public SNSConfiguration withTopicARN(String topicARN) {
        this.topicARN = topicARN;
        return this;
    }

    /**
     * JSON Configuration specifying customized forwarding rules.
     *
     * @return The advancedConfiguration
     */
    public String getAdvancedConfiguration() {
        return advancedConfiguration;
    }

    /**
     * JSON Configuration specifying customized forwarding rules.
     *
     * @param advancedConfiguration The advancedConfiguration
     */
    public void setAdvancedConfiguration(String advancedConfiguration) {
        this.advancedConfiguration = advancedConfiguration;
    }

    /**
     * JSON Configuration specifying customized forwarding rules.
     *
     * @param advancedConfiguration The advancedConfiguration
     * @return The SNSConfiguration object for method chaining
     */
    public SNSConfiguration withAdvancedConfiguration(String advancedConfiguration) {
        this.advancedConfiguration = advancedConfiguration;
        return this;
    }

    /**
     * Is SNS forwarding enabled for this tenant.
     *
     * @return The forwardingEnabled
     */
    public Boolean getForwardingEnabled() {
        return forwardingEnabled;
    }

    /**
     * Is SNS forwarding enabled for this tenant.
     *
     * @param forwardingEnabled The forwardingEnabled
     */
    public void setForwardingEnabled(Boolean forwardingEnabled) {
        this.forwardingEnabled = forwardingEnabled;
    }

    /**
     * Is SNS forwarding enabled for this tenant.
     *
     * @param forwardingEnabled The forwardingEnabled
     * @return The SNSConfiguration object for method chaining
     */
    public SNSConfiguration withForwardingEnabled(Boolean forwardingEnabled) {
        this.forwardingEnabled = forwardingEnabled;
        return this;
    }

    /**
     * Date value used as a feature flag for SNS forwarder. Specifies the date from which
     * which the SNS forwards should start sending events for the tenant
     *
     * @return The forwarderSnsStartSendDate
     */
    public Long getForwarderSnsStartSendDate() {
        // Returns the boxed value, so it is null if the date was never set.
        return forwarderSnsStartSendDate;
    }

    /**
     * Date value used as a feature flag for SNS forwarder. Specifies the date from which
     * which the SNS forwards should start sending events for the tenant
     * in milliseconds since epoch[January 1, 1970, 00:00:00 GMT]
     *
     * @param forwarderSnsStartSendDate The forwarderSnsStartSendDate
     */
    public void setForwarderSnsStartSendDate(Long forwarderSnsStartSendDate) {
        this.forwarderSnsStartSendDate = forwarderSnsStartSendDate;
    }

    /**
     * Date value used as a feature flag for SNS forwarder. Specifies the date from which
     * which the SNS forwards should start sending events for the tenant
     * in milliseconds since epoch[January 1, 1970, 00:00:00 GMT]
     * @param forwarderSnsStartSendDate The forwarderSnsStartSendDate
     * @return The SNSConfiguration object for method chaining
     */
    public SNSConfiguration withForwarderSnsStartSendDate(Long forwarderSnsStartSendDate) {
        this.forwarderSnsStartSendDate = forwarderSnsStartSendDate;
        return this;
    }

    /**
     * Date value used as a feature flag for SNS forwarder. Specifies the date from which
     * the SNS forwards should stop.
     *
     * @return The forwarderSnsEndSendDate
     */
    public Long getForwarderSnsEndSendDate() {
        return forwarderSnsEndSendDate;
    }

    /**
     * Date value used as a feature flag for SNS forwarder. Specifies the date from which
     * the SNS forwards should stop.
     * in milliseconds since epoch[January 1, 1970, 00:00:00 GMT]
     * @param forwarderSnsEndSendDate The forwarderSnsEndSendDate
     */
    public void setForwarderSnsEndSendDate(Long forwarderSnsEndSendDate) {
        this.forwarderSnsEndSendDate = forwarderSnsEndSendDate;
    }

    /**
     * Date value used as a feature flag for SNS forwarder. Specifies the date from which
     * the SNS forwards should stop.
     * in milliseconds since epoch[January 1, 1970, 00:00:00 GMT]
     * @param forwarderSnsEndSendDate The forwarderSnsEndSendDate
     * @return The SNSConfiguration object for method chaining
     */
    public SNSConfiguration withForwarderSnsEndSendDate(Long forwarderSnsEndSendDate) {
        this.forwarderSnsEndSendDate = forwarderSnsEndSendDate;
        return this;
    }
}
