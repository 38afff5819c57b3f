/*
 * A smart folder bound to the SmartFolder root element: its ID, name, parent ID, integer type,
 * query groups with a Comparison, AWS tag and GCP label keys, and lists of child and parent folder
 * summaries. Each field has a getter, a setter and a chainable with method that write the same
 * field, and children can also be added one at a time. The child list is recreated by
 * addSmartFolder if it was set to null, while getChildSmartFolders hands back an empty list
 * without storing it. toString turns the type code into a label and puts each query group on its
 * own line.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison;

@XmlRootElement(name = "SmartFolder")
public class SmartFolder {

    /**
     * Boxed, so it stays null until set.
     */
    private Long smartFolderId;
    private String name;
    private Long parentSmartFolderId;
    /**
     * Starts empty; setSmartFolders or withChildSmartFolders can replace it with null, which
     * addSmartFolder and getChildSmartFolders both handle.
     */
    private List<SmartFolderSummary> childSmartFolders = new ArrayList<SmartFolderSummary>();
    /**
     * Starts empty, but unlike the child list its getter returns null as is if null was set.
     */
    private List<ParentSmartFolderSummary> parentSmartFolders = new ArrayList<ParentSmartFolderSummary>();
    
    /**
     * This is a boxed Integer and starts as null. toString prints a null type as "Unknown".
     */
    private Integer type;
    /**
     * Starts null, unlike the two summary lists, so getQueryGroups returns null until a list is
     * set.
     */
    private List<QueryGroup> queryGroups;
    private String awsTagFoldersNameKey;
    private String gcpLabelFoldersNameKey;
    private Comparison comparison;
    
    @XmlElement(required = true)
    public Long getSmartFolderId() {
        return smartFolderId;
    }

    public void setSmartFolderId(Long smartFolderId) {
        this.smartFolderId = smartFolderId;
    }
    
    // Fluid API
    
    public SmartFolder withSmartFolderId(Long smartFolderId) {
        this.smartFolderId = smartFolderId;
        return this;
    }

    @XmlElement(required = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    // Fluid API
    
    public SmartFolder withName(String name) {
        this.name = name;
        return this;
    }
    
    @XmlElement(required = false)
    public Long getParentSmartFolderId() {
        return parentSmartFolderId;
    }

    public void setParentSmartFolderId(Long parentSmartFolderId) {
        this.parentSmartFolderId = parentSmartFolderId;
    }
    
    // Fluid API
    
    public SmartFolder withParentSmartFolderId(Long parentSmartFolderId) {
        this.parentSmartFolderId = parentSmartFolderId;
        return this;
    }
    
    /**
     * Required in the generated schema, yet as a boxed Integer it can still be null; toString has
     * labels for 1, 2 and 3.
     */
    @XmlElement(required = true)
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
    
    // Fluid API
    
    public SmartFolder withType(Integer type) {
        this.type = type;
        return this;
    }

    /**
     * On null, returns a new empty list that is not stored, so adding to it changes nothing here;
     * use addSmartFolder to add a child in that state.
     */
    @XmlElement(required = false)
    public List<SmartFolderSummary> getChildSmartFolders() {
        if (childSmartFolders == null) {
            return new ArrayList<SmartFolderSummary>();
        }
        return childSmartFolders;
    }
    
    /**
     * Setter for childSmartFolders under the name setSmartFolders; the list is stored by
     * reference.
     */
    public void setSmartFolders(List<SmartFolderSummary> childSmartFolders) {
        this.childSmartFolders = childSmartFolders;
    }
    
    // Fluid API
    
    public SmartFolder withChildSmartFolders(List<SmartFolderSummary> childSmartFolders){
        // Stores the caller's list itself, so the caller's later changes appear here.
        this.childSmartFolders = childSmartFolders;
        return this;
    }
    
    /**
     * Creates the list on first use if it is null, then appends; duplicates and null elements are
     * appended as given.
     */
    public void addSmartFolder(SmartFolderSummary childSmartFolder) {
        if (childSmartFolders == null) {
            childSmartFolders = new ArrayList<SmartFolderSummary>();
        }
        childSmartFolders.add(childSmartFolder);
    }
    
    @XmlElement(required = true)
    public List<QueryGroup> getQueryGroups() {
        return queryGroups;
    }
    
    public void setQueryGroups(List<QueryGroup> queryGroups) {
        this.queryGroups = queryGroups;
    }
    
    // Fluid API
    
    public SmartFolder withQueryGroups(List<QueryGroup> queryGroups) {
        this.queryGroups = queryGroups;
        return this;
    }

    @XmlElement(required = true)
    public Comparison getComparison() {
        return comparison;
    }

    public void setComparison(Comparison comparison) {
        this.comparison = comparison;
    }
    
    // Fluid API
    
    public SmartFolder withComparison(Comparison comparison) {
        this.comparison = comparison;
        return this;
    }

    @XmlElement(required = false)
    public String getAwsTagFoldersNameKey() {
        return awsTagFoldersNameKey;
    }
    
    public void setAwsTagFoldersNameKey(String awsTagFoldersNameKey) {
        this.awsTagFoldersNameKey = awsTagFoldersNameKey;
    }
    
    // Fluid API
    
    public SmartFolder withAwsTagFoldersNameKey(String awsTagFoldersNameKey) {
        this.awsTagFoldersNameKey = awsTagFoldersNameKey;
        return this;
    }

    @XmlElement(required = false)
    public String getGcpLabelFoldersNameKey() {
        return gcpLabelFoldersNameKey;
    }
    
    public void setGcpLabelFoldersNameKey(String gcpLabelFoldersNameKey) {
        this.gcpLabelFoldersNameKey = gcpLabelFoldersNameKey;
    }
    
    // Fluid API
    
    public SmartFolder withGcpLabelFoldersNameKey(String gcpLabelFoldersNameKey) {
        this.gcpLabelFoldersNameKey = gcpLabelFoldersNameKey;
        return this;
    }
    
    @XmlElement(required = false)
    public List<ParentSmartFolderSummary> getParentSmartFolders() {
        return parentSmartFolders;
    }

    public void setParentSmartFolders(List<ParentSmartFolderSummary> parentSmartFolders) {
        this.parentSmartFolders = parentSmartFolders;
    }
    
    // Fluid API
    
    public SmartFolder withParentSmartFolders(List<ParentSmartFolderSummary> parentSmartFolders) {
        this.parentSmartFolders = parentSmartFolders;
        return this;
    }
    
    /**
     * Builds one header line with ID, name, type label, AWS and GCP keys, comparison and parent,
     * then a Query-Groups line, then each group followed by CRLF; the child and parent lists are
     * not printed. E.g. ID 7, name Web, type 1 and comparison OR give ID: 7, Name: Web, Type:
     * Standard, AWS-Tag-Key: null, GCP-Label-Key: null, Group-Comparison: OR, Parent: null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ID: ");
        builder.append(this.getSmartFolderId());
        builder.append(", ");
        builder.append("Name: ");
        builder.append(this.getName());
        builder.append(", ");
        builder.append("Type: ");
        // Switching on an Integer unboxes it, so a null type is mapped to 0 and prints as "Unknown".
        switch (this.getType() == null ? 0 : this.getType()) {
            // Only codes 1, 2 and 3 get labels; a code such as 4 or -1 falls through to default.
            case 1:
                builder.append("Standard");
                break;
            case 2:
                builder.append("AWS tag / GCP label");
                break;
            case 3:
                builder.append("AWS tag / GCP label child");
                break;
            default:
                builder.append("Unknown");
        }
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
        builder.append(this.getParentSmartFolderId());     
        builder.append("\r\n");     
        builder.append("Query-Groups:");
        builder.append("\r\n");
        // Skips the loop when query groups were never set, since the field starts null.
        if (this.getQueryGroups() != null) {
            for (QueryGroup queryGroup : this.getQueryGroups()) {
                 builder.append(queryGroup.toString());
                 // Each group ends with CRLF, so the output finishes with a line break whenever at
                 // least one group is present.
                 builder.append("\r\n");
            }
        }
        
        return builder.toString();
    }
}
