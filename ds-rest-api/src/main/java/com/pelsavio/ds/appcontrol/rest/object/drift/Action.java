package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/** The action to apply to a drifted item. */
@XmlEnum
public enum Action {

        @XmlEnumValue("allow")
        ALLOW,
        @XmlEnumValue("block")
        BLOCK;

    /** Gets the name, in lower case. */
    @Override
    public String toString(){
        // Yields "allow" or "block", the same strings as the XML enum values.
        return super.toString().toLowerCase();
    }

    /** Gets the Action containing the specified value.
     *  @throws IllegalArgumentException if no value of the enum is
     *  equivalent to value
     *  @return the Action representing the value specified
     */
    public static Action fromValue(String value){
        for(Action val : Action.values()){
            if(val.toString().equalsIgnoreCase(value)){
                return val;
            }
        }
        throw new IllegalArgumentException(value);
    }



}
