/*
 * Holds one interface type as clients see it, serialized by Jackson under the root name
 * "interfaceType". The with-setters return this so convert can build an instance in one chained
 * expression. Matches travel as an array with one pattern per element, while the server stores
 * them as a single newline-joined string.
 */
package com.pelsavio.ds.api.base.interfacetype.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * InterfaceType API
 * Use InterfaceTypes to apply Deep Security policies to specific network interfaces of managed computers.
 */

@JsonRootName(value = "interfaceType")
@ApiModel(
        description = "Use InterfaceTypes to apply Deep Security policies to specific network interfaces of managed computers."
)
public class InterfaceType {

    /**
     * Jackson writes the ID out but ignores it in request bodies; the server fills it in through
     * withID in convert.
     */
    @ApiModelProperty(
            value = "ID of the InterfaceType. Searchable as ID.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY
    )
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    private Integer id;

    @ApiModelProperty(
            value = "Name of the InterfaceType. Searchable as String."
    )
    private String name;

    @ApiModelProperty(
            value = "Description of the InterfaceType. Searchable as String."
    )
    private String description;

    /**
     * A null array leaves the stored patterns unchanged on save; null or empty elements are
     * dropped before storing.
     */
    @ApiModelProperty(
            value = "String patterns to match with Interface names and display names. One pattern per line. The `*` character can be used for wildcard matches. Searchable as String."
    )
    private String[] matches;

    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    public InterfaceType withID(Integer id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public InterfaceType withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InterfaceType withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Returns the field itself, so changes made by a caller to the array show up in this object.
     */
    public String[] getMatches() {
        return matches;
    }

    public void setMatches(String[] matches) {
        this.matches = matches;
    }

    public InterfaceType withMatches(String[] matches) {
        this.matches = matches;
        return this;
    }
}
