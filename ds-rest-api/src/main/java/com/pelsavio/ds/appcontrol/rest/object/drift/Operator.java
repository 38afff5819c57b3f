/*
 * Comparison operators bound to XML through JAXB; each constant is written and read as its own
 * name.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum Operator {

    @XmlEnumValue("CONTAINS")
    CONTAINS,

    @XmlEnumValue("NOT_CONTAIN")
    NOT_CONTAIN,

    @XmlEnumValue("EQUALS")
    EQUALS,

    @XmlEnumValue("NOT_EQUAL")
    NOT_EQUAL;

}
