/*
 * Type-safe three-valued result (Yes, No, NotKnown) exchanged over SOAP through Apache Axis. Each
 * constructed instance registers itself in a static table under its string value. fromValue and
 * fromString look values up there and reject unknown strings. readResolve maps deserialized copies
 * back to the registered constants, so identity comparison stays correct. The serializer and
 * deserializer factories and the TypeDesc bind the class to the XML type isTrueResult.
 */
package com.pelsavio.grid.services.level_0;

import java.util.HashMap;

public class IsTrueResult implements java.io.Serializable {

    private String _value_;

    /**
     * Declared before the constants below, so static initialization creates the table before the
     * constructors put into it.
     */
    private static HashMap _table_ = new HashMap();

    // Constructor

    protected IsTrueResult(String value) {
        _value_ = value;
        // A second instance with the same string would replace the earlier table entry, making
        // fromValue return the newer one.
        _table_.put(_value_, this);
    }

    public static final String _Yes = "Yes";

    public static final String _No = "No";

    public static final String _NotKnown = "NotKnown";

    public static final IsTrueResult Yes = new IsTrueResult(_Yes);

    public static final IsTrueResult No = new IsTrueResult(_No);

    public static final IsTrueResult NotKnown = new IsTrueResult(_NotKnown);

    public String getValue() {
        return _value_;
    }

    public static IsTrueResult fromValue(String value)
            throws IllegalArgumentException {
        // An unknown string, or null, finds no entry, so an IllegalArgumentException is thrown
        // rather than returning null.
        IsTrueResult enumeration = (IsTrueResult) _table_.get(value);

        if (enumeration == null)
            throw new IllegalArgumentException();
        return enumeration;
    }

    public static IsTrueResult fromString(String value)
            throws IllegalArgumentException {
        return fromValue(value);
    }

    public boolean equals(Object obj) {
        // Identity equality works only because each value exists once and readResolve swaps
        // deserialized copies for those instances; hashCode uses the same string, so it stays
        // consistent.
        return (obj == this);
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return _value_;
    }

    public Object readResolve() throws java.io.ObjectStreamException {
        // Returns the registered constant for the stream's value, discarding the freshly
        // deserialized object.
        return fromValue(_value_);
    }

    public static org.apache.axis.encoding.Serializer getSerializer(
            java.lang.String mechType, java.lang.Class _javaType,
            javax.xml.namespace.QName _xmlType) {
        return new org.apache.axis.encoding.ser.EnumSerializer(_javaType,
                _xmlType);
    }

    public static org.apache.axis.encoding.Deserializer getDeserializer(
            java.lang.String mechType, java.lang.Class _javaType,
            javax.xml.namespace.QName _xmlType) {
        return new org.apache.axis.encoding.ser.EnumDeserializer(_javaType,
                _xmlType);
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(
            IsTrueResult.class);

    static {
        // Binds this Java class to the XML type isTrueResult in the service's namespace for Axis
        // type mapping.
        typeDesc.setXmlType(new javax.xml.namespace.QName(
                "http://grid.pelsavio.com/services/level-0", "isTrueResult"));
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
