/*
 * Holds one listed package's identity, platform, version and state as plain bean properties, bound
 * by JAXB under the root name softwarePackage; each field is set on its own and none is checked.
 */
package com.pelsavio.ds.platform.rest.internalobject.software;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A software package the manager holds, as listed: whether it is the latest of its kind, when it
 * was imported and its download state.
 */
@XmlRootElement(name = "softwarePackage")
public class SoftwarePackageElement {

    /**
     * The ID is a boxed Integer, so it stays null until setId runs.
     */
    private Integer id;
    private String name;
    private String platform;
    private String version;
    /**
     * A primitive boolean, so latest reads false when never set, unlike the other fields, which
     * read null.
     */
    private boolean latest;
    private Date importDate;
    /**
     * Download state is a free string, not an enum or flag; the class itself sets no allowed
     * values.
     */
    private String downloaded;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }

    public Date getImportDate() {
        return importDate;
    }

    public void setImportDate(Date importDate) {
        this.importDate = importDate;
    }

    public String getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(String downloaded) {
        this.downloaded = downloaded;
    }
}
