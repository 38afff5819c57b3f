/*
 * Holds a list of FileList objects for JSON output. withFileList calls the inherited add and
 * returns this for chaining, and list exposes the inherited objectList under the property
 * fileLists.
 */
package com.pelsavio.ds.api.base.filelist.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class FileLists extends APIArrayList<FileList> {

    public FileLists withFileList(FileList fileList) {
        add(fileList);
        return this;
    }

    @JsonProperty("fileLists")
    public List<FileList> list() {
        return objectList;
    }
}
