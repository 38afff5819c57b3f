package com.pelsavio.ds.containercontrol.registryscanner.api.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One page of GET /api/registries/{id}/images; next is the cursor of the following page, empty on
 * the last one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartCheckRegistryImages {

    @JsonProperty("images")
    private SmartCheckRegistryImage[] images;

    @JsonProperty("next")
    private String next;

    public SmartCheckRegistryImage[] getImages() {
        return images;
    }

    public void setImages(SmartCheckRegistryImage[] images) {
        this.images = images;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
}
