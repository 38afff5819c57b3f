package com.pelsavio.manager.core.smartfolders;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conditions joined by one comparison. A smart folder keeps its groups as the JSON of an array
 * of these.
 */
public class QueryGroup {
    private List<Query> query = new ArrayList<Query>();
    private Model.Comparison comparison = Model.Comparison.AND;

    public QueryGroup() {
    }

    public QueryGroup(Model.Comparison comparison, Query... queries) {
        this.comparison = comparison;
        this.query = new ArrayList<Query>(Arrays.asList(queries));
    }

    public List<Query> getQuery() {
        return query == null ? new ArrayList<Query>() : query;
    }

    public Model.Comparison getComparison() {
        return comparison == null ? Model.Comparison.AND : comparison;
    }

    /**
     * The groups of a smart folder's query JSON; none for null or empty JSON.
     */
    public static List<QueryGroup> fromJson(String queryJson) {
        if (queryJson == null || queryJson.trim().isEmpty()) {
            return new ArrayList<QueryGroup>();
        }
        QueryGroup[] groups = new Gson().fromJson(queryJson, QueryGroup[].class);
        return groups == null ? new ArrayList<QueryGroup>() : new ArrayList<QueryGroup>(Arrays.asList(groups));
    }

    public static String toJson(List<QueryGroup> queryGroups) {
        return new Gson().toJson(queryGroups.toArray(new QueryGroup[0]));
    }
}
