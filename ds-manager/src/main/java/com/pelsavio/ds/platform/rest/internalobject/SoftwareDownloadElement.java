/*
 * Carries the integer IDs of downloads in progress as the XML root element softwareDownload.
 */
package com.pelsavio.ds.platform.rest.internalobject;

import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "softwareDownload")
public class SoftwareDownloadElement {

    /**
     * Stays null after the no-argument constructor; the other constructor and the setter store the
     * given collection reference as is, without copying it.
     */
    private Collection<Integer> downloadingIds;

    public SoftwareDownloadElement() {

    }

    public SoftwareDownloadElement(Collection<Integer> downloadingIds) {
        this.downloadingIds = downloadingIds;
    }

    public Collection<Integer> getDownloadingIds() {
        return downloadingIds;
    }

    public void setDownloadingIds(Collection<Integer> downloadingIds) {
        this.downloadingIds = downloadingIds;
    }

}
