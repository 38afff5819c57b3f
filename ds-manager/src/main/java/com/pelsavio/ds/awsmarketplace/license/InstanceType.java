/*
 * Lists the supported AWS instance types, each pairing a type name string with a seat limit. It
 * offers two lookups: a static map from type name to seat limit, built once when the enum
 * initializes, and fromValue, which returns the constant whose name matches exactly.
 */
package com.pelsavio.ds.awsmarketplace.license;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum InstanceType {
    //AWS Instance Type Seat Limit
    M3_LARGE("m3.large", 25),
    M3_XLARGE("m3.xlarge", 50),
    M3_2XLARGE("m3.2xlarge", 100),
    C3_4XLARGE("c3.4xlarge", 200),
    
    M4_LARGE("m4.large", 25),
    M4_XLARGE("m4.xlarge", 50),
    M4_2XLARGE("m4.2xlarge", 100),
    C4_4XLARGE("c4.4xlarge", 200)
    ;
    
    /**
     * Filled by the static block with one entry per constant, eight in all. It is returned
     * directly, so every caller shares this one HashMap instance.
     */
    private static final Map<String, Integer> map;

    private String typeName;
    private int seatLimit;

    static {
        map = new HashMap<String, Integer>();
        // Runs after all constants are constructed, because enum constants initialize before later
        // static blocks; each typeName and seatLimit is already set.
        for (InstanceType s : EnumSet.allOf(InstanceType.class)) {
            map.put(s.typeName, s.seatLimit);
        } 
    }
    
    InstanceType(String typeName, int seatLimit){
        this.typeName = typeName;
        this.seatLimit = seatLimit;
    }
        
    public static Map<String, Integer> getInstanceTypeSeatLimitMap(){
        return map;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getSeatLimit() {
        return seatLimit;
    }
    
    /**
     * Matching is case-sensitive. For example, "m4.large" returns M4_LARGE, with a seat limit of
     * 25, while "M4.Large" throws IllegalArgumentException, as do null and empty input.
     */
    public static InstanceType fromValue(String value){
        if (value != null && !value.isEmpty()){
            if (M3_LARGE.getTypeName().equals(value))
                return M3_LARGE;
            else if (M3_XLARGE.getTypeName().equals(value))
                return M3_XLARGE;
            else if (M3_2XLARGE.getTypeName().equals(value))
                return M3_2XLARGE;
            else if (C3_4XLARGE.getTypeName().equals(value))
                return C3_4XLARGE;
            
            else if (M4_LARGE.getTypeName().equals(value))
                return M4_LARGE;
            else if (M4_XLARGE.getTypeName().equals(value))
                return M4_XLARGE;
            else if (M4_2XLARGE.getTypeName().equals(value))
                return M4_2XLARGE;
            else if (C4_4XLARGE.getTypeName().equals(value))
                return C4_4XLARGE;
            
            else
                throw new IllegalArgumentException("Unsupported instance type!");
        }else
            throw new IllegalArgumentException("Value cannot be null or empty!");
    }

}
