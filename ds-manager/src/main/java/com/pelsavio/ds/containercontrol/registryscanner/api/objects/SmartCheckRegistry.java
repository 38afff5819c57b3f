/*
 * Holds one registry entry from the scanner's reply as Jackson reads it. id, name, description and
 * host are mapped by @JsonProperty, and any other member is dropped because unknown properties are
 * ignored. A member the reply lacks stays null, so callers should not assume every field is set.
 */
package com.pelsavio.ds.containercontrol.registryscanner.api.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A container registry known to the scanner (an element of GET /api/registries).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartCheckRegistry {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    @JsonProperty("host")
    private String host;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
