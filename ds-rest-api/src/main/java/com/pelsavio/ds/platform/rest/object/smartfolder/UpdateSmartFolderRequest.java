/*
 * Carries the editable properties of a smart folder as a JAXB-bound request body: name, parent,
 * group comparison, query groups and two optional key strings. Each field is read through a getter
 * whose @XmlElement marks it required or optional. Each field is written either by a plain setter
 * or by a with* method that sets the same field and returns this, so calls can be chained.
 * toString prints the scalar fields on one line and then the query groups.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison;

/**
 * Body for changing a smart folder. It carries no id or type, and the parent id is held in parent.
 */
@XmlRootElement(name = "UpdateSmartFolderRequest")
public class UpdateSmartFolderRequest {

    private String name;
    private Long parent;

    /**
     * The list starts empty. setQueryGroups and withQueryGroups may replace it, even with null,
     * and toString allows for that.
     */
    private List<QueryGroup> queryGroups = new ArrayList<QueryGroup>();

    private String awsTagFoldersNameKey;
    private String gcpLabelFoldersNameKey;

    private Comparison comparison;


    /**
     * Marked required with an empty-string default for binding, yet the field itself starts null,
     * so a request built in code without setName returns null here.
     */
    @XmlElement(required = true, defaultValue = "")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    @XmlElement(required = true)
    public Comparison getComparison() {
        return comparison;
    }

    public void setComparison(Comparison comparison) {
        this.comparison = comparison;
    }

    @XmlElement(required = true)
    public List<QueryGroup> getQueryGroups() {
        return queryGroups;
    }

    /**
     * Stores the given list itself, not a copy, so later changes the caller makes to that list
     * show up in this request.
     */
    public void setQueryGroups(final List<QueryGroup> queryGroups) {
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

    /**
     * The with* methods write the same fields as the setters, so both styles can be mixed on one
     * object and the last write wins.
     */
    public UpdateSmartFolderRequest withName(String name) {
        this.name = name;
        return this;
    }

    public UpdateSmartFolderRequest withQueryGroups(final List<QueryGroup> queryGroups) {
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

    public UpdateSmartFolderRequest withComparison(Comparison comparison) {
        this.comparison = comparison;
        return this;
    }

    public UpdateSmartFolderRequest withParent(Long parentSmartFolder) {
        this.parent = parentSmartFolder;
        return this;
    }

    /**
     * Builds a two-part text. For name a, comparison X and parent 5 with no keys, the first line
     * reads Name: a, AWS-Tag-Key: null, GCP-Label-Key: null, Group-Comparison: X, Parent 5,
     * followed by CRLF.
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("Name: ");
        result.append(this.getName());
        result.append(", ");

        result.append("AWS-Tag-Key: ");
        result.append(this.getAwsTagFoldersNameKey());
        result.append(", ");

        result.append("GCP-Label-Key: ");
        result.append(this.getGcpLabelFoldersNameKey());
        result.append(", ");

        result.append("Group-Comparison: ");
        result.append(this.getComparison());
        result.append(", ");

        result.append("Parent ");
        result.append(this.getParent());
        result.append("\r\n");

        // The heading and its CRLF are written even when queryGroups is null or empty, so the text
        // always ends with at least this section.
        result.append("Query-Groups:");
        result.append("\r\n");
        // Groups are appended back to back with nothing between them, unlike SmartFolder.toString,
        // which ends each group with CRLF.
        if (this.getQueryGroups() != null) {
            for (QueryGroup queryGroup : this.getQueryGroups()) {
            	result.append(queryGroup.toString());
            }
        }
        return result.toString();
    }
}
