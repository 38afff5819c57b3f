/*
 * Holds one group of query summaries together with the comparison that joins them, and renders the
 * group as text. The queries list starts empty. addQuery appends to it and creates a new list if
 * setQueries stored null. toString writes the comparison on its own line, then each query indented
 * by two spaces. Every line ends with CRLF, and ParentSmartFolderSummary.toString appends these
 * blocks one after another.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class QueryGroupSummary {
    private List<QuerySummary> queries = new ArrayList<QuerySummary>();
    private Model.Comparison comparison;
    public List<QuerySummary> getQueries() {
        return queries;
    }
    /**
     * Stores the caller's list itself, so later addQuery calls add to that same list.
     */
    public void setQueries(List<QuerySummary> queries) {
        this.queries = queries;
    }
    public Model.Comparison getComparison() {
        return comparison;
    }
    public void setComparison(Model.Comparison comparison) {
        this.comparison = comparison;
    }
    public void addQuery(QuerySummary query) {
        // Needed because setQueries can store null, which would otherwise break add.
        if(this.queries==null) {
            this.queries = new ArrayList<QuerySummary>();
        }
        this.queries.add(query);
    }
    /**
     * Sets the comparison.
     * @param comparison the comparison.
     */
    public QueryGroupSummary withComparison(Model.Comparison comparison) {
        this.comparison = comparison;
        return this;
    }

    /**
     * Converts this object in to a string.
     * @return The string to use for this object.
     */
    @Override
    public String toString() {
        StringBuilder description = new StringBuilder();
        // A null comparison is written as the text "null". For example, AND with two queries gives
        // "AND\r\n  q1\r\n  q2\r\n".
        description.append(this.getComparison());
        description.append("\r\n");
        // With a null list, only the comparison line is written.
        if (this.getQueries() != null) {
            for (QuerySummary query : this.getQueries()) {
                description.append("  ");
                description.append(query.toString());
                description.append("\r\n");
            }
        }
        return description.toString();
    }


}
