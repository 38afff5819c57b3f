/*
 * Checks two static helpers of Types: how a property value turns into export text for each column
 * type, and which column types are refused in a WHERE filter.
 */
package com.dranotix.persistence1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class TypesTest {

    @Test
    void propertiesExportAsTheirStoredText() {
        assertNull(Types.getStringFromProperty(Types.VARCHAR, null));
        // A null value stays null, an INTEGER becomes its decimal text, and a TIMESTAMP becomes
        // its milliseconds since the epoch, so new Date(1000) gives "1000".
        assertEquals("42", Types.getStringFromProperty(Types.INTEGER, 42));
        assertEquals("1000", Types.getStringFromProperty(Types.TIMESTAMP, new Date(1000)));
        // VARBINARY bytes {1, 2, 3} come out as the Base64 text AQID followed by a CRLF line
        // break.
        assertEquals("AQID\r\n", Types.getStringFromProperty(Types.VARBINARY, new byte[] {1, 2, 3}));
    }

    @Test
    void largeObjectsCannotBeFilteredInWhere() {
        // The large-object types CLOB and LONGVARBINARY are refused, while an ordinary VARCHAR is
        // accepted.
        assertTrue(Types.typeIsInvalidInWhere(Types.CLOB));
        assertTrue(Types.typeIsInvalidInWhere(Types.LONGVARBINARY));
        assertFalse(Types.typeIsInvalidInWhere(Types.VARCHAR));
    }
}
