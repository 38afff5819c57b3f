/*
 * Parameter object for an update-suspicious-objects-list scheduled task that holds only a
 * ComputerFilter. Jackson serializes it under its JsonRootName, and `withComputerFilter` sets the
 * filter and returns this so calls can be chained.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("UpdateSuspiciousObjectsListTaskParameters")
@ApiModel(description = "Controls the behavior of a scheduled task of type update-suspicious-objects-list.")
public class UpdateSuspiciousObjectsListTaskParameters {

	@ApiModelProperty(value = "Controls which computer(s) to update.")
	private ComputerFilter computerFilter;

	public ComputerFilter getComputerFilter() {
		return this.computerFilter;
	}

	public void setComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
	}

	public UpdateSuspiciousObjectsListTaskParameters withComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
		return this;
	}
}
