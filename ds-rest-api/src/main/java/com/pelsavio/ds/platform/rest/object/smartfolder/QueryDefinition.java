package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The <code>queryDefinition</code> element.
 * <p/>
 * This contains the definition data of a smart folder query for a specific phrase.
 */
@XmlRootElement(name = "QueryDefinition")
public class QueryDefinition {
    private QueryDefinitionElement queryKey;
    private List<QueryDefinitionElement> operatorList;
    private List<QueryDefinitionElement> valueList;
    private List<QueryDefinitionElement> secondaryOperatorList;
    private List<QueryDefinitionElement> secondaryValueList;
    private ValueType valueType;
    private ValueType secondaryValueType;
    /**
     * Exposed through getValueHelp and setValueHelp, so the bean property is named valueHelp
     * despite this field's name.
     */
    private String valuerHelp;
    private String secondaryValueHelp;

    {
        // Instance initializer. It runs before any constructor body, so every instance starts with
        // empty lists, NONE value types and empty help strings instead of nulls. The setters can
        // still store null afterwards.
        operatorList = new ArrayList<QueryDefinitionElement>();
        valueList = new ArrayList<QueryDefinitionElement>();
        valueType = ValueType.NONE;
        secondaryValueType = ValueType.NONE;
        secondaryOperatorList = new ArrayList<QueryDefinitionElement>();
        secondaryValueList = new ArrayList<QueryDefinitionElement>();
        valuerHelp = "";
        secondaryValueHelp = "";
    }

    /**
     * Getter for queryKey.
     * @return the queryKey
     */
    @XmlElement(required = true)
    public QueryDefinitionElement getQueryKey() {
        return queryKey;
    }
    /**
     * Setter for queryKey.
     * @param queryKey the queryKey to set
     */
    public void setQueryKey(QueryDefinitionElement queryKey) {
        this.queryKey = queryKey;
    }
    /**
     * Getter for operatorList.
     * @return the operatorList
     */
    @XmlElement(required = true)
    public List<QueryDefinitionElement> getOperatorList() {
        return operatorList;
    }
    /**
     * Setter for operatorList.
     * @param operatorList the operatorList to set
     */
    public void setOperatorList(List<QueryDefinitionElement> operatorList) {
        this.operatorList = operatorList;
    }
    /**
     * Getter for valueList.
     * @return the valueList
     */
    @XmlElement(required = false)
    public List<QueryDefinitionElement> getValueList() {
        return valueList;
    }
    /**
     * Setter for valueList.
     * @param valueList the valueList to set
     */
    public void setValueList(List<QueryDefinitionElement> valueList) {
        this.valueList = valueList;
    }
    /**
     * Getter for secondaryOperatorList.
     * @return the secondaryOperatorList
     */
    @XmlElement(required = false)
    public List<QueryDefinitionElement> getSecondaryOperatorList() {
        return secondaryOperatorList;
    }
    /**
     * Setter for secondaryOperatorList.
     * @param secondaryOperatorList the secondaryOperatorList to set
     */
    public void setSecondaryOperatorList(List<QueryDefinitionElement> secondaryOperatorList) {
        this.secondaryOperatorList = secondaryOperatorList;
    }
    /**
     * Getter for secondaryValueList.
     * @return the secondaryValueList
     */
    @XmlElement(required = false)
    public List<QueryDefinitionElement> getSecondaryValueList() {
        return secondaryValueList;
    }
    /**
     * Setter for secondaryValueList.
     * @param secondaryValueList the secondaryValueList to set
     */
    public void setSecondaryValueList(List<QueryDefinitionElement> secondaryValueList) {
        this.secondaryValueList = secondaryValueList;
    }
    /**
     * Getter for valueType.
     * @return the valueType
     */
    @XmlElement(required = true)
    public ValueType getValueType() {
        return valueType;
    }
    /**
     * Setter for valueType.
     * @param valueType the valueType to set
     */
    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }
    /**
     * Getter for secondaryValueType.
     * @return the secondaryValueType
     */
    @XmlElement(required = true)
    public ValueType getSecondaryValueType() {
        return secondaryValueType;
    }
    /**
     * Setter for secondaryValueType.
     * @param secondaryValueType the secondaryValueType to set
     */
    public void setSecondaryValueType(ValueType secondaryValueType) {
        this.secondaryValueType = secondaryValueType;
    }

    // Utility methods for building the definition through chaining

    /**
     * Sets the query key.
     * @param queryKey the required query key definition.
     */
    public QueryDefinition withQueryKey(QueryDefinitionElement queryKey) {
        this.queryKey = queryKey;
        return this;
    }

    /**
     * Sets the query operators.
     * @param operatorList the list of query operators that are allowed to be used.
     */
    public QueryDefinition withOperatorList(List<QueryDefinitionElement> operatorList) {
        // Stores the caller's list itself, so later changes to that list show through here.
        // Passing null replaces the empty default.
        this.operatorList = operatorList;
        return this;
    }

    /**
     * Sets the required values.
     * @param valueList contains the set of values that are allowed to be used for the query.
     */
    public QueryDefinition withValueList(List<QueryDefinitionElement> valueList) {
        this.valueList = valueList;
        return this;
    }

    /**
     * Sets the query secondary operators.
     * @param secondaryOperatorList the list of query secondary operators that are allowed to be used.
     */
    public QueryDefinition withSecondaryOperator(List<QueryDefinitionElement> secondaryOperatorList) {
        // Takes a list and replaces secondaryOperatorList, despite the singular method name.
        this.secondaryOperatorList = secondaryOperatorList;
        return this;
    }

    /**
     * Set the list of required secondary values
     * @param secondaryValueList contains the set of secondary values that are allowed to be used for the query.
     * Use this only if a secondary operator is used.
     */
    public QueryDefinition withSecondaryValueList(List<QueryDefinitionElement> secondaryValueList) {
        this.secondaryValueList = secondaryValueList;
        return this;
    }

    /**
     * Sets the value type to use, which should correspond to the values contained in valueList.
     * @param valueType the value type.
     */
    public QueryDefinition withValueType(ValueType valueType) {
        this.valueType = valueType;
        return this;
    }

    /**
     * Sets the secondary value type to use, which should correspond to the values contained in
     * secondaryValueList.
     * @param secondaryValueType the secondary value type.
     */
    public QueryDefinition withSecondaryValueType(ValueType secondaryValueType) {
        this.secondaryValueType = secondaryValueType;
        return this;
    }

    /**
     * Getter for valuerHelp.
     * @return the valuerHelp
     */
    @XmlElement(required = false)
    public String getValueHelp() {
        return valuerHelp;
    }

    /**
     * Setter for valuerHelp.
     * @param valuerHelp the valuerHelp to set
     */
    public void setValueHelp(String valuerHelp) {
        this.valuerHelp = valuerHelp;
    }

    /**
     * Getter for secondaryValueHelp.
     * @return the secondaryValueHelp
     */
    @XmlElement(required = false)
    public String getSecondaryValueHelp() {
        return secondaryValueHelp;
    }

    /**
     * Setter for secondaryValueHelp.
     * @param secondaryValueHelp the secondaryValueHelp to set
     */
    public void setSecondaryValueHelp(String secondaryValueHelp) {
        this.secondaryValueHelp = secondaryValueHelp;
    }

    /**
     * Sets the query value help.
     * @param valueHelp the context help text that provides details about the values expected for this query.
     */
    public QueryDefinition withValueHelp(String valueHelp) {
        this.valuerHelp = valueHelp;
        return this;
    }

    /**
     * Sets the secondary query value help.
     * @param secondaryValueHelp the context help text that provides details about the secondary values
     * expected for this query.
     */
    public QueryDefinition withSecondaryValueHelp(String secondaryValueHelp) {
        this.secondaryValueHelp = secondaryValueHelp;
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
        // Both null counts as equal, and only one null counts as unequal. An empty list and a null
        // list are unequal.
        if (list == null && otherList != null) {
            return false;
        }
        else if (otherList == null && list != null) {
            return false;
        }
        else if (otherList == null && list == null) {
            return true;
        }
        // The size check also keeps otherList.get from running past the end of the shorter list.
        if (list.size() != otherList.size()) {
            return false;
        }
        else {
            int listIndex = 0;
            for (Object queryDefinitionElement : list) {
                // Elements are compared by position, so [A, B] and [B, A] are unequal.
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

        if (!(otherObject instanceof QueryDefinition)) {
            return false;
        }

        QueryDefinition otherQueryDef = (QueryDefinition)otherObject;

        // These three pairs reject a null on one side only. After them, if either side of a pair
        // is null both are, so the equals calls below always have a non-null receiver.
        if ((otherQueryDef.getQueryKey() == null) && (this.getQueryKey() != null)) {
            return false;
        }
        else if ((otherQueryDef.getQueryKey() != null) && (this.getQueryKey() == null)) {
            return false;
        }

        if ((otherQueryDef.getSecondaryValueType() == null) && (this.getSecondaryValueType() != null)) {
            return false;
        }
        else if ((otherQueryDef.getSecondaryValueType() != null) && (this.getSecondaryValueType() == null)) {
            return false;
        }

        if ((otherQueryDef.getValueType() == null) && (this.getValueType() != null)) {
            return false;
        }
        else if ((otherQueryDef.getValueType() != null) && (this.getValueType() == null)) {
            return false;
        }

        // Checks the query key, then the secondary value type, then the value type. The two help
        // strings are not part of equality.
        if (((otherQueryDef.getQueryKey() == null) && (this.getQueryKey() == null)) || otherQueryDef.getQueryKey().equals(this.getQueryKey())) {
            if (((otherQueryDef.getSecondaryValueType() == null) && (this.getSecondaryValueType() == null)) || otherQueryDef.getSecondaryValueType().equals(this.getSecondaryValueType())) {
                if (((otherQueryDef.getValueType() == null) && (this.getValueType() == null)) || otherQueryDef.getValueType().equals(this.getValueType())) {
                    // All four lists must match element by element and in order. Elements compare
                    // through QueryDefinitionElement.equals, which looks only at key and label.
                    return (checkList(this.getOperatorList(), otherQueryDef.getOperatorList()) &&
                            checkList(this.getValueList(), otherQueryDef.getValueList()) &&
                            checkList(this.getSecondaryOperatorList(), otherQueryDef.getSecondaryOperatorList()) &&
                            checkList(this.getSecondaryValueList(), otherQueryDef.getSecondaryValueList()));
                }
            }
        }

        // Reached when the query key or either value type differs.
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the two value types, which equals compares directly. The query key and list
        // elements are left out because their hashCode may not match their equals.
        return Objects.hash(valueType, secondaryValueType);
    }

    /**
     * The Enumeration for the possible smart folder value types.
     */
    public static enum ValueType {
        /**
         * This can be used to indicate that the value should be any arbitrary string (e.g. computer name, host name,
         * IP address, etc).
         */
        STRING,

        /**
         * Refer to the corresponding valueList for the valid list of values that are supported.
         */
        LIST,

        /**
         * This is date information that the smart folder filter can use.
         */
        DATE,

        /**
         * This is a numeric value that the smart folder filter can use.
         */
        NUMBER,

        /**
         * To be used when either the value or secondary value does not require any value field for the query.
         */
        NONE

    };
}
