package com.dranotix.commoncore.webclient.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

/**
 * The whole request after authentication: form fields of a multipart body are parameters like any
 * other, and its files are file items. A form posts the screen command in "command" and its
 * arguments in "cmdArguments" (a comma separated list when there are several).
 */
public class AdvancedHttpServletRequest extends LimitedHttpServletRequest implements com.dranotix.commoncore.general.IParameters {

    public static final String COMMAND = "command";
    public static final String ARGUMENTS = "cmdArguments";

    private final Map<String, List<String>> multipartParameters;
    private final List<FileItem> fileItems;

    public AdvancedHttpServletRequest(HttpServletRequest request) {
        this(request, null);
    }

    /**
     * @param items the parsed parts of a multipart body, or null for any other request
     */
    public AdvancedHttpServletRequest(HttpServletRequest request, List<FileItem> items) {
        super(request);
        if (items == null) {
            multipartParameters = null;
            fileItems = Collections.emptyList();
            return;
        }
        multipartParameters = new HashMap<>();
        fileItems = new ArrayList<>();
        String encoding = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
        for (FileItem item : items) {
            if (item.isFormField()) {
                String value;
                try {
                    value = item.getString(encoding);
                } catch (UnsupportedEncodingException e) {
                    value = item.getString();
                }
                multipartParameters.computeIfAbsent(item.getFieldName(), k -> new ArrayList<>()).add(value);
            } else if (item.getName() != null && !item.getName().isEmpty()) {
                fileItems.add(item);
            }
        }
    }

    /**
     * @return the uploaded files of a multipart request, in the order they were sent
     */
    public List<FileItem> getFileItems() {
        return fileItems;
    }

    @Override
    protected String getParameter(String name) {
        if (multipartParameters != null) {
            List<String> values = multipartParameters.get(name);
            if (values != null && !values.isEmpty()) {
                return values.get(0);
            }
            return getQueryParameter(name);
        }
        return request.getParameter(name);
    }

    /**
     * @return every value of the parameter, or null when it is absent
     */
    public String[] getParameterValues(String name) {
        if (multipartParameters != null) {
            List<String> values = multipartParameters.get(name);
            if (values != null) {
                return values.toArray(new String[0]);
            }
            String query = getQueryParameter(name);
            return query == null ? null : new String[] { query };
        }
        return request.getParameterValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        if (multipartParameters == null) {
            return super.getParameterMap();
        }
        Map<String, String[]> map = new HashMap<>(super.getParameterMap());
        for (Map.Entry<String, List<String>> e : multipartParameters.entrySet()) {
            map.put(e.getKey(), e.getValue().toArray(new String[0]));
        }
        return map;
    }

    /**
     * @return the parameter without trimming, or "" when it is absent
     */
    public String getParameterAsStringNoTrim(String name) {
        String value = getParameter(name);
        return value == null ? "" : value;
    }

    /**
     * @return the parameter as a number, or 0 when it is absent or not a number
     */
    public int getParameterAsInt(String name) {
        Integer i = getParameterAsInteger(name);
        return i == null ? 0 : i;
    }

    /**
     * @return the parameter as a number, or null when it is absent or not a number
     */
    public Long getParameterAsLongObj(String name) {
        String value = getParameter(name);
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public long getParameterAsLong(String name) {
        Long l = getParameterAsLongObj(name);
        return l == null ? 0L : l;
    }

    /**
     * @return true for "true", "on", "yes" and "1" (a ticked checkbox sends "on")
     */
    public boolean getParameterAsBoolean(String name) {
        return toBoolean(getParameter(name));
    }

    /**
     * @return the numbers of a comma separated parameter (or of its several values); the parts that
     *         are not numbers are left out
     */
    public Integer[] getParameterAsIntegers(String name) {
        String[] values = getParameterValues(name);
        if (values == null) {
            return new Integer[0];
        }
        List<Integer> list = new ArrayList<>();
        for (String value : values) {
            list.addAll(Arrays.asList(toIntegers(value)));
        }
        return list.toArray(new Integer[0]);
    }

    public boolean isCommand(String command) {
        String c = getParameter(COMMAND);
        return c != null && c.equals(command);
    }

    public boolean isCommandNull() {
        String c = getParameter(COMMAND);
        return c == null || c.isEmpty();
    }

    /**
     * @return the arguments of the command, or null when there are none
     */
    public String getArguments() {
        return getParameter(ARGUMENTS);
    }

    public String getArgumentsAsString() {
        String a = getArguments();
        return a == null ? "" : a;
    }

    public int getArgumentsAsInt() {
        Integer i = getArgumentsAsInteger();
        return i == null ? 0 : i;
    }

    public Integer getArgumentsAsInteger() {
        try {
            return Integer.valueOf(getArgumentsAsString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer[] getArgumentsAsIntegers() {
        return toIntegers(getArgumentsAsString());
    }

    public Long getArgumentsAsLong() {
        try {
            return Long.valueOf(getArgumentsAsString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Long[] getArgumentsAsLongs() {
        List<Long> list = new ArrayList<>();
        for (String part : getArgumentsAsString().split(",")) {
            try {
                list.add(Long.valueOf(part.trim()));
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return list.toArray(new Long[0]);
    }

    public boolean getArgumentsAsBoolean() {
        return toBoolean(getArguments());
    }

    public boolean argumentsContainsInteger(Integer i) {
        return i != null && Arrays.asList(getArgumentsAsIntegers()).contains(i);
    }

    public boolean argumentsContainsInteger(Long l) {
        return l != null && Arrays.asList(getArgumentsAsLongs()).contains(l);
    }

    static boolean toBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v);
    }

    static Integer[] toIntegers(String value) {
        List<Integer> list = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                try {
                    list.add(Integer.valueOf(part.trim()));
                } catch (NumberFormatException e) {
                    // not a number
                }
            }
        }
        return list.toArray(new Integer[0]);
    }
}
