package com.pelsavio.ds.api.base.fileextensionlist.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(
	description = "File extension list details."
)
@JsonRootName("fileExtensionList")
public class FileExtensionList
{
	/**
	 * The ID is serialized as "ID" and is read-only, so a client-supplied ID is ignored when a
	 * request body is read.
	 */
	@JsonProperty(
		value = "ID",
		access = JsonProperty.Access.READ_ONLY
	)
	@ApiModelProperty(
		value = "ID of the file extension list. Searchable as ID.",
		accessMode = ApiModelProperty.AccessMode.READ_ONLY
	)
	private Integer id;
	
	/**
	 * On create and modify, a null name, description or items means "leave as is".
	 */
	@ApiModelProperty(
		value = "Name of the file extension list. Searchable as String."
	)
	private String name;
	
	@ApiModelProperty(
		value = "Description of the file extension list. Searchable as String."
	)
	private String description;
	
	/**
	 * Each element is one entry. They are stored joined by newlines, and empty entries are
	 * dropped.
	 */
	@ApiModelProperty(
		value = "List of file extensions."
	)
	private String[] items;
	
	public Integer getID() {
		return id;
	}
	
	public void setID(Integer id) {
		this.id = id;
	}
	
	/**
	 * The with* setters return this so convert can chain them.
	 */
	public FileExtensionList withID(Integer id) {
		this.id = id;
		return this;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public FileExtensionList withName(String name) {
		this.name = name;
		return this;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public FileExtensionList withDescription(String description) {
		this.description = description;
		return this;
	}
	
	public String[] getItems() {
		return items;
	}
	
	public void setItems(String[] items) {
		this.items = items;
	}
	
	public FileExtensionList withItems(String[] items) {
		this.items = items;
		return this;
	}
}
