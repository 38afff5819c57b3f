package com.dranotix.commoncore.webclient.helpers;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.general.ParametersImpl;

/**
 * The older one-field search of a list: a text searched for in a column. Kept for screens that
 * store it; new screens use {@link Search2} or {@link AdvancedSearch2}.
 */
public class Search {

    private String name = "";
    private String column = "";
    private String query = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column == null ? "" : column;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query == null ? "" : query;
    }

    public boolean isActive() {
        return column.length() > 0 && query.trim().length() > 0;
    }

    /** Reads searchColumn and searchQuery when the request carries them. */
    public void processRequest(IParameters request) {
        if (request != null && !request.isParameterNull(Search2.PARAM_COLUMN)) {
            column = request.getParameterAsString(Search2.PARAM_COLUMN);
            query = request.getParameterAsString(Search2.PARAM_QUERY);
        }
    }

    public void storeConfig(ParametersImpl parameters) {
        parameters.put(Search2.PARAM_NAME, name);
        parameters.put(Search2.PARAM_COLUMN, column);
        parameters.put(Search2.PARAM_QUERY, query);
    }

    public void configure(String name, boolean open, IParameters parameters) {
        setName(name);
        if (parameters != null) {
            column = parameters.getParameterAsString(Search2.PARAM_COLUMN);
            query = parameters.getParameterAsString(Search2.PARAM_QUERY);
        }
    }
}
