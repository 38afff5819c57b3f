/*
 * Carries the single required smart folder ID of a create response. The setter and the chaining
 * with-method write the same field.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateSmartFolderResponse")
public class CreateSmartFolderResponse {

    private Long smartFolderID;

    @XmlElement(required = true)
    public Long getSmartFolderID() {
        return smartFolderID;
    }

    public void setSmartFolderID(Long smartFolderID) {
        this.smartFolderID = smartFolderID;
    }

    public CreateSmartFolderResponse withSmartFolderID(Long smartFolderID) {
        this.smartFolderID = smartFolderID;
        return this;
    }
}
