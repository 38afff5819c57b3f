/*
 * Keeps string parameters in insertion order and converts them to and from a url-encoded query.
 * The typed put methods store the value's text, and the getters parse it back, turning a missing
 * or unparseable value into "", false, 0 or null. A null put removes the name, so isParameterNull
 * tells an absent value from an empty one. encodeList url-encodes each query once more so that its
 * own '&' and '=' survive the outer join, and decodeList undoes the two layers in reverse order.
 */
package com.dranotix.commoncore.general;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters held in memory, in the order they were put. toString encodes them as a
 * url-encoded query ("a=1&b=x"), which the constructor taking a string reads back; encodeList
 * joins several such strings, each url-encoded again, with "&".
 */
public class ParametersImpl implements IParameters {

    /**
     * A LinkedHashMap keeps the order of first insertion for toString; putting an existing name
     * again replaces its value but keeps its place.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public ParametersImpl() {
    }

    /**
     * @param encoded what toString gave
     */
    public ParametersImpl(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        // Splitting before decoding works because encode turns any '&' or '=' inside a key or
        // value into %26 or %3D. A pair with no '=' gets the value "", and a repeated key keeps
        // the last value.
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            parameters.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    public void put(String name, String value) {
        // A null value removes the name rather than storing null, so later reads see it as absent.
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    public void put(String name, Boolean value) {
        put(name, value == null ? null : value.toString());
    }

    public void put(String name, Integer value) {
        put(name, value == null ? null : value.toString());
    }

    public void put(String name, int value) {
        put(name, Integer.toString(value));
    }

    public void put(String name, boolean value) {
        put(name, Boolean.toString(value));
    }

    public void putInt(String name, int value) {
        put(name, value);
    }

    public void putBool(String name, boolean value) {
        put(name, value);
    }

    public void putBool(String name, Boolean value) {
        put(name, value);
    }

    @Override
    public String getParameterAsString(String name) {
        String value = parameters.get(name);
        return value == null ? "" : value.trim();
    }

    @Override
    public boolean getParameterAsBoolean(String name) {
        String value = parameters.get(name);
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // Only "true" or "on" in any case, or "1", count as true; "yes" or "2" give false.
        return "true".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v) || "1".equals(v);
    }

    @Override
    public int getParameterAsInt(String name) {
        Integer i = getParameterAsInteger(name);
        return i == null ? 0 : i;
    }

    @Override
    public Integer getParameterAsInteger(String name) {
        String value = parameters.get(name);
        if (value == null) {
            return null;
        }
        try {
            // A decimal such as "12.5", or a value past the int range such as "3000000000", gives
            // null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Long getParameterAsLongObj(String name) {
        String value = parameters.get(name);
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean isParameterNull(String name) {
        return !parameters.containsKey(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder writes a space as '+', so {a=1, b="x y"} gives "a=1&b=x+y".
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    public static String encodeList(ArrayList<ParametersImpl> list) {
        StringBuilder sb = new StringBuilder();
        for (ParametersImpl p : list) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // The inner query "a=1&b=2" becomes "a%3D1%26b%3D2", so each outer '&' separates whole
            // lists.
            sb.append(encode(p.toString()));
        }
        return sb.toString();
    }

    public static ArrayList<ParametersImpl> decodeList(String encoded) {
        ArrayList<ParametersImpl> list = new ArrayList<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String part : encoded.split("&")) {
                // Decodes the outer layer only; the constructor then splits the inner query and
                // decodes each key and value.
                list.add(new ParametersImpl(decode(part)));
            }
        }
        return list;
    }

    private static String encode(String s) {
        try {
            // UTF-8 is a charset every Java platform must support, so this exception is not
            // expected.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
