package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The parent <code>smartfolder</code> element type.
 */
@XmlRootElement
public class ParentSmartFolderSummary {

    /**
     * Constructor
     */
    public ParentSmartFolderSummary() {
    }

    /**
     * Getter for smartFolderID.
     * @return the smartFolderID
     */
    @XmlElement(required = true)
    public Long getSmartFolderID() {
        return smartFolderID;
    }
    /**
     * Setter for smartFolderID.   
     * @param smartFolderID the smartFolderID to set
     */
    public void setSmartFolderID(Long smartFolderID) {
        this.smartFolderID = smartFolderID;
    }
    /**
     * Getter for queryGroups.
     * @return the queryGroups
     */
    public List<QueryGroupSummary> getQueryGroups() {
        return queryGroups;
    }
    /**
     * Setter for queryGroups.   
     * @param queryGroups the queryGroups to set
     */
    public void setQueryGroups(List<QueryGroupSummary> queryGroups) {
        this.queryGroups = queryGroups;
    }
    /**
     * The field starts as an empty list, but setQueryGroups can store null. The list is recreated
     * here so adding still works after that.
     */
    public void addQueryGroup(QueryGroupSummary queryGroup) {
        if(this.queryGroups==null) {
            this.queryGroups =  new ArrayList<QueryGroupSummary>();
        }
        this.queryGroups.add(queryGroup);
    }
    /**
     * Getter for comparison.
     * @return the comparison
     */
    public Model.Comparison getComparison() {
        return comparison;
    }
    /**
     * Setter for comparison.   
     * @param comparison the comparison to set
     */
    public void setComparison(Model.Comparison comparison) {
        this.comparison = comparison;
    }
    /**
     * Getter for name.
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * Setter for name.   
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    @Override
    public String toString() {
        StringBuilder desc = new StringBuilder();
        desc.append("ID: ");
        // A null ID or name appends as the text "null".
        desc.append(this.getSmartFolderID());
        desc.append(", ");
        desc.append("Name: ");
        desc.append(this.getName());
        desc.append("\r\n");
        desc.append("Query-Groups:");
        desc.append("\r\n");
        // Guards against a list set to null through setQueryGroups.
        if (this.getQueryGroups() != null) {
            for (QueryGroupSummary group : this.getQueryGroups()) {
                desc.append(group.toString());
            }
        }
        return desc.toString();
    }
    private Long smartFolderID;
    /**
     * Starts empty so a new object returns an empty list rather than null.
     */
    private List<QueryGroupSummary>queryGroups = new ArrayList<QueryGroupSummary>();
    private Model.Comparison comparison;
    private String name;
}
