/*
 * JAXB root element holding one application's hashes and a list of its detail entries; only sha256
 * is marked required in the schema. Plain setters and fluent with-methods both replace the field,
 * and the fluent ones return this for chaining.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The hashes of an application that drifted and the details of its most frequent variants, the
 * most frequent first.
 */
@XmlRootElement(name = "DescribeApplicationResponse")
public class DescribeApplicationResponse {

    private String sha256;
    private String sha1;
    private String md5;
    /**
     * The list is stored as passed, not copied, so later changes the caller makes to it show up in
     * the response.
     */
    private List<ApplicationDetail> applicationDetails;

    @XmlElement(required = true)
    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public DescribeApplicationResponse withSha256(String sha256) {
        this.sha256 = sha256;
        return this;
    }

    @XmlElement(required = false)
    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public DescribeApplicationResponse withSha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    @XmlElement(required = false)
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public DescribeApplicationResponse withMd5(String md5) {
        this.md5 = md5;
        return this;
    }

    /**
     * With no wrapper annotation, JAXB writes one applicationDetails element per entry, and a null
     * list writes none.
     */
    @XmlElement(required = false)
    public List<ApplicationDetail> getApplicationDetails() {
        return applicationDetails;
    }

    public void setApplicationDetails(List<ApplicationDetail> applicationDetails) {
        this.applicationDetails = applicationDetails;
    }

    public DescribeApplicationResponse withApplicationDetails(List<ApplicationDetail> applicationDetails) {
        this.applicationDetails = applicationDetails;
        return this;
    }
}
