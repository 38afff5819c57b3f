package com.dranotix.manager.core.util;

import com.dranotix.persistence1.Criteria;

/**
 * Narrows counts to the rules of a type (-1 all types, -2 all custom types) and severity (-1 all
 * severities). A filter made without a type is off and narrows nothing.
 */
public abstract class OptionsFilter {

    protected boolean on;
    protected int type = -1;
    protected int severity = -1;

    public OptionsFilter() {
        this.on = false;
    }

    public OptionsFilter(int type) {
        this.on = true;
        this.type = type;
    }

    public OptionsFilter(int type, int severity) {
        this.on = true;
        this.type = type;
        this.severity = severity;
    }

    public boolean isOn() {
        return on;
    }

    public int getType() {
        return type;
    }

    public int getSeverity() {
        return severity;
    }

    /**
     * Adds the filter's conditions on tableName.columnName, which holds rule IDs.
     */
    public abstract void appendToCriteria(Criteria crit, String tableName, String columnName);
}
