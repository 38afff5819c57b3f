/*
 * Carries the only setting of a scan-for-open-ports task, the computer filter that picks which
 * computers to scan, with a getter, a setter and a with* method that returns this object for
 * chaining.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Controls the behavior of a scheduled task of type scan-for-open-ports.")
@JsonRootName("ScanForOpenPortsTaskParameters")
public class ScanForOpenPortsTaskParameters {

	@ApiModelProperty(value = "Controls which computer(s) to scan for open ports.")
	private ComputerFilter computerFilter;

	public ComputerFilter getComputerFilter() {
		return computerFilter;
	}
	public void setComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
	}
	public ScanForOpenPortsTaskParameters withComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
		return this;
	}
}
