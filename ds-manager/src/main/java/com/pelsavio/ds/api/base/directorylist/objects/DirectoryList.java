/*
 * Carries one directory list as a JSON object with root name directoryList: an ID, a name, a
 * description and an array of directory path patterns. Each property has a plain setter and a
 * with-method that sets the same field and returns this, so values can be chained onto a new
 * instance.
 */
package com.pelsavio.ds.api.base.directorylist.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("directoryList")
@ApiModel(description = "Collection of directories.")
public class DirectoryList {

    /**
     * Jackson's READ_ONLY access writes the ID into responses under the name ID but ignores it
     * when reading a request body, so clients cannot set it.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the directory list. This number is set automatically. Searchable as ID.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;

    @ApiModelProperty(value = "Name of the directory list. Searchable as String.")
    private String name;

    @ApiModelProperty(value = "Description of the directory list. Searchable as String.")
    private String description;

    /**
     * The array reference is stored and returned as is, so a caller that changes the array
     * afterwards changes this object too.
     */
    @ApiModelProperty(value = "List of directory paths. Windows directories need to end in a backslash (\\). Asterisk (*) is a wildcard character.")
    private String[] items;

    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    public DirectoryList withID(Integer id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DirectoryList withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DirectoryList withDescription(String description) {
        this.description = description;
        return this;
    }

    public String[] getItems() {
        return items;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public DirectoryList withItems(String[] items) {
        this.items = items;
        return this;
    }

}
