/*
 * An ErrorBody with the JSON root name ModifyObjectsError that pairs a numeric id with a list of
 * messages; each with method sets a field and returns this for chaining.
 */
package com.pelsavio.ds.api.message.error;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

@JsonRootName(value = "ModifyObjectsError")
public class ModifyObjectsError implements ErrorBody{
	private Integer id;
	/**
	 * The list is stored as given, not copied.
	 */
	private List<String> messages;
	
	public Integer getID() {
		return id;
	}
	public void setID(Integer id) {
		this.id = id;
	}
	public ModifyObjectsError withID(Integer id) {
		this.id = id;
		return this;
	}
	public List<String> getMessages() {
		return messages;
	}
	public void setMessages(List<String> messages) {
		this.messages = messages;
	}
	public ModifyObjectsError withMessages(List<String> messages) {
		this.messages = messages;
		return this;
	}	
}
