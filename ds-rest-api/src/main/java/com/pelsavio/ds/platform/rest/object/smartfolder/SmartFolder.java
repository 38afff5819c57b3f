/*
 * Carries one smart folder as a JAXB-bound bean: its id, name, numeric type and parent id, its
 * child and parent folder summaries, its query groups, the comparison applied across those groups,
 * and the AWS tag and GCP label name keys. Each property has a setter and a fluent with* variant
 * that returns this, so a folder can be built in one chained expression. The child and parent
 * lists start empty, while queryGroups starts null. toString writes the scalar fields as one
 * CRLF-terminated header line and then lists each query group on its own line.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.pelsavio.ds.platform.rest.object.smartfolder.Model.Comparison;

@XmlRootElement(name = "SmartFolder")
public class SmartFolder {

    private Long smartFolderId;
    private String name;
    private Long parentSmartFolderId;
    /**
     * Both lists begin empty, so their getters return an empty list rather than null on a fresh
     * folder.
     */
    private List<SmartFolderSummary> childSmartFolders = new ArrayList<SmartFolderSummary>();
    private List<ParentSmartFolderSummary> parentSmartFolders = new ArrayList<ParentSmartFolderSummary>();

    /**
     * This is the numeric folder kind; toString maps 1, 2 and 3 to labels and any other value to
     * Unknown.
     */
    private Integer type;

    /**
     * This stays null until it is set; toString skips the query-group listing in that case.
     */
    private List<QueryGroup> queryGroups;

    private String awsTagFoldersNameKey;
    private String gcpLabelFoldersNameKey;

    /**
     * This is the comparison between query groups, printed by toString as Group-Comparison.
     */
    private Comparison comparison;


    @XmlElement(required = true)
    public Long getSmartFolderId() {
        return smartFolderId;
    }

    public void setSmartFolderId(Long smartFolderId) {
        this.smartFolderId = smartFolderId;
    }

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

    public SmartFolder withParentSmartFolderId(Long parentSmartFolderId) {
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

    public SmartFolder withType(Integer type) {
        this.type = type;
        return this;
    }

    @XmlElement(required = false)
    public List<SmartFolderSummary> getChildSmartFolders() {
        // A null list, reachable through setSmartFolders(null) or withChildSmartFolders(null),
        // yields a new empty list that is not stored, so items added to it are lost;
        // addSmartFolder is the way to grow the list in that state.
        if (this.childSmartFolders == null) {
            return new ArrayList<SmartFolderSummary>();
        }
        return this.childSmartFolders;
    }

    /**
     * Sets the childSmartFolders list; the reference is stored as given, so later changes the
     * caller makes to that list show up here.
     */
    public void setSmartFolders(final List<SmartFolderSummary> childSmartFolders) {
        this.childSmartFolders = childSmartFolders;
    }

    public SmartFolder withChildSmartFolders(final List<SmartFolderSummary> childSmartFolders) {
        this.childSmartFolders = childSmartFolders;
        return this;
    }


    /**
     * Creates and stores the list first if it was set to null, then appends; duplicates and null
     * entries are appended as given.
     */
    public void addSmartFolder(SmartFolderSummary smartFolder) {
        if (this.childSmartFolders == null) {
            this.childSmartFolders = new ArrayList<SmartFolderSummary>();
        }
        this.childSmartFolders.add(smartFolder);
    }

    @XmlElement(required = true)
    public List<QueryGroup> getQueryGroups() {
        return queryGroups;
    }

    public void setQueryGroups(List<QueryGroup> queryGroups) {
        this.queryGroups = queryGroups;
    }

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

    @XmlElement(required = false)
    public String getGcpLabelFoldersNameKey() {
        return gcpLabelFoldersNameKey;
    }

    public void setGcpLabelFoldersNameKey(String gcpLabelFoldersNameKey) {
        this.gcpLabelFoldersNameKey = gcpLabelFoldersNameKey;
    }

    public SmartFolder withAwsTagFoldersNameKey(String awsTagFoldersNameKey) {
        this.awsTagFoldersNameKey = awsTagFoldersNameKey;
        return this;
    }

    public SmartFolder withGcpLabelFoldersNameKey(String gcpLabelFoldersNameKey) {
        this.gcpLabelFoldersNameKey = gcpLabelFoldersNameKey;
        return this;
    }

    @XmlElement(required = false)
    public List<ParentSmartFolderSummary> getParentSmartFolders() {
        // Returns the stored list itself, so a null set here comes back as null, unlike
        // getChildSmartFolders.
        return this.parentSmartFolders;
    }

    public void setParentSmartFolders(final List<ParentSmartFolderSummary> parentSmartFolders) {
        this.parentSmartFolders = parentSmartFolders;
    }

    public SmartFolder withParentSmartFolders(final List<ParentSmartFolderSummary> parentSmartFolders) {
        this.parentSmartFolders = parentSmartFolders;
        return this;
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

        result.append("Type: ");
        // Example: type 2 prints "Type: AWS tag / GCP label" and type 7 prints "Type: Unknown".
        switch (this.getType()) {
            case 1:
                result.append("Standard");
                break;
            case 2:
                result.append("AWS tag / GCP label");
                break;
            case 3:
                result.append("AWS tag / GCP label child");
                break;
            default:
                result.append("Unknown");
                break;
        }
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

        result.append("Parent: ");
        result.append(this.getParentSmartFolderId());
        // CRLF ends the one-line header; each query group below gets its own CRLF-terminated line
        // built from QueryGroup's own toString.
        result.append("\r\n");

        result.append("Query-Groups:");
        result.append("\r\n");
        // With null queryGroups the output ends right after the "Query-Groups:" line.
        if (this.getQueryGroups() != null) {
            for (QueryGroup queryGroup : this.getQueryGroups()) {
            	result.append(queryGroup.toString());
            	result.append("\r\n");
            }
        }
        return result.toString();
    }
}
