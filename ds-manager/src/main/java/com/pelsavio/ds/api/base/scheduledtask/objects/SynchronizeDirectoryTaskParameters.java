/*
 * Holds the settings for a synchronize-directory task: the Integer ID of the top-level computer
 * group, with a getter, a setter and a chaining with-method.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("SynchronizeDirectoryTaskParameters")
@ApiModel(description = "Controls the behavior of a scheduled task of type synchronize-cloud-account.")
public class SynchronizeDirectoryTaskParameters {
	/**
	 * A boxed Integer that stays null until set; withComputerGroupID returns this, so it can sit
	 * inside a chained builder expression.
	 */
	@ApiModelProperty("Identifies the top-level computer group for the directory.")
	private Integer computerGroupID;

	public Integer getComputerGroupID() {
		return computerGroupID;
	}

	public void setComputerGroupID(Integer computerGroupID) {
		this.computerGroupID = computerGroupID;
	}

	public SynchronizeDirectoryTaskParameters withComputerGroupID(Integer computerGroupID) {
		this.computerGroupID = computerGroupID;
		return this;
	}
}
