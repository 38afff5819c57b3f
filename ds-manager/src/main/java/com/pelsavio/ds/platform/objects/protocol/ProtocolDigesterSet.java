package com.pelsavio.ds.platform.objects.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * How to read one kind of element of an agent's message: at objectCreatePattern an object of
 * objectCreateClass is made, at setPropertiesPattern its properties are set from the element's
 * attributes, at setNextPattern it is handed to the enclosing object (by setNextMethodName, or the
 * default add method), and at callMethodPattern callMethodName is called on it.
 */
public class ProtocolDigesterSet {
    public String objectCreatePattern;
    public Class<?> objectCreateClass;
    public String setPropertiesPattern;
    public String setNextPattern;
    public String setNextMethodName;
    public String callMethodPattern;
    public String callMethodName;
    /**
     * Single attributes copied to properties of another name (at their pattern), for elements
     * whose attributes do not match the property names.
     */
    public final List<SetPropertiesMapping> setPropertiesMappings = new ArrayList<SetPropertiesMapping>();

    /**
     * At the pattern, the attribute's value is set to the property (Digester's
     * addSetProperties(pattern, attributeName, propertyName)).
     */
    public static class SetPropertiesMapping {
        public final String pattern;
        public final String attributeName;
        public final String propertyName;

        public SetPropertiesMapping(String pattern, String attributeName, String propertyName) {
            this.pattern = pattern;
            this.attributeName = attributeName;
            this.propertyName = propertyName;
        }

        public String getPattern() {
            return pattern;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public String getPropertyName() {
            return propertyName;
        }
    }
}
