package com.pelsavio.manager.core.smartfolders;

/**
 * One condition of a smart folder: a key, how it compares to the value, and for keys that name
 * an attribute (a tag, a label, a custom attribute) or a range, the second comparison and value.
 */
public class Query {
    private Model.Key key;
    private Model.Operator operator;
    private String value;
    private Model.Operator secondaryOperator;
    private String secondaryValue;

    public Query() {
    }

    public Query(Model.Key key, Model.Operator operator, String value, Model.Operator secondaryOperator, String secondaryValue) {
        this.key = key;
        this.operator = operator;
        this.value = value;
        this.secondaryOperator = secondaryOperator;
        this.secondaryValue = secondaryValue;
    }

    public Model.Key getKey() {
        return key;
    }

    public Model.Operator getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public Model.Operator getSecondaryOperator() {
        return secondaryOperator;
    }

    public String getSecondaryValue() {
        return secondaryValue;
    }
}
