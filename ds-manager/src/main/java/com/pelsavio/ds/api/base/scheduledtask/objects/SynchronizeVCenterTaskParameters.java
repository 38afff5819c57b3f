/*
 * Holds the settings for a SYNCHRONIZE_VCENTER task: the Integer ID of the top-level computer
 * group, with a getter, a setter and a chaining with-method.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("SynchronizeVCenterTaskParameters")
@ApiModel(description = "Controls the behavior of a scheduled task of type synchronize-vcenter.")
public class SynchronizeVCenterTaskParameters {
	/**
	 * A boxed Integer, so it can be null; unboxing that null into an int throws
	 * NullPointerException.
	 */
	@ApiModelProperty("Identifies the top-level computer group for the vCenter.")
	private Integer computerGroupID;

	public Integer getComputerGroupID() {
		return computerGroupID;
	}

	public void setComputerGroupID(Integer computerGroupID) {
		this.computerGroupID = computerGroupID;
	}

	public SynchronizeVCenterTaskParameters withComputerGroupID(Integer computerGroupID) {
		this.computerGroupID = computerGroupID;
		return this;
	}
}
