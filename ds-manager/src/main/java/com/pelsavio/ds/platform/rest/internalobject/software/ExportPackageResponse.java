/*
 * Adds a file name and raw file bytes to the success flag and message inherited from
 * PackageResponse.
 */
package com.pelsavio.ds.platform.rest.internalobject.software;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An exported software package: its file name and content.
 */
@XmlRootElement(name = "ExportPackageResponse")
public class ExportPackageResponse extends PackageResponse {

    private String fileName;
    /**
     * Stored and returned as passed, without copying; JAXB maps a byte array to base64 text.
     */
    private byte[] file;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFile() {
        return file;
    }

    public void setFile(byte[] file) {
        this.file = file;
    }
}
