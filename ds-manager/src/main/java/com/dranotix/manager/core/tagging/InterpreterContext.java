package com.dranotix.manager.core.tagging;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Variables a tagging rule may use while matching objects, beyond the objects' own properties
 * (such as fields from third party data feeds). One is made per batch of objects a rule set is
 * matched against.
 */
public class InterpreterContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> variables = new HashMap<String, Object>();

    public Object get(String name) {
        return variables.get(name);
    }

    public void put(String name, Object value) {
        variables.put(name, value);
    }

    public boolean contains(String name) {
        return variables.containsKey(name);
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
