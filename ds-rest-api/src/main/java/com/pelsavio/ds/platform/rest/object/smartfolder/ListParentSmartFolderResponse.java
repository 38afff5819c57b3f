/*
 * Carries a required list of parent smart folder summaries. The list is set all at once through
 * the setter or the chaining withParentSmartFolder.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListParentSmartFolderResponse")
public class ListParentSmartFolderResponse {

    /**
     * This field is package-private and has no initializer, so the getter returns null, not an
     * empty list, until one of the setters runs.
     */
    List<ParentSmartFolderSummary> parentSmartFolders;

    @XmlElement(required = true)
    public List<ParentSmartFolderSummary> getParentSmartFolders() {
        return parentSmartFolders;
    }

    public void setParentSmartFolders(List<ParentSmartFolderSummary> parentSmartFolders) {
        this.parentSmartFolders = parentSmartFolders;
    }

    public ListParentSmartFolderResponse withParentSmartFolder(List<ParentSmartFolderSummary> parentSmartFolders) {
        this.parentSmartFolders = parentSmartFolders;
        return this;
    }
}
