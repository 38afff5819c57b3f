/*
 * A list of DirectoryList entries whose list() method exposes them in JSON as directoryLists;
 * withDirectoryList appends one entry and returns this for chaining.
 */
package com.pelsavio.ds.api.base.directorylist.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class DirectoryLists extends APIArrayList<DirectoryList> {
    public DirectoryLists withDirectoryList(DirectoryList instance) {
        add(instance);
        return this;
    }

    @JsonProperty("directoryLists")
    public List<DirectoryList> list() {
        return objectList;
    }
}
