package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * The <code>queryDefinitionElement</code> element.
 * <p/>
 * This is used for containing simple data elements in the query definition group/hierarchy. It's mainly
 * used to hold keys or values with their labels.
 *
 */
public class QueryDefinitionElement {
    {
        // This initializer sits above the field declaration, but the field has no initializer of
        // its own, so this list is kept.
        childQueryDefinitionElements =  new ArrayList<QueryDefinitionElement>();
    }
    private String label;
    private String key;
    private List<QueryDefinitionElement> childQueryDefinitionElements;


    /**
     * Getter for label.
     * @return the label
     */
    @XmlElement(required = true)
    public String getLabel() {
        return label;
    }

    /**
     * Setter for label.
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Getter for key.
     * @return the key
     */
    @XmlElement(required = true)
    public String getKey() {
        return key;
    }

    /**
     * Setter for key.
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Getter for childQueryDefinitionElement.
     * @return the childQueryDefinitionElement
     */
    @XmlElement(required = false)
    public List<QueryDefinitionElement> getChildQueryDefinitionElement() {
        return childQueryDefinitionElements;
    }

    /**
     * Setter for childQueryDefinitionElement.
     * @param childQueryDefinitionElement the childQueryDefinitionElement to set
     */
    public void setChildQueryDefinitionElement(List<QueryDefinitionElement> childQueryDefinitionElement) {
        this.childQueryDefinitionElements = childQueryDefinitionElement;
    }

    // Utility methods for building the element through chaining

    /**
     * Sets the label for this element.
     * @param label the label.
     */
    public QueryDefinitionElement withLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * Sets the key for this element
     * @param key the key.
     */
    public QueryDefinitionElement withKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * Sets the key from the text of a smart folder key.
     * @param key the smart folder key.
     */
    public QueryDefinitionElement withKey(Model.Key key) {
        // Stores the constant's text, not the enum itself. A null key throws here.
        this.key = key.toString();
        return this;
    }

    /**
     * Sets the key from the text of an operator.
     * @param operator the operator.
     */
    public QueryDefinitionElement withKey(Model.Operator operator) {
        // Stores the operator's text. A null operator throws here.
        this.key = operator.toString();
        return this;
    }

    /**
     * Adds a child element to this element
     * @param childQueryDefinitionElement the child element.
     */
    public QueryDefinitionElement withChildQueryDefinitionElement(QueryDefinitionElement childQueryDefinitionElement) {
        // Recreates the list when setChildQueryDefinitionElement stored null, so adding still
        // works.
        if (this.childQueryDefinitionElements == null) {
            this.childQueryDefinitionElements =  new ArrayList<QueryDefinitionElement>();
        }
        this.childQueryDefinitionElements.add(childQueryDefinitionElement);
        return this;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        }

        if (!(otherObject instanceof QueryDefinitionElement)) {
            return false;
        }

        QueryDefinitionElement otherElement = (QueryDefinitionElement)otherObject;

        // Equality uses only key and label, and child elements are ignored. The other element's
        // key and label are dereferenced, so both must be set.
        if (otherElement.key.equals(this.key) && otherElement.label.equals(this.label)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, label);
    }
}
