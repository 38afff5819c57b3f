/*
 * Holds one condition of a smart-folder query as a JAXB-bound bean: a key, an operator and a
 * value, each with a display string, plus an optional second operator and value. Callers fill it
 * through the setters. toString renders only the key, operator and value fields, and joins the
 * second pair with "and" when a second operator is set.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.pelsavio.ds.platform.rest.object.smartfolder.Model.Key;
import com.pelsavio.ds.platform.rest.object.smartfolder.Model.Operator;

@XmlRootElement
public class QuerySummary {

    private Key key;
    /**
     * The display strings travel alongside key and operator, but toString does not read them.
     */
    private String displayKey;
    private Operator operator;
    private String displayOperator;
    private String value;
    /**
     * The three secondary fields are optional in the XML binding and may stay null; toString
     * treats the pair as absent unless secondaryOperator is set and its string form is non-empty.
     */
    private Operator secondaryOperator;
    private String secondaryDisplayOperator;
    private String secondaryValue;

    public QuerySummary() {
    }

    @XmlElement(required = true)
    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    @XmlElement(required = true)
    public String getDisplayKey() {
        return displayKey;
    }

    public void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }

    @XmlElement(required = true)
    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    @XmlElement(required = true)
    public String getDisplayOperator() {
        return displayOperator;
    }

    public void setDisplayOperator(String displayOperator) {
        this.displayOperator = displayOperator;
    }

    @XmlElement(required = true)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @XmlElement(required = false)
    public Operator getSecondaryOperator() {
        return this.secondaryOperator;
    }

    public void setSecondaryOperator(Operator secondaryOperator) {
        this.secondaryOperator = secondaryOperator;
    }

    @XmlElement(required = false)
    public String getSecondaryDisplayOperator() {
        return this.secondaryDisplayOperator;
    }

    public void setSecondaryDisplayOperator(String secondaryDisplayOperator) {
        this.secondaryDisplayOperator = secondaryDisplayOperator;
    }

    @XmlElement(required = false)
    public String getSecondaryValue() {
        return this.secondaryValue;
    }

    public void setSecondaryValue(String secondaryValue) {
        this.secondaryValue = secondaryValue;
    }

	@Override
	public String toString() {
        // Example: if key, operator and value print as K, GT and 5, and the secondary operator
        // prints as LT with secondaryValue 9, the result is "K GT 5 and LT 9".
        String str = key.toString() + " " + operator.toString() + " " + value.toString();
        if (this.secondaryOperator != null && !this.secondaryOperator.toString().isEmpty()) {
            str += " and " + secondaryOperator + " " + this.secondaryValue;
        }
        // trim drops the trailing space left when value is empty, so "K GT " becomes "K GT".
        return str.trim();
	}
}
