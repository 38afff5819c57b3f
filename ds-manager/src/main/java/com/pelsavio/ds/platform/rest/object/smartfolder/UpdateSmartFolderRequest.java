/*
 * Carries the fields of a smart-folder update as a JAXB root element: a name, an optional parent
 * id, query groups joined by a group comparison, and optional AWS tag and GCP label keys. Values
 * arrive through the setters the XML binder uses or through the with-methods, which set the same
 * field and return this so calls can be chained. Neither kind checks or copies its input. toString
 * builds a one-line summary of the scalar fields, then appends each query group's own text.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UpdateSmartFolderRequest")
public class UpdateSmartFolderRequest {
    private String name;
    private Long parent;
    private List<QueryGroup> queryGroups;
    private String awsTagFoldersNameKey;
    private String gcpLabelFoldersNameKey;
    private Model.Comparison comparison;

    public UpdateSmartFolderRequest() {
        // Starts with an empty, mutable list so a fresh request returns a non-null list;
        // setQueryGroups or withQueryGroups can still replace it with null, which toString allows
        // for.
        this.queryGroups = new ArrayList<>();
    }

    /**
     * JAXB uses required and defaultValue to describe the schema; unmarshalling does not enforce
     * them by itself, so name may still be null here.
     */
    @XmlElement(required = true, defaultValue = "")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(required = true)
    public Model.Comparison getComparison() {
        return comparison;
    }

    public void setComparison(Model.Comparison comparison) {
        this.comparison = comparison;
    }

    @XmlElement(required = true)
    public List<QueryGroup> getQueryGroups() {
        // Returns the stored list itself, so a caller that adds to it changes this request.
        return queryGroups;
    }

    public void setQueryGroups(List<QueryGroup> queryGroups) {
        this.queryGroups = queryGroups;
    }

    @XmlElement(required = false)
    public String getAwsTagFoldersNameKey() {
        return awsTagFoldersNameKey;
    }

    public void setAwsTagFoldersNameKey(String awsTagFoldersNameKey) {
        this.awsTagFoldersNameKey = awsTagFoldersNameKey;
    }

    @XmlElement(required = false)
    public String getGcpLabelFoldersNameKey() {
        return gcpLabelFoldersNameKey;
    }

    public void setGcpLabelFoldersNameKey(String gcpLabelFoldersNameKey) {
        this.gcpLabelFoldersNameKey = gcpLabelFoldersNameKey;
    }

    @XmlElement(required = false)
    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public UpdateSmartFolderRequest withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Keeps the caller's list by reference; later changes to that list show up in this request.
     */
    public UpdateSmartFolderRequest withQueryGroups(List<QueryGroup> queryGroups) {
        this.queryGroups = queryGroups;
        return this;
    }

    public UpdateSmartFolderRequest withAwsTagFoldersNameKey(String awsTagFoldersNameKey) {
        this.awsTagFoldersNameKey = awsTagFoldersNameKey;
        return this;
    }

    public UpdateSmartFolderRequest withGcpLabelFoldersNameKey(String gcpLabelFoldersNameKey) {
        this.gcpLabelFoldersNameKey = gcpLabelFoldersNameKey;
        return this;
    }

    public UpdateSmartFolderRequest withComparison(Model.Comparison comparison) {
        this.comparison = comparison;
        return this;
    }

    public UpdateSmartFolderRequest withParent(Long parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Name: ");
        sb.append(this.getName());
        sb.append(", ");

        sb.append("AWS-Tag-Key: ");
        sb.append(this.getAwsTagFoldersNameKey());
        sb.append(", ");

        sb.append("GCP-Label-Key: ");
        sb.append(this.getGcpLabelFoldersNameKey());
        sb.append(", ");

        sb.append("Group-Comparison: ");
        sb.append(this.getComparison());
        sb.append(", ");

        // The summary line ends with CRLF after the parent, and each group's text is then appended
        // with no separator, so any breaks between groups come from QueryGroup.toString. With only
        // the name x set it reads "Name: x, AWS-Tag-Key: null, GCP-Label-Key: null,
        // Group-Comparison: null, Parent null".
        sb.append("Parent ");
        sb.append(this.getParent());
        sb.append("\r\n");

        sb.append("Query-Groups:");
        sb.append("\r\n");

        // Skips the loop when the list was set to null; a null element inside the list would still
        // throw at qg.toString().
        if (this.getQueryGroups() != null) {
            for (QueryGroup qg : this.getQueryGroups()) {
                sb.append(qg.toString());
            }
        }

        return sb.toString();
    }
}
