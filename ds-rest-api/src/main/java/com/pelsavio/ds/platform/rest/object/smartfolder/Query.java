package com.pelsavio.ds.platform.rest.object.smartfolder;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Serialized with the root element name "query".
 */
@XmlRootElement(name = "query")
public class Query {
    private Model.Key key;
    private Model.Operator operator;
    private String value;
    private Model.Operator secondaryOperator;
    private String secondaryValue;

    /**
     * Getter for key.
     * @return the key
     */
    @XmlElement(required = true)
    public Model.Key getKey() {
        return key;
    }

    /**
     * Setter for key.
     * @param key the key to set
     */
    public void setKey(Model.Key key) {
        this.key = key;
    }

    /**
     * Getter for operator.
     * @return the operator
     */
    @XmlElement(required = true)
    public Model.Operator getOperator() {
        return operator;
    }

    /**
     * Setter for operator.
     * @param operator the operator to set
     */
    public void setOperator(Model.Operator operator) {
        this.operator = operator;
    }

    /**
     * Getter for value.
     * @return the value
     */
    @XmlElement(required = true)
    public String getValue() {
        return value;
    }

    /**
     * Setter for value.
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Getter for secondaryOperator.
     * @return the secondaryOperator
     */
    @XmlElement(required = false)
    public Model.Operator getSecondaryOperator() {
        return secondaryOperator;
    }

    /**
     * Setter for secondaryOperator.
     * @param secondaryOperator the secondaryOperator to set
     */
    public void setSecondaryOperator(Model.Operator secondaryOperator) {
        this.secondaryOperator = secondaryOperator;
    }

    /**
     * Getter for secondaryValue.
     * @return the secondaryValue
     */
    @XmlElement(required = false)
    public String getSecondaryValue() {
        return secondaryValue;
    }

    /**
     * Setter for secondaryValue.
     * @param secondaryValue the secondaryValue to set
     */
    public void setSecondaryValue(String secondaryValue) {
        this.secondaryValue = secondaryValue;
    }

    // Utility methods for building the query through chaining

    /**
     * Sets the key.
     * @param key the key.
     */
    public Query withKey(Model.Key key) {
        // These with-methods write the same fields as the setters and return this so calls can
        // chain.
        this.key = key;
        return this;
    }

    /**
     * Sets the operator.
     * @param operator the operator.
     */
    public Query withOperator(Model.Operator operator) {
        this.operator = operator;
        return this;
    }

    /**
     * Sets the value.
     * @param value the non-null smart folder value (such as a computer name, group name, or some aws tag name, etc).
     */
    public Query withValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * Sets an additional operator. This can be null if no additional operator is required.
     * @param secondaryOperator the additional operator that can be null.
     */
    public Query withSecondaryOperator(Model.Operator secondaryOperator) {
        this.secondaryOperator = secondaryOperator;
        return this;
    }

    /**
     * Sets an additional value. Only use this if the secondaryOperator is specified.
     * This can be null if no additional value is required.
     * @param secondaryValue the additional value.
     */
    public Query withSecondaryValue(String secondaryValue) {
        this.secondaryValue = secondaryValue;
        return this;
    }

    @Override
    public String toString() {
        // key, operator and value are dereferenced here, so all three must be set before calling
        // toString.
        String query = key.toString() + ' ' + operator.toString() + ' ' + value.toString();
        // Operator text is never empty for the current constants, so only the null check matters.
        // The secondary part is always joined with a literal " AND ", whatever Comparison the
        // enclosing group uses, and an unset secondaryValue prints as "null".
        if(secondaryOperator != null && !secondaryOperator.toString().isEmpty()) {
            query += " AND " + secondaryOperator + ' ' + secondaryValue;
        }
        // With value "" the string is "GENERAL_OS ANY_VALUE " and trim drops the trailing space.
        // With secondary NOT_EQUALS and "b", the result is "GENERAL_HOST_NAME EQUALS a AND
        // NOT_EQUALS b".
        return query.trim();
    }
}
