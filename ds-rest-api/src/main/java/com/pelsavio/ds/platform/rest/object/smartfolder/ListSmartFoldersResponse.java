/*
 * Carries a required list of smart folder summaries that can be set all at once or grown one
 * summary at a time, and prints each summary on its own line. Both the getter and addSmartFolder
 * treat a null list as empty, so neither ever fails or returns null because of it.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListSmartFoldersResponse")
public class ListSmartFoldersResponse {

    private List<SmartFolderSummary> smartFolders = new ArrayList<>();

    @XmlElement(required = true)
    public List<SmartFolderSummary> getSmartFolders() {
        // When the field is null, this returns a new empty list on every call and does not store
        // it, so anything added to that list is not kept in the response. addSmartFolder stores
        // its new list before adding.
        return smartFolders == null ? new ArrayList<>() : smartFolders;
    }

    public void setSmartFolders(List<SmartFolderSummary> smartFolders) {
        this.smartFolders = smartFolders;
    }

    public ListSmartFoldersResponse withSmartFolders(List<SmartFolderSummary> smartFolders) {
        this.smartFolders = smartFolders;
        return this;
    }

    /**
     * If the field is null, for example after setSmartFolders(null), a new list is created and
     * kept here before the summary is appended.
     */
    public void addSmartFolder(SmartFolderSummary smartFolder) {
        if (this.smartFolders == null) {
            this.smartFolders = new ArrayList<>();
        }
        this.smartFolders.add(smartFolder);
    }

    /**
     * Reads through getSmartFolders, so a null list prints as an empty string. Each summary is
     * followed by CRLF, so two summaries produce two lines, each ending in \r\n.
     */
    public String toString() {
        StringBuilder build = new StringBuilder();

        for (SmartFolderSummary sf : getSmartFolders()) {
            build.append(sf);
            build.append("\r\n");
        }

        return build.toString();
    }
}
