/*
 * Holds a lighter view of a smart folder as a JAXB-bound bean: its id, name, parent id, numeric
 * type and nested child summaries, so a whole folder tree can be built from instances of this one
 * class. Setters and fluent with* methods fill it, and addSmartFolder appends a child. toString
 * prints one line for the folder and then recurses into each child, giving a depth-first listing
 * of the subtree.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SmartFolderSummary {

    private Long smartFolderId;
    private String name;
    private Long parentSmartFolderId;
    /**
     * The list starts empty, so a fresh summary has no children and addSmartFolder needs no setup.
     */
    private List<SmartFolderSummary> childSmartFolders = new ArrayList<SmartFolderSummary>();
    private Integer type;

    @XmlElement(required = true)
    public Long getSmartFolderId() {
        return smartFolderId;
    }

    public void setSmartFolderId(Long smartFolderId) {
        this.smartFolderId = smartFolderId;
    }

    public SmartFolderSummary withSmartFolderId(Long smartFolderId) {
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

    public SmartFolderSummary withName(String name) {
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

    public SmartFolderSummary withParentSmartFolderId(Long parentSmartFolderId) {
        this.parentSmartFolderId = parentSmartFolderId;
        return this;
    }

    @XmlElement(required = true)
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public SmartFolderSummary withType(Integer type) {
        this.type = type;
        return this;
    }

    @XmlElement(required = false)
    public List<SmartFolderSummary> getChildSmartFolders() {
        // A null list comes back as a new empty list that is not stored, so adding to the returned
        // value has no effect; use addSmartFolder instead.
        if (this.childSmartFolders == null) {
            return new ArrayList<SmartFolderSummary>();
        }
        return this.childSmartFolders;
    }

    public void setSmartFolders(final List<SmartFolderSummary> childSmartFolders) {
        this.childSmartFolders = childSmartFolders;
    }

    public SmartFolderSummary withChildSmartFolders(final List<SmartFolderSummary> childSmartFolders) {
        this.childSmartFolders = childSmartFolders;
        return this;
    }


    /**
     * Recreates and stores the list if it was set to null, then appends the child.
     */
    public void addSmartFolder(SmartFolderSummary smartFolder) {
        if (this.childSmartFolders == null) {
            this.childSmartFolders = new ArrayList<SmartFolderSummary>();
        }
        this.childSmartFolders.add(smartFolder);
    }

    @Override
    public String toString() {

        final StringBuilder result = new StringBuilder();
        result.append("ID: ");
        result.append(this.getSmartFolderId());
        result.append(", ");

        result.append("Name: ");
        result.append(this.getName());
        result.append(", ");

        result.append("Parent: ");
        result.append(this.getParentSmartFolderId());
        result.append(", ");

        result.append("Type: ");
        // These labels differ from SmartFolder.toString for types 2 and 3 and name only the AWS
        // tag; for example, type 3 prints "Type: AWS tag child".
        switch (this.getType()) {
            case 1:
                result.append("Standard");
                break;
            case 2:
                result.append("AWS tag");
                break;
            case 3:
                result.append("AWS tag child");
                break;
            default:
                result.append("Unknown");
                break;
        }
        result.append("\r\n");

        result.append("Child-Folders:");
        result.append("\r\n");
        // The recursion stops at folders whose child list is empty. Each nested string already
        // ends in CRLF, so the extra CRLF appended after it leaves a blank line between siblings.
        for (SmartFolderSummary child : this.getChildSmartFolders()) {
        	result.append(child);
        	result.append("\r\n");
        }
        return result.toString();
    }
}
