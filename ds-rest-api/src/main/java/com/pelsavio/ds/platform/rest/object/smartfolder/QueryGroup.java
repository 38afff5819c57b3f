package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element is named "queryGroups", although one instance holds a single group.
 */
@XmlRootElement(name = "queryGroups")
public class QueryGroup {


    /**
     * Starts empty so a new group returns an empty list rather than null.
     */
    private List<Query> query = new ArrayList<Query>();
    private Model.Comparison comparison;



    /**
     * Getter for query.
     * @return the query
     */
    @XmlElement(required = true)
    public List<Query> getQuery() {
        return query;
    }



    /**
     * Setter for query.
     * @param query the query to set
     */
    public void setQuery(List<Query> query) {
        this.query = query;
    }



    /**
     * Getter for comparison.
     * @return the comparison
     */
    @XmlElement(required = true)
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


    // Utility methods for building the group through chaining

    /**
     * Sets the queries.
     * @param query the queries to set.
     */
    public QueryGroup withQuery(List<Query> query) {
        this.query = query;
        return this;
    }

    /**
     * Sets the comparison.
     * @param comparison the comparison.
     */
    public QueryGroup withComparison(Model.Comparison comparison) {
        this.comparison = comparison;
        return this;
    }

    /**
     * Converts this object in to a string.
     * @return The string to use for this object.
     */
    @Override
    public String toString() {
        // The first line is the comparison, or "null" when unset. Each query follows on its own
        // line, indented two spaces, with CRLF endings, for example "AND\r\n  GENERAL_OS EQUALS
        // x\r\n".
        StringBuilder description = new StringBuilder();
        description.append(this.getComparison());
        description.append("\r\n");
        // Guards against a list set to null through setQuery.
        if (this.getQuery() != null) {
            for (Query query : this.getQuery()) {
                description.append("  ");
                description.append(query.toString());
                description.append("\r\n");
            }
        }
        return description.toString();
    }

}
