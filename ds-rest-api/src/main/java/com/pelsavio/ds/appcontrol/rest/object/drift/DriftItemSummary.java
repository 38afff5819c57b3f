/*
 * JAXB-bound summary row of one drift item, filled either through setters or by chaining the
 * with-methods, which assign the same field and return this. Every element uses a bare
 * @XmlElement, so all are optional in the schema. Because every field is boxed, an unset value is
 * simply omitted.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One unreviewed change of a computer's software: the file, where and when it was found and who
 * changed it.
 */
@XmlRootElement(name = "DriftItemSummary")
public class DriftItemSummary {

    /**
     * changeID and detectionTime are Long and hostID is Integer, so null means unknown rather than
     * 0.
     */
    private Long changeID;
    private Long detectionTime;
    private String fileName;
    private String path;
    private String sha256;
    private Integer hostID;
    private String hostName;
    /**
     * changeBy is one free-text field, unlike the separate user and process fields on the detail
     * record.
     */
    private String changeBy;

    @XmlElement
    public Long getChangeID() {
        return changeID;
    }

    public void setChangeID(Long changeID) {
        this.changeID = changeID;
    }

    public DriftItemSummary withChangeID(Long changeID) {
        this.changeID = changeID;
        return this;
    }

    @XmlElement
    public Long getDetectionTime() {
        return detectionTime;
    }

    public void setDetectionTime(Long detectionTime) {
        this.detectionTime = detectionTime;
    }

    /**
     * Chained with-calls apply in order, so a later call for the same field wins; for example,
     * withPath("a").withPath("b") leaves path as b.
     */
    public DriftItemSummary withDetectionTime(Long detectionTime) {
        this.detectionTime = detectionTime;
        return this;
    }

    @XmlElement
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public DriftItemSummary withFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    @XmlElement
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public DriftItemSummary withPath(String path) {
        this.path = path;
        return this;
    }

    @XmlElement
    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public DriftItemSummary withSha256(String sha256) {
        this.sha256 = sha256;
        return this;
    }

    /**
     * The element name comes from the getter, so it is written as hostID.
     */
    @XmlElement
    public Integer getHostID() {
        return hostID;
    }

    public void setHostID(Integer hostID) {
        this.hostID = hostID;
    }

    public DriftItemSummary withHostID(Integer hostID) {
        this.hostID = hostID;
        return this;
    }

    @XmlElement
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public DriftItemSummary withHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    @XmlElement
    public String getChangeBy() {
        return changeBy;
    }

    public void setChangeBy(String changeBy) {
        this.changeBy = changeBy;
    }

    public DriftItemSummary withChangeBy(String changeBy) {
        this.changeBy = changeBy;
        return this;
    }
}
