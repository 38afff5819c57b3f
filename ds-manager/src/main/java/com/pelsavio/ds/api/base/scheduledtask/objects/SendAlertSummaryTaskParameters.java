/*
 * Holds the settings for a send-alert-summary task: a single Recipients value, reached through a
 * getter, a setter or the chaining withRecipients.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("SendAlertSummaryTaskParameters")
@ApiModel(description = "Controls the behavior of a scheduled task of type send-alert-summary.")
public class SendAlertSummaryTaskParameters {

	/**
	 * SEND_ALERT_SUMMARY is one of only two Type constants whose canHaveRecipients flag is true.
	 */
	@ApiModelProperty("Recipients of the alert summary.")
	private Recipients recipients;

	public Recipients getRecipients() {
		return recipients;
	}

	public void setRecipients(Recipients recipients) {
		this.recipients = recipients;
	}

	public SendAlertSummaryTaskParameters withRecipients(Recipients recipients) {
		this.recipients = recipients;
		return this;
	}

}
