package com.dranotix.persistence1;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * This supports minimum persistent object behavior to insulate types from a
 * persistence engine. All intrinsic type conversions should be supported here.
 * Only database columns may be contained in the property map.
 */
public class ReadablePropertiesMap implements IReadablePropertiesMap {
    /**The properties in String keyed Object container, the appropriate type is cast from this Object */
    protected Map<String, Object> properties;
    
    public ReadablePropertiesMap () {
        super();
        this.properties = new HashMap<String, Object>();
    }
    
    /**
     * @return the protected properties map
     */
    @Override public Map<String, Object> getProperties() {
        // Returns the live map, so writes through it change this object directly.
        return properties;
    }

    /**
     * @return whether this object contains the specific property identifier.
     */
    @Override
    public boolean containsProperty(String property) {
        return properties.containsKey(property);
    }
    
    //low level property getters
    @Override
    public Object getProperty(String property) {
        // Returns null for both a missing key and a stored null; use containsProperty to tell them
        // apart.
        return properties.get(property);
    }
    @Override
    public Integer getPropertyAsInteger(String property) {
        return (Integer)getProperty(property);
    }
    @Override
    public String getPropertyAsString(String property) {
        return (String)getProperty(property);
    }
    @Override
    public byte[] getPropertyAsByteArrayFromBase64String(String property) {
        // A null property gives null and an empty string gives an empty array. Any other value
        // must be a String holding Base64, for example "AQI=" gives {1, 2}.
        if(getProperty(property)==null) return null;
        String s = (String)getProperty(property);
        // the empty string maps to an empty byte array
        if(s.length()==0) return new byte[0];
        return Base64.decodeBase64(s.getBytes());
    }
    @Override
    public Long getPropertyAsLong(String property) {
        Long asLong = null; 
        // Accepts any Number and truncates: Integer 5 gives 5L, BigDecimal 2.9 gives 2L. A value
        // that is not a Number throws ClassCastException.
        Number propValue = (Number) getProperty(property);
        if(null != propValue) {
            asLong = propValue.longValue();
        }
        return asLong;
    }
    @Override
    public Short getPropertyAsShort(String property) {
        return (Short)getProperty(property);
    }
    
    /**
     * This allows subclasses to consistently access the BigDecimal type
     * @param property
     * @return BigDecimal of property
     */
    @Override
    public BigDecimal getPropertyAsBigDecimal(String property) {
        return (BigDecimal)getProperty(property);
    }

    @Override
    public Date getPropertyAsDate(String property) {
        return (Date)getProperty(property);
    }
    @Override
    public Boolean getPropertyAsBoolean(String property) {
        return (Boolean)getProperty(property);
    }
    
    /**
     * Returns the property as a byte array
     * @param property
     * @return byte array of property
     */
    @Override
    public byte[] getPropertyAsByteArray(String property) {
        return (byte[])getProperty(property);
    }
    /**
     * Reset the properties to be a new structure, essentially wiping out all values
     */
    @Override
    public void resetProperties() {
        // Installs a new map instead of clearing the old one, so a map handed out earlier by
        // getProperties, or passed to setProperties, keeps its contents and is no longer linked.
        properties = new HashMap<String, Object>();
    }
    

}
