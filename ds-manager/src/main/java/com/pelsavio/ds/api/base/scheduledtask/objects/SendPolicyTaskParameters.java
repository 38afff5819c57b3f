/*
 * Holds the settings for a send-policy task: one ComputerFilter that selects which computers are
 * updated, with a getter, a setter and the chaining withComputerFilter.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("SendPolicyTaskParameters")
@ApiModel(description = "Controls the behavior of a scheduled task of type send-policy.")
public class SendPolicyTaskParameters {

	/**
	 * Stored by reference, so any change made to the filter object after it is set also shows in
	 * these parameters.
	 */
	@ApiModelProperty("Controls which computer(s) to update.")
	private ComputerFilter computerFilter;

	public ComputerFilter getComputerFilter() {
		return computerFilter;
	}

	public void setComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
	}

	public SendPolicyTaskParameters withComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
		return this;
	}

}
