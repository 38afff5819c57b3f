/*
 * PropertyFilter holds one condition as three independent fields, set through the constructor, the
 * setters or the chained with-methods, each of which returns the same instance. None of them
 * checks its argument, so completeness is tested afterwards with isMissingMandatoryFields.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Narrows a drift query: the property compared, how, and the value it is compared with.
 */
@XmlRootElement(name = "filter")
public class PropertyFilter {

    private Property property;
    private Operator operator;
    /**
     * Kept as text whatever the property, so no parsing or type check happens here.
     */
    private String value;

    /**
     * JAXB uses this to build the filter before filling it through the setters.
     */
    public PropertyFilter() {
    }

    public PropertyFilter(Property property, Operator operator, String value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    @XmlElement(required = true)
    public Property getProperty() {
        return property;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public PropertyFilter withProperty(Property property) {
        this.property = property;
        return this;
    }

    @XmlElement(required = true)
    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public PropertyFilter withOperator(Operator operator) {
        this.operator = operator;
        return this;
    }

    @XmlElement(required = true)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public PropertyFilter withValue(String value) {
        this.value = value;
        return this;
    }

    /** True when the property, the operator or the value is missing. */
    public boolean isMissingMandatoryFields() {
        // Only null counts as missing, so an empty value string passes this check.
        return property == null || operator == null || value == null;
    }
}
