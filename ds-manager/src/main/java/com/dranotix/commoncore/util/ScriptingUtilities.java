/*
 * Serializes Java maps and collections into JavaScript variable declarations, with every key and
 * value passing through one recursive literal writer. That writer leaves numbers and booleans
 * bare, nests collections as array literals, and quotes and escapes the text of any other value.
 */
package com.dranotix.commoncore.util;

import java.util.Collection;
import java.util.Map;

/**
 * Writes Java values as JavaScript variable declarations for the pages' scripts.
 */
public class ScriptingUtilities {

    private ScriptingUtilities() {
    }

    /**
     * @return "var name = new Array(); name[k1] = v1; ..." in the map's order
     */
    public static String convertMapToJavascriptArray(String variableName, Map<?, ?> map) {
        // A null map yields only the empty-array declaration.
        StringBuilder sb = new StringBuilder("var ").append(variableName).append(" = new Array();");
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Keys go through toLiteral too: a map {1="x"} under the name v gives "var v = new
                // Array(); v[1] = 'x';".
                sb.append(' ').append(variableName).append('[').append(toLiteral(e.getKey())).append("] = ").append(toLiteral(e.getValue())).append(';');
            }
        }
        return sb.toString();
    }

    /**
     * @return "var name = [v1, v2, ...];"
     */
    public static String convertCollectionToJavascriptArray(String variableName, Collection<?> values) {
        // A null collection yields "var name = null;".
        return "var " + variableName + " = " + toLiteral(values) + ";";
    }

    /**
     * Builds a JavaScript literal by the value's runtime type, recursing into collection elements.
     */
    static String toLiteral(Object value) {
        if (value == null) {
            return "null";
        }
        // Numbers and Booleans are written by their toString without quotes, e.g. 42 gives 42.
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        // Elements may themselves be collections, producing nested array literals such as [[1, 2],
        // 'a'].
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (Object o : (Collection<?>) value) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(toLiteral(o));
                first = false;
            }
            return sb.append(']').toString();
        }
        // Every other type, such as a String or an enum constant, is written as a single-quoted
        // string of its toString text.
        String s = value.toString();
        StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            // Escapes a single quote so it cannot end the literal: "it's" gives 'it\'s'.
            case '\'':
                sb.append("\\'");
                break;
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            // Writing < and > as hex escapes keeps text like "</script>" from closing a
            // surrounding script element in the page, while the script still reads the same
            // characters.
            case '<':
                sb.append("\\x3C");
                break;
            case '>':
                sb.append("\\x3E");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }
}
