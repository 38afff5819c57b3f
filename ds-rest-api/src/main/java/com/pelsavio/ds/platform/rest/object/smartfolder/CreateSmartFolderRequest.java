/*
 * Gathers the inputs for creating a smart folder: a name, an optional parent ID and duplicateOf
 * ID, query groups, optional AWS tag and GCP label key names, and a comparison and an operator
 * typed from Model. Name, comparison and operator are marked required in the XML binding, and the
 * other fields are optional. Every field except operator has a chaining with-method alongside its
 * setter; operator has only setOperator. toString prints the scalar fields and then the text of
 * each query group.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateSmartFolderRequest")
public class CreateSmartFolderRequest {

    private String name;
    private Long parent;
    /**
     * The list starts empty, so before a setter replaces it, toString and any caller looping over
     * it see no groups rather than null.
     */
    private List<QueryGroup> queryGroups = new ArrayList<>();
    private String awsTagFoldersNameKey;
    private String gcpLabelFoldersNameKey;
    private Model.Comparison comparison;
    private Long duplicateOf;
    private Model.Operator operator;

    /**
     * The empty-string defaultValue is part of the XML binding only. The Java field itself stays
     * null until setName or withName runs.
     */
    @XmlElement(required = true, defaultValue = "")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(required = true)
    public Model.Comparison getComparison() { return comparison; }

    public void setComparison(Model.Comparison comparison) { this.comparison = comparison; }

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

    @XmlElement(required = false)
    public Long getDuplicateOf() { return duplicateOf; }

    public void setDuplicateOf(Long duplicateOf) { this.duplicateOf = duplicateOf; }

    public CreateSmartFolderRequest withName(String name) {
        this.name = name;
        return this;
    }

    public CreateSmartFolderRequest withQueryGroups(List<QueryGroup> queryGroups) {
        this.queryGroups = queryGroups;
        return this;
    }

    public CreateSmartFolderRequest withAwsTagFoldersNameKey(String awsTagFoldersNameKey) {
        this.awsTagFoldersNameKey = awsTagFoldersNameKey;
        return this;
    }

    public CreateSmartFolderRequest withGcpLabelFoldersNameKey(String gcpLabelFoldersNameKey) {
        this.gcpLabelFoldersNameKey = gcpLabelFoldersNameKey;
        return this;
    }

    public CreateSmartFolderRequest withComparison(Model.Comparison comparison) {
        this.comparison = comparison;
        return this;
    }

    public CreateSmartFolderRequest withParent(Long parent) {
        this.parent = parent;
        return this;
    }

    public CreateSmartFolderRequest withDuplicateOf(Long duplicateOf) {
        this.duplicateOf = duplicateOf;
        return this;
    }

    @XmlElement(required = true)
    public Model.Operator getOperator() {
        return operator;
    }

    public void setOperator(Model.Operator operator) {
        this.operator = operator;
    }

    /**
     * Prints name, AWS key, GCP key, comparison and parent, separated by commas, then a CRLF and a
     * Query-Groups header, then each group's text with no separator between groups. duplicateOf
     * and operator are left out, and unset fields print as null.
     */
    public String toString() {
        StringBuilder build = new StringBuilder();

        build.append("Name: ");
        build.append(getName());
        build.append(", ");

        build.append("AWS-Tag-Key: ");
        build.append(getAwsTagFoldersNameKey());
        build.append(", ");

        build.append("GCP-Label-Key: ");
        build.append(this.getGcpLabelFoldersNameKey());
        build.append(", ");

        build.append("Group-Comparison: ");
        build.append(getComparison());
        build.append(", ");

        build.append("Parent: ");
        build.append(getParent());
        build.append("\r\nQuery-Groups:\r\n");

        // This check covers a list that was set to null through setQueryGroups or withQueryGroups.
        // Each element must be non-null, because toString is called on it.
        if (getQueryGroups() != null) {
            for (QueryGroup queryGroup : getQueryGroups()) {
                build.append(queryGroup.toString());
            }
        }
        return build.toString();
    }
}
