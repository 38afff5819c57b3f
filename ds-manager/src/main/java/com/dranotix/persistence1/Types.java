package com.dranotix.persistence1;

import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines data types. These roughly represent the eventual SQL types they
 * represent.
 */
public class Types {

    protected static final Log log = LogFactory.getLog(Types.class);

    /**
     * The various types available for column use.
     */
    public enum Type {

        /**
         * The constants below alias these values so callers can write Types.VARCHAR.
         */
        INTEGER,VARCHAR,LONGVARCHAR,CLOB, CHAR, BIGINT, SMALLINT, REAL, DECIMAL, DATE, TIMESTAMP, BOOLEAN, VARBINARY, LONGVARBINARY, LITERAL_SQL
    };
    public static final Type INTEGER = Type.INTEGER;

    /**
     * Variable character fields.
     */
    public static final Type VARCHAR = Type.VARCHAR;

    /**
     * Long variable character. Not allowable in filtered searches.
     */
    public static final Type LONGVARCHAR = Type.LONGVARCHAR;

    /**
     * Character large object. Not allowable in filtered searches.
     */
    public static final Type CLOB = Type.CLOB;

    public static final Type CHAR = Type.CHAR;
    public static final Type BIGINT = Type.BIGINT;
    public static final Type SMALLINT = Type.SMALLINT;
    public static final Type REAL = Type.REAL;
    public static final Type DECIMAL = Type.DECIMAL;
    public static final Type DATE = Type.DATE;
    public static final Type TIMESTAMP = Type.TIMESTAMP;
    public static final Type BOOLEAN = Type.BOOLEAN;
    public static final Type VARBINARY = Type.VARBINARY;
    public static final Type LONGVARBINARY = Type.LONGVARBINARY;

    /*
     * Type that will represent a sql statement.
     */
    public static final Type LITERAL_SQL = Type.LITERAL_SQL;

    /**
     * Get a string representation of the property value.
     *
     * @param type the Type of the value.
     * @param value the value to represent.
     * @return a string representation of the value, or null if the value is null.
     * Dates are given as milliseconds and binary values as Base64.
     */
    public static String getStringFromProperty(Type type, Object value) {
        // Null gives null for every type, before the switch is reached.
        if (value == null)
            return null;
        switch (type) {
            case INTEGER:
            case BIGINT:
            case SMALLINT:
            case REAL:
            case DECIMAL:
                // Example: Integer 42 gives "42".
                return String.valueOf(value);

            case VARCHAR:
            case LONGVARCHAR:
            case CLOB:
            case CHAR:
            case LITERAL_SQL:

                // Throws ClassCastException if the value is not a String.
                return (String) value;

            case DATE:
            case TIMESTAMP:
                // Dates, including subclasses, become epoch milliseconds. Example: new Date(1000)
                // gives "1000". Other objects fall back to toString.
                if ( value instanceof Date ) {
                    return String.valueOf(((Date) value).getTime());
                }

                return value.toString();

            case BOOLEAN:
                return value.toString();

            case VARBINARY:
            case LONGVARBINARY:
                byte byteArray[] = (byte[]) value;
                // The chunked flag splits the output into 76-character lines ending in CRLF.
                // Base64 output is ASCII, so the default charset decodes it unchanged.
                byte [] base64bytes = Base64.encodeBase64(byteArray, true);
                return new String(base64bytes, 0, base64bytes.length);

            default:
                // Every current constant has a case, so this is reached only by constants added
                // later.
                return "";
        }

    }

    /**
     * Whether the type holds character data.
     *
     * @param type the type to check.
     * @return true for the character types
     */
    public static boolean typeIsStringType(Type type) {

        // LITERAL_SQL counts as character data.
        switch (type) {
            case VARCHAR:
            case LONGVARCHAR:
            case CLOB:
            case CHAR:
            case LITERAL_SQL:
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Some types cannot be used in a where statement.
     * @param type The type of the current column
     * @return returns true if the type cannot be used in a where statement
     */
    public static boolean typeIsInvalidInWhere(Type type) {
        switch (type) {
            case LONGVARCHAR:
            case CLOB:
            case LONGVARBINARY:
                return true;
            default:
                return false;
        }
    }


}
