/*
 * Describes a smart folder to be checked as a JAXB-bound request body, with the same folder fields
 * as an update request plus validationType, operator and smartFolderId. Getters carry @XmlElement
 * flags for required and optional elements, while validationType and smartFolderId have none. Most
 * fields can be set either by a setter or by a chaining with* method. toString writes
 * validationType and smartFolderId first, then the folder fields, then the query groups.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison;
import com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator;
import com.pelsavio.ds.platform.rest.object.smartfolder.Model.ValidationType;

/**
 * Holds the same folder fields as UpdateSmartFolderRequest plus validationType, operator and
 * smartFolderId. Here queryGroups is optional and has no default list.
 */
@XmlRootElement(name = "ValidateSmartFolderRequest")
public class ValidateSmartFolderRequest {

    private String name;
    private Long parent;
    /**
     * There is no default list here, so this stays null until set. Callers and toString must allow
     * for null.
     */
    private List<QueryGroup> queryGroups;
    private String awsTagFoldersNameKey;
    private String gcpLabelFoldersNameKey;
    private Comparison comparison;
    private ValidationType validationType;
    private Operator operator;
    private Long smartFolderId;

    /**
     * Required with an empty-string default for binding, but null until set when the request is
     * built in code.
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

    @XmlElement(required = false)
    public List<QueryGroup> getQueryGroups() {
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

    public ValidateSmartFolderRequest withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Keeps the caller's list itself, so a null argument puts queryGroups back to null and later
     * edits to the list show here.
     */
    public ValidateSmartFolderRequest withQueryGroups(List<QueryGroup> queryGroups) {
        this.queryGroups = queryGroups;
        return this;
    }

    public ValidateSmartFolderRequest withAwsTagFoldersNameKey(String awsTagFoldersNameKey) {
        this.awsTagFoldersNameKey = awsTagFoldersNameKey;
        return this;
    }

    public ValidateSmartFolderRequest withGcpLabelFoldersNameKey(String gcpLabelFoldersNameKey) {
        this.gcpLabelFoldersNameKey = gcpLabelFoldersNameKey;
        return this;
    }

    public ValidateSmartFolderRequest withComparison(Comparison comparison) {
        this.comparison = comparison;
        return this;
    }

    /**
     * The argument is the id of the parent folder, stored in parent just as setParent does.
     */
    public ValidateSmartFolderRequest withParent(Long parentSmartFolder) {
        this.parent = parentSmartFolder;
        return this;
    }

    /**
     * operator is marked required, while queryGroups is not.
     */
    @XmlElement(required = true)
    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public ValidationType getValidationType() {
        return validationType;
    }

    public void setValidationType(ValidationType validationType) {
        this.validationType = validationType;
    }

    /**
     * Sets validationType and returns this, so it can sit anywhere in a chain of the folder with*
     * calls.
     */
    public ValidateSmartFolderRequest withValidationType(ValidationType validationType) {
        this.validationType = validationType;
        return this;
    }

    /**
     * This is set only through setSmartFolderId. Neither it nor operator has a with* method.
     */
    public Long getSmartFolderId() {
        return smartFolderId;
    }

    public void setSmartFolderId(Long smartFolderId) {
        this.smartFolderId = smartFolderId;
    }

    @Override
    public String toString() {
        // For validationType V, id 7 and name a with the rest unset, the first line reads
        // Validation-Type: V, ID: 7, Name: a, AWS-Tag-Key: null, GCP-Label-Key: null,
        // Group-Comparison: null, Parent null, then CRLF; operator is never printed.
        final StringBuilder result = new StringBuilder();
        // A null validationType is printed as "null", as are the other null fields below.
        result.append("Validation-Type: ");
        result.append(this.getValidationType());
        result.append(", ");

        result.append("ID: ");
        result.append(this.getSmartFolderId());
        result.append(", ");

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
        // The CRLF ends the header line so the Query-Groups heading starts a new line, and that
        // heading is written even when queryGroups is null.
        result.append("\r\n");

        result.append("Query-Groups:");
        result.append("\r\n");
        // Groups are appended back to back with nothing between them.
        if (this.getQueryGroups() != null) {
            // Each group supplies its own text through its toString, so any line breaks between
            // groups come from QueryGroup, not from this loop.
            for (QueryGroup queryGroup : this.getQueryGroups()) {
            	result.append(queryGroup.toString());
            }
        }
        return result.toString();
    }
}
