package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * The <code>queryDefinitionGroup</code> element.
 * <p/>
 * This contains a named group of query definitions.
 */
public class QueryDefinitionGroup {
    private List<QueryDefinition> queryDefinitions;
    private String name;
    /**
     * Defaults to false when never set.
     */
    private boolean concatenate;

    {
        // Starts empty so a new group returns an empty list rather than null.
        this.queryDefinitions = new ArrayList<QueryDefinition>();
    }

    /**
     * Getter for queryDefinitions.
     * @return the queryDefinitions
     */
    @XmlElement(required = true)
    public List<QueryDefinition> getQueryDefinitions() {
        return queryDefinitions;
    }

    /**
     * Setter for queryDefinitions.
     *
     * @param queryDefinitions the queryDefinitions to set
     */
    public void setQueryDefinitions(List<QueryDefinition> queryDefinitions) {
        this.queryDefinitions = queryDefinitions;
    }

    /**
     * Getter for name.
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Setter for name.
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter for concatenate.
     * @return the concatenate
     */
    public boolean getConcatenate() {
        return this.concatenate;
    }

    /**
     * Setter for concatenate.
     * @param concatenate set to true if the query definitions should be concatenated, false otherwise.
     */
    public void setConcatenate(boolean concatenate) {
        this.concatenate = concatenate;
    }

    // Utility methods for building the group through chaining

    /**
     * Set the definitions to apply to this query definition group.
     * @param queryDefinitions the query definitions.
     */
    public QueryDefinitionGroup withQueryDefinitions(List<QueryDefinition> queryDefinitions) {
        // Keeps the caller's list itself rather than a copy, and null replaces the empty default.
        this.queryDefinitions = queryDefinitions;
        return this;
    }

    /**
     * Set the name to apply to this query definition group.
     * @param name the group name.
     */
    public QueryDefinitionGroup withName(String name) {
        this.name = name;
        return this;
    }

    /**
    * Set whether or not the query definitions should be concatenated.
    * @param concatenate true if should be concatenated, false if not.
    */
    public QueryDefinitionGroup withConcatenate(boolean concatenate) {
        this.concatenate = concatenate;
        return this;
    }

    /**
     * Utility method for checking two generic list values. If one is null, the other must also be null to return true.
     * If both are same size and have the same objects, the method will return true.
     * @param list
     * @param otherList
     * @return true if the lists are equal, false if not.
     */
    private static boolean checkList(List<?> list, List<?> otherList) {
        // Same rules as the list check in QueryDefinition: both null counts as equal, only one
        // null as unequal, and otherwise same size with equal elements in the same order.
        if (list == null && otherList != null) {
            return false;
        }
        else if (otherList == null && list != null) {
            return false;
        }
        else if (otherList == null && list == null) {
            return true;
        }
        if (list.size() != otherList.size()) {
            return false;
        }
        else {
            int listIndex = 0;
            for (Object queryDefinitionElement : list) {
                if (!queryDefinitionElement.equals(otherList.get(listIndex++))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        }

        if (!(otherObject instanceof QueryDefinitionGroup)) {
            return false;
        }

        QueryDefinitionGroup otherQueryDefinitionGroup = (QueryDefinitionGroup)otherObject;

        // Names match when both are null or both are equal. If only one group's name is
        // null, the groups compare unequal. The concatenate flags must also match before the
        // definitions are compared in order.
        if( (this.getName() == null ? otherQueryDefinitionGroup.getName() == null
                : this.getName().equals(otherQueryDefinitionGroup.getName())) &&
            otherQueryDefinitionGroup.getConcatenate() == this.getConcatenate()) {
            return checkList(this.getQueryDefinitions(), otherQueryDefinitionGroup.getQueryDefinitions());
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = this.getName() == null ? 0 : this.getName().hashCode();
        result = 31 * result + (this.getConcatenate() ? 1 : 0);
        return result;
    }
}
