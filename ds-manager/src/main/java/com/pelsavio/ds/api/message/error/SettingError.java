package com.pelsavio.ds.api.message.error;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Why the value given for one setting was refused: the setting's name and the message.
 */
@JsonRootName(value = "SettingError")
public class SettingError implements ErrorBody {
	private String setting;
	private String message;

	public String getSetting() {
		return setting;
	}
	public void setSetting(String setting) {
		this.setting = setting;
	}
	public SettingError withSetting(String setting) {
		this.setting = setting;
		return this;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public SettingError withMessage(String message) {
		this.message = message;
		return this;
	}
}
