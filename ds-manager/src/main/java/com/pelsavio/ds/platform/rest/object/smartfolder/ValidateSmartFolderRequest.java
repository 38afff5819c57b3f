/*
 * Holds a smart-folder definition to be validated, as a JAXB root element: the same name, parent,
 * query group, comparison and tag/label key fields as the update request, plus a validation type,
 * a smart-folder id and an operator. Setters serve the XML binder, and with-methods set the same
 * fields and return this for chaining; the operator and the id have no with-method. No value is
 * checked or defaulted here. toString prints the validation type and id first, then the other
 * fields, then each query group.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ValidateSmartFolderRequest")
public class ValidateSmartFolderRequest {
    private String name;
    private Long parent;
    /**
     * Has no initializer, so queryGroups stays null until set, and the getter returns null for a
     * request that carried no groups.
     */
    private List<QueryGroup> queryGroups;
    private String awsTagFoldersNameKey;
    private String gcpLabelFoldersNameKey;
    private Model.Comparison comparison;
    private Model.ValidationType validationType;
    private Long smartFolderId;

    private Model.Operator operator;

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

    /**
     * Marked optional, so an incoming request may omit the groups entirely; callers must handle a
     * null list.
     */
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

    public ValidateSmartFolderRequest withComparison(Model.Comparison comparison) {
        this.comparison = comparison;
        return this;
    }

    public ValidateSmartFolderRequest withParent(Long parent) {
        this.parent = parent;
        return this;
    }

    /**
     * Declared required for the schema, but nothing here gives it a default, so operator is null
     * until setOperator is called.
     */
    @XmlElement(required = true)
    public Model.Operator getOperator() {
        return operator;
    }

    public void setOperator(Model.Operator operator) {
        this.operator = operator;
    }

    /**
     * Has no XmlElement annotation; under JAXB's default access a public getter/setter pair is
     * still bound, as an element named validationType.
     */
    public Model.ValidationType getValidationType() {
        return validationType;
    }

    public void setValidationType(Model.ValidationType validationType) {
        this.validationType = validationType;
    }

    public ValidateSmartFolderRequest withValidationType(Model.ValidationType validationType) {
        this.validationType = validationType;
        return this;
    }

    /**
     * Bound the same default way; with no with-method, a chained build must call setSmartFolderId
     * separately.
     */
    public Long getSmartFolderId() {
        return smartFolderId;
    }

    public void setSmartFolderId(Long smartFolderId) {
        this.smartFolderId = smartFolderId;
    }

    @Override
    public String toString() {
        // The operator is not part of this text, so two requests that differ only in operator
        // print the same.
        StringBuilder sb = new StringBuilder();

        sb.append("Validation-Type: ");
        sb.append(this.getValidationType());
        sb.append(", ");

        sb.append("ID: ");
        sb.append(this.getSmartFolderId());
        sb.append(", ");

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

        sb.append("Parent ");
        sb.append(this.getParent());
        sb.append("\r\n");

        sb.append("Query-Groups:");
        sb.append("\r\n");

        // Guards the loop against the list still being null, which is the normal state when no
        // groups were sent.
        if (this.getQueryGroups() != null) {
            for (QueryGroup qg : this.getQueryGroups()) {
                sb.append(qg.toString());
            }
        }

        return sb.toString();
    }
}
