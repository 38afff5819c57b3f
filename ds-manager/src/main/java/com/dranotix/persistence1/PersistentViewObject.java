package com.dranotix.persistence1;

import java.util.HashMap;

/**
 * A persistent object intended to be retrieved from a view instead from
 * a schema defined table
 */
public abstract class PersistentViewObject extends PersistentReadableObject<ITNSession>{
    public abstract String [] getPropertiesSupported();
    
    /**
     * This skips column defaults and ignores st: a view object starts with an empty map, and no
     * property exists until one is put.
     */
    protected void initialize(SchemaTable st) {
        properties = new HashMap<String,Object>();
        bridge = false;
        bridgeFrom = emptyString;
        bridgeTo = emptyString;
        friendlyNameResourceKey = emptyString;
    }

}
