/*
 * Jackson-mapped holder for a JSON object with a registries array and a next string; the accessors
 * only store and return what was mapped, with no copying or checks.
 */
package com.pelsavio.ds.containercontrol.registryscanner.api.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SmartCheckRegistries {
    @JsonProperty("registries")
    private SmartCheckRegistry[] registries;

    @JsonProperty("next")
    private String next;

    public void setRegistries(SmartCheckRegistry[] registries) {
        this.registries = registries;
    }

    public SmartCheckRegistry[] getRegistries() {
        return registries;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getNext() {
        return next;
    }
}
