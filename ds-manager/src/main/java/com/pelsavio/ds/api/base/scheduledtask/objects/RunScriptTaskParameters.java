/*
 * Carries the one setting of a run-script task, the file name of the script, with a getter, a
 * setter and a chaining with* method. The name is stored exactly as given, and this class does no
 * path handling.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Controls the behavior of a scheduled task of type run-script.")
@JsonRootName("RunScriptTaskParameters")
public class RunScriptTaskParameters {

	@ApiModelProperty(value = "Name of the script file to run. The file must be in the scripts folder of the manager.")
	private String filename;

	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public RunScriptTaskParameters withFilename(String filename) {
		this.filename = filename;
		return this;
	}
}
