package com.pelsavio.ds.api.base.setting.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The value of one setting, as the API shows it. In a request, a null value leaves the setting as
 * it is and an empty string resets it to its default.
 */
@ApiModel(description = "The value of a setting.")
@JsonRootName("settingValue")
public class SettingValue {

	@ApiModelProperty(value = "The value of the setting.")
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public SettingValue withValue(String value) {
		this.value = value;
		return this;
	}
}
