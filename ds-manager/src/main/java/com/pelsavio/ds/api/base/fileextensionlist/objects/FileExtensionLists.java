package com.pelsavio.ds.api.base.fileextensionlist.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

/**
 * List of File Extension List objects.
 */
public class FileExtensionLists extends APIArrayList<FileExtensionList> {
	
	/**
	 * Add a File Extension List object to the list.
	 * 
	 * @param fileExtensionList The File Extension List object to add.
	 * 
	 * @return The current list object.
	 */
	public FileExtensionLists withFileExtensionList(FileExtensionList fileExtensionList) {
		// Appends to this list and returns it, so additions can be chained.
		this.add(fileExtensionList);
		
		return this;
	}
	
	/**
	 * Returns the contents of the File Extension Lists object as a list.
	 * 
	 * @return The list of File Extension List objects.
	 */
	@JsonProperty("fileExtensionLists")
	public List<FileExtensionList> list() {
		// Serialized under the JSON key "fileExtensionLists".
		return this.objectList;
	}
}
