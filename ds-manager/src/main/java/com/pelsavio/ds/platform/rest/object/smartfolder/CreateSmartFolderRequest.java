/*
 * Request body for creating a smart folder, bound to the CreateSmartFolderRequest root element. It
 * holds a name, optional parent and duplicateOf IDs, a list of query groups, a Comparison, an
 * Operator, and the AWS tag and GCP label keys. Values arrive either through JAXB via the
 * annotated getters and plain setters, or through the chainable with methods, which write the same
 * fields. Every field except operator has a with method, so both paths can be mixed on one object.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison;
import com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator;

@XmlRootElement(name = "CreateSmartFolderRequest")
public class CreateSmartFolderRequest {
    
    private String name;
    private Long parent;
    /**
     * Starts as an empty list, so getQueryGroups returns a non-null list unless null is passed in;
     * toString still guards against null.
     */
    private List<QueryGroup> queryGroups = new ArrayList<QueryGroup>();
    private String awsTagFoldersNameKey;
    private String gcpLabelFoldersNameKey;
    private Comparison comparison;
    private Long duplicateOf;
    private Operator operator;
    
    /**
     * required marks the element mandatory in a generated schema; JAXB does not reject a document
     * that omits it unless schema validation is turned on, so name can still be null.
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
    
    /**
     * Returns the live list, so a caller adding to it changes this request directly.
     */
    @XmlElement(required = false)
    public List<QueryGroup> getQueryGroups() {
        return queryGroups;
    }
    
    /**
     * Replaces the list reference; null is accepted, and toString then skips the query-groups
     * loop.
     */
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
    
    /**
     * Optional; when unset toString prints Parent: null.
     */
    @XmlElement(required = false)
    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }
    
    @XmlElement(required = false)
    public Long getDuplicateOf() {
        return duplicateOf;
    }

    public void setDuplicateOf(Long duplicateOf) {
        this.duplicateOf = duplicateOf;
    }
    
    // Fluid API

    public CreateSmartFolderRequest withName(String name) {
        // Returns this so calls chain, e.g. new
        // CreateSmartFolderRequest().withName("Web").withComparison(Comparison.AND).
        this.name = name;
        return this;
    }
    
    public CreateSmartFolderRequest withQueryGroups(List<QueryGroup> queryGroups) {
        // Stores the caller's list itself, not a copy, so the caller's later changes show up here.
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
    
    public CreateSmartFolderRequest withComparison(Comparison comparison) {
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
    
    /**
     * Operator has no with method, so a chained build must call setOperator separately.
     */
    @XmlElement(required = true)
    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }
    
    @Override
    public String toString() {
        // Builds one header line, then a Query-Groups line, then each QueryGroup's text with no
        // separator between groups; operator and duplicateOf are not printed. E.g. name Web and
        // comparison AND, nothing else set, give Name: Web, AWS-Tag-Key: null, GCP-Label-Key:
        // null, Group-Comparison: AND, Parent: null, a CRLF, Query-Groups: and a CRLF.
        StringBuilder builder = new StringBuilder();
        builder.append("Name: ");
        builder.append(this.getName());
        builder.append(", ");
        builder.append("AWS-Tag-Key: ");
        builder.append(this.getAwsTagFoldersNameKey());
        builder.append(", ");
        builder.append("GCP-Label-Key: ");
        builder.append(this.getGcpLabelFoldersNameKey());
        builder.append(", ");
        builder.append("Group-Comparison: ");
        builder.append(this.getComparison());        
        builder.append(", ");   
        builder.append("Parent: ");
        builder.append(this.getParent());     
        // CRLF line break, matching the one after the Query-Groups label.
        builder.append("\r\n");     
        builder.append("Query-Groups:");
        builder.append("\r\n");
        if (this.getQueryGroups() != null) {
            for (QueryGroup queryGroup : this.getQueryGroups()) {
                 builder.append(queryGroup.toString());
            }
        }
        return builder.toString();
    }
}
